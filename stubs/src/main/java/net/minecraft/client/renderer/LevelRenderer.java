// Stand-in for Minecraft's LevelRenderer (not served here): only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class LevelRenderer {
    /**
     * Packs the sky and block light at the position. There is no light engine here: the sky is seen everywhere and
     * the block light is the emission of the block there.
     */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return 15 << 20 | level.getBlockState(pos).getLightEmission() << 4;
    }

    public static void renderLineBox(PoseStack ps, VertexConsumer vc, AABB box, float r, float g, float b, float a) {
        renderLineBox(ps, vc, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, r, g, b, a);
    }

    /** The box's twelve edges as line pairs (24 vertices). */
    public static void renderLineBox(PoseStack ps, VertexConsumer vc, double x0, double y0, double z0, double x1,
            double y1, double z1, float r, float g, float b, float a) {
        PoseStack.Pose pose = ps.last();
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) {
            c[i] = new float[] {(float) ((i & 1) == 0 ? x0 : x1), (float) ((i & 2) == 0 ? y0 : y1),
                (float) ((i & 4) == 0 ? z0 : z1)};
        }
        int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        Matrix4f m = pose.pose();
        for (int[] e : edges) {
            float[] p = c[e[0]], q = c[e[1]];
            float nx = q[0] - p[0], ny = q[1] - p[1], nz = q[2] - p[2];
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            nx /= len;
            ny /= len;
            nz /= len;
            vc.addVertex(m, p[0], p[1], p[2]).setColor(r, g, b, a).setNormal(pose, nx, ny, nz);
            vc.addVertex(m, q[0], q[1], q[2]).setColor(r, g, b, a).setNormal(pose, nx, ny, nz);
        }
    }
}
