/*
 * Reclassifies a path node that vanilla rated OPEN as WATER when the simulated height there
 * exceeds 127. This happens only in finite worlds.
 */
package ixrilor.mixin.vanilla;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.SimulatedWater;

import net.minecraft.pathfinding.PathNodeType;
import net.minecraft.pathfinding.WalkNodeProcessor;
import net.minecraft.world.ChunkCache;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Turns open path nodes holding more than half a block of simulated water into water nodes.
 */
@Mixin(WalkNodeProcessor.class)
public abstract class WalkNodeProcessorMixin {

    @Inject(method = "func_189553_b", at = @At("RETURN"), cancellable = true)
    private void ixrilor_simulatedWater(IBlockAccess access, int x, int y, int z,
            CallbackInfoReturnable<PathNodeType> cir) {
        if (cir.getReturnValue() != PathNodeType.OPEN) {
            return;
        }
        // A World is used directly and a ChunkCache gives its world through ChunkCacheAccessor.
        // Any other access yields null, which leaves the node OPEN.
        World world = access instanceof World ? (World) access
                : access instanceof ChunkCache ? ((ChunkCacheAccessor) access).ixrilor_getWorld() : null;
        if (world == null || !IxrilorWater.isFinite(world)) {
            return;
        }
        // A height of 128 turns the node into WATER, while 127 leaves it OPEN.
        if (SimulatedWater.height(world, x, y, z) > 127) {
            cir.setReturnValue(PathNodeType.WATER);
        }
    }
}
