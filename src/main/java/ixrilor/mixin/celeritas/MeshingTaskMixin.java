package ixrilor.mixin.celeritas;

import ixrilor.client.CeleritasRedraws;
import ixrilor.client.ChunkLight;
import ixrilor.client.ChunkRedraws;
import ixrilor.client.ChunkWater;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Wraps Celeritas's chunk meshing task: records when the redraw was queued, opens
// the chunk water and light passes while it runs, and reports the built result to
// CeleritasRedraws.
@Pseudo
@Mixin(targets = "org.taumc.celeritas.impl.render.terrain.compile.task.ChunkBuilderMeshingTask", remap = false)
public abstract class MeshingTaskMixin {

    /**
     * Set once, when the task is constructed, so it stamps when the redraw was queued rather than
     * when execute ran.
     */
    @Unique
    private long ixrilor_redrawStarted;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void ixrilor_queued(CallbackInfo ci) {
        ixrilor_redrawStarted = ChunkRedraws.next();
    }

    // The water and light passes stay open for the whole mesh build on this thread.
    @Inject(method = "execute", at = @At("HEAD"), require = 0)
    private void ixrilor_beginChunkWater(CallbackInfoReturnable<Object> cir) {
        // WorldSliceMixin swaps block states only while ChunkWater is active, so both passes open
        // before meshing reads the snapshot.
        ChunkWater.beginRedraw();
        ChunkLight.beginRedraw();
    }

    @Inject(method = "execute", at = @At("RETURN"), require = 0)
    private void ixrilor_endChunkWater(CallbackInfoReturnable<Object> cir) {
        ChunkWater.endRedraw();
        ChunkLight.endRedraw();
        // Only a non-null result is passed on, together with the stamp taken at construction.
        if (cir.getReturnValue() != null) CeleritasRedraws.built(cir.getReturnValue(), ixrilor_redrawStarted);
    }
}
