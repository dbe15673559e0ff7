/*
 * Checks the running MIDlet's game loop through Emulator: the frame counter and the 640x360
 * screen, key states kept per action slot over frames, and pointer press, drag and release values
 * and how long each lasts across updates.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameLoopTest {
    static Utils screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.start();
    }

    @Test
    public void loopUpdatesAndRendersEachFrame() throws Exception {
        int before = GameLoopCanvas.frameCount;
        Emulator.frames(3);
        assertTrue(GameLoopCanvas.frameCount >= before + 3);
        assertNotNull("render() got a Graphics", GameLoopCanvas.currentGraphics);
        assertEquals(640, screen.getWidth());
        assertEquals(360, screen.getHeight());
    }

    @Test
    public void keysMapToActionSlots() throws Exception {
        // Key code -5 lands in action slot 5.
        screen.keyPressed(-5); // fire
        Emulator.frames(1);
        assertTrue(GameLoopCanvas.isKeyPressed(5));
        Emulator.frames(1);
        assertFalse("pressed only on its first frame", GameLoopCanvas.isKeyPressed(5));
        // A held key's state grows past 1 on later frames; after release it turns negative for one
        // frame, then goes back to 0.
        assertTrue("held", GameLoopCanvas.getKeyStates()[5] > 1);
        screen.keyReleased(-5);
        Emulator.frames(1);
        assertTrue("released", GameLoopCanvas.getKeyStates()[5] < 0);
        Emulator.frames(1);
        assertEquals(0, GameLoopCanvas.getKeyStates()[5]);

        // The left soft key goes to slot 18 and clears on its own within two frames, since no
        // release comes.
        screen.keyPressed(-6); // left soft key, never released by the host
        Emulator.frames(1);
        assertTrue(GameLoopCanvas.isKeyPressed(18));
        Emulator.frames(2);
        assertEquals(0, GameLoopCanvas.getKeyStates()[18]);
    }

    @Test
    public void pointerPressDragRelease() throws Exception {
        // The press is made between updates so that no update runs halfway through it.
        Emulator.betweenFrames();
        screen.pointerPressed(10, 20);
        assertEquals(10, GameLoopCanvas.getPressX());
        screen.pointerDragged(30, 40);
        Emulator.betweenFrames(); // one update has seen the press
        // After one update has seen the press, its X goes back to -1, while the drag position
        // stays.
        assertEquals(-1, GameLoopCanvas.getPressX());
        assertEquals(30, GameLoopCanvas.getDragX());
        screen.pointerReleased(30, 40);
        // Release values are set at once by the event, not by the next update, and dragging stops.
        assertEquals(40, GameLoopCanvas.getReleaseY());
        assertFalse(GameLoopCanvas.isDragging());
        Emulator.betweenFrames();
        // The release flag is cleared by the update that follows it.
        assertFalse(GameLoopCanvas.hasReleased());
    }
}
