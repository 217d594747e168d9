package ixrilor.client;

import ixrilor.Ixrilor;
import ixrilor.block.IxrilorWater;
import ixrilor.handlers.ForgeConfigHandler;
import ixrilor.sim.Terrain;
import ixrilor.sim.Water;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Draws simulated water as part of the chunk meshes, as water blocks, instead of through
 * WaterRenderer, as the Draw Simulated Water In Chunks option asks.
 *
 * <p>Whether a shader pack is in use, and the shader vertex tagging, are reached through
 * reflection and switched off if that fails.
 */
@Mod.EventBusSubscriber(modid = "ixrilor", value = Side.CLIENT)
public final class ChunkWater {

    /** Celeritas and its forks draw chunks with lighting that separately drawn water does not match. */
    private static final boolean CELERITAS =
            ChunkWater.class.getClassLoader().getResource("org/taumc/celeritas/impl/world/WorldSlice.class") != null;

    /** Read from every thread; changed only by the client tick. */
    private static volatile boolean active;
    /** Set by the client tick after the tagging methods are resolved, so other threads see them. */
    private static volatile boolean shaders;
    private static boolean noShaders;
    private static boolean tagFailed;
    private static Field loaded;
    private static Method push;
    private static Method pop;

    /** Per thread, like ChunkLight: whether it is building a chunk mesh. */
    private static final ThreadLocal<boolean[]> DRAWING = ThreadLocal.withInitial(() -> new boolean[1]);

    /** Per thread: the vertex range and state last drawn as water, until taken. */
    private static final ThreadLocal<Drawn> DRAWN = ThreadLocal.withInitial(Drawn::new);

    private static final class Drawn {
        int start;
        int end;
        IBlockState water;
    }

    private ChunkWater() {}

    /** Whether simulated water is drawn as part of the chunks now. */
    public static boolean isActive() {
        return active;
    }

    public static void beginRedraw() {
        DRAWING.get()[0] = true;
    }

    public static void endRedraw() {
        DRAWING.get()[0] = false;
    }

    /** The state to mesh at a position while this thread builds a chunk mesh; otherwise the same instance. */
    public static IBlockState substitute(IBlockState state, BlockPos pos) {
        return substitute(state, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    public static IBlockState substitute(IBlockState state, int x, int y, int z) {
        if (!active || !DRAWING.get()[0]) return state;
        // The state the chunk showed before a recorded water change, until a redraw includes it.
        IBlockState shown = ChunkRedraws.shownState(x, y, z, state);
        // Only an open cell (class 1, like air) shows its standing water as a water block.
        IBlockState water = Terrain.classify(shown) == 1 ? water(x, y, z) : null;
        return water != null ? water : shown;
    }

    /** Blocks that can hold simulated water inside them also render in the translucent layer. */
    public static boolean wantsWaterLayer(IBlockState state) {
        return !IxrilorWater.clientVanilla && Terrain.holdsWater(state);
    }

    /** Whether the block is replaced by its water in this layer: the translucent one it is not drawn in itself. */
    public static boolean drawWaterInside(IBlockState state, BlockRenderLayer layer) {
        return layer == BlockRenderLayer.TRANSLUCENT && state.func_177230_c().func_180664_k() != BlockRenderLayer.TRANSLUCENT
                && wantsWaterLayer(state);
    }

    /** The water held inside the block at a position, or null where there is none. */
    public static IBlockState waterInside(BlockPos pos) {
        return water(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    /** The water block of the simulated water standing in a cell, or null below standing water. */
    private static IBlockState water(int x, int y, int z) {
        int height = ClientWaterCache.heightAnyThread(x, y, z);
        // Heights are quantized amounts, so the level is the one the water would settle at.
        return height < IxrilorWater.MIN_DRAWN ? null : IxrilorWater.state(Water.settleLevel(height * Water.FULL / 255));
    }

    /**
     * Tags the vertices that follow as this water block for the shader pack's vertex tagging;
     * returns whether it tagged, in which case untag must follow.
     */
    public static boolean tagAs(IBlockState water, BlockPos pos, IBlockAccess world, BufferBuilder buffer) {
        if (!shaders || tagFailed) return false;
        try {
            push.invoke(null, water, pos, world, buffer);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            tagFailed = true;
            Ixrilor.LOGGER.warn("Could not tag water for the shader pack, water in other blocks keeps their material", e);
            return false;
        }
    }

    public static void untag(BufferBuilder buffer) {
        try {
            pop.invoke(null, buffer);
        } catch (ReflectiveOperationException | RuntimeException e) {
            tagFailed = true;
        }
    }

    /** Records, for this thread, the vertex range just drawn as water. */
    public static void drewWater(int start, int end, IBlockState water) {
        Drawn drawn = DRAWN.get();
        drawn.start = start;
        drawn.end = end;
        drawn.water = water;
    }

    /** The water this thread drew last, with its range put in drawn; null when none or already taken. */
    public static IBlockState takeDrawnWater(int[] drawn) {
        Drawn last = DRAWN.get();
        IBlockState water = last.water;
        last.water = null;
        drawn[0] = last.start;
        drawn[1] = last.end;
        return water;
    }

    /** Follows the option and the client world, and redraws what a change affects. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        WorldClient world = mc.field_71441_e;
        shaders = shaderPack();
        boolean now;
        switch (ForgeConfigHandler.client.chunkWater) {
            case ALWAYS: now = true; break;
            case NEVER: now = false; break;
            default: now = CELERITAS || shaders;
        }
        now &= ForgeConfigHandler.client.renderWater;
        boolean vanilla = world != null && !IxrilorWater.isFinite(world);
        boolean switched = now != active;
        if (switched || vanilla != IxrilorWater.clientVanilla) {
            active = now;
            IxrilorWater.simulatedInChunks = now;
            IxrilorWater.clientVanilla = vanilla;
            if (switched) WaterRenderer.redrawAll();
            // Reloads the chunk renderers so their meshes follow the change.
            if (world != null) mc.field_71438_f.func_72712_a();
        }
        // WaterRenderer lets go of caught-up water changes only while it draws. Here the chunk
        // meshes drew the earlier state, so they are redrawn to show the change.
        if (active && world != null) ChunkRedraws.caughtUp(key -> world.func_147458_c(Water.keyX(key) * 16 + 1,
                Water.keyY(key) * 16 + 1, Water.keyZ(key) * 16 + 1, Water.keyX(key) * 16 + 14,
                Water.keyY(key) * 16 + 14, Water.keyZ(key) * 16 + 14), key -> {});
    }

    /** Whether an OptiFine shader pack is in use; resolves the tagging methods on the way. */
    private static boolean shaderPack() {
        if (noShaders) return false;
        try {
            if (loaded == null) {
                Class<?> builder = Class.forName("net.optifine.shaders.SVertexBuilder");
                push = builder.getMethod("pushEntity", IBlockState.class, BlockPos.class, IBlockAccess.class,
                        BufferBuilder.class);
                pop = builder.getMethod("popEntity", BufferBuilder.class);
                loaded = Class.forName("net.optifine.shaders.Shaders").getField("shaderPackLoaded");
            }
            return loaded.getBoolean(null);
        } catch (ClassNotFoundException e) {
            // No OptiFine: no shader pack.
            noShaders = true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            noShaders = true;
            Ixrilor.LOGGER.warn("Could not tell whether a shader pack is in use, simulated water is drawn apart"
                    + " from the chunks unless the option says otherwise", e);
        }
        return false;
    }
}
