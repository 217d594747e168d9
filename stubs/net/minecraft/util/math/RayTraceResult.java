// Stand-in for the game's net.minecraft.util.math.RayTraceResult (1.12.2): the members the mod uses, plainly.
package net.minecraft.util.math;

import net.minecraft.util.EnumFacing;

public class RayTraceResult {
    public Type field_72313_a;
    public EnumFacing field_178784_b;
    private final BlockPos pos;

    public RayTraceResult(Type type, EnumFacing side, BlockPos pos) {
        this.field_72313_a = type; this.field_178784_b = side; this.pos = pos;
    }

    public BlockPos func_178782_a() { return pos; }

    public enum Type { MISS, BLOCK, ENTITY }
}
