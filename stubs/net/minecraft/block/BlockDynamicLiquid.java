// Stand-in for the game's net.minecraft.block.BlockDynamicLiquid (1.12.2): a flowing liquid that spreads and dries up plainly.
package net.minecraft.block;

import java.util.Random;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockDynamicLiquid extends BlockLiquid {
    public BlockDynamicLiquid(Material material) { super(material); }

    @Override public void func_176213_c(World world, BlockPos pos, IBlockState state) { world.func_175684_a(pos, this, 5); }

    @Override public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos fromPos) { world.func_175684_a(pos, this, 5); }

    /**
     * A source (0) stays; other levels become one weaker than the strongest liquid beside them (8, falling, under
     * liquid), or dry up. Then it falls into an open block below, or else runs into open blocks beside it, up to level 7.
     */
    @Override
    public void func_180650_b(World world, BlockPos pos, IBlockState state, Random rand) {
        int level = state.func_177229_b(field_176367_b);
        if (level > 0) {
            int fed = 8;
            for (EnumFacing f : EnumFacing.field_176754_o) fed = Math.min(fed, depth(world, pos.func_177972_a(f), state) + 1);
            if (depth(world, pos.func_177984_a(), state) < 8) fed = 8;
            else if (fed >= 8) { world.func_175698_g(pos); return; }
            if (fed != level) world.func_175656_a(pos, state = state.func_177226_a(field_176367_b, level = fed));
        }
        if (open(world, pos.func_177977_b())) {
            world.func_175656_a(pos.func_177977_b(), state.func_177226_a(field_176367_b, 8));
            return;
        }
        int next = level >= 8 ? 1 : level + 1;
        if (next > 7) return;
        for (EnumFacing f : EnumFacing.field_176754_o) {
            if (open(world, pos.func_177972_a(f))) world.func_175656_a(pos.func_177972_a(f), state.func_177226_a(field_176367_b, next));
        }
    }

    /** The level of the same liquid there (falling counts as 0), 8 where there is none. */
    private static int depth(World world, BlockPos pos, IBlockState liquid) {
        IBlockState s = world.func_180495_p(pos);
        if (!(s.func_177230_c() instanceof BlockLiquid) || s.func_185904_a() != liquid.func_185904_a()) return 8;
        int level = s.func_177229_b(field_176367_b);
        return level >= 8 ? 0 : level;
    }

    private static boolean open(World world, BlockPos pos) {
        if (!world.func_175667_e(pos)) return false;
        Material m = world.func_180495_p(pos).func_185904_a();
        return m.func_76222_j() && !m.func_76224_d();
    }
}
