/*
 * Starts the emulator once for all tests and drives its screen with key and pointer events,
 * checking the top level, the level stack and the focus; the tests share that state, and each ends
 * on the start screen with the focus where it began.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first screen and the moves between screens, driven by keys and taps as a player does. */
public class ScreenStackTest {
    static Utils screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.start();
        Emulator.frames(3);
    }


    /**
     * Press, one frame, release, two frames, so the press and the release fall in separate frames
     * and the result has settled before the asserts.
     */
    static void key(int code) throws Exception {
        screen.keyPressed(code);
        Emulator.frames(1);
        screen.keyReleased(code);
        Emulator.frames(2);
    }

    @Test
    public void leftSoftKeyOpensLevel5AndItsSoftKeyClosesIt() throws Exception {
        assertEquals(0, Utils.topLevel().levelId);
        assertTrue(Utils.topLevel().findEntityById(2) instanceof TextWidget);
        key(-6);
        assertEquals(5, Utils.topLevel().levelId);
        assertEquals(2, Utils.levelStackSize);
        key(-6);
        assertEquals(0, Utils.topLevel().levelId);
        // A tap at (20, 350) does what the left soft key does: it opens level 5, and a second tap
        // there closes it back to a stack of 1.
        Emulator.tap(20, 350);
        assertEquals(5, Utils.topLevel().levelId);
        Emulator.tap(20, 350);
        assertEquals(1, Utils.levelStackSize);
    }

    @Test
    public void popupOverTheStartScreen() throws Exception {
        key(-7); // right soft key: popup 1
        assertEquals(1, Utils.topLevel().mode);
        assertEquals(2, Utils.levelStackSize);
        Emulator.tap(20, 350); // a tap on the popup's left soft key opens level 5 above it
        assertEquals(5, Utils.topLevel().levelId);
        key(-6); // level 5's soft key closes it
        assertEquals(1, Utils.topLevel().mode);
        key(-6); // the popup's soft key runs and closes it
        assertEquals(1, Utils.levelStackSize);
        assertEquals(0, Utils.topLevel().levelId);
    }

    @Test
    public void focusMovesByKeysAndTaps() throws Exception {
        assertEquals(6, Utils.topLevel().focusEntity.groupId);
        key(-4); // right
        assertEquals(7, Utils.topLevel().focusEntity.groupId);
        Emulator.tap(200, 230);
        assertEquals(6, Utils.topLevel().focusEntity.groupId);
    }

    @Test
    public void longTextScrollsByDrag() throws Exception {
        Widget text = Utils.topLevel().findEntityById(3);
        Emulator.betweenFrames();
        // Dragging up by 60 pixels, from y 150 to 90, leaves text 3 at a negative scroll offset.
        screen.pointerPressed(300, 150);
        Emulator.frames(2);
        screen.pointerDragged(300, 90);
        Emulator.frames(1);
        Emulator.betweenFrames();
        screen.pointerReleased(300, 90);
        Emulator.frames(2);
        assertTrue(text.scrollOffset < 0);
    }

    @Test
    public void aLevelWithoutDataOpensNothing() throws Exception {
        int size = Utils.levelStackSize;
        // Neither level id opens a screen, so the stack keeps its size and runState stays
        // non-negative.
        Utils.openScreen(33);
        Utils.openScreen(82);
        Emulator.frames(2);
        assertEquals(size, Utils.levelStackSize);
        assertTrue(GameLoopCanvas.runState >= 0);
    }
}
