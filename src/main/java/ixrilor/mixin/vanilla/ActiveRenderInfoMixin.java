/*
 * Post-processes the lookup of the block at the camera. If the block found there fails the
 * material check, the eye position is tested against SimulatedWater, and when it is submerged the
 * default water state is returned instead, so the caller treats the camera as being in water.
 */
package ixrilor.mixin.vanilla;

import ixrilor.sim.SimulatedWater;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Reports water at the camera when the eyes are inside simulated water, so the
// underwater view effects apply there too.
@Mixin(ActiveRenderInfo.class)
public abstract class ActiveRenderInfoMixin {

    @Inject(method = "func_186703_a", at = @At("RETURN"), cancellable = true)
    private static void ixrilor_simulatedWaterAtViewpoint(World world, Entity entity, float partialTicks,
                                                          CallbackInfoReturnable<IBlockState> cir) {
        if (cir.getReturnValue().func_185904_a().func_76224_d()) return;
        // The eye position is computed from the same entity and partialTicks that the hooked
        // method received.
        Vec3d eyes = ActiveRenderInfo.func_178806_a(entity, partialTicks);
        if (SimulatedWater.isSubmerged(world, eyes.field_72450_a, eyes.field_72448_b, eyes.field_72449_c))
            cir.setReturnValue(Blocks.field_150355_j.func_176223_P());
    }
}
