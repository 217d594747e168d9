// Stand-in for the game's net.minecraft.item.ItemStack (1.12.2): the members the mod uses.
package net.minecraft.item;

public class ItemStack {
    private final Item item;

    public ItemStack(Item item) { this.item = item; }

    public Item func_77973_b() { return item; }
}
