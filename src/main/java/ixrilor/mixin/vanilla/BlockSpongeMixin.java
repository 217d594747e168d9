/*
 * Cancels vanilla sponge absorption at its start whenever SimManager has a simulation for the
 * world.
 */
package ixrilor.mixin.vanilla;

import ixrilor.sim.SimManager;

import net.minecraft.block.BlockSponge;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Vanilla sponge absorption is skipped in worlds that have a water simulation.
@Mixin(BlockSponge.class)
public abstract class BlockSpongeMixin {

    @Inject(method = "func_176311_e", at = @At("HEAD"), cancellable = true)
    private void ixrilor_simulatedAbsorb(World world, BlockPos pos, IBlockState state, CallbackInfo ci) {
        // A null result from SimManager.get means the world has no simulation, and vanilla
        // absorption runs as usual; any non-null result stops it.
        if (SimManager.get(world) != null) ci.cancel();
    }
}
