/*
 * Builds and draws client-side meshes for simulated water, compiling one GL display list per
 * 16x16x16 section from the heights in ClientWaterCache. markDirty and markUrgent queue section
 * keys. Each frame onRenderWorldLast drains the urgent queue, then the dirty queue, through
 * rebuildGroup and rebuild, and then draws every list that is near enough and inside the view
 * frustum. rebuild runs buildCell on each cell that holds water; buildCell writes quads into the
 * one shared BUFFER using the static scratch state (colour, film flag, corner and colour caches,
 * building key), so only one section can be built at a time. When a film waits on an undrawn
 * section below, FILM_WAITS records the wait, and filmsCaughtUp later requeues the waiting
 * sections as urgent. All of this is skipped while ChunkWater is active.
 */
package ixrilor.client;

import ixrilor.Ixrilor;
import ixrilor.block.IxrilorWater;
import ixrilor.handlers.ForgeConfigHandler;
import ixrilor.mixin.vanilla.EntityRendererAccessor;
import ixrilor.sim.Terrain;
import ixrilor.sim.Water;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.block.BlockLiquid;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GLAllocation;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.WorldVertexBufferUploader;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.biome.BiomeColorHelper;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.client.event.ConfigChangedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.opengl.GL11;

/**
 * A static, client-side event subscriber; all of its state is static and is touched only from the
 * render and event callbacks below.
 */
@Mod.EventBusSubscriber(modid = "ixrilor", value = Side.CLIENT)
public final class WaterRenderer {

    /**
     * Maps section key to display list id. get returns 0 for a missing key, and rebuild relies on
     * that to tell "no list yet" from a real id.
     */
    private static final Long2IntOpenHashMap DISPLAY_LISTS = new Long2IntOpenHashMap();

    /**
     * Insertion-ordered and free of duplicates, so removeFirstLong serves sections first in, first
     * out, and marking a queued key again does not move it.
     */
    private static final LongLinkedOpenHashSet DIRTY = new LongLinkedOpenHashSet();
    /**
     * Drained before DIRTY. A key may sit in both sets, so the urgent path removes it from DIRTY
     * to avoid a second rebuild.
     */
    private static final LongLinkedOpenHashSet URGENT = new LongLinkedOpenHashSet();

    /**
     * Shared by every section build. Only one section may be written into it between begin and
     * finishDrawing.
     */
    private static final BufferBuilder BUFFER = new BufferBuilder(64 * 1024);
    private static final WorldVertexBufferUploader UPLOADER = new WorldVertexBufferUploader();
    /**
     * Scratch position that several helpers overwrite. It holds a value only until the next helper
     * call.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    /**
     * Moves bottom and side faces slightly inside the cell, so that they do not lie exactly on the
     * block boundary.
     */
    private static final float INSET = 0.001F;

    // Time box for the ordinary dirty queue per frame.
    private static final long REBUILD_NANOS = 2_000_000L;
    // Time box for urgent sections per frame.
    private static final long URGENT_NANOS = 4_000_000L;

    // Most sections rebuilt together in one group.
    private static final int MAX_GROUP = 64;

    // Surface height of a full but uncovered cell.
    private static final float FULL_HEIGHT = Water.RENDER_HEIGHT;

    /**
     * The three sprites are fetched again each frame in onRenderWorldLast, before any rebuild
     * reads them.
     */
    private static TextureAtlasSprite still;
    private static TextureAtlasSprite flow;
    private static TextureAtlasSprite overlay;

    /**
     * The biome colour of the cell being built, set in buildCell and read by every vertex call and
     * by the thinBlocks vertex sink.
     */
    private static int red;
    private static int green;
    private static int blue;
    /**
     * Whether the cell being built shows a film. It is set in buildCell before side reads it.
     */
    private static boolean film;

    // Surface corners shared between cells of the section being built, indexed by corner column and local height.
    private static final float[] corners = new float[17 * 17 * 16];
    /**
     * Generation stamp for each corner entry. An entry counts only when its stamp equals
     * generation, so increasing generation invalidates the whole cache without clearing the
     * arrays. Index (cx*17+cz)*16+ly: cx=16, cz=16, ly=15 gives 288*16+15 = 4623, the last slot.
     */
    private static final int[] cornerGeneration = new int[17 * 17 * 16];

    // Biome water colour per column of the section being built.
    private static final int[] colors = new int[16 * 16];
    /**
     * Same stamp scheme as the corners, indexed by column lx*16+lz, so the biome colour is looked
     * up once per column per build.
     */
    private static final int[] colorGeneration = new int[16 * 16];

    /**
     * Increased once per rebuild of a section that has heights.
     */
    private static int generation;
    /**
     * Set by corner when a door touches the corner; sharedCorner reads it right after the call.
     */
    private static boolean cornerDoors;

    /**
     * Key of the section being built, recorded by filmShown as the waiter.
     */
    private static long building;

    private static final SectionBlocks BLOCKS = new SectionBlocks();
    /**
     * Maps a section key to the sections whose film was held back until that section is shown.
     */
    private static final Long2ObjectOpenHashMap<LongOpenHashSet> FILM_WAITS =
            new Long2ObjectOpenHashMap<>();

    /**
     * Only static members; no instances are made.
     */
    private WaterRenderer() {
    }

