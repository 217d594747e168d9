// Stand-in for the game's net.minecraft.block.BlockStaticLiquid (1.12.2): a still liquid.
package net.minecraft.block;

import net.minecraft.block.material.Material;

public class BlockStaticLiquid extends BlockLiquid {
    public BlockStaticLiquid(Material material) { super(material); }
}
