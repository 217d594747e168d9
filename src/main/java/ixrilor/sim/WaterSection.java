package ixrilor.sim;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * One 16x16x16 cube of the water field: water mass per cell (1024 is a full
 * block), the terrain codes of its cells and the flows of the current step.
 */
final class WaterSection {
    static final byte SOLID = 0;
    static final byte OPEN = 1;
    static final byte SINK = 2;
    static final byte WAKING = 3;
    /** Leaves: hold water and let it drip through. */
    static final byte POROUS = 4;
    /** Open blocks that get washed away under more than half a block of water. */
    static final byte WASHABLE = 5;
    static final byte SOLID_ROUGH = 6;
    static final byte SOLID_SMOOTH = 7;
    /** Solid blocks that react to contact with water. */
    static final byte SOLID_REACTIVE = 8;
    /** Open terrain water passes through. */
    static final byte PERMEABLE = 9;
    /** Reservoirs: take in water that reaches them and refill the cells beside them. */
    static final byte RESERVOIR = 10;
    /** Sponges: soak up surrounding water. */
    static final byte SPONGE = 11;
    /** Blocks water can log: no vertical flow through them. */
    static final byte WATERLOGGABLE = 12;
    /** Drains: soak up water like sponges. */
    static final byte DRAIN = 13;
    /** Doors, codes 14 to 17 by facing: each blocks flow through one side face. */
    static final byte DOOR = 14;
    /** Most a sponge or drain soaks from one cell per face and step. */
    private static final int SPONGE_RATE = 64;
    /** Most a reservoir adds to a cell per step. */
    static final int RESERVOIR_FLOW = 256;
    /**
     * Flow buffer entries are int pairs: (cell << 5) | flags | dir, amount.
     * This flag removes the amount from the cell without a target.
     */
    private static final int FLOW_DRAIN = 8;
    /** Flow buffer flag: adds the amount to the cell. */
    private static final int FLOW_SOURCE = 16;
    /** Codes from here up mark settled water of level (code - SETTLED) * Water.UNIT. */
    static final byte SETTLED = 20;

    /**
     * Negative so they never clash with terrain codes; the upCode < 0 test in flowCell relies on
     * that.
     */
    static final int MISSING = -1;
    static final int PENDING = -2;
    /** Neighbor section not ready yet: a boundary, never a wake. */
    static final int FROZEN = -3;

    static final int STATE_PENDING = 0;
    static final int STATE_FROZEN = 1;
    static final int STATE_READY = 2;

    /** Marks a cell that ran dry and still needs its drain check. */
    private static final byte FLAG_DRAINED = 1;

    /**
     * Shared ready sections with sy 16 and -1. OUT_OF_WORLD keeps an all-0 terrain, which is
     * SOLID. VOID is all SINK, so water flowing into it is removed.
     */
    static final WaterSection OUT_OF_WORLD = new WaterSection(0, 16, 0);
    static final WaterSection VOID = new WaterSection(0, -1, 0);

    static {
        OUT_OF_WORLD.terrain = new byte[4096];
        OUT_OF_WORLD.state = STATE_READY;
        VOID.terrain = new byte[4096];
        Arrays.fill(VOID.terrain, SINK);
        VOID.state = STATE_READY;
    }

    final int sx;
    final int sy;
    final int sz;
    final long key;

    /** Water per cell; 1024 is a full block. */
    final int[] mass = new int[4096];
    /**
     * Nonzero only as FLAG_DRAINED; drained counts the cells flagged here.
     */
    private final byte[] flags = new byte[4096];
    byte[] terrain;
    /** Per-cell storability, when known. */
    boolean[] storable;

    /** Whether the cell at this index is a storage block. */
    boolean canStore(int idx) {
        return storable != null && storable[idx];
    }
    int state = STATE_PENDING;
    final WaterSection[] neighbors = new WaterSection[6];

    /**
     * Count of cells with nonzero mass, kept by addMass, removeMass, decompress and evaporate.
     */
    int filled;
    /** Cells that ran dry and still await their drain check. */
    private int drained;
    /** Sea level for this step's flow computation. */
    private int seaLevel;
    int quietSteps;

    /** Net vertical flow since startQuiet. */
    private long lifted;
    /** Net inflow from other sections across side faces since startQuiet. */
    private long exchanged;

    int driftWindows;

