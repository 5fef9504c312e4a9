// Stand-in for Minecraft's VertexConsumer (not served here): only what this mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(nx, ny, nz);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setWhiteAlpha(int a) {
        return setColor(255, 255, 255, a);
    }

    default VertexConsumer setLight(int packed) {
        return setUv2(packed & 0xFFFF, packed >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packed) {
        return setUv1(packed & 0xFFFF, packed >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(Vector3f p) {
        return addVertex(p.x(), p.y(), p.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f p) {
        return addVertex(pose, p.x(), p.y(), p.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(Matrix4f m, float x, float y, float z) {
        Vector3f v = m.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x(), v.y(), v.z());
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, float a, int light,
            int overlay) {
        int[] data = quad.getVertices();
        Vector3f n = new Vector3f(quad.getDirection().getStepX(), quad.getDirection().getStepY(),
                quad.getDirection().getStepZ());
        pose.transformNormal(n.x(), n.y(), n.z(), n);
        Vector3f p = new Vector3f();
        // This stub always reads four vertices spaced data.length / 4 ints apart, while Minecraft
        // steps a fixed 8 ints per vertex and reads data.length / 8 vertices. Both read the same
        // four vertices for the usual 32-int quad, but they differ for any other length.
        int stride = data.length / 4;
        for (int i = 0; i < 4; i++) {
            int o = i * stride;
            pose.pose().transformPosition(Float.intBitsToFloat(data[o]), Float.intBitsToFloat(data[o + 1]),
                    Float.intBitsToFloat(data[o + 2]), p);
            int color = (int) (a * 255f) << 24 | (int) (r * 255f) << 16 | (int) (g * 255f) << 8 | (int) (b * 255f);
            addVertex(p.x(), p.y(), p.z(), color, Float.intBitsToFloat(data[o + 4]), Float.intBitsToFloat(data[o + 5]),
                    overlay, light, n.x(), n.y(), n.z());
        }
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x(), n.y(), n.z());
    }
}
