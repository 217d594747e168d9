package ixrilor.client;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.Water;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFence;
import net.minecraft.block.BlockPane;
import net.minecraft.block.BlockWall;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.biome.BiomeColorHelper;

/**
 * The water surface drawn inside thin blocks such as fences, walls and panes, and other blocks that
 * are not full. The block's footprint is cut into a grid by its parts; the open cells are flooded
 * into pools, each fed by the neighbouring water, and every pool is covered with rectangles of
 * surface and the sides that face away from it.
 */
public final class ThinBlockWater {

    /** Inset of the side quads between two pools. */
    private static final double INSET = 0.002;

    /** Shade of the side quads. */
    private static final float SIDE_SHADE = 0.8F;

    /** The half-widths of what stands in the water. */
    private static final double PANE = 0.0625;
    private static final double WALL_POST = 0.25;
    private static final double WALL_ARM = 0.1875;
    private static final double FENCE_POST = 0.125;

    /** The eight neighbours, the four sharing a side first. */
    private static final int[][] AROUND =
        {{-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};

    private static final int DRY = 0, SIMULATED = 1, BLOCK = 2;

    private ThinBlockWater() {}

    /**
     * True when water is the first neighbour of thin, in the order of AROUND, that holds simulated
     * water.
     */
    public static boolean drawsFor(BlockPos thin, BlockPos water) {
        // Only the first simulated neighbour, in AROUND order, reports true. So one neighbour
        // draws the thin block's water, not every wet one. With no simulated neighbour every call
        // is false.
        for (int[] offset : AROUND) {
            BlockPos at = thin.func_177982_a(offset[0], 0, offset[1]);
            if (IxrilorWater.simHeight(at) > 0) {
                return at.equals(water);
            }
        }
        return false;
    }

    /**
     * Draws the pools of the block at pos that are fed by water blocks into the given buffer, in the
     * biome's water colour and the block's light.
     */
    public static boolean drawBesideWater(IBlockAccess world, BlockPos pos, IBlockState state, BufferBuilder buffer) {
        int light = world.func_175626_b(pos, 0);
        // The packed light keeps sky light in the high 16 bits and block light in the low 16.
        int sky = (light >> 16) & 0xFFFF, block = light & 0xFFFF;
        int color = BiomeColorHelper.func_180288_c(world, pos);
        final int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
            .func_110572_b("minecraft:blocks/water_still");

        // Tagging happens only while ChunkWater is active and tagAs accepts. The finally untags
        // even when draw throws, so the tag never outlives this call.
        boolean tagged = ChunkWater.isActive()
            && ChunkWater.tagAs(IxrilorWater.state(8), pos, world, buffer);
        try {
            // The shade scales each colour channel, so SIDE_SHADE turns a red of 200 into 160.
            return draw(world, pos, state, false, (x, y, z, u, v, shade) -> buffer
                .func_181662_b(x, y, z)
                .func_181669_b((int) (r * shade), (int) (g * shade), (int) (b * shade), 255)
                .func_187315_a(u, v).func_187314_a(sky, block).func_181675_d(), sprite, pos.func_177958_n(),
                pos.func_177956_o(), pos.func_177952_p());
        } finally {
            if (tagged) {
                ChunkWater.untag(buffer);
            }
        }
    }

    /**
     * Draws the rectangles of one kind of pool through the given sink.
     *
     * @param simulated true: the pools fed only by simulated water
     *                  false: the pools fed by at least one water block
     */
    public static boolean draw(IBlockAccess world, BlockPos pos, IBlockState state, boolean simulated, Vertex out,
        TextureAtlasSprite sprite, double x, double y, double z) {
        int[] around = new int[AROUND.length];
        boolean any = false;
        for (int k = 0; k < AROUND.length; k++) {
            around[k] = water(world, pos.func_177982_a(AROUND[k][0], 0, AROUND[k][1]));
            any |= around[k] != DRY;
        }
        // No water around: nothing to draw.
        if (!any) {
            return false;
        }
        List<double[]> parts = parts(world, pos, state);
        double[] xs = edges(parts, 0);
        double[] zs = edges(parts, 1);
        int nx = xs.length - 1, nz = zs.length - 1;

        // Which cells of the grid are not covered by any part.
        boolean[][] open = new boolean[nx][nz];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                // Every part edge is a grid line, so each cell lies wholly inside or outside each
                // part, and its centre decides. For example, a fence post 0.375..0.625 with a
                // north arm 0.4375..0.5625 gives xs 0, 0.375, 0.4375, 0.5625, 0.625, 1, which is
                // five columns.
                double cx = (xs[i] + xs[i + 1]) / 2, cz = (zs[j] + zs[j + 1]) / 2;
                open[i][j] = true;
                for (double[] part : parts) {
                    if (cx > part[0] && cx < part[2] && cz > part[1] && cz < part[3]) {
                        open[i][j] = false;
                    }
                }
            }
        }

