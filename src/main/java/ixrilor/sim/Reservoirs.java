package ixrilor.sim;

import ixrilor.block.IxrilorWater;
import ixrilor.handlers.ForgeConfigHandler;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;

/**
 * Decides whether water counts as part of a reservoir: either by its biome alone, or by following the connected water up
 * to its surface and across it, looking for a reservoir biome. Answers are remembered per world for a while.
 */
public final class Reservoirs {
    // surface columns that must have been searched, once a reservoir biome has been seen, for the water to be a reservoir
    private static final int MIN_SURFACE = 128;
    // the most water cells taken while looking for the surface
    private static final int MAX_DEPTH_SEARCH = 4096;
    // how far below sea level water can still count as surface
    private static final int MAX_LOWERED = 8;
    // how far the surface search steps down into a neighbouring column
    private static final int MAX_STEP_DOWN = 2;
    // the most surface columns searched before giving up
    private static final int MAX_SURFACE_SEARCH = 65536;
    // how long an answer is remembered
    private static final long REMEMBER_TICKS = 2400;
    // how soon an answer from a search that was cut short is looked up again
    private static final long RECHECK_TICKS = 200;
    // the most answers kept per world before old ones are dropped
    private static final int MAX_REMEMBERED = 1 << 20;
    // how far, in chunks, around a changed block remembered answers are dropped
    private static final int CHANGE_RADIUS = 2;
    // no position found
    private static final long NONE = Long.MIN_VALUE;

    /**
     * values() returns a new array on each call, so one copy is kept for the search loops.
     */
    private static final EnumFacing[] FACINGS = EnumFacing.values();

    private static final Map<World, Memory> REMEMBERED = new WeakHashMap<>();

    // parsed lazily from the config, cleared on reload
    private static volatile Set<Biome> biomes;

    // counted up on every reload so remembered answers are dropped
    private static volatile int generation;

    private Reservoirs() {
    }

    /**
     * Dropping the set makes the next lookup read the config again. The new generation makes every
     * world's memory clear itself the next time it is used.
     */
    public static void reload() {
        biomes = null;
        generation++;
    }

    /**
     * The set is parsed on the first call after a reload and kept until the next one.
     */
    public static boolean isReservoirBiome(Biome biome) {
        Set<Biome> parsed = biomes;
        if (parsed == null) {
            biomes = parsed = BiomeList.parse("Reservoir Biomes", ForgeConfigHandler.server.reservoirBiomes);
        }
        return parsed.contains(biome);
    }

    private static Memory memory(World world) {
        // held weakly so unloaded worlds can be collected
        Memory memory = REMEMBERED.computeIfAbsent(world, w -> new Memory());
        // Answers and change marks from an older generation are dropped here, so nothing decided
        // under an earlier config survives.
        int current = generation;
        if (memory.generation != current) {
            memory.answers.clear();
            memory.changes.clear();
            memory.generation = current;
        }
        return memory;
    }

    /**
     * Whether the water at the given position belongs to a reservoir, by biome alone or by searching the connected water.
     */
    public static boolean isReservoir(World world, BlockPos pos) {
        if (!ForgeConfigHandler.server.searchWaterBodies) {
            return isReservoirBiome(world.func_180494_b(pos));
        }
        Memory memory = memory(world);
        long now = world.func_82737_E();
        // A result that is not negative is a live answer, with the answer in its low bit. -1 means
        // search again.
        long known = memory.known(pos.func_177986_g(), now);
        if (known >= 0) {
            return (known & 1) != 0;
        }
        // The search remembers its answer for the positions it reached, or only for the start when
        // it ran into unloaded chunks.
        return new Search(world, memory, now).run(pos);
    }

