/*
 * Redirects every func_177229_b property read inside ItemLilyPad.func_77659_a, so the placement
 * code can be handed a different value for finite ixrilor water.
 */
package ixrilor.mixin.vanilla;

import ixrilor.block.IxrilorWater;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemLilyPad;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets lily pads be placed on partly filled finite water.
 */
@Mixin(ItemLilyPad.class)
public abstract class ItemLilyPadMixin {

    /** Reports finite water with a level above 4 as level 0 to the placement check. */
    @Redirect(
            method = "func_77659_a",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/block/state/IBlockState;func_177229_b"
                            + "(Lnet/minecraft/block/properties/IProperty;)Ljava/lang/Comparable;"))
    private <T extends Comparable<T>> T ixrilor_partlyFilledWater(IBlockState state, IProperty<T> property,
            World world, EntityPlayer player, EnumHand hand) {
        // The real value is read first. It is returned for every state other than ixrilor water
        // above level 4 in a finite world, such as level 3 water or any non-water block.
        T value = state.func_177229_b(property);
        if (IxrilorWater.isWater(state) && IxrilorWater.level(state) > 4 && IxrilorWater.isFinite(world)) {
            @SuppressWarnings("unchecked")
            T full = (T) Integer.valueOf(0);
            return full;
        }
        return value;
    }
}
