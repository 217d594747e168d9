package ixrilor.block;

import ixrilor.compat.FluidloggedCompat;
import ixrilor.handlers.ForgeConfigHandler;
import ixrilor.sim.Reservoirs;
import ixrilor.sim.SimulatedWater;
import ixrilor.sim.Terrain;
import ixrilor.sim.Water;

import javax.annotation.Nullable;

import net.minecraft.block.BlockLiquid;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Helpers for water in finite-water dimensions: which dimensions are finite, water levels, and
 * the surface heights the water meshes are drawn at, combining vanilla water, the simulated water
 * grid and doors that split a body in two.
 */

public final class IxrilorWater {

    /** Set while {@link #placeQuietly} is placing a block. */
    public static boolean placing;

    public static int generating;

    /** When set, liquid blocks also take their render height from the simulated grid. */
    public static volatile boolean simulatedInChunks;

    /**
     * Each thread keeps its own remembered block, so threads sampling corners at the same time do
     * not see each other's.
     */
    private static final ThreadLocal<BlockPos> RENDERING = new ThreadLocal<>();

    /**
     * Side faces are drawn this far inside the block. sideBottom recognises their vertices by this
     * distance.
     */
    private static final double SIDE_INSET = 0.001F;

    private IxrilorWater() {}

    public static void placeQuietly(World world, BlockPos pos, IBlockState state, int flags) {
        // The previous value is restored rather than cleared, so a nested call does not end an
        // outer call's flag early. The finally restores it even when placement throws.
        boolean was = placing;
        placing = true;
        try {
            world.func_180501_a(pos, state, flags);
        } finally {
            placing = was;
        }
    }

    /** Vanilla-water dimension ids as known on the client. */
    public static volatile int[] clientVanillaDimensions = new int[0];

    /** What {@link #isFinite(IBlockAccess)} answers for accesses that are not a world: true means
     * vanilla water. */
    public static volatile boolean clientVanilla;

    /** Smallest simulated height, out of 255, that counts as standing water. */
    public static final int MIN_DRAWN = 16;

    /** A film is at most FILM_MAX high and stands on water at least FILM_BASE high. */
    private static final int FILM_BASE = 223;
    /**
     * Heights up to 95 can be a film, and water of 223 or more counts as nearly full beneath one.
     * shapeOf uses the same bounds.
     */
    private static final int FILM_MAX = 95;

    public static boolean isFinite(World world) {
        int dimension = world.field_73011_w.getDimension();
        // The client uses the list it was given; the server reads its config.
        int[] vanilla = world.field_72995_K ? clientVanillaDimensions : ForgeConfigHandler.server.vanillaWaterDimensions;
        // An empty list makes every dimension finite.
        for (int id : vanilla) {
            if (id == dimension) return false;
        }
        return true;
    }

    /** {@link #isFinite(World)} for any block access; accesses that are not a world fall back to
     * {@link #clientVanilla}. */
    public static boolean isFinite(IBlockAccess world) {
        return world instanceof World ? isFinite((World) world) : !clientVanilla;
    }

    public static boolean isWater(IBlockState state) {
        return state.func_177230_c() == Blocks.field_150355_j || state.func_177230_c() == Blocks.field_150358_i;
    }

    /** Eighths, 1 to 8 with 8 a full vanilla source block; anything that is not water is 8. */
    public static int level(IBlockState state) {
        if (!isWater(state)) return 8;
        int meta = state.func_177229_b(BlockLiquid.field_176367_b);
        // Meta 0, a source, gives 8 and meta 7 gives 1. Meta 8 and up is falling water and counts
        // as full.
        return meta >= 8 ? 8 : 8 - meta;
    }

    public static IBlockState state(int level) {
        // This is the inverse of level. The level is clamped to 1..8 first, so 0 gives meta 7 and
        // 12 gives meta 0.
        return Blocks.field_150355_j.func_176223_P().func_177226_a(BlockLiquid.field_176367_b, 8 - Math.max(1, Math.min(8, level)));
    }

