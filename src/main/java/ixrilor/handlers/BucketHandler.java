/*
 * Turns a click with an empty bucket into a water bucket in worlds where IxrilorWater.isFinite
 * holds, taking the water out of the finite supply. A water block below level 8 drains eight
 * levels from the top-exposed surface connected to it. A non-water block instead draws Water.FULL
 * from the WaterSimulation around the cell in front of the clicked face. Block and simulation
 * changes only run when world.field_72995_K is false, but the sound, filled bucket and ALLOW
 * result are set either way.
 */
package ixrilor.handlers;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.SimManager;
import ixrilor.sim.SimulatedWater;
import ixrilor.sim.Terrain;
import ixrilor.sim.Water;
import ixrilor.sim.WaterSimulation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

@Mod.EventBusSubscriber(modid = "ixrilor")
public class BucketHandler {
    //horizontal radius, in blocks, searched around the targeted block
    private static final int REACH = 4;

    @SubscribeEvent
    public static void onFillBucket(FillBucketEvent event) {
        if(event.getResult() != Event.Result.DEFAULT) return;
        if(event.getEmptyBucket().func_77973_b() != Items.field_151133_ar) return;

        RayTraceResult target = event.getTarget();
        if(target == null || target.field_72313_a != RayTraceResult.Type.BLOCK) return;

        World world = event.getWorld();
        if(!IxrilorWater.isFinite(world)) return; //leave non-finite water to the default handling

        EntityPlayer player = event.getEntityPlayer();
        BlockPos pos = target.func_178782_a();
        IBlockState state = world.func_180495_p(pos);

        // If either check fails, the event stays DEFAULT and other handling proceeds.
        if(!world.func_175660_a(player, pos)) return;
        if(!player.func_175151_a(pos.func_177972_a(target.field_178784_b), target.field_178784_b, event.getEmptyBucket())) return;

        //not a water block: scoop from the simulated water in front of the clicked face
        if(!IxrilorWater.isWater(state)) {
            scoopSimulated(event, world, player, pos.func_177972_a(target.field_178784_b));
            return;
        }

        // Cells at level 8 or more return early and keep the default behaviour.
        if(IxrilorWater.level(state) >= 8) return;

        //take one bucket (8 levels) from the connected surface, always lowering the highest cell first
        List<BlockPos> surface = surfaceAround(world, pos);
        int[] levels = new int[surface.size()];
        int total = 0;
        for(int i = 0; i < levels.length; i++) {
            levels[i] = IxrilorWater.level(world.func_180495_p(surface.get(i)));
            total += levels[i];
        }

        // If the whole surface holds less than 8 levels, nothing is filled, so a bucket is never
        // created from partial water.
        if(total < 8) return;

        if(!world.field_72995_K) {
            // Each of the 8 passes lowers the current highest entry, and ties go to the lowest
            // index because only a strictly greater level replaces it. For example, levels {3, 5,
            // 2} end as {0, 1, 1}, exactly 8 taken. Since total is at least 8, no entry drops
            // below 0.
            int[] taken = levels.clone();
            for(int i = 0; i < 8; i++) {
                int highest = 0;
                for(int j = 1; j < taken.length; j++) if(taken[j] > taken[highest]) highest = j;
                taken[highest]--;
            }

            WaterSimulation simulation = SimManager.get(world);
            for(int i = 0; i < taken.length; i++) {
                if(taken[i] == levels[i]) continue;

                BlockPos cell = surface.get(i);
                IBlockState lowered = taken[i] == 0 ? Blocks.field_150350_a.func_176223_P() : IxrilorWater.state(taken[i]);
                IxrilorWater.placeQuietly(world, cell, lowered, 3);
                // The terrain record is reclassified from the new state so the simulation does not
                // keep the old level; with no simulation, only the block changes.
                if(simulation != null) simulation.setTerrain(cell, Terrain.classify(world, cell, lowered));
            }
        }

        player.func_184185_a(SoundEvents.field_187630_M, 1, 1);
        event.setFilledBucket(new ItemStack(Items.field_151131_as));
        event.setResult(Event.Result.ALLOW);
    }

    private static void scoopSimulated(FillBucketEvent event, World world, EntityPlayer player, BlockPos pos) {
        WaterSimulation simulation = SimManager.get(world);
        // Only the server side requires a simulation; otherwise scoopable falls back to
        // SimulatedWater.height read from the world.
        if(!world.field_72995_K && simulation == null) return;
        // The target cell must itself hold water, so water in neighbouring columns alone cannot
        // fill the bucket.
        if(scoopable(world, simulation, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()) == 0) return;

        //sum the water available in the columns around the target, not just the target column
        int total = 0;
        for(int dx = -REACH; dx <= REACH; dx++)
            for(int dz = -REACH; dz <= REACH; dz++)
                total += scoopable(world, simulation, pos.func_177958_n() + dx, pos.func_177956_o(), pos.func_177952_p() + dz);

        // The sum covers the 9 by 9 columns at the target's height, and fewer than 255 units
        // across them refuses the scoop.
        if(total < 255) return;

        if(simulation != null) simulation.takeWater(pos, Water.FULL, REACH);

        player.func_184185_a(SoundEvents.field_187630_M, 1, 1);
        event.setFilledBucket(new ItemStack(Items.field_151131_as));
        event.setResult(Event.Result.ALLOW);
    }

    private static int scoopable(World world, WaterSimulation simulation, int x, int y, int z) {
        return simulation != null ? simulation.available(x, y, z) : SimulatedWater.height(world, x, y, z);
    }

    /**
     * The clicked cell plus the water surface it belongs to, breadth first within reach. Only
     * top-exposed cells are included, so a bucket never touches water buried under others.
     */
    private static List<BlockPos> surfaceAround(World world, BlockPos pos) {
        List<BlockPos> cells = new ArrayList<>();
        cells.add(pos);

        // The list serves as the breadth-first queue, since i advances while neighbours are
        // appended, and as the visited set through contains. The x and z bounds keep it within
        // REACH of the clicked cell.
        for(int i = 0; i < cells.size(); i++) {
            BlockPos cell = cells.get(i);
            for(EnumFacing facing : EnumFacing.field_176754_o) {
                BlockPos next = cell.func_177972_a(facing);
                if(Math.abs(next.func_177958_n() - pos.func_177958_n()) > REACH) continue;
                if(Math.abs(next.func_177952_p() - pos.func_177952_p()) > REACH) continue;
                if(cells.contains(next)) continue;
                if(!world.func_175667_e(next) || !IxrilorWater.isWater(world.func_180495_p(next))) continue;
                // The clicked cell was added without this check, so it is drained even when water
                // lies above it.
                if(IxrilorWater.isWater(world.func_180495_p(next.func_177984_a()))) continue;
                cells.add(next);
            }
        }
        return cells;
    }
}
