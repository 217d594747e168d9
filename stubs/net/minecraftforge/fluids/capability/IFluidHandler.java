// Stand-in for Forge's net.minecraftforge.fluids.capability.IFluidHandler (1.12.2): fill and drain fluid.
package net.minecraftforge.fluids.capability;

import net.minecraftforge.fluids.FluidStack;

public interface IFluidHandler {
    IFluidTankProperties[] getTankProperties();
    int fill(FluidStack resource, boolean doFill);
    FluidStack drain(FluidStack resource, boolean doDrain);
    FluidStack drain(int maxDrain, boolean doDrain);
}
