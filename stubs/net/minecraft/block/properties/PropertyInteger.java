// Stand-in for the game's net.minecraft.block.properties.PropertyInteger (1.12.2): an integer range property.
package net.minecraft.block.properties;

import java.util.ArrayList;
import java.util.List;

public class PropertyInteger extends PropertyHelper<Integer> {
    /**
     * The game's constructor takes min and max, not a list of values.
     */
    protected PropertyInteger(String name, List<Integer> values) { super(name, Integer.class, values); }

    /** Values min..max inclusive. */
    public static PropertyInteger func_177719_a(String name, int min, int max) {
        if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range for " + name);
        List<Integer> values = new ArrayList<>();
        for (int i = min; i <= max; i++) values.add(i);
        return new PropertyInteger(name, values);
    }
}
