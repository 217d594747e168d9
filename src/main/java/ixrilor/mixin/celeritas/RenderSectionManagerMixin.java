/*
 * Runs after the section manager has processed a batch of chunk build results and passes that same
 * list to CeleritasRedraws.uploaded. This is the counterpart to the built report that
 * MeshingTaskMixin makes when a meshing task returns a result.
 */
package ixrilor.mixin.celeritas;

import ixrilor.client.CeleritasRedraws;

import java.util.ArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Hands the chunk build results that were just processed for upload to CeleritasRedraws.
@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.render.chunk.RenderSectionManager", remap = false)
public abstract class RenderSectionManagerMixin {

    /**
     * The hook is injected at RETURN, so it sees the list only after its results have been
     * handled. With require = 0 the mixin applies without error when this signature is absent.
     */
    @Inject(method = "processChunkBuildResults(Ljava/util/ArrayList;)V", at = @At("RETURN"), require = 0)
    private void ixrilor_uploaded(ArrayList<?> results, CallbackInfo ci) {
        CeleritasRedraws.uploaded(results);
    }
}