    boolean levelled;
    int levelWaits;
    int idleSteps;
    int refreshedStep;
    boolean dormant;

    boolean touched;
    /** Mass changed since it was last sent. */
    boolean dirtyNet;
    byte[] lastSent;
    /** Commands queued through defer. */
    List<Runnable> deferred;

    /**
     * Pairs of ints as described at FLOW_DRAIN; doubled whenever fewer than two slots are free.
     */
    private int[] flowBuf = new int[512];
    private int flowCount;
    /** Whether the last flow computation met neighbors that need a recheck. */
    boolean pending;
    /** Largest flow noted. */
    int maxFlow;

    final LongArrayList wakes = new LongArrayList();
    final LongArrayList missing = new LongArrayList();
    final LongArrayList wakeSections = new LongArrayList();
    final IntArrayList washes = new IntArrayList();
    /** Reactive cells touched by water, packed (section key << 12 | idx). */
    final LongArrayList touches = new LongArrayList();
    /** Soaks: (packed sponge cell, source idx << 32 | amount) pairs, one per soaking face. */
    final LongArrayList soaks = new LongArrayList();
    final IntArrayList merges = new IntArrayList();

    /** Rain banked per cell, allocated only when rain falls on the section. */
    int[] rain;

    WaterSection(int sx, int sy, int sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.key = Water.sectionKey(sx, sy, sz);
    }

    /** Whether a ready, awake section has water or dry cells to check. */
    boolean needsStep() {
        return state == STATE_READY && !dormant && (filled > 0 || drained > 0);
    }

    void defer(Runnable command) {
        if (deferred == null) deferred = new ArrayList<>();
        deferred.add(command);
    }

    /**
     * A cell counts as filled the moment it leaves 0, so callers pass positive amounts.
     */
    void addMass(int idx, int amount) {
        if (mass[idx] == 0) filled++;
        mass[idx] += amount;
    }

    /**
     * The flag test keeps a cell that dries out twice before its check from being counted twice in
     * drained.
     */
    void removeMass(int idx, int amount) {
        mass[idx] -= amount;
        if (mass[idx] == 0) {
            filled--;
            if (flags[idx] == 0) {
                flags[idx] = FLAG_DRAINED;
                drained++;
            }
        }
    }

    /**
     * Caps each open cell at a full block, carrying the excess up the column;
     * what leaves the top is added to boundary as (column, amount) pairs.
     */
    void decompress(IntArrayList boundary) {
        // Column g is the low 8 bits of the index, walked from y 0 upward. Open cells 1500 then
        // 800 become 1024 and 1024, and 252 leaves the top.
        for (int g = 0; g < 256; g++) {
            int carry = 0;
            int anchor = -1;
            for (int y = 0; y < 16; y++) {
                int idx = y << 8 | g;
                if (!isOpen(terrain[idx])) {
                    // Excess that cannot rise past a closed cell goes back to the highest open
                    // cell below it, which may then hold more than 1024.
                    if (carry > 0 && anchor >= 0) mass[anchor] += carry;
                    carry = 0;
                    anchor = -1;
                    continue;
                }
                anchor = idx;
                int m = mass[idx] + carry;
                // Skipping m == 0 keeps empty cells from being counted as filled.
                if (m != 0) {
                    carry = Math.max(0, m - Water.FULL);
                    if (mass[idx] == 0) filled++;
                    mass[idx] = m - carry;
                }
            }
            // Only nonzero when the top cell is open, since a closed cell resets carry.
            if (carry > 0) {
                boundary.add(g);
                boundary.add(carry);
            }
        }
    }

    /** Banks fallen rain on one cell until releaseRain. */
    void bankRain(int idx, int amount) {
        // Allocated lazily; releaseRain drops it again, so a section without rain carries no
        // array.
        if (rain == null) rain = new int[4096];
        rain[idx] += amount;
    }

    /** Folds banked rain into the mass: returns whether any rain was banked. */
    boolean releaseRain() {
        if (rain == null) return false;
        for (int i = 0; i < 4096; i++) {
            if (rain[i] > 0) addMass(i, rain[i]);
        }
        rain = null;
        dirtyNet = true;
        return true;
    }

    /** Ends dormancy. */
    void wakeUp() {
        if (dormant) {
            dormant = false;
            quietSteps = 0;
        }
    }

