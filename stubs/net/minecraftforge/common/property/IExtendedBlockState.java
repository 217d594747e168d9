// Stand-in for Forge's net.minecraftforge.common.property.IExtendedBlockState (1.12.2): a block state that also carries unlisted property values.
package net.minecraftforge.common.property;

import net.minecraft.block.state.IBlockState;

public interface IExtendedBlockState extends IBlockState {
    <V> IExtendedBlockState withProperty(IUnlistedProperty<V> property, V value);
}
