// Stand-in for the game's net.minecraft.block.BlockDynamicLiquid (1.12.2): a flowing liquid (the stand-in does not spread).
package net.minecraft.block;

import net.minecraft.block.material.Material;

public class BlockDynamicLiquid extends BlockLiquid {
    public BlockDynamicLiquid(Material material) { super(material); }
}