    /** Full water below sea level, on the server, that {@link Reservoirs} counts as a reservoir. */
    public static boolean isReservoir(World world, BlockPos pos, IBlockState state) {
        // Reservoirs is consulted only after all the other tests pass.
        return !world.field_72995_K && isWater(state) && level(state) == 8
                && pos.func_177956_o() < world.func_181545_F() && Reservoirs.isReservoir(world, pos);
    }

    public static boolean isUnderSky(World world, BlockPos pos) {
        // Sky light is at most 15, so this allows one step of dimming.
        return world.func_175642_b(EnumSkyBlock.SKY, pos) >= 14;
    }

    /** Shallow water, four eighths or less, with neither liquid nor simulated water below it. */
    public static boolean isPuddle(IBlockAccess world, BlockPos pos, IBlockState state) {
        if (!isWater(state) || level(state) > 4) return false;
        BlockPos below = pos.func_177977_b();
        IBlockState beneath = world.func_180495_p(below);
        if (beneath.func_185904_a().func_76224_d()) return false;
        // An access that is not a world cannot be asked for simulated water, so only the liquid
        // test applies to it.
        return !(world instanceof World) || SimulatedWater.height((World) world, pos.func_177958_n(), pos.func_177956_o() - 1, pos.func_177952_p()) == 0;
    }

    /** Fraction of a block the water's surface sits at. */
    public static float surface(IBlockAccess world, BlockPos pos, IBlockState state) {
        if (world.func_180495_p(pos.func_177984_a()).func_185904_a().func_76224_d()) return 1;
        // With no liquid above, a source (meta 0) sits at 1 - 1/9 = 8/9 of the block.
        return 1 - BlockLiquid.func_149801_b(state.func_177229_b(BlockLiquid.field_176367_b));
    }

    /** Simulated water height of a cell on the client, out of 255; 0 when there is none or
     * water rendering is off. */
    public static int simHeight(BlockPos pos) {
        // The volatile field is read once, so the null test and the call use the same object.
        SimulatedWater.HeightSource client = SimulatedWater.client;
        return client != null && ForgeConfigHandler.client.renderWater
                ? client.height(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()) : 0;
    }

    /** Remembers, for this thread, the block whose corners are about to be sampled. */
    public static void beginRendering(IBlockAccess world, BlockPos pos) {
        RENDERING.set(pos);
    }

    /** A thin trace of simulated water resting on liquid or simulated water below it. */
    public static boolean isTrace(IBlockAccess world, BlockPos pos, int height) {
        // Only heights 1 to 15 qualify, and y 0 has no cell below to rest on.
        if (height <= 0 || height >= MIN_DRAWN || pos.func_177956_o() <= 0) return false;
        BlockPos below = pos.func_177977_b();
        return world.func_180495_p(below).func_185904_a().func_76224_d() || simHeight(below) > 0;
    }

    /** Buckets a simulated height into five bands, from 0 for dry to 4 for nearly full. */
    public static int shapeOf(int height) {
        // The bands are: 0; 1 to 15; 16 to 95, the film range; 96 to 222; and 223 to 255.
        if (height <= 0) return 0;
        if (height < MIN_DRAWN) return 1;
        if (height <= FILM_MAX) return 2;
        if (height < FILM_BASE) return 3;
        return 4;
    }

    /** A thin sheet of water standing on nearly full water, with no water above it. */
    public static boolean isFilm(IBlockAccess world, BlockPos pos) {
        // The cells above and below must both lie within 0 to 255.
        if (pos.func_177956_o() <= 0 || pos.func_177956_o() >= 255) return false;
        int here = waterHeight(world, pos);
        return here >= MIN_DRAWN && here <= FILM_MAX && waterHeight(world, pos.func_177977_b()) >= FILM_BASE && waterHeight(world, pos.func_177984_a()) == 0;
    }

