import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    /** Two 16x16 modules (red, green), one frame each anchored bottom-centre, one anim of both, 5 ticks each. */
    static TileSet sheet() throws Exception {
        BufferedImage png = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 16; y++) {
                png.setRGB(x, y, x < 16 ? 0xFF0000 : 0x00FF00);
            }
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(png, "png", image);
        int[] head = { 0, 0, 2, 0, 0, 0,
                2, 0, 0, 0, 0, 16, 16, 0, 16, 0, 16, 16,
                2, 0, 0, 0xF8, 0xF0, 0, 1, 0xF8, 0xF0, 0,
                2, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0xF8, 0xF0, 16, 16, 0xF8, 0xF0, 16, 16,
                2, 0, 0, 5, 0, 0, 0, 1, 5, 0, 0, 0,
                1, 0, 2, 0, 0, 0 };
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < head.length; i++) {
            o.write(head[i]);
        }
        int n = image.size();
        o.write(n); o.write(n >> 8); o.write(n >> 16); o.write(n >> 24);
        image.writeTo(o);
        TileSet ts = new TileSet();
        ts.parse(o.toByteArray(), 0);
        return ts;
    }

    static int pixel(Sprite s) {
        Image canvas = Image.createImage(40, 40);
        s.paint(canvas.getGraphics());
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 40, 20, 10, 1, 1); // inside the 16x16 box above (20, 20)
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void sheetParsesAndSpriteAnimates() throws Exception {
        Emulator.start();
        TileSet ts = sheet();
        assertEquals(2, ts.getPointId(0));
        Sprite s = new Sprite(ts, 20, 20);
        s.play(0, -1, false);
        assertEquals(0xFF0000, pixel(s));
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
        for (int i = 0; i < 20; i++) {
            s.advance();
        }
        assertTrue(s.isFinished());
        assertEquals("stops on the last frame", 0x00FF00, pixel(s));
    }
}
