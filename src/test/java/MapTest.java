import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map screen (level 5, from the start screen's "#13") and the scene screen (level 54), by taps. */
public class MapTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.frames(3);
    }


    /** A fresh map screen: back to the start screen by soft keys, then the menu's "#13". */
    @Before
    public void openMap() throws Exception {
        while (Utils.levelStackSize > 1) {
            // A tap at (20, 350), the soft key, closes one screen at a time.
            Emulator.tap(20, 350);
        }
        // At most three tries before the assert fails.
        for (int i = 0; i < 3 && Utils.topLevel().levelId != 5; i++) {
            Emulator.tap(315, 294); // again if the press fell inside a slow first update
        }
        assertEquals(5, Utils.topLevel().levelId);
    }

    /** Taps (x, y) and waits until the player stops; returns the deepest row it walked on. */
    static int walk(int x, int y) throws Exception {
        Emulator.tap(x, y);
        int deepest = 0;
        // Positions are fixed point with 8 fraction bits: >> 8 gives pixels and a further >> 4
        // gives the 16-px cell row. Stops after 200 frames.
        for (int i = 0; i < 200 && Settings.player.moving; i++) {
            Emulator.frames(1);
            int px = Settings.player.posX >> 8, py = Settings.player.posY >> 8;
            // Checked every frame, so a path cutting through a wall fails even if it ends on a
            // free cell.
            assertFalse("never on a wall", Utils.map.isBlocked(px, py));
            deepest = Math.max(deepest, py >> 4);
        }
        assertFalse(Settings.player.moving);
        return deepest;
    }

    @Test
    public void unitsAndThePlayerShowAndAnimate() throws Exception {
        Settings player = Settings.player;
        assertEquals(10000, player.typeId);
        assertSame(player, Utils.map.findSprite(10000, 1));
        // 168 px, which is cell 10.
        assertEquals(168, player.posX >> 8);
        assertTrue("on screen, so drawn", player.needsDraw() && Utils.map.findSprite(20000, 3).needsDraw());
        assertFalse("beyond the view", Utils.map.findSprite(20000, 5).needsDraw());
        boolean[] shown = new boolean[2];
        for (int i = 0; i < 10; i++, Emulator.frames(1)) {
            // frameIndex must be 0 or 1, or this index throws.
            shown[player.sprite.frameIndex] = true;
        }
        assertTrue("two-frame animation", shown[0] && shown[1]);
    }

    @Test
    public void unitsOfASheetWithABrushSlotShowTheImageTheirValuesPick() throws Exception {
        Settings first = Utils.map.findSprite(20001, 2), second = Utils.map.findSprite(20001, 0x6001);
        assertTrue(first.sprite.anim instanceof TiledLayer);
        int[] looks = {0x20A040, 0x20C0E0}; // the brush slot's images 0 and 1 (maps.txt entries 17 and 18)
        Settings[] units = {first, second};
        // Drawing between frames keeps the loop from using the shared layer at the same moment.
        Emulator.betweenFrames(); // the loop draws the same units through the one layer
        for (int i = 0; i < 2; i++) {
            Image image = Image.createImage(80, 80);
            // The offset places the unit's foot at (40, 40) in the 80x80 image.
            units[i].draw(image.getGraphics(), (units[i].posX >> 8) - 40, (units[i].posY >> 8) - 40);
            int[] rgb = new int[1];
            image.getRGB(rgb, 0, 1, 40, 30, 1, 1); // 10 px above the unit's foot
            assertEquals(looks[i], rgb[0] & 0xFFFFFF);
        }
    }

    @Test
    public void aLayerWithoutItsBufferDrawsEveryTileInView() throws Exception {
        Field layers = SceneMap.class.getDeclaredField("layers");
        layers.setAccessible(true);
        TileRenderer layer = ((TileRenderer[]) layers.get(Utils.map))[0];
        Image image = Image.createImage(640, 360);
        Emulator.betweenFrames();
        // Unbuffered for this one render only; the flag is restored before any frame can run.
        layer.buffered = false;
        Utils.map.render(image.getGraphics());
        layer.buffered = true;
        int[] rgb = new int[2];
        // Screen pixel = world pixel - view offset. 584 = 36 x 16 + 8 and 88 = 5 x 16 + 8 give the
        // centre of cell (36, 5).
        image.getRGB(rgb, 0, 1, 584 - Utils.playerViewX, 88 - Utils.playerViewY, 1, 1); // the room's wall, cell (36, 5)
        image.getRGB(rgb, 1, 1, 264 - Utils.playerViewX, 248 - Utils.playerViewY, 1, 1); // the long wall, cell (16, 15)
        assertEquals(0x404850, rgb[0] & 0xFFFFFF);
        assertEquals(0x404850, rgb[1] & 0xFFFFFF);
    }

    @Test
    public void aTapWalksAroundTheWallOrNowhere() throws Exception {
        // cell (20, 12), behind the wall in column 16 (rows 0 to 17); the view is at (0, 20)
        assertTrue("round the wall's end", walk(328, 180) >= 18);
        // >> 12 is >> 8 to pixels, then / 16 to cells.
        assertEquals(20, Settings.player.posX >> 12);
        assertEquals(12, Settings.player.posY >> 12);
        // The next two taps must leave the player exactly here.
        int x = Settings.player.posX, y = Settings.player.posY;
        walk(264 - Utils.playerViewX, 168 - Utils.playerViewY); // the wall, cell (16, 10)
        walk(632 - Utils.playerViewX, 104 - Utils.playerViewY); // inside the closed room, cell (39, 6)
        assertEquals(x, Settings.player.posX);
        assertEquals(y, Settings.player.posY);
    }

    @Test
    public void theViewFollowsThePlayerAndStopsAtTheEdges() throws Exception {
        assertEquals(20, Utils.playerViewY); // centred on the player
        walk(136, 340); // down-left, cell (8, 22)
        assertEquals(0, Utils.playerViewX);
        // At the bottom edge the view clamps to map height - 360 and stops following.
        assertEquals(Utils.map.getMapHeight() - 360, Utils.playerViewY);
        // At the clamp the player sits 240 px down, below the centre at 180.
        assertEquals("below the centre", 240, (Settings.player.posY >> 8) - Utils.playerViewY);
    }

    @Test
    public void theTitleShowsTheMapsNameAndLevelRange() throws Exception {
        assertEquals("#map1 1~10#1726", ((TextWidget) Utils.topLevel().findEntityById(2)).getText());
    }

    @Test
    public void aButtonFramesTheMapAndOnePicksAPointOfTheScene() throws Exception {
        assertSame(Utils.map, ((ButtonWidget) Utils.topLevel().findEntityById(1)).getScene());
        Emulator.tap(585, 334); // "#54"
        assertEquals(54, Utils.topLevel().levelId);
        ButtonWidget chooser = (ButtonWidget) Utils.topLevel().findEntityById(2);
        assertSame(Utils.scene, chooser.getScene());
        assertEquals("first point's kind", 0, chooser.getSelectedIndex());
        Emulator.tap(296, 232); // the second point
        // Picking a point also opens screen 19.
        assertEquals("centerWidget opened screen 19", 19, Utils.topLevel().levelId);
        assertEquals(1, chooser.getSelectedIndex());
    }

    @Test
    public void aChooserWithoutPointsHasNoCursor() throws Exception {
        ButtonWidget chooser = new ButtonWidget();
        chooser.setContainer(Utils.topLevel());
        Emulator.betweenFrames();
        chooser.attachScene(Utils.map, null); // the map has units but no points (10008)
        assertEquals(-1, chooser.getSelectedIndex());
        chooser.attachScene(null, null);
        Widget.sysValueA = 100; // a release at (100, 100) this frame
        Widget.sysValueB = 100;
        try {
            // With no scene and no points, a release on the chooser must not throw. The finally
            // block clears the release so later tests do not see it.
            chooser.handleCommand(0);
        } finally {
            Widget.resetSysValues();
        }
    }
}
