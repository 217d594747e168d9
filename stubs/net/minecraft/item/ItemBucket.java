// Stand-in for the game's net.minecraft.item.ItemBucket (1.12.2): a bucket and the block it holds.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemBucket extends Item {
    private Block field_77876_a; // the contained block; set by reflection in the mod

    public ItemBucket(Block contained) { this.field_77876_a = contained; }
}
