/*
 * Builds sprite sheets in memory from a head of chunk bytes and a generated PNG, parses them into
 * a TileSet or TiledLayer, and checks what gets drawn or returned: source offsets, per-entry
 * heights, a looping and a one-shot animation, and a layer's reset.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    /** A 32x16 PNG, red left and green right. */
    static ByteArrayOutputStream png() throws Exception {
        BufferedImage png = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 16; y++) {
                // Each half is exactly one 16-pixel module, so the colour of a sampled pixel tells
                // which module was drawn.
                png.setRGB(x, y, x < 16 ? 0xFF0000 : 0x00FF00);
            }
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(png, "png", image);
        return image;
    }

    /** Parses the chunk bytes head, then the image's length and bytes if there is one, into ts. */
    static TileSet parse(TileSet ts, int[] head, ByteArrayOutputStream image) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < head.length; i++) {
            o.write(head[i]);
        }
        if (image != null) {
            int n = image.size();
            // The image length follows the head as four little-endian bytes; write(int) keeps only
            // the low 8 bits, so head values such as 0xF8 fit in one byte.
            o.write(n); o.write(n >> 8); o.write(n >> 16); o.write(n >> 24);
            o.write(image.toByteArray(), 0, n);
        }
        ts.parse(o.toByteArray(), 0);
        return ts;
    }

    /** Two 16x16 modules (red, green), one frame each anchored bottom-centre, one anim of both, 5 ticks each. */
    static TileSet sheet() throws Exception {
        int[] head = { 0, 0, 2, 0, 0, 0,
                2, 0, 0, 0, 0, 16, 16, 0, 16, 0, 16, 16,
                2, 0, 0, 0xF8, 0xF0, 0, 1, 0xF8, 0xF0, 0,
                2, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0xF8, 0xF0, 16, 16, 0xF8, 0xF0, 16, 16,
                2, 0, 0, 5, 0, 0, 0, 1, 5, 0, 0, 0,
                1, 0, 2, 0, 0, 0 };
        return parse(new TileSet(), head, png());
    }

    static int pixel(Sprite s) {
        Image canvas = Image.createImage(40, 40);
        s.paint(canvas.getGraphics());
        int[] rgb = new int[1];
        // With the bottom-centre anchor at (20, 20), the 16x16 box spans x 12 to 27 and y 4 to 19,
        // so (20, 10) lies inside; scan length 40 is the canvas width.
        canvas.getRGB(rgb, 0, 40, 20, 10, 1, 1); // inside the 16x16 box above (20, 20)
        // Masking drops the alpha byte so the value compares with plain RGB constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void sheetParsesAndSpriteAnimates() throws Exception {
        Emulator.start();
        TileSet ts = sheet();
        assertEquals(2, ts.getPointCount(0));
        Sprite s = new Sprite(ts, 20, 20);
        s.play(0, -1, false);
        assertEquals(0xFF0000, pixel(s));
        // With these play arguments the animation loops: after five ticks the green frame shows,
        // and after ten the red one shows again.
        for (int i = 0; i < 5; i++) {
            s.advance();
        }
        assertEquals(0x00FF00, pixel(s));
        for (int i = 0; i < 5; i++) {
            s.advance();
        }
        assertEquals("loops back to the first frame", 0xFF0000, pixel(s));
        assertFalse(s.isFinished());

        s.play(0, 1, true); // once
        // One run of both frames takes 10 ticks, so 20 advances go past its end.
        for (int i = 0; i < 20; i++) {
            s.advance();
        }
        assertTrue(s.isFinished());
        assertEquals("stops on the last frame", 0x00FF00, pixel(s));
    }

    @Test
    public void shortOffsetsWinOverByteOffsetsAndEachEntryHasItsHeight() throws Exception {
        Emulator.start();
        // flags 2 and 32: short source offsets; module 0 (16, 0) 16x16, module 1 (0, 0) 16x8; one frame of both
        int[] head = { 0, 0, 34, 0, 0, 0,
                2, 0, 0, 16, 0, 0, 0, 16, 16, 0, 0, 0, 0, 0, 16, 8,
                2, 0, 0, 0, 0, 0, 1, 0, 0, 0,
                1, 0, 2, 0, 0, 0, 0, 0, 16, 16,
                0, 0, 0, 0 };
        TileSet ts = parse(new TileSet(), head, png());
        // Module 1 was given height 8 while module 0 is 16 high, so the height is read per entry.
        assertEquals(8, ts.getSubFrameHeight(0, 1));
        Image canvas = Image.createImage(16, 16);
        // Frame 0 is drawn at (0, 0) on a 16x16 canvas; the sample at (8, 8) is green only if the
        // short source offset x 16 was used.
        ts.drawImageFrame(canvas.getGraphics(), 0, 0, 0, 0);
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 16, 8, 8, 1, 1);
        assertEquals("module 0 from x 16", 0x00FF00, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void aLayerIgnoresSlotsAfterItsReset() throws Exception {
        // one module of brush slot 0 (kind 1) in one frame
        int[] head = { 0, 0, 2, 0, 0, 0, 1, 0, 1, 0, 0, 16, 16, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 16, 16, 0, 0, 0, 0 };
        TiledLayer layer = (TiledLayer) parse(new TiledLayer(), head, null);
        layer.buildIndex();
        layer.reset();
        // There is no assert: the test passes if setFrame after reset throws nothing.
        layer.setFrame(0, 1);
    }

    @Test
    public void rgbImageTakesItsSize() throws Exception {
        Emulator.start();
        // The pixel array holds exactly 16 * 8 entries, one for each pixel of the requested size.
        Image image = GameLoopCanvas.createRgbImage(new int[16 * 8], 16, 8, false);
        assertEquals(16, image.getWidth());
        assertEquals(8, image.getHeight());
    }
}
