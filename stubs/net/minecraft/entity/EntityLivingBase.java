// Stand-in for the game's net.minecraft.entity.EntityLivingBase (1.12.2): a living entity.
package net.minecraft.entity;

import net.minecraft.world.World;

public class EntityLivingBase extends Entity {
    public EntityLivingBase(World world) { super(world); }
}
