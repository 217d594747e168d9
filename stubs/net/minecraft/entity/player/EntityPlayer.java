// Stand-in for the game's net.minecraft.entity.player.EntityPlayer (1.12.2): a player with its id and edit right.
package net.minecraft.entity.player;

import java.util.UUID;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class EntityPlayer extends EntityLivingBase {
    /** Whether the player may change blocks (the game keeps this in the player's capabilities). */
    public boolean allowEdit = true;

    public EntityPlayer(World world, UUID id) {
        super(world);
        field_96093_i = id;
    }

    public boolean func_175151_a(BlockPos pos, EnumFacing facing, ItemStack stack) { return allowEdit; }

    @Override public SoundCategory func_184176_by() { return SoundCategory.PLAYERS; }
}
