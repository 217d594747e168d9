// Stand-in for the game's net.minecraft.entity.item.EntityBoat (1.12.2): the fields the mod's mixin shadows and the water checks it targets.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityBoat extends Entity {
    /** Water surface height found under the boat. */
    private double field_184465_aD;
    /** Boat's bottom offset used when looking for water above. */
    private double field_184473_aH;

    public EntityBoat(World world) {
        super(world);
        field_70130_N = 1.375F;
        field_70131_O = 0.5625F;
        func_70107_b(0, 0, 0);
    }

    /** Whether vanilla water reaches the boat's bottom: this stand-in's boats look for none. */
    private boolean func_184446_u() { return false; }

    /** Whether the boat is under vanilla water: never here (null, as the game answers for not under). */
    private Status func_184444_v() { return null; }

    /** How far vanilla water stands above the boat's bottom: none here. */
    public float func_184451_k() { return 0.0F; }

    public enum Status { IN_WATER, UNDER_WATER, UNDER_FLOWING_WATER, ON_LAND, IN_AIR }
}
