// Stand-in for the game's net.minecraft.block.BlockWall (1.12.2): a wall with its raised-post property.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;

public class BlockWall extends Block {
    public static final PropertyBool field_176256_a = PropertyBool.func_177716_a("up");

    public BlockWall(Material material) { super(material); }

    /**
     * Only up here; the game's wall also has four sides and variant.
     */
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, field_176256_a); }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
}