    /** A cell's water depth out of 255: vanilla water by its level, any other liquid as full,
     * otherwise the simulated height. */
    private static int waterHeight(IBlockAccess world, BlockPos pos) {
        IBlockState state = world.func_180495_p(pos);
        // Integer scaling: level 8 gives 255, level 4 gives 127 and level 1 gives 31.
        if (isWater(state)) return level(state) * 255 / 8;
        if (state.func_185904_a().func_76224_d()) return 255;
        return simHeight(pos);
    }

    /** 0 when the cell holds no water, 2 for a film and 1 for anything else. */
    public static int sheetWeight(IBlockAccess world, BlockPos above) {
        // A cell holds water when it is a liquid block or has simulated water of at least
        // MIN_DRAWN.
        if (!world.func_180495_p(above).func_185904_a().func_76224_d() && simHeight(above) < MIN_DRAWN) return 0;
        return isFilm(world, above) ? 2 : 1;
    }

    /**
     * Surface height of a cell for rendering: 1 for full, a fraction for partial water, 0 for
     * nothing and -1 for a solid block. Water above the cell makes it full; simulated water is
     * scaled to at most 8/9 unless it fills the cell under a ceiling.
     */
    public static float renderHeight(IBlockAccess world, BlockPos pos) {
        IBlockState state = world.func_180495_p(pos);
        boolean waterAbove = world.func_180495_p(pos.func_177984_a()).func_185904_a().func_76224_d() || simHeight(pos.func_177984_a()) >= MIN_DRAWN;
        if (!state.func_185904_a().func_76224_d()) {
            int sim = simHeight(pos);
            // Simulated water is scaled so that 255 draws at 8/9, like a source; 128, for example,
            // gives about 0.446. It fills the cell only when water is above it, or when it is full
            // under a ceiling.
            if (sim > 0) return !waterAbove && (sim < 255 || !underCeiling(world, pos)) ? sim / 255.0F * Water.RENDER_HEIGHT : 1.0F;
            // Water stored in a waterlogged block.
            int stored = FluidloggedCompat.waterLevel(world, pos);
            // The stored level is drawn at the height the vanilla block of that level would have.
            if (stored > 0) return waterAbove ? 1.0F : 1.0F - BlockLiquid.func_149801_b(state(stored).func_177229_b(BlockLiquid.field_176367_b));
            // A result of -1 tells surfaceCorner that a solid cell gets no vote.
            return state.func_185904_a().func_76220_a() ? -1 : 0;
        }
        if (waterAbove) return 1.0F;
        // When set, the simulated height overrides the liquid block's own level.
        if (simulatedInChunks) {
            int sim = simHeight(pos);
            if (sim > 0) return sim >= 255 && underCeiling(world, pos) ? 1.0F : sim / 255.0F * Water.RENDER_HEIGHT;
        }
        // A full source under a ceiling fills its block.
        if (isWater(state) && level(state) == 8 && underCeiling(world, pos)) return 1.0F;
        if (state.func_177230_c() instanceof BlockLiquid) {
            return 1.0F - BlockLiquid.func_149801_b(state.func_177229_b(BlockLiquid.field_176367_b));
        }
        // A liquid that is not a BlockLiquid draws at the source height of 8/9.
        return Water.RENDER_HEIGHT;
    }

    public static boolean underCeiling(IBlockAccess world, BlockPos pos) {
        // At y 255 there is nothing above, so the cell counts as open.
        return pos.func_177956_o() < 255 && world.func_180495_p(pos.func_177984_a()).func_185914_p();
    }

