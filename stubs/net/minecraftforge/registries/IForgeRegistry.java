// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry (1.12.2): a registry keyed by registry name.
package net.minecraftforge.registries;

import java.util.Collection;
import net.minecraft.util.ResourceLocation;

public interface IForgeRegistry<V> {
    void register(V value);
    V getValue(ResourceLocation key);
    boolean containsKey(ResourceLocation key);
    Collection<V> getValuesCollection();
    Class<V> getRegistrySuperType();
}
