/*
 * Intercepts the dispatcher's per-block render call before vanilla runs, and takes one of two
 * paths. In the translucent layer, thin blocks get water drawn beside them by ThinBlockWater.
 * Otherwise, during a chunk water pass, blocks that ChunkWater marks are drawn as the water state
 * it assigns, using the dispatcher's own fluid renderer. On both paths, the buffer's vertex count
 * read before and after drawing gives the range passed to ChunkWater.drewWater.
 */
package ixrilor.mixin.vanilla;

import ixrilor.block.IxrilorWater;
import ixrilor.client.ChunkWater;
import ixrilor.client.ThinBlockWater;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.BlockFluidRenderer;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.client.MinecraftForgeClient;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Draws water inside blocks: thin blocks beside water in the translucent layer,
// and, during a chunk water pass, the water ChunkWater assigns to a block.
@Mixin(BlockRendererDispatcher.class)
public abstract class BlockRendererDispatcherMixin {

    /**
     * The dispatcher's own fluid renderer, reused so that water inside blocks goes through the
     * same fluid drawing path, including the hooks in BlockFluidRendererMixin.
     */
    @Shadow @Final private BlockFluidRenderer field_175025_e;

    @Inject(method = "func_175018_a", at = @At("HEAD"), cancellable = true)
    private void ixrilor_waterInside(IBlockState state, BlockPos pos, IBlockAccess world, BufferBuilder buffer,
                                     CallbackInfoReturnable<Boolean> cir) {
        BlockRenderLayer layer = MinecraftForgeClient.getRenderLayer();
        // This branch always returns, so the chunk water path below never runs for thin blocks in
        // the translucent layer.
        if (layer == BlockRenderLayer.TRANSLUCENT && IxrilorWater.isThin(world, state)) {
            int start = buffer.func_178989_h();
            boolean drawn = ThinBlockWater.drawBesideWater(world, pos, state, buffer);
            // The range from start to the count read after drawing covers only the new water
            // vertices. It is reported only when something was drawn.
            if (drawn) ChunkWater.drewWater(start, buffer.func_178989_h(),
                    IxrilorWater.state(8));
            // blocks that are not translucent themselves are not drawn again in this layer
            if (state.func_177230_c().func_180664_k() != BlockRenderLayer.TRANSLUCENT) cir.setReturnValue(drawn);
            return;
        }
        if (ChunkWater.isActive() && ChunkWater.drawWaterInside(state, layer)) {
            IBlockState water = ChunkWater.waterInside(pos);
            // With no water assigned, the block draws nothing in this layer: false is returned and
            // vanilla rendering is cancelled.
            if (water == null) {
                cir.setReturnValue(false);
                return;
            }
            // untag is placed in the finally block, so the buffer is untagged even if the fluid
            // render throws; it runs only when tagAs returned true.
            boolean tagged = ChunkWater.tagAs(water, pos, world, buffer);
            int start = buffer.func_178989_h();
            try {
                // Setting the return value cancels vanilla, so this call does not draw the block's
                // own model in this layer.
                cir.setReturnValue(field_175025_e.func_178270_a(world, water, pos, buffer));
                ChunkWater.drewWater(start, buffer.func_178989_h(), water);
            } finally {
                if (tagged) ChunkWater.untag(buffer);
            }
        }
    }
}
