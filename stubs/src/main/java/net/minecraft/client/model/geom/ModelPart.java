// Stand-in for Minecraft's ModelPart (not served here): only what this mod calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A model bone: pose fields, its baked cubes and named children. Rendering sends each cube face to the consumer. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1f;
    public float yScale = 1f;
    public float zScale = 1f;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = yScale = zScale = 1f;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void offsetPos(Vector3f v) {
        x += v.x();
        y += v.y();
        z += v.z();
    }

    public void offsetRotation(Vector3f v) {
        xRot += v.x();
        yRot += v.y();
        zRot += v.z();
    }

    public void offsetScale(Vector3f v) {
        xScale += v.x();
        yScale += v.y();
        zScale += v.z();
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    public void translateAndRotate(PoseStack ps) {
        ps.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) {
            ps.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1f || yScale != 1f || zScale != 1f) {
            ps.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack ps, VertexConsumer vc, int light, int overlay) {
        render(ps, vc, light, overlay, -1);
    }

    public void render(PoseStack ps, VertexConsumer vc, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        ps.pushPose();
        translateAndRotate(ps);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(ps.last(), vc, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(ps, vc, light, overlay, color);
        ps.popPose();
    }

    public void visit(PoseStack ps, Visitor visitor) {
        visit(ps, visitor, "");
    }

    private void visit(PoseStack ps, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        ps.pushPose();
        translateAndRotate(ps);
        PoseStack.Pose pose = ps.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(pose, path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(ps, visitor, prefix + name));
        ps.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static class Cube {
        private final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d, float growX, float growY,
                float growZ, boolean mirror, float texWidth, float texHeight) {
            minX = x;
            minY = y;
            minZ = z;
            maxX = x + w;
            maxY = y + h;
            maxZ = z + d;
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            Vector3f c0 = new Vector3f(x0, y0, z0), c1 = new Vector3f(x1, y0, z0);
            Vector3f c2 = new Vector3f(x1, y1, z0), c3 = new Vector3f(x0, y1, z0);
            Vector3f c4 = new Vector3f(x0, y0, z1), c5 = new Vector3f(x1, y0, z1);
            Vector3f c6 = new Vector3f(x1, y1, z1), c7 = new Vector3f(x0, y1, z1);
            float u0 = texU, u1 = texU + d, u2 = texU + d + w, u3 = texU + d + w + w, u4 = texU + d + w + d;
            float u5 = texU + d + w + d + w;
            float v0 = texV, v1 = texV + d, v2 = texV + d + h;
            float tw = texWidth, th = texHeight;
            polygons = new Polygon[] {
                new Polygon(new Vector3f[] {c5, c4, c0, c1}, u1, v0, u2, v1, tw, th, mirror, new Vector3f(0, -1, 0)),
                new Polygon(new Vector3f[] {c2, c3, c7, c6}, u2, v1, u3, v0, tw, th, mirror, new Vector3f(0, 1, 0)),
                new Polygon(new Vector3f[] {c0, c4, c7, c3}, u0, v1, u1, v2, tw, th, mirror, new Vector3f(-1, 0, 0)),
                new Polygon(new Vector3f[] {c1, c0, c3, c2}, u1, v1, u2, v2, tw, th, mirror, new Vector3f(0, 0, -1)),
                new Polygon(new Vector3f[] {c5, c1, c2, c6}, u2, v1, u4, v2, tw, th, mirror, new Vector3f(1, 0, 0)),
                new Polygon(new Vector3f[] {c4, c5, c6, c7}, u4, v1, u5, v2, tw, th, mirror, new Vector3f(0, 0, 1)),
            };
        }

        public void compile(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay, int color) {
            Matrix4f m = pose.pose();
            Vector3f p = new Vector3f();
            for (Polygon poly : polygons) {
                Vector3f n = pose.transformNormal(poly.normal.x(), poly.normal.y(), poly.normal.z(), new Vector3f());
                for (Vertex v : poly.vertices) {
                    m.transformPosition(v.pos.x() / 16f, v.pos.y() / 16f, v.pos.z() / 16f, p);
                    vc.addVertex(p.x(), p.y(), p.z(), color, v.u, v.v, overlay, light, n.x(), n.y(), n.z());
                }
            }
        }
    }

    public static class Polygon {
        public final Vertex[] vertices;
        public final Vector3f normal;

        public Polygon(Vector3f[] corners, float u0, float v0, float u1, float v1, float texWidth, float texHeight,
                boolean mirror, Vector3f normal) {
            Vertex[] vs = {
                new Vertex(corners[0], u1 / texWidth, v0 / texHeight),
                new Vertex(corners[1], u0 / texWidth, v0 / texHeight),
                new Vertex(corners[2], u0 / texWidth, v1 / texHeight),
                new Vertex(corners[3], u1 / texWidth, v1 / texHeight),
            };
            if (mirror) {
                for (int i = 0; i < 2; i++) {
                    Vertex t = vs[i];
                    vs[i] = vs[3 - i];
                    vs[3 - i] = t;
                }
                normal.mul(-1f, 1f, 1f);
            }
            this.vertices = vs;
            this.normal = normal;
        }
    }

    public static class Vertex {
        public final Vector3f pos;
        public final float u;
        public final float v;

        public Vertex(Vector3f pos, float u, float v) {
            this.pos = pos;
            this.u = u;
            this.v = v;
        }
    }
}
