/*
 * Exposes finite water through Forge fluid handlers, choosing one per block in get. A water block
 * gets BlockHandler, which stores its level in eighths of a bucket (125 mB each) and fills or
 * drains by replacing the block state. A block without a tile entity that is open or holds water,
 * and has simulated water in it, gets SimulatedHandler. That handler converts between millibuckets
 * and simulation heights of 0 to 255, and sends fills and drains through the WaterSimulation that
 * SimManager returns for the world. Both handlers report one 1000 mB tank built by tank. pourOnTop
 * drains a whole bucket from a source and adds it just above the top of a water column.
 */
package ixrilor.block;

import ixrilor.sim.SimManager;
import ixrilor.sim.SimulatedWater;
import ixrilor.sim.Terrain;
import ixrilor.sim.Water;
import ixrilor.sim.WaterSimulation;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.SoundEvents;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.FluidTankProperties;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;

/**
 * Fluid handlers for finite water: a water block holds up to a bucket in
 * eighths, and simulated water in other blocks is filled and drained through
 * the simulation.
 */
public final class WaterFluidHandlers {

    /** Millibuckets in one level of a water block. */
    private static final int EIGHTH = 1000 / 8;

    private WaterFluidHandlers() {}

    /** The block's water as a fluid handler, or null when there is none to offer. */
    @Nullable
    public static IFluidHandler get(World world, BlockPos pos) {
        // Gives no handler outside finite-water worlds, or when world.func_175667_e rejects the
        // position.
        if (!IxrilorWater.isFinite(world) || !world.func_175667_e(pos)) return null;
        IBlockState state = world.func_180495_p(pos);
        if (IxrilorWater.isWater(state)) return new BlockHandler(world, pos);
        // Blocks with a tile entity are left to their own handling.
        if (state.func_177230_c().hasTileEntity(state)) return null;
        if (Terrain.isOpen(state) || Terrain.holdsWater(state)) {
            // A height of 0 means there is no simulated water, so no handler is given. Any
            // positive height gets one even when no simulation is running; in that case the
            // handler's fill accepts nothing.
            return SimulatedWater.height(world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()) > 0
                    ? new SimulatedHandler(world, pos) : null;
        }
        return null;
    }

    /**
     * Pours a bucket of water from the source onto the top of the water column
     * at this position. Returns true when the water was taken.
     */
    public static boolean pourOnTop(@Nullable EntityPlayer player, @Nullable World world,
            @Nullable BlockPos pos, IFluidHandler source, @Nullable FluidStack resource) {
        // Only a full bucket of water is accepted, and it is refused before anything is drained
        // from the source.
        if (world == null || pos == null || !isWater(resource) || resource.amount < 1000) return false;
        if (!IxrilorWater.isFinite(world) || !world.func_175667_e(pos)) return false;
        if (!IxrilorWater.isWater(world.func_180495_p(pos))) {
            return false;
        }
        // Dimensions where water vaporizes are left alone.
        if (!world.field_73011_w.func_177500_n()) {
            WaterSimulation simulation = SimManager.get(world);
            // A missing simulation only refuses the pour when field_72995_K is false. Otherwise
            // the pour goes on, and water is added only if a simulation exists.
            if (!world.field_72995_K && simulation == null) return false;

            // The source is drained for real, with doDrain true, before any water is placed. A
            // result under 1000 mB makes the pour fail.
            FluidStack drained = source.drain(new FluidStack(FluidRegistry.WATER, 1000), true);
            if (drained == null || drained.amount < 1000) return false;

            if (simulation != null) {
                BlockPos top = pos;
                // Climbs through stacked water blocks, stopping at y 255. For water at y 62 and
                // 63, top ends at 63 and Water.FULL is added at y 64.
                while (top.func_177956_o() < 255 && IxrilorWater.isWater(world.func_180495_p(top.func_177984_a()))) {
                    top = top.func_177984_a();
                }
                simulation.addWater(top.func_177984_a(), Water.FULL);
            }
            world.func_184133_a(player, pos, SoundEvents.field_187624_K, SoundCategory.BLOCKS, 1, 1);
            return true;
        }
        return false;
    }

    private static boolean isWater(@Nullable FluidStack resource) {
        return resource != null && resource.getFluid() == FluidRegistry.WATER;
    }

