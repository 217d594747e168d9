// Stand-in for Forge's net.minecraftforge.fluids.capability.IFluidTankProperties (1.12.2): what one tank of a fluid handler holds.
package net.minecraftforge.fluids.capability;

import net.minecraftforge.fluids.FluidStack;

public interface IFluidTankProperties {
    FluidStack getContents();
    int getCapacity();
    boolean canFill();
    boolean canDrain();
}
