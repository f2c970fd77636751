package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Tile rules on a 5 x 5 grid of 20-pixel tiles; y grows upwards and tiles[col][row] holds
 * kind << 3, or -1 for an empty cell.
 */
public class TileMoverTest {

    private TileMover mover;
    private short[][] tiles;
    private Unit unit;

    @Before
    public void setUp() {
        mover = new TileMover();
        mover.mapWidth = 100;
        mover.mapHeight = 100;
        tiles = new short[5][5];
        for (int c = 0; c < 5; c++) {
            for (int r = 0; r < 5; r++) {
                tiles[c][r] = -1;
            }
        }
        unit = new Unit();
    }

    /**
     * scanPath answers 1000 plus the tile kind on a hit and 3000 when nothing is hit.
     */
    @Test
    public void wallBlocksAndPushesBack() {
        // A wall of kind 0 fills column 2 (x 40..59) in row 1.
        tiles[2][1] = 0;
        unit.posX = 21;
        // Box x 21..40 reaches one pixel into the wall column (x 40..59) when moving right.
        assertEquals(1000, mover.scanPath(unit, 21, 39, 20, 20, tiles, 8, true));
        // The unit is pushed back one pixel, so its box ends just short of the wall.
        assertEquals(20, unit.posX);
        // One pixel further left nothing is hit.
        assertEquals(3000, mover.scanPath(unit, 20, 39, 20, 20, tiles, 8, true));
    }

    @Test
    public void risingSlopeLiftsTheUnit() {
        tiles[1][0] = 1 << 3;
        unit.posY = 14;
        // Box x 21..30, y 5..14: the slope line at x 30 is y 10, so the bottom is lifted to 12.
        assertEquals(1001, mover.scanPath(unit, 21, 14, 10, 10, tiles, 2, true));
        // The hit moves the unit itself: posY goes from 14 to 21.
        assertEquals(21, unit.posY);
        // Without a unit only the hit is reported.
        assertTrue(mover.tryStep(null, 21, 14, 10, 10, 20, 0, 1000, 1000, 20, 0, 2));
        assertFalse(mover.tryStep(null, 21, 30, 10, 10, 20, 0, 1000, 1000, 20, 0, 2));
    }

    @Test
    public void oneWayPlatformOnlyHoldsFromAbove() {
        tiles[1][1] = 3 << 3;
        unit.posY = 29;
        // Rising through the platform row is not blocked.
        assertEquals(3000, mover.scanPath(unit, 25, 29, 10, 10, tiles, 1, true));
        assertEquals(29, unit.posY);
        // Coming down, the bottom at y 20 lands and is set 2 pixels up.
        assertEquals(1003, mover.scanPath(unit, 25, 29, 10, 10, tiles, 2, true));
        // Landing moves the unit from posY 29 to 31.
        assertEquals(31, unit.posY);
        // A solid tile in the same place blocks the way up.
        tiles[1][1] = 0;
        // With no unit the same hit is reported and nothing is moved.
        assertEquals(1000, mover.scanPath(null, 25, 29, 10, 10, tiles, 1, true));
    }
}
