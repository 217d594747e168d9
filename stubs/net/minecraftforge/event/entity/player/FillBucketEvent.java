// Stand-in for Forge's net.minecraftforge.event.entity.player.FillBucketEvent (1.12.2): a player uses an empty bucket; has a result and can be canceled.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Extends Event directly here, whereas Forge's is a PlayerEvent, so PlayerEvent listeners receive
 * Forge's but not this one.
 */
public class FillBucketEvent extends Event {
    private final EntityPlayer player;
    private final ItemStack current;
    private final World world;
    private final RayTraceResult target;
    private ItemStack result;

    public FillBucketEvent(EntityPlayer player, ItemStack current, World world, RayTraceResult target) {
        this.player = player;
        this.current = current;
        this.world = world;
        this.target = target;
    }

    public EntityPlayer getEntityPlayer() { return player; }
    public ItemStack getEmptyBucket() { return current; }
    public World getWorld() { return world; }
    public RayTraceResult getTarget() { return target; }
    public ItemStack getFilledBucket() { return result; }
    public void setFilledBucket(ItemStack bucket) { result = bucket; }
}
