// Stand-in for the game's net.minecraft.block.state.IBlockState (1.12.2, with Forge's additions): the members the mod uses.
package net.minecraft.block.state;

import java.util.Collection;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

/**
 * Unlike the game's, it has no IBlockProperties or IBlockBehaviors parents, where most of these
 * members live.
 */
public interface IBlockState {
    Collection<IProperty<?>> func_177227_a();

    <T extends Comparable<T>> T func_177229_b(IProperty<T> property);

    <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value);

    Block func_177230_c();

    Material func_185904_a();

    IBlockState func_185899_b(IBlockAccess world, BlockPos pos);

    AxisAlignedBB func_185900_c(IBlockAccess world, BlockPos pos);

    boolean func_185913_b();

    boolean func_185914_p();

    boolean func_185915_l();

    IBlockState func_185907_a(Rotation rotation);

    BlockFaceShape func_193401_d(IBlockAccess world, BlockPos pos, EnumFacing face);

    int getLightOpacity(IBlockAccess world, BlockPos pos);
}
