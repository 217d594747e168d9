/*
 * Post-processes Forge's plant-support check on Block. It acts only when the original answer is
 * false, the access is a World, the block is one of three specific blocks and the plant type is
 * Beach. In that case the four horizontal neighbours are checked for a positive SimulatedWater
 * height, and any hit turns the answer to true.
 */
package ixrilor.mixin.vanilla;

import ixrilor.sim.SimulatedWater;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.EnumPlantType;
import net.minecraftforge.common.IPlantable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Grass, dirt and sand sustain beach plants when simulated water is horizontally adjacent.
@Mixin(Block.class)
public abstract class BlockMixin {

    @Inject(method = "canSustainPlant", at = @At("RETURN"), cancellable = true, remap = false)
    private void ixrilor_simulatedWaterForBeachPlants(IBlockState state, IBlockAccess access, BlockPos pos,
                                                      EnumFacing direction, IPlantable plantable,
                                                      CallbackInfoReturnable<Boolean> cir) {
        // The simulation lookup needs a World, so other block accesses keep the vanilla answer.
        if (cir.getReturnValueZ() || !(access instanceof World)) return;
        Block block = (Block) (Object) this;
        if (block != Blocks.field_150349_c && block != Blocks.field_150346_d
                && block != Blocks.field_150354_m) return;
        // The plant type is asked at the plant's own position, one step from this block in the
        // direction the caller passed.
        if (plantable.getPlantType(access, pos.func_177972_a(direction))
                != EnumPlantType.Beach) return;
        World world = (World) access;
        // all four horizontal neighbours
        for (EnumFacing side : EnumFacing.field_176754_o) {
            BlockPos n = pos.func_177972_a(side);
            // Height is read at the neighbour's own y, so only water level with the block counts;
            // for sand at y 62, water at y 61 does not.
            if (SimulatedWater.height(world, n.func_177958_n(), n.func_177956_o(), n.func_177952_p()) > 0) {
                cir.setReturnValue(true);
                return;
            }
        }
    }
}
