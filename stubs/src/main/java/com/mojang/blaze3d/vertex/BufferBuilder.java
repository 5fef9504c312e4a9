// Stand-in for Minecraft's BufferBuilder (not served here): only what this mod calls.
package com.mojang.blaze3d.vertex;

/** Drops the vertex data but counts the vertices it gets (per builder and in total). */
public class BufferBuilder implements VertexConsumer {
    private static long total;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    /**
     * The byte buffer is ignored, so no vertex bytes are written, unlike Minecraft, which writes
     * every vertex into it.
     */
    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    public static long totalVertices() {
        return total;
    }

    public static void resetTotal() {
        total = 0;
    }

    public int vertices() {
        return vertices;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        total++;
        return this;
    }

    /**
     * Colour, UVs and normals are dropped here; only addVertex has any effect.
     */
    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    public MeshData build() {
        if (vertices == 0) return null;
        MeshData m = new MeshData(mode, format, vertices);
        vertices = 0;
        return m;
    }

    public MeshData buildOrThrow() {
        MeshData m = build();
        if (m == null) throw new IllegalStateException("BufferBuilder was empty");
        return m;
    }
}
