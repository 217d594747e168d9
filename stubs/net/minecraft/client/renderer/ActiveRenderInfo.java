// Stand-in for the game's net.minecraft.client.renderer.ActiveRenderInfo (1.12.2): the camera at the entity's eyes
// (no third-person offset here).
package net.minecraft.client.renderer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public class ActiveRenderInfo {
    /** The eye position, interpolated between the last and the current tick. */
    public static Vec3d func_178806_a(Entity entity, double partialTicks) {
        double x = entity.field_70142_S + (entity.field_70165_t - entity.field_70142_S) * partialTicks;
        double y = entity.field_70137_T + (entity.field_70163_u - entity.field_70137_T) * partialTicks;
        double z = entity.field_70136_U + (entity.field_70161_v - entity.field_70136_U) * partialTicks;
        return new Vec3d(x, y + entity.func_70047_e(), z);
    }

    public static IBlockState func_186703_a(World world, Entity entity, float partialTicks) {
        Vec3d eyes = func_178806_a(entity, partialTicks);
        return world.func_180495_p(new BlockPos((int) Math.floor(eyes.field_72450_a),
                (int) Math.floor(eyes.field_72448_b), (int) Math.floor(eyes.field_72449_c)));
    }
}
