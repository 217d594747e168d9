// Stand-in for the game's net.minecraft.entity.player.EntityPlayerMP (1.12.2): a player on the server.
package net.minecraft.entity.player;

import java.util.UUID;
import net.minecraft.world.WorldServer;

public class EntityPlayerMP extends EntityPlayer {
    public EntityPlayerMP(WorldServer world, UUID id) { super(world, id); }
}
