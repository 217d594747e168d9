// Stand-in for the game's net.minecraft.client.renderer.EntityRenderer (1.12.2): records fog setups and the lightmap switch.
package net.minecraft.client.renderer;

public class EntityRenderer {
    /** Fog setups (func_78468_a) so far. */
    public int fogSetups;
    public boolean lightmapEnabled;

    protected void func_78468_a(int startCoords, float partialTicks) { fogSetups++; }

    public void func_180436_i() { lightmapEnabled = true; }

    public void func_175072_h() { lightmapEnabled = false; }
}
