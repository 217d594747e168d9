// Stand-in for the game's net.minecraft.item.ItemBucket (1.12.2): a bucket and the block it holds.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class ItemBucket extends Item {
    private Block field_77876_a; // the contained block; set by reflection in the mod

    public ItemBucket(Block contained) { this.field_77876_a = contained; }

    /** Pours the contained block where the block in place can be replaced. */
    public boolean func_180616_a(EntityPlayer player, World world, BlockPos pos) {
        if (!world.func_180495_p(pos).func_185904_a().func_76222_j()) return false;
        world.func_180501_a(pos, field_77876_a.func_176223_P(), 11);
        return true;
    }
}
