// Stand-in for the game's net.minecraft.block.Block (1.12.2, with Forge's additions): the members the mod uses, plainly.
package net.minecraft.block;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.pathfinding.PathNodeType;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Mirror;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.EnumPlantType;
import net.minecraftforge.common.IPlantable;

public class Block {
    public static final AxisAlignedBB field_185505_j = new AxisAlignedBB(0, 0, 0, 1, 1, 1); // full block
    private static int nextId;

    protected final BlockStateContainer field_176227_L;
    protected int field_149786_r; // light opacity
    private final Material material;
    private final int id = nextId++;
    private IBlockState defaultState;
    private ResourceLocation registryName;
    private String translationKey;
    private float hardness;
    private boolean tickRandomly, stats = true;
    private SoundType soundType;
    private CreativeTabs tab;

    public Block(Material material) {
        this.material = material;
        this.field_176227_L = func_180661_e();
        func_180632_j(field_176227_L.func_177621_b());
        this.field_149786_r = func_149662_c(defaultState) ? 255 : 0;
    }

    // Registry and setup ----------------------------------------------------

    public final Block setRegistryName(String namespace, String path) { return setRegistryName(new ResourceLocation(namespace, path)); }

    public final Block setRegistryName(ResourceLocation name) {
        if (registryName != null) throw new IllegalStateException("Registry name already set for " + registryName);
        registryName = name;
        return this;
    }

    @Nullable public final ResourceLocation getRegistryName() { return registryName; }

    /**
     * The id counts constructions in order (null gives 0), not the registry id that the game's
     * Block returns.
     */
    public static int func_149682_b(Block block) { return block == null ? 0 : block.id; }

    public Block func_149663_c(String key) { translationKey = "tile." + key; return this; }
    public Block func_149711_c(float hardness) { this.hardness = hardness; return this; }
    public Block func_149713_g(int opacity) { field_149786_r = opacity; return this; }
    public Block func_149649_H() { stats = false; return this; }
    public Block func_149675_a(boolean random) { tickRandomly = random; return this; }
    public boolean func_149653_t() { return tickRandomly; }
    public Block func_149672_a(SoundType sound) { soundType = sound; return this; }
    public Block func_149647_a(CreativeTabs tab) { this.tab = tab; return this; }

    // States ----------------------------------------------------------------

    protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this); }
    protected final void func_180632_j(IBlockState state) { defaultState = state; }
    public final IBlockState func_176223_P() { return defaultState; }
    public IBlockState func_176203_a(int meta) { return func_176223_P(); }
    /**
     * Always 0, whereas the game's Block throws for a state that has properties its subclass does
     * not map to meta.
     */
    public int func_176201_c(IBlockState state) { return 0; }
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) { return state; }
    public IBlockState func_185499_a(IBlockState state, Rotation rotation) { return state; }
    public IBlockState func_185471_a(IBlockState state, Mirror mirror) { return state; }
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) { return state; }

    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
        return func_176203_a(meta);
    }

    // Properties ------------------------------------------------------------

    public Material func_149688_o(IBlockState state) { return material; }

    /** A full cube of solid material. */
    public boolean func_149662_c(IBlockState state) { return material.func_76220_a(); }

    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        // Opaque here means solid material, where the game's Block is opaque by default;
        // non-opaque blocks then give UNDEFINED faces, where the game's default is SOLID for every
        // face.
        return func_149662_c(state) ? BlockFaceShape.SOLID : BlockFaceShape.UNDEFINED;
    }

    public int func_149717_k(IBlockState state) { return field_149786_r; }
    public int getLightOpacity(IBlockState state, IBlockAccess world, BlockPos pos) { return func_149717_k(state); }
    public boolean isAir(IBlockState state, IBlockAccess world, BlockPos pos) { return material == Material.field_151579_a; }
    /**
     * Always false here, while Forge answers true for blocks that provide tile entities.
     */
    public boolean hasTileEntity(IBlockState state) { return false; }
    public BlockRenderLayer func_180664_k() { return BlockRenderLayer.SOLID; }
    public boolean canRenderInLayer(IBlockState state, BlockRenderLayer layer) { return func_180664_k() == layer; }
    public boolean func_176209_a(IBlockState state, boolean hitIfLiquid) { return true; }

    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) { return field_185505_j; }
    public Vec3d func_190949_e(IBlockState state, IBlockAccess world, BlockPos pos) { return Vec3d.field_186680_a; }

    /** Adds the block's box, moved to pos, when it meets the entity's box. */
    protected static void func_185492_a(BlockPos pos, AxisAlignedBB entityBox, List<AxisAlignedBB> boxes, @Nullable AxisAlignedBB blockBox) {
        if (blockBox == null) return;
        AxisAlignedBB box = blockBox.func_186670_a(pos);
        if (entityBox.func_72326_a(box)) boxes.add(box);
    }

    /** A face shows unless the neighbour on that side is an opaque cube. */
    public boolean func_176225_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        // Only the neighbour's opacity counts here; the game's Block also checks its own box
        // against that side and the neighbour's side-blocking hook.
        return !world.func_180495_p(pos.func_177972_a(side)).func_185914_p();
    }

    /** Forge: a plant may grow on this block; the stand-in knows beach plants alone (grass, dirt or sand with water beside). */
    public boolean canSustainPlant(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing direction, IPlantable plantable) {
        if (plantable.getPlantType(world, pos.func_177972_a(direction)) != EnumPlantType.Beach
                || (this != Blocks.field_150349_c && this != Blocks.field_150346_d && this != Blocks.field_150354_m)) return false;
        for (EnumFacing side : EnumFacing.field_176754_o)
            if (world.func_180495_p(pos.func_177972_a(side)).func_185904_a() == Material.field_151586_h) return true;
        return false;
    }

    // Forge hooks: null leaves the decision to the caller's default.
    @Nullable public PathNodeType getAiPathNodeType(IBlockState state, IBlockAccess world, BlockPos pos, @Nullable EntityLiving entity) { return null; }
    @Nullable public Boolean isEntityInsideMaterial(IBlockAccess world, BlockPos pos, IBlockState state, Entity entity, double yToTest, Material material, boolean testingHead) { return null; }
    @Nullable public Boolean isAABBInsideMaterial(World world, BlockPos pos, AxisAlignedBB box, Material material) { return null; }
    @Nullable public Boolean isAABBInsideLiquid(World world, BlockPos pos, AxisAlignedBB box) { return null; }

    // Events: the stand-in blocks do nothing on them; a random tick is an ordinary tick.
    public void func_176213_c(World world, BlockPos pos, IBlockState state) {}
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos fromPos) {}
    public void func_180650_b(World world, BlockPos pos, IBlockState state, Random rand) {}
    public void func_180645_a(World world, BlockPos pos, IBlockState state, Random rand) { func_180650_b(world, pos, state, rand); }
    public void func_180655_c(IBlockState state, World world, BlockPos pos, Random rand) {}
    public void func_176226_b(World world, BlockPos pos, IBlockState state, int fortune) {}

    @Override public String toString() { return "Block{" + registryName + "}"; }
}
