// Stand-in for the game's net.minecraft.client.renderer.vertex.DefaultVertexFormats (1.12.2): the block format the mod uses.
package net.minecraft.client.renderer.vertex;

public class DefaultVertexFormats {
    /** Block format: position, colour, texture, lightmap. */
    public static final VertexFormat field_176600_a = new VertexFormat();
}
