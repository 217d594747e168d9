package ixrilor.block;

import ixrilor.handlers.ForgeConfigHandler;
import ixrilor.sim.SimManager;
import ixrilor.sim.SimulatedWater;
import ixrilor.sim.Terrain;
import ixrilor.sim.WaterSimulation;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.BlockStaticLiquid;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.init.Blocks;
import net.minecraft.pathfinding.PathNodeType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.fluids.BlockFluidBase;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Replaces the water source block.
 *
 * With finite water on, block updates are forwarded to the water simulation,
 * random ticks level and evaporate exposed water, and shallow water is treated
 * as a puddle. Otherwise it behaves as vanilla.
 */
public class BlockIxrilorWater extends BlockStaticLiquid {

    /** Most cells one surface leveling pass will collect. */
    private static final int MAX_LEVEL_CELLS = 1024;

    public BlockIxrilorWater() {
        super(Material.field_151586_h);
        this.func_149711_c(100.0F);
        this.func_149713_g(3); // matches vanilla water
        this.func_149663_c("water");
        this.func_149649_H();
        this.func_149675_a(true);
        // Registered under the vanilla name so that it takes the place of the built-in water
        // block.
        this.setRegistryName("minecraft", "water");
    }

    // Terrain changes -------------------------------------------------------

    @Override
    public void func_176213_c(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull IBlockState state) {
        if (!IxrilorWater.isFinite(world)) {
            super.func_176213_c(world, pos, state);
            return;
        }
        // While placing is set or generating is nonzero, added blocks are never reported to the
        // simulation from here.
        if (IxrilorWater.placing || IxrilorWater.generating != 0)
            return;
        neighborChanged(world, pos, state);
    }

    @Override
    public void func_189540_a(@Nonnull IBlockState state, @Nonnull World world, @Nonnull BlockPos pos, @Nonnull Block block, @Nonnull BlockPos fromPos) {
        if (!IxrilorWater.isFinite(world)) {
            super.func_189540_a(state, world, pos, block, fromPos);
            return;
        }
        if (IxrilorWater.generating != 0 || IxrilorWater.placing)
            return;
        neighborChanged(world, pos, state);
    }

    /**
     * Report {@code pos} to the simulation. If the block there no longer is
     * water but can store it, its terrain is updated first.
     */
    public static void neighborChanged(World world, BlockPos pos, IBlockState state) {
        WaterSimulation sim = SimManager.get(world);
        if (sim == null)
            return;

        // state is the one the update was raised for. here is what the world holds now, and the
        // two can differ.
        IBlockState here = world.func_180495_p(pos);
        if (!IxrilorWater.isWater(here)) {
            // A block that replaced the water and cannot store it is not reported. A block that
            // can store water is reclassified first, so the simulation sees the new terrain before
            // the report.
            if (!Terrain.storesWater(here))
                return;
            sim.setTerrain(pos, Terrain.classify(world, pos, here));
        }

        // Level and reservoir flag are taken from state, not from the block now in the world.
        sim.neighborChanged(pos, IxrilorWater.level(state), IxrilorWater.isReservoir(world, pos, state));
    }

    // Ticking ---------------------------------------------------------------

    @Override
    public void func_180650_b(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull IBlockState state, @Nonnull Random rand) {
        // With finite water on, this tick does nothing. All the work happens in the random tick.
        if (!IxrilorWater.isFinite(world)) {
            super.func_180650_b(world, pos, state, rand);
        }
    }

