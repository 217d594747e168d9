// Stand-in for the game's net.minecraft.block.SoundType (1.12.2): the sound set the mod uses, as a marker.
package net.minecraft.block;

public class SoundType {
    public static final SoundType field_185851_d = new SoundType(); // stone
}
