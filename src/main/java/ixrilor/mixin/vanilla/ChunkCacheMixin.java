/*
 * Adjusts two ChunkCache results after they are computed. In the packed value from func_175626_b,
 * the sky nibble is replaced by the value from ChunkLight.drawnSky. The state from func_180495_p
 * goes through ChunkWater.substitute while ChunkWater.isActive holds. When the helper hands back
 * the same value, the vanilla result is kept.
 */
package ixrilor.mixin.vanilla;

import ixrilor.client.ChunkLight;
import ixrilor.client.ChunkWater;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.ChunkCache;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the chunk snapshot see substituted water states while chunk water is active, and dims
 * the sky light it reports on the client where ChunkLight says so.
 */
@Mixin(ChunkCache.class)
public abstract class ChunkCacheMixin {

    @Shadow
    @Final
    protected World field_72815_e;

    @Inject(method = "func_175626_b", at = @At("RETURN"), cancellable = true)
    private void ixrilor_dimUnderWater(BlockPos pos, int lightValue, CallbackInfoReturnable<Integer> cir) {
        // Without a world, or when its field_72995_K flag is false, the vanilla value is returned
        // unchanged.
        if (this.field_72815_e == null || !this.field_72815_e.field_72995_K) {
            return;
        }
        int light = cir.getReturnValueI();
        // Sky light sits in bits 20 to 23. For light 0xF00070 the sky is 15, and a dimmed value of
        // 9 gives 0x900070, keeping every other bit.
        int sky = light >> 20 & 0xF;
        int dimmed = ChunkLight.drawnSky(sky, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        if (dimmed != sky) {
            cir.setReturnValue(light & ~(0xF << 20) | dimmed << 20);
        }
    }

    @Inject(method = "func_180495_p", at = @At("RETURN"), cancellable = true, require = 0)
    private void ixrilor_chunkWater(BlockPos pos, CallbackInfoReturnable<IBlockState> cir) {
        if (!ChunkWater.isActive()) {
            return;
        }
        IBlockState state = cir.getReturnValue();
        IBlockState seen = ChunkWater.substitute(state, pos);
        // This is a reference comparison, so only a different state object replaces the return
        // value.
        if (seen != state) {
            cir.setReturnValue(seen);
        }
    }
}
