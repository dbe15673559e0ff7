import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A font of a tile set's glyphs, whose colour frames are remap tables of the set. */
public class FontTest {
    // modules: red and green 8x8 rects; frame 0 (metrics): entries at y 0, 8, 10; frame 1, glyph 'A': the red rect above the baseline
    static final int[] GLYPHS = { 0, 0, 0, 0, 0, 0,
            2, 0, 0xFE, 0, 0, 0xFF, 0xFF, 8, 8, 0xFE, 0, 0xFF, 0, 0xFF, 8, 8,
            4, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 10, 0, 0, 0, 0xF8, 0,
            2, 0, 3, 0, 0, 0, 1, 0, 3, 0, 0, 0, 8, 8, 0, 0xF8, 8, 8,
            0, 0, 0, 0 };
    // frame 0 draws the modules as they are, frame 1 draws module 1 for module 0
    static final byte[][] FRAMES = { {}, { 0, 0, 1, 0 } };
    static final short[] CHARS = { 1, 'A', 1 };

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static int draw(MarkupTextFont font, String text) {
        Image image = Image.createImage(16, 16);
        font.drawText(image.getGraphics(), text, 0, 0, 20);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 16, 4, 4, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theCharTableFontTakesItsFrames() throws Exception {
        MarkupTextFont font = new MarkupTextFont(SpriteTest.parse(new TileSet(), GLYPHS, null), FRAMES, CHARS);
        assertEquals(0xFF0000, draw(font, "A"));
        font.setFrame(1);
        assertEquals(0x00FF00, draw(font, "A"));
    }

    @Test
    public void aFrameEscapeLastsOnlyItsText() throws Exception {
        MarkupTextFont chars = new MarkupTextFont(SpriteTest.parse(new TileSet(), GLYPHS, null), null, CHARS);
        MarkupTextFont font = new MarkupTextFont(SpriteTest.parse(new TileSet(), GLYPHS, null), FRAMES, chars);
        assertEquals(0x00FF00, draw(font, "\\\u0001A"));
        assertEquals(0xFF0000, draw(font, "A"));
    }
}
