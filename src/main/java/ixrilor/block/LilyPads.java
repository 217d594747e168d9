package ixrilor.block;

import ixrilor.sim.SimulatedWater;
import ixrilor.sim.Water;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Keeps lily pads on the surface of finite water: a pad drops down to water
 * that has fallen below it, rises out of water that has grown over it, and is
 * drawn sunk into a surface that is lower than a full block.
 */
public final class LilyPads {

    /** Most blocks a pad drops to find water, and the level water must exceed to float one. */
    private static final int MAX_SINK = 4;
    /** Ticks between checks of a pad that is not resting on a water block. */
    private static final int CHECK_TICKS = 20;

    private LilyPads() {}

    /** True when the water here is deep enough to carry a pad. */
    public static boolean floats(World world, BlockPos water) {
        // Outside finite water nothing floats, so neither follow nor floatUp moves a pad there.
        if (!IxrilorWater.isFinite(world)) return false;
        IBlockState state = world.func_180495_p(water);
        if (IxrilorWater.isWater(state)) {
            // The level must be above MAX_SINK: level 5 carries a pad, level 4 does not.
            return IxrilorWater.level(state) > MAX_SINK;
        }
        // An open block counts when the simulated water in it is over half full.
        return state.func_185904_a().func_76222_j()
                && SimulatedWater.height(world, water.func_177958_n(), water.func_177956_o(), water.func_177952_p()) > 127;
    }

    /**
     * Re-settles a lily pad after the water around it changed: one sitting in
     * floating water rises, one whose water dropped falls through air to the
     * block above the water. Returns true when it moved.
     */
    public static boolean follow(World world, BlockPos pos, IBlockState pad) {
        // A pad that stands in floating water rises, and no drop is tried.
        if (floats(world, pos)) return floatUp(world, pos, pad);

        // Looks at most MAX_SINK blocks down. The pad goes to the first open block whose block
        // below floats, so a pad over a deeper drop stays where it is.
        for (int down = 1; down <= MAX_SINK; down++) {
            BlockPos at = pos.func_177979_c(down);
            // A block that is not open, or floating water within the gap, ends the search with no
            // move.
            if (!world.func_175623_d(at) || floats(world, at)) return false;
            if (floats(world, at.func_177977_b())) {
                move(world, pos, at, pad);
                return true;
            }
        }
        return false;
    }

    /** Rises one block, when the block above is air without floating water. */
    public static boolean floatUp(World world, BlockPos pos, IBlockState pad) {
        BlockPos up = pos.func_177984_a();
        if (world.func_175623_d(up) && !floats(world, up)) {
            move(world, pos, up, pad);
            return true;
        }
        return false;
    }

    /** How far below its block a lily pad rendered at this position sits. */
    public static double sink(IBlockAccess world, BlockPos pos) {
        if (!IxrilorWater.isFinite(world)) return 0;
        BlockPos below = pos.func_177977_b();
        // Simulated water in a block that is not a liquid sets the surface by
        // its own height, scaled like a water block's level.
        float surface = IxrilorWater.renderHeight(world, below);
        if (world instanceof World && !world.func_180495_p(below).func_185904_a().func_76224_d()) {
            int height = SimulatedWater.height(
                    (World) world, below.func_177958_n(), below.func_177956_o(), below.func_177952_p());
            // Full height 255 gives 0.8888889. Height 128 gives about 0.446, which is a sink of
            // about -0.552.
            if (height > 0) surface = height / 255f * Water.RENDER_HEIGHT;
        }
        // No surface, or a full block, leaves the pad where it is.
        if (surface <= 0f || surface >= 1f) return 0;
        // The result is negative, so the pad is drawn down into the block below, 0.002 above the
        // surface rather than level with it.
        return surface - 1.0 + 0.002;
    }

    private static void move(World world, BlockPos from, BlockPos to, IBlockState pad) {
        world.func_180501_a(from, Blocks.field_150350_a.func_176223_P(), 2);
        // The old spot is cleared first. watch then schedules the next check from the new spot.
        world.func_180501_a(to, pad, 3);
        watch(world, to);
    }

    /** Schedules a check of a pad that does not rest on a water block. */
    public static void watch(World world, BlockPos pos) {
        if (IxrilorWater.isFinite(world)
                && !IxrilorWater.isWater(world.func_180495_p(pos.func_177977_b()))) {
            world.func_175684_a(pos, Blocks.field_150392_bi, CHECK_TICKS);
        }
    }

    /** Schedules a check of a pad resting above changed water. */
    public static void waterChanged(World world, BlockPos water) {
        BlockPos up = water.func_177984_a();
        if (world.func_180495_p(up).func_177230_c() == Blocks.field_150392_bi) {
            world.func_175684_a(up, Blocks.field_150392_bi, 1);
        }
    }
}
