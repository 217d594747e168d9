// Stand-in for the game's net.minecraft.client.renderer.WorldVertexBufferUploader (1.12.2): hands the buffer's
// vertices to the display list being compiled (or counts them as drawn), then resets the buffer.
package net.minecraft.client.renderer;

public class WorldVertexBufferUploader {
    public void func_181679_a(BufferBuilder buffer) {
        if (buffer.func_178989_h() > 0) GlStateManager.draw(buffer.vertices());
        buffer.func_178965_a();
    }
}
