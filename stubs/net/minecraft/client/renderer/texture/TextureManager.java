// Stand-in for the game's net.minecraft.client.renderer.texture.TextureManager (1.12.2): textures by location, and the bound one.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, ITextureObject> textures = new HashMap<>();
    /** The texture bound last. */
    public ResourceLocation bound;

    public void register(ResourceLocation location, ITextureObject texture) { textures.put(location, texture); }

    public void func_110577_a(ResourceLocation location) { bound = location; }

    public ITextureObject func_110581_b(ResourceLocation location) { return textures.get(location); }
}
