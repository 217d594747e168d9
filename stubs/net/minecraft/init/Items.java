// Stand-in for the game's net.minecraft.init.Items (1.12.2): the vanilla items the mod reads, as plain fields the host may repoint.
package net.minecraft.init;

import net.minecraft.item.Item;
import net.minecraft.item.ItemBucket;
import net.minecraft.util.ResourceLocation;

public class Items {
    public static Item field_151133_ar = new ItemBucket(Blocks.field_150350_a).setRegistryName(new ResourceLocation("minecraft", "bucket"));
    public static Item field_151131_as = new ItemBucket(Blocks.field_150358_i).setRegistryName(new ResourceLocation("minecraft", "water_bucket"));
}
