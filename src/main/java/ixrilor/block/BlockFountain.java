/*
 * Pours water out of the block's front for as long as it holds redstone power. Placement and
 * neighbour changes both go through updatePower, which stores the power bit in the state and, on
 * gaining power, schedules a tick. Each tick pours into the front cell, splashes, and reschedules
 * itself every POUR_TICKS ticks, so the loop runs only while POWERED stays true. pour picks one of
 * three paths: smoke and a hiss where the provider's func_177500_n holds, a vanilla flowing block
 * where the dimension is not finite, or an amount added to the dimension's WaterSimulation. Facing
 * and power are packed into metadata.
 */
package ixrilor.block;

import ixrilor.handlers.ForgeConfigHandler;
import ixrilor.sim.SimManager;
import ixrilor.sim.Terrain;
import ixrilor.sim.Water;
import ixrilor.sim.WaterSimulation;

import java.util.Random;

import javax.annotation.Nonnull;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDirectional;
import net.minecraft.block.BlockLiquid;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.init.SoundEvents;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * A redstone-powered fountain. While powered it pours water out of its front every
 * {@link #POUR_TICKS} ticks:
 *
 *   - Finite-water dimensions: into the water simulation ({@link SimManager}), on top of any
 *     water already standing in front.
 *   - Vanilla-water dimensions: as a flowing water block in front.
 *   - The Nether: only smoke and a hiss.
 *
 * Losing power in a vanilla-water dimension removes the source block left in front.
 */
public class BlockFountain extends Block {

    public static final PropertyDirection FACING = BlockDirectional.field_176387_N;
    public static final PropertyBool POWERED = PropertyBool.func_177716_a("powered");
    /**
     * Ticks between pours; the amount per pour is scaled by it too, so the rate per second stays
     * the same if it changes.
     */
    private static final int POUR_TICKS = 2;

    public BlockFountain() {
        super(Material.field_151576_e);
        func_149711_c(3.5f);
        func_149672_a(SoundType.field_185851_d);
        func_149647_a(CreativeTabs.field_78028_d);
        func_149663_c("ixrilor.fountain");
        setRegistryName("ixrilor", "fountain");
        // Defaults to facing north and unpowered; placement then replaces the facing.
        func_180632_j(this.field_176227_L.func_177621_b()
                .func_177226_a(FACING, EnumFacing.NORTH)
                .func_177226_a(POWERED, false));
    }

    @Override
    public @Nonnull IBlockState func_180642_a(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull EnumFacing side, float hitX, float hitY, float hitZ, int meta, @Nonnull EntityLivingBase placer) {
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_190914_a(pos, placer));
    }

    @Override
    public void func_176213_c(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull IBlockState state) {
        updatePower(world, pos, state);
    }

    @Override
    public void func_189540_a(@Nonnull IBlockState state, @Nonnull World world, @Nonnull BlockPos pos, @Nonnull Block block, @Nonnull BlockPos fromPos) {
        updatePower(world, pos, state);
    }

    /**
     * Server only. The early return on an unchanged power bit keeps repeated neighbour updates
     * from scheduling extra tick loops. Flag 2 sends the new state to clients.
     */
    private void updatePower(World world, BlockPos pos, IBlockState state) {
        if (world.field_72995_K) return;
        boolean powered = world.func_175640_z(pos);
        if (powered == state.func_177229_b(POWERED)) return;
        world.func_180501_a(pos, state.func_177226_a(POWERED, powered), 2);
        if (powered) {
            // Starts the loop one tick later; func_180650_b then reschedules itself.
            world.func_175684_a(pos, this, 1);
        } else if (!IxrilorWater.isFinite(world)) {
            // Vanilla-water dimensions: remove the source the fountain kept in front of it.
            BlockPos front = pos.func_177972_a(state.func_177229_b(FACING));
            IBlockState water = world.func_180495_p(front);
            // Level 0 is what pour places in front, so only a source-level block is removed, not
            // lower flowing water.
            if (IxrilorWater.isWater(water) && water.func_177229_b(BlockLiquid.field_176367_b) == 0) {
                world.func_175698_g(front);
            }
        }
    }

    @Override
    public void func_180650_b(@Nonnull World world, @Nonnull BlockPos pos, @Nonnull IBlockState state, @Nonnull Random rand) {
        // A tick that finds the state unpowered returns without rescheduling, which ends the loop.
        if (world.field_72995_K || !state.func_177229_b(POWERED)) return;
        pour(world, pos.func_177972_a(state.func_177229_b(FACING)));
        if (!world.field_73011_w.func_177500_n()) {
            splash((WorldServer) world, pos, state.func_177229_b(FACING));
        }
        world.func_175684_a(pos, this, POUR_TICKS);
    }

    private static void splash(WorldServer world, BlockPos pos, EnumFacing facing) {
        // A point 0.55 blocks from the centre along the facing, just past the face: facing east, x
        // is pos.x + 1.05.
        double x = pos.func_177958_n() + 0.5 + facing.func_82601_c() * 0.55;
        double y = pos.func_177956_o() + 0.5 + facing.func_96559_d() * 0.55;
        double z = pos.func_177952_p() + 0.5 + facing.func_82599_e() * 0.55;
        for (int n = 0; n < 4; n++) {
            double spread = 0.15;
            // With a count of 0 the three offsets act as a velocity scaled by the final 1.0, so
            // each of the four drops flies 0.3 along the facing, with a small spread and an extra
            // 0.1 upward.
            world.func_175739_a(EnumParticleTypes.WATER_SPLASH,
                    x + (world.field_73012_v.nextDouble() - 0.5) * 0.4,
                    y + (world.field_73012_v.nextDouble() - 0.5) * 0.4,
                    z + (world.field_73012_v.nextDouble() - 0.5) * 0.4,
                    0,
                    facing.func_82601_c() * 0.3 + (world.field_73012_v.nextDouble() - 0.5) * spread,
                    facing.func_96559_d() * 0.3 + 0.1 + world.field_73012_v.nextDouble() * spread,
                    facing.func_82599_e() * 0.3 + (world.field_73012_v.nextDouble() - 0.5) * spread,
                    1.0);
        }
        // On about one tick in twelve, plays at volume 0.4 to 0.6 and pitch 0.8 to 1.2.
        if (world.field_73012_v.nextInt(12) == 0) {
            world.func_184148_a(null, x, y, z, SoundEvents.field_187917_gq, SoundCategory.BLOCKS, 0.4f + world.field_73012_v.nextFloat() * 0.2f, 0.8f + world.field_73012_v.nextFloat() * 0.4f);
        }
    }

    private static void pour(World world, BlockPos front) {
        if (world.field_73011_w.func_177500_n()) {
            // About one pour in ten hisses and sends eight smoke particles; the rest do nothing.
            if (world.field_73012_v.nextInt(10) == 0 && world instanceof WorldServer) {
                world.func_184133_a(null, front, SoundEvents.field_187646_bt, SoundCategory.BLOCKS, 0.5f, 2.6f + (world.field_73012_v.nextFloat() - world.field_73012_v.nextFloat()) * 0.8f);
                ((WorldServer) world).func_175739_a(EnumParticleTypes.SMOKE_LARGE, front.func_177958_n() + 0.5,
                        front.func_177956_o() + 0.5, front.func_177952_p() + 0.5, 8, 0.3, 0.3, 0.3, 0);
            }
            return;
        }
        if (!IxrilorWater.isFinite(world)) {
            // Unloaded front cells are skipped, so pouring never loads a chunk.
            if (!world.func_175667_e(front)) return;
            IBlockState state = world.func_180495_p(front);
            boolean source = IxrilorWater.isWater(state) && state.func_177229_b(BlockLiquid.field_176367_b) == 0;
            // A cell already holding a source is left alone; air-like replaceable blocks or lower
            // water are replaced with a level-0 flowing block.
            if (!source && (state.func_185904_a().func_76222_j() || state.func_185904_a() == Material.field_151586_h)) {
                world.func_175656_a(front, Blocks.field_150358_i.func_176223_P());
            }
            return;
        }
        WaterSimulation simulation = SimManager.get(world);
        if (simulation == null || !world.func_175667_e(front)) return;
        // Amount per pour: the configured rate per second spread over the pours in 20 ticks.
        int amount = (int) Math.round(ForgeConfigHandler.server.fountainOutput * Water.FULL * POUR_TICKS / 20.0);
        // Small configured rates can round to zero, and then nothing is poured. With a rate of 1
        // and POUR_TICKS 2, each pour adds a tenth of Water.FULL.
        if (amount <= 0) return;
        IBlockState state = world.func_180495_p(front);
        if (IxrilorWater.isWater(state)) {
            // Add on top of the water column standing in front.
            BlockPos top = front;
            // Climbs to the highest water block in the column in front, stopping at y 255, so new
            // water goes into the first non-water cell above it.
            while (top.func_177956_o() < 255 && IxrilorWater.isWater(world.func_180495_p(top.func_177984_a()))) {
                top = top.func_177984_a();
            }
            simulation.addWater(top.func_177984_a(), amount);
        } else if (Terrain.isOpen(state)) {
            simulation.addWater(front, amount);
        }
    }

    @Override
    protected @Nonnull BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING, POWERED);
    }

    @Override
    public @Nonnull IBlockState func_176203_a(int meta) {
        // The low three bits hold the facing index and bit 8 the power: meta 13 is 8 | 5, which is
        // east and powered.
        return func_176223_P()
                .func_177226_a(FACING, EnumFacing.func_82600_a(meta & 7))
                .func_177226_a(POWERED, (meta & 8) != 0);
    }

    @Override
    public int func_176201_c(@Nonnull IBlockState state) {
        // Inverse of func_176203_a, so the state survives saving as metadata.
        return state.func_177229_b(FACING).func_176745_a() | (state.func_177229_b(POWERED) ? 8 : 0);
    }

    @Override
    public @Nonnull IBlockState func_185499_a(@Nonnull IBlockState state, @Nonnull Rotation rotation) {
        return state.func_177226_a(FACING, rotation.func_185831_a(state.func_177229_b(FACING)));
    }

    @Override
    public @Nonnull IBlockState func_185471_a(@Nonnull IBlockState state, @Nonnull Mirror mirror) {
        return state.func_185907_a(mirror.func_185800_a(state.func_177229_b(FACING)));
    }
}