    /**
     * Surface height at a block corner for the block being rendered. A full block reads 1; a
     * corner on the side of the block's door is moved one block away from the door.
     */
    public static float cornerHeight(IBlockAccess world, BlockPos corner) {
        BlockPos rendering = RENDERING.get();
        // A block drawn full keeps all four corners at 1, so no sampling is needed.
        if (rendering != null && renderHeight(world, rendering) >= 1.0F) {
            return 1.0F;
        }
        if (rendering != null) {
            EnumFacing door = Terrain.doorSide(world, rendering, world.func_180495_p(rendering));
            // A corner on the door edge is sampled one block in. For example, a west-edge corner
            // at x samples cells x-1 and x; moved to x+1 it samples x and x+1, which leaves out
            // the cell past the door.
            if (door == EnumFacing.WEST && corner.func_177958_n() == rendering.func_177958_n()) corner = corner.func_177974_f();
            else if (door == EnumFacing.EAST && corner.func_177958_n() == rendering.func_177958_n() + 1) corner = corner.func_177976_e();
            else if (door == EnumFacing.NORTH && corner.func_177952_p() == rendering.func_177952_p()) corner = corner.func_177968_d();
            else if (door == EnumFacing.SOUTH && corner.func_177952_p() == rendering.func_177952_p() + 1) corner = corner.func_177978_c();
        }
        // With no block remembered, from is null and no door filtering applies.
        return surfaceCorner(world, corner, rendering);
    }

    public static boolean isThin(IBlockAccess world, IBlockState state) {
        return isFinite(world) && Terrain.isThin(state);
    }

    public static float edgeHeight(IBlockAccess world, BlockPos water, BlockPos corner) {
        return renderHeight(world, water) >= 1.0F? 1.0F: surfaceCorner(world, corner, water);
    }

    /** Whether a door separates the column at x, z from the one at from. */
    public static boolean apartByDoor(IBlockAccess world, BlockPos from, int x, int z) {
        int fx = from.func_177958_n();
        int y = from.func_177956_o();
        int fz = from.func_177952_p();
        // A column is never apart from itself.
        if (x == fx && z == fz) return false;
        if (x != fx && z != fz) {
            // Diagonal: apart only when both two-step paths cross a door.
            return (doorBetween(world, fx, y, fz, x, fz) || doorBetween(world, x, y, fz, x, z))
                    && (doorBetween(world, fx, y, fz, fx, z) || doorBetween(world, fx, y, z, x, z));
        }
        return doorBetween(world, fx, y, fz, x, z);
    }

    private static boolean doorBetween(IBlockAccess world, int ax, int y, int az, int bx, int bz) {
        EnumFacing toB = bx > ax ? EnumFacing.EAST : bx < ax ? EnumFacing.WEST : bz > az ? EnumFacing.SOUTH : EnumFacing.NORTH;
        // A door counts when it sits on either column's side that faces the other column.
        return doorSide(world, ax, y, az) == toB || doorSide(world, bx, y, bz) == toB.func_176734_d();
    }

    private static @Nullable EnumFacing doorSide(IBlockAccess world, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        return Terrain.doorSide(world, pos, world.func_180495_p(pos));
    }

