// Stand-in for the game's net.minecraft.init.SoundEvents (1.12.2): the sounds the mod plays, as plain fields the host may repoint.
package net.minecraft.init;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

public class SoundEvents {
    public static SoundEvent field_187541_bC = sound("entity.generic.swim");
    public static SoundEvent field_187547_bF = sound("entity.generic.splash");
    public static SoundEvent field_187624_K = sound("item.bucket.empty");
    public static SoundEvent field_187630_M = sound("item.bucket.fill");
    public static SoundEvent field_187646_bt = sound("block.fire.extinguish");
    public static SoundEvent field_187806_ee = sound("entity.player.splash");
    public static SoundEvent field_187917_gq = sound("block.water.ambient");

    private static SoundEvent sound(String name) { return new SoundEvent(new ResourceLocation("minecraft", name)); }
}
