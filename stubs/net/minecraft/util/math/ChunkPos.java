// Stand-in for the game's net.minecraft.util.math.ChunkPos (1.12.2): the members the mod uses, plainly.
package net.minecraft.util.math;

public class ChunkPos {
    public final int field_77276_a, field_77275_b;

    public ChunkPos(int x, int z) { this.field_77276_a = x; this.field_77275_b = z; }

    /** Chunk x in the low 32 bits, chunk z in the high 32 bits. */
    public static long func_77272_a(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
}