    private static IFluidTankProperties[] tank(int amount) {
        // An empty tank reports null contents rather than a zero-amount stack. The capacity is
        // always one bucket, and both fill and drain are allowed.
        FluidStack contents = amount > 0 ? new FluidStack(FluidRegistry.WATER, amount) : null;
        return new IFluidTankProperties[] {
                new FluidTankProperties(contents, 1000, true, true)
        };
    }

    /** A water block, holding its level in eighths of a bucket. */
    private static final class BlockHandler implements IFluidHandler {

        private final World world;
        private final BlockPos pos;

        BlockHandler(World world, BlockPos pos) {
            this.world = world;
            this.pos = pos;
        }

        @Override
        public IFluidTankProperties[] getTankProperties() {
            IBlockState state = world.func_180495_p(pos);
            return tank(IxrilorWater.isWater(state) ? IxrilorWater.level(state) * EIGHTH : 0);
        }

        @Override
        public int fill(FluidStack resource, boolean doFill) {
            IBlockState state = world.func_180495_p(pos);
            if (!isWater(resource) || !IxrilorWater.isWater(state)) return 0;

            int level = IxrilorWater.level(state);
            // Only whole eighths are added. Offering 300 mB to a level-6 block gives min(2, 2) = 2
            // levels, so 250 mB is accepted. Offering 100 mB gives 0 levels and fills nothing.
            int levels = Math.min(8 - level, resource.amount / EIGHTH);
            if (levels <= 0) return 0;

            if (doFill) {
                world.func_180501_a(pos, IxrilorWater.state(level + levels), 3);
            }
            return levels * EIGHTH;
        }

        @Override
        @Nullable
        public FluidStack drain(FluidStack resource, boolean doDrain) {
            return isWater(resource) ? drain(resource.amount, doDrain) : null;
        }

        @Override
        @Nullable
        public FluidStack drain(int maxDrain, boolean doDrain) {
            IBlockState state = world.func_180495_p(pos);
            if (!IxrilorWater.isWater(state)) return null;

            int level = IxrilorWater.level(state);
            // maxDrain is rounded down to whole eighths. Asking 1000 mB of a level-3 block drains
            // 3 levels and returns 375 mB.
            int levels = Math.min(level, maxDrain / EIGHTH);
            if (levels <= 0) return null;

            if (doDrain) {
                // Taking every level turns the block into air instead of leaving a level-0 water
                // state.
                world.func_180501_a(pos,
                        level == levels ? Blocks.field_150350_a.func_176223_P()
                                : IxrilorWater.state(level - levels), 3);
            }
            return new FluidStack(FluidRegistry.WATER, levels * EIGHTH);
        }
    }

    /** Simulated water in a block that is not a water block. */
    private static final class SimulatedHandler implements IFluidHandler {

        private final World world;
        private final BlockPos pos;

        SimulatedHandler(World world, BlockPos pos) {
            this.world = world;
            this.pos = pos;
        }

        private int available() {
            WaterSimulation simulation = SimManager.get(world);
            int height = simulation != null
                    ? simulation.available(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p())
                    : SimulatedWater.height(world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            // Scales a height of 0 to 255 into millibuckets with integer division, so a height of
            // 127 reports 498 mB.
            return height * 1000 / 255;
        }

        @Override
        public IFluidTankProperties[] getTankProperties() {
            return tank(available());
        }

        @Override
        public int fill(FluidStack resource, boolean doFill) {
            if (!isWater(resource)) return 0;

            WaterSimulation simulation = SimManager.get(world);
            if (simulation == null) return 0;

            // At most one bucket goes in per fill.
            int amount = Math.min(resource.amount, 1000);
            // Turns millibuckets into simulation units in proportion to Water.FULL, so 500 mB adds
            // half of Water.FULL.
            if (doFill) simulation.addWater(pos, amount * Water.FULL / 1000);
            return amount;
        }

        @Override
        @Nullable
        public FluidStack drain(FluidStack resource, boolean doDrain) {
            return isWater(resource) ? drain(resource.amount, doDrain) : null;
        }

        @Override
        @Nullable
        public FluidStack drain(int maxDrain, boolean doDrain) {
            // The drain is capped at the millibuckets reported by available(), so a request beyond
            // the water present returns only what is there.
            int amount = Math.min(maxDrain, available());
            if (amount <= 0) return null;

            WaterSimulation simulation = SimManager.get(world);
            if (doDrain && simulation != null) {
                simulation.takeWater(pos, amount * Water.FULL / 1000, 0);
            }
            return new FluidStack(FluidRegistry.WATER, amount);
        }
    }
}
