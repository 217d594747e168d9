// Stand-in for the game's net.minecraft.world.World (1.12.2, with Forge additions): a plain in-memory world.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.profiler.Profiler;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.WorldInfo;

public class World implements IBlockAccess {
    public final boolean field_72995_K;
    public final WorldProvider field_73011_w;
    public Random field_73012_v = new Random();
    public final List<Entity> field_72996_f = new ArrayList<>();
    public final List<EntityPlayer> field_73010_i = new ArrayList<>();
    protected final List<IWorldEventListener> field_73021_x = new ArrayList<>();
    protected final ISaveHandler field_73019_z;
    protected final WorldInfo field_72986_A;
    public final Profiler field_72984_F;
    protected final IChunkProvider field_73020_y;
    /** Rain and thunder strength, 0 to 1; the host sets them. */
    public float field_73004_o, field_73017_q;
    /** Sky light taken off by the time of day (0 by day, up to 11 at night); the host sets it. */
    public int field_73008_k;
    /** Block updates scheduled through func_175684_a, waiting for the host to run them. */
    public final Set<NextTickListEntry> pendingUpdates = new LinkedHashSet<>();

    protected World(ISaveHandler saveHandler, WorldInfo info, WorldProvider provider, Profiler profiler, boolean client) {
        field_73019_z = saveHandler;
        field_72986_A = info;
        field_73011_w = provider;
        field_72984_F = profiler;
        field_72995_K = client;
        field_73020_y = new Chunks();
    }

    /** Chunks kept in a map; provideChunk makes an empty (all air) chunk where none is loaded. */
    private final class Chunks implements IChunkProvider {
        private final Map<Long, Chunk> map = new HashMap<>();
        public Chunk func_186026_b(int x, int z) { return map.get(key(x, z)); }
        public Chunk func_186025_d(int x, int z) {
            Chunk c = map.get(key(x, z));
            if (c == null) map.put(key(x, z), c = new Chunk(World.this, x, z));
            return c;
        }
        public Collection<Chunk> func_189548_a() { return map.values(); }
        private long key(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }
    }

    public IChunkProvider func_72863_F() { return field_73020_y; }

    public void func_72954_a(IWorldEventListener listener) { field_73021_x.add(listener); }

    private static boolean outside(BlockPos pos) { return pos.func_177956_o() < 0 || pos.func_177956_o() >= 256; }

    @Nullable
    private Chunk loaded(BlockPos pos) { return field_73020_y.func_186026_b(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4); }

    public boolean func_175667_e(BlockPos pos) { return !outside(pos) && loaded(pos) != null; }

