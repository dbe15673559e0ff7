/*
 * Checks GameLoopCanvas's fixed-point maths. A full turn is 256 steps, and sin and cos scale 1.0
 * to 256. atan2 returns an angle in those steps. randomRange stays inside its bounds.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class FixedPointTest {
    @Test
    public void sineAndCosineIn256StepsInEveryQuadrant() {
        assertEquals(0, GameLoopCanvas.sin(0));
        // 64 steps is a quarter turn, so the result is the full 256.
        assertEquals(256, GameLoopCanvas.sin(64));
        assertEquals(181, GameLoopCanvas.sin(32));
        assertEquals(162, GameLoopCanvas.sin(100));
        assertEquals(-251, GameLoopCanvas.sin(200));
        assertEquals(-256, GameLoopCanvas.sin(192));
        // A negative angle wraps: -16 is the same as 240.
        assertEquals(-98, GameLoopCanvas.sin(-16));
        assertEquals(-198, GameLoopCanvas.cos(100));
        assertEquals(-256, GameLoopCanvas.cos(128));
    }

    @Test
    public void atan2GivesTheAngleInEveryQuadrant() {
        // The first argument acts as x and the second as y: (0, 7) lies along y, a quarter turn of
        // 64, and (10, -10) gives 224, an eighth short of a full turn.
        assertEquals(32, GameLoopCanvas.atan2(10, 10));
        assertEquals(19, GameLoopCanvas.atan2(10, 5));
        assertEquals(45, GameLoopCanvas.atan2(5, 10));
        assertEquals(64, GameLoopCanvas.atan2(0, 7));
        assertEquals(128, GameLoopCanvas.atan2(-7, 0));
        assertEquals(160, GameLoopCanvas.atan2(-10, -10));
        assertEquals(224, GameLoopCanvas.atan2(10, -10));
    }

    @Test
    public void randomRangeStaysInItsBounds() {
        // A seeded Random makes the run repeatable; randomRange draws from this shared field.
        GameLoopCanvas.random = new Random(1);
        for (int i = 0; i < 200; i++) {
            int v = GameLoopCanvas.randomRange(3, 7);
            assertTrue(v >= 3 && v < 7);
        }
        // An empty range gives back its lower bound.
        assertEquals(5, GameLoopCanvas.randomRange(5, 5));
    }
}
