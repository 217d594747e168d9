// Stand-in for the game's net.minecraft.block.BlockLiquid (1.12.2): a liquid block with its LEVEL property.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;

public abstract class BlockLiquid extends Block {
    /** 0 is a source, 1..7 flowing ever thinner, 8 and up falling. */
    public static final PropertyInteger field_176367_b = PropertyInteger.func_177719_a("level", 0, 15);

    protected BlockLiquid(Material material) {
        super(material);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176367_b, 0));
    }

    /** The part of a block left empty above a liquid of this level: (level + 1) / 9, falling liquid counting as 0. */
    public static float func_149801_b(int level) {
        return ((level >= 8 ? 0 : level) + 1) / 9.0F;
    }

    /** The stand-in has no current of its own. */
    protected Vec3d func_189543_a(IBlockAccess world, BlockPos pos, IBlockState state) { return Vec3d.field_186680_a; }

    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, field_176367_b); }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_176367_b, meta & 15); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176367_b); }
    @Override public boolean func_149662_c(IBlockState state) { return false; }

    @Override public BlockRenderLayer func_180664_k() {
        return func_149688_o(func_176223_P()) == Material.field_151586_h ? BlockRenderLayer.TRANSLUCENT : BlockRenderLayer.SOLID;
    }
}
