// Stand-in for the game's net.minecraft.client.settings.GameSettings (1.12.2): the options the mod reads.
package net.minecraft.client.settings;

public class GameSettings {
    /** Render distance in chunks. */
    public int field_151451_c = 12;
    /** Mipmap levels. */
    public int field_151442_I = 4;
}
