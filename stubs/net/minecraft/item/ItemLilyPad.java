// Stand-in for the game's net.minecraft.item.ItemLilyPad (1.12.2): only the type is used.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemLilyPad extends ItemBlock {
    public ItemLilyPad(Block block) { super(block); }
}
