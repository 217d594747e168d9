package ixrilor.client;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.Water;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;

/**
 * Tracks, by sequence numbers, which chunk sections have been redrawn since
 * their blocks or water changed, so that the state from before a water change
 * can be shown until a redraw that includes the change has landed.
 */
public final class ChunkRedraws {

    /**
     * One counter for changes and build starts, so a build started after a change always has the
     * larger number.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /** Sequence of the latest block change per section. */
    private static final ConcurrentHashMap<Long, Long> CHANGED = new ConcurrentHashMap<>();

    /** Highest sequence at which a finished redraw of each section started. */
    private static final ConcurrentHashMap<Long, Long> DRAWN = new ConcurrentHashMap<>();

    /** Changed water cells: packed position -> sequence << 1 | whether it was water before. */
    private static final Long2LongOpenHashMap WATER_CHANGES = new Long2LongOpenHashMap();

    /** Sequence of the latest simulated water change per section. */
    private static final Long2LongOpenHashMap STALE = new Long2LongOpenHashMap();
    /** When each stale section was first marked. */
    private static final Long2LongOpenHashMap STALE_SINCE = new Long2LongOpenHashMap();

    /** The state each changed cell had before its first recorded change. */
    private static final Long2ObjectOpenHashMap<IBlockState> OLD_STATES = new Long2ObjectOpenHashMap<>();

    /** The changed cells of each section. */
    private static final Long2ObjectOpenHashMap<LongArrayList> WATER_CHANGE_CELLS =
            new Long2ObjectOpenHashMap<>();
    /**
     * When each section's first unresolved water change came in; later changes do not restart the
     * timeout.
     */
    private static final Long2LongOpenHashMap WATER_CHANGE_SINCE = new Long2LongOpenHashMap();

    /** Nanoseconds a change waits for a redraw before it is dropped anyway. */
    private static final long WATER_CHANGE_TIMEOUT = 3_000_000_000L;

    static {
        // -1 means absent. Stored values are never negative because sequences start at 1.
        WATER_CHANGES.defaultReturnValue(-1);
        STALE.defaultReturnValue(-1);
    }

    private ChunkRedraws() {}

    public static long next() {
        return SEQUENCE.incrementAndGet();
    }

    static void blockChanged(BlockPos pos) {
        long key = Water.sectionKey(pos.func_177958_n() >> 4, pos.func_177956_o() >> 4, pos.func_177952_p() >> 4);
        CHANGED.put(key, next());
    }

    /** Records a change to a water cell, keeping its earlier state until a redraw catches up. */
    static void waterChanged(BlockPos pos, IBlockState oldState) {
        boolean wasWater = IxrilorWater.isWater(oldState);
        long key = Water.sectionKey(pos.func_177958_n() >> 4, pos.func_177956_o() >> 4, pos.func_177952_p() >> 4);
        long seq = next();
        CHANGED.put(key, seq);

        long packed = pos.func_177986_g();
        // A repeat change keeps the first "before" flag and old state and only advances the
        // sequence. The cell shows its first state until a redraw covers the latest change.
        long old = WATER_CHANGES.get(packed);
        boolean before;
        if (old >= 0) {
            before = (old & 1) != 0;
        } else {
            before = wasWater;
            OLD_STATES.put(packed, oldState);
            WATER_CHANGE_CELLS.computeIfAbsent(key, k -> new LongArrayList()).add(packed);
            if (!WATER_CHANGE_SINCE.containsKey(key)) WATER_CHANGE_SINCE.put(key, System.nanoTime());
        }
        WATER_CHANGES.put(packed, (seq << 1) | (before ? 1 : 0));
    }

    /**
     * The state to draw at a position: the state from before a recorded water
     * change until a redraw of the section has caught up with it.
     */
    static IBlockState shownState(int x, int y, int z, IBlockState now) {
        if (WATER_CHANGES.isEmpty()) return now;
        // Must match the packing of the keys that waterChanged stores.
        long packed = ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26)
                | (z & 0x3FFFFFF);
        long change = WATER_CHANGES.get(packed);
        if (change < 0) return now;

        long key = Water.sectionKey(x >> 4, y >> 4, z >> 4);
        Long drawn = DRAWN.get(key);
        // change >> 1 drops the flag bit and leaves the sequence.
        if (drawn != null && drawn >= (change >> 1)) return now;

