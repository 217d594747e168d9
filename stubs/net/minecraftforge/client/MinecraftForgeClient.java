// Stand-in for Forge's net.minecraftforge.client.MinecraftForgeClient (1.12.2): the render layer being drawn on this thread, set by the host's renderer.
package net.minecraftforge.client;

import net.minecraft.util.BlockRenderLayer;

public class MinecraftForgeClient {
    private static final ThreadLocal<BlockRenderLayer> LAYER = new ThreadLocal<>();

    public static BlockRenderLayer getRenderLayer() { return LAYER.get(); }

    /** Host hook: the layer about to be drawn on this thread, null when none. */
    public static void setRenderLayer(BlockRenderLayer layer) { LAYER.set(layer); }
}
