// Stand-in for the game's net.minecraft.block.BlockConcretePowder (1.12.2): coloured powder that hardens beside water.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Extends Block rather than BlockFalling, as the game's class does, so the powder never falls
 * here.
 */
public class BlockConcretePowder extends Block {
    public static final PropertyEnum<EnumDyeColor> field_192426_a = PropertyEnum.func_177709_a("color", EnumDyeColor.class);

    public BlockConcretePowder() { super(Material.field_151595_p); }

    /** Hardens into concrete of its colour when water touches any side but the bottom. */
    protected boolean func_192425_e(World world, BlockPos pos, IBlockState state) {
        for (EnumFacing side : EnumFacing.values()) {
            if (side == EnumFacing.DOWN || world.func_180495_p(pos.func_177972_a(side)).func_185904_a() != Material.field_151586_h) continue;
            world.func_180501_a(pos, Blocks.field_192443_dR.func_176223_P().func_177226_a(BlockColored.field_176581_a, state.func_177229_b(field_192426_a)), 3);
            return true;
        }
        return false;
    }

    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, field_192426_a); }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_192426_a, EnumDyeColor.values()[meta & 15]); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_192426_a).ordinal(); }
}