    /**
     * With finite water on, the random tick re-reports water to the simulation,
     * levels exposed surfaces and lets water evaporate or soak into the ground.
     */
    @Override
    public void func_180645_a(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull IBlockState state, @Nonnull Random rand) {
        if (world.field_72995_K || !IxrilorWater.isFinite(world))
            return;
        // The passed state can be stale, so the world must still hold water here.
        if (!IxrilorWater.isWater(world.func_180495_p(pos)))
            return;

        int level = IxrilorWater.level(state);

        // A full block with liquid above it is left alone.
        boolean covered = world.func_180495_p(pos.func_177984_a()).func_185904_a().func_76224_d();
        if (level == 8 && covered)
            return;

        // Reservoirs never evaporate; they are re-reported when there is air
        // above them below sea level.
        if (IxrilorWater.isReservoir(world, pos, state)) {
            // Example: with sea level 63, a reservoir at y 61 with air at y 62 is re-reported. One
            // at y 62 is not.
            if (pos.func_177956_o() + 1 < world.func_181545_F() && world.func_175623_d(pos.func_177984_a()))
                neighborChanged(world, pos, state);
            return;
        }

        WaterSimulation sim = SimManager.get(world);

        // Water the simulation is removing is left alone.
        if (sim != null && sim.isRemoving(pos))
            return;

        // Partial levels, and uncovered full blocks beside open ground, are re-reported.
        if (level < 8 || (!covered && hasDryNeighbor(world, pos)))
            neighborChanged(world, pos, state);

        // Leveling the surface takes the place of evaporation this tick.
        if (levelSurface(world, sim, pos, rand))
            return;

        // Water being removed, water with liquid above, and full blocks over liquid never
        // evaporate.
        if (!canEvaporate(world, sim, pos, state))
            return;

        ForgeConfigHandler.ServerConfig cfg = ForgeConfigHandler.server;
        // Example: evaporationChance 0.02 with sunEvaporationMultiplier 3, exposed, at or above
        // sea level, gives 0.06. Rain or a position below sea level gives 0, but soil below still
        // adds groundAbsorptionChance.
        boolean exposed = world.func_72935_r() && !world.func_72896_J() && IxrilorWater.isUnderSky(world, pos.func_177984_a());
        double chance = !world.func_72896_J() && pos.func_177956_o() >= world.func_181545_F()
                ? cfg.evaporationChance * (exposed ? cfg.sunEvaporationMultiplier : 1.0) : 0.0;

        if (isSoil(world.func_180495_p(pos.func_177977_b())))
            chance += cfg.groundAbsorptionChance;
        // Only half the computed chance is used. Example: a chance of 0.07 passes this roll with
        // probability 0.035.
        if (rand.nextDouble() >= chance * 0.5)
            return;

        // Take the unit from the fullest neighbour that can evaporate, if one is fuller than this cell.
        BlockPos soak = pos;
        int depth = level;
        // A neighbour must be strictly deeper than the best so far. On ties, the earlier face is
        // kept.
        for (EnumFacing face : EnumFacing.field_176754_o) {
            BlockPos next = pos.func_177972_a(face);
            if (!world.func_175667_e(next))
                continue;
            IBlockState there = world.func_180495_p(next);
            if (!IxrilorWater.isWater(there) || IxrilorWater.level(there) <= depth)
                continue;
            if (!canEvaporate(world, sim, next, there) || IxrilorWater.isReservoir(world, next, there))
                continue;

            soak = next;
            depth = IxrilorWater.level(there);
        }

        // Exactly one level is removed. Level 5 becomes 4, and level 1 becomes air.
        IBlockState next = depth == 1 ? Blocks.field_150350_a.func_176223_P() : IxrilorWater.state(depth - 1);
        IxrilorWater.placeQuietly(world, soak, next, 3);
        // The simulation's terrain is updated to match the block that was just placed.
        if (sim != null)
            sim.setTerrain(soak, Terrain.classify(next));
    }

    // Surface leveling -------------------------------------------------------

