// Stand-in for the game's net.minecraft.client.renderer.chunk.ChunkCompileTaskGenerator (1.12.2): one compile task.
package net.minecraft.client.renderer.chunk;

/**
 * Holds only the chunk and its result, without the game's task status, type or lock.
 */
public class ChunkCompileTaskGenerator {
    public final RenderChunk renderChunk;
    public final CompiledChunk compiled;

    public ChunkCompileTaskGenerator(RenderChunk renderChunk, CompiledChunk compiled) {
        this.renderChunk = renderChunk;
        this.compiled = compiled;
    }
}
