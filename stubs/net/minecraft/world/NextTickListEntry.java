// Stand-in for the game's net.minecraft.world.NextTickListEntry (1.12.2): a scheduled block update.
package net.minecraft.world;

import java.util.Objects;
import net.minecraft.block.Block;
import net.minecraft.util.math.BlockPos;

public class NextTickListEntry {
    public final BlockPos field_180282_a;
    private final Block block;
    public long field_77180_e;

    public NextTickListEntry(BlockPos pos, Block block) { this.field_180282_a = pos; this.block = block; }

    public Block func_151351_a() { return block; }

    /**
     * Blocks match only if identical; the game also matches associated blocks.
     */
    @Override public boolean equals(Object o) {
        return o instanceof NextTickListEntry && field_180282_a.equals(((NextTickListEntry) o).field_180282_a) && block == ((NextTickListEntry) o).block;
    }

    @Override public int hashCode() { return Objects.hash(field_180282_a, block); }
}
