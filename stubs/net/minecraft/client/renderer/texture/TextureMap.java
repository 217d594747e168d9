// Stand-in for the game's net.minecraft.client.renderer.texture.TextureMap (1.12.2): the block atlas; a sprite is
// placed on a 32x32 grid the first time its name is asked for.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.ResourceLocation;

public class TextureMap extends AbstractTexture {
    public static final ResourceLocation field_110575_b = new ResourceLocation("textures/atlas/blocks.png");
    private final Map<String, TextureAtlasSprite> sprites = new HashMap<>();

    public synchronized TextureAtlasSprite func_110572_b(String name) {
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size();
            float u = (i % 32) / 32f, v = (i / 32 % 32) / 32f;
            return new TextureAtlasSprite(u, v, u + 1 / 32f, v + 1 / 32f);
        });
    }
}
