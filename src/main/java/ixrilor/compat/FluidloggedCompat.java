package ixrilor.compat;

import ixrilor.sim.Terrain;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.common.Loader;

/**
 * Optional Fluidlogged-API bridge. Every class that touches Fluidlogged code lives in
 * {@link FluidloggedBridge} and is only ever loaded once {@link #isLoaded()} is true, so an install
 * without Fluidlogged never resolves a single reference to it.
 */
public final class FluidloggedCompat {
    /**
     * Null means the mod has not been looked up yet. After the first call the answer is cached.
     */
    private static Boolean loaded;

    private FluidloggedCompat() {}

    public static boolean isLoaded() {
        Boolean result = loaded;
        if(result == null) loaded = result = Loader.isModLoaded("fluidlogged_api");
        return result;
    }

    public static int waterLevel(IBlockAccess world, BlockPos pos) {
        // Without the mod every position reads as holding no water.
        return isLoaded() ? FluidloggedBridge.waterLevel(world, pos) : 0;
    }

    public static int waterLevel(Chunk chunk, BlockPos pos) {
        return isLoaded() ? FluidloggedBridge.waterLevel(chunk, pos) : 0;
    }

    public static boolean canStore(World world, BlockPos pos, IBlockState state) {
        // isLoaded() is checked first so the bridge class is never touched without the mod. The
        // Terrain filter runs before the API call.
        return isLoaded() && Terrain.storesWater(state) && FluidloggedBridge.canStoreWater(world, pos, state);
    }

    public static void setWater(World world, BlockPos pos, IBlockState here, int level, int flags) {
        if(isLoaded()) FluidloggedBridge.setWater(world, pos, here, level, flags);
    }
}
