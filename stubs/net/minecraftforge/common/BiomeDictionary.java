// Stand-in for Forge's net.minecraftforge.common.BiomeDictionary (1.12.2): biome tags. A biome's types are those added with addTypes
// plus, for a few vanilla biomes (matched by registry name), a built-in set.
package net.minecraftforge.common;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public class BiomeDictionary {
    public static final class Type {
        private static final Map<String, Type> BY_NAME = new LinkedHashMap<>();

        public static final Type HOT = new Type("HOT"), COLD = new Type("COLD"), SPARSE = new Type("SPARSE"),
                DENSE = new Type("DENSE"), WET = new Type("WET"), DRY = new Type("DRY"), SAVANNA = new Type("SAVANNA"),
                CONIFEROUS = new Type("CONIFEROUS"), JUNGLE = new Type("JUNGLE"), SPOOKY = new Type("SPOOKY"),
                DEAD = new Type("DEAD"), LUSH = new Type("LUSH"), NETHER = new Type("NETHER"), END = new Type("END"),
                MUSHROOM = new Type("MUSHROOM"), MAGICAL = new Type("MAGICAL"), RARE = new Type("RARE"),
                OCEAN = new Type("OCEAN"), RIVER = new Type("RIVER"), WATER = new Type("WATER"), MESA = new Type("MESA"),
                FOREST = new Type("FOREST"), PLAINS = new Type("PLAINS"), MOUNTAIN = new Type("MOUNTAIN"),
                HILLS = new Type("HILLS"), SWAMP = new Type("SWAMP"), SANDY = new Type("SANDY"), SNOWY = new Type("SNOWY"),
                WASTELAND = new Type("WASTELAND"), BEACH = new Type("BEACH"), VOID = new Type("VOID");

        private final String name;

        private Type(String name) {
            this.name = name;
            BY_NAME.put(name, this);
        }

        public String getName() { return name; }
        @Override public String toString() { return name; }

        public static Collection<Type> getAll() { return Collections.unmodifiableCollection(BY_NAME.values()); }
    }

    private static final Map<Biome, Set<Type>> ADDED = new ConcurrentHashMap<>();
    /**
     * Only these vanilla biomes have built-in types here; Forge gives types to every vanilla
     * biome.
     */
    private static final Map<String, Type[]> VANILLA = new HashMap<>();

    static {
        vanilla("ocean", Type.OCEAN, Type.WATER);
        vanilla("deep_ocean", Type.OCEAN, Type.WATER);
        vanilla("frozen_ocean", Type.OCEAN, Type.WATER, Type.COLD, Type.SNOWY);
        vanilla("river", Type.RIVER, Type.WATER);
        vanilla("frozen_river", Type.RIVER, Type.WATER, Type.COLD, Type.SNOWY);
        vanilla("beaches", Type.BEACH);
        vanilla("cold_beach", Type.BEACH, Type.COLD, Type.SNOWY);
        vanilla("stone_beach", Type.BEACH);
        vanilla("plains", Type.PLAINS);
        vanilla("desert", Type.HOT, Type.DRY, Type.SANDY);
        vanilla("swampland", Type.SWAMP, Type.WET);
        vanilla("forest", Type.FOREST);
        vanilla("taiga", Type.COLD, Type.CONIFEROUS, Type.FOREST);
        vanilla("ice_flats", Type.COLD, Type.SNOWY, Type.WASTELAND);
        vanilla("jungle", Type.HOT, Type.WET, Type.DENSE, Type.JUNGLE);
        vanilla("mesa", Type.MESA, Type.SANDY);
        vanilla("savanna", Type.HOT, Type.SAVANNA, Type.PLAINS, Type.SPARSE);
        vanilla("hell", Type.HOT, Type.DRY, Type.NETHER);
        vanilla("sky", Type.COLD, Type.DRY, Type.END);
    }

    private static void vanilla(String path, Type... types) { VANILLA.put("minecraft:" + path, types); }

    /**
     * Any biome, registered or not, can get types here; Forge rejects an unregistered biome with
     * IllegalArgumentException.
     */
    public static void addTypes(Biome biome, Type... types) {
        ADDED.computeIfAbsent(biome, b -> ConcurrentHashMap.newKeySet()).addAll(Arrays.asList(types));
    }

    /**
     * A biome with no types gives an empty set here, while Forge first guesses types from the
     * biome's properties; the set returned is a new changeable copy, whereas Forge's cannot be
     * changed.
     */
    public static Set<Type> getTypes(Biome biome) {
        Set<Type> types = new LinkedHashSet<>();
        ResourceLocation name = biome.getRegistryName();
        Type[] builtIn = name == null ? null : VANILLA.get(name.toString());
        if (builtIn != null) types.addAll(Arrays.asList(builtIn));
        Set<Type> added = ADDED.get(biome);
        if (added != null) types.addAll(added);
        return types;
    }

    public static boolean hasType(Biome biome, Type type) { return getTypes(biome).contains(type); }

    /** Registered biomes (and biomes given types with addTypes) that have the type. */
    public static Set<Biome> getBiomes(Type type) {
        Set<Biome> all = new LinkedHashSet<>(ForgeRegistries.BIOMES.getValuesCollection());
        all.addAll(ADDED.keySet());
        Set<Biome> result = new LinkedHashSet<>();
        for (Biome biome : all) if (hasType(biome, type)) result.add(biome);
        return result;
    }
}
