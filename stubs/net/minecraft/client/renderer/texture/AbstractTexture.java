// Stand-in for the game's net.minecraft.client.renderer.texture.AbstractTexture (1.12.2): records the blur/mipmap setting.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements ITextureObject {
    public boolean blur, mipmap;
    private boolean lastBlur, lastMipmap;

    /**
     * Only records the flags, where the game also sets the bound texture's GL filtering.
     */
    public void func_174936_b(boolean blur, boolean mipmap) {
        lastBlur = this.blur; lastMipmap = this.mipmap;
        this.blur = blur; this.mipmap = mipmap;
    }

    public void func_174935_a() { func_174936_b(lastBlur, lastMipmap); }
}
