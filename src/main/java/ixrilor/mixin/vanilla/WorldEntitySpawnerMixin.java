/*
 * Replaces the spawn-placement check for in-water mobs in worlds where IxrilorWater.isFinite
 * holds. It requires the spawn cell and the pos.func_177977_b() cell to both hold full water, and
 * the state at pos.func_177984_a() to fail func_185915_l(). Other placement types and other worlds
 * fall through to the original method.
 */
package ixrilor.mixin.vanilla;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.SimulatedWater;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLiving;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldEntitySpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldEntitySpawner.class)
public abstract class WorldEntitySpawnerMixin {

    /**
     * Runs at the start of the target method; setting a return value cancels the rest of it, while
     * returning early leaves the original check to run.
     */
    @Inject(method = "canCreatureTypeSpawnBody", remap = false, cancellable = true, at = @At("HEAD"))
    private static void ixrilor_fullWater(EntityLiving.SpawnPlacementType type, World world, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        if (type != EntityLiving.SpawnPlacementType.IN_WATER || !IxrilorWater.isFinite(world)) return;
        cir.setReturnValue(isFullWater(world, pos) && isFullWater(world, pos.func_177977_b()) && !world.func_180495_p(pos.func_177984_a()).func_185915_l());
    }

    private static boolean isFullWater(World world, BlockPos pos) {
        IBlockState state = world.func_180495_p(pos);
        if (IxrilorWater.isWater(state)) {
            return IxrilorWater.level(state) == 8;
        }
        // Any water-material state that isn't IxrilorWater counts as full, whatever its level.
        if (state.func_185904_a() == Material.field_151586_h) {
            return true;
        }
        // Neither kind of water block here, so fullness comes from the simulated height: rounding
        // height*8/255 to 8 needs a height of 240 or more, since 240 gives 7.53 while 239 gives
        // 7.498.
        int height = SimulatedWater.height(world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        return Math.round(height * 8 / 255f) == 8;
    }
}
