// Stand-in for the game's net.minecraft.block.properties.PropertyEnum (1.12.2): a property over enum constants.
package net.minecraft.block.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class PropertyEnum<T extends Enum<T>> extends PropertyHelper<T> {
    /**
     * Skips the game's check against values sharing a name.
     */
    protected PropertyEnum(String name, Class<T> type, Collection<T> values) { super(name, type, new ArrayList<>(values)); }

    public static <T extends Enum<T>> PropertyEnum<T> func_177709_a(String name, Class<T> type) {
        return new PropertyEnum<>(name, type, Arrays.asList(type.getEnumConstants()));
    }
}
