// Stand-in for the game's net.minecraft.client.multiplayer.WorldClient (1.12.2): a client world that records the
// sounds it plays, the particles it spawns and the block ranges marked for redraw.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.profiler.Profiler;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.WorldInfo;

public class WorldClient extends World {
    /** One sound or particle: what (SoundEvent or EnumParticleTypes), where, and volume/pitch or speeds. */
    public static final class Effect {
        public final Object what;
        public final double x, y, z, a, b, c;

        Effect(Object what, double x, double y, double z, double a, double b, double c) {
            this.what = what; this.x = x; this.y = y; this.z = z; this.a = a; this.b = b; this.c = c;
        }
    }

    public final List<Effect> sounds = new ArrayList<>();
    public final List<Effect> particles = new ArrayList<>();
    /** Block ranges marked for redraw, each {x1, y1, z1, x2, y2, z2}. */
    public final List<int[]> redraws = new ArrayList<>();

    public WorldClient(ISaveHandler saveHandler, WorldInfo info, WorldProvider provider, Profiler profiler) {
        super(saveHandler, info, provider, profiler, true);
    }

    @Override
    public void func_184134_a(double x, double y, double z, SoundEvent sound, SoundCategory category, float volume, float pitch, boolean distanceDelay) {
        sounds.add(new Effect(sound, x, y, z, volume, pitch, 0));
    }

    @Override
    public void func_175688_a(EnumParticleTypes type, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, int... args) {
        particles.add(new Effect(type, x, y, z, xSpeed, ySpeed, zSpeed));
        super.func_175688_a(type, x, y, z, xSpeed, ySpeed, zSpeed, args);
    }

    @Override
    public void func_147458_c(int x1, int y1, int z1, int x2, int y2, int z2) {
        redraws.add(new int[] {x1, y1, z1, x2, y2, z2});
        super.func_147458_c(x1, y1, z1, x2, y2, z2);
    }
}
