/*
 * Plays splash sounds and particles for entities stepping or falling into shallow water, checked
 * at the end of each client tick. The tick handler walks the client world's entity list, keeps one
 * Tracked record per entity id, and passes it to update, which compares the current position and
 * ground state with the previous tick. puddleDepth turns the block's water level and the simulated
 * height into a depth, and splash then plays the sound and spawns particles at that surface. All
 * state is static; the map is cleared when the world object changes, and stale records are swept
 * every 100 ticks.
 */
package ixrilor.client;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.SimulatedWater;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Random;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.SoundEvents;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Splash feedback for shallow puddles: walking through a puddle splashes,
 * dropping into one splashes harder, scaled by fall speed. Entities far from
 * the view entity are skipped, stale ids swept.
 */
@Mod.EventBusSubscriber(modid = "ixrilor", value = Side.CLIENT)
public final class PuddleEffects {

    private static final double RANGE = 32;
    private static final double STEP = 1.6; //horizontal distance between walk splashes
    /**
     * Keyed by entity id; a record stays only while its entity keeps being processed.
     */
    private static final Int2ObjectOpenHashMap<Tracked> TRACKED = new Int2ObjectOpenHashMap<>();
    private static final Random RAND = new Random();
    /**
     * Reused by every puddleDepth call, so the position it holds is only valid until the next
     * call.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    private static WorldClient trackedWorld;
    /**
     * Advances only on ticks that get past the early return, so ticks with no world or view entity
     * do not age records.
     */
    private static int tick;

    private static final class Tracked {
        double x, z;
        boolean onGround;
        double fallSpeed;
        /**
         * Horizontal distance walked on ground since the last splash; a walk splash fires once it
         * reaches STEP.
         */
        double walked;
        int seen;
    }

    private PuddleEffects() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        WorldClient world = mc.field_71441_e;
        Entity view = mc.func_175606_aa();
        // Checked before the null return, so leaving a world (world becomes null) also empties the
        // map.
        if (world != trackedWorld) {
            TRACKED.clear();
            trackedWorld = world;
        }
        if (world == null || view == null || mc.func_147113_T()) return;
        tick++;

        for (Entity entity : world.field_72996_f) {
            if (entity.func_70068_e(view) > RANGE * RANGE) continue;
            if (entity.field_70145_X || entity.func_184218_aH()) continue;
            Tracked tracked = TRACKED.get(entity.func_145782_y());
            // A new record starts at the current position and ground state, so its first update
            // sees no movement and no landing.
            if (tracked == null) {
                tracked = new Tracked();
                tracked.x = entity.field_70165_t;
                tracked.z = entity.field_70161_v;
                tracked.onGround = entity.field_70122_E;
                TRACKED.put(entity.func_145782_y(), tracked);
            }
            update(world, entity, tracked);
            tracked.seen = tick;
        }

        // A record seen at tick 150 is removed at tick 300 (gap 150 > 100); one seen at 250 is
        // kept (gap 50).
        if (tick % 100 == 0) {
            for (ObjectIterator<Tracked> it = TRACKED.values().iterator(); it.hasNext(); ) {
                if (tick - it.next().seen > 100) it.remove();
            }
        }
    }

    private static void update(WorldClient world, Entity entity, Tracked tracked) {
        double dx = entity.field_70165_t - tracked.x;
        double dz = entity.field_70161_v - tracked.z;
        tracked.x = entity.field_70165_t;
        tracked.z = entity.field_70161_v;
        // True only on the tick the ground flag changes from false to true.
        boolean landed = entity.field_70122_E && !tracked.onGround;
        // Read before it is overwritten, so a landing uses the speed of the last airborne tick
        // rather than the 0 stored on landing.
        double fallSpeed = tracked.fallSpeed;
        tracked.onGround = entity.field_70122_E;
        tracked.fallSpeed = entity.field_70122_E ? 0 : Math.max(0, entity.field_70167_r - entity.field_70163_u);

        if (entity.func_70090_H()) {
            tracked.walked = 0;
            return;
        }
        float puddle = puddleDepth(world, entity);
        if (puddle <= 0) {
            // With STEP 1.6, starting at 0.8 makes the first walk splash come after 0.8 blocks in
            // the puddle instead of 1.6.
            tracked.walked = 0.8; //half a step: first touch splashes sooner
            return;
        }

        // Fall speed 0.5 gives volume min(1, 0.45) = 0.45; width 0.6 gives 8.2 particles, so the
        // loop runs 9 times.
        if (landed && fallSpeed > 0.08) { //landing in a puddle: louder, more particles
            splash(world, entity, puddle, (float) Math.min(1, fallSpeed * 0.6 + 0.15),
                    1 + entity.field_70130_N * 12);
            tracked.walked = 0;
        } else if (entity.field_70122_E) {
            tracked.walked += Math.sqrt(dx * dx + dz * dz);
            if (tracked.walked >= STEP) {
                tracked.walked = 0;
                splash(world, entity, puddle, 0.08f, 1 + entity.field_70130_N * 4);
            }
        }
    }

    private static float puddleDepth(WorldClient world, Entity entity) {
        int x = MathHelper.func_76128_c(entity.field_70165_t);
        // The 0.01 nudge puts feet a hair below a block top into the block above.
        int y = MathHelper.func_76128_c(entity.field_70163_u + 0.01);
        int z = MathHelper.func_76128_c(entity.field_70161_v);
        float depth = 0;
        IBlockState state = world.func_180495_p(POS.func_181079_c(x, y, z));
        // Level 2 gives depth 0.25; feet at y 70.1 in block 70 are 0.1 < 0.25 deep and count, at
        // 70.3 they do not.
        if (IxrilorWater.isWater(state)) depth = IxrilorWater.level(state) / 8f;
        int height = SimulatedWater.height(world, x, y, z);
        // The larger of the two depths wins; a depth over 0.5 yields 0.
        if (height > 0) depth = Math.max(depth, height / 255f);
        //deeper than half a block is not a puddle; feet at or above the surface are not in it
        return depth > 0.5f || entity.field_70163_u - y >= depth ? 0 : depth;
    }

    private static void splash(WorldClient world, Entity entity, float depth,
                               float volume, float particles) {
        SoundEvent sound = entity instanceof EntityPlayer ? SoundEvents.field_187806_ee : SoundEvents.field_187547_bF;
        world.func_184134_a(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v, sound, entity.func_184176_by(),
                volume, 1.4f + (RAND.nextFloat() - RAND.nextFloat()) * 0.4f, false);
        // Same block floor as puddleDepth plus the depth, so particles start at the water's top.
        double surface = MathHelper.func_76128_c(entity.field_70163_u + 0.01) + depth;
        for (int i = 0; i < particles; i++) {
            // Offsets lie within plus or minus the entity width; velocity is 0.2 of the offset,
            // throwing drops outward as they rise.
            double ox = (RAND.nextDouble() * 2 - 1) * entity.field_70130_N;
            double oz = (RAND.nextDouble() * 2 - 1) * entity.field_70130_N;
            world.func_175688_a(EnumParticleTypes.WATER_SPLASH, entity.field_70165_t + ox, surface, entity.field_70161_v + oz,
                    ox * 0.2, 0.2, oz * 0.2);
        }
    }
}
