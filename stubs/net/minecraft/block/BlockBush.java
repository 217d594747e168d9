// Stand-in for the game's net.minecraft.block.BlockBush (1.12.2): a small plant that needs soil below.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockBush extends Block {
    public BlockBush() { super(Material.field_151585_k); }

    protected BlockBush(Material material) { super(material); }

    /** Whether it may stay here: grass or ground below. */
    public boolean func_180671_f(World world, BlockPos pos, IBlockState state) {
        Material below = world.func_180495_p(pos.func_177977_b()).func_185904_a();
        return below == Material.field_151577_b || below == Material.field_151578_c;
    }

    /** Whether it stays; one that may not is removed (the game also drops it as an item). */
    protected boolean func_176475_e(World world, BlockPos pos, IBlockState state) {
        if (func_180671_f(world, pos, state)) return true;
        world.func_175698_g(pos);
        return false;
    }

    @Override public boolean func_149662_c(IBlockState state) { return false; }
}