    public IBlockState func_180495_p(BlockPos pos) {
        Chunk c = outside(pos) ? null : loaded(pos);
        return c == null ? Blocks.field_150350_a.func_176223_P() : c.func_186032_a(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    public boolean func_175623_d(BlockPos pos) {
        IBlockState state = func_180495_p(pos);
        return state.func_177230_c().isAir(state, this, pos);
    }

    /** Flags: 1 updates neighbours, 2 notifies the listeners (on a client only without 4). */
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        if (outside(pos)) return false;
        Chunk chunk = field_73020_y.func_186025_d(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
        IBlockState old = chunk.func_177436_a(pos, state);
        if (old == null) return false;
        Block block = state.func_177230_c();
        if (!field_72995_K && old.func_177230_c() != block) block.func_176213_c(this, pos, state);
        blockChanged(pos, old, state, flags);
        if ((flags & 2) != 0 && (!field_72995_K || (flags & 4) == 0)) {
            for (IWorldEventListener l : new ArrayList<>(field_73021_x)) l.func_184376_a(this, pos, old, state, flags);
        }
        if (!field_72995_K && (flags & 1) != 0) {
            for (EnumFacing f : EnumFacing.values()) {
                BlockPos n = pos.func_177972_a(f);
                if (!func_175667_e(n)) continue;
                IBlockState ns = func_180495_p(n);
                ns.func_177230_c().func_189540_a(ns, this, n, block, pos);
            }
        }
        return true;
    }

    /** Hook for the host: called after every actual block change, whatever the flags. */
    protected void blockChanged(BlockPos pos, IBlockState oldState, IBlockState newState, int flags) {}

    public boolean func_175656_a(BlockPos pos, IBlockState state) { return func_180501_a(pos, state, 3); }

    public boolean func_175698_g(BlockPos pos) { return func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 3); }

    public boolean func_175655_b(BlockPos pos, boolean dropBlock) {
        IBlockState state = func_180495_p(pos);
        if (state.func_177230_c().isAir(state, this, pos)) return false;
        func_175718_b(2001, pos, Block.func_149682_b(state.func_177230_c()));
        if (dropBlock) state.func_177230_c().func_176226_b(this, pos, state, 0);
        return func_175698_g(pos);
    }

    /** Kept in pendingUpdates (once per position and block) for the host to run; ignored on a client. */
    public void func_175684_a(BlockPos pos, Block block, int delay) {
        if (field_72995_K) return;
        NextTickListEntry e = new NextTickListEntry(pos.func_185334_h(), block);
        e.field_77180_e = func_82737_E() + delay;
        pendingUpdates.add(e);
    }

    public void func_175718_b(int type, BlockPos pos, int data) {
        for (IWorldEventListener l : field_73021_x) l.func_180439_a(null, type, pos, data);
    }

    public void func_184133_a(@Nullable EntityPlayer player, BlockPos pos, SoundEvent sound, SoundCategory category, float volume, float pitch) {
        func_184148_a(player, pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5, sound, category, volume, pitch);
    }

    public void func_184148_a(@Nullable EntityPlayer player, double x, double y, double z, SoundEvent sound, SoundCategory category, float volume, float pitch) {
        for (IWorldEventListener l : field_73021_x) l.func_184375_a(player, sound, category, x, y, z, volume, pitch);
    }

    /** Plays a sound on this machine only: nothing in a plain world (the client world does it). */
    public void func_184134_a(double x, double y, double z, SoundEvent sound, SoundCategory category, float volume, float pitch, boolean distanceDelay) {}

    /** Listeners get the particle's ordinal in place of the game's particle id. */
    public void func_175688_a(EnumParticleTypes type, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, int... args) {
        for (IWorldEventListener l : field_73021_x) l.func_180442_a(type.ordinal(), false, x, y, z, xSpeed, ySpeed, zSpeed, args);
    }

    public void func_147458_c(int x1, int y1, int z1, int x2, int y2, int z2) {
        for (IWorldEventListener l : field_73021_x) l.func_147585_a(x1, y1, z1, x2, y2, z2);
    }

    public long func_82737_E() { return field_72986_A.func_82573_f(); }

    public int func_181545_F() { return 63; }

    public WorldType func_175624_G() { return WorldType.field_77137_b; }

    @Nullable
    public TileEntity func_175625_s(BlockPos pos) { return null; } // this world keeps no tile entities

    public boolean isSideSolid(BlockPos pos, EnumFacing side, boolean _default) {
        if (!func_175667_e(pos)) return _default;
        return func_180495_p(pos).func_193401_d(this, pos, side) == BlockFaceShape.SOLID;
    }

    /** No stand-in block gives redstone power, so nothing here is powered. */
    public int func_175627_a(BlockPos pos, EnumFacing facing) { return 0; }

    public boolean func_175640_z(BlockPos pos) { return false; }

    public boolean func_175660_a(EntityPlayer player, BlockPos pos) { return true; }

    /** Whether a block of the material lies in the box (the game also pushes the entity with the flow). */
    public boolean func_72918_a(AxisAlignedBB box, Material material, Entity entity) {
        for (BlockPos pos : within(box)) if (func_180495_p(pos).func_185904_a() == material) return true;
        return false;
    }

    /** Whether a liquid lies in the box. */
    public boolean func_72953_d(AxisAlignedBB box) {
        for (BlockPos pos : within(box)) if (func_180495_p(pos).func_185904_a().func_76224_d()) return true;
        return false;
    }

    private static List<BlockPos> within(AxisAlignedBB box) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.field_72340_a); x < Math.ceil(box.field_72336_d); x++)
            for (int y = (int) Math.floor(box.field_72338_b); y < Math.ceil(box.field_72337_e); y++)
                for (int z = (int) Math.floor(box.field_72339_c); z < Math.ceil(box.field_72334_f); z++) out.add(new BlockPos(x, y, z));
        return out;
    }

    public boolean func_72896_J() { return field_73004_o > 0.2F; }

    public boolean func_72911_I() { return field_73004_o * field_73017_q > 0.9F; }

    public boolean func_72935_r() { return field_73008_k < 4; }

    public int func_175657_ab() { return field_73008_k; }

    public BiomeProvider func_72959_q() { return field_73011_w.func_177499_m(); }

    public Biome func_180494_b(BlockPos pos) {
        Chunk c = loaded(pos);
        return c != null ? c.func_177411_a(pos, func_72959_q()) : func_72959_q().func_180631_a(pos);
    }

    /** The block above the highest one that blocks movement or is liquid (y 0 if none). */
    public BlockPos func_175725_q(BlockPos pos) {
        Chunk c = loaded(pos);
        int x = pos.func_177958_n(), z = pos.func_177952_p(), y = 255;
        for (; c != null && y >= 0; y--) {
            Material m = c.func_186032_a(x, y, z).func_185904_a();
            if (m.func_76230_c() || m.func_76224_d()) break;
        }
        return new BlockPos(x, c == null ? 0 : y + 1, z);
    }

    public boolean func_175678_i(BlockPos pos) {
        Chunk c = loaded(pos);
        return c == null || pos.func_177956_o() >= c.func_76611_b(pos.func_177958_n() & 15, pos.func_177952_p() & 15);
    }

    public boolean func_175727_C(BlockPos pos) {
        if (!func_72896_J() || !func_175678_i(pos) || func_175725_q(pos).func_177956_o() > pos.func_177956_o()) return false;
        Biome biome = func_180494_b(pos);
        return biome.func_76738_d() && biome.func_185353_n() >= 0.15F;
    }

    /**
     * Sky light runs straight down each column: 15 above the height map, then each block takes off
     * its light opacity (no sideways spreading).
     */
    public int func_175642_b(EnumSkyBlock type, BlockPos pos) {
        if (pos.func_177956_o() < 0) return 0;
        Chunk c = pos.func_177956_o() < 256 ? loaded(pos) : null;
        if (c == null) return type.field_77198_c;
        if (type == EnumSkyBlock.BLOCK) return 0; // no stand-in block gives off light
        int x = pos.func_177958_n(), z = pos.func_177952_p(), light = 15;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = c.func_76611_b(x & 15, z & 15) - 1; y >= pos.func_177956_o() && light > 0; y--) {
            at.func_181079_c(x, y, z);
            light -= c.func_186032_a(x, y, z).getLightOpacity(this, at);
        }
        return Math.max(light, 0);
    }

    public int func_175705_a(EnumSkyBlock type, BlockPos pos) { return func_175642_b(type, pos); }

    /** Sky light in bits 20-23, block light (at least lightValue) in bits 4-7. */
    public int func_175626_b(BlockPos pos, int lightValue) {
        int sky = func_175705_a(EnumSkyBlock.SKY, pos);
        int block = Math.max(func_175705_a(EnumSkyBlock.BLOCK, pos), lightValue);
        return sky << 20 | block << 4;
    }

    public float func_175724_o(BlockPos pos) {
        int light = Math.max(func_175705_a(EnumSkyBlock.SKY, pos) - field_73008_k, func_175705_a(EnumSkyBlock.BLOCK, pos));
        return field_73011_w.func_177497_p()[Math.max(0, light)];
    }

    /** Forge: no chunks are force-loaded here, so the given chunks pass through. */
    public Iterator<Chunk> getPersistentChunkIterable(Iterator<Chunk> chunks) { return chunks; }
}
