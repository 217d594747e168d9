/*
 * Reads and writes IxrilorWater levels through Fluidlogged-API fluid states, so water can sit
 * inside blocks that hold a fluid. Lookups from a world or a chunk both reduce through level,
 * which reports 0 for an empty state or any fluid that is not IxrilorWater.
 */
package ixrilor.compat;

import ixrilor.block.IxrilorWater;

import git.jbredwards.fluidlogged_api.api.util.FluidState;
import git.jbredwards.fluidlogged_api.api.util.FluidloggedUtils;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fluids.FluidRegistry;

final class FluidloggedBridge {
    private FluidloggedBridge() {}

    static int waterLevel(IBlockAccess world, BlockPos pos) {
        return level(FluidState.get(world, pos));
    }

    static int waterLevel(Chunk chunk, BlockPos pos) {
        return level(FluidState.getFromProvider(chunk, pos));
    }

    private static int level(FluidState state) {
        return !state.isEmpty() && IxrilorWater.isWater(state.getState()) ? IxrilorWater.level(state.getState()) : 0;
    }

    static boolean canStoreWater(World world, BlockPos pos, IBlockState state) {
        return FluidloggedUtils.isStateFluidloggable(state, world, pos, FluidRegistry.WATER);
    }

    static void setWater(World world, BlockPos pos, IBlockState here, int level, int flags) {
        //mark the fluid set as our own placement, restoring the previous flag afterwards
        FluidState fluid = level <= 0 ? FluidState.EMPTY : FluidState.of(IxrilorWater.state(level));
        // The old value is saved and restored rather than cleared, so a call made while another
        // placement has already raised the flag leaves it raised.
        boolean was = IxrilorWater.placing;
        IxrilorWater.placing = true;
        try { FluidloggedUtils.setFluidState(world, pos, here, fluid, false, flags); }
        finally { IxrilorWater.placing = was; }
    }
}
