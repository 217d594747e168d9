// Stand-in for the game's net.minecraft.entity.projectile.EntityFishHook (1.12.2): a fishing hook entity, which stays where it is put.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityFishHook extends Entity {
    public EntityFishHook(World world) {
        super(world);
        field_70130_N = field_70131_O = 0.25F;
        func_70107_b(0, 0, 0);
    }

    /** The game's update moves, bobs and bites the hook; the stand-in's hook does none of it. */
    public void func_70071_h_() {}
}