    /**
     * borders is a 27-bit mask of the 3x3x3 section neighbourhood, bit (dx+1)*9+(dy+1)*3+(dz+1).
     * Bit 13 is the section itself, which is already added. Bit 22 gives 22/9=2 so dx=+1, 7%3=1 so
     * dy=0, 22%3=1 so dz=0: the section to the east.
     */
    static void markDirty(long key, int borders) {
        DIRTY.add(key);
        int sx = Water.keyX(key);
        int sy = Water.keyY(key);
        int sz = Water.keyZ(key);
        for (int bit = 0; bit < 27; bit++) {
            if ((borders & (1 << bit)) == 0 || bit == 13) {
                continue;
            }
            // Section Y must stay within 0..15; neighbours above or below the world are dropped.
            int ny = sy + bit / 3 % 3 - 1;
            if (ny < 0 || ny > 15) {
                continue;
            }
            long neighbor = Water.sectionKey(sx + bit / 9 - 1, ny, sz + bit % 3 - 1);
            // Only neighbours that hold water or already have a mesh need remeshing.
            if (ClientWaterCache.hasSection(neighbor) || DISPLAY_LISTS.containsKey(neighbor)) {
                DIRTY.add(neighbor);
            }
        }
    }

    /**
     * Gives the border mask for a local cell: an axis adds -1 when the coordinate is 0 and +1 when
     * it is 15, so inner cells give only bit 13. The shift takes the whole sum, since << binds
     * looser than + and *. Example x=15, y=7, z=0 sets bits 12, 13, 21 and 22.
     */
    static int around(int x, int y, int z) {
        int bits = 0;
        for (int dx = x == 0 ? -1 : 0; dx <= (x == 15 ? 1 : 0); dx++) {
            for (int dy = y == 0 ? -1 : 0; dy <= (y == 15 ? 1 : 0); dy++) {
                for (int dz = z == 0 ? -1 : 0; dz <= (z == 15 ? 1 : 0); dz++) {
                    bits |= 1 << (dx + 1) * 9 + (dy + 1) * 3 + dz + 1;
                }
            }
        }
        return bits;
    }

    /**
     * Puts a section ahead of the ordinary dirty list.
     */
    static void markUrgent(long key) {
        URGENT.add(key);
    }

    /**
     * Frees every baked mesh and, unless ChunkWater is active, queues every cached section to be rebuilt from what
     * the cache already holds.
     */
    static void redrawAll() {
        // The lists are freed before the map is cleared, because the ids are lost once the map is
        // emptied.
        for (int list : DISPLAY_LISTS.values()) {
            GLAllocation.func_74523_b(list);
        }
        DISPLAY_LISTS.clear();
        URGENT.clear();
        DIRTY.clear();
        if (!ChunkWater.isActive()) {
            for (long key : ClientWaterCache.keys()) {
                DIRTY.add(key);
            }
        }
    }

    /**
     * Drops the set of sections that were waiting for this key to be shown.
     */
    static void unloadSection(long key) {
        FILM_WAITS.remove(key);
    }

    /**
     * Frees every list and drops all queued work and waits, leaving nothing drawn until sections
     * are marked again.
     */
    static void clear() {
        for (int list : DISPLAY_LISTS.values()) {
            GLAllocation.func_74523_b(list);
        }
        DISPLAY_LISTS.clear();
        FILM_WAITS.clear();
        DIRTY.clear();
        URGENT.clear();
    }

    @SubscribeEvent
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        WorldClient world = mc.field_71441_e;
        Entity view = mc.func_175606_aa();
        if (world == null || view == null || !ForgeConfigHandler.client.renderWater) {
            return;
        }
        if (ChunkWater.isActive()) {
            return;
        }

        // Fetched every frame, so that builds use the sprites of the current texture atlas.
        still = mc.func_147117_R().func_110572_b("minecraft:blocks/water_still");
        flow = mc.func_147117_R().func_110572_b("minecraft:blocks/water_flow");
        overlay = mc.func_147117_R().func_110572_b("minecraft:blocks/water_overlay");

        // Counts sections, not groups; each group spends as many as it built.
        int budget = ForgeConfigHandler.client.meshRebuildsPerFrame;
        // Called before the queues are drained, so sections marked urgent through these callbacks
        // are rebuilt in this same frame.
        ChunkRedraws.caughtUp(WaterRenderer::markUrgent, WaterRenderer::filmsCaughtUp);

        // Urgent sections first, within their own time box.
        long urgentDeadline = System.nanoTime() + URGENT_NANOS;
        while (!URGENT.isEmpty() && System.nanoTime() < urgentDeadline) {
            long key = URGENT.removeFirstLong();
            DIRTY.remove(key);
            // Urgent work ignores the rebuild budget. Each group builds at least one section, so
            // the queue always makes progress, even once the deadline has passed.
            rebuildGroup(world, key, MAX_GROUP, urgentDeadline);
        }

        // Then the ordinary queue, limited by both the rebuild budget and time.
        long deadline = System.nanoTime() + REBUILD_NANOS;
        while (!DIRTY.isEmpty() && budget > 0 && System.nanoTime() < deadline) {
            // limit is min(budget, MAX_GROUP), so a group never builds more than the budget left.
            // With budget 10 and a group that builds 7 sections, budget becomes 3 and stays at
            // zero or more.
            budget -= rebuildGroup(world, DIRTY.removeFirstLong(), Math.min(budget, MAX_GROUP), deadline);
        }

        // Nothing has been built, so there is no GL state to set up.
        if (DISPLAY_LISTS.isEmpty()) {
            return;
        }

