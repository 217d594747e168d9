package ixrilor;

import static org.junit.Assert.*;

import host.Host;
import ixrilor.sim.SimulatedWater;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What entities, boats, the camera and farmland ask of SimulatedWater, on water poured at the console. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimulatedWaterTest {
    static Host host;
    static World server;
    /** The falling column at 8 ? 8: a full cell at fall, open air below it, shallow water on it. */
    static int fall;

    /**
     * A pool spreads from -8 61 -8 and, two steps later, a column falls from 8 70 8; stepped one tick at a
     * time until each step has finished, and left still after the fifth (the last test lets them settle).
     */
    @BeforeClass
    public static void pour() throws Exception {
        host = Hosted.client();
        server = host.worlds.get(0);
        for (int i = 0; i < 5; i++) {
            int steps = steps();
            Hosted.console(i == 0 ? "ixrilor add -8 61 -8 6" : "", i == 2 ? "ixrilor add 8 70 8 2" : "", "tick");
            for (int wait = 0; wait < 200 && steps() == steps; wait++) Thread.sleep(10);
        }
        for (fall = 61; fall < 72 && h(8, fall, 8) < 255; fall++) { }
        int top = h(8, fall + 1, 8);
        assertTrue("falling column " + fall + ", " + top, fall < 72 && h(8, fall - 1, 8) == 0 && top > 0 && top <= 127 && h(8, fall + 2, 8) == 0);
        int film = h(-10, 61, -8), layer = h(-8, 62, -8);
        assertTrue("film " + film + ", layer " + layer, film > 0 && film <= 127 && layer > 0 && layer <= 127 && h(-8, 61, -8) > 127);
    }

    /** Steps the simulation has finished, from /ixrilor stats ("DIM0: N steps, ..."). */
    static int steps() throws Exception {
        String stats = Hosted.console("ixrilor stats");
        return Integer.parseInt(stats.substring(stats.indexOf(": ") + 2, stats.indexOf(" steps")));
    }

    static int h(int x, int y, int z) { return SimulatedWater.height(server, x, y, z); }

    static AxisAlignedBB box(double x, double y, double z, double top) { return new AxisAlignedBB(x - 0.3, y, z - 0.3, x + 0.3, top, z + 0.3); }

    @Test
    public void entityAndCameraInFallingWater() throws Exception {
        Entity player = host.player;
        Hosted.console("tp 8.5 " + (fall - 1) + " 8.5");
        // EntityMixin's box for handleWaterMovement spans the empty cell below and the full one.
        AxisAlignedBB box = player.func_174813_aQ().func_72314_b(0, -0.4, 0).func_186664_h(0.001);
        player.field_70159_w = player.field_70179_y = 0;
        assertTrue(SimulatedWater.handleEntity(player, box));
        // The one wet cell has open air below it: pulled straight down, no sideways push.
        assertEquals(-0.014, player.field_70181_x, 1e-9);
        assertTrue(player.field_70159_w == 0 && player.field_70179_y == 0);
        assertTrue(SimulatedWater.containsWater(server, player.func_174813_aQ()));
        assertTrue(SimulatedWater.isTouchingWater(server, player.func_174813_aQ()));
        Hosted.console("tp 8.5 " + (fall + 4) + " 8.5");
        assertFalse(SimulatedWater.handleEntity(player, player.func_174813_aQ()));
        assertFalse(SimulatedWater.containsWater(server, player.func_174813_aQ()));

        // The camera (ActiveRenderInfoMixin) asks the client's heights: the covered full cell is water to its
        // top, the shallow top up to its level scaled by 0.889.
        World client = host.clientWorld;
        Entity self = Minecraft.func_71410_x().func_175606_aa();
        int top = SimulatedWater.height(client, 8, fall + 1, 8);
        assertTrue(SimulatedWater.height(client, 8, fall, 8) == 255 && top == h(8, fall + 1, 8));
        for (double eyes : new double[] {0.95, 1.1, 1.25}) {
            Hosted.console("tp 8.5 " + (fall + eyes - self.func_70047_e()) + " 8.5");
            Vec3d at = ActiveRenderInfo.func_178806_a(self, 1F);
            assertEquals("eyes at +" + eyes, eyes < 1 + top / 255.0 * 0.8888889,
                    SimulatedWater.isSubmerged(client, at.field_72450_a, at.field_72448_b, at.field_72449_c));
        }
    }

    /** The pool's centre at -8 61 -8 holds shallow water above it; its rim at -10 is a thin film on grass. */
    @Test
    public void shallowWaterNeedsSupport() {
        double film = 61 + h(-10, 61, -8) / 255.0, layer = 62 + h(-8, 62, -8) / 255.0;
        // A film wets (isWet, extinguishing) and is liquid (isLiquidPresentInAABB) but is not swum in.
        assertFalse(SimulatedWater.isInWater(server, box(-9.5, 61, -7.5, 61.5)));
        assertTrue(SimulatedWater.isTouchingWater(server, box(-9.5, 61, -7.5, 61.5)));
        assertTrue(SimulatedWater.containsWater(server, box(-9.5, 61, -7.5, 61.5)));
        assertFalse(SimulatedWater.isTouchingWater(server, box(-9.5, film + 0.01, -7.5, 62)));
        // A box ending exactly on the film's floor leaves that cell out.
        assertFalse(SimulatedWater.containsWater(server, box(-9.5, 60.5, -7.5, 61)));
        // Shallow water on water counts, up to its own surface.
        assertTrue(SimulatedWater.isInWater(server, box(-7.5, layer - 0.01, -7.5, 63)));
        assertFalse(SimulatedWater.isInWater(server, box(-7.5, layer + 0.01, -7.5, 63)));
    }

    /** EntityBoatMixin: surfaceLevel (checkInWater), levelAbove (getWaterLevelAbove), isSubmerged (getUnderwaterStatus). */
    @Test
    public void boatsFloatAtTheSurface() {
        // A full cell under shallow water is measured up to the shallow top (1.2 cells for 51 on top).
        double column = fall + 1 + h(8, fall + 1, 8) / 255.0;
        assertEquals(column, SimulatedWater.surfaceLevel(server, box(8.5, fall, 8.5, fall + 0.5), fall, fall + 1), 1e-9);
        // The highest surface in the range wins.
        double layer = 62 + h(-8, 62, -8) / 255.0;
        AxisAlignedBB centre = box(-7.5, 61.2, -7.5, 61.8);
        assertEquals(layer, SimulatedWater.surfaceLevel(server, centre, 61, 63), 1e-9);
        // No boat floats on a film, nor on dry ground.
        assertTrue(Double.isNaN(SimulatedWater.surfaceLevel(server, box(-9.5, 61, -7.5, 62), 61, 62)));
        assertTrue(Double.isNaN(SimulatedWater.surfaceLevel(server, box(0.5, 61, 0.5, 62), 61, 62)));
        // The covered layer is full, so the level above is the shallow layer's; all layers full gives one above.
        assertEquals(layer, SimulatedWater.levelAbove(server, centre, 61, 63), 1e-4);
        assertEquals(63F, SimulatedWater.levelAbove(server, centre, 61, 62), 0F);
        // Covered water is full to its top; uncovered water reaches its level scaled by 0.889.
        assertTrue(SimulatedWater.isSubmerged(server, -7.5, 61.99, -7.5));
        double rim = 61 + h(-9, 61, -8) / 255.0 * 0.8888889;
        assertTrue(SimulatedWater.isSubmerged(server, -8.5, rim - 0.01, -7.5));
        assertFalse(SimulatedWater.isSubmerged(server, -8.5, rim + 0.01, -7.5));
    }

    /** The current points from the higher centre toward the lower rim on both sides, and pushes that way. */
    @Test
    public void currentFlowsDownhill() throws Exception {
        Vec3d east = SimulatedWater.current(server, box(-6.5, 61.1, -7.5, 61.5));
        Vec3d west = SimulatedWater.current(server, box(-8.5, 61.1, -7.5, 61.5));
        assertTrue(east + " " + west, east.field_72450_a > 0 && west.field_72450_a < 0);
        // Only cells over open air without water drain: grass and water beneath hold it.
        assertEquals(0, east.field_72448_b, 0);
        assertEquals(0, SimulatedWater.current(server, box(-7.5, 62.1, -7.5, 62.2)).field_72448_b, 0);
        assertEquals(-0.5, SimulatedWater.current(server, box(8.5, fall + 0.1, 8.5, fall + 1.5)).field_72448_b, 0);
        Vec3d dry = SimulatedWater.current(server, box(0.5, 61, 0.5, 62));
        assertTrue(dry.field_72450_a == 0 && dry.field_72448_b == 0 && dry.field_72449_c == 0);
        Entity player = host.player;
        Hosted.console("tp -6.5 61 -7.5");
        player.field_70159_w = 0;
        SimulatedWater.handleEntity(player, box(-6.5, 61.1, -7.5, 61.5));
        assertTrue(player.field_70159_w > 0 && player.field_70159_w <= 0.014);
    }

    /** BlockFarmlandMixin's 9x9, two-layer scan includes both corners. */
    @Test
    public void farmlandScanIncludesItsCorners() {
        BlockPos wet = new BlockPos(8, fall, 8);
        assertTrue(SimulatedWater.anyWater(server, wet, wet));
        BlockPos farmland = new BlockPos(12, fall - 1, 12);
        assertTrue(SimulatedWater.anyWater(server, farmland.func_177982_a(-4, 0, -4), farmland.func_177982_a(4, 1, 4)));
        for (BlockPos far : new BlockPos[] {new BlockPos(13, fall - 1, 12), new BlockPos(12, fall - 2, 12), new BlockPos(12, fall - 1, 13)})
            assertFalse(far.toString(), SimulatedWater.anyWater(server, far.func_177982_a(-4, 0, -4), far.func_177982_a(4, 1, 4)));
    }

    /** Runs last: the pool settles into blocks, and touching them uses the block's own surface (level 2 reaches 2/9). */
    @Test
    public void whenSettledBlocksUseTheirSurface() throws Exception {
        assertTrue(Hosted.console("tick 300", "show -8 61 -8").contains("minecraft:water meta 6, simulated 0"));
        assertTrue(SimulatedWater.isTouchingWater(server, box(-7.5, 61.21, -7.5, 62)));
        assertFalse(SimulatedWater.isTouchingWater(server, box(-7.5, 61.23, -7.5, 62)));
        assertFalse(SimulatedWater.isInWater(server, box(-7.5, 61, -7.5, 62)));
    }
}
