/*
 * Extends the powder's hardening check. When the original check is false, the five neighbours
 * other than the one below are probed for a positive SimulatedWater height. The first hit replaces
 * the block with concrete of the same colour and makes the check report true.
 */
package ixrilor.mixin.vanilla;

import ixrilor.sim.SimulatedWater;

import net.minecraft.block.BlockColored;
import net.minecraft.block.BlockConcretePowder;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Concrete powder also hardens when simulated water touches any side but the bottom.
@Mixin(BlockConcretePowder.class)
public abstract class BlockConcretePowderMixin {

    @Inject(method = "func_192425_e", at = @At("RETURN"), cancellable = true)
    private void ixrilor_hardenInSimulatedWater(World world, BlockPos pos, IBlockState state,
                                                CallbackInfoReturnable<Boolean> cir) {
        // If vanilla already returned true, no second replacement is made.
        if (cir.getReturnValueZ()) return;
        for (EnumFacing side : EnumFacing.values()) {
            if (side == EnumFacing.DOWN) continue;
            BlockPos n = pos.func_177972_a(side);
            if (SimulatedWater.height(world, n.func_177958_n(), n.func_177956_o(), n.func_177952_p()) > 0) {
                // The colour property is read from the powder state and copied onto the concrete
                // block's default state, so for example red powder becomes red concrete.
                world.func_180501_a(pos, Blocks.field_192443_dR.func_176223_P()
                        .func_177226_a(BlockColored.field_176581_a,
                                state.func_177229_b(BlockConcretePowder.field_192426_a)), 3);
                // Returning after the first wet side means the block is set at most once per call,
                // even when several sides touch water.
                cir.setReturnValue(true);
                return;
            }
        }
    }
}
