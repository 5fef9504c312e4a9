// Stand-in for Minecraft's SingleQuadParticle (not served here): only what this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A particle drawn as one camera-facing quad. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2.0f;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        this.quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2.0f;
    }

    /**
     * The quad always takes the camera's full rotation, as Minecraft's default facing mode does;
     * this stub has no facing-mode or rotated-quad hooks for a subclass to change that.
     */
    @Override
    public void render(VertexConsumer vc, Camera camera, float partialTick) {
        Quaternionf q = new Quaternionf(camera.rotation());
        if (roll != 0.0f) q.rotateZ(Mth.lerp(partialTick, oRoll, roll));
        Vec3 cam = camera.getPosition();
        float px = (float) (Mth.lerp(partialTick, xo, x) - cam.x());
        float py = (float) (Mth.lerp(partialTick, yo, y) - cam.y());
        float pz = (float) (Mth.lerp(partialTick, zo, z) - cam.z());
        float size = getQuadSize(partialTick);
        int light = getLightColor(partialTick);
        quadCorner(vc, q, px, py, pz, 1.0f, -1.0f, size, getU1(), getV1(), light);
        quadCorner(vc, q, px, py, pz, 1.0f, 1.0f, size, getU1(), getV0(), light);
        quadCorner(vc, q, px, py, pz, -1.0f, 1.0f, size, getU0(), getV0(), light);
        quadCorner(vc, q, px, py, pz, -1.0f, -1.0f, size, getU0(), getV1(), light);
    }

    private void quadCorner(VertexConsumer vc, Quaternionf q, float x, float y, float z, float cx, float cy, float size,
            float u, float v, int light) {
        Vector3f p = new Vector3f(cx, cy, 0.0f).rotate(q).mul(size).add(x, y, z);
        vc.addVertex(p.x(), p.y(), p.z()).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}
