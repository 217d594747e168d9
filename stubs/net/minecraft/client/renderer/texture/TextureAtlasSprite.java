// Stand-in for the game's net.minecraft.client.renderer.texture.TextureAtlasSprite (1.12.2): a rectangle of the atlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final float minU, maxU, minV, maxV;

    public TextureAtlasSprite(float minU, float minV, float maxU, float maxV) {
        this.minU = minU; this.minV = minV; this.maxU = maxU; this.maxV = maxV;
    }

    public float func_94209_e() { return minU; }

    public float func_94212_f() { return maxU; }

    public float func_94206_g() { return minV; }

    public float func_94210_h() { return maxV; }

    /** U at a position in sixteenths of the sprite's width. */
    public float func_94214_a(double u) { return minU + (maxU - minU) * (float) u / 16f; }

    public float func_94207_b(double v) { return minV + (maxV - minV) * (float) v / 16f; }
}
