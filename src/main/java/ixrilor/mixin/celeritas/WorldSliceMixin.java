/*
 * Adjusts two reads from the Celeritas world snapshot after the original answer has been computed.
 * Block-state lookups go through ChunkWater.substitute while a chunk water pass is open, and
 * sky-light lookups go through ChunkLight.sky. Each hook replaces the return value only when the
 * new value differs, so otherwise the original result passes through unchanged.
 */
package ixrilor.mixin.celeritas;

import ixrilor.client.ChunkLight;
import ixrilor.client.ChunkWater;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.EnumSkyBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Celeritas meshes against its own world snapshot; while a chunk water pass is
// active, block states read from it are swapped for ChunkWater's substitutes, and
// sky light is dimmed through ChunkLight.
@Pseudo
@Mixin(targets = "org.taumc.celeritas.impl.world.WorldSlice", remap = false)
public abstract class WorldSliceMixin {

    @Inject(method = "getBlockState(III)Lnet/minecraft/block/state/IBlockState;", at = @At("RETURN"), cancellable = true, require = 0)
    private void ixrilor_chunkWater(int x, int y, int z, CallbackInfoReturnable<IBlockState> cir) {
        // Outside a meshing pass the snapshot answers unchanged; MeshingTaskMixin opens the pass
        // around execute.
        if (!ChunkWater.isActive()) return;
        IBlockState state = cir.getReturnValue();
        IBlockState seen = ChunkWater.substitute(state, x, y, z);
        // The comparison is by reference, so only a different instance returned by substitute
        // replaces the result.
        if (seen != state) cir.setReturnValue(seen);
    }

    @Inject(method = "getLightFromNeighborsFor(Lnet/minecraft/world/EnumSkyBlock;Lnet/minecraft/util/math/BlockPos;)I", at = @At("RETURN"), cancellable = true, require = 0)
    private void ixrilor_dimUnderWater(EnumSkyBlock type, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // Block light passes through untouched. Unlike the block-state hook, this one does not
        // check ChunkWater.isActive, so ChunkLight.sky is called on every sky-light read.
        if (type != EnumSkyBlock.SKY) return;
        int sky = cir.getReturnValueI();
        int dimmed = ChunkLight.sky(sky, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        if (dimmed != sky) cir.setReturnValue(dimmed);
    }
}
