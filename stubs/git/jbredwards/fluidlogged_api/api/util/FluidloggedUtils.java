// Stand-in for the Fluidlogged API's FluidloggedUtils: keeps fluid states per world and position. A state is fluidloggable when its
// block is in FLUIDLOGGABLE, a set the host fills; the fluid is not looked at. Block update flags are ignored.
package git.jbredwards.fluidlogged_api.api.util;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.Fluid;

public final class FluidloggedUtils {
    /** Host-filled: blocks that can hold a fluid. */
    public static final Set<Block> FLUIDLOGGABLE = ConcurrentHashMap.newKeySet();

    private static final Map<World, Map<Long, FluidState>> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private FluidloggedUtils() {}

    static FluidState stored(World world, BlockPos pos) {
        Map<Long, FluidState> map = world == null ? null : WORLDS.get(world);
        FluidState state = map == null ? null : map.get(pos.func_177986_g());
        return state == null ? FluidState.EMPTY : state;
    }

    public static boolean isStateFluidloggable(IBlockState state, World world, BlockPos pos, Fluid fluid) {
        return state != null && FLUIDLOGGABLE.contains(state.func_177230_c());
    }

    /** Stores the fluid in the block at pos (EMPTY removes it); false when the block cannot hold it or it would vaporize. */
    public static boolean setFluidState(World world, BlockPos pos, IBlockState here, FluidState fluidState, boolean checkVaporize, int blockFlags) {
        if (fluidState.isEmpty()) {
            Map<Long, FluidState> map = WORLDS.get(world);
            if (map != null) map.remove(pos.func_177986_g());
            return true;
        }
        if (here == null) here = world.func_180495_p(pos);
        if (!isStateFluidloggable(here, world, pos, null)) return false;
        if (checkVaporize && world.field_73011_w.func_177500_n()) return false;
        WORLDS.computeIfAbsent(world, w -> new ConcurrentHashMap<>()).put(pos.func_177986_g(), fluidState);
        return true;
    }
}
