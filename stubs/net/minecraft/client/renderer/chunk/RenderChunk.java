// Stand-in for the game's net.minecraft.client.renderer.chunk.RenderChunk (1.12.2): one 16x16x16 section; a rebuild
// hands every block to the dispatcher into one buffer and counts the vertices.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import org.lwjgl.opengl.GL11;

public class RenderChunk {
    private final World world;
    private final BlockPos position;
    private final BlockRendererDispatcher dispatcher;
    /** The last compile made visible. */
    public CompiledChunk compiled;
    /** The buffer of the last rebuild. */
    public final BufferBuilder buffer = new BufferBuilder(4096);

    public RenderChunk(World world, BlockPos position, BlockRendererDispatcher dispatcher) {
        this.world = world;
        this.position = position;
        this.dispatcher = dispatcher;
    }

    public BlockPos func_178568_j() { return position; }

    public ChunkCompileTaskGenerator func_178574_d() {
        return new ChunkCompileTaskGenerator(this, new CompiledChunk());
    }

    /**
     * The x, y and z arguments are ignored here, while the game sorts translucent quads by them.
     * Every block, air included, also goes into one buffer, where the game skips invisible blocks
     * and fills one buffer per render layer.
     */
    public void func_178581_b(float x, float y, float z, ChunkCompileTaskGenerator generator) {
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
        try {
            for (int i = 0; i < 4096; i++) {
                BlockPos pos = position.func_177982_a(i & 15, i >> 8, i >> 4 & 15);
                dispatcher.func_175018_a(world.func_180495_p(pos), pos, world, buffer);
            }
        } finally {
            buffer.func_178977_d();
        }
        generator.compiled.vertices = buffer.func_178989_h();
    }

    public void func_178580_a(CompiledChunk compiled) { this.compiled = compiled; }
}
