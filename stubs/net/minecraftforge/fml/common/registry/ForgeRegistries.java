// Stand-in for Forge's net.minecraftforge.fml.common.registry.ForgeRegistries (1.12.2): the block, item and biome registries.
package net.minecraftforge.fml.common.registry;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

public class ForgeRegistries {
    /**
     * Starts empty, unlike Forge's, which already holds the vanilla entries.
     */
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(Block.class, Block::getRegistryName);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(Item.class, Item::getRegistryName);
    public static final IForgeRegistry<Biome> BIOMES = new ForgeRegistry<>(Biome.class, Biome::getRegistryName);
}
