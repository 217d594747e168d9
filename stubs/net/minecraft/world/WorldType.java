// Stand-in for the game's net.minecraft.world.WorldType (1.12.2): only the default type.
package net.minecraft.world;

public class WorldType {
    public static final WorldType field_77137_b = new WorldType("default");
    private final String name;

    private WorldType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
