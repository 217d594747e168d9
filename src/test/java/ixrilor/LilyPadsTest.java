package ixrilor;

import static org.junit.Assert.*;

import host.Host;
import ixrilor.block.IxrilorWater;
import ixrilor.block.LilyPads;
import ixrilor.sim.SimulatedWater;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.NextTickListEntry;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.BeforeClass;
import org.junit.Test;

/** Lily pads follow finite water: they rise out of water poured over them, drop to water fallen below, and sit at its surface. */
public class LilyPadsTest {
    static Host host;
    static World world;

    @BeforeClass
    public static void start() throws Exception {
        host = Hosted.host(Hosted.withConfig(null, "server.vanillaWaterDimensions=1\n"), Side.CLIENT, "flat");
        world = host.worlds.get(0);
    }

    static String block(int x, int y, int z) {
        return String.valueOf(world.func_180495_p(new BlockPos(x, y, z)).func_177230_c().getRegistryName());
    }

    /** Whether a check of the pad at this position is scheduled within the given ticks. */
    static boolean checkDue(BlockPos pos, int ticks) {
        for (NextTickListEntry e : world.pendingUpdates)
            if (e.field_180282_a.equals(pos) && e.func_151351_a() == Blocks.field_150392_bi && e.field_77180_e <= world.func_82737_E() + ticks) return true;
        return false;
    }

    @Test
    public void padRisesOutOfWaterPouredOverIt() throws Exception {
        // a one-block well: a full water block, the pad on it, a block of water poured into the pad's cell
        Hosted.console("fill -1 61 -1 1 64 1 minecraft:stone", "fill 0 62 0 0 64 0 minecraft:air", "setblock 0 61 0 minecraft:water",
                "setblock 0 62 0 minecraft:waterlily", "ixrilor add 0 62 0 1");
        Hosted.tickUntil(200, () -> block(0, 63, 0).equals("minecraft:waterlily"));
        assertEquals("minecraft:air", block(0, 62, 0));
        assertEquals("minecraft:waterlily", block(0, 63, 0));
        // it may stay there (BlockLilyPadMixin's canBlockStay): the full simulated cell below carries it
        assertTrue(LilyPads.floats(world, new BlockPos(0, 62, 0)));
    }

    @Test
    public void padFollowsWaterAndSitsAtItsSurface() throws Exception {
        // deep enough to carry a pad: water above level 4, in a finite dim
        Hosted.console("setblock 20 61 20 minecraft:water 3", "setblock 22 61 20 minecraft:water 4", "setblock 20 62 20 minecraft:waterlily");
        assertTrue(LilyPads.floats(world, new BlockPos(20, 61, 20)));
        assertFalse(LilyPads.floats(world, new BlockPos(22, 61, 20)));
        assertFalse("vanilla-water dim", LilyPads.floats(host.worlds.get(1), new BlockPos(0, 40, 0)));
        double level5 = LilyPads.sink(host.clientWorld, new BlockPos(20, 62, 20)), level4 = LilyPads.sink(host.clientWorld, new BlockPos(22, 62, 20));
        assertEquals(IxrilorWater.renderHeight(host.clientWorld, new BlockPos(20, 61, 20)) - 0.998, level5, 1e-6);
        assertTrue(level5 + " " + level4, level4 < level5 && level5 < 0);
        // a pad resting on a water block needs no check (BlockLilyPadMixin's onBlockAdded); the water below changing schedules one next tick
        LilyPads.watch(world, new BlockPos(20, 62, 20));
        assertFalse(checkDue(new BlockPos(20, 62, 20), 20));
        Hosted.console("setblock 20 61 20 minecraft:water 2");
        assertTrue(checkDue(new BlockPos(20, 62, 20), 1));
        // water fallen two blocks below: the pad drops to the block above it
        Hosted.console("setblock 24 61 20 minecraft:water", "setblock 24 63 20 minecraft:waterlily");
        assertTrue(LilyPads.follow(world, new BlockPos(24, 63, 20), Blocks.field_150392_bi.func_176223_P()));
        assertEquals("minecraft:air", block(24, 63, 20));
        assertEquals("minecraft:waterlily", block(24, 62, 20));
        // more than four blocks down: it stays (and vanilla drops it)
        Hosted.console("setblock 26 61 20 minecraft:water", "setblock 26 67 20 minecraft:waterlily");
        assertFalse(LilyPads.follow(world, new BlockPos(26, 67, 20), Blocks.field_150392_bi.func_176223_P()));
        assertEquals("minecraft:waterlily", block(26, 67, 20));
        // a pad on simulated water (no water block) is checked every 20 ticks
        Hosted.console("ixrilor add 28 61 20 0.3", "setblock 28 62 20 minecraft:waterlily");
        assertTrue(Hosted.tickUntil(100, () -> SimulatedWater.height(host.clientWorld, 28, 61, 20) > 0));
        LilyPads.watch(world, new BlockPos(28, 62, 20));
        assertTrue(checkDue(new BlockPos(28, 62, 20), 20) && !checkDue(new BlockPos(28, 62, 20), 19));
        // drawn (on the client) at the water's drawn surface, 0.002 above it; over no water where it is
        assertEquals(IxrilorWater.renderHeight(host.clientWorld, new BlockPos(28, 61, 20)) - 0.998, LilyPads.sink(host.clientWorld, new BlockPos(28, 62, 20)), 1e-6);
        assertEquals(0, LilyPads.sink(host.clientWorld, new BlockPos(30, 62, 30)), 0);
    }
}
