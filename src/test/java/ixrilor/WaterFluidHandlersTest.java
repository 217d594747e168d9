package ixrilor;

import static org.junit.Assert.*;

import ixrilor.block.WaterFluidHandlers;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import org.junit.BeforeClass;
import org.junit.Test;

/** WaterFluidHandlers.get and pourOnTop (FluidUtilMixin's calls) on the host's worlds; also a bucket's pour (ItemBucketMixin makes the same calls). */
public class WaterFluidHandlersTest {

    private static World world;

    @BeforeClass
    public static void start() throws Exception {
        world = Hosted.client().worlds.get(0);
        Hosted.console("gamerule randomTickSpeed 0");
    }

    private static FluidStack water(int amount) { return new FluidStack(FluidRegistry.WATER, amount); }

    private static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) { Hosted.console("tick"); Thread.sleep(10); }
    }

    /** A stone well one block wide at x, z, open from y 61 to 65. */
    private static void well(int x, int z) throws Exception {
        Hosted.console("fill " + (x - 1) + " 60 " + (z - 1) + " " + (x + 1) + " 65 " + (z + 1) + " stone", "fill " + x + " 61 " + z + " " + x + " 65 " + z + " air");
    }

    @Test
    public void waterBlockFillsAndDrainsInEighths() throws Exception {
        well(0, 0);
        BlockPos pos = new BlockPos(0, 61, 0);
        Hosted.console("setblock 0 61 0 water 3"); // level 5
        IFluidHandler h = WaterFluidHandlers.get(world, pos);
        assertEquals(625, h.getTankProperties()[0].getContents().amount);
        assertEquals(1000, h.getTankProperties()[0].getCapacity());
        assertEquals(0, h.fill(water(124), true));
        assertEquals(0, h.fill(new FluidStack(new Fluid("lava"), 1000), true));
        assertNull(h.drain(new FluidStack(new Fluid("lava"), 1000), true));
        assertNull(h.drain(124, true));
        assertEquals(375, h.fill(water(500), false));
        assertTrue(Hosted.console("show 0 61 0").contains("meta 3,"));
        assertEquals(375, h.fill(water(1000), true)); // up to a full block only
        assertTrue(Hosted.console("show 0 61 0").contains("meta 0,"));
        assertEquals(250, h.drain(water(300), true).amount);
        assertTrue(Hosted.console("show 0 61 0").contains("meta 2,"));
        assertEquals(750, h.drain(1000, true).amount);
        assertEquals("", Hosted.console("show 0 61 0"));
        // Nothing left: no handler, nor for stone
        assertNull(WaterFluidHandlers.get(world, pos));
        assertNull(WaterFluidHandlers.get(world, pos.func_177977_b()));
    }

    @Test
    public void simulatedWaterInOpenBlocks() throws Exception {
        well(10, 0);
        BlockPos pos = new BlockPos(10, 61, 0);
        Hosted.console("ixrilor add 10 61 0 1");
        for (int i = 0; i < 300 && WaterFluidHandlers.get(world, pos) == null; i++) ticks(1);
        assertTrue(Hosted.console("show 10 61 0").contains("air meta 0, simulated 255"));
        IFluidHandler h = WaterFluidHandlers.get(world, pos);
        assertEquals(1000, h.getTankProperties()[0].getContents().amount);
        assertEquals(1000, h.fill(water(3000), false)); // a bucket at most per fill
        assertEquals(500, h.drain(water(500), true).amount);
        // The take is reserved at once, so the handler offers only what is left
        assertEquals(501, h.drain(1000, false).amount, 4);
        ticks(20);
        assertEquals(501, h.getTankProperties()[0].getContents().amount, 4);
    }

    @Test
    public void pourOnTopOfAWaterColumn() throws Exception {
        well(20, 0);
        Hosted.console("setblock 20 61 0 water", "setblock 20 62 0 water", "setblock 30 61 0 water");
        BlockPos source = new BlockPos(30, 61, 0);
        IFluidHandler bucket = WaterFluidHandlers.get(world, source);
        // Under a bucket, a target that is not water, or a world where water vaporizes: refused, nothing drained
        assertFalse(WaterFluidHandlers.pourOnTop(null, world, new BlockPos(20, 61, 0), bucket, water(999)));
        assertFalse(WaterFluidHandlers.pourOnTop(null, world, new BlockPos(20, 60, 0), bucket, water(1000)));
        Hosted.console("dim -1", "setblock 0 45 0 water", "dim 0");
        assertFalse(WaterFluidHandlers.pourOnTop(null, Hosted.client().worlds.get(-1), new BlockPos(0, 45, 0), bucket, water(1000)));
        assertTrue(Hosted.console("show 30 61 0").contains("meta 0,"));
        // Into the lower block of the column: the bucket goes in above the top one
        assertTrue(WaterFluidHandlers.pourOnTop(null, world, new BlockPos(20, 61, 0), bucket, water(1000)));
        assertEquals("", Hosted.console("show 30 61 0"));
        String shown = "";
        for (int i = 0; i < 300 && !shown.contains("20 63 0"); i++) { ticks(1); shown = Hosted.console("show 20 61 0 20 65 0"); }
        assertTrue(shown, shown.contains("20 61 0: minecraft:water meta 0") && shown.contains("20 62 0: minecraft:water meta 0"));
        assertTrue(shown, shown.contains("20 63 0: minecraft:water meta 0") || shown.contains("20 63 0: minecraft:air meta 0, simulated 255"));
        assertFalse(shown, shown.contains("20 64 0"));
        // On the client (no simulation there) the pour drains the bucket and succeeds, but adds no water
        Hosted.console("setblock 30 61 0 water");
        assertTrue(WaterFluidHandlers.pourOnTop(null, Hosted.client().clientWorld, new BlockPos(20, 61, 0), bucket, water(1000)));
        assertEquals("", Hosted.console("show 30 61 0"));
        ticks(10);
        assertFalse(Hosted.console("show 20 64 0 20 65 0").contains("20 64 0"));
    }
}
