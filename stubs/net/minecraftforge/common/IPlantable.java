// Stand-in for Forge's net.minecraftforge.common.IPlantable (1.12.2): a plant that says which ground it needs.
package net.minecraftforge.common;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public interface IPlantable {
    EnumPlantType getPlantType(IBlockAccess world, BlockPos pos);
}
