package ixrilor.mixin.vanilla;

import ixrilor.block.IxrilorWater;
import ixrilor.sim.SimulatedWater;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.EntityFishHook;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets the fishing hook see simulated water: where the hook's block is air in a finite world,
 * the simulated height there is turned into a IxrilorWater state.
 */
@Mixin(EntityFishHook.class)
public abstract class EntityFishHookMixin {

    /**
     * Rewrites the first IBlockState the update stores, and only when it is air.
     */
    @ModifyVariable(method = "func_70071_h_", at = @At(value = "STORE"), ordinal = 0)
    private IBlockState ixrilor_simulatedWater(IBlockState state) {
        if (state.func_185904_a() != Material.field_151579_a) {
            return state;
        }
        Entity hook = (Entity) (Object) this;
        World world = hook.field_70170_p;
        if (!IxrilorWater.isFinite(world)) {
            return state;
        }
        BlockPos pos = new BlockPos(hook);
        int height = SimulatedWater.height(world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        // Scales height to a water level and rounds. For example, 255 gives 8 and 128 gives 4.
        // Small heights such as 10 round to 0 and are raised to 1, so any water shows.
        return height > 0 ? IxrilorWater.state(Math.max(1, Math.round(height * 8 / 255.0F))) : state;
    }
}
