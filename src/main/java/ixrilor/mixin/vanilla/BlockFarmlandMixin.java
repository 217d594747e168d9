/*
 * Adds a fallback to the farmland moisture check: SimulatedWater.anyWater scans the nearby box
 * only when the original check found no water.
 */
package ixrilor.mixin.vanilla;

import ixrilor.sim.SimulatedWater;

import net.minecraft.block.BlockFarmland;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Farmland is also hydrated by simulated water in the same 9x9, two-layer area
// vanilla scans.
@Mixin(BlockFarmland.class)
public abstract class BlockFarmlandMixin {

    @Inject(method = "func_176530_e", at = @At("RETURN"), cancellable = true)
    private void ixrilor_simulatedWaterNearby(World world, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // The corners are offset by (-4,0,-4) and (4,1,4). For farmland at (10,64,10) the box runs
        // from (6,64,6) to (14,65,14), which is nine columns on each side and two layers tall.
        if (!cir.getReturnValueZ() && SimulatedWater.anyWater(world, pos.func_177982_a(-4, 0, -4), pos.func_177982_a(4, 1, 4)))
            cir.setReturnValue(true);
    }
}
