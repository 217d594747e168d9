// Stand-in for the game's net.minecraft.util.EnumParticleTypes (1.12.2): the particles the mod spawns.
package net.minecraft.util;

public enum EnumParticleTypes { SMOKE_LARGE, SUSPENDED, WATER_SPLASH }
