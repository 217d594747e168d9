package ixrilor.mixin.celeritas;

import ixrilor.client.CeleritasMaterials;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Celeritas records each block's emitted quads as a vertex range; Ixrilor tags
// that range around the recording call so CeleritasMaterials can mark water quads.
// {@code @Pseudo} with {@code require = 0}: without Celeritas this does nothing.
@Pseudo
@Mixin(targets = "org.taumc.celeritas.impl.render.terrain.compile.VintageChunkBuildContext", remap = false)
public abstract class ChunkBuildContextMixin {

    /**
     * HEAD and RETURN bracket one recordRenderedQuads call, so the tag covers only the vertex
     * range passed to that call.
     */
    @Inject(method = "recordRenderedQuads", at = @At("HEAD"), require = 0)
    private void ixrilor_tagWater(BlockRenderLayer layer, int startVertex, int endVertex, IBlockState state, BlockPos pos, CallbackInfo ci) {
        CeleritasMaterials.tagWater(this, startVertex, endVertex);
    }

    @Inject(method = "recordRenderedQuads", at = @At("RETURN"), require = 0)
    private void ixrilor_untagWater(BlockRenderLayer layer, int startVertex, int endVertex, IBlockState state, BlockPos pos, CallbackInfo ci) {
        // Clears the tag so the next recorded range starts untagged and is not marked as water.
        CeleritasMaterials.untagWater(this);
    }
}
