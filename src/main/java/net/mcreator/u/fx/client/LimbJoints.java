package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Limb joints. A bent limb is drawn by hiding the straight limb part and
 * re-drawing its box mesh, per face, with the part below the hinge rotated
 * about it and the faces crossing the hinge fanned into rings.
 *
 * <p>{@link Layer} re-draws a hidden player limb from its box layout
 * ({@link #box}). Other callers (the first-person arm {@link #renderArm},
 * armour {@link #renderArmor}, held items {@link #lowerTransform} /
 * {@link #handTransform}) use the same emitter, {@link #renderBentPart}
 * re-tessellating a part from its cubes' own polygon data.
 */
@OnlyIn(Dist.CLIENT)
public final class LimbJoints {

    private LimbJoints() {}

    public static final int R_ARM = 0, L_ARM = 1, R_LEG = 2, L_LEG = 3;

    private static final class State {
        final float[] bend = new float[4];     // bend angle, 0 = straight
        final float[] dir = new float[4];      // hinge direction about +Y
        final boolean[] hidden = new boolean[4];
        /** whether the overlay twin was visible when {@link #hideBent} hid it */
        final boolean[] overlay = new boolean[4];
        boolean any;

        /** slim (3px) arm model */
        boolean slim;
    }

    /**
     * Keyed by instance identity, not equals. An entry exists only after set() recorded a real
     * bend; begin() never creates one.
     */
    private static final Map<HumanoidModel<?>, State> STATES = new IdentityHashMap<>();

    /** Ring count for the bend fan across the hinge. */
    private static final int FAN = 3;

    /** Half the texture span (model px) the fan rings cover around the hinge. */
    private static final float JOINT_V = 0.75f;

    /** Deform modes: straight (above the hinge) and fully rotated (below it). */
    private static final int UPPER = 0;
    private static final int LOWER = 2;

    /** Reset for a fresh pass, keeping each model's visibility untouched. */
    public static void begin(HumanoidModel<?> m, boolean slim) {
        // Only bend and hidden are reset. dir and overlay keep old values, which are read only
        // after a new set() or hideBent() writes them again.
        State s = STATES.get(m);
        if (s == null) return;
        s.slim = slim;
        s.any = false;
        for (int i = 0; i < 4; i++) {
            s.bend[i] = 0f;
            s.hidden[i] = false;
        }
    }

    /** Record a limb's bend angle and hinge direction; near-zero bends are ignored. */
    public static void set(HumanoidModel<?> m, int limb, float bend, float dir) {
        // A bend under 0.001 rad changes nothing and creates no entry, so any() stays false for a
        // model never bent.
        if (Math.abs(bend) < 0.001f) return;
        State s = STATES.computeIfAbsent(m, k -> new State());
        s.bend[limb] = bend;
        s.dir[limb] = dir;
        s.any = true;
    }

    public static boolean any(HumanoidModel<?> m) {
        State s = STATES.get(m);
        return s != null && s.any;
    }

    public static float bend(HumanoidModel<?> m, int limb) {
        State s = STATES.get(m);
        return s != null && s.any ? s.bend[limb] : 0f;
    }

    public static float dir(HumanoidModel<?> m, int limb) {
        State s = STATES.get(m);
        return s != null && s.any ? s.dir[limb] : 0f;
    }

    /** The limb's socket position in model pixels. */
    public static Vector3f root(int limb) {
        return switch (limb) {
            case R_ARM -> new Vector3f(-5f, 2f, 0f);
            case L_ARM -> new Vector3f(5f, 2f, 0f);
            case R_LEG -> new Vector3f(-1.9f, 12f, 0f);
            default -> new Vector3f(1.9f, 12f, 0f);
        };
    }

    /**
     * Solve a two-bone pose reaching {@code joint} and then {@code end} from the
     * limb's socket. Returns {@code {rx, ry, rz, bend, dir}}: the upper part's
     * ZYX Euler angles and the joint's bend angle and direction.
     */
    public static float[] solve(int limb, Vector3f joint, Vector3f end) {
        // upper part: rotate +Y onto the socket-to-joint direction
        Vector3f u = new Vector3f(joint).sub(root(limb)).normalize();
        Quaternionf q = new Quaternionf().rotationTo(0, 1, 0, u.x, u.y, u.z);
        Vector3f e = q.getEulerAnglesZYX(new Vector3f());

        // lower part: joint-to-end direction in the upper part's frame
        Vector3f v = new Vector3f(end).sub(joint).normalize();
        // A unit quaternion's conjugate is its inverse, so this expresses v in the upper part's
        // frame, where straight is +Y.
        new Quaternionf(q).conjugate().transform(v);
        // Clamped because rounding can push v.y just past ±1, where acos gives NaN. Example: v =
        // (0, 0, 1) gives bend = π/2 and dir = atan2(0, 1) = 0.
        float bend = (float) Math.acos(Mth.clamp(v.y, -1f, 1f));
        float dir = (float) Mth.atan2(v.x, v.z);

        return new float[]{e.x, e.y, e.z, bend, dir};
    }

    // --- actual bending ---------------------------------------------------
    //
    // The limb part's box mesh is re-drawn, per face, with the part below the
    // hinge rotated about it.

    private static ModelPart part(PlayerModel<?> m, int limb) {
        return switch (limb) {
            case R_ARM -> m.rightArm;
            case L_ARM -> m.leftArm;
            case R_LEG -> m.rightLeg;
            default -> m.leftLeg;
        };
    }

    /** The overlay twin of a limb: its sleeve (arm) or pants (leg). */
    private static ModelPart overlayPart(PlayerModel<?> m, int limb) {
        return switch (limb) {
            case R_ARM -> m.rightSleeve;
            case L_ARM -> m.leftSleeve;
            case R_LEG -> m.rightPants;
            default -> m.leftPants;
        };
    }

    /**
     * Hide each bent limb part and its overlay twin so the straight parts are
     * not drawn; the bent ones are re-drawn elsewhere. Restored by
     * {@link #restore} or {@link #clear}.
     */
    public static void hideBent(PlayerModel<?> m, float ageInTicks) {
        State s = STATES.get(m);
        if (s == null || !s.any) return;
        // ageInTicks == 0 resets the state instead of hiding
        if (ageInTicks == 0f) {
            begin(m, s.slim);
            return;
        }
        for (int i = 0; i < 4; i++) {
            ModelPart p = part(m, i);
            // Unbent or already invisible limbs are left alone, so restore() never turns on a part
            // that was off.
            if (s.bend[i] == 0 || !p.visible) continue;
            ModelPart o = overlayPart(m, i);
            // Saved before hiding, so restore() gives the overlay back its own visibility.
            s.overlay[i] = o.visible;
            s.hidden[i] = true;
            p.visible = false;
            o.visible = false;
        }
    }

    /** Undo every visibility change {@link #hideBent} made. */
    public static void restore(HumanoidModel<?> m) {
        State s = STATES.get(m);
        if (s == null || !(m instanceof PlayerModel<?> pm)) return;
        for (int i = 0; i < 4; i++) {
            if (!s.hidden[i]) continue;
            part(pm, i).visible = true;
            overlayPart(pm, i).visible = s.overlay[i];
            s.hidden[i] = false;
        }
        // Clearing any makes bend(), dir() and the transforms report straight until set() runs
        // again. The bend values stay until clear().
        s.any = false;
    }

    /** Restore visibility and forget the bend too. */
    public static void clear(HumanoidModel<?> m) {
        restore(m);
        State s = STATES.get(m);
        if (s != null) for (int i = 0; i < 4; i++) s.bend[i] = 0f;
    }

    /** Bend a held item with a bent arm: rotate the stack about the arm's hinge. */
    public static void handTransform(HumanoidModel<?> m, HumanoidArm arm, PoseStack ps) {
        State s = STATES.get(m);
        if (s == null || !s.any) return;

        int limb = arm == HumanoidArm.RIGHT ? R_ARM : L_ARM;
        float b = s.bend[limb];
        if (b == 0f) return;

        // The held-item pivot uses the wide-arm centre (hand = true) whatever the arm width.
        Vector3f piv = hinge(limb, s.slim, s.dir[limb], true);
        ps.translate(piv.x / 16f, piv.y / 16f, piv.z / 16f);
        ps.mulPose(rot(s.dir[limb], b));
        ps.translate(-piv.x / 16f, -piv.y / 16f, -piv.z / 16f);
    }

    /** Rotate the stack about the hinge of the limb {@code part} belongs to, if it is bent. */
    public static void lowerTransform(HumanoidModel<?> m, ModelPart part, PoseStack ps) {
        State s = STATES.get(m);
        if (s == null || !s.any) return;

        // Matched by identity against the owner's limb parts. Any other part is left
        // untransformed.
        int limb = part == m.rightArm ? R_ARM
                : part == m.leftArm ? L_ARM
                : part == m.rightLeg ? R_LEG
                : part == m.leftLeg ? L_LEG : -1;
        if (limb < 0 || s.bend[limb] == 0f) return;

        Vector3f piv = hinge(limb, s.slim, s.dir[limb], false);
        ps.translate(piv.x / 16f, piv.y / 16f, piv.z / 16f);
        ps.mulPose(rot(s.dir[limb], s.bend[limb]));
        ps.translate(-piv.x / 16f, -piv.y / 16f, -piv.z / 16f);
    }

    /**
     * Part-local model pixels: y = 4 at the elbow and 6 at the knee, below the pivot since model Y
     * points down. Arm x is the box's centre line: the wide right arm spans -3..1 (centre -1), the
     * slim one -2..1 (centre -0.5). The hand pivot keeps 1 for both widths.
     */
    private static Vector3f hinge(int limb, boolean slim, float dir, boolean hand) {
        boolean arm = limb == R_ARM || limb == L_ARM;
        float cx = 0f;
        if (arm) {
            // arm hinge sits on the arm's centre line; the slim arm is narrower
            float c = hand || !slim ? 1f : 0.5f;
            cx = limb == R_ARM ? -c : c;
        }
        return new Vector3f(cx, arm ? 4f : 6f, 0f);
    }

    /** Rotation by {@code angle} about the horizontal axis (cos dir, 0, -sin dir). */
    private static Quaternionf rot(float dir, float angle) {
        float dx = Mth.sin(dir), dz = Mth.cos(dir);
        // The axis is +Y crossed with the hinge direction (sin dir, 0, cos dir), so a positive
        // angle swings +Y toward that direction. Example: dir = 0 gives axis +X, and (0, 1, 0)
        // turned by π/2 becomes (0, 0, 1).
        return new Quaternionf().rotationAxis(angle, dz, 0, -dx);
    }

    /**
     * The player's limb-box layout: {@code {u, v, originX, originY, originZ,
     * sizeX, sizeY, sizeZ}} in model pixels.
     */
    private static float[] box(int limb, boolean slim, boolean overlay) {
        // Both arm widths keep the face toward the body fixed: x = 1 for the right arm, -1 for the
        // left.
        return switch (limb) {
            case R_ARM -> new float[]{40, overlay ? 32 : 16,
                    slim ? -2 : -3, -2, -2, slim ? 3 : 4, 12, 4};
            case L_ARM -> new float[]{overlay ? 48 : 32, 48,
                    -1, -2, -2, slim ? 3 : 4, 12, 4};
            case R_LEG -> new float[]{0, overlay ? 32 : 16,
                    -2, 0, -2, 4, 12, 4};
            default -> new float[]{overlay ? 0 : 16, 48,
                    -2, 0, -2, 4, 12, 4};
        };
    }

    /** Everything one emitter needs, so each cap/side is one call. */
    private static final class Ctx {
        Matrix4f pose; PoseStack.Pose last; VertexConsumer vc; int light, overlay, color;
        /**
         * 1/64 turns box-layout pixels into texture coordinates for a 64-wide skin. renderBentPart
         * sets 1 because cube polygon uvs are used as stored.
         */
        float uvs = 0.015625f;
        Vector3f piv; float dir, bend, jy;
        /** the face's full vertical span */
        float y0, y1;
    }

    /** A corner as drawn: unchanged in mode 0, rotated by the full bend otherwise. */
    private static Vector3f deform(Ctx c, float x, float y, float z, int mode) {
        Vector3f p = new Vector3f(x, y, z);
        if (mode == 0) return p;
        return rotAbout(c, p, c.bend);
    }

    private static Vector3f rotAbout(Ctx c, Vector3f p, float angle) {
        p.sub(c.piv);
        rot(c.dir, angle).transform(p);
        return p.add(c.piv);
    }

    /**
     * Fan ring {@code k} (0..FAN) of a vertical edge at the hinge. Returns
     * {@code {x, y, z, textureY}}. Edges on the inner side of the bend are
     * shortened around the hinge so the two halves meet; other edges are
     * rotated by a growing fraction of the bend.
     */
    private static float[] joint(Ctx c, float x, float z, int k) {
        float dx = Mth.sin(c.dir), dz = Mth.cos(c.dir);
        float sd = (x - c.piv.x) * dx + (z - c.piv.z) * dz;
        float t = k / (float) FAN;
        // sd is the edge's signed distance from the hinge along the bend direction. A positive
        // value puts the edge on the side the lower part folds toward, where the straight and
        // rotated halves would overlap.
        if (sd > 1e-3f) {
            // inset grows with the distance from the hinge axis: d * tan(|bend| / 2),
            // clamped to stay inside the face
            float half = Math.abs(c.bend) * 0.5f;
            // Example: sd = 2 and bend = π/2 give e = 2 · tan(π/4) = 2. That edge stops 2 px above
            // the hinge and resumes, rotated, from 2 px below it. Capping half at 1.5 rad keeps
            // tan finite near a full fold.
            float e = sd * (float) Math.tan(Math.min(half, 1.5f));
            // For an arm face spanning -2..10 with jy = 4 the cap is min(6, 6) - 0.25 = 5.75. A
            // negative cap clamps e to 0.
            e = Math.max(0f, Math.min(e, Math.min(c.jy - c.y0, c.y1 - c.jy) - 0.25f));
            // the first half of the rings ends above the hinge, the rest starts below it
            if (k * 2 <= FAN)
                return new float[]{x, c.jy - e, z, c.jy - e};
            // With FAN = 3, rings 0 and 1 coincide above the hinge and rings 2 and 3 below it.
            // Only the strip between rings 1 and 2 bridges the gap; the other two have zero area.
            Vector3f q = rotAbout(c, new Vector3f(x, c.jy + e, z), c.bend);
            return new float[]{q.x, q.y, q.z, c.jy + e};
        }
        // Other edges stay at jy and only turn. Their texture y runs from jy - JOINT_V to jy +
        // JOINT_V, e.g. 3.25 at k = 0 and 4.75 at k = 3 for jy = 4, so the fan stretches 1.5 px of
        // texture.
        Vector3f q = rotAbout(c, new Vector3f(x, c.jy, z), c.bend * t);
        return new float[]{q.x, q.y, q.z, c.jy + (t - 0.5f) * 2f * JOINT_V};
    }

    /**
     * Emit one quad. The normal is the quad's own plane, oriented to agree with
     * the reference normal (rotated by {@code t} of the bend); the reference is
     * used directly where the quad is degenerate.
     */
    private static void emit(Ctx c, Vector3f[] q, float[][] uv, float nx, float ny, float nz, float t) {
        Vector3f ref = new Vector3f(nx, ny, nz);
        if (t > 0) rot(c.dir, c.bend * t).transform(ref);
        // The cross of the diagonals stays non-zero when just one pair of corners meets. A row
        // whose two rings coincide gives zero and takes ref instead.
        Vector3f n = new Vector3f(q[2]).sub(q[0]).cross(new Vector3f(q[3]).sub(q[1]));
        if (n.lengthSquared() < 1e-6f) n.set(ref);
        else {
            n.normalize();
            if (n.dot(ref) < 0) n.negate();
        }
        c.last.transformNormal(n, n);
        for (int i = 0; i < 4; i++) {
            // Positions are in model pixels and the pose works in blocks, hence / 16.
            Vector3f w = c.pose.transformPosition(
                    q[i].x / 16f, q[i].y / 16f, q[i].z / 16f, new Vector3f());
            c.vc.addVertex(w.x, w.y, w.z, c.color, uv[i][0] * c.uvs, uv[i][1] * c.uvs,
                    c.overlay, c.light, n.x, n.y, n.z);
        }
    }

    /**
     * Weak keys let an entry go once its cube is collected. Each cube is read reflectively only
     * once.
     */
    private static final Map<ModelPart.Cube, float[][]> CUBES = new WeakHashMap<>();
    private static Field fPolys, fVerts, fNormal, fPos, fU, fV;
    private static boolean reflectBroken;

    /**
     * A cube's quads, read reflectively: per quad {@code {pos(3), u, v} * 4,
     * normal(3)}. Empty if the private fields cannot be read.
     */
    private static float[][] polys(ModelPart.Cube cube) {
        float[][] r = CUBES.get(cube);
        if (r != null) return r;
        r = new float[0][];
        // After one failure reflectBroken stays true for the rest of the run. Every cube not yet
        // cached then gets, and caches, an empty quad list, so renderBentPart draws nothing for
        // it.
        if (!reflectBroken) try {
            // fPolys is the "already looked up" flag, so it is assigned last at 374. A lookup that
            // throws part way leaves it null rather than leaving some fields set and others not.
            if (fPolys == null) {
                Field fp = ModelPart.Cube.class.getDeclaredField("polygons");
                fp.setAccessible(true);
                Class<?> poly = fp.getType().getComponentType();
                Field fv = poly.getDeclaredField("vertices");
                Field fn = poly.getDeclaredField("normal");
                fv.setAccessible(true); fn.setAccessible(true);
                Class<?> vert = fv.getType().getComponentType();
                Field fps = vert.getDeclaredField("pos");
                Field fu = vert.getDeclaredField("u");
                Field fvv = vert.getDeclaredField("v");
                fps.setAccessible(true); fu.setAccessible(true); fvv.setAccessible(true);
                fVerts = fv; fNormal = fn; fPos = fps; fU = fu; fV = fvv; fPolys = fp;
            }
            Object[] ps = (Object[]) fPolys.get(cube);
            List<float[]> out = new ArrayList<>();
            for (Object poly : ps) {
                Object[] vs = (Object[]) fVerts.get(poly);
                // Only four-corner polygons are kept, because the emitter always writes four
                // corners.
                if (vs.length != 4) continue;
                Vector3f n = (Vector3f) fNormal.get(poly);
                // 23 floats: four corners of {x, y, z, u, v} starting at i * 5, then the normal at
                // 20..22.
                float[] q = new float[23];
                for (int i = 0; i < 4; i++) {
                    Vector3f pos = (Vector3f) fPos.get(vs[i]);
                    q[i * 5] = pos.x; q[i * 5 + 1] = pos.y; q[i * 5 + 2] = pos.z;
                    q[i * 5 + 3] = fU.getFloat(vs[i]);
                    q[i * 5 + 4] = fV.getFloat(vs[i]);
                }
                q[20] = n.x; q[21] = n.y; q[22] = n.z;
                out.add(q);
            }
            r = out.toArray(new float[0][]);
        } catch (ReflectiveOperationException | RuntimeException ex) { reflectBroken = true; r = new float[0][]; }
        CUBES.put(cube, r);
        return r;
    }

    public static ModelPart limbPart(HumanoidModel<?> m, int limb) {
        return switch (limb) {
            case R_ARM -> m.rightArm;
            case L_ARM -> m.leftArm;
            case R_LEG -> m.rightLeg;
            default -> m.leftLeg;
        };
    }

    /**
     * Draw a model part bent with {@code owner}'s bend for {@code limb}, by
     * re-tessellating every cube of the part and its children.
     *
     * @param color the vertex colour
     */
    public static void renderBentPart(HumanoidModel<?> owner, int limb, ModelPart part,
                                      PoseStack ps, VertexConsumer vc, int light, int overlay, int color) {
        State s = STATES.get(owner);
        if (s == null || !s.any || s.bend[limb] == 0f) return;
        ps.pushPose();
        part.translateAndRotate(ps);
        Ctx c = new Ctx();
        c.light = light; c.overlay = overlay; c.color = color; c.uvs = 1f;
        c.last = ps.last(); c.pose = c.last.pose();
        c.piv = hinge(limb, s.slim, s.dir[limb], false);
        c.dir = s.dir[limb]; c.bend = s.bend[limb]; c.jy = c.piv.y;
        c.vc = vc;
        // take the part's own transform back out of each visited cube's pose
        PoseStack own = new PoseStack();
        part.translateAndRotate(own);
        Matrix4f inv = new Matrix4f(own.last().pose()).invert();
        // visit poses start from an empty stack, so inverse(part) · pose is the cube's transform
        // within the part. For the part's own cubes it is identity within 1e-5, and poly skips the
        // per-corner transform.
        part.visit(new PoseStack(), (pose, path, index, cube) -> {
            Matrix4f local = new Matrix4f(inv).mul(pose.pose());
            boolean ident = local.equals(new Matrix4f(), 1e-5f);
            for (float[] q : polys(cube)) poly(c, q, ident ? null : local);
        });
        ps.popPose();
    }

    /**
     * Draw {@code part} posed like {@code from}: normally if {@code from} is
     * visible, bent if the limb was hidden for bending.
     */
    public static void renderLimbPart(HumanoidModel<?> owner, int limb, ModelPart part, ModelPart from,
                                      PoseStack ps, VertexConsumer vc, int light, int overlay) {
        // A visible source is drawn straight. A hidden one is drawn only if the owner hid that
        // limb for bending; otherwise nothing is drawn.
        if (from.visible) {
            part.copyFrom(from);
            part.render(ps, vc, light, overlay);
        } else if (isBent(owner, limb)) {
            part.copyFrom(from);
            renderBentPart(owner, limb, part, ps, vc, light, overlay, 0xFFFFFFFF);
        }
    }

    // --- armour -----------------------------------------------------------

    /**
     * Draw an armour model for {@code parent}: limb parts the player has hidden
     * for bending are hidden in the armour model too, drawn straight otherwise,
     * then re-drawn bent.
     */
    public static void renderArmor(Object parent, Model model, PoseStack ps,
                                   VertexConsumer vc, int light, int overlay, int color) {
        State s = (parent instanceof HumanoidModel<?> hm) ? STATES.get(hm) : null;
        // A non-humanoid parent or armour model, or an owner with no active bend, renders
        // unchanged.
        if (s == null || !s.any || !(model instanceof HumanoidModel)) {
            model.renderToBuffer(ps, vc, light, overlay, color);
            return;
        }
        HumanoidModel<?> owner = (HumanoidModel<?>) parent;
        HumanoidModel<?> am = (HumanoidModel<?>) model;
        // was[] marks only the parts this call turned off. The finally block restores exactly
        // those even if rendering throws, and only those are re-drawn bent.
        boolean[] was = new boolean[4];
        for (int i = 0; i < 4; i++) {
            ModelPart p = limbPart(am, i);
            if (s.hidden[i] && p.visible) { was[i] = true; p.visible = false; }
        }
        try { model.renderToBuffer(ps, vc, light, overlay, color); }
        finally { for (int i = 0; i < 4; i++) if (was[i]) limbPart(am, i).visible = true; }
        for (int i = 0; i < 4; i++)
            if (was[i]) renderBentPart(owner, i, limbPart(am, i), ps, vc, light, overlay, color);
    }

    private static boolean near(float a, float b) { return Math.abs(a - b) < 0.01f; }

    /**
     * Re-draw one cube quad bent. Quads wholly above or below the hinge are
     * drawn straight or fully rotated; a quad crossing the hinge with two top
     * and two bottom corners is fanned into rings like {@link #side}, any other
     * crossing quad is drawn with each corner straight or rotated by its height.
     *
     * @param local the cube's pose relative to the part, or null for identity
     */
    private static void poly(Ctx c, float[] q, Matrix4f local) {
        Vector3f[] p = new Vector3f[4];
        float[][] uv = new float[4][];
        float ymin = Float.MAX_VALUE, ymax = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            p[i] = new Vector3f(q[i * 5], q[i * 5 + 1], q[i * 5 + 2]);
            // the pose is in blocks, the cube in model pixels
            if (local != null) { local.transformPosition(p[i].mul(0.0625f)); p[i].mul(16f); }
            uv[i] = new float[]{q[i * 5 + 3], q[i * 5 + 4]};
            ymin = Math.min(ymin, p[i].y);
            ymax = Math.max(ymax, p[i].y);
        }
        Vector3f n = new Vector3f(q[20], q[21], q[22]);
        if (local != null) local.transformDirection(n).normalize();
        // Model Y points down, so y <= jy is above the hinge. The 0.01 slack keeps faces that
        // touch the hinge in one piece.
        if (ymax <= c.jy + 0.01f || ymin >= c.jy - 0.01f) {
            // wholly above or wholly below the hinge
            int mode = ymax <= c.jy + 0.01f ? UPPER : LOWER;
            Vector3f[] d = new Vector3f[4];
            for (int i = 0; i < 4; i++) d[i] = deform(c, p[i].x, p[i].y, p[i].z, mode);
            emit(c, d, uv, n.x, n.y, n.z, mode == LOWER ? 1f : 0f);
            return;
        }
        // find the corner starting the top edge (two top corners, then two bottom ones)
        int i0 = -1;
        // The index expressions parse as (i + 1) & 3, since + binds tighter than &. The index
        // wraps 3 → 0, so the top edge is found whichever corner the quad starts on.
        for (int i = 0; i < 4 && i0 < 0; i++)
            if (near(p[i].y, ymin) && near(p[i + 1 & 3].y, ymin)
                    && near(p[i + 2 & 3].y, ymax) && near(p[i + 3 & 3].y, ymax))
                i0 = i;
        // A crossing quad without two corners at each end of its y span is drawn per corner, with
        // the reference normal turned halfway.
        if (i0 < 0) {
            Vector3f[] d = new Vector3f[4];
            for (int i = 0; i < 4; i++)
                d[i] = deform(c, p[i].x, p[i].y, p[i].z, p[i].y <= c.jy ? UPPER : LOWER);
            emit(c, d, uv, n.x, n.y, n.z, 0.5f);
            return;
        }
        Vector3f a0 = p[i0], a1 = p[i0 + 1 & 3], b1 = p[i0 + 2 & 3], b0 = p[i0 + 3 & 3];
        float[] ua0 = uv[i0], ua1 = uv[i0 + 1 & 3], ub1 = uv[i0 + 2 & 3], ub0 = uv[i0 + 3 & 3];
        float y0 = ymin, y1 = ymax;
        c.y0 = y0; c.y1 = y1;
        // Six rows: index 0 is the top edge, 1..4 the fan rings, 5 the bottom edge. Like side(),
        // this size fits only FAN = 3.
        float[][] r0 = new float[6][], r1 = new float[6][];
        r0[0] = new float[]{a0.x, y0, a0.z, y0}; r1[0] = new float[]{a1.x, y0, a1.z, y0};
        for (int k = 0; k <= FAN; k++) {
            r0[k + 1] = joint(c, a0.x, a0.z, k);
            r1[k + 1] = joint(c, a1.x, a1.z, k);
        }
        Vector3f e0 = deform(c, b0.x, y1, b0.z, LOWER), e1 = deform(c, b1.x, y1, b1.z, LOWER);
        r0[5] = new float[]{e0.x, e0.y, e0.z, y1}; r1[5] = new float[]{e1.x, e1.y, e1.z, y1};
        for (int i = 0; i < 5; i++) {
            float[] s0 = r0[i], s1 = r1[i], t1 = r1[i + 1], t0 = r0[i + 1];
            Vector3f[] quad = {
                new Vector3f(s0[0], s0[1], s0[2]), new Vector3f(s1[0], s1[1], s1[2]),
                new Vector3f(t1[0], t1[1], t1[2]), new Vector3f(t0[0], t0[1], t0[2])};
            // interpolate the face's uv between its top and bottom edges
            float[][] tuv = {guv(s0[3], y0, y1, ua0, ub0), guv(s1[3], y0, y1, ua1, ub1),
                             guv(t1[3], y0, y1, ua1, ub1), guv(t0[3], y0, y1, ua0, ub0)};
            // Each strip's reference normal turns by its centre's share of the bend: 0.1, 0.3 …
            // 0.9 over the five strips.
            emit(c, quad, tuv, n.x, n.y, n.z, (i + 0.5f) / 5f);
        }
    }

    /** The uv at texture height {@code ty} between the top and bottom edge uvs. */
    private static float[] guv(float ty, float y0, float y1, float[] top, float[] bot) {
        // Clamped so a ring height outside the face span takes the edge uv rather than
        // extrapolating.
        float f = Mth.clamp((ty - y0) / (y1 - y0), 0f, 1f);
        return new float[]{Mth.lerp(f, top[0], bot[0]), Mth.lerp(f, top[1], bot[1])};
    }

    /** Top or bottom cap: mode 0 or 2 (see {@link #deform}). */
    private static void cap(Ctx c, float[][] pts, float[][] uv, float nx, float ny, float nz, int mode) {
        Vector3f[] q = new Vector3f[4];
        for (int i = 0; i < 4; i++) q[i] = deform(c, pts[i][0], pts[i][1], pts[i][2], mode);
        emit(c, q, uv, nx, ny, nz, mode == 2 ? 1f : 0f);
    }

    /**
     * One side face from vertical edge {@code a0} to {@code a1}, split into
     * rows: the top row, the fan rings at the hinge, and the rotated bottom row.
     */
    private static void side(Ctx c, float[] a0, float[] a1,
                             float ua0, float ua1, float y0, float y1,
                             float v0, float v1, float nx, float nz) {
        c.y0 = y0; c.y1 = y1;
        // The rows need FAN + 3 slots: the top edge, FAN + 1 rings and the bottom edge. 2 * FAN
        // equals that only for FAN = 3.
        int n = 2 * FAN;
        float[][] r0 = new float[n][], r1 = new float[n][];
        r0[0] = new float[]{a0[0], y0, a0[1], y0}; r1[0] = new float[]{a1[0], y0, a1[1], y0};
        for (int k = 0; k <= FAN; k++) {
            r0[k + 1] = joint(c, a0[0], a0[1], k);      // x, y, z, texture y
            r1[k + 1] = joint(c, a1[0], a1[1], k);
        }
        Vector3f b0 = deform(c, a0[0], y1, a0[1], 2);
        Vector3f b1 = deform(c, a1[0], y1, a1[1], 2);
        r0[n - 1] = new float[]{b0.x, b0.y, b0.z, y1}; r1[n - 1] = new float[]{b1.x, b1.y, b1.z, y1};
        for (int i = 0; i < n - 1; i++) {
            float[] p0 = r0[i], p1 = r1[i], q1 = r1[i + 1], q0 = r0[i + 1];
            Vector3f[] q = {new Vector3f(p0[0], p0[1], p0[2]), new Vector3f(p1[0], p1[1], p1[2]),
                            new Vector3f(q1[0], q1[1], q1[2]), new Vector3f(q0[0], q0[1], q0[2])};
            float[][] uv = {
                {ua0, tv(p0[3], y0, y1, v0, v1)}, {ua1, tv(p1[3], y0, y1, v0, v1)},
                {ua1, tv(q1[3], y0, y1, v0, v1)}, {ua0, tv(q0[3], y0, y1, v0, v1)}};
            emit(c, q, uv, nx, 0f, nz, (i + 0.5f) / (n - 1));
        }
    }

    /** The v coordinate at texture height {@code ty}. */
    private static float tv(float ty, float y0, float y1, float v0, float v1) {
        return Mth.lerp((ty - y0) / (y1 - y0), v0, v1);
    }

    // --- the box, re-tessellated ------------------------------------------

    /** Draw a box in {@link #box} layout, grown by {@code grow}, bent. */
    private static void cube(Ctx c, float[] b, float grow) {
        float u = b[0], v = b[1];
        // Example, wide right arm (u 40, v 16, 4 × 12 × 4): u1 = 44, u2 = 48, u3 = 52, u4 = 56, u5
        // = 60, v1 = 20, v2 = 32.
        float w = b[5], h = b[6], d = b[7];
        float x0 = b[2] - grow, y0 = b[3] - grow, z0 = b[4] - grow;
        float x1 = b[2] + w + grow, y1 = b[3] + h + grow, z1 = b[4] + d + grow;
        // vanilla box texture layout
        float u0 = u, u1 = u + d, u2 = u + d + w, u3 = u + d + w + w,
              u4 = u + d + w + d, u5 = u + d + w + d + w, v0 = v, v1 = v + d, v2 = v + d + h;

        // The top cap at y0 (normal -Y) stays straight; the bottom cap at y1 is fully rotated.
        cap(c, new float[][]{{x1, y0, z1}, {x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}},
                new float[][]{{u2, v0}, {u1, v0}, {u1, v1}, {u2, v1}}, 0, -1, 0, 0);
        cap(c, new float[][]{{x1, y1, z0}, {x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}},
                new float[][]{{u3, v1}, {u2, v1}, {u2, v0}, {u3, v0}}, 0, 1, 0, 2);
        side(c, new float[]{x0, z0}, new float[]{x0, z1}, u1, u0, y0, y1, v1, v2, -1, 0);
        side(c, new float[]{x1, z0}, new float[]{x0, z0}, u2, u1, y0, y1, v1, v2, 0, -1);
        side(c, new float[]{x1, z1}, new float[]{x1, z0}, u4, u2, y0, y1, v1, v2, 1, 0);
        side(c, new float[]{x0, z1}, new float[]{x1, z1}, u5, u4, y0, y1, v1, v2, 0, 1);
    }

    public static boolean isBent(HumanoidModel<?> m, int limb) {
        State s = STATES.get(m);
        return s != null && s.any && s.hidden[limb];
    }

    /** Draw a single box in {@link #box} layout bent with the model's bend for {@code limb}. */
    public static void renderBentBox(HumanoidModel<?> m, int limb, PoseStack ps, VertexConsumer vc,
                                     int light, int overlay, float[] box, float grow) {
        State s = STATES.get(m);
        if (s == null || !s.any) return;
        Ctx c = new Ctx();
        c.light = light; c.overlay = overlay; c.color = 0xFFFFFFFF;
        c.last = ps.last(); c.pose = c.last.pose();
        c.piv = hinge(limb, s.slim, s.dir[limb], false);
        c.dir = s.dir[limb]; c.bend = s.bend[limb]; c.jy = c.piv.y;
        c.vc = vc;
        cube(c, box, grow);
    }

    // --- first-person / held arm ------------------------------------------

    /** Draw a player's arm, and its sleeve if shown, with the elbow bent. */
    public static void renderArm(PoseStack ps, MultiBufferSource buffers,
                                 int light, AbstractClientPlayer p,
                                 boolean left, float bend, float dir) {
        PlayerSkin skin = p.getSkin();
        boolean slim = skin.model() == PlayerSkin.Model.SLIM;
        int limb = left ? L_ARM : R_ARM;
        Ctx c = new Ctx();
        c.light = light; c.overlay = OverlayTexture.NO_OVERLAY; c.color = 0xFFFFFFFF;
        c.last = ps.last(); c.pose = c.last.pose();
        c.piv = hinge(limb, slim, dir, false);
        c.dir = dir; c.bend = bend; c.jy = c.piv.y;
        c.vc = buffers.getBuffer(RenderType.entityCutoutNoCull(skin.texture()));
        cube(c, box(limb, slim, false), 0f);
        PlayerModelPart sleeve = left ? PlayerModelPart.LEFT_SLEEVE : PlayerModelPart.RIGHT_SLEEVE;
        // The sleeve box is grown by 0.25 px on every side so it sits just outside the arm.
        if (p.isModelPartShown(sleeve)) cube(c, box(limb, slim, true), 0.25f);
    }

    /** Rotate the stack about an arm's elbow hinge by {@code bend}. */
    public static void armJoint(PoseStack ps, boolean left, boolean slim, float bend, float dir) {
        // Below 1e-4 rad the stack is left untouched.
        if (Math.abs(bend) < 1e-4f) return;
        Vector3f piv = hinge(left ? L_ARM : R_ARM, slim, dir, false);
        ps.translate(piv.x / 16f, piv.y / 16f, piv.z / 16f);
        ps.mulPose(rot(dir, bend));
        ps.translate(-piv.x / 16f, -piv.y / 16f, -piv.z / 16f);
    }

    // --- the layer --------------------------------------------------------

    /** Draws each limb hidden by {@link #hideBent} bent, with its overlay if that was visible. */
    public static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        public Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer p,
                           float ws, float wsa, float pt, float age, float yaw, float pitch) {
            PlayerModel<AbstractClientPlayer> m = getParentModel();
            State s = LimbJoints.STATES.get(m);
            if (s == null || !s.any) return;
            PlayerSkin skin = p.getSkin();
            boolean slim = skin.model() == PlayerSkin.Model.SLIM;
            Ctx c = new Ctx();
            // Overlay coords come from the entity, like the rest of its body, so the bent limbs
            // take the same overlay tint.
            c.light = light; c.overlay = LivingEntityRenderer.getOverlayCoords(p, 0f); c.color = 0xFFFFFFFF;
            for (int i = 0; i < 4; i++) {
                // Only limbs hideBent() hid are drawn here, each under its own part transform. The
                // overlay box is added only if its twin was visible before hiding.
                if (!s.hidden[i]) continue;
                ModelPart part = LimbJoints.part(m, i);
                ps.pushPose();
                part.translateAndRotate(ps);
                c.last = ps.last(); c.pose = c.last.pose();
                c.piv = LimbJoints.hinge(i, slim, s.dir[i], false);
                c.dir = s.dir[i]; c.bend = s.bend[i]; c.jy = c.piv.y;
                c.vc = buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(p)));
                LimbJoints.cube(c, LimbJoints.box(i, slim, false), 0f);
                if (s.overlay[i]) LimbJoints.cube(c, LimbJoints.box(i, slim, true), 0.25f);
                ps.popPose();
            }
        }

    }
}
