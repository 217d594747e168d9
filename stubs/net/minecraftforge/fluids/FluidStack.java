// Stand-in for Forge's net.minecraftforge.fluids.FluidStack (1.12.2): an amount of a fluid in millibuckets.
package net.minecraftforge.fluids;

public class FluidStack {
    public int amount;
    private final Fluid fluid;

    public FluidStack(Fluid fluid, int amount) {
        if (fluid == null) throw new IllegalArgumentException("null fluid");
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() { return fluid; }
}
