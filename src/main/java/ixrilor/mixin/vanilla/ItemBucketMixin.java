package ixrilor.mixin.vanilla;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.SimManager;
import ixrilor.sim.Water;
import ixrilor.sim.WaterSimulation;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.ItemBucket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pouring a water bucket into finite ixrilor water adds the water to the simulation on top
 * of the column instead of placing a block.
 */
@Mixin(ItemBucket.class)
public abstract class ItemBucketMixin {

    @Shadow
    @Final
    private Block field_77876_a;

    /**
     * Runs before vanilla placement and returns early, leaving vanilla in control, for non-water
     * buckets or a non-water target.
     */
    @Inject(method = "func_180616_a", at = @At("HEAD"), cancellable = true)
    private void ixrilor_pourIntoWater(EntityPlayer player, World world, BlockPos pos,
            CallbackInfoReturnable<Boolean> cir) {
        if (this.field_77876_a.func_176223_P().func_185904_a() != Material.field_151586_h
                || !IxrilorWater.isFinite(world) || !IxrilorWater.isWater(world.func_180495_p(pos))) {
            return;
        }
        // This side plays the sound and reports success without touching the simulation.
        if (world.field_72995_K) {
            world.func_184133_a(player, pos, SoundEvents.field_187624_K, SoundCategory.BLOCKS, 1.0F, 1.0F);
            cir.setReturnValue(true);
            return;
        }
        WaterSimulation simulation = SimManager.get(world);
        // Without a simulation it falls through to vanilla placement.
        if (simulation == null) {
            return;
        }
        // Find the top water block of the column.
        BlockPos top = pos;
        // Capped at 255 so the climb stops at the top of the world.
        while (top.func_177956_o() < 255
                && IxrilorWater.isWater(world.func_180495_p(top.func_177984_a()))) {
            top = top.func_177984_a();
        }
        // A full cell goes into the block above the topmost water, not into the clicked block.
        simulation.addWater(top.func_177984_a(), Water.FULL);
        world.func_184133_a(player, pos, SoundEvents.field_187624_K, SoundCategory.BLOCKS, 1.0F, 1.0F);
        cir.setReturnValue(true);
    }
}
