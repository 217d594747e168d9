// Stand-in for the game's net.minecraft.item.ItemLilyPad (1.12.2): the type, and the right click the mod's mixin targets.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

public class ItemLilyPad extends ItemBlock {
    public ItemLilyPad(Block block) { super(block); }

    /** The game places a pad on the water the player looks at; the stand-in has no looking, so it passes. */
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        return new ActionResult<>(EnumActionResult.PASS, new ItemStack(this));
    }
}