    /**
     * Averages the surface heights of the four cells around a corner. Cells cut off from
     * {@code from} by a door are skipped, solid cells do not vote, nearly full cells weigh eleven
     * times, and two or more sheets of water above the corner make it full.
     */
    private static float surfaceCorner(IBlockAccess world, BlockPos corner, @Nullable BlockPos from) {
        boolean liquid = false;
        boolean doors = false;
        for (int j = 0; j < 4; j++) {
            // j walks the four columns that share the corner, at x and z offsets (0,0), (-1,0),
            // (0,-1) and (-1,-1).
            IBlockState state = world.func_180495_p(corner.func_177982_a(-(j & 1), 0, -(j >> 1 & 1)));
            liquid |= state.func_185904_a().func_76224_d();
            doors |= Terrain.isDoor(state);
        }
        // Liquid is re-scanned without the cells beyond a door, so water behind a door cannot
        // switch cells here to sheet counting.
        if (doors && from != null) {
            // With a door nearby, only liquid on this side of it counts.
            liquid = false;
            for (int j = 0; j < 4; j++) {
                BlockPos cell = corner.func_177982_a(-(j & 1), 0, -(j >> 1 & 1));
                liquid |= world.func_180495_p(cell).func_185904_a().func_76224_d() && !apartByDoor(world, from, cell.func_177958_n(), cell.func_177952_p());
            }
        }
        float sum = 0;
        int count = 0;
        int sheets = 0;
        boolean edge = false;
        boolean column = false;
        boolean film = false;
        // The loop stops as soon as one film is found.
        for (int j = 0; j < 4 && !film; j++) film |= isFilm(world, corner.func_177982_a(-(j & 1), 0, -(j >> 1 & 1)));
        for (int j = 0; j < 4; j++) {
            BlockPos cell = corner.func_177982_a(-(j & 1), 0, -(j >> 1 & 1));
            if (doors && from != null && apartByDoor(world, from, cell.func_177958_n(), cell.func_177952_p())) continue;
            // A liquid block's own simulated height is ignored.
            int sim = world.func_180495_p(cell).func_185904_a().func_76224_d() ? 0 : simHeight(cell);
            boolean trace = isTrace(world, cell, sim) && renderHeight(world, cell) < 1.0F;
            // Next to liquid, simulated water does not vote a height. It only counts the sheet
            // above it.
            if (liquid && sim > 0 && !trace) {
                sheets += sheetWeight(world, cell.func_177984_a());
            } else {
                // A trace votes as dry.
                float height = trace ? 0 : renderHeight(world, cell);
                if (height >= 1.0F) {
                    column = true;
                    sheets += sheetWeight(world, cell.func_177984_a());
                } else if (height < 0) {
                    // Solid: no vote.
                } else {
                    // A dry cell over water beside a film pins the corner to the film's edge.
                    if (film && height == 0 && (world.func_180495_p(cell.func_177977_b()).func_185904_a().func_76224_d() || simHeight(cell.func_177977_b()) >= MIN_DRAWN)) edge = true;
                    // A nearly full cell weighs 11 votes. For example, one cell at 8/9 and three
                    // dry cells give 8/9 * 11 / 14, about 0.70.
                    if (height >= Water.RENDER_HEIGHT) {
                        sum += height * 10;
                        count += 10;
                    }
                    sum += height;
                    count++;
                }
            }
        }
        // The order matters: a film edge wins over sheets, and sheets win over the average.
        if (edge) return 0;
        if (sheets >= 2) return 1;
        // With no voters, the result is 1 if a full column was seen and 0 otherwise.
        if (count == 0) return column ? 1 : 0;
        return sum / count;
    }

    /**
     * Raises a vertex on an inset side face to the surface corner of the water it faces, when
     * that neighbour holds partial water; otherwise returns y unchanged.
     */
    public static double sideBottom(IBlockAccess world, BlockPos pos, double x, double y, double z) {
        double fx = x - pos.func_177958_n();
        double fz = z - pos.func_177952_p();
        EnumFacing side;
        // A vertex within 0.0005 of an inset plane belongs to that side face. Any other vertex is
        // returned as is.
        if (Math.abs(fx - SIDE_INSET) < 0.0005F) side = EnumFacing.WEST;
        else if (Math.abs(fx - 1 + SIDE_INSET) < 0.0005F) side = EnumFacing.EAST;
        else if (Math.abs(fz - SIDE_INSET) < 0.0005F) side = EnumFacing.NORTH;
        else if (Math.abs(fz - 1 + SIDE_INSET) < 0.0005F) side = EnumFacing.SOUTH;
        else return y;
        BlockPos offset = pos.func_177972_a(side);
        // A neighbour with neither a water block nor simulated water leaves the vertex alone.
        if (world.func_180495_p(offset).func_185904_a() != Material.field_151586_h && simHeight(offset) == 0) return y;
        float beside = renderHeight(world, offset);
        // Only partial water beside the face moves the vertex. Dry, solid or full neighbours do
        // not.
        if (beside <= 0 || beside >= 1) return y;
        // Rounding snaps the inset vertex back to the block edge to find its corner, for example
        // pos.x + 0.001 to pos.x. The corner height is added to y.
        return y + surfaceCorner(world, new BlockPos((int) Math.round(x), pos.func_177956_o(), (int) Math.round(z)), pos);
    }
}
