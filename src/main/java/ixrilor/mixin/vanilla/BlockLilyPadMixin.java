/*
 * Changes the lily pad in four ways. Placement also succeeds where LilyPads.floats accepts the
 * block below, and placed pads in server worlds are registered with LilyPads.watch. The model
 * offset and the outline are lowered by LilyPads.sink. Collision reuses the outline method, so it
 * picks up the shifted box through the outline hook. Random ticking is turned on when the block is
 * constructed.
 */
package ixrilor.mixin.vanilla;

import ixrilor.block.LilyPads;

import java.util.List;

import net.minecraft.block.BlockBush;
import net.minecraft.block.BlockLilyPad;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Lily pads float on Ixrilor water and sit at its surface.
@Mixin(BlockLilyPad.class)
public abstract class BlockLilyPadMixin extends BlockBush {

    // Random ticks let the pad follow the water.
    @Inject(method = "<init>", at = @At("RETURN"))
    private void ixrilor_followWater(CallbackInfo ci) {
        // Enabled in the constructor, so the block is created with random ticking already on.
        this.func_149675_a(true);
    }

    @Inject(method = "func_180671_f", at = @At("RETURN"), cancellable = true)
    private void ixrilor_floatOnIxrilorWater(World world, BlockPos pos, IBlockState state,
                                             CallbackInfoReturnable<Boolean> cir) {
        // The y bounds keep both the pad and the block below it inside the 0 to 255 range. For
        // example, a pad at y 0 is rejected before LilyPads.floats is asked about a position below
        // it.
        if (!cir.getReturnValueZ() && pos.func_177956_o() > 0 && pos.func_177956_o() < 256
                && LilyPads.floats(world, pos.func_177977_b()))
            cir.setReturnValue(true);
    }

    @Override
    public void func_176213_c(World world, BlockPos pos, IBlockState state) {
        // The inherited behaviour runs first, and the pad is watched only in server worlds.
        super.func_176213_c(world, pos, state);
        if (!world.field_72995_K) LilyPads.watch(world, pos);
    }

    @Override
    public Vec3d func_190949_e(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The offset is purely vertical: x and z stay 0, so the model keeps its place in the
        // column and only sinks by LilyPads.sink.
        return new Vec3d(0.0D, LilyPads.sink(world, pos), 0.0D);
    }

    // The outline is shifted down by the same amount as the model.
    @Inject(method = "func_185496_a", at = @At("RETURN"), cancellable = true)
    private void ixrilor_outlineOnSurface(IBlockState state, IBlockAccess world, BlockPos pos,
                                          CallbackInfoReturnable<AxisAlignedBB> cir) {
        double sink = LilyPads.sink(world, pos);
        // A zero sink leaves the vanilla box as it was; any other value replaces it with a box
        // moved down by the same amount.
        if (sink != 0.0D) cir.setReturnValue(cir.getReturnValue().func_72317_d(0.0D, sink, 0.0D));
    }

    // Collision uses the shifted bounding box; boats get no collision from the pad.
    @Inject(method = "func_185477_a", at = @At("HEAD"), cancellable = true)
    private void ixrilor_standOnSurface(IBlockState state, World world, BlockPos pos, AxisAlignedBB entityBox,
                                        List<AxisAlignedBB> boxes, Entity entity, boolean actualState, CallbackInfo ci) {
        // The box comes from the outline method, so it already includes the sink offset added by
        // the outline hook.
        if (!(entity instanceof EntityBoat))
            func_185492_a(pos, entityBox, boxes, func_185496_a(state, world, pos));
        // Cancelling at HEAD means the vanilla collision code never runs for boats or for any
        // other entity.
        ci.cancel();
    }
}
