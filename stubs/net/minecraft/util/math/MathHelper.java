// Stand-in for the game's net.minecraft.util.math.MathHelper (1.12.2): the helpers the mod calls.
package net.minecraft.util.math;

public class MathHelper {
    public static int func_76128_c(double d) { return (int) Math.floor(d); }
    public static int func_76143_f(double d) { return (int) Math.ceil(d); }
    public static double func_151237_a(double v, double min, double max) { return v < min ? min : v > max ? max : v; }
}
