// Stand-in for the game's net.minecraft.block.BlockLilyPad (1.12.2): a thin pad that floats on water.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import java.util.List;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockLilyPad extends BlockBush {
    private static final AxisAlignedBB PAD = new AxisAlignedBB(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 1.5 / 16.0, 15 / 16.0);

    public BlockLilyPad() { super(); }

    /** Stays on water. */
    @Override public boolean func_180671_f(World world, BlockPos pos, IBlockState state) {
        return world.func_180495_p(pos.func_177977_b()).func_185904_a() == Material.field_151586_h;
    }

    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) { return PAD; }

    /** Boats pass through pads; anything else collides with the pad's box. */
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB entityBox, List<AxisAlignedBB> boxes, Entity entity, boolean actualState) {
        if (!(entity instanceof EntityBoat)) func_185492_a(pos, entityBox, boxes, PAD);
    }
}
