// Stand-in for the game's net.minecraft.block.BlockConcretePowder (1.12.2): coloured powder.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.EnumDyeColor;

public class BlockConcretePowder extends Block {
    public static final PropertyEnum<EnumDyeColor> field_192426_a = PropertyEnum.func_177709_a("color", EnumDyeColor.class);

    public BlockConcretePowder() { super(Material.field_151595_p); }

    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, field_192426_a); }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_192426_a, EnumDyeColor.values()[meta & 15]); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_192426_a).ordinal(); }
}
