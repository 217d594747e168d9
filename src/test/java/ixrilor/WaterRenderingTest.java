package ixrilor;

import static org.junit.Assert.*;

import ixrilor.block.IxrilorWater;
import ixrilor.client.ChunkWater;
import ixrilor.sim.Water;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import org.junit.BeforeClass;
import org.junit.Test;

/** Simulated water meshed into display lists, drawn in chunks instead, and water inside thin blocks. */
public class WaterRenderingTest {

    @BeforeClass
    public static void start() throws Exception {
        Hosted.client();
        // A pit with a glass pane, and a puddle three chunks away, kept simulated.
        Hosted.console("config ixrilor server.settleSteps 1200", "fill 1 58 1 7 60 7 minecraft:air", "setblock 4 58 4 minecraft:glass_pane",
                "ixrilor add 2 62 2 10", "ixrilor add 56 61 8 1");
        for (int i = 0; i < 40; i++) {
            Hosted.console("tick");
            Thread.sleep(5);
        }
    }

    private static int listQuads() {
        int quads = 0;
        for (int id : GlStateManager.listIds()) quads += GlStateManager.listQuads(id);
        return quads;
    }

    private static long drawnByFrame() throws Exception {
        long before = GlStateManager.drawnQuads();
        Hosted.console("frame");
        return GlStateManager.drawnQuads() - before;
    }

    private static List<String> vertices() {
        List<String> out = new ArrayList<>();
        for (int id : GlStateManager.listIds()) for (float[] v : GlStateManager.listVertices(id)) out.add(v[0] + " " + v[1] + " " + v[2]);
        return out;
    }

    @Test
    public void sectionsAreMeshedRebuiltCulledAndCleared() throws Exception {
        assertEquals(2, GlStateManager.listCount());
        int quads = listQuads();
        assertTrue(quads > 0);
        assertEquals(quads, drawnByFrame());
        List<String> before = vertices();
        Hosted.console("ixrilor add 6 62 6 3", "tick 20");
        assertNotEquals(before, vertices());

        // Past the render distance of one chunk the far section is not drawn.
        Hosted.console("config ixrilor client.renderDistance 1");
        long near = drawnByFrame();
        Hosted.console("config ixrilor client.renderDistance 12");
        assertTrue(near + " of " + listQuads(), near > 0 && near < listQuads());

        // An unloaded chunk takes its water off the client.
        Hosted.console("chunk unload 3 0");
        // Rebuilds are time-boxed per frame.
        for (int i = 0; i < 20 && GlStateManager.listCount() > 1; i++) Hosted.console("frame");
        assertEquals(1, GlStateManager.listCount());
        Hosted.console("chunk load 3 0");

        Hosted.console("config ixrilor client.renderWater false");
        assertEquals(0, GlStateManager.listCount());
        assertEquals(0, drawnByFrame());
        Hosted.console("config ixrilor client.renderWater true", "frame");
        assertTrue(GlStateManager.listCount() > 0);
    }

    @Test
    public void chunkWaterTakesOverWhileOn() throws Exception {
        BlockPos wet = new BlockPos(2, 58, 2);
        IBlockState air = Blocks.field_150350_a.func_176223_P();
        Hosted.console("config ixrilor client.chunkWater ALWAYS", "tick");
        assertTrue(ChunkWater.isActive());
        assertEquals(0, GlStateManager.listCount());
        assertEquals(0, drawnByFrame());
        // Chunk meshes built meanwhile see the cached water as a water block of its level.
        int height = Integer.parseInt(Hosted.console("show 2 58 2").replaceAll("(?s).*client (\\d+)\\s*", "$1"));
        assertTrue(height >= IxrilorWater.MIN_DRAWN);
        assertSame(air, ChunkWater.substitute(air, wet));
        ChunkWater.beginRedraw();
        try {
            assertEquals(IxrilorWater.state(Water.settleLevel(height * Water.FULL / 255)), ChunkWater.substitute(air, wet));
            assertSame(air, ChunkWater.substitute(air, new BlockPos(2, 66, 2)));
        } finally {
            ChunkWater.endRedraw();
        }
        Hosted.console("config ixrilor client.chunkWater NEVER", "tick");
        assertFalse(ChunkWater.isActive());
        assertTrue(GlStateManager.listCount() > 0 && drawnByFrame() > 0);
        Hosted.console("config ixrilor client.chunkWater AUTO", "tick");
        assertFalse(ChunkWater.isActive());
    }

    @Test
    public void waterIsDrawnInsideAThinBlock() {
        // The pane's post spans 0.4375 to 0.5625 of its cell at x 4, z 4: water reaches up to it.
        boolean inside = false;
        for (String v : vertices()) inside |= v.startsWith("4.4375 ") || v.endsWith(" 4.5625");
        assertTrue(inside);
    }
}