        IBlockState old = OLD_STATES.get(packed);
        return old != null ? old : now;
    }

    /** Discards the marks of sections whose redraw has caught up, or has waited out the timeout. */
    static void caughtUp(LongConsumer sections, LongConsumer redrawn) {
        long now = System.nanoTime();

        ObjectIterator<Long2LongMap.Entry> it = STALE.long2LongEntrySet().fastIterator();
        while (it.hasNext()) {
            Long2LongMap.Entry entry = it.next();
            long key = entry.getLongKey();
            // A stale section is let go once a redraw shows it or after 3 seconds; redrawn hears
            // of it either way.
            if (shows(key) || now - STALE_SINCE.get(key) >= WATER_CHANGE_TIMEOUT) {
                it.remove();
                STALE_SINCE.remove(key);
                redrawn.accept(key);
            }
        }

        if (WATER_CHANGE_CELLS.isEmpty()) return;
        ObjectIterator<Long2ObjectMap.Entry<LongArrayList>> changes =
                WATER_CHANGE_CELLS.long2ObjectEntrySet().fastIterator();
        while (changes.hasNext()) {
            Long2ObjectMap.Entry<LongArrayList> entry = changes.next();
            Long drawn = DRAWN.get(entry.getLongKey());
            LongArrayList cells = entry.getValue();
            boolean all = drawn != null;
            for (int n = 0; all && n < cells.size(); n++) {
                // Every cell needs a finished redraw started at or after its latest change.
                all = drawn >= (WATER_CHANGES.get(cells.getLong(n)) >> 1);
            }
            // A section waits while any cell is uncovered, until its first change is 3 seconds
            // old.
            if (!all && now - WATER_CHANGE_SINCE.get(entry.getLongKey()) < WATER_CHANGE_TIMEOUT) continue;

            WATER_CHANGE_SINCE.remove(entry.getLongKey());
            LongOpenHashSet around = new LongOpenHashSet();
            for (int n = 0; n < cells.size(); n++) {
                WATER_CHANGES.remove(cells.getLong(n));
                OLD_STATES.remove(cells.getLong(n));
                BlockPos cell = BlockPos.func_177969_a(cells.getLong(n));
                // A cell on a section border also reports the neighbouring sections in its 3x3x3
                // block.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            int y = cell.func_177956_o() + dy;
                            // Heights outside 0..255 have no section.
                            if (y < 0 || y > 255) continue;
                            around.add(Water.sectionKey(
                                    (cell.func_177958_n() + dx) >> 4, y >> 4, (cell.func_177952_p() + dz) >> 4));
                        }
                    }
                }
            }
            // Removed through the iterator only after its cells are cleared.
            changes.remove();

            for (long section : around) sections.accept(section);
        }
    }

    /** Marks a section as changed by the simulated water, waiting for a redraw. */
    static void simulatedChanged(long key) {
        STALE.put(key, next());
        if (!STALE_SINCE.containsKey(key)) STALE_SINCE.put(key, System.nanoTime());
    }

    /** True unless the section has a simulated water change that no finished redraw includes yet. */
    static boolean shows(long key) {
        if (STALE.isEmpty()) return true;
        long stale = STALE.get(key);
        if (stale < 0) return true;
        Long drawn = DRAWN.get(key);
        // Only a redraw that started at or after the change counts.
        return drawn != null && drawn >= stale;
    }

    /** Records that a redraw of the section at this position, started at this sequence, has finished. */
    public static void drawn(BlockPos position, long started) {
        long key = Water.sectionKey(position.func_177958_n() >> 4, position.func_177956_o() >> 4,
                position.func_177952_p() >> 4);
        // max keeps the newest start when an older build finishes later.
        DRAWN.merge(key, started, Math::max);
    }

    /** True when a finished redraw of the section includes its latest block change. */
    static boolean upToDate(long key) {
        Long changed = CHANGED.get(key);
        if (changed == null) return true;

        Long drawn = DRAWN.get(key);
        if (drawn != null && drawn >= changed) {
            // The two-argument remove leaves a newer change recorded in between in place.
            CHANGED.remove(key, changed);
            return true;
        }
        return false;
    }

    static void unloadChunk(int cx, int cz) {
        // Sixteen sections per chunk column, sy 0 to 15.
        for (int sy = 0; sy < 16; sy++) {
            long key = Water.sectionKey(cx, sy, cz);
            CHANGED.remove(key);
            DRAWN.remove(key);
            LongArrayList cells = WATER_CHANGE_CELLS.remove(key);
            if (cells != null) {
                for (int n = 0; n < cells.size(); n++) {
                    WATER_CHANGES.remove(cells.getLong(n));
                    OLD_STATES.remove(cells.getLong(n));
                }
            }
            WATER_CHANGE_SINCE.remove(key);
            STALE.remove(key);
            STALE_SINCE.remove(key);
        }
    }

    static void clear() {
        CHANGED.clear();
        DRAWN.clear();
        WATER_CHANGES.clear();
        OLD_STATES.clear();
        STALE.clear();
        STALE_SINCE.clear();
        WATER_CHANGE_CELLS.clear();
        WATER_CHANGE_SINCE.clear();
    }
}
