/*
 * Invoker mixin that lets other code call EntityRenderer's func_78468_a, with a start value and
 * partial ticks, through ixrilor_setupFog.
 */
package ixrilor.mixin.vanilla;

import net.minecraft.client.renderer.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the renderer's fog setup. */
@Mixin(EntityRenderer.class)
public interface EntityRendererAccessor {

    @Invoker("func_78468_a")
    void ixrilor_setupFog(int startCoords, float partialTicks);
}