    /** After settling: clear the drain flags, recount filled cells and go dormant if any hold water. */
    void afterSettle() {
        // Every drain check still pending is dropped along with its flag.
        Arrays.fill(flags, (byte) 0);
        drained = 0;
        filled = 0;

        for (int m : mass) {
            if (m > 0) filled++;
        }

        // Only a section holding water goes dormant; an empty one never needs a step anyway.
        dormant = filled > 0;
    }

    /**
     * Wet cells not under water lose 128 by chance; below sea level only the
     * absorption chance applies.
     */
    boolean evaporate(Random rand, double rate, double absorbed, int seaLevel, boolean sheetsOnly) {
        boolean changed = false;
        for (int i = 0; i < 4096; i++) {
            if (mass[i] == 0 || underWater(i)) continue;
            if (sheetsOnly && !isFilm(i)) continue;
            // World height of the cell: section y times 16 plus index bits 8-11.
            double chance = sy * 16 + (i >> 8) < seaLevel ? absorbed : rate + absorbed;
            if (rand.nextDouble() < chance) {
                // One level; the mass is clamped at 0.
                mass[i] = Math.max(0, mass[i] - Water.UNIT);
                if (mass[i] == 0) filled--;
                changed = true;
            }
        }
        if (filled == 0) dormant = false;
        return changed;
    }

    /** Whether water or settled water sits directly above the cell. */
    private boolean underWater(int idx) {
        WaterSection ab = neighborSection(idx, 1);
        int ai = neighborIndex(idx, 1);
        // codeOf comes first, so a null or unready section above never has its mass read.
        int code = codeOf(ab, ai);
        return code >= SETTLED || (holds(code) && ab.mass[ai] > 0);
    }

    /** Whether water stands in a holding cell directly above. */
    private boolean isDrippedOn(int idx) {
        WaterSection ab = neighborSection(idx, 1);
        int ai = neighborIndex(idx, 1);
        return holds(codeOf(ab, ai)) && ab.mass[ai] > 0;
    }

    /** A film: at most half a block, not resting on water, a sink or a reservoir. */
    private boolean isFilm(int idx) {
        if (mass[idx] > 512) return false;
        WaterSection bs = neighborSection(idx, 0);
        int bi = neighborIndex(idx, 0);
        int code = codeOf(bs, bi);
        return code < SETTLED && code != RESERVOIR && code != SINK
                && !(holds(code) && bs.mass[bi] > 0);
    }

    /**
     * Whether the neighbor in this direction lies in another section. Directions:
     * 0 down, 1 up, 2 and 3 along index bits 4-7, 4 and 5 along bits 0-3.
     */
    static boolean crosses(int idx, int dir) {
        switch (dir) {
            case 0: return idx >> 8 == 0;
            case 1: return idx >> 8 == 15;
            case 2: return (idx >> 4 & 15) == 0;
            case 3: return (idx >> 4 & 15) == 15;
            case 4: return (idx & 15) == 0;
            default: return (idx & 15) == 15;
        }
    }

    /** Section-local index of a cell's neighbor in this direction. */
    static int neighborIndex(int idx, int dir) {
        // Crossing a face wraps to the opposite face of the next section, so index 0x0A5 going
        // down becomes 0xFA5.
        switch (dir) {
            case 0: return idx >> 8 == 0 ? idx | 15 << 8 : idx - 256;
            case 1: return idx >> 8 == 15 ? idx & 255 : idx + 256;
            case 2: return (idx >> 4 & 15) == 0 ? idx | 15 << 4 : idx - 16;
            case 3: return (idx >> 4 & 15) == 15 ? idx & ~240 : idx + 16;
            case 4: return (idx & 15) == 0 ? idx | 15 : idx - 1;
            default: return (idx & 15) == 15 ? idx & ~15 : idx + 1;
        }
    }

    /**
     * Returns null for an unlinked neighbor; callers go through codeOf before touching its mass.
     */
    WaterSection neighborSection(int idx, int dir) {
        return crosses(idx, dir) ? neighbors[dir] : this;
    }

    long neighborKey(int dir) {
        return Water.sectionKey(sx + Water.DX[dir], sy + Water.DY[dir], sz + Water.DZ[dir]);
    }

    /** Whether water can stand in a cell of this code. */
    static boolean holds(int code) {
        return isOpen(code) || code == POROUS;
    }

    /** Door codes, one per facing. */
    static boolean isDoor(int code) {
        return code >= DOOR && code < DOOR + 4;
    }