        float partialTicks = event.getPartialTicks();
        // Interpolates the camera between last and current tick positions: previous x 10, current
        // x 11 and partialTicks 0.25 give 10.25.
        double camX = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partialTicks;
        double camY = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partialTicks;
        double camZ = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partialTicks;

        // Sections are culled by horizontal distance and by the view frustum.
        int distance = Math.min(ForgeConfigHandler.client.renderDistance, mc.field_71474_y.field_151451_c) * 16 + 8;
        double maxDistanceSq = (double) distance * distance;

        Frustum frustum = new Frustum();
        // The frustum is positioned at the camera, so the section boxes below are tested in world
        // coordinates.
        frustum.func_78547_a(camX, camY, camZ);

        // Sets up translucent drawing: fog, lightmap, block atlas, alpha blending, a depth test
        // without depth writes, and smooth shading. Everything changed here is undone after the
        // loop, and the matrix push is matched by the pop at the end.
        GlStateManager.func_179094_E();
        ((EntityRendererAccessor) mc.field_71460_t).ixrilor_setupFog(0, partialTicks);
        mc.field_71460_t.func_180436_i();
        RenderHelper.func_74518_a();
        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
        mc.func_110434_K().func_110581_b(TextureMap.field_110575_b).func_174936_b(false, mc.field_71474_y.field_151442_I > 0);
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        GlStateManager.func_179126_j();
        // Depth writes are off, so water does not hide other translucent geometry drawn after it.
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179089_o();
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);

        // The fast iterator may reuse one entry object, so key and value are read before the next
        // call.
        ObjectIterator<Long2IntMap.Entry> it = DISPLAY_LISTS.long2IntEntrySet().fastIterator();
        while (it.hasNext()) {
            Long2IntMap.Entry entry = it.next();
            long key = entry.getLongKey();
            // Lists hold section-local coordinates from 0 to 16, so each is translated by its
            // origin relative to the camera.
            double ox = Water.keyX(key) * 16 - camX;
            double oy = Water.keyY(key) * 16 - camY;
            double oz = Water.keyZ(key) * 16 - camZ;
            // Horizontal distance to the section centre only; height plays no part in this cut.
            double dx = ox + 8;
            double dz = oz + 8;
            if (dx * dx + dz * dz > maxDistanceSq) {
                continue;
            }
            int bx = Water.keyX(key) * 16;
            int by = Water.keyY(key) * 16;
            int bz = Water.keyZ(key) * 16;
            if (!frustum.func_78548_b(bx, by, bz, bx + 16, by + 16, bz + 16)) {
                continue;
            }

            // Each list is drawn under its own push and pop, so the translation does not carry
            // over to the next section.
            GlStateManager.func_179094_E();
            GlStateManager.func_179137_b(ox, oy, oz);
            GlStateManager.func_179148_o(entry.getIntValue());
            GlStateManager.func_179121_F();
        }

        // Restores the state changed above, in reverse order, and pops the matrix pushed before
        // setup.
        GlStateManager.func_179103_j(GL11.GL_FLAT);
        GlStateManager.func_179089_o();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179084_k();
        mc.func_110434_K().func_110581_b(TextureMap.field_110575_b).func_174935_a();
        mc.field_71460_t.func_175072_h();
        GlStateManager.func_179106_n();
        GlStateManager.func_179121_F();
    }

    @SubscribeEvent
    public static void onConfigChanged(ConfigChangedEvent.PostConfigChangedEvent event) {
        // The event fires for every mod's config, so other mods' changes are ignored.
        if (!event.getModID().equals("ixrilor")) {
            return;
        }
        // Enabling rendering queues all cached sections; disabling it frees all lists and queues.
        if (ForgeConfigHandler.client.renderWater) {
            for (long key : ClientWaterCache.keys()) {
                DIRTY.add(key);
            }
        } else {
            clear();
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != null) {
            // Reloads the world renderers, but only when a world is loaded.
            mc.field_71438_f.func_72712_a();
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Only client-side worlds feed the client cache; the chunk's x and z coordinates select
        // what is dropped.
        if (event.getWorld().field_72995_K) {
            ClientWaterCache.unloadChunk(event.getChunk().field_76635_g, event.getChunk().field_76647_h);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld().field_72995_K) {
            ClientWaterCache.clear();
        }
    }

    /**
     * Builds a connected group: each built section pulls in any still-queued neighbour among its
     * 26, taking it out of both queues. Building stops once the group is used up, limit is
     * reached, or the deadline passes after the first section. Returns the number built.
     */
    private static int rebuildGroup(WorldClient world, long first, int limit, long deadline) {
        LongArrayList group = new LongArrayList();
        group.add(first);
        // The first section is always rebuilt; later ones only while time remains.
        int built = 0;
        // built == 0 lets the first section through after the deadline, which is what keeps the
        // queues moving.
        while (built < group.size() && built < limit && (built == 0 || System.nanoTime() < deadline)) {
            long key = group.getLong(built);
            rebuild(world, key);
            // Queued neighbours join the group so adjacent sections are rebuilt together.
            int sx = Water.keyX(key);
            int sy = Water.keyY(key);
            int sz = Water.keyZ(key);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // Neighbour Y must stay within 0..15; X and Z are not limited.
                        if (sy + dy < 0 || sy + dy > 15) {
                            continue;
                        }
                        long neighbor = Water.sectionKey(sx + dx, sy + dy, sz + dz);
                        // The non-short-circuit | removes the key from both queues even when the
                        // first removal succeeds.
                        if (DIRTY.remove(neighbor) | URGENT.remove(neighbor)) {
                            group.add(neighbor);
                        }
                    }
                }
            }
            built++;
        }
        // What did not fit goes back to the queue rather than being rebuilt anyway.
        for (int n = built; n < group.size(); n++) {
            DIRTY.add(group.getLong(n));
        }
        return built;
    }

    /**
     * A null heights array means the section holds no simulated water, so its list is freed.
     * Otherwise every cell with a non-zero height is built into BUFFER, and the result is compiled
     * into the section's list.
     */
    private static void rebuild(WorldClient world, long key) {
        byte[] heights = ClientWaterCache.section(key);
        boolean any = false;

        if (heights != null) {
            int ox = Water.keyX(key) * 16;
            int oy = Water.keyY(key) * 16;
            int oz = Water.keyZ(key) * 16;
            // Invalidates the corner and colour caches from the previous section.
            generation++;
            building = key;

            SectionBlocks blocks = BLOCKS.begin(world, ox, oy, oz);
            BUFFER.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
            RuntimeException failed = null;
            try {
                // Index order is y, then z, then x: i=419 gives lx=419&15=3, ly=419>>8=1,
                // lz=(419>>4)&15=10.
                for (int i = 0; i < 4096; i++) {
                    if (heights[i] != 0) {
                        any |= buildCell(blocks, ox, oy, oz, i & 15, i >> 8, (i >> 4) & 15);
                    }
                }
            } catch (RuntimeException ex) {
                failed = ex;
            } finally {
                // finishDrawing runs even after an exception, so the shared buffer is not left
                // mid-draw for the next build.
                BUFFER.func_178977_d();
            }
            // A failed build discards the partial mesh.
            if (failed != null) {
                Ixrilor.LOGGER.error("Failed to build simulated water mesh of a section", failed);
                // Routes a failed build into the removal path below, which also resets the buffer.
                any = false;
            }
        }

        // 0 means no list yet, because display list ids from GL are non-zero.
        int list = DISPLAY_LISTS.get(key);
        if (!any) {
            // Discards whatever the buffer holds, so a failed or empty build leaves nothing behind
            // for the next section.
            BUFFER.func_178965_a();
            if (list != 0) {
                GLAllocation.func_74523_b(list);
                DISPLAY_LISTS.remove(key);
            }
            return;
        }
        // An existing id is reused, and its contents are replaced by the new compile.
        if (list == 0) {
            list = GLAllocation.func_74526_a(1);
            DISPLAY_LISTS.put(key, list);
        }
        // The uploader draws the buffer while the list is compiling, so the quads are recorded
        // into the list.
        GlStateManager.func_187423_f(list, GL11.GL_COMPILE);
        UPLOADER.func_181679_a(BUFFER);
        GlStateManager.func_187415_K();
    }

    /**
     * Emits the quads for one cell: top, bottom, four sides and the water in nearby thin blocks.
     * Returns whether any were added; lx, ly and lz are section-local, while x, y and z are world
     * coordinates.
     */
    private static boolean buildCell(SectionBlocks world, int ox, int oy, int oz, int lx, int ly, int lz) {
        int x = ox + lx;
        int y = oy + ly;
        int z = oz + lz;

        // Cells already showing a water block are skipped.
        if (IxrilorWater.isWater(shown(world, x, y, z))) {
            return false;
        }
        if (IxrilorWater.isTrace(world, new BlockPos(x, y, z), ClientWaterCache.height(x, y, z))) {
            return false;
        }

        float surface = surface(world, x, y, z);
        // Packed light: sky level in bits 20-23, block light in the low 16 bits. Sky 15 with block
        // 7 (0xF00070) gives a sky coordinate of 240 and a block coordinate of 0x70 = 112.
        int light = world.light(x, y, z);
        int column16 = lx * 16 + lz;
        // The colour is fetched only the first time this column is seen in the current build.
        if (colorGeneration[column16] != generation) {
            colorGeneration[column16] = generation;
            colors[column16] = BiomeColorHelper.func_180288_c(world, POS.func_181079_c(x, y, z));
        }
        int color = colors[column16];
        red = (color >> 16) & 255;
        green = (color >> 8) & 255;
        blue = color & 255;
        // Sky light is the brighter of this cell and the one above.
        int above = (world.light(x, y + 1, z) >> 20) & 15;
        int skyLevel = Math.max(
                ChunkLight.dimmed((light >> 20) & 15, x, y, z), ChunkLight.dimmed(above, x, y + 1, z));
        int sky = skyLevel << 4;
        int block = light & 0xFFFF;
        boolean added = false;
        // A cell filled to 1 or more gets no top face, and its side faces run to full height.
        boolean column = surface >= 1f;
        // Set here because side reads the static film field for every side of this cell.
        film = filmShown(world, x, y, z);

        // The four surface corners are shared with the neighbouring cells.
        BlockPos cell = new BlockPos(x, y, z);
        // Corners sit at the cell's west-north, east-north, east-south and west-south points. The
        // cell's own surface is the fallback when a corner has no value.
        float s00 = sharedCorner(world, x, y, z, lx, ly, lz, surface, cell);
        float s10 = sharedCorner(world, x + 1, y, z, lx + 1, ly, lz, surface, cell);
        float s11 = sharedCorner(world, x + 1, y, z + 1, lx + 1, ly, lz + 1, surface, cell);
        float s01 = sharedCorner(world, x, y, z + 1, lx, ly, lz + 1, surface, cell);

        // A door in the cell levels the surface across it from the side away from the door.
        EnumFacing door = Terrain.doorSide(world, cell, world.func_180495_p(cell));
        // A west door makes the west corners copy the east ones, and so on, which flattens the
        // surface across the cell.
        if (door == EnumFacing.WEST) {
            s00 = s10;
            s01 = s11;
        } else if (door == EnumFacing.EAST) {
            s10 = s00;
            s11 = s01;
        } else if (door == EnumFacing.NORTH) {
            s00 = s01;
            s10 = s11;
        } else if (door == EnumFacing.SOUTH) {
            s01 = s00;
            s11 = s10;
        }

        float h00 = column ? 1f : s00;
        float h10 = column ? 1f : s10;
        float h11 = column ? 1f : s11;
        float h01 = column ? 1f : s01;

        // Side faces reach down into a partial liquid below when the cell below holds no simulated water.
        float floor = ClientWaterCache.height(x, y - 1, z) == 0
                ? Math.min(0f, liquidLevel(world, x, y - 1, z) - 1f)
                : 0f;

        // Top surface, with a back face when it can be seen from beneath.
        if (surface < 1f) {
            float u0 = still.func_94209_e();
            float u1 = still.func_94212_f();
            float v0 = still.func_94206_g();
            float v1 = still.func_94210_h();
            vertex(lx, ly + h00, lz, u0, v0, sky, block);
            vertex(lx, ly + h01, lz + 1, u0, v1, sky, block);
            vertex(lx + 1, ly + h11, lz + 1, u1, v1, sky, block);
            vertex(lx + 1, ly + h10, lz, u1, v0, sky, block);
            if (shownFromBelow(world, x, y + 1, z)) {
                vertex(lx, ly + h00, lz, u0, v0, sky, block);
                vertex(lx + 1, ly + h10, lz, u1, v0, sky, block);
                vertex(lx + 1, ly + h11, lz + 1, u1, v1, sky, block);
                vertex(lx, ly + h01, lz + 1, u0, v1, sky, block);
            }
            added = true;
        }

        // Bottom face over open, non-liquid space below.
        if (ClientWaterCache.height(x, y - 1, z) == 0 && !isOpaque(world, x, y - 1, z) && !isLiquid(world, x, y - 1, z)) {
            float u0 = still.func_94209_e();
            float u1 = still.func_94212_f();
            float v0 = still.func_94206_g();
            float v1 = still.func_94210_h();
            float by = ly + INSET;
            int below = world.light(x, y - 1, z);
            int belowSky = ((below >> 20) & 15) << 4;
            int belowBlock = below & 0xFFFF;
            vertex(lx, by, lz, u0, v0, belowSky, belowBlock, 0.5F);
            vertex(lx + 1, by, lz, u1, v0, belowSky, belowBlock, 0.5F);
            vertex(lx + 1, by, lz + 1, u1, v1, belowSky, belowBlock, 0.5F);
            vertex(lx, by, lz + 1, u0, v1, belowSky, belowBlock, 0.5F);
            added = true;
        }

        // Side faces, except toward thin blocks, which are handled by thinBlocks.
        if (!isThin(world, x, y, z - 1)) {
            added |= side(world, x, y, z - 1, lx, ly, lz + INSET, lx + 1, lz + INSET, h00, h10, s00, s10, floor, column, EnumFacing.NORTH);
        }
        if (!isThin(world, x, y, z + 1)) {
            added |= side(world, x, y, z + 1, lx + 1, ly, lz + 1 - INSET, lx, lz + 1 - INSET, h11, h01, s11, s01, floor, column, EnumFacing.SOUTH);
        }
        if (!isThin(world, x - 1, y, z)) {
            added |= side(world, x - 1, y, z, lx + INSET, ly, lz + 1, lx + INSET, lz, h01, h00, s01, s00, floor, column, EnumFacing.WEST);
        }
        if (!isThin(world, x + 1, y, z)) {
            added |= side(world, x + 1, y, z, lx + 1 - INSET, ly, lz, lx + 1 - INSET, lz + 1, h10, h11, s10, s11, floor, column, EnumFacing.EAST);
        }

        // Thin blocks around the cell draw their water here, so the side faces toward them are
        // left out above.
        added |= thinBlocks(world, x, y, z, lx, ly, lz);

        return added;
    }

    private static boolean isThin(SectionBlocks world, int x, int y, int z) {
        return IxrilorWater.isThin(world, world.state(x, y, z));
    }

    // Draws the water inside thin blocks around the cell.
    private static boolean thinBlocks(SectionBlocks world, int x, int y, int z, int lx, int ly, int lz) {
        boolean added = false;
        BlockPos water = new BlockPos(x, y, z);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos pos = water.func_177982_a(dx, 0, dz);
                IBlockState state = world.func_180495_p(pos);
                if (!IxrilorWater.isThin(world, state) || !ThinBlockWater.drawsFor(pos, water)) {
                    continue;
                }
                int light = world.light(x + dx, y, z + dz);
                int sky = ((light >> 20) & 15) << 4;
                int block = light & 0xFFFF;
                added |= ThinBlockWater.draw(world, pos, state, true,
                        (vx, vy, vz, u, v, shade) -> BUFFER.func_181662_b(vx, vy, vz)
                                .func_181669_b((int) (red * shade), (int) (green * shade),
                                        (int) (blue * shade), 255)
                                .func_187315_a(u, v).func_187314_a(sky, block).func_181675_d(),
                        still, lx + dx, ly, lz + dz);
            }
        }
        return added;
    }

    /**
     * Draws one side quad toward a neighbour, with a back face when it is not against a solid
     * face, and returns false when it draws nothing. edge0 and edge1 are the shared corner heights
     * at the two ends of the face.
     */
    private static boolean side(SectionBlocks world, int nx, int y, int nz, float x0, int ly, float z0, float x1, float z1,
                                float top0, float top1, float edge0,
                                float edge1, float floor, boolean column, EnumFacing toward) {
        if (isOpaque(world, nx, y, nz)) {
            return false;
        }
        float neighbor = surface(world, nx, y, nz);
        // A neighbour with water hides the face, unless this is a full column beside a lower surface.
        if (neighbor >= 0f && (!column || neighbor >= 1f)) {
            return false;
        }
        float bottom0;
        float bottom1;
        // Beside water the face starts at the corner heights, clamped at 0. With edges at 0.4 and
        // a full column, the face spans 0.4 to 1.
        if (neighbor >= 0f) {
            bottom0 = Math.max(0f, edge0);
            bottom1 = Math.max(0f, edge1);
        } else {
            float bottom = floor;
            // Over an open neighbour, the face reaches down to a partial surface below it.
            if (!isSolid(world, nx, y, nz) && !film) {
                float below = surface(world, nx, y - 1, nz);
                if (below >= 0f && below < 1f) {
                    bottom = Math.min(bottom, below - 1f);
                }
            }
            bottom1 = bottom;
            bottom0 = bottom;
        }
        // Both ends are at or under the bottom, so the quad would have no height.
        if (top0 <= bottom0 && top1 <= bottom1) {
            return false;
        }
        // Against a solid face the overlay sprite is used, otherwise the flowing one.
        POS.func_181079_c(nx, y, nz);
        // The neighbour's face toward this cell decides the sprite, because toward is reversed.
        TextureAtlasSprite sprite = world.func_180495_p(POS).func_193401_d(world, POS, toward.func_176734_d())
                == BlockFaceShape.SOLID ? overlay : flow;
        float u0 = sprite.func_94209_e();
        // The face uses half the sprite's width. V follows height at 8 pixels per block, clamped
        // at 16: a top at 1 maps to 0 pixels and a bottom at -0.5 maps to 12.
        float u1 = sprite.func_94214_a(8);
        int light = world.light(nx, y, nz);
        int sky = ((light >> 20) & 15) << 4;
        int block = light & 0xFFFF;
        // Faces along Z are drawn brighter than faces along X.
        float shade = toward.func_176740_k() == EnumFacing.Axis.Z ? 0.8F : 0.6F;

        vertex(x0, ly + bottom0, z0, u0, sprite.func_94207_b(Math.min(16, (1f - bottom0) * 8)), sky, block, shade);
        // max(top, bottom) keeps an end whose top is below the bottom from turning the quad inside
        // out.
        vertex(x0, ly + Math.max(top0, bottom0), z0, u0, sprite.func_94207_b(Math.min(16, (1f - top0) * 8)), sky, block, shade);
        vertex(x1, ly + Math.max(top1, bottom1), z1, u1, sprite.func_94207_b(Math.min(16, (1f - top1) * 8)), sky, block, shade);
        vertex(x1, ly + bottom1, z1, u1, sprite.func_94207_b(Math.min(16, (1f - bottom1) * 8)), sky, block, shade);
        if (sprite != overlay) {
            // Faces not against a solid block are also drawn from the back.
            vertex(x0, ly + bottom0, z0, u0, sprite.func_94207_b(Math.min(16, (1f - bottom0) * 8)), sky, block, shade);
            vertex(x1, ly + bottom1, z1, u1, sprite.func_94207_b(Math.min(16, (1f - bottom1) * 8)), sky, block, shade);
            vertex(x1, ly + Math.max(top1, bottom1), z1, u1, sprite.func_94207_b(Math.min(16, (1f - top1) * 8)), sky, block, shade);
            vertex(x0, ly + Math.max(top0, bottom0), z0, u0, sprite.func_94207_b(Math.min(16, (1f - top0) * 8)), sky, block, shade);
        }
        return true;
    }

    /** Whether the top can be seen from beneath: some cell around the given one is neither liquid nor a full cube. */
    private static boolean shownFromBelow(SectionBlocks world, int x, int y, int z) {
        // Above the world there is nothing to cover the surface.
        if (y > 255) {
            return true;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                POS.func_181079_c(x + dx, y, z + dz);
                IBlockState state = world.func_180495_p(POS);
                if (!state.func_185904_a().func_76224_d() && !state.func_185913_b()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Full-brightness colour, used for the top face.
     */
    private static void vertex(float x, float y, float z, float u, float v, int sky, int block) {
        BUFFER.func_181662_b(x, y, z).func_181669_b(red, green, blue, 255).func_187315_a(u, v).func_187314_a(sky, block).func_181675_d();
    }

    /**
     * The colour is scaled by shade and truncated to an int per channel.
     */
    private static void vertex(float x, float y, float z, float u, float v, int sky, int block, float shade) {
        BUFFER.func_181662_b(x, y, z)
                .func_181669_b((int) (red * shade), (int) (green * shade), (int) (blue * shade), 255)
                .func_187315_a(u, v).func_187314_a(sky, block).func_181675_d();
    }

    /**
     * The surface height of a cell: from the simulated height where there is one, otherwise from a shown liquid,
     * and negative where there is no water.
     */
    private static float surface(SectionBlocks world, int x, int y, int z) {
        int height = ClientWaterCache.height(x, y, z);
        if (height == 0) {
            return liquidHeight(world, x, y, z);
        }
        if (raised(world, x, y + 1, z)) {
            return 1f;
        }
        // A full cell under an opaque block fills the whole block.
        if (height >= 255 && isOpaque(world, x, y + 1, z)) {
            return 1f;
        }
        // Scales the 0..255 height to 0..FULL_HEIGHT: 255 gives FULL_HEIGHT, and 128 gives about
        // 0.502 of it.
        return height / 255f * FULL_HEIGHT;
    }

    /**
     * The surface height of a shown liquid, or -1 where there is none.
     */
    private static float liquidHeight(SectionBlocks world, int x, int y, int z) {
        // Outside the world there is no liquid.
        if (y < 0 || y > 255) {
            return -1f;
        }
        IBlockState state = shown(world, x, y, z);
        if (!state.func_185904_a().func_76224_d()) {
            return -1f;
        }
        // A raised cell above makes this one full, so stacked water forms one unbroken column.
        if (raised(world, x, y + 1, z)) {
            return 1f;
        }
        if (IxrilorWater.isWater(state) && IxrilorWater.level(state) == 8
                && isOpaque(world, x, y + 1, z)) {
            return 1f;
        }
        if (state.func_177230_c() instanceof BlockLiquid) {
            // A vanilla liquid's level maps to its surface: level 0 gives 1-1/9, about 0.889.
            return 1f - BlockLiquid.func_149801_b(state.func_177229_b(BlockLiquid.field_176367_b));
        }
        // Liquids that are not BlockLiquid are treated as a full, uncovered cell.
        return FULL_HEIGHT;
    }

    /**
     * The surface level of a shown liquid below a cell; 1 where there is no liquid or it is a water block.
     */
    private static float liquidLevel(SectionBlocks world, int x, int y, int z) {
        // Unlike liquidHeight, this ignores what is above and treats water blocks as full, so only
        // vanilla liquids shorten the floor.
        if (y < 0 || y > 255) {
            return 1f;
        }
        IBlockState state = shown(world, x, y, z);
        if (!state.func_185904_a().func_76224_d()) {
            return 1f;
        }
        if (IxrilorWater.isWater(state)) {
            return 1f;
        }
        if (state.func_177230_c() instanceof BlockLiquid) {
            return 1f - BlockLiquid.func_149801_b(state.func_177229_b(BlockLiquid.field_176367_b));
        }
        return FULL_HEIGHT;
    }

    /**
     * A surface corner, cached for the section being built.
     */
    private static float sharedCorner(SectionBlocks world, int x, int y, int z, int cx, int ly, int cz, float fallback, BlockPos cell) {
        // cx and cz run from 0 to 16 because the far edge of the section has its own corners.
        // Example cx=1, cz=2, ly=3: (17+2)*16+3 = 307.
        int index = (cx * 17 + cz) * 16 + ly;
        if (cornerGeneration[index] != generation) {
            cornerDoors = false;
            float s = corner(world, x, y, z, Float.NaN, cell);
            // Corners next to doors depend on the cell asking, so they are not cached.
            if (cornerDoors) {
                // The value comes from the cell asking, so it is returned without being stored,
                // and the next cell computes its own.
                return Float.isNaN(s) ? fallback : s;
            }
            cornerGeneration[index] = generation;
            corners[index] = s;
        }
        float s = corners[index];
        return Float.isNaN(s) ? fallback : s;
    }

    /**
     * Averages the four cells that meet at the corner (x-1..x, z-1..z). The rules go in order: a
     * film edge gives 0; two or more sheet weights give 1; no samples give 1 if any cell is a
     * column, or else the fallback; otherwise the weighted mean of the samples.
     */
    private static float corner(SectionBlocks world, int x, int y, int z, float fallback, BlockPos cell) {
        // Whether a liquid and whether a door touch the corner.
        boolean liquid = false;
        boolean doors = false;
        for (int dx = -1; dx <= 0; dx++) {
            for (int dz = -1; dz <= 0; dz++) {
                IBlockState state = world.state(x + dx, y, z + dz);
                liquid |= state.func_185904_a().func_76224_d();
                doors |= Terrain.isDoor(state);
            }
        }

        // With a door present, only liquids on the cell's side of it count.
        if (doors) {
            cornerDoors = true;
            liquid = false;
            for (int dx = -1; dx <= 0; dx++) {
                for (int dz = -1; dz <= 0; dz++) {
                    liquid |= isLiquid(world, x + dx, y, z + dz)
                            && !IxrilorWater.apartByDoor(world, cell, x + dx, z + dz);
                }
            }
        }

        float sum = 0f;
        int count = 0;
        int columns = 0;
        int sheets = 0;
        boolean edge = false;
        boolean filmAround = false;
        // The loop stops as soon as any of the four cells shows a film.
        for (int dx = -1; dx <= 0 && !filmAround; dx++) {
            for (int dz = -1; dz <= 0 && !filmAround; dz++) {
                filmAround = filmShown(world, x + dx, y, z + dz);
            }
        }
        for (int dx = -1; dx <= 0; dx++) {
            for (int dz = -1; dz <= 0; dz++) {
                if (doors && IxrilorWater.apartByDoor(world, cell, x + dx, z + dz)) {
                    continue;
                }
                float s;
                if (isLiquid(world, x + dx, y, z + dz)) {
                    s = liquidHeight(world, x + dx, y, z + dz);
                } else if (isTrace(world, x + dx, y, z + dz)) {
                    s = -1f;
                } else if (liquid && ClientWaterCache.height(x + dx, y, z + dz) > 0) {
                    // Beside a liquid, simulated water only contributes its sheet weight.
                    sheets += sheetWeight(world, x + dx, y + 1, z + dz);
                    continue;
                } else {
                    s = surface(world, x + dx, y, z + dz);
                }
                if (s >= 1f) {
                    columns++;
                    sheets += sheetWeight(world, x + dx, y + 1, z + dz);
                } else {
                    if (s < 0f) {
                        // Empty solid cells give no sample, so walls do not pull the corner down.
                        // Open empty cells count as 0.
                        if (isSolid(world, x + dx, y, z + dz)) {
                            continue;
                        }
                        s = 0f;
                        if (filmAround && raised(world, x + dx, y - 1, z + dz)) {
                            edge = true;
                        }
                    }
                    // Full cells weigh much more than shallower ones.
                    if (s >= FULL_HEIGHT) {
                        sum += s * 10;
                        count += 10;
                    }
                    sum += s;
                    count++;
                }
            }
        }
        // A film beside raised water in the cell below pins the corner to the floor of the cell.
        if (edge) {
            return 0f;
        }
        if (sheets >= 2) {
            return 1f;
        }
        if (count == 0) {
            return columns > 0 ? 1f : fallback;
        }
        return sum / count;
    }

    /**
     * Whether a film is shown at the position. While ChunkRedraws does not yet show the section below, the film is
     * held back and the section being built waits for it.
     */
    private static boolean filmShown(SectionBlocks world, int x, int y, int z) {
        // Anything that is not a film needs no wait.
        if (!IxrilorWater.isFilm(world, new BlockPos(x, y, z))) {
            return false;
        }

        // Shift by 4 rounds down, so y=0 gives section -1.
        long below = Water.sectionKey(x >> 4, (y - 1) >> 4, z >> 4);
        if (ChunkRedraws.shows(below)) {
            return true;
        }

        // Records the section being built as a waiter, so filmsCaughtUp can requeue it once the
        // section below is shown.
        FILM_WAITS.computeIfAbsent(below, k -> new LongOpenHashSet()).add(building);
        return false;
    }

    /** Marks urgent every section whose film was waiting on the given section. */
    private static void filmsCaughtUp(long key) {
        // The entry is removed, so each wait wakes its sections once.
        LongOpenHashSet waiting = FILM_WAITS.remove(key);
        if (waiting != null) {
            for (long section : waiting) {
                markUrgent(section);
            }
        }
    }

    /** Whether the cell holds only a trace of simulated water with nothing raised above it. */
    private static boolean isTrace(SectionBlocks world, int x, int y, int z) {
        int height = ClientWaterCache.height(x, y, z);
        // Needs a height between 1 and MIN_DRAWN-1, IxrilorWater.isTrace to agree, and nothing
        // raised above.
        return height > 0 && height < IxrilorWater.MIN_DRAWN
                && IxrilorWater.isTrace(world, new BlockPos(x, y, z), height)
                && !raised(world, x, y + 1, z);
    }

    /** Whether the cell holds more than a trace of simulated water, or a shown liquid. */
    private static boolean raised(SectionBlocks world, int x, int y, int z) {
        return ClientWaterCache.height(x, y, z) >= IxrilorWater.MIN_DRAWN || isLiquid(world, x, y, z);
    }

    /** The sheet weight of a raised cell, zero otherwise. */
    private static int sheetWeight(SectionBlocks world, int x, int y, int z) {
        // Guarded at the top of the world, since y is the cell above a sample.
        return y <= 255 && raised(world, x, y, z)
                ? IxrilorWater.sheetWeight(world, new BlockPos(x, y, z))
                : 0;
    }

    private static boolean isSolid(SectionBlocks world, int x, int y, int z) {
        // Outside the world counts as solid, so faces and corners treat it as a wall.
        return y < 0 || y > 255 || world.state(x, y, z).func_185904_a().func_76220_a();
    }

    private static boolean isOpaque(SectionBlocks world, int x, int y, int z) {
        // Outside the world counts as not opaque.
        return y >= 0 && y <= 255 && world.state(x, y, z).func_185914_p();
    }

    private static boolean isLiquid(SectionBlocks world, int x, int y, int z) {
        // Uses the state ChunkRedraws shows, not always the world state, so liquids match what is
        // drawn.
        return y >= 0 && y <= 255 && shown(world, x, y, z).func_185904_a().func_76224_d();
    }

    /** The block state ChunkRedraws shows at a position. */
    private static IBlockState shown(SectionBlocks world, int x, int y, int z) {
        // Passes the state from the section block view as the default that ChunkRedraws may
        // replace.
        return ChunkRedraws.shownState(x, y, z, world.state(x, y, z));
    }
}