        // Flood the open cells into pools, each started from a cell beside water, and note which
        // neighbours feed each pool.
        int[][] pool = new int[nx][nz];
        for (int[] row : pool) {
            Arrays.fill(row, -1);
        }
        List<boolean[]> feeds = new ArrayList<>();
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                // A pool starts only from a cell on a face or corner that has a wet neighbour.
                // Open cells that cannot reach such a cell keep -1 and are never drawn.
                if (!open[i][j] || pool[i][j] >= 0 || fedBy(i, j, nx, nz, around) == 0) {
                    continue;
                }
                boolean[] fed = new boolean[AROUND.length];
                // The id is the pool's index in feeds, so feeds.get(p) below holds the feeders of
                // the cells marked p.
                fill(pool, open, i, j, feeds.size(), nx, nz, around, fed);
                feeds.add(fed);
            }
        }
        boolean drawn = false;
        for (int p = 0; p < feeds.size(); p++) {
            // A pool fed by any water block is drawn with the block water; one fed only by
            // simulated water is drawn with the simulated water.
            boolean[] fed = feeds.get(p);
            boolean own = false, sim = false;
            for (int k = 0; k < AROUND.length; k++) {
                if (fed[k]) {
                    own |= around[k] == BLOCK;
                    sim |= around[k] == SIMULATED;
                }
            }
            // Each pool is drawn by exactly one of the two calls. The simulated call takes pools
            // fed by simulated water and no water block, the other call takes pools fed by any
            // water block. Every flooded pool has at least one wet feeder, so no pool is drawn by
            // neither call.
            if (simulated ? own || !sim : !own) {
                continue;
            }
            float[] heights = heights(world, pos, fed);
            // A full pool under another thin block gets no top.
            boolean covered = heights[0] >= 1 && heights[1] >= 1 && heights[2] >= 1 && heights[3] >= 1
                && IxrilorWater.isThin(world, world.func_180495_p(pos.func_177984_a()));
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < nz; j++) {
                    if (pool[i][j] == p) {
                        rectangle(world, pos, out, sprite, x, y, z, xs, zs, i, j, pool, heights, around, covered);
                        drawn = true;
                    }
                }
            }
        }
        return drawn;
    }

    /** The footprints of the block's parts, each as {minX, minZ, maxX, maxZ}. */
    private static List<double[]> parts(IBlockAccess world, BlockPos pos, IBlockState state) {
        List<double[]> parts = new ArrayList<>(5);
        IBlockState actual = state.func_185899_b(world, pos);
        Block block = state.func_177230_c();
        AxisAlignedBB box = state.func_185900_c(world, pos);
        boolean north = connects(actual, "north"), south = connects(actual, "south"),
            west = connects(actual, "west"), east = connects(actual, "east");
        // A block that connects nowhere and is no pane, wall or fence stands in the water with its
        // bounding box alone.
        if (!north && !south && !west && !east && !(block instanceof BlockPane)
            && !(block instanceof BlockWall) && !(block instanceof BlockFence)) {
            parts.add(new double[] {box.field_72340_a, box.field_72339_c, box.field_72336_d,
                box.field_72334_f});
            return parts;
        }
        double arm, post;
        if (block instanceof BlockPane) {
            arm = post = PANE;
        } else if (block instanceof BlockWall) {
            // A wall with its post raised gets the 0.25 post. Otherwise its post is as wide as its
            // arms.
            post = Boolean.TRUE.equals(actual.func_177229_b(BlockWall.field_176256_a)) ? WALL_POST : WALL_ARM;
            arm = WALL_ARM;
        } else if (block instanceof BlockFence) {
            post = FENCE_POST;
            arm = PANE;
        } else {
            // Another connecting block: a post and arms half as thick as its box's thin side.
            double thickness = 1;
            // Only an axis the box does not span fully sets the thickness. A box 0.4..0.6 across x
            // gives post and arm 0.1. A box that fills both axes falls back to PANE.
            if (box.field_72340_a > 0 || box.field_72336_d < 1) {
                thickness = Math.min(thickness, box.field_72336_d - box.field_72340_a);
            }
            if (box.field_72339_c > 0 || box.field_72334_f < 1) {
                thickness = Math.min(thickness, box.field_72334_f - box.field_72339_c);
            }
            post = arm = thickness < 1 ? thickness / 2 : PANE;
        }
        parts.add(new double[] {0.5 - post, 0.5 - post, 0.5 + post, 0.5 + post});
        if (north) {
            parts.add(new double[] {0.5 - arm, 0, 0.5 + arm, 0.5});
        }
        if (south) {
            parts.add(new double[] {0.5 - arm, 0.5, 0.5 + arm, 1});
        }
        if (west) {
            parts.add(new double[] {0, 0.5 - arm, 0.5, 0.5 + arm});
        }
        if (east) {
            parts.add(new double[] {0.5, 0.5 - arm, 1, 0.5 + arm});
        }
        return parts;
    }

    private static boolean connects(IBlockState state, String side) {
        for (IProperty<?> property : state.func_177227_a()) {
            // Only a Boolean property named after the side counts. Any other property of that name
            // reads as not connected.
            if (property.func_177701_a().equals(side) && property.func_177699_b() == Boolean.class) {
                return Boolean.TRUE.equals(state.func_177229_b(property));
            }
        }
        return false;
    }

    private static int water(IBlockAccess world, BlockPos pos) {
        if (IxrilorWater.isWater(world.func_180495_p(pos))) {
            return BLOCK;
        }
        return IxrilorWater.simHeight(pos) > 0 ? SIMULATED : DRY;
    }

    /** The grid lines on one axis: the block's faces, and the parts' edges between them. */
    private static double[] edges(List<double[]> parts, int axis) {
        // Each part adds at most two inner edges, plus the two faces.
        double[] edges = new double[parts.size() * 2 + 2];
        int n = 0;
        edges[n++] = 0;
        edges[n++] = 1;
        for (double[] part : parts) {
            if (part[axis] > 0 && part[axis] < 1) {
                edges[n++] = part[axis];
            }
            if (part[axis + 2] > 0 && part[axis + 2] < 1) {
                edges[n++] = part[axis + 2];
            }
        }
        Arrays.sort(edges, 0, n);
        int unique = 0;
        for (int k = 0; k < n; k++) {
            // Edges closer than 1.0E-6 merge, so coinciding part edges make no cell of zero width.
            if (unique == 0 || edges[k] - edges[unique - 1] > 1.0E-6) {
                edges[unique++] = edges[k];
            }
        }
        return Arrays.copyOf(edges, unique);
    }

    /** A bit for every neighbour that a cell touches and that holds water. */
    private static int fedBy(int i, int j, int nx, int nz, int[] around) {
        // Cell i == 0 lies on the west face and j == 0 on the north face, matching AROUND indices
        // 0 to 3. The corner flags match the diagonals 4 to 7. When nx is 1, a cell is both west
        // and east.
        boolean west = i == 0, east = i == nx - 1, north = j == 0, south = j == nz - 1;
        boolean[] touches = {west, east, north, south, west && north, east && north, west && south,
            east && south};
        int bits = 0;
        for (int k = 0; k < AROUND.length; k++) {
            if (touches[k] && around[k] != DRY) {
                // Bit k stands for AROUND[k], the same index used by fed and around.
                bits |= 1 << k;
            }
        }
        return bits;
    }

    /** Floods one pool from a cell, gathering the neighbours that feed it. */
    private static void fill(int[][] pool, boolean[][] open, int i, int j, int id, int nx, int nz, int[] around,
        boolean[] fed) {
        // The grid is at most 11 cells a side, which bounds the recursion depth.
        if (i < 0 || j < 0 || i >= nx || j >= nz || !open[i][j] || pool[i][j] >= 0) {
            return;
        }
        pool[i][j] = id;
        int bits = fedBy(i, j, nx, nz, around);
        for (int k = 0; k < AROUND.length; k++) {
            if ((bits & (1 << k)) != 0) {
                fed[k] = true;
            }
        }
        // Only the four side-sharing cells join a pool, so open cells that touch only at a corner
        // form separate pools.
        fill(pool, open, i - 1, j, id, nx, nz, around, fed);
        fill(pool, open, i + 1, j, id, nx, nz, around, fed);
        fill(pool, open, i, j - 1, id, nx, nz, around, fed);
        fill(pool, open, i, j + 1, id, nx, nz, around, fed);
    }

    /**
     * The heights of the four corners of a pool: at each corner the highest edge height of the
     * feeding neighbours that meet there; where none does, the mean of the known corners, or 8/9
     * when no corner is known.
     */
    private static float[] heights(IBlockAccess world, BlockPos pos, boolean[] fed) {
        float[] heights = new float[4];
        float sum = 0;
        int known = 0;
        for (int c = 0; c < 4; c++) {
            // Corner c has x in bit 0 and z in bit 1: 0 is (0,0), 1 is (1,0), 2 is (0,1), 3 is
            // (1,1). height() interpolates in this same order.
            int cx = c & 1, cz = c >> 1;
            BlockPos corner = pos.func_177982_a(cx, 0, cz);
            float height = Float.NaN;
            for (int k = 0; k < AROUND.length; k++) {
                int dx = AROUND[k][0], dz = AROUND[k][1];
                // A neighbour meets the corner when each offset is zero or points toward it. For
                // corner 3 these are east, south and the south-east diagonal.
                if (!fed[k] || dx != 0 && dx != cx * 2 - 1 || dz != 0 && dz != cz * 2 - 1) {
                    continue;
                }
                float at = IxrilorWater.edgeHeight(world, pos.func_177982_a(dx, 0, dz), corner);
                if (Float.isNaN(height) || at > height) {
                    height = at;
                }
            }
            heights[c] = height;
            if (!Float.isNaN(height)) {
                sum += height;
                known++;
            }
        }
        for (int c = 0; c < 4; c++) {
            if (Float.isNaN(heights[c])) {
                // For example, two known corners of 0.5 and 0.7 set the other two to 0.6.
                heights[c] = known > 0 ? sum / known : Water.RENDER_HEIGHT;
            }
        }
        return heights;
    }

    private static float height(float[] heights, double fx, double fz) {
        // Bilinear mix of the corners. With heights 0.8 and 0.6 on the north corners, fx 0.5 gives
        // 0.7 at the north face.
        double north = heights[0] + (heights[1] - heights[0]) * fx;
        double south = heights[2] + (heights[3] - heights[2]) * fx;
        return (float) (north + (south - north) * fz);
    }

    /** The top of one grid cell of a pool, and its sides that face away from the pool. */
    private static void rectangle(IBlockAccess world, BlockPos pos, Vertex out, TextureAtlasSprite sprite,
        double x, double y, double z, double[] xs, double[] zs, int i, int j, int[][] pool, float[] heights,
        int[] around, boolean covered) {
        double x0 = xs[i], x1 = xs[i + 1], z0 = zs[j], z1 = zs[j + 1];
        int nx = xs.length - 1, nz = zs.length - 1;
        double[][] top = {{x0, z0}, {x0, z1}, {x1, z1}, {x1, z0}};
        // The top, drawn both ways round so it shows from above and below, unless covered.
        for (int pass = 0; !covered && pass < 2; pass++) {
            for (int k = 0; k < 4; k++) {
                double[] c = top[pass == 0 ? k : 3 - k];
                // The 0..1 footprint maps to the sprite's 0..16 range, so the texture lines up
                // across cells.
                out.put(x + c[0], y + height(heights, c[0], c[1]), z + c[1], sprite.func_94214_a(c[0] * 16),
                    sprite.func_94207_b(c[1] * 16), 1.0F);
            }
        }
        int id = pool[i][j];
        // A side is drawn where the next cell belongs to another pool, slightly inset, or at the
        // block's edge where the neighbour neither holds water nor is thin.
        if (i > 0 ? pool[i - 1][j] != id : !continues(world, pos.func_177976_e(), around[0])) {
            double at = i > 0 ? x0 + INSET : x0;
            side(out, sprite, x, y, z, heights, at, z0, at, z1);
        }
        if (i < nx - 1 ? pool[i + 1][j] != id : !continues(world, pos.func_177974_f(), around[1])) {
            double at = i < nx - 1 ? x1 - INSET : x1;
            side(out, sprite, x, y, z, heights, at, z0, at, z1);
        }
        if (j > 0 ? pool[i][j - 1] != id : !continues(world, pos.func_177978_c(), around[2])) {
            double at = j > 0 ? z0 + INSET : z0;
            side(out, sprite, x, y, z, heights, x0, at, x1, at);
        }
        if (j < nz - 1 ? pool[i][j + 1] != id : !continues(world, pos.func_177968_d(), around[3])) {
            double at = j < nz - 1 ? z1 - INSET : z1;
            side(out, sprite, x, y, z, heights, x0, at, x1, at);
        }
    }

    /** True when the neighbour continues the water: it holds water, or is a thin block itself. */
    private static boolean continues(IBlockAccess world, BlockPos neighbour, int water) {
        return water != DRY || IxrilorWater.isThin(world, world.func_180495_p(neighbour));
    }

    /** A vertical side from the floor up to the surface, drawn both ways round. */
    private static void side(Vertex out, TextureAtlasSprite sprite, double x, double y, double z,
        float[] heights, double ax, double az, double bx, double bz) {
        float ha = height(heights, ax, az), hb = height(heights, bx, bz);
        // Sides run along one axis, so one of the two terms is always zero.
        double length = Math.abs(bx - ax) + Math.abs(bz - az);
        double[][] corners = {{ax, az, 0, 0}, {ax, az, ha, 0}, {bx, bz, hb, length}, {bx, bz, 0, length}};
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < 4; k++) {
                double[] c = corners[pass == 0 ? k : 3 - k];
                // Sides use half the texture scale, with v measured down from the top of the
                // sprite.
                out.put(x + c[0], y + c[2], z + c[1], sprite.func_94214_a(c[3] * 8),
                    sprite.func_94207_b((1 - c[2]) * 8), SIDE_SHADE);
            }
        }
    }

    public interface Vertex {
        void put(double x, double y, double z, float u, float v, float shade);
    }
}
