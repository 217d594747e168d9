// Stand-in for the game's net.minecraft.world.EnumSkyBlock (1.12.2): the two kinds of light.
package net.minecraft.world;

public enum EnumSkyBlock {
    SKY(15), BLOCK(0);

    /** Light reported where nothing is loaded. */
    public final int field_77198_c;

    EnumSkyBlock(int light) { field_77198_c = light; }
}
