import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Rules of the main class that were worked out from their callers. */
public class UtilsRulesTest {
    @Test
    public void kindIsTheTopFourBitsOfAUid() {
        assertEquals(10, Utils.kindOf(0xa003)); // TextEntry uids
        assertEquals(9, Utils.kindOf(0x9601)); // ObjectRecord uids
        assertEquals(2, Utils.kindOf(0x2005));
    }

    @Test
    public void hitTestsTreatMinusOneAsNoEvent() {
        assertTrue(Utils.pointInRect(10, 10, 10, 10, 5, 5));
        assertFalse(Utils.pointInRect(15, 10, 10, 10, 5, 5));
        assertFalse(Utils.pointInRect(-1, -1, -5, -5, 10, 10));
        assertTrue(Utils.isPointInside(12, 14, new int[] { 10, 10, 5, 5 }));
        assertTrue(Utils.intersects(new int[] { 0, 0, 10, 10 }, new int[] { 9, 9, 5, 5 }));
        assertFalse(Utils.intersects(new int[] { 0, 0, 10, 10 }, new int[] { 10, 0, 5, 5 }));
        assertTrue("a inside b", Utils.sameRect(new int[] { 2, 2, 3, 3 }, new int[] { 0, 0, 10, 10 }));
        assertFalse(Utils.sameRect(new int[] { 8, 8, 3, 3 }, new int[] { 0, 0, 10, 10 }));
    }

    @Test
    public void replaceEveryOccurrence() {
        assertEquals("max 99, at most 99", Utils.replace("max %t, at most %t", "%t", "99"));
        assertEquals("none", Utils.replace("none", "%t", "1"));
        assertTrue(Utils.isBlankText("  "));
        assertFalse(Utils.isBlankText(" a "));
    }

    @Test
    public void anchorPointInABox() {
        assertEquals(150, Utils.toTileX(100, 100, Graphics.HCENTER));
        assertEquals(200, Utils.toTileX(100, 100, Graphics.RIGHT));
        assertEquals(100, Utils.toTileX(100, 100, Graphics.LEFT));
        assertEquals(60, Utils.toTileY(40, 40, Graphics.VCENTER));
        assertEquals(80, Utils.toTileY(40, 40, Graphics.BOTTOM));
    }
}