    /**
     * Even out the exposed surface that {@code pos} belongs to, if any of its
     * horizontal neighbours has a different surface level. Up to
     * {@link #MAX_LEVEL_CELLS} connected surface cells share their total level.
     *
     * @return Whether any cell was changed.
     */
    private static boolean levelSurface(World world, WaterSimulation sim, BlockPos pos, Random rand) {
        int level = surfaceLevel(world, sim, pos);
        // pos itself must be a surface cell.
        if (level < 0)
            return false;

        // Leveling starts only when a horizontal neighbour's surface level differs. A flat surface
        // is left for evaporation.
        boolean uneven = false;
        for (EnumFacing face : EnumFacing.field_176754_o) {
            int there = surfaceLevel(world, sim, pos.func_177972_a(face));
            if (there >= 0 && there != level)
                uneven = true;
        }
        if (!uneven)
            return false;

        List<BlockPos> cells = new ArrayList<>();
        IntArrayList levels = new IntArrayList();
        // seen holds every position examined, rejected ones included, so none is examined twice.
        // cells and levels stay parallel, index for index.
        Set<BlockPos> seen = new HashSet<>();
        cells.add(pos);
        levels.add(level);
        seen.add(pos);

        int total = 0;
        boolean whole = true;
        // Breadth-first: cells grows while it is being walked, and the loop ends once every
        // collected cell has been expanded.
        for (int i = 0; i < cells.size(); i++) {
            BlockPos here = cells.get(i);
            total += levels.getInt(i);

            for (EnumFacing face : EnumFacing.field_176754_o) {
                BlockPos next = here.func_177972_a(face);
                if (!world.func_175667_e(next) || !seen.add(next))
                    continue;

                int there = surfaceLevel(world, sim, next);
                if (there < 0)
                    continue;
                // Surface cells found past the cap are not collected. They only mark the surface
                // as incomplete.
                if (cells.size() < MAX_LEVEL_CELLS) {
                    cells.add(next);
                    levels.add(there);
                } else {
                    whole = false;
                }
            }
        }

        // Example: levels 8, 5 and 0 over three cells give a total of 13 and a target of 4. When
        // the whole surface was collected, the target becomes 5 with chance 1 in 3.
        int each = total / cells.size();
        // The remainder is handed out at random, and only when the whole surface was collected.
        if (whole && rand.nextInt(cells.size()) < total % cells.size())
            each++;

        boolean changed = false;
        for (int i = 0; i < cells.size(); i++) {
            // Cells already at the target are left untouched.
            if (levels.getInt(i) == each)
                continue;

            BlockPos cell = cells.get(i);
            // A target of 0 turns water cells into air. An air cell at level 0 becomes water when
            // the target is positive.
            IBlockState state = each == 0 ? Blocks.field_150350_a.func_176223_P() : IxrilorWater.state(each);
            IxrilorWater.placeQuietly(world, cell, state, 3);
            if (sim != null)
                sim.setTerrain(cell, Terrain.classify(state));
            changed = true;
        }
        // True when at least one cell was rewritten, in which case the caller skips evaporation.
        return changed;
    }

    /**
     * The surface level at {@code pos}: the water level of an uncovered
     * non-reservoir water block, 0 for empty air over a full non-reservoir water
     * block, or -1 if {@code pos} is not part of an exposed surface.
     */
    private static int surfaceLevel(World world, WaterSimulation sim, BlockPos pos) {
        // Positions the simulation is removing are never part of a surface.
        if (!world.func_175667_e(pos) || (sim != null && sim.isRemoving(pos)))
            return -1;

        IBlockState state = world.func_180495_p(pos);
        // Both real liquid above and simulated water one block up count as cover.
        if (world.func_180495_p(pos.func_177984_a()).func_185904_a().func_76224_d()
                || SimulatedWater.height(world, pos.func_177958_n(), pos.func_177956_o() + 1, pos.func_177952_p()) > 0)
            return -1; // covered by water

        if (IxrilorWater.isWater(state))
            return IxrilorWater.isReservoir(world, pos, state) ? -1 : IxrilorWater.level(state);

        // Empty air over a full block counts as a surface cell at level 0.
        if (state.func_185904_a() != Material.field_151579_a
                || SimulatedWater.height(world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()) > 0)
            return -1;

        BlockPos below = pos.func_177977_b();
        IBlockState beneath = world.func_180495_p(below);
        if (!IxrilorWater.isWater(beneath) || IxrilorWater.level(beneath) < 8
                || IxrilorWater.isReservoir(world, below, beneath))
            return -1;

        // A level-0 cell must sit on a full, non-reservoir water block that is not being removed.
        return sim != null && sim.isRemoving(below) ? -1 : 0;
    }

    /**
     * A full block over liquid never evaporates. Only partial levels evaporate from the top of
     * such a column.
     */
    private static boolean canEvaporate(World world, WaterSimulation sim, BlockPos pos, IBlockState state) {
        if (sim != null && sim.isRemoving(pos))
            return false;
        if (world.func_180495_p(pos.func_177984_a()).func_185904_a().func_76224_d())
            return false;
        return IxrilorWater.level(state) < 8
            || !world.func_180495_p(pos.func_177977_b()).func_185904_a().func_76224_d();
    }

    /**
     * True when a loaded horizontal neighbour holds no liquid and Terrain.isOpen accepts it.
     * Unloaded neighbours never count.
     */
    private static boolean hasDryNeighbor(World world, BlockPos pos) {
        for (EnumFacing face : EnumFacing.field_176754_o) {
            BlockPos next = pos.func_177972_a(face);
            if (!world.func_175667_e(next))
                continue;
            IBlockState there = world.func_180495_p(next);
            if (!there.func_185904_a().func_76224_d() && Terrain.isOpen(there))
                return true;
        }
        return false;
    }

