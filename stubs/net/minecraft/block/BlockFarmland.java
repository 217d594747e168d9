// Stand-in for the game's net.minecraft.block.BlockFarmland (1.12.2): only the type is used.
package net.minecraft.block;

import net.minecraft.block.material.Material;

public class BlockFarmland extends Block {
    public BlockFarmland() { super(Material.field_151578_c); }
}
