package ixrilor.mixin.vanilla;

import ixrilor.block.IxrilorWater;
import ixrilor.client.ChunkWater;
import ixrilor.sim.Terrain;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.BlockRenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Lets thin blocks, and blocks that get water drawn inside them, also render in the
// translucent layer so their water can be drawn there.
@Mixin(Block.class)
public abstract class BlockRenderLayerMixin {

    @Inject(method = "canRenderInLayer", at = @At("RETURN"), cancellable = true, remap = false)
    private void ixrilor_waterInsideLayer(IBlockState state, BlockRenderLayer layer, CallbackInfoReturnable<Boolean> cir) {
        // Only ever adds the translucent layer; a true vanilla answer and all other layers are
        // left as they are.
        if (cir.getReturnValueZ() || layer != BlockRenderLayer.TRANSLUCENT) return;
        // Thin blocks get the layer whenever clientVanilla is false; the ChunkWater case applies
        // only during a chunk water pass.
        if (!IxrilorWater.clientVanilla && Terrain.isThin(state)) cir.setReturnValue(true);
        else if (ChunkWater.isActive() && ChunkWater.wantsWaterLayer(state)) cir.setReturnValue(true);
    }
}
