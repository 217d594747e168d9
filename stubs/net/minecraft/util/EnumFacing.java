// Stand-in for the game's net.minecraft.util.EnumFacing (1.12.2): the members the mod uses, plainly.
package net.minecraft.util;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.math.BlockPos;

public enum EnumFacing {
    DOWN(0, 1, Axis.Y, 0, -1, 0), UP(1, 0, Axis.Y, 0, 1, 0),
    NORTH(2, 3, Axis.Z, 0, 0, -1), SOUTH(3, 2, Axis.Z, 0, 0, 1),
    WEST(4, 5, Axis.X, -1, 0, 0), EAST(5, 4, Axis.X, 1, 0, 0);

    public static final EnumFacing[] field_82609_l = values();
    /** Horizontal faces, clockwise from south. */
    public static final EnumFacing[] field_176754_o = {SOUTH, WEST, NORTH, EAST};

    private final int index, opposite, dx, dy, dz;
    private final Axis axis;

    EnumFacing(int index, int opposite, Axis axis, int dx, int dy, int dz) {
        this.index = index; this.opposite = opposite; this.axis = axis;
        this.dx = dx; this.dy = dy; this.dz = dz;
    }

    public int func_176745_a() { return index; }
    public EnumFacing func_176734_d() { return field_82609_l[opposite]; }
    public Axis func_176740_k() { return axis; }
    public int func_82601_c() { return dx; }
    public int func_96559_d() { return dy; }
    public int func_82599_e() { return dz; }

    /** The face with this index, wrapped into 0..5. */
    public static EnumFacing func_82600_a(int index) { return field_82609_l[Math.abs(index % 6)]; }

    /** The face of the block at pos that points toward the entity's eyes (dominant axis). */
    public static EnumFacing func_190914_a(BlockPos pos, EntityLivingBase entity) {
        double x = entity.field_70165_t - (pos.func_177958_n() + 0.5);
        double y = entity.field_70163_u + 1.62 - (pos.func_177956_o() + 0.5);
        double z = entity.field_70161_v - (pos.func_177952_p() + 0.5);
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ay > ax && ay > az) return y > 0 ? UP : DOWN;
        if (ax > az) return x > 0 ? EAST : WEST;
        return z > 0 ? SOUTH : NORTH;
    }

    public enum Axis { X, Y, Z }
}
