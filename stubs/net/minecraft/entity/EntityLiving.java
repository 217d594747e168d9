// Stand-in for the game's net.minecraft.entity.EntityLiving (1.12.2): a mob, with its spawn placement kinds.
package net.minecraft.entity;

import net.minecraft.world.World;

public class EntityLiving extends EntityLivingBase {
    public EntityLiving(World world) { super(world); }

    public enum SpawnPlacementType { ON_GROUND, IN_AIR, IN_WATER }
}
