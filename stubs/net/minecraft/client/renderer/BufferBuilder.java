// Stand-in for the game's net.minecraft.client.renderer.BufferBuilder (1.12.2): really collects vertices, each
// as {x, y, z, u, v, r, g, b, a, sky, block}.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.renderer.vertex.VertexFormat;

public class BufferBuilder {
    static final int STRIDE = 11;
    private float[] data;
    private final float[] current = new float[STRIDE];
    private int vertexCount;
    private boolean drawing;

    public BufferBuilder(int bufferSize) {
        // Sizes a float array from the byte count, while the game allocates a direct byte buffer.
        data = new float[Math.max(STRIDE, bufferSize / 4)];
    }

    /**
     * Mode and format are ignored, while the game lays out each vertex by the format's elements.
     */
    public void func_181668_a(int mode, VertexFormat format) {
        if (drawing) throw new IllegalStateException("Already building!");
        drawing = true;
        func_178965_a();
    }

    public void func_178977_d() {
        if (!drawing) throw new IllegalStateException("Not building!");
        drawing = false;
    }

    public void func_178965_a() { vertexCount = 0; }

    public int func_178989_h() { return vertexCount; }

    public BufferBuilder func_181662_b(double x, double y, double z) {
        current[0] = (float) x; current[1] = (float) y; current[2] = (float) z;
        return this;
    }

    public BufferBuilder func_187315_a(double u, double v) {
        current[3] = (float) u; current[4] = (float) v;
        return this;
    }

    public BufferBuilder func_181669_b(int r, int g, int b, int a) {
        current[5] = r; current[6] = g; current[7] = b; current[8] = a;
        return this;
    }

    public BufferBuilder func_187314_a(int sky, int block) {
        current[9] = sky; current[10] = block;
        return this;
    }

    public void func_181675_d() {
        int at = vertexCount * STRIDE;
        if (at + STRIDE > data.length) data = Arrays.copyOf(data, Math.max(at + STRIDE, data.length * 2));
        System.arraycopy(current, 0, data, at, STRIDE);
        Arrays.fill(current, 0f);
        vertexCount++;
    }

    /** The collected vertices, each {x, y, z, u, v, r, g, b, a, sky, block}. */
    public List<float[]> vertices() {
        List<float[]> out = new ArrayList<>(vertexCount);
        for (int i = 0; i < vertexCount; i++) out.add(Arrays.copyOfRange(data, i * STRIDE, (i + 1) * STRIDE));
        return out;
    }
}
