// Stand-in for the game's net.minecraft.item.Item (1.12.2, with Forge's registry name): the members the mod uses.
package net.minecraft.item;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

public class Item {
    private ResourceLocation registryName;

    public final Item setRegistryName(ResourceLocation name) {
        if (registryName != null) throw new IllegalStateException("Registry name already set for " + registryName);
        registryName = name;
        return this;
    }

    @Nullable public final ResourceLocation getRegistryName() { return registryName; }
}
