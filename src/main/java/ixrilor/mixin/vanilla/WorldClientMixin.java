/*
 * Overrides two WorldClient light queries so ChunkLight.dimmed can lower the sky light they use.
 * When dimmed returns the same value, both return the vanilla result. The packed-light override
 * swaps bits 20 to 23. The brightness override rebuilds a light level and looks it up in the
 * provider's func_177497_p table.
 */
package ixrilor.mixin.vanilla;

import ixrilor.client.ChunkLight;

import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.profiler.Profiler;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.WorldInfo;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Applies ChunkLight's sky light dimming to the client world's combined light and brightness.
 */
@Mixin(WorldClient.class)
public abstract class WorldClientMixin extends World {

    protected WorldClientMixin(ISaveHandler saveHandler, WorldInfo info, WorldProvider provider,
            Profiler profiler, boolean client) {
        super(saveHandler, info, provider, profiler, client);
    }

    @Override
    public int func_175626_b(BlockPos pos, int lightValue) {
        int light = super.func_175626_b(pos, lightValue);
        int sky = light >> 20 & 0xF;
        int dimmed = ChunkLight.dimmed(sky, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        // This is the same bit swap as in ChunkCacheMixin, but it goes through ChunkLight.dimmed
        // rather than drawnSky.
        return dimmed == sky ? light : light & ~(0xF << 20) | dimmed << 20;
    }

    @Override
    public float func_175724_o(BlockPos pos) {
        // Outside y 0 to 255, the vanilla brightness is returned without dimming.
        if (pos.func_177956_o() < 0 || pos.func_177956_o() > 255) {
            return super.func_175724_o(pos);
        }
        int sky = this.func_175705_a(EnumSkyBlock.SKY, pos);
        int dimmed = ChunkLight.dimmed(sky, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        if (dimmed == sky) {
            return super.func_175724_o(pos);
        }
        // For example, dimmed sky 10, func_175657_ab 4 and block light 3 give max(6, 3) = 6 as the
        // table index. The Math.max with 0 on the next line keeps the index from dropping below 0.
        int light = Math.max(dimmed - this.func_175657_ab(), this.func_175705_a(EnumSkyBlock.BLOCK, pos));
        return this.field_73011_w.func_177497_p()[Math.max(0, light)];
    }
}
