// Stand-in for Forge's net.minecraftforge.fluids.Fluid (1.12.2): a named fluid; its block is the field `block` the mod sets reflectively.
package net.minecraftforge.fluids;

import net.minecraft.block.Block;

public class Fluid {
    private final String fluidName;
    protected Block block;

    public Fluid(String fluidName) { this.fluidName = fluidName; }

    public String getName() { return fluidName; }
}
