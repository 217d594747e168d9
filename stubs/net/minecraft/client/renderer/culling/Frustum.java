// Stand-in for the game's net.minecraft.client.renderer.culling.Frustum (1.12.2): with no GL projection there is
// no view cone here, so every box counts as inside; the tests are counted.
package net.minecraft.client.renderer.culling;

public class Frustum {
    /** Boxes tested by all frustums so far. */
    public static long tests;

    public void func_78547_a(double x, double y, double z) { }

    public boolean func_78548_b(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        tests++;
        return true;
    }
}
