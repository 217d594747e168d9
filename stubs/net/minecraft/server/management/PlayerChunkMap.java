// Stand-in for the game's net.minecraft.server.management.PlayerChunkMap (1.12.2): which loaded chunks players watch.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

public class PlayerChunkMap {
    private final WorldServer world;
    /** Chunks up to this many away from a player's chunk (in x and in z) are watched. */
    public int field_72698_e = 10;

    public PlayerChunkMap(WorldServer world) { this.world = world; }

    /** Loaded chunks that some player of the world watches. */
    public Iterator<Chunk> func_187300_b() {
        List<Chunk> watched = new ArrayList<>();
        for (Chunk c : world.func_72863_F().func_189548_a()) {
            for (EntityPlayer p : world.field_73010_i) {
                if (p instanceof EntityPlayerMP && func_72694_a((EntityPlayerMP) p, c.field_76635_g, c.field_76647_h)) { watched.add(c); break; }
            }
        }
        return watched.iterator();
    }

    public boolean func_72694_a(EntityPlayerMP player, int cx, int cz) {
        if (player.field_70170_p != world || world.func_72863_F().func_186026_b(cx, cz) == null) return false;
        int px = (int) Math.floor(player.field_70165_t) >> 4, pz = (int) Math.floor(player.field_70161_v) >> 4;
        return Math.abs(cx - px) <= field_72698_e && Math.abs(cz - pz) <= field_72698_e;
    }
}
