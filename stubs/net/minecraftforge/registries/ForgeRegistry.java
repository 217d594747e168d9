// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry (1.12.2): entries kept by registry name; a later entry replaces one of the same name.
package net.minecraftforge.registries;

import java.util.*;
import java.util.function.Function;
import net.minecraft.util.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Class<V> type;
    private final Function<V, ResourceLocation> nameOf;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();

    /** nameOf reads an entry's registry name (e.g. Block::getRegistryName). */
    public ForgeRegistry(Class<V> type, Function<V, ResourceLocation> nameOf) {
        this.type = type;
        this.nameOf = nameOf;
    }

    /** An entry under a name already taken replaces it (the mod overrides minecraft:water this way). */
    @Override public void register(V value) {
        ResourceLocation name = nameOf.apply(value);
        if (name == null) throw new IllegalArgumentException("No registry name for " + value);
        entries.put(name, value);
    }

    @Override public V getValue(ResourceLocation key) { return entries.get(key); }
    @Override public boolean containsKey(ResourceLocation key) { return entries.containsKey(key); }
    @Override public Collection<V> getValuesCollection() { return Collections.unmodifiableCollection(entries.values()); }
    @Override public Class<V> getRegistrySuperType() { return type; }
}
