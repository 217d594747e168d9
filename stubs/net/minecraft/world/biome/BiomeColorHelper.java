// Stand-in for the game's net.minecraft.world.biome.BiomeColorHelper (1.12.2): biome water colour blended over 3x3 columns.
package net.minecraft.world.biome;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BiomeColorHelper {
    public static int func_180288_c(IBlockAccess world, BlockPos pos) {
        int r = 0, g = 0, b = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int c = world.func_180494_b(pos.func_177982_a(dx, 0, dz)).getWaterColorMultiplier();
                r += c >> 16 & 255;
                g += c >> 8 & 255;
                b += c & 255;
            }
        }
        return (r / 9 & 255) << 16 | (g / 9 & 255) << 8 | b / 9 & 255;
    }
}
