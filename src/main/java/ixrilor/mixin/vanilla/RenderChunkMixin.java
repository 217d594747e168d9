/*
 * Wraps each func_178581_b call in begin and end calls on ChunkWater and ChunkLight, with water
 * started before light. Separately, it stamps the RenderChunk with ChunkRedraws.next() when
 * func_178574_d starts. When func_178580_a starts, it hands that stamp and the chunk position to
 * ChunkRedraws.drawn.
 */
package ixrilor.mixin.vanilla;

import ixrilor.client.ChunkLight;
import ixrilor.client.ChunkRedraws;
import ixrilor.client.ChunkWater;

import net.minecraft.client.renderer.chunk.ChunkCompileTaskGenerator;
import net.minecraft.client.renderer.chunk.CompiledChunk;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.util.math.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets chunk rebuilds with chunk water and light redraws, and reports finished redraws
 * to ChunkRedraws.
 */
@Mixin(RenderChunk.class)
public abstract class RenderChunkMixin {

    @Shadow
    public abstract BlockPos func_178568_j();

    /**
     * Holds the latest stamp for this instance. Each func_178574_d call overwrites it, so drawn
     * receives the stamp taken most recently.
     */
    @Unique
    private long ixrilor_redrawStarted;

    /**
     * With require = 0, a missing target skips the injection instead of failing.
     */
    @Inject(method = "func_178581_b", at = @At("HEAD"), require = 0)
    private void ixrilor_beginChunkWater(float x, float y, float z, ChunkCompileTaskGenerator generator,
            CallbackInfo ci) {
        ChunkWater.beginRedraw();
        ChunkLight.beginRedraw();
    }

    @Inject(method = "func_178581_b", at = @At("RETURN"), require = 0)
    private void ixrilor_endChunkWater(float x, float y, float z, ChunkCompileTaskGenerator generator,
            CallbackInfo ci) {
        ChunkWater.endRedraw();
        ChunkLight.endRedraw();
    }

    @Inject(method = "func_178574_d", at = @At("HEAD"))
    private void ixrilor_startRedraw(CallbackInfoReturnable<ChunkCompileTaskGenerator> cir) {
        this.ixrilor_redrawStarted = ChunkRedraws.next();
    }

    @Inject(method = "func_178580_a", at = @At("HEAD"))
    private void ixrilor_redrawn(CompiledChunk compiled, CallbackInfo ci) {
        ChunkRedraws.drawn(this.func_178568_j(), this.ixrilor_redrawStarted);
    }
}
