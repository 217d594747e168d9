// Stand-in for Forge's net.minecraftforge.event.world.ChunkWatchEvent (1.12.2): a player starts watching a chunk.
package net.minecraftforge.event.world;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.ChunkPos;
import net.minecraftforge.fml.common.eventhandler.Event;

public class ChunkWatchEvent extends Event {
    private final ChunkPos chunk;
    private final EntityPlayerMP player;

    public ChunkWatchEvent(ChunkPos chunk, EntityPlayerMP player) {
        this.chunk = chunk;
        this.player = player;
    }

    public ChunkPos getChunk() { return chunk; }
    public EntityPlayerMP getPlayer() { return player; }

    /**
     * Forge also has an UnWatch event, which this stub lacks.
     */
    public static class Watch extends ChunkWatchEvent {
        public Watch(ChunkPos chunk, EntityPlayerMP player) { super(chunk, player); }
    }
}
