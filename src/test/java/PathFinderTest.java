/*
 * Checks routes on a 5x5 byte grid indexed row * 5 + column, where 0 is open and 1 is wall; each
 * test inits a fresh PathFinder and reads the route back cell by cell.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PathFinderTest {
    @Test
    public void routesAroundAWallOrFindsNone() {
        byte[] grid = new byte[25];
        for (int row = 0; row < 4; row++) {
            grid[row * 5 + 2] = 1; // wall in column 2, open at the bottom row
        }
        PathFinder p = new PathFinder();
        p.init(5, 5, grid, 10, 14, 10, 8);
        // Column 2's only open cell is (2, 4), so any route from column 0 to column 4 must cross
        // it; the route comes back with index 0 at (4, 0) and its last cell in column 0.
        p.findPath(0, 0, 3, 4, 0);
        int n = p.getPathLength();
        assertEquals(4, p.getPathX(0));
        assertEquals(0, p.getPathY(0));
        assertEquals(0, p.getPathX(n - 1));
        boolean gap = false;
        for (int i = 0; i < n; i++) {
            assertEquals(0, grid[p.getPathY(i) * 5 + p.getPathX(i)]);
            gap |= p.getPathX(i) == 2 && p.getPathY(i) == 4;
        }
        assertTrue("passes the gap in the bottom row", gap);

        grid[4 * 5 + 2] = 1; // wall closed
        p.findPath(0, 0, 3, 4, 0);
        assertEquals(0, p.getPathLength());
    }

    @Test
    public void aDiagonalRunIsTakenStraight() {
        PathFinder p = new PathFinder();
        p.init(5, 5, new byte[25], 10, 14, 10, 8);
        p.findPath(0, 0, 3, 4, 4);
        // With no walls, the route from (4, 4) to (0, 0) runs straight along the diagonal instead
        // of zigzagging.
        assertEquals("five cells along the diagonal", 5, p.getPathLength());
        for (int i = 0; i < 5; i++) {
            assertEquals(4 - i, p.getPathX(i));
            assertEquals(4 - i, p.getPathY(i));
        }
    }
}
