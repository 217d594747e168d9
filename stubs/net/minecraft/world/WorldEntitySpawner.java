// Stand-in for the game's net.minecraft.world.WorldEntitySpawner (1.12.2, with Forge's spawn check): the check the mod's mixin targets.
package net.minecraft.world;

import net.minecraft.block.material.Material;
import net.minecraft.entity.EntityLiving;
import net.minecraft.util.math.BlockPos;

public final class WorldEntitySpawner {
    /** Forge: water mobs need water here and below and no full cube above; others need a solid block below. */
    public static boolean canCreatureTypeSpawnBody(EntityLiving.SpawnPlacementType type, World world, BlockPos pos) {
        if (type != EntityLiving.SpawnPlacementType.IN_WATER) return world.func_180495_p(pos.func_177977_b()).func_185904_a().func_76220_a();
        return world.func_180495_p(pos).func_185904_a() == Material.field_151586_h
                && world.func_180495_p(pos.func_177977_b()).func_185904_a() == Material.field_151586_h
                && !world.func_180495_p(pos.func_177984_a()).func_185915_l();
    }
}
