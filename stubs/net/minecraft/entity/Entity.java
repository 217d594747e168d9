// Stand-in for the game's net.minecraft.entity.Entity (1.12.2, with Forge's isPushedByWater): position, motion and box.
package net.minecraft.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.block.material.Material;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class Entity implements ICommandSender {
    private static int nextId;
    private final int id = nextId++;
    protected UUID field_96093_i = UUID.randomUUID();
    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;
    public double field_70167_r;
    public double field_70142_S, field_70137_T, field_70136_U;
    public double field_70159_w, field_70181_x, field_70179_y;
    public boolean field_70122_E;
    public boolean field_70145_X;
    public float field_70130_N = 0.6F, field_70131_O = 1.8F;
    public boolean field_70171_ac;
    private int fire;
    private AxisAlignedBB box;
    @Nullable private Entity riding;

    public Entity(World world) {
        field_70170_p = world;
        func_70107_b(0, 0, 0);
    }

    /** Moves the entity and its box (width by height, standing on y). */
    public void func_70107_b(double x, double y, double z) {
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
        float w = field_70130_N / 2.0F;
        box = new AxisAlignedBB(x - w, y, z - w, x + w, y + field_70131_O, z + w);
    }

    public int func_145782_y() { return id; }

    public UUID func_110124_au() { return field_96093_i; }

    public AxisAlignedBB func_174813_aQ() { return box; }

    public float func_70047_e() { return field_70131_O * 0.85F; }

    @Nullable public Entity func_184187_bx() { return riding; }

    public boolean func_184218_aH() { return riding != null; }

    public boolean func_70090_H() { return field_70171_ac; }

    /** Whether the box, less its top and bottom 0.4, is in water (the game also pushes the entity with the flow). */
    public boolean func_70072_I() {
        return field_70171_ac = field_70170_p.func_72918_a(box.func_72314_b(0.0, -0.4000000059604645, 0.0).func_186664_h(0.001), Material.field_151586_h, this);
    }

    /** Whether the box is free of liquid (the game also asks for no collision boxes). */
    private boolean func_174809_b(AxisAlignedBB box) { return !field_70170_p.func_72953_d(box); }

    /** In water or in the rain. */
    public boolean func_70026_G() { return field_70171_ac || field_70170_p.func_175727_C(new BlockPos(field_70165_t, field_70163_u, field_70161_v)); }

    /** Whether the block at the eyes is of the material. */
    public boolean func_70055_a(Material material) {
        return field_70170_p.func_180495_p(new BlockPos(field_70165_t, field_70163_u + func_70047_e(), field_70161_v)).func_185904_a() == material;
    }

    public boolean isPushedByWater() { return true; }

    public boolean func_70027_ad() { return fire > 0; }


    public void func_70066_B() { fire = 0; }

    public double func_70068_e(Entity other) {
        double dx = field_70165_t - other.field_70165_t, dy = field_70163_u - other.field_70163_u, dz = field_70161_v - other.field_70161_v;
        return dx * dx + dy * dy + dz * dz;
    }

    public SoundCategory func_184176_by() { return SoundCategory.NEUTRAL; }

    public void func_184185_a(SoundEvent sound, float volume, float pitch) {
        field_70170_p.func_184148_a(null, field_70165_t, field_70163_u, field_70161_v, sound, func_184176_by(), volume, pitch);
    }

    public World func_130014_f_() { return field_70170_p; }

    public BlockPos func_180425_c() { return new BlockPos(field_70165_t, field_70163_u + 0.5, field_70161_v); }
}
