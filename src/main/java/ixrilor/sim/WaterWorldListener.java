/*
 * Mirrors world block changes into the water simulation: each block update is forwarded to
 * reservoirs and lily pads, turned into a new terrain code for the simulation and, when water is
 * replaced, into added water volume. Block updates are the only event it handles; all other
 * listener callbacks are empty. Door changes need extra work because a door is two blocks: both
 * halves are reclassified and the water beside them is told to react.
 */
package ixrilor.sim;

import ixrilor.block.BlockIxrilorWater;
import ixrilor.block.IxrilorWater;
import ixrilor.block.LilyPads;
import ixrilor.compat.FluidloggedCompat;

import javax.annotation.Nullable;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IWorldEventListener;
import net.minecraft.world.World;

/**
 * Keeps the water simulation's terrain in step with block changes in the world.
 */
final class WaterWorldListener implements IWorldEventListener {
    /**
     * Receives every terrain code change and every displaced water volume this listener produces.
     */
    private final WaterSimulation simulation;

    WaterWorldListener(WaterSimulation simulation) {
        this.simulation = simulation;
    }

    /**
     * Reservoirs and lily pads are updated before the generating check, so they still see changes
     * while IxrilorWater.generating is positive; terrain and displaced water are not synced during
     * that time.
     */
    @Override
    public void func_184376_a(World world, BlockPos pos, IBlockState oldState, IBlockState newState, int flags) {
        // With identical old and new states there is nothing to forward.
        if (oldState == newState) return;
        Reservoirs.blockChanged(world, pos, oldState, newState);
        if (IxrilorWater.isWater(oldState) || IxrilorWater.isWater(newState)) LilyPads.waterChanged(world, pos);
        if (IxrilorWater.generating > 0) return;
        // Water replaced by a block outside of placement: keep its volume
        if (!IxrilorWater.placing
                && IxrilorWater.isWater(oldState) && !IxrilorWater.isWater(newState)) {
            // Runs only when water turns into a non-water state outside of IxrilorWater.placing.
            displaced(world, pos, oldState, newState);
        }
        if (!Terrain.isDoor(oldState) && !Terrain.isDoor(newState)) {
            byte code = Terrain.classify(world, pos, newState);
            // Classifies both states and calls setTerrain only when the codes differ, so changes
            // that leave the code unchanged cost the simulation nothing.
            if (code != Terrain.classify(world, pos, oldState)) simulation.setTerrain(pos, code);
            return;
        }
        // Door changed: reclassify this half and the other half
        simulation.setTerrain(pos, Terrain.classify(world, pos, newState));
        // Whether the old or the new state is an upper door half decides which of the two
        // neighbouring positions is the other half; this covers a door placed or removed, where
        // only one of the states is a door.
        BlockPos other = newState.func_177230_c() instanceof BlockDoor
                && newState.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER
                || oldState.func_177230_c() instanceof BlockDoor
                && oldState.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER
                ? pos.func_177977_b() : pos.func_177984_a();
        // The other half is reclassified only when func_175667_e accepts its position.
        if (world.func_175667_e(other)) {
            simulation.setTerrain(other, Terrain.classify(world, other, world.func_180495_p(other)));
        }
        // Let water beside either half react to the change
        for (BlockPos half : new BlockPos[]{pos, other}) {
            // Both halves are visited even if the other half was skipped above; each neighbour
            // still passes the same check before water there gets neighborChanged.
            for (EnumFacing facing : EnumFacing.field_82609_l) {
                BlockPos beside = half.func_177972_a(facing);
                if (!world.func_175667_e(beside)) continue;
                IBlockState water = world.func_180495_p(beside);
                if (IxrilorWater.isWater(water)) BlockIxrilorWater.neighborChanged(world, beside, water);
            }
        }
    }

    /**
     * Returns displaced water to the simulation: at the cell if the new block
     * holds water, otherwise above the water column.
     */
    private void displaced(World world, BlockPos pos, IBlockState water, IBlockState block) {
        Material material = block.func_185904_a();
        // Water replaced by a state of one of these three materials adds no volume.
        if (material == Material.field_151579_a
                || material == Material.field_151588_w
                || material == Material.field_151598_x) return;
        // Also adds nothing when the position still reports a water level through
        // FluidloggedCompat or the old water was a reservoir.
        if (FluidloggedCompat.waterLevel(world, pos) > 0) return;
        if (IxrilorWater.isReservoir(world, pos, water)) return;
        int amount = IxrilorWater.level(water) * Water.UNIT;
        // A new block that can hold water, or a door, keeps the volume in the same cell.
        if (WaterSection.holds(Terrain.classify(block)) || Terrain.isDoor(block)) {
            simulation.addWater(pos, amount);
            return;
        }
        // Otherwise climbs through consecutive water blocks above, stopping at coordinate 255 or
        // where func_175667_e rejects the next position, and adds the volume just past the top.
        BlockPos top = pos;
        while (top.func_177956_o() < 255 && world.func_175667_e(top.func_177984_a())
                && IxrilorWater.isWater(world.func_180495_p(top.func_177984_a()))) top = top.func_177984_a();
        simulation.addWater(top.func_177984_a(), amount);
    }

    @Override public void func_174959_b(BlockPos pos) {}

    @Override public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {}

    @Override
    public void func_184375_a(@Nullable EntityPlayer player, SoundEvent sound,
            SoundCategory category, double x, double y, double z, float volume, float pitch) {}

    @Override public void func_184377_a(SoundEvent sound, BlockPos pos) {}

    @Override
    public void func_180442_a(int particleID, boolean ignoreRange, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed, int... parameters) {}

    @Override
    public void func_190570_a(int id, boolean ignoreRange, boolean minimiseParticleLevel, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed, int... parameters) {}

    @Override public void func_72703_a(Entity entity) {}

    @Override public void func_72709_b(Entity entity) {}

    @Override public void func_180440_a(int soundID, BlockPos pos, int data) {}

    @Override public void func_180439_a(EntityPlayer player, int type, BlockPos pos, int data) {}

    @Override public void func_180441_b(int breakerId, BlockPos pos, int progress) {}

}
