// Stand-in for the game's net.minecraft.world.chunk.storage.ExtendedBlockStorage (1.12.2): one 16x16x16 section of states.
package net.minecraft.world.chunk.storage;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;

public class ExtendedBlockStorage {
    /** Index y << 8 | z << 4 | x; null is air. */
    private final IBlockState[] states = new IBlockState[4096];
    /**
     * Only non-air blocks are counted; the game's section also counts randomly ticking blocks,
     * which this stub does not.
     */
    private int blocks;

    public IBlockState func_177485_a(int x, int y, int z) {
        IBlockState s = states[y << 8 | z << 4 | x];
        return s == null ? Blocks.field_150350_a.func_176223_P() : s;
    }

    public void func_177484_a(int x, int y, int z, IBlockState state) {
        int i = y << 8 | z << 4 | x;
        if (states[i] != null) blocks--;
        states[i] = state.func_177230_c() == Blocks.field_150350_a ? null : state;
        if (states[i] != null) blocks++;
    }

    public boolean func_76663_a() { return blocks == 0; }
}
