// Stand-in for Forge's net.minecraftforge.fluids.FluidRegistry (1.12.2): the water fluid (its block stays null until bound).
package net.minecraftforge.fluids;

public class FluidRegistry {
    public static final Fluid WATER = new Fluid("water");
}