    /**
     * Explains how the answer for one position comes about.
     */
    public static String describe(World world, BlockPos pos) {
        if (!ForgeConfigHandler.server.searchWaterBodies) {
            Biome biome = world.func_180494_b(pos);
            return String.format(
                "endless %s, by biome alone (connected water bodies are not searched), biome %s is %sa reservoir biome",
                isReservoirBiome(biome) ? "yes" : "no", biome.getRegistryName(), isReservoirBiome(biome) ? "" : "not ");
        }
        // The remembered answer is only read here, to show it beside a fresh search.
        long known = memory(world).known(pos.func_177986_g(), world.func_82737_E());
        String cached = known >= 0 ? (known & 1) != 0 ? "yes" : "no" : "not looked up";
        // A memory of its own keeps this search from using remembered answers or adding to them.
        Search search = new Search(world, new Memory(), world.func_82737_E());
        boolean reservoir = search.search(pos);
        String surface = search.surfaceFound == NONE ? "none" : "y" + BlockPos.func_177969_a(search.surfaceFound).func_177956_o();
        // the top of the water column above the position
        BlockPos top = pos;
        // This stops one below sea level, the same ceiling the search uses.
        while (top.func_177956_o() < world.func_181545_F() - 1 && IxrilorWater.isWater(world.func_180495_p(top.func_177984_a()))) {
            top = top.func_177984_a();
        }
        String details = String.format(", sea level %d, water top y%d, above it %s with sky light %d", world.func_181545_F(),
            top.func_177956_o(), world.func_180495_p(top.func_177984_a()).func_177230_c().getRegistryName(),
            world.func_175642_b(EnumSkyBlock.SKY, top.func_177984_a()));
        return String.format("endless %s (remembered %s), surface %s, %d surface columns searched, reservoir biome %s%s",
            reservoir ? "yes" : "no", cached, surface, search.columnsSearched, search.biomeFound ? "found" : "not found",
            (search.unloaded ? ", ran into unloaded chunks" : "") + (search.tooDeep ? ", gave up looking for the surface" : ""))
            + details;
    }

    /**
     * Drops remembered answers near a block below sea level that turned into or out of water, unless the other state is
     * air or ice.
     */
    public static void blockChanged(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
        // The search never goes higher than one below sea level, so changes at or above it cannot
        // matter.
        if (pos.func_177956_o() >= world.func_181545_F()) {
            return;
        }
        // Only a change between water and something else can join or split a body of water.
        if (IxrilorWater.isWater(oldState) == IxrilorWater.isWater(newState)) {
            return;
        }
        // air and ice are not counted as a change
        IBlockState other = IxrilorWater.isWater(oldState) ? newState : oldState;
        Material material = other.func_185904_a();
        if (material == Material.field_151579_a || material == Material.field_151588_w || material == Material.field_151598_x) {
            return;
        }
        // get rather than memory(): a world that has remembered nothing needs no change marks, and
        // none are created for it.
        Memory memory = REMEMBERED.get(world);
        if (memory != null) {
            // Shifting by 4 gives the chunk, e.g. x -1 is in chunk -1 and x 16 in chunk 1.
            memory.changed(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4, world.func_82737_E());
        }
    }

    /**
     * The answers remembered for one world.
     */
    private static final class Memory {
        /**
         * Packed positions mapped to the tick of the search shifted left by one, with the answer in the low bit.
         */
        private final Long2LongOpenHashMap answers = new Long2LongOpenHashMap();
        /**
         * The tick each chunk last saw a change near it.
         */
        private final Long2LongOpenHashMap changes = new Long2LongOpenHashMap();
        /**
         * This starts at the current generation so a new memory is not cleared on its first use.
         */
        private int generation = Reservoirs.generation;

        Memory() {
            // -1 marks a missing answer. Stored answers are tick << 1 | answer and are never
            // negative while the tick is not.
            this.answers.defaultReturnValue(-1);
            // A chunk with no change reads as the lowest tick, older than any answer.
            this.changes.defaultReturnValue(Long.MIN_VALUE);
        }

