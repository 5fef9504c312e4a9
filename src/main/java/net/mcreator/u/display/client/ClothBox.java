package net.mcreator.u.display.client;

import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class ClothBox {
    private ClothBox() {}

    /** The dummy reports its own wind velocity; other entities fall back to
     *  position deltas. */
    public static Vector3f velocity(Entity e) {
        // Returns a copy, so callers cannot change the dummy's stored wind.
        if (e instanceof MannequinDummy d) return new Vector3f(d.windVel);
        return new Vector3f(
            (float) (e.getX() - e.xo), (float) (e.getY() - e.yo),
            (float) (e.getZ() - e.zo));
    }

    /** Clamps object-local cloth chain points into the dummy's aligned box
     *  (half-extent on x/z, bottom/top on y). The first point of each chain is
     *  left alone. Points are moved out through rot/originOff at the model
     *  scale, clamped, then mapped back. */
    public static void clamp(Entity e, Vector3f[][] p,
        Matrix3f rot, Vector3f originOff, float modelScale) {
        // A box half-extent of zero or less turns clamping off; the renderer sets 0 outside a
        // tank.
        if (!(e instanceof MannequinDummy d) || d.boxHalf <= 0) return;
        // Using the transpose as the inverse holds only while rot is a pure rotation.
        Matrix3f toLocal = new Matrix3f(rot).transpose();
        // Converts 1/16 model units to render space, e.g. scale 1 gives 0.0625, so a point at 16
        // maps to 1.0.
        float k = modelScale / 16F;
        float h = d.boxHalf;
        Vector3f w = new Vector3f();
        for (Vector3f[] chain : p)
            for (int i = 1; i < chain.length; i++) {
                Vector3f q = chain[i];
                rot.transform(w.set(q).mul(k)).add(originOff);
                float x = Math.max(-h, Math.min(h, w.x));
                float z = Math.max(-h, Math.min(h, w.z));
                float y = Math.max(d.boxBottom, Math.min(d.boxTop, w.y));
                // Unclamped points are not written back, so the round trip cannot drift them.
                if (x != w.x || y != w.y || z != w.z) {
                    w.set(x, y, z).sub(originOff);
                    toLocal.transform(w).div(k);
                    q.set(w);
                }
            }
    }
}
