// Stand-in for the game's net.minecraft.block.BlockFence (1.12.2): a thin connecting block; only the type is used.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

public class BlockFence extends Block {
    public BlockFence(Material material) { super(material); }

    @Override public boolean func_149662_c(IBlockState state) { return false; }
}
