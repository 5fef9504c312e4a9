package net.mcreator.u.client.cloth;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/** Registry of cloth colliders by id, and the limb poses they push against. */
public final class ClothColliders {
    private ClothColliders() {}

    /** Limb poses: position and ZYX rotation of each part, mapping part space into a shared space. */
    public static final class Limbs {
        /**
         * Each value is x, y, z, rx, ry, rz. rot() applies them as rotationZYX(rz, ry, rx).
         */
        final Map<String, float[]> parts = new HashMap<>();

        void put(String name, float x, float y, float z, float rx, float ry, float rz) {
            parts.put(name, new float[] { x, y, z, rx, ry, rz });
        }

        boolean has(String name) { return parts.containsKey(name); }

        private static Matrix3f rot(float[] p) {
            return new Matrix3f().rotationZYX(p[5], p[4], p[3]);
        }

        /**
         * part to shared: R_a·q + t_a. Shared to b: R_bᵀ·(m − t_b); the transpose is the inverse
         * of a rotation. Both names must be present.
         */
        public Vector3f convert(String from, String to, Vector3f q) {
            if (from.equals(to)) return new Vector3f(q);
            float[] a = parts.get(from), b = parts.get(to);
            Vector3f m = rot(a).transform(new Vector3f(q)).add(a[0], a[1], a[2]);
            return rot(b).transpose().transform(m.sub(b[0], b[1], b[2]));
        }

        /**
         * Rotation only; directions ignore translation.
         */
        public Vector3f convertDir(String from, String to, Vector3f d) {
            if (from.equals(to)) return new Vector3f(d);
            return rot(parts.get(to)).transpose().transform(rot(parts.get(from)).transform(new Vector3f(d)));
        }
    }

    @FunctionalInterface
    public interface Collider {
        /** @param q cloth node in the panel's part space; may be pushed in place.
         *  @param render when true, colliders use slightly tighter clearances. */
        void collide(Limbs limbs, ClothPanelDef panel, Vector3f q, boolean render);
    }

    private static final Map<String, Collider> COLLIDERS = new HashMap<>();
    public static final float LEG_HALF = 2.9f;
    public static final float LEG_BACK = 3.1f;
    public static final float LEG_BACK_THIGH = 2.85f;
    public static final float BODY_BACK = 3.1f;

    /** Pushes q, given in `part` space, along `push` until it leaves the box given in
     *  `box` space (by at most 16 units). Does nothing when either part is missing. */
    static void pushOutBox(Limbs limbs, String part, String box, Vector3f q, Vector3f push,
                           float x0, float y0, float z0, float x1, float y1, float z1) {
        if (!limbs.has(part) || !limbs.has(box)) return;
        Vector3f l = limbs.convert(part, box, q);
        if (l.x <= x0 || l.x >= x1 || l.y <= y0 || l.y >= y1 || l.z <= z0 || l.z >= z1) return;
        // Smallest ray parameter that leaves the box along the push direction.
        Vector3f d = limbs.convertDir(part, box, push);
        // Caps the push at 16 units along push.
        float t = 16;
        // Exit from inside is at the nearest face ahead on each axis, so the minimum over the axes
        // is the first exit.
        if (Math.abs(d.x) > 1e-4f) t = Math.min(t, ((d.x > 0 ? x1 : x0) - l.x) / d.x);
        if (Math.abs(d.y) > 1e-4f) t = Math.min(t, ((d.y > 0 ? y1 : y0) - l.y) / d.y);
        if (Math.abs(d.z) > 1e-4f) t = Math.min(t, ((d.z > 0 ? z1 : z0) - l.z) / d.z);
        // Rotations keep length, so t measured along d in box space is the same distance along
        // push in part space.
        q.add(new Vector3f(push).mul(Math.max(t, 0)));
    }

    static {
        register("none", (limbs, panel, q, r) -> {});

        // A tail: keep nodes behind the back plane, then push them out of each leg box
        // along the body's backward direction.
        register("tail", (limbs, panel, q, r) -> {
            // Rendering uses a smaller pad than simulation.
            float pad = r ? 0.25f : 0.4f;
            // Back wall, limited to |x| < 5.2.
            if (q.y > -1 && q.y < 12 && Math.abs(q.x) < 5.2f
                    && q.z < 3.1f + pad && q.z > -3.2f) q.z = 3.1f + pad;
            // The body's +z direction, expressed in the panel's part space.
            Vector3f back = limbs.convertDir("body", panel.part(), new Vector3f(0, 0, 1));
            float h = r ? 2.6f : 2.9f;
            float bz = r ? 2.7f : 3.1f;
            for (String leg : new String[] { "left_leg", "right_leg" })
                pushOutBox(limbs, panel.part(), leg, q, back, -h, -1, -h, h, 13.5f, bz);
        });

        // Keep a wall node at least 3 units out on the anchor's side.
        register("leg_wall", (limbs, panel, q, r) -> {
            // An anchor at x = 0 gives side 0, which sets q.x to 0.
            float side = Math.signum(panel.toPart(panel.anchorBB()).x);
            if (q.x * side < 3.0f) q.x = 3.0f * side;
        });

        // A flap stays in front of the leg: z never above -3.
        register("leg_flap", (limbs, panel, q, r) -> {
            if (q.z > -3.0f) q.z = -3.0f;
        });

        // Collar: nodes at or below y = 1 are kept at least 4.9 units from the vertical axis.
        register("collar", (limbs, panel, q, r) -> {
            if (q.y > 1f) return;
            float r2 = Mth.sqrt(q.x * q.x + q.z * q.z);
            // A node on the axis has no outward direction and is left in place.
            if (r2 < 4.9f && r2 > 1e-4f) { q.x *= 4.9f / r2; q.z *= 4.9f / r2; }
        });
    }

    /**
     * Registering an existing id replaces its collider.
     */
    public static void register(String id, Collider collider) { COLLIDERS.put(id, collider); }

    public static Collider get(String id) {
        // An unknown id gets a collider that does nothing.
        return COLLIDERS.getOrDefault(id, (l, p, q, r) -> {});
    }
}
