/*
 * Takes the place of vanilla flowing water. While finite water is on, placement, neighbour
 * changes, scheduled ticks and random ticks all go to settle. Settle turns this block into finite
 * water of the same level, or passes that level to fluidlogged water, and the block reports no
 * flow. While finite water is off, every hook except the random tick defers to vanilla flowing
 * liquid.
 */
package ixrilor.block;

import ixrilor.compat.FluidloggedCompat;

import java.util.Random;

import javax.annotation.Nonnull;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDynamicLiquid;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Replaces the flowing water block.
 *
 * With finite water on, any update or tick turns this block into finite water
 * of the same level and it has no flow. Otherwise it behaves as vanilla.
 */
public class BlockIxrilorFlowingWater extends BlockDynamicLiquid {

    public BlockIxrilorFlowingWater() {
        super(Material.field_151586_h);
        this.func_149711_c(100.0F);
        this.func_149713_g(3);
        this.func_149663_c("water");
        this.func_149649_H();
        this.func_149675_a(true);
        // Registered under the minecraft namespace as flowing_water, so it overrides the vanilla
        // registry entry.
        this.setRegistryName("minecraft", "flowing_water");
    }

    /** Replace this block with finite water of the same level, or update fluidlogged water at {@code pos}. */
    private static void settle(World world, BlockPos pos, IBlockState state) {
        // Only the server changes blocks, so a client call does nothing.
        if (world.field_72995_K)
            return;

        IBlockState here = world.func_180495_p(pos);
        // The stored block may already be something else. Only a fluidlogged block that still
        // holds water takes the level from the passed state; anything else is left alone.
        if (!IxrilorWater.isWater(here)) {
            if (FluidloggedCompat.waterLevel(world, pos) > 0)
                FluidloggedCompat.setWater(world, pos, here, IxrilorWater.level(state), 3);
            return;
        }

        // Flag 3 notifies neighbours and sends the change to clients.
        world.func_180501_a(pos, IxrilorWater.state(IxrilorWater.level(state)), 3);
    }

    @Override
    public void func_176213_c(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull IBlockState state) {
        if (IxrilorWater.isFinite(world))
            settle(world, pos, state);
        else
            super.func_176213_c(world, pos, state);
    }

    @Override
    public void func_189540_a(@Nonnull IBlockState state, @Nonnull World world, @Nonnull BlockPos pos, @Nonnull Block block, @Nonnull BlockPos fromPos) {
        if (IxrilorWater.isFinite(world))
            settle(world, pos, state);
        else
            super.func_189540_a(state, world, pos, block, fromPos);
    }

    @Override
    public void func_180650_b(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull IBlockState state, @Nonnull Random rand) {
        if (IxrilorWater.isFinite(world))
            settle(world, pos, state);
        else
            super.func_180650_b(world, pos, state, rand);
    }

    /**
     * There is no vanilla fallback, so with finite water off the random tick does nothing.
     */
    @Override
    public void func_180645_a(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull IBlockState state, @Nonnull Random rand) {
        if (IxrilorWater.isFinite(world))
            settle(world, pos, state);
    }

    @Nonnull
    @Override
    protected Vec3d func_189543_a(@Nonnull IBlockAccess world, @Nonnull BlockPos pos, @Nonnull IBlockState state) {
        // A zero vector means this water pushes nothing while finite water is on.
        return IxrilorWater.isFinite(world) ? Vec3d.field_186680_a : super.func_189543_a(world, pos, state);
    }
}