    /** Whether a door code blocks flow through this side face. */
    static boolean blocksSide(int code, int dir) {
        // Door codes 14 to 17 map to directions 2 to 5, so code 16 blocks direction 4. Callers
        // test the neighbor with dir ^ 1, the opposite face.
        return isDoor(code) && dir == (code - DOOR) + 2;
    }

    static boolean isOpen(int code) {
        return code == OPEN || code == WASHABLE || code == PERMEABLE
                || code == WATERLOGGABLE || isDoor(code);
    }

    /** A cell's terrain code, or MISSING, PENDING or FROZEN when its section isn't ready. */
    static int codeOf(WaterSection s, int idx) {
        if (s == null) return MISSING;
        if (s.state == STATE_READY) return s.terrain[idx];
        return s.state == STATE_PENDING ? PENDING : FROZEN;
    }

    /** Packs a section key and cell index into one long. */
    static long packCell(long key, int idx) {
        // idx takes the low 12 bits, 0 to 4095.
        return key << 12 | idx;
    }

    /**
     * Computes this step's flows into the flow buffer and gathers wakes, missing
     * neighbors, washes, touches, soaks and reservoir merges.
     */
    void computeFlows(int step, double leafExtraction, int seaLevel) {
        this.seaLevel = seaLevel;

        flowCount = 0;
        pending = false;
        wakes.clear();
        missing.clear();
        wakeSections.clear();
        washes.clear();

        touches.clear();
        soaks.clear();
        merges.clear();

        for (int idx = 0; idx < 4096; idx++) {
            int cellMass = mass[idx];

            // An empty cell only runs its pending drain check, which clears the flag so it runs
            // once per drying.
            if (cellMass == 0) {
                if (flags[idx] != 0) {
                    checkDrained(idx);
                }

                continue;
            }

            byte blockType = terrain[idx];
            // Mass in cells that cannot hold water never flows from here.
            if (!holds(blockType)) continue;
            if (blockType == WASHABLE && cellMass > 512) washes.add(idx);

            flowCell(idx, cellMass, step, leafExtraction);
        }
    }

