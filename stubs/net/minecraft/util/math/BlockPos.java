// Stand-in for the game's net.minecraft.util.math.BlockPos (1.12.2): the members the mod uses, plainly.
package net.minecraft.util.math;

import net.minecraft.entity.Entity;
import net.minecraft.util.EnumFacing;

public class BlockPos {
    // Packed layout: x in the top 26 bits, then y in 12 bits, then z in the low 26 bits.
    private static final long MASK_XZ = (1L << 26) - 1, MASK_Y = (1L << 12) - 1;

    int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public BlockPos(double x, double y, double z) { this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public BlockPos(Entity entity) { this(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v); }

    public int func_177958_n() { return x; }
    public int func_177956_o() { return y; }
    public int func_177952_p() { return z; }

    /**
     * Always a new position, even for a zero shift; the game's method returns this position itself
     * then, so a mutable one stays mutable.
     */
    public BlockPos func_177982_a(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }
    public BlockPos func_177967_a(EnumFacing face, int n) {
        return func_177982_a(face.func_82601_c() * n, face.func_96559_d() * n, face.func_82599_e() * n);
    }
    public BlockPos func_177972_a(EnumFacing face) { return func_177967_a(face, 1); }
    public BlockPos func_177984_a() { return func_177967_a(EnumFacing.UP, 1); }
    public BlockPos func_177977_b() { return func_177967_a(EnumFacing.DOWN, 1); }
    public BlockPos func_177979_c(int n) { return func_177967_a(EnumFacing.DOWN, n); }
    public BlockPos func_177978_c() { return func_177967_a(EnumFacing.NORTH, 1); }
    public BlockPos func_177968_d() { return func_177967_a(EnumFacing.SOUTH, 1); }
    public BlockPos func_177976_e() { return func_177967_a(EnumFacing.WEST, 1); }
    public BlockPos func_177974_f() { return func_177967_a(EnumFacing.EAST, 1); }

    public long func_177986_g() {
        return ((long) x & MASK_XZ) << 38 | ((long) y & MASK_Y) << 26 | (long) z & MASK_XZ;
    }
    public static BlockPos func_177969_a(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 26 >> 52), (int) (packed << 38 >> 38));
    }

    /** This position, or a fixed copy of a mutable one. */
    public BlockPos func_185334_h() { return this; }

    @Override public boolean equals(Object o) {
        if (!(o instanceof BlockPos)) return false;
        BlockPos p = (BlockPos) o;
        return x == p.x && y == p.y && z == p.z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    /** A position that can be moved in place; its arithmetic still returns immutable positions. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos func_181079_c(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        public MutableBlockPos func_185336_p(int y) { this.y = y; return this; }
        @Override public BlockPos func_185334_h() { return new BlockPos(x, y, z); }
    }
}
