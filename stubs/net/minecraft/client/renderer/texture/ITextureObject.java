// Stand-in for the game's net.minecraft.client.renderer.texture.ITextureObject (1.12.2): the blur/mipmap switch the mod uses.
package net.minecraft.client.renderer.texture;

public interface ITextureObject {
    void func_174936_b(boolean blur, boolean mipmap);

    void func_174935_a();
}
