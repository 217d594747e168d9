package ixrilor;

import static org.junit.Assert.*;

import ixrilor.client.ChunkLight;

import org.junit.Test;

/** Sky light under simulated water is dimmed by the water stacked above (ChunkLight, which the light mixins call). */
public class ChunkLightTest {

    @Test
    public void skyLightDimsUnderStackedWater() throws Exception {
        host.Host h = Hosted.client();
        // A one-block well, water resting in it four high.
        Hosted.console("config ixrilor server.settleSteps 1200", "fill 2 61 2 4 66 4 minecraft:stone",
                "fill 3 61 3 3 66 3 minecraft:air", "ixrilor add 3 64 3 4");
        // Four full cells, y 61 to 64, on both sides.
        Hosted.tickUntil(400, () -> Hosted.console("show 3 61 3 3 65 3").split("simulated 255, client 255\n", -1).length == 5);
        String column = Hosted.console("show 3 61 3 3 65 3");
        assertFalse(column, column.contains("3 65 3"));

        // Outside a chunk mesh build nothing is dimmed.
        assertEquals(15, ChunkLight.sky(15, 3, 61, 3));
        ChunkLight.beginRedraw();
        try {
            // Three blocks of water above take 3 each; the block's own water does not count.
            assertEquals(6, ChunkLight.sky(15, 3, 61, 3));
            assertEquals(15, ChunkLight.sky(15, 3, 64, 3));
            assertEquals(15, ChunkLight.sky(15, 3, 65, 3));
            assertEquals(0, ChunkLight.sky(0, 3, 61, 3));
        } finally {
            ChunkLight.endRedraw();
        }
        // The client world's own light counts the water from the block itself up.
        assertEquals(3, ChunkLight.dimmed(15, 3, 61, 3));
        assertEquals(15, ChunkLight.dimmed(15, 3, 60, 3));

        // The chunk meshes below water whose dimming changed are asked to redraw.
        boolean below = false;
        for (int[] r : h.clientWorld.redraws) below |= r[0] <= 3 && r[3] >= 3 && r[2] <= 3 && r[5] >= 3 && r[1] <= 57 && r[4] >= 60;
        assertTrue(below);
    }
}
