// Stand-in for the game's net.minecraft.client.renderer.chunk.CompiledChunk (1.12.2): the result of one chunk compile.
package net.minecraft.client.renderer.chunk;

public class CompiledChunk {
    /** Vertices written by the compile. */
    public int vertices;
}
