// Stand-in for the game's net.minecraft.profiler.Profiler (1.12.2): passed to worlds, nothing the mod calls.
package net.minecraft.profiler;

public class Profiler {
}
