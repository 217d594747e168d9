// Stand-in for the game's net.minecraft.world.biome.BiomeProvider (1.12.2): here one biome everywhere.
package net.minecraft.world.biome;

import net.minecraft.util.math.BlockPos;

public class BiomeProvider {
    private final Biome biome;

    public BiomeProvider(Biome biome) { this.biome = biome; }

    public Biome func_180631_a(BlockPos pos) { return biome; }
}
