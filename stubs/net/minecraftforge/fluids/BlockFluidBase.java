// Stand-in for Forge's net.minecraftforge.fluids.BlockFluidBase (1.12.2): only its four corner-height properties, which the mod fills.
package net.minecraftforge.fluids;

import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * Extends nothing, unlike Forge's class, which is a Block.
 */
public abstract class BlockFluidBase {
    @SuppressWarnings("unchecked")
    public static final IUnlistedProperty<Float>[] LEVEL_CORNERS = new IUnlistedProperty[4];

    static {
        for (int i = 0; i < 4; i++) {
            final String name = "level_corner_" + i;
            LEVEL_CORNERS[i] = new IUnlistedProperty<Float>() {
                @Override public String getName() { return name; }
                @Override public Class<Float> getType() { return Float.class; }
                @Override public String toString() { return name; }
            };
        }
    }
}
