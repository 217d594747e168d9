// Stand-in for the game's net.minecraft.world.biome.Biome (1.12.2, with Forge's registry name and water colour).
package net.minecraft.world.biome;

import net.minecraft.util.ResourceLocation;

public class Biome {
    private final float temperature;
    private final boolean rains;
    private final int waterColor;
    private ResourceLocation registryName;

    public Biome(float temperature, boolean rains, int waterColor) {
        this.temperature = temperature;
        this.rains = rains;
        this.waterColor = waterColor;
    }

    /**
     * A second call simply replaces the name here; Forge throws IllegalStateException when a
     * registry name is already set.
     */
    public final Biome setRegistryName(ResourceLocation name) { registryName = name; return this; }

    public final ResourceLocation getRegistryName() { return registryName; }

    public final float func_185353_n() { return temperature; }

    public boolean func_76738_d() { return rains; }

    public int getWaterColorMultiplier() { return waterColor; }

    @Override public String toString() { return String.valueOf(registryName); }
}
