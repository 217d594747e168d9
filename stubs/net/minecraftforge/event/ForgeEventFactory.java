// Stand-in for Forge's net.minecraftforge.event.ForgeEventFactory (1.12.2): no listeners here, so the fluid place event keeps the given state.
package net.minecraftforge.event;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class ForgeEventFactory {
    public static IBlockState fireFluidPlaceBlockEvent(World world, BlockPos pos, BlockPos liquidPos, IBlockState state) {
        return state;
    }
}
