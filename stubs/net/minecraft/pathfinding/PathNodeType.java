// Stand-in for the game's net.minecraft.pathfinding.PathNodeType (1.12.2): the node kinds the mod compares.
package net.minecraft.pathfinding;

public enum PathNodeType {
    OPEN, WATER
}
