// Stand-in for the game's net.minecraft.world.WorldEntitySpawner (1.12.2): only a mixin target, nothing the mod calls.
package net.minecraft.world;

public final class WorldEntitySpawner {
}
