/*
 * Hooks three points of the fluid renderer. At the start of each fluid block it calls
 * IxrilorWater.beginRendering with the world and position. Corner heights for water come from
 * IxrilorWater.cornerHeight when the world is finite. Every vertex position emitted by the draw
 * method passes through a redirect that may lower side bottoms. The begin hook runs at the head of
 * the draw method for every fluid state, not only finite water.
 */
package ixrilor.mixin.vanilla;

import ixrilor.block.IxrilorWater;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.BlockFluidRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Water in finite-water worlds is drawn with Ixrilor's corner heights and side bottoms.
@Mixin(BlockFluidRenderer.class)
public abstract class BlockFluidRendererMixin {

    @Inject(method = "func_178270_a", at = @At("HEAD"))
    private void ixrilor_beginWater(IBlockAccess world, IBlockState state, BlockPos pos, BufferBuilder buffer, CallbackInfoReturnable<Boolean> cir) {
        // This call is made unconditionally, for any fluid and any world; the other two hooks make
        // their own material and finite-world checks.
        IxrilorWater.beginRendering(world, pos);
    }

    @Inject(method = "func_178269_a", at = @At("HEAD"), cancellable = true)
    private void ixrilor_waterCornerHeight(IBlockAccess world, BlockPos corner, Material material, CallbackInfoReturnable<Float> cir) {
        // Setting the return value at HEAD cancels vanilla's height computation entirely for water
        // in finite worlds. Other materials, and water in non-finite worlds, fall through to
        // vanilla.
        if (material == Material.field_151586_h && IxrilorWater.isFinite(world)) cir.setReturnValue(IxrilorWater.cornerHeight(world, corner));
    }

    // Only vertices on the block's bottom row are moved, and only for finite water.
    @Redirect(method = "func_178270_a", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/BufferBuilder;func_181662_b(DDD)Lnet/minecraft/client/renderer/BufferBuilder;"))
    private BufferBuilder ixrilor_waterSideBottom(BufferBuilder buffer, double x, double y, double z,
                                                  IBlockAccess world, IBlockState state, BlockPos pos, BufferBuilder targetBuffer) {
        // The double y is compared exactly with the block's integer y, so only vertices lying on
        // the block's bottom edge are moved. Vertices placed at corner heights above that edge
        // keep their y.
        if (y == pos.func_177956_o() && state.func_185904_a() == Material.field_151586_h && IxrilorWater.isFinite(world))
            y = IxrilorWater.sideBottom(world, pos, x, y, z);
        // The call is always made, with either the original or the adjusted y, so the buffer still
        // receives every vertex the renderer emits.
        return buffer.func_181662_b(x, y, z);
    }
}
