// Stand-in for the game's net.minecraft.block.material.Material (1.12.2): the materials and flags the mod reads.
package net.minecraft.block.material;

public class Material {
    // Flags: liquid, solid (also blocks movement), replaceable.
    public static final Material field_151579_a = new Material(false, false, true);  // air
    public static final Material field_151577_b = new Material(false, true, false);  // grass
    public static final Material field_151578_c = new Material(false, true, false);  // ground
    public static final Material field_151576_e = new Material(false, true, false);  // rock
    public static final Material field_151573_f = new Material(false, true, false);  // iron
    public static final Material field_151586_h = new Material(true, false, true);   // water
    public static final Material field_151587_i = new Material(true, false, true);   // lava
    public static final Material field_151584_j = new Material(false, true, false);  // leaves
    public static final Material field_151585_k = new Material(false, false, false); // plants
    public static final Material field_151582_l = new Material(false, false, true);  // vine
    public static final Material field_151580_n = new Material(false, true, false);  // cloth
    public static final Material field_151583_m = new Material(false, true, false);  // sponge
    public static final Material field_151595_p = new Material(false, true, false);  // sand
    public static final Material field_151594_q = new Material(false, false, false); // circuits
    public static final Material field_151593_r = new Material(false, false, false); // carpet
    public static final Material field_151592_s = new Material(false, true, false);  // glass
    public static final Material field_151588_w = new Material(false, true, false);  // ice
    public static final Material field_151598_x = new Material(false, true, false);  // packed ice
    public static final Material field_151597_y = new Material(false, false, true);  // snow layer
    public static final Material field_151596_z = new Material(false, true, false);  // snow block
    public static final Material field_151571_B = new Material(false, true, false);  // clay
    public static final Material field_151567_E = new Material(false, false, false); // portal
    public static final Material field_189963_J = new Material(false, true, false);  // barrier

    private final boolean liquid, solid, replaceable;

    /**
     * The game's constructor takes a map colour, and there these flags are set apart from it.
     */
    public Material(boolean liquid, boolean solid, boolean replaceable) {
        this.liquid = liquid; this.solid = solid; this.replaceable = replaceable;
    }

    public boolean func_76224_d() { return liquid; }
    public boolean func_76220_a() { return solid; }
    /**
     * Same flag as func_76220_a here, while the game keeps blocking movement separate from being
     * solid.
     */
    public boolean func_76230_c() { return solid; }
    public boolean func_76222_j() { return replaceable; }
}
