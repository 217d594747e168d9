// Stand-in for the game's net.minecraft.world.chunk.Chunk (1.12.2): 16 sections of 16x16x16 states, a height map and biomes.
package net.minecraft.world.chunk;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class Chunk {
    public static final ExtendedBlockStorage field_186036_a = null;
    private final ExtendedBlockStorage[] storage = new ExtendedBlockStorage[16];
    /** Per column (index z << 4 | x): the y just above the highest block with light opacity. */
    private final int[] heightMap = new int[256];
    /** Per column (index z << 4 | x); a null entry takes the world's biome provider's biome. */
    public final Biome[] biomes = new Biome[256];
    private final World world;
    public final int field_76635_g;
    public final int field_76647_h;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.field_76635_g = x;
        this.field_76647_h = z;
    }

    public World func_177412_p() { return world; }

    public ExtendedBlockStorage[] func_76587_i() { return storage; }

    /** Block state at world (or local) coordinates; air outside y 0-255 and in empty sections. */
    public IBlockState func_186032_a(int x, int y, int z) {
        ExtendedBlockStorage s = y >= 0 && y < 256 ? storage[y >> 4] : null;
        return s == null ? Blocks.field_150350_a.func_176223_P() : s.func_177485_a(x & 15, y & 15, z & 15);
    }

    /** Sets the state; returns the old one, or null when it was already this state. */
    public IBlockState func_177436_a(BlockPos pos, IBlockState state) {
        int x = pos.func_177958_n() & 15, y = pos.func_177956_o(), z = pos.func_177952_p() & 15;
        IBlockState old = func_186032_a(x, y, z);
        if (old == state) return null;
        ExtendedBlockStorage s = storage[y >> 4];
        if (s == null) storage[y >> 4] = s = new ExtendedBlockStorage();
        s.func_177484_a(x, y & 15, z, state);
        int column = z << 4 | x;
        int height = heightMap[column];
        if (y >= height && state.getLightOpacity(world, pos) > 0) heightMap[column] = y + 1;
        else if (y == height - 1 && state.getLightOpacity(world, pos) == 0) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            int h = y;
            while (h > 0 && func_186032_a(x, h - 1, z).getLightOpacity(world, at.func_181079_c(pos.func_177958_n(), h - 1, pos.func_177952_p())) == 0) h--;
            heightMap[column] = h;
        }
        return old;
    }

    public int func_76611_b(int x, int z) { return heightMap[z << 4 | x]; }

    public Biome func_177411_a(BlockPos pos, BiomeProvider provider) {
        Biome b = biomes[(pos.func_177952_p() & 15) << 4 | pos.func_177958_n() & 15];
        return b != null ? b : provider.func_180631_a(pos);
    }
}
