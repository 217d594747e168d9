// Stand-in for the game's net.minecraft.world.WorldProvider (1.12.2, with Forge's getDimension): a dimension's traits.
package net.minecraft.world;

import net.minecraft.world.biome.BiomeProvider;

public class WorldProvider {
    private final int dimension;
    protected final boolean field_76575_d;
    protected final BiomeProvider field_76578_c;
    protected final float[] field_76573_f = new float[16];

    public WorldProvider(int dimension, boolean waterVaporizes, BiomeProvider biomes) {
        this.dimension = dimension;
        this.field_76575_d = waterVaporizes;
        this.field_76578_c = biomes;
        // Brightness grows faster than linearly with light: 0 at 0, 1 at 15.
        for (int i = 0; i < 16; i++) {
            float f = i / 15.0F;
            field_76573_f[i] = f / (3.0F - 2.0F * f);
        }
    }

    public int getDimension() { return dimension; }

    public boolean func_177500_n() { return field_76575_d; }

    public BiomeProvider func_177499_m() { return field_76578_c; }

    public float[] func_177497_p() { return field_76573_f; }
}
