package ixrilor.block;

import ixrilor.Ixrilor;

import java.util.Random;

import javax.annotation.Nonnull;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * A block that removes water from all six adjacent blocks.
 *
 * It only acts while finite water is off. Each pass that removes water
 * schedules another one; a pass that finds nothing stops until the next
 * neighbour update.
 */
public class BlockDrain extends Block {

    /** Delay, in ticks, between drain passes. */
    private static final int DRAIN_TICKS = 2;

    public BlockDrain() {
        super(Material.field_151576_e);
        this.func_149711_c(3.5F);
        this.func_149672_a(SoundType.field_185851_d);
        this.func_149647_a(CreativeTabs.field_78028_d);
        this.func_149663_c(Ixrilor.MODID + ".drain");
        this.setRegistryName(Ixrilor.MODID, "drain");
    }

    @Override
    public void func_176213_c(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull IBlockState state) {
        if (world.field_72995_K || IxrilorWater.isFinite(world))
            return;
        world.func_175684_a(pos, this, DRAIN_TICKS);
    }

    @Override
    public void func_189540_a(@Nonnull IBlockState state, @Nonnull World world, @Nonnull BlockPos pos, @Nonnull Block block, @Nonnull BlockPos fromPos) {
        if (world.field_72995_K || IxrilorWater.isFinite(world))
            return;
        world.func_175684_a(pos, this, DRAIN_TICKS);
    }

    @Override
    public void func_180650_b(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull IBlockState state, @Nonnull Random rand) {
        // All three entry points return under the same condition. If finite water is switched on,
        // the next pass returns without rescheduling, and the drain stops.
        if (world.field_72995_K || IxrilorWater.isFinite(world))
            return;

        boolean drained = false;

        // All six faces are checked each pass, including up and down.
        for (EnumFacing face : EnumFacing.values()) {
            BlockPos next = pos.func_177972_a(face);
            if (world.func_175667_e(next) && IxrilorWater.isWater(world.func_180495_p(next))) {
                world.func_175698_g(next);
                drained = true;
            }
        }

        // Only a pass that removed water schedules the next one. Over dry surroundings the drain
        // stops ticking until a later call schedules it again.
        if (drained)
            world.func_175684_a(pos, this, DRAIN_TICKS);
    }
}
