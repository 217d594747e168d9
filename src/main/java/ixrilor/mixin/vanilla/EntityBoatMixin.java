/*
 * Extends three EntityBoat checks so boats in finite worlds react to ixrilor water blocks and
 * simulated water. Outside finite worlds nothing changes. Each hook runs after vanilla and only
 * adds water to its answer. The first finds the highest surface in the layer at the boat's bottom
 * and raises the stored level. The second marks the boat IN_WATER when a surface lies over its
 * top. The third raises the reported level above the boat.
 */
package ixrilor.mixin.vanilla;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.SimulatedWater;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes boats float on and detect finite ixrilor water and simulated water in finite worlds.
 */
@Mixin(EntityBoat.class)
public abstract class EntityBoatMixin {

    @Shadow
    private double field_184465_aD;

    @Shadow
    private double field_184473_aH;

    /**
     * Only acts in finite worlds. The vanilla result stands unless ixrilor water reaches the
     * boat's bottom.
     */
    @Inject(method = "func_184446_u", at = @At("RETURN"), cancellable = true)
    private void ixrilor_checkInIxrilorWater(CallbackInfoReturnable<Boolean> cir) {
        Entity boat = (Entity) (Object) this;
        if (!IxrilorWater.isFinite(boat.field_70170_p)) {
            return;
        }
        AxisAlignedBB box = boat.func_174813_aQ();
        // Exactly one block layer is scanned. A bottom at 62.3 gives minY 62 and maxY 63. At
        // exactly 62.0 the 0.001 still gives maxY 63; without it maxY would be 62 and the loop
        // would be empty.
        int minY = MathHelper.func_76128_c(box.field_72338_b);
        int maxY = MathHelper.func_76143_f(box.field_72338_b + 0.001);
        // The simulated level may be NaN, which the code below treats as no level yet. The ixrilor
        // columns can replace a NaN level or raise a number, never lower it.
        double level = SimulatedWater.surfaceLevel(boat.field_70170_p, box, minY, maxY);
        int minX = MathHelper.func_76128_c(box.field_72340_a);
        int maxX = MathHelper.func_76143_f(box.field_72336_d);
        int minZ = MathHelper.func_76128_c(box.field_72339_c);
        int maxZ = MathHelper.func_76143_f(box.field_72334_f);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    if (!IxrilorWater.isWater(boat.field_70170_p.func_180495_p(pos.func_181079_c(x, y, z)))) {
                        continue;
                    }
                    // Climb to the top water block of the column before measuring its surface.
                    while (pos.func_177956_o() < 255
                            && IxrilorWater.isWater(boat.field_70170_p.func_180495_p(pos.func_177984_a()))) {
                        pos.func_185336_p(pos.func_177956_o() + 1);
                    }
                    // The surface is the top water block's y plus IxrilorWater.surface for that
                    // block. The highest surface over all columns wins.
                    double surface = pos.func_177956_o()
                            + IxrilorWater.surface(boat.field_70170_p, pos, boat.field_70170_p.func_180495_p(pos));
                    if (Double.isNaN(level) || surface > level) {
                        level = surface;
                    }
                }
            }
        }
        // When neither the simulation nor any ixrilor column gave a level, the vanilla result and
        // stored level both stand.
        if (Double.isNaN(level)) {
            return;
        }
        // Never lowers the level vanilla already stored, only raises it to the ixrilor surface.
        this.field_184465_aD = Math.max(this.field_184465_aD, level);
        // A bottom exactly at the level does not count. For example, a bottom at 62.3 under a
        // level of 62.875 returns true, while a level of 62.3 keeps vanilla's answer.
        if (box.field_72338_b < level) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "func_184444_v", at = @At("RETURN"), cancellable = true)
    private void ixrilor_underwaterStatus(CallbackInfoReturnable<EntityBoat.Status> cir) {
        Entity boat = (Entity) (Object) this;
        if (!IxrilorWater.isFinite(boat.field_70170_p)) {
            return;
        }
        AxisAlignedBB box = boat.func_174813_aQ();
        // Only the layer holding the box top is scanned. A top at 63.5 gives minY 63 and maxY 64.
        // The 0.001 keeps that layer non-empty when the top sits on a whole number.
        double top = box.field_72337_e + 0.001;
        int minX = MathHelper.func_76128_c(box.field_72340_a);
        int maxX = MathHelper.func_76143_f(box.field_72336_d);
        int minY = MathHelper.func_76128_c(box.field_72337_e);
        int maxY = MathHelper.func_76143_f(top);
        int minZ = MathHelper.func_76128_c(box.field_72339_c);
        int maxZ = MathHelper.func_76143_f(box.field_72334_f);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean submerged = false;
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    IBlockState state = boat.field_70170_p.func_180495_p(pos.func_181079_c(x, y, z));
                    if (IxrilorWater.isWater(state)) {
                        submerged |= top < y + IxrilorWater.surface(boat.field_70170_p, pos, state);
                    } else if (state.func_185904_a() == Material.field_151586_h) {
                        return;
                    } else {
                        // Any other block asks the simulation at the column's centre, at the
                        // height of the box top.
                        submerged |= SimulatedWater.isSubmerged(boat.field_70170_p, x + 0.5, top, z + 0.5);
                    }
                }
            }
        }
        // The hook only ever switches to IN_WATER. Any other vanilla status stands when nothing
        // covers the top.
        if (submerged) {
            cir.setReturnValue(EntityBoat.Status.IN_WATER);
        }
    }

    @Inject(method = "func_184451_k", at = @At("RETURN"), cancellable = true)
    private void ixrilor_simulatedWaterLevelAbove(CallbackInfoReturnable<Float> cir) {
        Entity boat = (Entity) (Object) this;
        if (!IxrilorWater.isFinite(boat.field_70170_p)) {
            return;
        }
        AxisAlignedBB box = boat.func_174813_aQ();
        // Simulated water is searched between the floor of the box top and the ceiling of the top
        // minus field_184473_aH. Whichever of that and the vanilla value is larger is returned.
        float level = SimulatedWater.levelAbove(boat.field_70170_p, box,
                MathHelper.func_76128_c(box.field_72337_e),
                MathHelper.func_76143_f(box.field_72337_e - this.field_184473_aH));
        if (level > cir.getReturnValueF()) {
            cir.setReturnValue(level);
        }
    }
}
