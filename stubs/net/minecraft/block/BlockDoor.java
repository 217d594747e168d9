// Stand-in for the game's net.minecraft.block.BlockDoor (1.12.2): a two-high door whose closed box lies against one side.
package net.minecraft.block;

import java.util.Arrays;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

/**
 * Has no open, hinge or powered properties, unlike the game's door, so its box is always the
 * closed one.
 */
public class BlockDoor extends Block {
    public static final PropertyDirection field_176520_a = PropertyDirection.func_177713_a("facing", Arrays.asList(EnumFacing.field_176754_o));
    public static final PropertyEnum<EnumDoorHalf> field_176523_O = PropertyEnum.func_177709_a("half", EnumDoorHalf.class);
    private static final double THICK = 3 / 16.0;

    public BlockDoor(Material material) {
        super(material);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176520_a, EnumFacing.NORTH).func_177226_a(field_176523_O, EnumDoorHalf.LOWER));
    }

    /** A slab THICK wide against the side opposite the door's facing. */
    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        switch (state.func_177229_b(field_176520_a)) {
            case EAST: return new AxisAlignedBB(0, 0, 0, THICK, 1, 1);
            case WEST: return new AxisAlignedBB(1 - THICK, 0, 0, 1, 1, 1);
            case SOUTH: return new AxisAlignedBB(0, 0, 0, 1, 1, THICK);
            default: return new AxisAlignedBB(0, 0, 1 - THICK, 1, 1, 1);
        }
    }

    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, field_176520_a, field_176523_O); }

    /** Bits 0-1: facing (north, south, west, east); bit 3: upper half. */
    @Override public IBlockState func_176203_a(int meta) {
        // The facing bits map differently from the game's door, which also stores open, hinge and
        // powered bits.
        return func_176223_P().func_177226_a(field_176520_a, EnumFacing.func_82600_a((meta & 3) + 2))
            .func_177226_a(field_176523_O, (meta & 8) != 0 ? EnumDoorHalf.UPPER : EnumDoorHalf.LOWER);
    }

    @Override public int func_176201_c(IBlockState state) {
        return state.func_177229_b(field_176520_a).func_176745_a() - 2 | (state.func_177229_b(field_176523_O) == EnumDoorHalf.UPPER ? 8 : 0);
    }

    public enum EnumDoorHalf { UPPER, LOWER }
}
