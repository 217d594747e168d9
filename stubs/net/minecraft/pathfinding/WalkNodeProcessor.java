// Stand-in for the game's net.minecraft.pathfinding.WalkNodeProcessor (1.12.2): only a mixin target, nothing the mod calls.
package net.minecraft.pathfinding;

public class WalkNodeProcessor {
}
