// Stand-in for Forge's net.minecraftforge.common.property.IUnlistedProperty (1.12.2): a block state property kept outside the metadata.
package net.minecraftforge.common.property;

public interface IUnlistedProperty<V> {
    String getName();
    Class<V> getType();
}
