package ixrilor.mixin.vanilla;

import ixrilor.block.WaterFluidHandlers;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Routes Forge's block fluid lookups and placements through WaterFluidHandlers, so finite water
// is drained and filled by fluid containers the way buckets do.
@Mixin(value = FluidUtil.class, remap = false)
public abstract class FluidUtilMixin {

    @Inject(method = "getFluidHandler(Lnet/minecraft/world/World;Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/util/EnumFacing;)Lnet/minecraftforge/fluids/capability/IFluidHandler;",
            at = @At("HEAD"), cancellable = true)
    private static void ixrilor_waterHandler(World world, BlockPos pos, @Nullable EnumFacing side, CallbackInfoReturnable<IFluidHandler> cir) {
        // With no finite-water handler here, Forge's own lookup runs.
        IFluidHandler handler = WaterFluidHandlers.get(world, pos);
        if (handler != null) cir.setReturnValue(handler);
    }

    @Inject(method = "tryPlaceFluid(Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/world/World;Lnet/minecraft/util/math/BlockPos;Lnet/minecraftforge/fluids/capability/IFluidHandler;Lnet/minecraftforge/fluids/FluidStack;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void ixrilor_pourOnTop(@Nullable EntityPlayer player, World world, BlockPos pos, IFluidHandler source, FluidStack resource, CallbackInfoReturnable<Boolean> cir) {
        // Water poured into finite water goes on top of the column; otherwise Forge places it.
        if (WaterFluidHandlers.pourOnTop(player, world, pos, source, resource)) cir.setReturnValue(true);
    }
}
