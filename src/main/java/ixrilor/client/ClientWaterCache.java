package ixrilor.client;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.SectionHeights;
import ixrilor.sim.Water;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IWorldEventListener;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * The client's copy of the simulated water heights of the client world's dimension, as the
 * server sends them, and the watcher of the client world's block changes.
 */
@Mod.EventBusSubscriber(modid = "ixrilor", value = Side.CLIENT)
public final class ClientWaterCache {

    /** Written on the client thread, read from any thread. */
    private static final SectionHeights SECTIONS = new SectionHeights();

    /** Reports the client world's block changes to ChunkRedraws. */
    private static final IWorldEventListener CHANGES = new IWorldEventListener() {
        @Override
        public void func_184376_a(World world, BlockPos pos, IBlockState oldState, IBlockState newState, int flags) {
            // The same state object is a redraw request, not a change.
            if (oldState == newState) return;
            // A change to or from water keeps the earlier state shown until a redraw includes it.
            if (IxrilorWater.isWater(oldState) || IxrilorWater.isWater(newState)) ChunkRedraws.waterChanged(pos, oldState);
            else ChunkRedraws.blockChanged(pos);
        }

        @Override public void func_174959_b(BlockPos pos) {}

        @Override public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {}

        @Override
        public void func_184375_a(@Nullable EntityPlayer player, SoundEvent sound,
                SoundCategory category, double x, double y, double z, float volume, float pitch) {}

        @Override public void func_184377_a(SoundEvent sound, BlockPos pos) {}

        @Override
        public void func_180442_a(int particleID, boolean ignoreRange, double x, double y, double z,
                double xSpeed, double ySpeed, double zSpeed, int... parameters) {}

        @Override
        public void func_190570_a(int id, boolean ignoreRange, boolean minimiseParticleLevel, double x, double y,
                double z, double xSpeed, double ySpeed, double zSpeed, int... parameters) {}

        @Override public void func_72703_a(Entity entity) {}

        @Override public void func_72709_b(Entity entity) {}

        @Override public void func_180440_a(int soundID, BlockPos pos, int data) {}

        @Override public void func_180439_a(EntityPlayer player, int type, BlockPos pos, int data) {}

        @Override public void func_180441_b(int breakerId, BlockPos pos, int progress) {}
    };

    private ClientWaterCache() {}

    /**
     * Stores a section's heights (4096 cells in Water.cellIndex order, null when it holds no water
     * any more) and tells the drawing code which cells changed. Client thread only.
     */
    public static void update(int dimension, long key, byte[] heights) {
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        // Sections of another dimension than the client world's are dropped.
        if (world == null || world.field_73011_w.getDimension() != dimension) return;
        byte[] old = heights == null ? SECTIONS.remove(key) : SECTIONS.put(key, heights);
        if (old == null && heights == null) return;

        int ox = Water.keyX(key) * 16;
        int oy = Water.keyY(key) * 16;
        int oz = Water.keyZ(key) * 16;
        boolean chunks = ChunkWater.isActive();
        int borders = 0;
        for (int i = 0; i < 4096; i++) {
            int before = old == null ? 0 : old[i] & 0xFF;
            int after = heights == null ? 0 : heights[i] & 0xFF;
            if (before == after) continue;
            int lx = i & 15, ly = i >> 8, lz = (i >> 4) & 15;
            borders |= WaterRenderer.around(lx, ly, lz);
            int x = ox + lx, y = oy + ly, z = oz + lz;
            // While chunk water is active the chunk meshes draw the water itself.
            if (chunks) SettledRedraws.add(x, y, z);
            // The chunk meshes dim the sky light of the water cells below by this cell's water.
            if (ChunkLight.dimOf(before) != ChunkLight.dimOf(after)) {
                for (int dy = 1; dy <= ChunkLight.reach() && y - dy >= 0; dy++) SettledRedraws.add(x, y - dy, z);
            }
        }
        // One call for the section, reaching across every face a changed cell lies on.
        if (borders != 0) WaterRenderer.markDirty(key, borders);
    }

    /** The height of a cell, 0 to 255, 0 where nothing is cached. Client thread. */
    static int height(int x, int y, int z) {
        return SECTIONS.height(x, y, z);
    }

    /** {@link #height} for any thread, such as the chunk-building ones. */
    public static int heightAnyThread(int x, int y, int z) {
        return SECTIONS.height(x, y, z);
    }

    static boolean hasSection(long key) {
        return SECTIONS.containsKey(key);
    }

    static Set<Long> keys() {
        return SECTIONS.keySet();
    }

    /** The section's heights, or null when it is not cached. */
    static byte[] section(long key) {
        return SECTIONS.get(key);
    }

    /** Drops the column's sections and what the drawing code keeps for them. */
    static void unloadChunk(int cx, int cz) {
        for (int sy = 0; sy < 16; sy++) {
            long key = Water.sectionKey(cx, sy, cz);
            // Queued alone (bit 13), so the rebuild finds no heights and frees the section's mesh.
            if (SECTIONS.remove(key) != null) WaterRenderer.markDirty(key, 1 << 13);
            WaterRenderer.unloadSection(key);
        }
        ChunkRedraws.unloadChunk(cx, cz);
    }

    static void clear() {
        SECTIONS.clear();
        WaterRenderer.clear();
        ChunkRedraws.clear();
    }

    @SubscribeEvent
    public static void onWorldLoad(WorldEvent.Load event) {
        if (event.getWorld().field_72995_K) event.getWorld().func_72954_a(CHANGES);
    }
}