    /**
     * Water over any of these four materials also gets groundAbsorptionChance.
     */
    private static boolean isSoil(IBlockState state) {
        Material material = state.func_185904_a();
        return material == Material.field_151578_c || material == Material.field_151577_b
            || material == Material.field_151595_p || material == Material.field_151571_B;
    }

    // Flow ------------------------------------------------------------------

    @Nonnull
    @Override
    protected Vec3d func_189543_a(@Nonnull IBlockAccess world, @Nonnull BlockPos pos, @Nonnull IBlockState state) {
        if (!IxrilorWater.isFinite(world))
            return super.func_189543_a(world, pos, state);
        // Without a World, the lookups below cannot run, so there is no flow.
        if (!(world instanceof World))
            return Vec3d.field_186680_a;

        World w = (World) world;
        float here = IxrilorWater.level(state);
        double x = 0, z = 0;

        for (EnumFacing face : EnumFacing.field_176754_o) {
            BlockPos next = pos.func_177972_a(face);
            if (!w.func_175667_e(next))
                continue;

            float there = levelAt(w, next);
            if (there < 0) {
                IBlockState block = w.func_180495_p(next);
                if (block.func_185904_a().func_76230_c())
                    continue; // solid blocks do not pull water

                // Open side: compare against the water one block down.
                float under = levelAt(w, next.func_177977_b());
                if (under < 0)
                    continue;
                // Water one block down counts 8 levels lower. Level 6 below gives -2, so a level 3
                // cell here sees a drop of 5.
                there = under - 8F;
            }

            float drop = here - there;
            // Drops smaller than 2 levels give no pull, so nearly level water has no current.
            if (drop < 2F)
                continue;

            x += face.func_82601_c() * drop;
            z += face.func_82599_e() * drop;
        }

        if (x == 0 && z == 0)
            return Vec3d.field_186680_a;
        // Each side's pull is weighted by its drop, and the sum is normalised to unit length.
        return new Vec3d(x, 0, z).func_72432_b();
    }

