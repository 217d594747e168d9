package ixrilor.mixin.vanilla;

import net.minecraft.world.ChunkCache;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives Ixrilor code read access to ChunkCache's field named world.
 */
@Mixin(ChunkCache.class)
public interface ChunkCacheAccessor {
    @Accessor("field_72815_e")
    World ixrilor_getWorld();
}
