/*
 * Carries the results of one simulation step: a sequence number, fastutil primitive lists of long
 * keys grouped by kind, two int lists beside the settle and relevel keys, and byte payloads
 * addressed by UUID.
 */
package ixrilor.sim;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class StepResult {
    /**
     * seq is the only field that can be reassigned. Every list is final and created with the
     * object, so callers add to the lists rather than replace them.
     */
    long seq;
    final LongArrayList settles = new LongArrayList();
    final IntArrayList settleLevels = new IntArrayList();
    final LongArrayList relevels = new LongArrayList();
    final IntArrayList relevelLevels = new IntArrayList();
    final LongArrayList washes = new LongArrayList();
    final LongArrayList touches = new LongArrayList();
    final LongArrayList quenches = new LongArrayList();
    final LongArrayList wetSponges = new LongArrayList();
    final LongArrayList wakes = new LongArrayList();
    final LongArrayList woken = new LongArrayList();
    final LongArrayList terrainRequests = new LongArrayList();
    final LongArrayList terrainRefreshes = new LongArrayList();
    final List<Payload> payloads = new ArrayList<>();

    /**
     * Immutable once built; the constructor stores the data array as given, without copying it.
     */
    static final class Payload {
        final long key;
        final byte[] data;
        final UUID target;
        final boolean afterBlocks;

        Payload(long key, byte[] data, UUID target, boolean afterBlocks) {
            this.key = key; this.data = data; this.target = target; this.afterBlocks = afterBlocks;
        }
    }
}
