// Stand-in for the game's net.minecraft.block.properties.IProperty (1.12.2): a named block-state property.
package net.minecraft.block.properties;

import java.util.Collection;

public interface IProperty<T extends Comparable<T>> {
    String func_177701_a();

    /** Every value the property can take, in a fixed order. */
    Collection<T> func_177700_c();

    Class<T> func_177699_b();
}
