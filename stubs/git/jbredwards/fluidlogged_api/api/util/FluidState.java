// Stand-in for the Fluidlogged API's FluidState: the fluid block state stored inside another block, read back per world and position.
package git.jbredwards.fluidlogged_api.api.util;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final IBlockState state;

    private FluidState(IBlockState state) { this.state = state; }

    public static FluidState of(IBlockState state) { return state == null ? EMPTY : new FluidState(state); }

    /** Only a World keeps fluid states here; any other block access reads EMPTY. */
    public static FluidState get(IBlockAccess world, BlockPos pos) {
        return world instanceof World ? FluidloggedUtils.stored((World) world, pos) : EMPTY;
    }

    public static FluidState getFromProvider(Chunk chunk, BlockPos pos) {
        return FluidloggedUtils.stored(chunk.func_177412_p(), pos);
    }

    public boolean isEmpty() { return state == null; }

    public IBlockState getState() { return state; }
}
