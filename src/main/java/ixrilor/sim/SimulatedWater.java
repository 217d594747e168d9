/*
 * Answers water queries for entities and points from a per-cell water level rather than from block
 * states alone. Every query goes through height, which reads the client HeightSource on client
 * worlds and the world's WaterSimulation otherwise, and returns 0 when neither is present. Box
 * queries take the floor of each minimum and the ceiling of each maximum, then scan the cells in
 * between. counts and surface decide whether a partial cell holds water and where its top sits,
 * and columnSurface adds the depth of the full cells stacked above. handleEntity combines
 * isInWater with a push derived from current.
 */
package ixrilor.sim;

import ixrilor.block.IxrilorWater;
import ixrilor.handlers.ForgeConfigHandler;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class SimulatedWater {
    public interface HeightSource {
        int height(int x, int y, int z);
    }

    /**
     * Read by height only on client worlds; while it is null, every client query sees level 0.
     */
    public static HeightSource client;

    private SimulatedWater() {}

    public static int height(World world, int x, int y, int z) {
        if (world.field_72995_K) return client == null ? 0 : client.height(x, y, z);
        WaterSimulation sim = SimManager.get(world);
        return sim == null ? 0 : sim.height(x, y, z);
    }

    /**
     * Levels run from 0 to 255 in the fraction math below. Above HALF a cell counts as water on
     * its own; at or below HALF it needs water or a liquid block underneath.
     */
    private static final int HALF = 127;
    /**
     * Horizontal current strengths between MIN_SLOPE and FULL_SLOPE map linearly onto push factors
     * from 0 to 1 in push.
     */
    private static final double MIN_SLOPE = 1.0 / 32.0;
    private static final double FULL_SLOPE = 1.0 / 8.0;

    /**
     * For example, level 100 with no simulated water and no liquid block below returns false, so a
     * thin film resting on ground is ignored. The y > 0 guard skips the block lookup on the bottom
     * layer.
     */
    private static boolean counts(World world, int x, int y, int z, int level) {
        if (level > HALF) return true;
        if (level == 0) return false;
        return height(world, x, y - 1, z) > 0
                || y > 0
                    && world.func_180495_p(new BlockPos(x, y - 1, z)).func_185904_a().func_76224_d();
    }

    /**
     * Water in the cell above means this cell is filled to its top, so it reports 1. Otherwise
     * level 255 gives 1.0 and level 51 gives 0.2.
     */
    private static float surface(World world, int x, int y, int z, int level) {
        return height(world, x, y + 1, z) > 0 ? 1F : level / 255F;
    }

    // water blocks use their own surface; elsewhere the simulated height decides
    public static boolean isTouchingWater(World world, AxisAlignedBB bb) {
        int minX = MathHelper.func_76128_c(bb.field_72340_a);
        int maxX = MathHelper.func_76143_f(bb.field_72336_d);
        int minY = MathHelper.func_76128_c(bb.field_72338_b);
        int maxY = MathHelper.func_76143_f(bb.field_72337_e);
        int minZ = MathHelper.func_76128_c(bb.field_72339_c);
        int maxZ = MathHelper.func_76143_f(bb.field_72334_f);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Unlike isInWater, simulated cells here skip the counts check, so any nonzero level can
        // touch.
        for (int x = minX; x < maxX; ++x) {
            for (int y = minY; y < maxY; ++y) {
                for (int z = minZ; z < maxZ; ++z) {
                    int level = height(world, x, y, z);
                    IBlockState blockState = world.func_180495_p(pos.func_181079_c(x, y, z));
                    double surface;
                    if (blockState.func_185904_a() == Material.field_151586_h) {
                        surface = IxrilorWater.isWater(blockState)
                            ? IxrilorWater.surface(world, pos, blockState) : 1D;
                    } else if (level > 0) {
                        surface = surface(world, x, y, z, level);
                    } else {
                        continue;
                    }
                    // The box touches a cell when its bottom edge lies below that cell's water
                    // top.
                    if (bb.field_72338_b < y + surface) return true;
                }
            }
        }
        return false;
    }

    /**
     * Bounds are inclusive on both ends, unlike the box queries, which stop before the ceiled
     * maximum. If from exceeds to on any axis, the loops run zero times and the result is false.
     */
    public static boolean anyWater(World world, BlockPos from, BlockPos to) {
        for (int x = from.func_177958_n(); x <= to.func_177958_n(); ++x) {
            for (int y = from.func_177956_o(); y <= to.func_177956_o(); ++y) {
                for (int z = from.func_177952_p(); z <= to.func_177952_p(); ++z) {
                    if (height(world, x, y, z) > 0) return true;
                }
            }
        }
        return false;
    }

    /**
     * Any nonzero level in an overlapped cell is enough; neither the support below nor the box's
     * height within the cell is checked.
     */
    public static boolean containsWater(World world, AxisAlignedBB bb) {
        int minX = MathHelper.func_76128_c(bb.field_72340_a);
        int maxX = MathHelper.func_76143_f(bb.field_72336_d);
        int minY = MathHelper.func_76128_c(bb.field_72338_b);
        int maxY = MathHelper.func_76143_f(bb.field_72337_e);
        int minZ = MathHelper.func_76128_c(bb.field_72339_c);
        int maxZ = MathHelper.func_76143_f(bb.field_72334_f);

        for (int x = minX; x < maxX; ++x) {
            for (int y = minY; y < maxY; ++y) {
                for (int z = minZ; z < maxZ; ++z) {
                    if (height(world, x, y, z) > 0) return true;
                }
            }
        }
        return false;
    }

    public static boolean isInWater(World world, AxisAlignedBB bb) {
        int minX = MathHelper.func_76128_c(bb.field_72340_a);
        int maxX = MathHelper.func_76143_f(bb.field_72336_d);
        int minY = MathHelper.func_76128_c(bb.field_72338_b);
        int maxY = MathHelper.func_76143_f(bb.field_72337_e);
        int minZ = MathHelper.func_76128_c(bb.field_72339_c);
        int maxZ = MathHelper.func_76143_f(bb.field_72334_f);

        for (int x = minX; x < maxX; ++x) {
            for (int y = minY; y < maxY; ++y) {
                for (int z = minZ; z < maxZ; ++z) {
                    int level = height(world, x, y, z);
                    if (counts(world, x, y, z, level) && bb.field_72338_b < y + surface(world, x, y, z, level)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Water state is read before the push. The push is applied whether or not the box is in water,
     * as long as the entity accepts being pushed.
     */
    public static boolean handleEntity(Entity entity, AxisAlignedBB bb) {
        boolean in = isInWater(entity.field_70170_p, bb);
        if (entity.isPushedByWater()) push(entity, current(entity.field_70170_p, bb));
        return in;
    }

    /**
     * With a horizontal strength of 1/16, factor = (1/16 - 1/32) / (1/8 - 1/32) = 1/3. The entity
     * then gains 0.014 / 3 of motion along the unit flow direction.
     */
    private static void push(Entity entity, Vec3d flow) {
        double strength = Math.sqrt(flow.field_72450_a * flow.field_72450_a + flow.field_72449_c * flow.field_72449_c);
        double factor = MathHelper.func_151237_a((strength - MIN_SLOPE) / (FULL_SLOPE - MIN_SLOPE), 0D, 1D);
        // When the config flag is on, any current above MIN_SLOPE pushes at full factor 1.
        if (factor > 0D && ForgeConfigHandler.server.vanillaPushStrength) factor = 1D;
        double power = 0.014D;
        if (factor > 0D) {
            entity.field_70159_w += flow.field_72450_a / strength * factor * power;
            entity.field_70179_y += flow.field_72449_c / strength * factor * power;
        }
        // Vertical flow is applied unscaled by factor, so a box whose every cell drains (y = -1)
        // loses 0.014 of vertical motion per call.
        entity.field_70181_x += flow.field_72448_b * power;
    }

    /**
     * Sums, for each water cell, the surface differences to its four horizontal water neighbours.
     * It then averages the sums and the count of draining cells over all water cells.
     */
    public static Vec3d current(World world, AxisAlignedBB bb) {
        int minX = MathHelper.func_76128_c(bb.field_72340_a);
        int maxX = MathHelper.func_76143_f(bb.field_72336_d);
        int minY = MathHelper.func_76128_c(bb.field_72338_b);
        int maxY = MathHelper.func_76143_f(bb.field_72337_e);
        int minZ = MathHelper.func_76128_c(bb.field_72339_c);
        int maxZ = MathHelper.func_76143_f(bb.field_72334_f);

        double fx = 0D;
        double fz = 0D;
        int cells = 0;
        int drains = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x < maxX; ++x) {
            for (int y = minY; y < maxY; ++y) {
                for (int z = minZ; z < maxZ; ++z) {
                    if (height(world, x, y, z) == 0) continue;
                    ++cells;
                    double surface = columnSurface(world, x, y, z);
                    for (EnumFacing facing : EnumFacing.field_176754_o) {
                        int nx = x + facing.func_82601_c();
                        int nz = z + facing.func_82599_e();
                        if (height(world, nx, y, nz) == 0) continue;
                        // A positive diff adds toward that neighbour. For example, a surface of
                        // 1.0 beside an east neighbour at 0.5 adds 0.25 to fx.
                        double diff = surface - columnSurface(world, nx, y, nz);
                        fx += facing.func_82601_c() * diff * 0.5D;
                        fz += facing.func_82599_e() * diff * 0.5D;
                    }
                    IBlockState down = world.func_180495_p(pos.func_181079_c(x, y - 1, z));
                    // A cell drains when there is no simulated water below it and the block below
                    // neither blocks movement nor is a liquid.
                    if (height(world, x, y - 1, z) == 0
                            && !down.func_185904_a().func_76230_c()
                            && !down.func_185904_a().func_76224_d()) {
                        ++drains;
                    }
                }
            }
        }
        // An empty box yields zero flow, which also keeps the averages below from dividing by
        // zero.
        if (cells == 0) return Vec3d.field_186680_a;
        // cells with nothing beneath them pull straight down
        return new Vec3d(fx / cells, -(double) drains / cells, fz / cells);
    }

    /**
     * Climbs through full cells while the cell above still holds water. For example, a full cell
     * at y with level 128 at y+1 stops at top = y+1 and returns 1 + 128/255, about 1.502.
     */
    private static double columnSurface(World world, int x, int y, int z) {
        int top = y;
        // Caps the climb at 16 cells so a tall column stays bounded.
        while (top < y + 16
                && height(world, x, top, z) >= 255
                && height(world, x, top + 1, z) > 0) ++top;
        return (top - y) + height(world, x, top, z) / 255D;
    }

    /**
     * The caller's minY and maxY replace the box's own vertical extent. The result is NaN when no
     * cell in those rows counts.
     */
    public static double surfaceLevel(World world, AxisAlignedBB bb, int minY, int maxY) {
        int minX = MathHelper.func_76128_c(bb.field_72340_a);
        int maxX = MathHelper.func_76143_f(bb.field_72336_d);
        int minZ = MathHelper.func_76128_c(bb.field_72339_c);
        int maxZ = MathHelper.func_76143_f(bb.field_72334_f);

        double surface = Double.NaN;
        for (int x = minX; x < maxX; ++x) {
            for (int y = minY; y < maxY; ++y) {
                for (int z = minZ; z < maxZ; ++z) {
                    int level = height(world, x, y, z);
                    if (!counts(world, x, y, z, level)) continue;
                    double s = y + columnSurface(world, x, y, z);
                    // The first counting cell replaces NaN; after that, only higher surfaces win.
                    if (Double.isNaN(surface) || s > surface) surface = s;
                }
            }
        }
        return surface;
    }

    // surface within the first layer that isn't filled, or one above the range if all are
    public static float levelAbove(World world, AxisAlignedBB bb, int minY, int maxY) {
        int minX = MathHelper.func_76128_c(bb.field_72340_a);
        int maxX = MathHelper.func_76143_f(bb.field_72336_d);
        int minZ = MathHelper.func_76128_c(bb.field_72339_c);
        int maxZ = MathHelper.func_76143_f(bb.field_72334_f);

        // Layers are scanned bottom up. A layer without counting water keeps max at 0 and returns
        // its own y.
        for (int y = minY; y < maxY; ++y) {
            float max = 0F;
            for (int x = minX; x < maxX; ++x) {
                for (int z = minZ; z < maxZ; ++z) {
                    int level = height(world, x, y, z);
                    if (counts(world, x, y, z, level)) {
                        max = Math.max(max, surface(world, x, y, z, level));
                    }
                }
            }
            if (max < 1F) return y + max;
        }
        return maxY + 1F;
    }

    // a top layer's surface is scaled down to the rendered water height
    public static boolean isSubmerged(World world, double x, double y, double z) {
        int ix = MathHelper.func_76128_c(x);
        int iy = MathHelper.func_76128_c(y);
        int iz = MathHelper.func_76128_c(z);
        int level = height(world, ix, iy, iz);
        if (level == 0) return false;
        // RENDER_HEIGHT scales only a top layer; a cell with water above is treated as full to 1.
        float top = height(world, ix, iy + 1, iz) > 0 ? 1F : (level / 255F) * Water.RENDER_HEIGHT;
        return y < iy + top;
    }
}