    /** Leaf dripping, then flow down, to the four sides and up when overfull. */
    private void flowCell(int idx, int cellMass, int step, double leafExtraction) {
        int remaining = cellMass;

        // Only a cell below 1016 with water standing above it drips, at most 64. The drain flag
        // removes that amount rather than moving it into the cell below.
        if (terrain[idx] == POROUS && cellMass < 1016 && leafExtraction > 0
                && isDrippedOn(idx) && random(step, idx) < leafExtraction) {
            int amount = Math.min(remaining, 64);
            addFlow(idx, 0, amount, true);
            remaining -= amount;

            if (remaining == 0) return;
        }

        WaterSection ns = neighborSection(idx, 0);
        int ni = neighborIndex(idx, 0);
        int code = codeOf(ns, ni);

        // Waterlogged cells pass no water vertically, in either direction.
        if (code == WATERLOGGABLE || terrain[idx] == WATERLOGGABLE) code = SOLID;

        if (holds(code)) {
            int neighborMass = ns.mass[ni];
            // The lower cell receives whatever Water.stableBelow gives it of the pair's total,
            // beyond what it already holds. The amount is halved when both cells are full.
            int amount = Water.stableBelow(remaining + neighborMass) - neighborMass;

            if (neighborMass >= Water.FULL && remaining >= Water.FULL) {
                amount /= 2;
            }

            if (amount > 0) {
                // Never more than the cell holds.
                amount = Math.min(amount, remaining);
                addFlow(idx, 0, amount, false);
                remaining -= amount;
            }
        } else if (code == RESERVOIR && sy * 16 + (idx >> 8) < seaLevel) {
            // Below sea level a reservoir keeps the cell above it at a full block
            if (remaining > Water.FULL) {
                // Above sea level, this branch is skipped and the next one drains the whole cell
                // instead.
                addFlow(idx, 0, remaining - Water.FULL, true);
                remaining = Water.FULL;
            } else if (remaining < 1016) {
                // A cell at 900 gains min(256, 124) = 124.
                addSource(idx, Math.min(RESERVOIR_FLOW, Water.FULL - remaining));
            }

            merges.add(idx);
        } else if (code == SINK || code == RESERVOIR) {
            // Sinks and reservoirs take everything
            addFlow(idx, 0, remaining, true);
            // Nothing is left for the sides or the top.
            return;
        } else if (code == SPONGE || code == DRAIN) {
            remaining -= soak(idx, 0, Math.min(remaining, SPONGE_RATE));
        } else if (code >= SETTLED) {
            // Settled water below with room left: wake it
            if (code - SETTLED < Water.LEVELS) wake(ns, ni);
        } else {
            if (code == SOLID_REACTIVE) touches.add(packCell(ns.key, ni));
            // Only MISSING, PENDING and WAKING are recorded; other codes simply stop the flow.
            blocked(code, 0);
        }

        if (remaining == 0) return;

        // Side amounts scale with rate / 5000, taken from the code below the cell. With rate 1000,
        // a difference of 500 sends 100.
        int rate = Water.flowRate(code);

        ns = neighborSection(idx, 1);
        ni = neighborIndex(idx, 1);
        int upCode = codeOf(ns, ni);

        if (upCode == WATERLOGGABLE || terrain[idx] == WATERLOGGABLE) upCode = SOLID;
        if (upCode >= SETTLED) {
            // Uses the mass from before this step's flows, not remaining.
            if (cellMass < 1016) wake(ns, ni);
        }
        if (upCode == RESERVOIR && cellMass < 1016) {
            addSource(idx, Math.min(Water.FULL - cellMass, RESERVOIR_FLOW));
        }

        int base = remaining;
        // + binds before &, so this is (idx + step) & 3.
        int start = idx + step & 3; // rotates with the step so no side is favoured
        int options = 0;
        int sent = 0;

        for (int i = 0; i < 4; i++) {
            int dir = 2 + (start + i & 3);
            ns = neighborSection(idx, dir);
            ni = neighborIndex(idx, dir);
            code = codeOf(ns, ni);

            if (blocksSide(terrain[idx], dir) || blocksSide(code, dir ^ 1)) code = SOLID;

            // A porous neighbor counts as open only when it is already wet or this cell is at
            // least 1016.
            if (!isOpen(code) && !(code == POROUS && (ns.mass[ni] > 0 || remaining >= 1016))) {
                if (code == SINK) {
                    if (remaining > 8) {
                        int amount = remaining * rate / 5000;
                        addFlow(idx, dir, amount, true);
                        sent += amount;
                    }
                } else if (code == RESERVOIR) {
                    if (remaining < 1016) {
                        addSource(idx, Math.min(RESERVOIR_FLOW, Water.FULL - remaining));
                    }

                    merges.add(idx);
                } else if (code == SPONGE || code == DRAIN) {
                    // A quarter of remaining, at least 1, at most SPONGE_RATE, and never more than
                    // what is not yet sent. With 100 remaining and nothing sent, 25 is soaked.
                    int amount = Math.min(Math.min(SPONGE_RATE, Math.max(1, remaining / 4)), remaining - sent);
                    if (amount > 0) sent += soak(idx, dir, amount);
                } else if (code >= SETTLED) {
                    int settledMass = (code - SETTLED) * Water.UNIT;
                    // Settled neighbors are woken only when the levels differ by more than one
                    // step of 128.
                    if (Math.abs(remaining - settledMass) > Water.WAKE_DIFF) wake(ns, ni);
                } else {
                    if (code == SOLID_REACTIVE) touches.add(packCell(ns.key, ni));
                    blocked(code, dir);
                }

                continue;
            }

            int neighborMass = ns.mass[ni];
            // A dormant neighbor standing higher must wake to flow in
            if (ns.dormant && neighborMass - remaining > Water.SPREAD_DIFF) wakeSections.add(ns.key);

            // A dry side gets nothing yet; it waits for the spread below.
            if (neighborMass == 0) {
                options |= 1 << dir;
            } else if (neighborMass >= Water.FULL && remaining - neighborMass > 1) {
                // Against a full neighbor even small differences flow
                int amount = Math.max(1, (remaining - neighborMass) / 5);
                addFlow(idx, dir, amount, false);
                sent += amount;
            } else if (remaining - neighborMass > Water.SPREAD_DIFF) {
                int amount = (remaining - neighborMass) * rate / 5000;
                addFlow(idx, dir, amount, false);
                sent += amount;
            }
        }

        remaining -= sent;

        // Spread to dry neighbors, keeping 128 behind
        int filledDirs = 0;

        // base is the mass before side flows. With 600 remaining and amount 128, the budget of 472
        // feeds three dry sides and keeps 216.
        if (options != 0 && remaining > 128) {
            int amount = Math.max(base * rate / 5000, 128);
            int budget = remaining - 128;

            for (int v = 0; v < 4 && budget >= amount; v++) {
                int dir = 2 + (start + v & 3);

                if ((options & 1 << dir) != 0) {
                    addFlow(idx, dir, amount, false);
                    filledDirs |= 1 << dir;
                    budget -= amount;
                    remaining -= amount;
                }
            }
        }

        // Dry neighbors over a drop still take a trickle
        for (int v = 0; v < 4 && remaining > 0; v++) {
            int dir = 2 + (start + v & 3);
            if ((options & ~filledDirs & 1 << dir) == 0) continue;

            ns = neighborSection(idx, dir);
            ni = neighborIndex(idx, dir);
            if (!isDrop(ns, ni)) continue;

            int amount = Math.min(remaining, Math.max(base * rate / 5000, 8));
            addFlow(idx, dir, amount, false);
            remaining -= amount;
        }

        // Sponges and drains above soak too; otherwise an overfull cell pushes up
        if (upCode == SPONGE || upCode == DRAIN) {
            if (remaining > 0) remaining -= soak(idx, 1, Math.min(remaining, SPONGE_RATE));
        } else if (isOpen(upCode) && remaining > Water.FULL) {
            ns = neighborSection(idx, 1);
            ni = neighborIndex(idx, 1);
            // Only the share above what Water.stableBelow leaves this cell moves up, halved
            // against a full cell above.
            int amount = remaining - Water.stableBelow(remaining + ns.mass[ni]);

            if (ns.mass[ni] >= Water.FULL) {
                amount /= 2;
            }

            if (amount > 0) addFlow(idx, 1, Math.min(amount, remaining), false);
        } else if (upCode < 0) blocked(upCode, 1);
    }

