/*
 * Holds a fixed catalogue of body poses, grouped into named kits plus a shared set, and answers
 * lookups over the poses that a given set of kits makes available. Static initialisers register
 * every pose through add, which files it under its kit or into the shared list. They also fill a
 * separate table of four-value bends keyed by pose key. poses builds the visible list in kit order
 * with shared poses last, and resolve and next pick from that list by key. fit searches for the
 * largest angle scale at which the posed figure, built from boxes with an armour margin, stays
 * inside fixed bounds, and caches the answer per key.
 */
package net.mcreator.u.display;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class DisplayPoses {
    private DisplayPoses() {
    }

    /**
     * Joint angles are degree triples (x, y, z) for the six parts, and pitch, roll and yaw tilt
     * the whole figure in degrees, as fits reads them; an empty kit marks a pose shared by every
     * kit set.
     */
    public record Pose(
            String key, String kit,
            float[] head, float[] body, float[] rArm, float[] lArm, float[] rLeg, float[] lLeg,
            float pitch, float roll, float yaw, float fw, float up) {

        public Component title() {
            // The translation key is the fixed prefix joined directly to the pose key, e.g.
            // pose.u_.drift.
            return Component.translatable("pose.u_." + this.key);
        }
    }

    private static float[] vec(float x, float y, float z) {
        return new float[]{x, y, z};
    }

    /**
     * One array instance is reused by several poses, so writing to it would alter all of them.
     */
    private static final float[] ZERO = {0, 0, 0};

    /**
     * LinkedHashMap keeps kits in registration order, and each list keeps its poses in the order
     * add was called, which is the cycling order next uses.
     */
    private static final Map<String, List<Pose>> KITS = new LinkedHashMap<>();
    private static final List<Pose> SHARED = new ArrayList<>();

    /**
     * A later pose with the same key replaces the earlier one here, while both stay in their
     * lists.
     */
    private static final Map<String, Pose> BY_KEY = new HashMap<>();

    static {
        add(new Pose("drift", "",
                vec(12, 0, 0), ZERO, vec(-12, 0, 22), vec(-8, 0, -26), vec(14, 0, 5), vec(-6, 0, -4),
                4f, 0f, 0f, 0.05f, 0.03f));
        add(new Pose("ready", "",
                vec(-6, 0, 0), ZERO, vec(0, 0, 12), vec(0, 0, -12), vec(0, 0, 7), vec(0, 0, -7),
                0f, 0f, 0f, 0.08f, 0f));
        add(new Pose("ascend", "",
                vec(-14, 0, 0), ZERO, vec(-172, 0, 6), vec(12, 0, -14), vec(10, 0, 3), vec(-8, 0, -3),
                -6f, 0f, 0f, 0f, 0.35f));
        add(new Pose("solarion_stance", "solarion",
                vec(4, -18, 0), vec(0, 14, 0), vec(-78, 22, 0), vec(-48, -26, 0), vec(-22, 0, 12), vec(18, 0, -10),
                0f, 0f, 20f, 0.08f, 0f));
        add(new Pose("solarion_kick", "solarion",
                vec(-6, 0, 0), ZERO, vec(-24, 0, 48), vec(-24, 0, -48), vec(-92, 0, 4), vec(18, 0, -6),
                -4f, 0f, 0f, 0.25f, 0f));
        add(new Pose("solarion_bow", "solarion",
                vec(30, 0, 0), vec(12, 0, 0), vec(-40, 30, 0), vec(-40, -30, 0), vec(0, 0, 4), vec(0, 0, -4),
                0f, 0f, 0f, 0.04f, 0f));
        add(new Pose("redolant_flight", "redolant",
                vec(-36, 0, 0), ZERO, vec(-172, 0, 4), vec(18, 0, -8), vec(6, 0, 2), vec(-6, 0, -2),
                -24f, 0f, 0f, 0.5f, 0.1f));
        add(new Pose("redolant_hover", "redolant",
                vec(-8, 0, 0), ZERO, vec(16, 0, 9), vec(16, 0, -9), vec(12, 0, 3), vec(-4, 0, -3),
                0f, 0f, 0f, 0.12f, 0f));
        add(new Pose("redolant_landing", "redolant",
                vec(-10, 0, 0), vec(18, 0, 0), vec(-12, 0, 38), vec(-38, 0, -16), vec(-58, 0, 12), vec(32, 0, -10),
                8f, 0f, 0f, 0f, -0.3f));
        add(new Pose("heliosera_prism", "heliosera",
                vec(-18, 0, 0), ZERO, vec(-12, 0, 82), vec(-12, 0, -82), vec(0, 0, 6), vec(0, 0, -6),
                0f, 0f, 0f, 0.1f, 0.05f));
        add(new Pose("heliosera_call", "heliosera",
                vec(-24, 0, 0), ZERO, vec(-160, 0, -14), vec(-160, 0, 14), vec(4, 0, 2), vec(-4, 0, -2),
                -4f, 0f, 0f, 0f, 0.3f));
        add(new Pose("heliosera_grace", "heliosera",
                vec(6, 12, 0), ZERO, vec(10, 0, 16), vec(-34, 0, -38), vec(10, 0, 2), vec(-12, 0, -4),
                0f, 4f, -10f, 0.15f, 0f));
        add(new Pose("boltbinder_strike", "boltbinder",
                vec(-20, 0, 0), ZERO, vec(-176, 0, 0), vec(-20, 0, -46), vec(0, 0, 8), vec(0, 0, -8),
                0f, 0f, 0f, 0.1f, 0.2f));
        add(new Pose("boltbinder_dash", "boltbinder",
                vec(-22, 0, 0), ZERO, vec(40, 0, 22), vec(40, 0, -22), vec(-34, 0, 4), vec(30, 0, -4),
                18f, 0f, 0f, 0.55f, 0f));
        add(new Pose("boltbinder_charge", "boltbinder",
                vec(10, 0, 0), ZERO, vec(-60, -30, 20), vec(-60, 30, -20), vec(-10, 0, 14), vec(10, 0, -14),
                6f, 0f, 0f, 0.06f, 0f));
    }

    /**
     * An empty kit string routes a pose to the shared list; otherwise the kit's list is created on
     * first use.
     */
    private static void add(Pose p) {
        BY_KEY.put(p.key(), p);
        if (p.kit().isEmpty()) {
            SHARED.add(p);
        } else {
            KITS.computeIfAbsent(p.kit(), x -> new ArrayList<>()).add(p);
        }
    }

    /**
     * Caches fit results per pose key, filled lazily on first request.
     */
    private static final Map<String, Float> FIT = new HashMap<>();

    /**
     * Every pose registered above has an entry here, and bends falls back to NO_BEND for any other
     * key.
     */
    private static final Map<String, float[]> BENDS = new HashMap<>();

    private static final float[] NO_BEND = {0, 0, 0, 0};

    public static float[] bends(Pose p) {
        // Returns the stored array itself, not a copy.
        return BENDS.getOrDefault(p.key(), NO_BEND);
    }

    /**
     * Kit lists come first, in the iteration order of kits, skipping names that have no poses;
     * shared poses are appended last, and a kit named twice contributes its poses twice. Because
     * shared poses exist, the result is never empty, even for an empty collection.
     */
    public static List<Pose> poses(Collection<String> kits) {
        List<Pose> all = new ArrayList<>();
        for (String k : kits) {
            List<Pose> own = KITS.get(k);
            if (own != null) {
                all.addAll(own);
            }
        }
        all.addAll(SHARED);
        return all;
    }

    public static Pose resolve(Collection<String> kits, String key) {
        List<Pose> l = poses(kits);
        for (Pose p : l) {
            if (p.key().equals(key)) {
                return p;
            }
        }
        // With no match it falls back to the first entry: the first pose of the first known kit,
        // or drift when no kit is known.
        return l.get(0);
    }

    /**
     * Steps d places from key through the same list that poses returns, wrapping at both ends.
     */
    public static String next(Collection<String> kits, String key, int d) {
        List<Pose> l = poses(kits);
        int i = -1;
        for (int j = 0; j < l.size(); j++) {
            // There is no break, so if the list holds the key twice the last occurrence is used.
            if (l.get(j).key().equals(key)) {
                i = j;
            }
        }
        // An unknown key starts just before the list for forward steps and at index 0 otherwise,
        // so d = 1 lands on index 0 and d = -1 on the last pose.
        if (i < 0) {
            i = d > 0 ? -1 : 0;
        }
        // Example with no kits (drift, ready, ascend): ascend is index 2, and d = 1 gives
        // floorMod(3, 3) = 0, so drift.
        return l.get(Math.floorMod(i + d, l.size())).key();
    }

    /**
     * Tries scales 1.0, 0.95, 0.90 and so on while above 0.04 and returns the first at which fits
     * passes, or 0 if none does; the result is cached per key for later calls.
     */
    public static float fit(Pose p) {
        return FIT.computeIfAbsent(p.key(), k -> {
            for (float f = 1f; f > 0.04f; f -= 0.05f) {
                if (fits(p, f)) {
                    return f;
                }
            }
            return 0f;
        });
    }

    /**
     * Scales every joint and root angle by f, then tests all eight corners of each part's box,
     * grown by ARMOR on every side, against the bounds; any corner outside fails the pose.
     */
    private static boolean fits(Pose p, float f) {
        float[][] rots = {p.head(), p.body(), p.rArm(), p.lArm(), p.rLeg(), p.lLeg()};
        // The root rotation composes yaw, then pitch, then roll, so a point is rolled first and
        // yawed last.
        Matrix3f root = new Matrix3f()
                .rotationY(p.yaw() * f * (float) Math.PI / 180f)
                .rotateX(p.pitch() * f * (float) Math.PI / 180f)
                .rotateZ(p.roll() * f * (float) Math.PI / 180f);
        for (int i = 0; i < PARTS.length; i++) {
            float[] part = PARTS[i];
            float[] rot = rots[i];
            // Each part turns about its pivot, with angles passed as z, y, x from the stored x, y,
            // z triple.
            Matrix3f partRot = new Matrix3f().rotationZYX(
                    rot[2] * f * (float) Math.PI / 180f,
                    rot[1] * f * (float) Math.PI / 180f,
                    rot[0] * f * (float) Math.PI / 180f);
            // Bits 0, 1 and 2 of c choose the min or max edge on x, y and z.
            for (int c = 0; c < 8; c++) {
                float x = (c & 1) == 0 ? part[3] - ARMOR : part[6] + ARMOR;
                float y = (c & 2) == 0 ? part[4] - ARMOR : part[7] + ARMOR;
                float z = (c & 4) == 0 ? part[5] - ARMOR : part[8] + ARMOR;
                Vector3f corner = partRot.transform(new Vector3f(x, y, z))
                        .add(part[0], part[1], part[2]);
                // Flips y so it grows upward from model y = 24, scales by MODEL, and shifts by
                // ROOT_Y so the root rotation pivots at that height before it is added back.
                // Example: an unrotated head corner at y = -9.2 maps to (24 + 9.2) × 0.9375 =
                // 31.125, under HEIGHT 33.5.
                Vector3f screen = new Vector3f(
                        corner.x * MODEL, (24f - corner.y) * MODEL - ROOT_Y, corner.z * MODEL);
                root.transform(screen);
                screen.y += ROOT_Y;
                // A leg's lowest corner, at 12 + 13.2 = 25.2, gives (24 - 25.2) × 0.9375 = -1.125,
                // so unrotated feet sit just above the -1.5 floor.
                if (Math.abs(screen.x) > HALF || Math.abs(screen.z) > HALF
                        || screen.y > HEIGHT || screen.y < -1.5f) {
                    return false;
                }
            }
        }
        return true;
    }

    public static final float HALF = 12.6f;
    public static final float HEIGHT = 33.5f;
    private static final float MODEL = 0.9375f;
    private static final float ARMOR = 1.2f;
    private static final float ROOT_Y = 14.4f;

    /**
     * Each row is pivot x, y, z, then box min x, y, z and box max x, y, z. Rows run head, body,
     * right arm, left arm, right leg, left leg, matching rots in fits.
     */
    private static final float[][] PARTS = {
            {0, 0, 0, -4, -8, -4, 4, 0, 4},
            {0, 0, 0, -4, 0, -2, 4, 12, 2},
            {-5, 2, 0, -3, -2, -2, 1, 10, 2},
            {5, 2, 0, -1, -2, -2, 3, 10, 2},
            {-1.9f, 12, 0, -2, 0, -2, 2, 12, 2},
            {1.9f, 12, 0, -2, 0, -2, 2, 12, 2}
    };

    static {
        // Keys must match pose keys exactly; a misspelt key leaves that pose with NO_BEND.
        BENDS.put("drift", new float[]{0.5f, 0.4f, 0.35f, 0.15f});
        BENDS.put("ready", new float[]{0.3f, 0.3f, 0.1f, 0.1f});
        BENDS.put("ascend", new float[]{0.15f, 0.5f, 0.4f, 0.2f});
        BENDS.put("solarion_stance", new float[]{1.6f, 1.4f, 0.6f, 0.4f});
        BENDS.put("solarion_kick", new float[]{1.2f, 1.2f, 0.1f, 0.5f});
        BENDS.put("solarion_bow", new float[]{1.9f, 1.9f, 0.0f, 0.0f});
        BENDS.put("redolant_flight", new float[]{0.1f, 0.3f, 0.25f, 0.4f});
        BENDS.put("redolant_hover", new float[]{0.3f, 0.3f, 0.6f, 0.2f});
        BENDS.put("redolant_landing", new float[]{0.5f, 0.8f, 1.3f, 1.0f});
        BENDS.put("heliosera_prism", new float[]{0.2f, 0.2f, 0.1f, 0.1f});
        BENDS.put("heliosera_call", new float[]{0.4f, 0.4f, 0.2f, 0.1f});
        BENDS.put("heliosera_grace", new float[]{0.4f, 0.9f, 0.3f, 0.5f});
        BENDS.put("boltbinder_strike", new float[]{0.15f, 0.7f, 0.2f, 0.2f});
        BENDS.put("boltbinder_dash", new float[]{0.6f, 0.6f, 0.9f, 0.5f});
        BENDS.put("boltbinder_charge", new float[]{1.4f, 1.4f, 0.6f, 0.6f});
    }
}
