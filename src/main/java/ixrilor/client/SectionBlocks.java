/*
 * Caches block states and combined light for a 20-block cube: a 16-block section plus two blocks
 * on each side, starting at the origin passed to begin. Each slot carries a stamp, and begin bumps
 * the shared stamp, so every slot goes stale without clearing the arrays. The first lookup of a
 * slot in a snapshot fills it from the world, and later lookups return the stored value. Positions
 * outside the cube, and every other IBlockAccess method, go straight to the world, which must be
 * set by begin before any lookup.
 */
package ixrilor.client;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.Biome;

/**
 * {@link IBlockAccess} over a coordinate box backed by flat slot arrays with an
 * epoch stamp, so repeated lookups inside the box hit the world only once per
 * snapshot.
 */
final class SectionBlocks implements IBlockAccess {

    private static final int MARGIN = 2; //extra blocks cached on each side of the section
    /**
     * SIZE is 20, so each array holds 8000 slots.
     */
    private static final int SIZE = 16 + MARGIN * 2;

    private final IBlockState[] states = new IBlockState[SIZE * SIZE * SIZE];
    /**
     * Slots start at stamp 0 and begin makes the stamp at least 1, so fresh slots never look
     * filled.
     */
    private final int[] stamps = new int[states.length];
    private final int[] lights = new int[states.length];
    private final int[] lightStamps = new int[states.length];
    private int stamp;
    private World world;
    private int x0, y0, z0;

    SectionBlocks begin(World world, int ox, int oy, int oz) {
        this.world = world;
        // Shifted by MARGIN so local index 0 is two blocks before the section origin.
        this.x0 = ox - MARGIN;
        this.y0 = oy - MARGIN;
        this.z0 = oz - MARGIN;
        stamp++;
        return this;
    }

    @Override
    public IBlockState func_180495_p(BlockPos pos) { //getBlockState
        // Passes the existing pos so a cache miss reuses it instead of allocating.
        return state(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), pos);
    }

    /** Primitive-coordinate lookup, skipping the {@link BlockPos} allocation. */
    IBlockState state(int x, int y, int z) {
        return state(x, y, z, null);
    }

    private IBlockState state(int x, int y, int z, @Nullable BlockPos pos) {
        int lx = x - x0, ly = y - y0, lz = z - z0;
        // After begin with ox 32, x0 is 30: x 29 gives lx -1 and goes to the world uncached, x 49
        // gives lx 19 and is cached, x 50 is outside.
        if (lx < 0 || ly < 0 || lz < 0 || lx >= SIZE || ly >= SIZE || lz >= SIZE) {
            return world.func_180495_p(pos != null ? pos : new BlockPos(x, y, z));
        }
        // The layout is y, then z, then x, giving indices 0 to 7999.
        int index = (ly * SIZE + lz) * SIZE + lx;
        if (stamps[index] != stamp) {
            stamps[index] = stamp;
            states[index] = world.func_180495_p(pos != null ? pos : new BlockPos(x, y, z));
        }
        return states[index];
    }

    @Override
    public int func_175626_b(BlockPos pos, int lightValue) { //getCombinedLight
        // Honours the given lightValue and is never cached, unlike light, which always passes 0.
        return world.func_175626_b(pos, lightValue);
    }

    /** Combined light at a position, memoized per snapshot. */
    int light(int x, int y, int z) {
        int lx = x - x0, ly = y - y0, lz = z - z0;
        if (lx < 0 || ly < 0 || lz < 0 || lx >= SIZE || ly >= SIZE || lz >= SIZE) {
            return world.func_175626_b(new BlockPos(x, y, z), 0);
        }
        int index = (ly * SIZE + lz) * SIZE + lx;
        // Separate stamps, so loading a state does not mark that slot's light as loaded.
        if (lightStamps[index] != stamp) {
            lightStamps[index] = stamp;
            lights[index] = world.func_175626_b(new BlockPos(x, y, z), 0);
        }
        return lights[index];
    }

    @Override @Nullable
    public TileEntity func_175625_s(BlockPos pos) { //getTileEntity
        return world.func_175625_s(pos);
    }

    @Override
    public boolean func_175623_d(BlockPos pos) { //isAirBlock
        // Goes through the cached state lookup and hands this view, not the world, to the block's
        // air check.
        IBlockState state = func_180495_p(pos);
        return state.func_177230_c().isAir(state, this, pos);
    }

    @Override
    public Biome func_180494_b(BlockPos pos) { //getBiome
        return world.func_180494_b(pos);
    }

    @Override
    public int func_175627_a(BlockPos pos, EnumFacing facing) { //getStrongPower
        return world.func_175627_a(pos, facing);
    }

    @Override
    public WorldType func_175624_G() { //getWorldType
        return world.func_175624_G();
    }

    @Override
    public boolean isSideSolid(BlockPos pos, EnumFacing side, boolean _default) {
        return world.isSideSolid(pos, side, _default);
    }
}
