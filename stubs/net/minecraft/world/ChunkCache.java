// Stand-in for the game's net.minecraft.world.ChunkCache (1.12.2): a block view over a world (reads straight through).
package net.minecraft.world;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.biome.Biome;

public class ChunkCache implements IBlockAccess {
    protected final World field_72815_e;

    /**
     * Takes only the world and reads everywhere; the game's cache takes two corners and a margin,
     * giving air past their chunks.
     */
    public ChunkCache(World world) { this.field_72815_e = world; }

    public TileEntity func_175625_s(BlockPos pos) { return field_72815_e.func_175625_s(pos); }
    public int func_175626_b(BlockPos pos, int lightValue) { return field_72815_e.func_175626_b(pos, lightValue); }
    public IBlockState func_180495_p(BlockPos pos) { return field_72815_e.func_180495_p(pos); }
    public boolean func_175623_d(BlockPos pos) { return field_72815_e.func_175623_d(pos); }
    public Biome func_180494_b(BlockPos pos) { return field_72815_e.func_180494_b(pos); }
    public int func_175627_a(BlockPos pos, EnumFacing facing) { return field_72815_e.func_175627_a(pos, facing); }
    public WorldType func_175624_G() { return field_72815_e.func_175624_G(); }
    public boolean isSideSolid(BlockPos pos, EnumFacing side, boolean _default) { return field_72815_e.isSideSolid(pos, side, _default); }
}
