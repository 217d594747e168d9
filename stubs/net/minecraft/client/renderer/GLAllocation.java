// Stand-in for the game's net.minecraft.client.renderer.GLAllocation (1.12.2): hands out and frees display list ids in GlStateManager's record.
package net.minecraft.client.renderer;

public class GLAllocation {
    public static synchronized int func_74526_a(int range) { return GlStateManager.genLists(range); }

    public static synchronized void func_74523_b(int list) { GlStateManager.deleteLists(list, 1); }
}