        // the answer remembered for a position, or -1 if it has been forgotten, expired or seen to have changed
        long known(long pos, long now) {
            long known = this.answers.get(pos);
            if (known < 0) {
                return -1;
            }
            // The tick sits above the answer bit, e.g. 20001 is tick 10000 with the answer yes.
            long tick = known >> 1;
            // An answer searched at tick 10000 is last used at 12399.
            if (now - tick >= REMEMBER_TICKS) {
                return -1;
            }
            // x is held in the top 26 bits and z in the low 26, both signed, as pack writes them.
            // Shifting by 4 more gives the chunk.
            int cx = (int) (pos >> 38) >> 4;
            int cz = (int) (pos << 38 >> 38) >> 4;
            // A change in the same tick as the search voids the answer as well.
            return tick <= changes.get(ChunkPos.func_77272_a(cx, cz)) ? -1 : known;
        }

        boolean isKnownReservoir(long pos, long now) {
            long known = known(pos, now);
            return known >= 0 && (known & 1) != 0;
        }

        /**
         * Expired answers go first. If that does not make room, everything is dropped, so the map
         * stays within MAX_REMEMBERED unless a single batch is larger.
         */
        void remember(LongArrayList positions, long value, long now) {
            if (this.answers.size() + positions.size() > MAX_REMEMBERED) {
                forgetOld(this.answers, 1, now);
            }
            if (this.answers.size() + positions.size() > MAX_REMEMBERED) {
                // still too full, so start over
                this.answers.clear();
            }
            for (int i = 0; i < positions.size(); i++) {
                // A position that is already remembered takes the newer value.
                this.answers.put(positions.getLong(i), value);
            }
        }

        void changed(int cx, int cz, long now) {
            // This is kept near 4096 chunks by dropping marks older than REMEMBER_TICKS. Such a
            // mark is older than every live answer and so can no longer void any of them.
            if (this.changes.size() > MAX_REMEMBERED / 256) {
                forgetOld(this.changes, 0, now);
            }
            // This marks the 5 by 5 chunks around the change, which voids answers up to two chunks
            // away.
            for (int dx = -CHANGE_RADIUS; dx <= CHANGE_RADIUS; dx++) {
                for (int dz = -CHANGE_RADIUS; dz <= CHANGE_RADIUS; dz++) {
                    this.changes.put(ChunkPos.func_77272_a(cx + dx, cz + dz), now);
                }
            }
        }

