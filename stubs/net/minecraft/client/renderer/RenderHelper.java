// Stand-in for the game's net.minecraft.client.renderer.RenderHelper (1.12.2): no real GL, so the call is a no-op.
package net.minecraft.client.renderer;

public class RenderHelper {
    /** Disables standard item lighting (no-op here). */
    public static void func_74518_a() { }
}
