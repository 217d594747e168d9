// Stand-in for Forge's net.minecraftforge.fluids.FluidUtil (1.12.2): the two block methods the mod's mixin targets, plainly.
package net.minecraftforge.fluids;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.capability.IFluidHandler;

public class FluidUtil {

    // The stand-in world has no fluid capabilities, so no block offers a handler.
    @Nullable
    public static IFluidHandler getFluidHandler(World world, BlockPos blockPos, @Nullable EnumFacing side) {
        return null;
    }

    // Drains the resource from the source and places the fluid's block where the block is replaceable.
    public static boolean tryPlaceFluid(@Nullable EntityPlayer player, World world, BlockPos pos, IFluidHandler fluidSource, FluidStack resource) {
        if (world == null || pos == null || resource == null) return false;
        Block block = resource.getFluid().block;
        if (block == null || !world.func_180495_p(pos).func_185904_a().func_76222_j()) return false;
        FluidStack drained = fluidSource.drain(resource, false);
        if (drained == null || drained.amount < resource.amount) return false;
        fluidSource.drain(resource, true);
        return world.func_180501_a(pos, block.func_176223_P(), 11);
    }
}
