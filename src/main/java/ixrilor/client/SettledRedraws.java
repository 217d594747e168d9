package ixrilor.client;

import ixrilor.sim.Water;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * A section's vanilla render chunk rebuilds only when a block changes, so
 * changes to simulated water have to request their own redraws.
 *
 * <p>Rebuilds are coalesced per section and drained a few per tick, so no
 * single tick pays for the whole area.
 */
@Mod.EventBusSubscriber(modid = "ixrilor", value = Side.CLIENT)
public final class SettledRedraws {

    private static final int SECTIONS_PER_TICK = 8;

    //insertion-ordered; the value is the dirty region (minX, minY, minZ, maxX, maxY, maxZ)
    private static final Long2ObjectLinkedOpenHashMap<int[]> PENDING = new Long2ObjectLinkedOpenHashMap<>();

    private SettledRedraws() {
    }

    /** Queue a redraw around a changed water cell. */
    static void add(int x, int y, int z) {
        //the sections of the diagonal neighbours may draw this cell at their borders
        for (int dx = -1; dx <= 1; dx += 2) for (int dy = -1; dy <= 1; dy += 2) for (int dz = -1; dz <= 1; dz += 2) {
            // Only sections 0 to 15 vertically are marked. Horizontal coordinates are not bounded.
            int sy = (y + dy) >> 4;
            if (sy >= 0 && sy <= 15) {
                ChunkRedraws.simulatedChanged(Water.sectionKey((x + dx) >> 4, sy, (z + dz) >> 4));
            }
        }
        long key = Water.sectionKey(x >> 4, y >> 4, z >> 4);
        int[] area = PENDING.get(key);
        if (area == null) {
            // A new region starts as the single cell, serving as both its minimum and its maximum.
            PENDING.put(key, new int[]{x, y, z, x, y, z});
        } else { //grow the pending region to cover this cell
            // Growing mutates the stored array in place, so the section keeps its original queue
            // position.
            area[0] = Math.min(area[0], x);
            area[1] = Math.min(area[1], y);
            area[2] = Math.min(area[2], z);
            area[3] = Math.max(area[3], x);
            area[4] = Math.max(area[4], y);
            area[5] = Math.max(area[5], z);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) {
            // With no world there is nothing to redraw, so queued regions are dropped.
            PENDING.clear();
            return;
        }
        // At most 8 sections per tick, oldest first. The rest wait for later ticks.
        for (int n = 0; n < SECTIONS_PER_TICK && !PENDING.isEmpty(); n++) {
            int[] area = PENDING.removeFirst();
            //one block of padding so the blocks bordering the region redraw too
            world.func_147458_c(area[0] - 1, area[1] - 1, area[2] - 1,
                    area[3] + 1, area[4] + 1, area[5] + 1);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld().field_72995_K) PENDING.clear();
    }
}
