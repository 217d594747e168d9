// Stand-in for the game's net.minecraft.world.chunk.IChunkProvider (1.12.2): a world's chunks.
package net.minecraft.world.chunk;

import java.util.Collection;
import javax.annotation.Nullable;

public interface IChunkProvider {
    /** The chunk at these chunk coordinates, or null when it isn't loaded. */
    @Nullable Chunk func_186026_b(int x, int z);

    /** The loaded chunk, or a new empty one (all air) that is loaded from then on. */
    Chunk func_186025_d(int x, int z);

    /** Every loaded chunk (the server chunk provider's list). */
    Collection<Chunk> func_189548_a();
}
