// Stand-in for the game's net.minecraft.tileentity.TileEntity (1.12.2): only the type is used.
package net.minecraft.tileentity;

public class TileEntity {
}
