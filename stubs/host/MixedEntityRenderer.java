// Stand-in host: Mixin's part for the mod's @Invoker accessor on the game's EntityRenderer (mixins cannot be applied to the stand-ins).
package host;

import ixrilor.mixin.vanilla.EntityRendererAccessor;
import net.minecraft.client.renderer.EntityRenderer;

class MixedEntityRenderer extends EntityRenderer implements EntityRendererAccessor {
    @Override
    public void ixrilor_setupFog(int startCoords, float partialTicks) { func_78468_a(startCoords, partialTicks); }
}
