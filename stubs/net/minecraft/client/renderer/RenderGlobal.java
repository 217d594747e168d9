// Stand-in for the game's net.minecraft.client.renderer.RenderGlobal (1.12.2): counts renderer reloads.
package net.minecraft.client.renderer;

public class RenderGlobal {
    /** How many times the chunk renderers were reloaded. */
    public int reloads;

    public void func_72712_a() { reloads++; }
}
