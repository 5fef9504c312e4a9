// Stand-in for Minecraft's PoseStack (not served here): only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.scale(x, y, z);
        // Unlike Minecraft, which compares absolute values and scales the normal matrix by each
        // factor's sign, this stub takes the sign-flip path only for exactly equal factors. A
        // mirror such as (-1, 1, 1) therefore falls to the cube-root branch: k = cbrt(-1) = -1, so
        // the normal factors are (1, -1, -1), and normals end up flipped the opposite way.
        if (x == y && y == z) {
            if (x < 0) p.normal.scale(-1f);
            return;
        }
        float ix = 1f / x, iy = 1f / y, iz = 1f / z;
        float k = (float) Math.cbrt(ix * iy * iz);
        p.normal.scale(k * ix, k * iy, k * iz);
    }

    public void mulPose(Quaternionf q) {
        Pose p = stack.getLast();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    public void rotateAround(Quaternionf q, float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.rotateAround(q, x, y, z);
        p.normal.rotate(q);
    }

    public void mulPose(Matrix4f m) {
        Pose p = stack.getLast();
        p.pose.mul(m);
        p.normal.mul(new Matrix3f(m).invert().transpose());
    }

    public void pushPose() {
        Pose p = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    public void popPose() {
        if (stack.size() <= 1) throw new IllegalStateException("PoseStack underflow");
        stack.removeLast();
    }

    public Pose last() {
        return stack.getLast();
    }

    public boolean clear() {
        return stack.size() == 1;
    }

    public int depth() {
        return stack.size();
    }

    public void setIdentity() {
        Pose p = stack.getLast();
        p.pose.identity();
        p.normal.identity();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }

        public Vector3f transformNormal(Vector3f in, Vector3f out) {
            return transformNormal(in.x, in.y, in.z, out);
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
