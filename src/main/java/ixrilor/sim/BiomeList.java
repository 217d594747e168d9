/*
 * Turns a config option's string entries into a set of biomes. Each entry resolves through the
 * Forge biome registry or BiomeDictionary, and unresolved entries are logged under the option name
 * and skipped. Exclusions are subtracted from inclusions only at the end.
 */
package ixrilor.sim;

import ixrilor.Ixrilor;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.common.BiomeDictionary;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public final class BiomeList {

    private BiomeList() { }

    // Entries are "*", biome ids like "minecraft:ocean" or biome dictionary tags; a leading "!" excludes.
    public static Set<Biome> parse(String option, String[] entries) {
        // Identity-based sets, so membership compares Biome instances rather than using equals.
        Set<Biome> included = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Biome> excluded = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String raw : entries) {
            String entry = raw.trim();
            boolean exclude = entry.startsWith("!");
            if (exclude) {
                // Trimming again lets "! ocean" work; a bare "!" becomes empty and is skipped.
                entry = entry.substring(1).trim();
            }
            if (entry.isEmpty()) continue;
            Collection<Biome> biomes = resolve(option, entry);
            if (biomes == null) continue;
            (exclude ? excluded : included).addAll(biomes);
        }
        // Exclusions win regardless of order: {"*", "!ocean"} yields every registered biome except
        // those tagged OCEAN, and "!*" empties the result.
        included.removeAll(excluded);
        return included;
    }

    private static Collection<Biome> resolve(String option, String entry) {
        // If a wildcard, include all biomes
        if (entry.equals("*")) {
            return ForgeRegistries.BIOMES.getValuesCollection();
        }

        // If we have a colon, assume this is a specific biome
        else if (entry.indexOf(':') >= 0) {
            Biome biome = ForgeRegistries.BIOMES.getValue(new ResourceLocation(entry));
            if (biome == null) {
                Ixrilor.LOGGER.warn(option + ": no biome " + entry);
                return null;
            }
            return Collections.singleton(biome);
        }

        // Otherwise assume biome tag
        for (BiomeDictionary.Type type : BiomeDictionary.Type.getAll()) {
            if (type.getName().equalsIgnoreCase(entry)) {
                return BiomeDictionary.getBiomes(type);
            }
        }

        // An id written without its colon ends up here, so the warning also suggests the prefixed
        // form.
        Ixrilor.LOGGER.warn(option + ": no biome tag " + entry
                + ", biome ids need their mod id, like minecraft:" + entry.toLowerCase());
        return null;
    }
}
