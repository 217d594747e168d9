package ixrilor.mixin.vanilla;

import ixrilor.block.IxrilorWater;
import ixrilor.block.LilyPads;

import net.minecraft.block.BlockBush;
import net.minecraft.block.BlockLilyPad;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// In finite-water worlds a lily pad that can stay is watched, and one that cannot
// tries to follow the water instead of dropping.
@Mixin(BlockBush.class)
public abstract class BlockBushMixin {

    @Inject(method = "func_176475_e", at = @At("HEAD"), cancellable = true)
    private void ixrilor_lilyPadFollowsWater(World world, BlockPos pos, IBlockState state, CallbackInfo ci) {
        // Only lily pads, only when world.field_72995_K is false, and only in finite-water worlds;
        // everything else takes the vanilla path.
        if (!((Object) this instanceof BlockLilyPad) || world.field_72995_K || !IxrilorWater.isFinite(world)) return;
        // A pad that cannot stay is cancelled only when LilyPads.follow returns true; otherwise
        // vanilla drops it.
        if (((BlockBush) (Object) this).func_180671_f(world, pos, state)) LilyPads.watch(world, pos);
        else if (LilyPads.follow(world, pos, state)) ci.cancel();
    }
}
