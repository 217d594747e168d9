/*
 * Wraps five Entity results so simulated water counts alongside vanilla's answer. They are the
 * World.func_72918_a result inside func_70072_I and the World.func_72953_d result inside
 * func_174809_b. The others are a fire-extinguishing step after func_70072_I, the func_70026_G
 * answer, and the func_70055_a answer for water material. Each hook can turn a false into true or
 * add effects, but none clears a true result. The extinguish and func_70026_G hooks act only in
 * finite worlds.
 */
package ixrilor.mixin.vanilla;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.SimulatedWater;

import net.minecraft.block.material.Material;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.init.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes entities react to simulated water: water movement, liquid presence, extinguishing,
 * wetness and head submersion.
 */
@Mixin(Entity.class)
public abstract class EntityMixin {

    @Shadow
    public World field_70170_p;

    @Shadow
    public double field_70165_t;

    @Shadow
    public double field_70163_u;

    @Shadow
    public double field_70161_v;

    @Shadow
    public abstract float func_70047_e();

    @Shadow
    public abstract AxisAlignedBB func_174813_aQ();

    @Shadow
    public abstract Entity func_184187_bx();

    @ModifyExpressionValue(
            method = "func_70072_I",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/World;func_72918_a"
                            + "(Lnet/minecraft/util/math/AxisAlignedBB;"
                            + "Lnet/minecraft/block/material/Material;Lnet/minecraft/entity/Entity;)Z"))
    private boolean ixrilor_inSimulatedWater(boolean inWater) {
        // The box is shifted by -0.4 on y and passed through func_186664_h with 0.001 before
        // SimulatedWater.handleEntity sees it.
        AxisAlignedBB box = this.func_174813_aQ().func_72314_b(0.0, -0.4000000059604645, 0.0).func_186664_h(0.001);
        // handleEntity is the left operand, so it runs on every call, even when vanilla already
        // found water. Swapping the operands would skip it in that case.
        return SimulatedWater.handleEntity((Entity) (Object) this, box) || inWater;
    }

    @WrapOperation(
            method = "func_174809_b",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/World;func_72953_d(Lnet/minecraft/util/math/AxisAlignedBB;)Z"))
    private boolean ixrilor_simulatedWaterPresent(World world, AxisAlignedBB box, Operation<Boolean> original) {
        // The simulation is asked only when the original call returns false.
        return original.call(world, box) || SimulatedWater.containsWater(world, box);
    }

    @Inject(method = "func_70072_I", at = @At("RETURN"))
    private void ixrilor_extinguishInIxrilorWater(CallbackInfoReturnable<Boolean> cir) {
        Entity entity = (Entity) (Object) this;
        // Fire is put out only when field_72995_K is false, func_70027_ad is true, the world is
        // finite and the box touches simulated water.
        if (entity.field_70170_p.field_72995_K || !entity.func_70027_ad()
                || !IxrilorWater.isFinite(this.field_70170_p)
                || !SimulatedWater.isTouchingWater(this.field_70170_p, this.func_174813_aQ())) {
            return;
        }
        // The pitch is 1.6 plus 0.4 times the difference of two random floats, so it stays between
        // 1.2 and 2.0.
        entity.func_184185_a(SoundEvents.field_187541_bC, 0.7F, 1.6F + (this.field_70170_p.field_73012_v.nextFloat()
                - this.field_70170_p.field_73012_v.nextFloat()) * 0.4F);
        entity.func_70066_B();
    }

    @Inject(method = "func_70026_G", at = @At("RETURN"), cancellable = true)
    private void ixrilor_wetInIxrilorWater(CallbackInfoReturnable<Boolean> cir) {
        // This only turns a false answer into true.
        if (!cir.getReturnValueZ() && IxrilorWater.isFinite(this.field_70170_p)
                && SimulatedWater.isTouchingWater(this.field_70170_p, this.func_174813_aQ())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "func_70055_a", at = @At("RETURN"), cancellable = true)
    private void ixrilor_headInSimulatedWater(Material material, CallbackInfoReturnable<Boolean> cir) {
        // Skipped for materials other than water, for a result that is already true, and for
        // entities whose func_184187_bx is a boat.
        if (material != Material.field_151586_h || cir.getReturnValueZ()
                || this.func_184187_bx() instanceof EntityBoat) {
            return;
        }
        // The probe point is the entity's x and z, at y plus func_70047_e.
        if (SimulatedWater.isSubmerged(this.field_70170_p, this.field_70165_t, this.field_70163_u + this.func_70047_e(), this.field_70161_v)) {
            cir.setReturnValue(true);
        }
    }
}
