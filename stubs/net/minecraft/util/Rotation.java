// Stand-in for the game's net.minecraft.util.Rotation (1.12.2): the members the mod uses, plainly.
package net.minecraft.util;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** Turns a horizontal face clockwise (seen from above) by this rotation; up and down stay. */
    public EnumFacing func_185831_a(EnumFacing facing) {
        if (facing.func_176740_k() == EnumFacing.Axis.Y) return facing;
        EnumFacing[] ring = {EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST};
        int i = 0;
        while (ring[i] != facing) i++;
        return ring[(i + ordinal()) % 4];
    }
}
