// Stand-in for the game's net.minecraft.client.renderer.BlockRendererDispatcher (1.12.2): fluids go to the fluid
// renderer; there are no block models here, so other blocks draw nothing.
package net.minecraft.client.renderer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockRendererDispatcher {
    private final BlockFluidRenderer field_175025_e = new BlockFluidRenderer();

    public boolean func_175018_a(IBlockState state, BlockPos pos, IBlockAccess world, BufferBuilder buffer) {
        return state.func_185904_a().func_76224_d() && field_175025_e.func_178270_a(world, state, pos, buffer);
    }
}
