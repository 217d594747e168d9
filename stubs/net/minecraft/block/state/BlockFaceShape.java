// Stand-in for the game's net.minecraft.block.state.BlockFaceShape (1.12.2): the shapes the stand-ins report.
package net.minecraft.block.state;

public enum BlockFaceShape { SOLID, UNDEFINED }