        /**
         * A shift of 1 reads the tick out of an answer. A shift of 0 reads a change mark as it is.
         */
        private static void forgetOld(Long2LongOpenHashMap map, int shift, long now) {
            ObjectIterator<Long2LongMap.Entry> iterator = map.long2LongEntrySet().fastIterator();
            while (iterator.hasNext()) {
                if (now - (iterator.next().getLongValue() >> shift) >= REMEMBER_TICKS) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A search of one body of water, up to its surface and across it from there.
     */
    private static final class Search {
        private final World world;
        private final Memory remembered;
        private final long now;
        private final int surfaceY;

        // every water position the search reached, remembered with the answer
        private final LongArrayList seen = new LongArrayList(256);

        // every visited position as one bit per block, grouped in 16x16x16 sections
        private final Long2ObjectOpenHashMap<long[]> visited = new Long2ObjectOpenHashMap<>();
        /**
         * This is the last section looked up, so runs of cells in one section skip the map.
         */
        private long visitedKey = Long.MIN_VALUE;
        private long[] visitedBits;

        private final BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        private Chunk chunk;
        /**
         * Integer.MIN_VALUE matches no chunk coordinate, so the first call always fetches a chunk.
         */
        private int chunkX = Integer.MIN_VALUE;
        private int chunkZ = Integer.MIN_VALUE;

        // the search hit a limit or unloaded chunks, so its answer is kept for a shorter time
        private boolean cutShort;
        private boolean tooDeep;
        private boolean unloaded;

        // what the search found, kept for describe
        private long surfaceFound = NONE;
        private int columnsSearched;
        private boolean biomeFound;

        Search(World world, Memory remembered, long now) {
            this.world = world;
            this.remembered = remembered;
            this.now = now;
            // This is the highest height the search reads: one below sea level.
            this.surfaceY = world.func_181545_F() - 1;
        }

        boolean run(BlockPos pos) {
            boolean reservoir = search(pos);
            // gave up looking for the surface: the reached water is not a reservoir for a short time
            if (!reservoir && this.tooDeep && !this.unloaded) {
                // The tick is set back so the "no" expires RECHECK_TICKS later. At tick 10000 it
                // is stored as tick 7800 and expires at 10200. Before tick 2200 the value is
                // negative and reads as not remembered.
                this.remembered.remember(this.seen, this.now - REMEMBER_TICKS + RECHECK_TICKS << 1, this.now);
                return false;
            }
            // cut short otherwise: only the start position gets a short-lived answer
            if (!reservoir && this.cutShort) {
                // Positions reached before the unloaded chunks are left out, so they are searched
                // again next time.
                LongArrayList start = new LongArrayList();
                start.add(pos.func_177986_g());
                this.remembered.remember(start, this.now - REMEMBER_TICKS + RECHECK_TICKS << 1, this.now);
                return false;
            }
            // A yes is kept in full even when the search was cut short.
            this.remembered.remember(this.seen, this.now << 1 | (reservoir ? 1 : 0), this.now);
            return reservoir;
        }

        private boolean search(BlockPos pos) {
            int x = pos.func_177958_n();
            int z = pos.func_177952_p();
            // Marking the start first keeps the water search from taking it again and puts it
            // among the remembered positions.
            visit(pos.func_177986_g());
            // read up the column to the top of the water
            long surface = NONE;
            int top = pos.func_177956_o();
            // top never goes above surfaceY.
            for (; top < this.surfaceY; top++) {
                long above = pack(x, top + 1, z);
                if (this.remembered.isKnownReservoir(above, this.now)) {
                    // already known to be part of a reservoir
                    return true;
                }
                if (!isWater(x, top + 1, z)) {
                    break;
                }
                // Remembered with the answer but not marked visited, so the water search below can
                // still branch off from the column.
                this.seen.add(above);
            }
            // Only the top of the column is tested. Water below it has water above and so is never
            // surface unless it is at surfaceY.
            if (isSurface(x, top, z)) {
                surface = pack(x, top, z);
            }
            if (surface == NONE) {
                // the column does not reach the surface, so search through the water for it
                surface = findSurface(pos.func_177986_g());
            }
            this.surfaceFound = surface;
            // With no surface there is no reservoir, whatever the biome.
            return surface != NONE && searchSurface(surface);
        }

        /**
         * The last chunk is kept, null included, so repeated reads in one chunk skip the provider.
         */
        private Chunk chunk(int x, int z) {
            int cx = x >> 4;
            int cz = z >> 4;
            if (cx != this.chunkX || cz != this.chunkZ) {
                this.chunkX = cx;
                this.chunkZ = cz;
                this.chunk = this.world.func_72863_F().func_186026_b(cx, cz);
            }
            return this.chunk;
        }

        private boolean isWater(int x, int y, int z) {
            Chunk chunk = chunk(x, z);
            // A null chunk, as from an unloaded one, counts as no water.
            return chunk != null && IxrilorWater.isWater(chunk.func_186032_a(x, y, z));
        }

        private boolean isSurface(int x, int y, int z) {
            // Water at one below sea level always counts as surface.
            if (y == this.surfaceY) {
                return true;
            }
            // With sea level 63 the lowest surface accepted is y 54.
            if (y < this.surfaceY - MAX_LOWERED) {
                // too far below sea level
                return false;
            }
            Chunk chunk = chunk(x, z);
            // Water on top means this is not the top of the body.
            if (chunk == null || IxrilorWater.isWater(chunk.func_186032_a(x, y + 1, z))) {
                return false;
            }
            // open above: near the height map with nothing solid on top, or under the sky
            return chunk.func_76611_b(x & 15, z & 15) <= y + 2 && !chunk.func_186032_a(x, y + 1, z).func_185904_a().func_76230_c()
                || IxrilorWater.isUnderSky(this.world, this.cell.func_181079_c(x, y + 1, z));
        }

        /**
         * 26 bits of x at bit 38, 12 bits of y at bit 26 and 26 bits of z at bit 0. This must
         * match the BlockPos packing used for the start, since both kinds of key meet in one
         * memory.
         */
        private static long pack(int x, int y, int z) {
            return ((long) x & (1 << 26) - 1) << 38 | ((long) y & (1 << 12) - 1) << 26 | (long) z & (1 << 26) - 1;
        }

        private static int unpackX(long pos) {
            return (int) (pos >> 38);
        }

        private static int unpackY(long pos) {
            // y's 12 bits are moved to the top, then shifted back down with their sign.
            return (int) (pos << 26 >> 52);
        }

        private static int unpackZ(long pos) {
            // The arithmetic shift restores the sign, so a z of -1, stored as 26 one bits, comes
            // back as -1.
            return (int) (pos << 38 >> 38);
        }

        /**
         * Searches the connected water, always taking a cell from the highest level that still has any, until a surface
         * cell is found or too many cells have been taken.
         */
        private long findSurface(long start) {
            // There is one stack per height. water() keeps every pushed height within 0..surfaceY,
            // which is this array's range.
            LongArrayList[] levels = new LongArrayList[this.surfaceY + 1];
            int top = unpackY(start);
            levels[top] = new LongArrayList();
            levels[top].add(start);
            int searched = 0;
            // When every level is empty the result is no surface, which does not mark the search
            // as cut short.
            while (top >= 0) {
                LongArrayList level = levels[top];
                if (level == null || level.isEmpty()) {
                    top--;
                    continue;
                }
                // At most MAX_DEPTH_SEARCH cells are taken before giving up.
                if (++searched > MAX_DEPTH_SEARCH) {
                    this.cutShort = true;
                    this.tooDeep = true;
                    return NONE;
                }
                // Taking from the end makes each level a stack.
                long pos = level.removeLong(level.size() - 1);
                int x = unpackX(pos);
                int y = unpackY(pos);
                int z = unpackZ(pos);
                for (EnumFacing facing : FACINGS) {
                    int nx = x + facing.func_82601_c();
                    int ny = y + facing.func_96559_d();
                    int nz = z + facing.func_82599_e();
                    long next = water(nx, ny, nz);
                    if (next == NONE) {
                        continue;
                    }
                    // The first surface neighbour is returned at once, before the rest are pushed.
                    if (isSurface(nx, ny, nz)) {
                        return next;
                    }
                    if (levels[ny] == null) {
                        levels[ny] = new LongArrayList();
                    }
                    levels[ny].add(next);
                    // A neighbour above moves the search up to its level next.
                    top = Math.max(top, ny);
                }
            }
            return NONE;
        }

        /**
         * Searches the surface column by column from the start, breadth first, and reports whether enough of it is found
         * once a reservoir biome has been seen on it.
         */
        private boolean searchSurface(long start) {
            LongArrayList queue = new LongArrayList(256);
            // Each column is taken once, whatever height its water is at.
            LongOpenHashSet columns = new LongOpenHashSet(512);
            columns.add(column(unpackX(start), unpackZ(start)));
            visit(start);
            queue.add(start);
            boolean biome = false;
            // The queue grows while it is read in order, which makes the search breadth first.
            for (int i = 0; i < queue.size(); i++) {
                long pos = queue.getLong(i);
                if (this.remembered.isKnownReservoir(pos, this.now)) {
                    // it reached somewhere already known to be a reservoir
                    return true;
                }
                int x = unpackX(pos);
                int y = unpackY(pos);
                int z = unpackZ(pos);
                // The biome is only looked up until one reservoir biome has been seen.
                if (!biome) {
                    Chunk chunk = chunk(x, z);
                    biome = chunk != null
                        && isReservoirBiome(chunk.func_177411_a(this.cell.func_181079_c(x, y, z), this.world.func_72959_q()));
                }
                this.columnsSearched = queue.size();
                this.biomeFound = biome;
                // The queue size counts columns found, including those not yet taken. With a
                // reservoir biome at the start, the answer is yes once 128 columns are queued.
                if (biome && queue.size() >= MIN_SURFACE) {
                    return true;
                }
                // This "no" does not mark the search as cut short, so it is remembered for the
                // full time.
                if (queue.size() >= MAX_SURFACE_SEARCH) {
                    return false;
                }
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    int nx = x + facing.func_82601_c();
                    int nz = z + facing.func_82599_e();
                    // A column is claimed before it is checked, so one that gives no water from
                    // here is not tried again from another neighbour.
                    if (!columns.add(column(nx, nz))) {
                        continue;
                    }
                    // Starting from the current height lets the search follow steps in the water
                    // level.
                    long next = topBeside(nx, y, nz);
                    if (next != NONE) {
                        visit(next);
                        queue.add(next);
                    }
                }
            }
            return false;
        }

        /**
         * The top of the water in a neighbouring column at about the given height, stepping down at most
         * {@link #MAX_STEP_DOWN} blocks through blocks that do not block movement, or none.
         */
        private long topBeside(int x, int y, int z) {
            Chunk chunk = chunk(x, z);
            // An unloaded neighbour cuts the search short instead of counting as dry.
            if (chunk == null) {
                this.cutShort = true;
                this.unloaded = true;
                return NONE;
            }
            if (IxrilorWater.isWater(chunk.func_186032_a(x, y, z))) {
                // Water beside the column climbs to its own top, capped at one below sea level.
                while (y < this.surfaceY && IxrilorWater.isWater(chunk.func_186032_a(x, y + 1, z))) {
                    y++;
                }
                return pack(x, y, z);
            }
            int down = 0;
            // From y 60, with nothing solid at 60 or 59, water at 59 or 58 is found. Anything
            // lower is not.
            while (down < MAX_STEP_DOWN && y > 0) {
                if (chunk.func_186032_a(x, y, z).func_185904_a().func_76230_c()) {
                    // blocked by something solid
                    return NONE;
                }
                y--;
                if (IxrilorWater.isWater(chunk.func_186032_a(x, y, z))) {
                    // too far below sea level to count
                    return y < this.surfaceY - MAX_LOWERED ? NONE : pack(x, y, z);
                }
                down++;
            }
            return NONE;
        }

        private static long column(int x, int z) {
            // z is masked to 32 bits so a negative z does not spill into the half that holds x.
            return (long) x << 32 | z & 0xFFFFFFFFL;
        }

        // the packed position if it is water not visited before, otherwise none
        private long water(int x, int y, int z) {
            if (y < 0 || y > this.surfaceY) {
                return NONE;
            }
            // The mark is set before the chunk and block are read, so dry or unloaded cells are
            // also tried only once.
            if (!markVisited(x, y, z)) {
                return NONE;
            }
            long next = pack(x, y, z);
            Chunk chunk = chunk(x, z);
            if (chunk == null) {
                this.cutShort = true;
                this.unloaded = true;
                return NONE;
            }
            if (!IxrilorWater.isWater(chunk.func_186032_a(x, y, z))) {
                return NONE;
            }
            // seen collects what gets remembered with the answer. Dry cells are never added here.
            this.seen.add(next);
            return next;
        }

        private void visit(long pos) {
            // A position is added to seen only the first time it is marked.
            if (markVisited(unpackX(pos), unpackY(pos), unpackZ(pos))) {
                this.seen.add(pos);
            }
        }

        // marks a block as visited, returning false if it already was
        private boolean markVisited(int x, int y, int z) {
            long section = Water.sectionKey(x >> 4, y >> 4, z >> 4);
            long[] bits = this.visitedBits;
            if (section != this.visitedKey) {
                bits = this.visited.get(section);
                if (bits == null) {
                    // 64 longs give 4096 bits, one for each block of a 16x16x16 section.
                    this.visited.put(section, bits = new long[64]);
                }
                this.visitedKey = section;
                this.visitedBits = bits;
            }
            int i = Water.cellIndex(x & 15, y & 15, z & 15);
            // The low 6 bits of the index pick the bit and the rest pick the long, e.g. index 70
            // is bit 6 of long 1.
            long mask = 1L << (i & 63);
            if ((bits[i >> 6] & mask) != 0) {
                return false;
            }
            bits[i >> 6] |= mask;
            return true;
        }
    }
}
