// Stand-in for the game's net.minecraft.creativetab.CreativeTabs (1.12.2): the tab the mod uses.
package net.minecraft.creativetab;

public class CreativeTabs {
    public static final CreativeTabs field_78028_d = new CreativeTabs("redstone");

    private final String label;

    public CreativeTabs(String label) { this.label = label; }

    @Override public String toString() { return label; }
}