    /** Whether the cell below a side neighbor can take water falling off the edge. */
    private boolean isDrop(WaterSection ns, int ni) {
        WaterSection below;
        if (!crosses(ni, 0)) {
            below = ns;
        } else if (ns == this) {
            below = neighbors[0];
        } else {
            // The cell below a neighbor in another section lies diagonally, beyond reach through
            // neighbors, so it never counts as a drop.
            return false;
        }

        int bi = neighborIndex(ni, 0);
        int code = codeOf(below, bi);

        if (code == SINK || code == RESERVOIR) return true;
        if (code == WATERLOGGABLE) return false;
        if (holds(code)) return below.mass[bi] < 1016;
        // Settled water below the top level still has room.
        return code >= SETTLED && code - SETTLED < Water.LEVELS;
    }

    /** A cell ran dry: clear its flag, draw from reservoirs beside it and wake water that may flow in. */
    private void checkDrained(int idx) {
        // The flag is cleared before any other test, so a cell that cannot hold water also leaves
        // the drained count.
        flags[idx] = 0;
        drained--;

        if (!holds(terrain[idx])) return;

        // Starts at 1: water below never flows up into a dry cell.
        for (int dir = 1; dir <= 5; dir++) {
            WaterSection ns = neighborSection(idx, dir);
            int ni = neighborIndex(idx, dir);
            int ncode = codeOf(ns, ni);

            // Doors block their side faces
            if (dir >= 2 && (blocksSide(terrain[idx], dir) || blocksSide(ncode, dir ^ 1))) continue;

            if (ncode == RESERVOIR) {
                addSource(idx, RESERVOIR_FLOW);
            } else if (ncode >= SETTLED && (dir == 1 && terrain[idx] != WATERLOGGABLE || ncode - SETTLED >= 2)) {
                wake(ns, ni);
            } else if (ns != null && ns.dormant && ns.mass[ni] > 0) {
                wakeSections.add(ns.key);
            }
        }
    }

    /** Pure per-cell coin flip: reproducible by construction, no stream state to track. */
    private double random(int step, int idx) {
        // Mixes key, idx and step, so the same cell and step always give the same value. The top
        // 53 bits scale to a double in [0, 1).
        long hash = key * 0x9E3779B97F4A7C15L + idx * 0xC2B2AE3D27D4EB4FL + step * 0x165667B19E3779F9L;
        hash ^= hash >>> 33;
        hash *= 0xFF51AFD7ED558CCDL;
        hash ^= hash >>> 33;
        hash *= 0xC4CEB9FE1A85EC53L;
        hash ^= hash >>> 33;
        return (hash >>> 11) * 0x1.0p-53;
    }

