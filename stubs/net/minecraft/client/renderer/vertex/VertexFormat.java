// Stand-in for the game's net.minecraft.client.renderer.vertex.VertexFormat (1.12.2): identifies a layout only.
package net.minecraft.client.renderer.vertex;

public class VertexFormat {
}
