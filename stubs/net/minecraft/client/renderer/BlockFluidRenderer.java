// Stand-in for the game's net.minecraft.client.renderer.BlockFluidRenderer (1.12.2): a plain fluid mesher, the top
// quad at the corner heights and the sides facing cells without the fluid, with the water_still sprite.
package net.minecraft.client.renderer;

import net.minecraft.block.BlockLiquid;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockFluidRenderer {
    // Corner offsets in winding order, and the sides as pairs of corners with the neighbour's offset.
    private static final int[][] CORNERS = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
    private static final int[][] SIDES = {{0, 3, 0, -1}, {2, 1, 0, 1}, {1, 0, -1, 0}, {3, 2, 1, 0}};

    public boolean func_178270_a(IBlockAccess world, IBlockState state, BlockPos pos, BufferBuilder buffer) {
        Material material = state.func_185904_a();
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R().func_110572_b("minecraft:blocks/water_still");
        int light = world.func_175626_b(pos, 0);
        int x = pos.func_177958_n(), y = pos.func_177956_o(), z = pos.func_177952_p();
        float[] h = new float[4];
        for (int i = 0; i < 4; i++) h[i] = func_178269_a(world, pos.func_177982_a(CORNERS[i][0], 0, CORNERS[i][1]), material);
        boolean drawn = false;
        if (world.func_180495_p(pos.func_177982_a(0, 1, 0)).func_185904_a() != material) {
            for (int i = 0; i < 4; i++)
                vertex(buffer, x + CORNERS[i][0], y + h[i], z + CORNERS[i][1], sprite, CORNERS[i][0] * 16, CORNERS[i][1] * 16, light);
            drawn = true;
        }
        for (int[] s : SIDES) {
            if (world.func_180495_p(pos.func_177982_a(s[2], 0, s[3])).func_185904_a() == material) continue;
            int a = s[0], b = s[1];
            vertex(buffer, x + CORNERS[a][0], y + h[a], z + CORNERS[a][1], sprite, 0, (1 - h[a]) * 16, light);
            vertex(buffer, x + CORNERS[b][0], y + h[b], z + CORNERS[b][1], sprite, 16, (1 - h[b]) * 16, light);
            vertex(buffer, x + CORNERS[b][0], y, z + CORNERS[b][1], sprite, 16, 16, light);
            vertex(buffer, x + CORNERS[a][0], y, z + CORNERS[a][1], sprite, 0, 16, light);
            drawn = true;
        }
        return drawn;
    }

    private static void vertex(BufferBuilder buffer, double x, double y, double z, TextureAtlasSprite sprite, double u, double v, int light) {
        buffer.func_181662_b(x, y, z).func_181669_b(255, 255, 255, 255)
                .func_187315_a(sprite.func_94214_a(u), sprite.func_94207_b(v))
                .func_187314_a(light >> 16 & 0xFFFF, light & 0xFFFF).func_181675_d();
    }

    /**
     * Height of the corner at the north-west of the given cell: 1 when fluid lies above any of the four cells
     * sharing it, else the average height of those of them holding the fluid (0 when none does).
     */
    private float func_178269_a(IBlockAccess world, BlockPos corner, Material material) {
        float sum = 0;
        int n = 0;
        for (int i = 0; i < 4; i++) {
            BlockPos cell = corner.func_177982_a(-(i & 1), 0, -(i >> 1));
            if (world.func_180495_p(cell.func_177982_a(0, 1, 0)).func_185904_a() == material) return 1f;
            IBlockState state = world.func_180495_p(cell);
            if (state.func_185904_a() != material) continue;
            sum += state.func_177230_c() instanceof BlockLiquid
                    ? 1f - BlockLiquid.func_149801_b(state.func_177229_b(BlockLiquid.field_176367_b)) : 8f / 9f;
            n++;
        }
        return n == 0 ? 0f : sum / n;
    }
}