    private void blocked(int code, int dir) {
        if (code == MISSING) {
            pending = true;
            // Requests the missing neighbor by key. FROZEN falls through unrecorded, since it is a
            // boundary.
            missing.add(neighborKey(dir));
        } else if (code == PENDING || code == WAKING) {
            // Neighbor not ready yet: recheck later
            pending = true;
        }
    }

    private void wake(WaterSection s, int idx) {
        wakes.add(packCell(s.key, idx));
        pending = true;
    }

    private void addFlow(int idx, int dir, int amount, boolean drain) {
        if (flowCount + 2 > flowBuf.length) flowBuf = Arrays.copyOf(flowBuf, flowBuf.length * 2);

        // idx is at most 4095, so it fits above bit 5; dir takes bits 0-2 beside the two flag
        // bits.
        flowBuf[flowCount++] = idx << 5 | (drain ? FLOW_DRAIN : 0) | dir;
        flowBuf[flowCount++] = amount;
    }

    /**
     * Drains the amount from the cell into the sponge or drain beside it and
     * records the soaking cell and the amount in soaks.
     */
    private int soak(int idx, int dir, int amount) {
        addFlow(idx, dir, amount, true);
        soaks.add(packCell(neighborSection(idx, dir).key, neighborIndex(idx, dir)));
        // soaks always grows by two entries per soak.
        soaks.add((long) idx << 32 | amount);
        return amount;
    }

    private void addSource(int idx, int amount) {
        // Zero and negative amounts are dropped, so callers need not check for a full cell.
        if (amount <= 0) return;

        if (flowCount + 2 > flowBuf.length) flowBuf = Arrays.copyOf(flowBuf, flowBuf.length * 2);

        flowBuf[flowCount++] = idx << 5 | FLOW_SOURCE;
        flowBuf[flowCount++] = amount;
    }

    /** Applies the buffered flows, including those into neighbor sections. */
    void applyFlows() {
        for (int i = 0; i < flowCount; i += 2) {
            int packed = flowBuf[i];
            int value = flowBuf[i + 1];
            int idx = packed >> 5;
            int dir = packed & 7;

            if ((packed & FLOW_SOURCE) != 0) {
                addMass(idx, value);
                noteFlow(value);
            } else if ((packed & FLOW_DRAIN) != 0) {
                removeMass(idx, value);
                noteFlow(value);
            } else {
                WaterSection t = neighborSection(idx, dir);
                int ti = neighborIndex(idx, dir);
                // A move of 16 or less between two cells that stay full is noted as at most 2, so
                // jitter between full cells does not raise maxFlow.
                int speed = mass[idx] - value >= Water.FULL && t.mass[ti] >= Water.FULL && value <= Water.QUIET_PRESSURE_FLOW
                        ? Math.min(value, Water.QUIET_FLOW) : value;
                removeMass(idx, value);
                noteFlow(speed);
                // The target may be another section; it is changed directly here, and noteFlow
                // wakes it.
                t.addMass(ti, value);
                t.noteFlow(speed);

                // Track net vertical flow and net exchange with other sections for drift detection
                if (dir == 1 || dir == 0) {
                    // Upward is positive, and both sections involved record it. Side flows within
                    // one section are not counted.
                    int lift = dir == 1 ? value : -value;
                    lifted += lift;
                    if (t != this) t.lifted += lift;
                } else if (t != this) {
                    exchanged -= value;
                    t.exchanged += value;
                }
            }
        }
        // Reset so the same flows cannot be applied twice.
        flowCount = 0;
    }

    /** Resets the drift gauge. */
    void startQuiet() {
        lifted = 0;
        exchanged = 0;
    }

    /** Whether net flow since startQuiet exceeded 64 either way. */
    boolean drifted() {
        return Math.abs(lifted) > Water.SETTLE_DRIFT || Math.abs(exchanged) > Water.SETTLE_DRIFT;
    }

    private void noteFlow(int amount) {
        // Any flow, even into a section that was settling, ends its dormancy.
        wakeUp();
        if (amount > maxFlow) maxFlow = amount;
        dirtyNet = true;
    }
}
