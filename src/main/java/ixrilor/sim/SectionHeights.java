package ixrilor.sim;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Water sections by key, shared between threads, with the last section each thread looked up kept at hand.
 */
public final class SectionHeights {
    private final ConcurrentHashMap<Long, byte[]> sections = new ConcurrentHashMap<>();
    // counted up every time the sections change, so a thread's last lookup is not used once it may be stale
    private volatile int version;

    private final ThreadLocal<Lookup> lookup = ThreadLocal.withInitial(Lookup::new);

    public byte[] get(long key) {
        Lookup last = this.lookup.get();
        int current = this.version;
        // The thread's last lookup, including a missing section, is reused only while no put,
        // remove or clear has happened since.
        if (last.key == key && last.version == current) {
            return last.section;
        }
        byte[] section = this.sections.get(key);
        last.key = key;
        last.version = current;
        last.section = section;
        return section;
    }

    public int height(int x, int y, int z) {
        // no water outside the world height
        if (y < 0 || y > 255) {
            return 0;
        }
        byte[] section = get(Water.sectionKey(x >> 4, y >> 4, z >> 4));
        // Heights are read unsigned, from 0 to 255. A missing section reads as 0.
        return section == null ? 0 : section[Water.cellIndex(x & 15, y & 15, z & 15)] & 0xFF;
    }

    public byte[] put(long key, byte[] section) {
        byte[] old = this.sections.put(key, section);
        this.version++;
        return old;
    }

    public byte[] remove(long key) {
        byte[] old = this.sections.remove(key);
        // Removing an absent key leaves the version alone, so cached lookups stay valid.
        if (old != null) {
            this.version++;
        }
        return old;
    }

    public void clear() {
        this.sections.clear();
        this.version++;
    }

    public boolean containsKey(long key) {
        return get(key) != null;
    }

    public Set<Long> keySet() {
        return this.sections.keySet();
    }

    private static final class Lookup {
        long key = Long.MIN_VALUE;
        int version = -1;
        byte[] section;
    }
}
