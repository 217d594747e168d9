/*
 * Unit tests of the pure functions in Water. They check that section keys round-trip their
 * coordinates, that stableBelow rises steadily, and that settleLevel and quantize clamp at both
 * ends.
 */
package ixrilor;

import static org.junit.Assert.*;

import ixrilor.sim.Water;
import org.junit.Test;

/** Rules of the simulation in Water: section keys, the stable amount below, settle levels and the wire height byte. */
public class WaterTest {

    @Test
    public void sectionKeysKeepNegativeCoordinates() {
        // x and z reach the ends of the signed 22-bit range, -2097152 and 2097151, and y reaches
        // 15, so each field must keep its sign without spilling into its neighbours.
        int[][] cases = {{-1, 0, -1}, {-2097152, 15, 2097151}, {2097151, 7, -2097152}, {-16, 3, 5}, {0, 0, 0}};
        for (int[] c : cases) {
            long key = Water.sectionKey(c[0], c[1], c[2]);
            assertEquals(c[0], Water.keyX(key));
            assertEquals(c[1], Water.keyY(key));
            assertEquals(c[2], Water.keyZ(key));
        }
        // Swapping which coordinate is negative must give a different key, so a sign in one field
        // cannot match a sign in another.
        assertNotEquals(Water.sectionKey(-1, 0, 0), Water.sectionKey(0, 0, -1));
    }

    @Test
    public void stableBelowMeetsAtItsBranchEnds() {
        assertEquals(Water.FULL, Water.stableBelow(1));
        assertEquals(Water.FULL, Water.stableBelow(Water.FULL));
        assertEquals(1031, Water.stableBelow(1536));
        // The linear branch ends one short of where the halving branch starts, at FULL + COMPRESS.
        assertEquals(1039, Water.stableBelow(2 * Water.FULL + Water.COMPRESS - 1));
        assertEquals(Water.FULL + Water.COMPRESS, Water.stableBelow(2 * Water.FULL + Water.COMPRESS));
        assertEquals(1048, Water.stableBelow(2080));
        // This sweep checks every total from 1 to 4999, so a jump or dip where the two branches
        // meet would fail the test.
        for (int total = 1; total < 5000; total++) {
            int below = Water.stableBelow(total), next = Water.stableBelow(total + 1);
            assertTrue(total + ": never falls", next >= below);
            assertTrue(total + ": rises at most one per unit", next - below <= 1);
        }
    }

    @Test
    public void settleLevelRoundsToTheNearestLevel() {
        assertEquals(0, Water.settleLevel(0));
        assertEquals(0, Water.settleLevel(Water.SETTLE_MIN - 1));
        assertEquals(1, Water.settleLevel(Water.SETTLE_MIN));
        assertEquals(1, Water.settleLevel(191));
        // 191 still rounds down to level 1 and 192 rounds up to level 2, which pins the rounding
        // boundary exactly.
        assertEquals(2, Water.settleLevel(192));
        assertEquals(5, Water.settleLevel(700));
        assertEquals(8, Water.settleLevel(Water.FULL));
        // Any amount above a full block clamps to level 8.
        assertEquals(8, Water.settleLevel(3 * Water.FULL));
    }

    @Test
    public void quantizeFitsAnUnsignedByte() {
        // The masking reads the result as an unsigned byte, because 128 and 255 would be negative
        // as a signed Java byte. A full block and anything above it both map to 255.
        assertEquals(0, Water.quantize(0) & 0xFF);
        assertEquals(1, Water.quantize(3) & 0xFF);
        assertEquals(128, Water.quantize(512) & 0xFF);
        assertEquals(255, Water.quantize(Water.FULL) & 0xFF);
        assertEquals(255, Water.quantize(5 * Water.FULL) & 0xFF);
    }
}