    /** The level of {@code pos}, from the water block or the simulated height there, or -1 if dry. */
    private static float levelAt(World world, BlockPos pos) {
        IBlockState state = world.func_180495_p(pos);
        if (IxrilorWater.isWater(state))
            return IxrilorWater.level(state);

        int units = SimulatedWater.height(world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        // Simulated units 1 to 255 map onto levels above 0 up to 8. For example, 255 gives 8 and
        // 128 gives about 4.02.
        return units > 0 ? units * 8 / 255f : -1;
    }

    // Collision and rendering ----------------------------------------------

    /** Puddles are pathed through as open ground. */
    @Nullable
    @Override
    public PathNodeType getAiPathNodeType(@Nonnull IBlockState state, @Nonnull IBlockAccess world, @Nonnull BlockPos pos, @Nullable EntityLiving entity) {
        // Returning null leaves the default path type in place.
        return IxrilorWater.isFinite(world) && IxrilorWater.isPuddle(world, pos, state) ? PathNodeType.OPEN : null;
    }

    @Override
    public Boolean isEntityInsideMaterial(IBlockAccess world, BlockPos pos, IBlockState state, Entity entity, double yToTest, Material material, boolean testingHead) {
        // Only the body test is answered here. A head test falls through to the default.
        if (material == Material.field_151586_h && !testingHead && IxrilorWater.isFinite(world) && IxrilorWater.isPuddle(world, pos, state))
            return false;
        return null;
    }

    @Override
    public Boolean isAABBInsideMaterial(World world, BlockPos pos, AxisAlignedBB boundingBox, Material material) {
        if (material == Material.field_151586_h && IxrilorWater.isFinite(world) && IxrilorWater.isPuddle(world, pos, world.func_180495_p(pos)))
            return false;
        return null;
    }

    @Override
    public Boolean isAABBInsideLiquid(World world, BlockPos pos, AxisAlignedBB boundingBox) {
        if (IxrilorWater.isFinite(world) && IxrilorWater.isPuddle(world, pos, world.func_180495_p(pos)))
            return false;
        return null;
    }

    @Override
    public boolean func_176209_a(@Nonnull IBlockState state, boolean hitIfLiquid) {
        // Ray traces hit this block only when the caller asks to hit liquids.
        return hitIfLiquid;
    }

    @Override
    public int func_149717_k(@Nonnull IBlockState state) {
        // Level 4 or below has opacity 1. Deeper water uses field_149786_r.
        return IxrilorWater.level(state) > 4 ? field_149786_r : 1;
    }

    /** With finite water on, shallow water lets more light through. */
    @Override
    public int getLightOpacity(@Nonnull IBlockState state, @Nonnull IBlockAccess world, @Nonnull BlockPos pos) {
        // With finite water off, opacity is field_149786_r at every level.
        return IxrilorWater.isFinite(world) ? func_149717_k(state) : field_149786_r;
    }

    /**
     * Hides faces against simulated water, thin water and other water, and the
     * top face of a full block under a ceiling.
     */
    @Override
    public boolean func_176225_a(@Nonnull IBlockState state, @Nonnull IBlockAccess world, @Nonnull BlockPos pos, @Nonnull EnumFacing side) {
        if (!IxrilorWater.isFinite(world))
            return super.func_176225_a(state, world, pos, side);

        BlockPos next = pos.func_177972_a(side);

        boolean submerged = IxrilorWater.simHeight(next) > 0;

        // No face toward simulated water below, or toward standing simulated water.
        if (submerged && (side == EnumFacing.DOWN || IxrilorWater.simHeight(next) >= IxrilorWater.MIN_DRAWN))
            return false;

        // Thin neighbours hide only horizontal faces.
        if (side.func_176740_k() != EnumFacing.Axis.Y) {
            IBlockState behind = world.func_180495_p(next);
            if (IxrilorWater.isThin(world, behind))
                return false;
        }

        // A full block under a ceiling draws no top face.
        if (side == EnumFacing.UP && IxrilorWater.underCeiling(world, pos)
                && IxrilorWater.renderHeight(world, pos) >= 1F)
            return false;

        // Vertical faces, and horizontal faces toward non-water with no simulated water, use the
        // default rule.
        if (side.func_176740_k() == EnumFacing.Axis.Y || (!submerged
                && world.func_180495_p(next).func_185904_a() != Material.field_151586_h))
            return super.func_176225_a(state, world, pos, side);

        // Beside other water, only a full block draws a face toward a lower one.
        return IxrilorWater.renderHeight(world, pos) >= 1F && IxrilorWater.renderHeight(world, next) < 1F;
    }

    /**
     * Fills {@link BlockFluidBase#LEVEL_CORNERS} from the corner heights of the
     * water around this block, capped just below a full block.
     */
    @Nonnull
    @Override
    public IBlockState getExtendedState(@Nonnull IBlockState state, @Nonnull IBlockAccess world, @Nonnull BlockPos pos) {
        IBlockState extended = super.getExtendedState(state, world, pos);
        if (!(extended instanceof IExtendedBlockState) || !IxrilorWater.isFinite(world))
            return extended;

        if (!IxrilorWater.isWater(world.func_180495_p(pos)))
            return extended;

        // Called before any cornerHeight lookup for this position.
        IxrilorWater.beginRendering(world, pos);

        BlockPos north = pos.func_177968_d();
        // These positions fill LEVEL_CORNERS in array order. Reordering them rotates the rendered
        // corners.
        BlockPos[] corners = new BlockPos[] { pos, north, north.func_177974_f(), pos.func_177974_f() };

        IExtendedBlockState result = (IExtendedBlockState) extended;
        for (int i = 0; i < corners.length; i++) {
            float height = Math.min(IxrilorWater.cornerHeight(world, corners[i]), 0.999F);
            result = result.withProperty(BlockFluidBase.LEVEL_CORNERS[i], height);
        }

        return result;
    }

    // Particles -------------------------------------------------------------

    @Override
    @SideOnly(Side.CLIENT)
    public void func_180655_c(@Nonnull IBlockState state, @Nonnull World world, @Nonnull BlockPos pos, @Nonnull Random rand) {
        if (!IxrilorWater.isFinite(world)) {
            super.func_180655_c(state, world, pos, rand);
            return;
        }
        // About one call in ten spawns a particle at a random point inside the block.
        if (rand.nextInt(10) == 0) {
            world.func_175688_a(EnumParticleTypes.SUSPENDED,
                pos.func_177958_n() + rand.nextFloat(),
                pos.func_177956_o() + rand.nextFloat(),
                pos.func_177952_p() + rand.nextFloat(),
                0, 0, 0);
        }
    }
}
