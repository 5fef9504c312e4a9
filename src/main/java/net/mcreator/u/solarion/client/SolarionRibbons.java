package net.mcreator.u.solarion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.u.fx.client.FlightFirstPersonArms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Four simulated ribbon chains attached to a humanoid model: two headband tails
 * and two sash tails. The chains are simulated per client tick in the body frame
 * and drawn as two-sided Catmull-Rom strips.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class SolarionRibbons {

    private static final int CHAINS = 4;
    // 0-1 headband tails (navy), 2-3 sash tails (red).
    private static final int[] SEGS  = {7, 6, 9, 8};
    private static final float SEG   = 1.0f;       // per-segment rest length
    private static final float[] WIDTH = {1.15f, 1.15f, 1.6f, 1.6f};         // ribbon width per chain
    private static final float THICK = 0.06f;      // offset of the two faces along the normal

    // Per-chain tuning: displacement retention, wind response, wave frequency and phase.
    private static final float[] RETAIN_C = {0.6f, 0.67f, 0.6f, 0.67f};
    private static final float[] WIND_C   = {1.0f, 0.78f, 1.0f, 0.8f};
    private static final float[] FREQ_C   = {1.0f, 1.43f, 1.0f, 1.31f};
    private static final float[] PHASE_C  = {0.0f, 2.4f, 0.9f, 3.6f};
    // Sideways spread of the two chains of a pair.
    private static final float SPLAY = 0.09f;
    private static final float MIN_GAP   = 1.0f;   // minimum distance between paired points
    private static final float GRAVITY   = 1.25f;
    // Wind is the negated, smoothed entity velocity scaled by this factor.
    private static final float WIND_K    = 0.42f;
    // Cap on the wind strength.
    private static final float WIND_MAX = 13.75f;
    private static final float LIFT      = 0.3f;   // z push per unit of wind
    private static final float RETAIN    = 0.6f;
    private static final float ROT_INERTIA = 0.6f;
    private static final float VEL_SMOOTH  = 0.35f;  // velocity smoothing factor per tick
    private static final float MAX_BEND    = (float) Math.toRadians(32); // bend cap between segments
    private static final float ROOT_BEND   = (float) Math.toRadians(75); // bend cap of the first segment against rootDir
    private static final float BACK_Z  =  2.6f;    // head ribbons are kept behind this plane
    private static final float FRONT_Z = -2.6f;    // sash ribbons are kept in front of this plane
    // Simulation state per entity id.
    private static final Map<Integer, SolarionRibbons> ALL = new HashMap<>();

    static SolarionRibbons get(Entity e) {
        // Keyed by entity id; the seed comes from the UUID, so the phase stays the same for the
        // same entity.
        return ALL.computeIfAbsent(e.getId(),
                id -> new SolarionRibbons(e.getUUID().getLeastSignificantBits()));
    }

    private final Vector3f[][] p = new Vector3f[CHAINS][];
    private final Vector3f[][] prev = new Vector3f[CHAINS][];
    private final Vector3f[][] disp = new Vector3f[CHAINS][]; // last tick's displacement per point
    private final boolean[] on = new boolean[CHAINS];         // chain currently shown
    private final boolean[] fresh = new boolean[CHAINS];      // chain must be re-hung before use
    private final Vector3f[] root = new Vector3f[CHAINS];
    private final Vector3f[] rootDir = new Vector3f[CHAINS];  // rest direction of the first segment
    // Body rotation from the last world-pass render; the simulation runs in this body frame.
    private final Matrix3f rot = new Matrix3f();
    private Matrix3f rotLastTick;
    private boolean hasRot;
    private final Vector3f velSmooth = new Vector3f();      // body-frame velocity, smoothed per tick
    private float waveSpeed;                                 // smoothed wind strength, drives the drawn wave
    private int age;
    private final float phase;                               // per-entity phase offset from the UUID
    long lastSeenNanos = System.nanoTime(); // last render time; unseen instances are dropped after 10 s

    // Limb transforms relative to the body: translation, Euler deltas, then the
    // 3x3 rotation (see captureLimb).
    private static final int LIMB = 15;
    private final float[] head = limb(0, 0, 0);
    private final float[] frameHead = limb(0, 0, 0);
    private final float[][] legs = { limb(-1.9f, 12, 0), limb(1.9f, 12, 0) }; // right leg, left leg

    private static final int SUB = 2;

    private SolarionRibbons(long seed) {
        // The low 10 bits of the UUID spread the phase over 0..2π; e.g. 512 gives about π.
        phase = ((seed & 1023L) / 1023f) * Mth.TWO_PI;
        for (int c = 0; c < CHAINS; c++) {
            int n = SEGS[c] + 1;
            p[c] = new Vector3f[n]; prev[c] = new Vector3f[n]; disp[c] = new Vector3f[n];
            for (int i = 0; i < n; i++) {
                p[c][i] = new Vector3f(); prev[c][i] = new Vector3f(); disp[c][i] = new Vector3f();
            }
            root[c] = new Vector3f();
            rootDir[c] = new Vector3f(0, 1, 0);
            fresh[c] = true;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null || net.minecraft.client.Minecraft.getInstance().isPaused()) return;
        for (var e : ALL.entrySet()) {
            Entity ent = level.getEntity(e.getKey());
            if (ent != null) e.getValue().tick(ent);
        }
        // Drop state for entities that have not been rendered for 10 seconds.
        long now = System.nanoTime();
        // tick() only runs for ids the level still holds; an unseen entity's state is dropped
        // after 10 s.
        ALL.values().removeIf(inst -> now - inst.lastSeenNanos > 10_000_000_000L);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ALL.clear(); // entity ids must not leak into the next world's chains
    }

    private void tick(Entity e) {
        age++;
        for (int c = 0; c < CHAINS; c++)
            for (int i = 0; i < p[c].length; i++) prev[c][i].set(p[c][i]);
        // prev is copied first, so a chain that isn't simulated interpolates to a standstill.
        if (!hasRot) return; // no body frame captured yet
        // World forces expressed in the body frame.
        Matrix3f toLocal = new Matrix3f(rot).transpose();
        Vector3f g = toLocal.transform(new Vector3f(0, -1, 0)).normalize(); // "down" in the body frame
        Vector3f v = toLocal.transform(new Vector3f(
                (float) (e.getX() - e.xo), (float) (e.getY() - e.yo), (float) (e.getZ() - e.zo))).mul(16f);
        // v is in model units per tick, 16 per block. Above 64 units, i.e. 4 blocks per tick, the
        // move counts as a teleport and velSmooth decays toward zero instead.
        if (v.lengthSquared() > 4096f) v.zero(); // teleport, not motion
        velSmooth.add(new Vector3f(v).sub(velSmooth).mul(VEL_SMOOTH));
        Vector3f wind = new Vector3f(velSmooth).mul(-WIND_K);
        float wl = wind.length();
        // Wind reaches the cap at a smoothed speed of 13.75 / 0.42 ≈ 32.7 units, about 2 blocks
        // per tick.
        if (wl > WIND_MAX) { wind.mul(WIND_MAX / wl); wl = WIND_MAX; }
        // waveSpeed closes 20% of the gap to the wind strength per tick; draw() reads it for the
        // wave amplitude and speed.
        waveSpeed += (wl - waveSpeed) * 0.2f;
        // Body rotation since the last tick, used to carry the chains partly along with the body.
        Matrix3f dR = rotLastTick == null ? null : new Matrix3f(toLocal).mul(rotLastTick);
        rotLastTick = new Matrix3f(rot);
        float t = age;
        Vector3f tmp = new Vector3f();
        for (int c = 0; c < CHAINS; c++) {
            if (!on[c]) continue;
            // A chain that was just re-hung gets no forces this tick.
            if (fresh[c]) { hang(c); continue; }
            p[c][0].set(root[c]);
            boolean back = c < 2;
            int n = SEGS[c];
            float ph = phase + PHASE_C[c];
            float fq = FREQ_C[c];
            // Even chains splay toward -x, odd toward +x.
            float out = (c % 2 == 0) ? -1 : 1;
            for (int i = 1; i <= n; i++) {
                float s = i / (float) n;
                Vector3f q = p[c][i];
                if (dR != null) {
                    Vector3f rel = new Vector3f(q).sub(root[c]);
                    dR.transform(rel).add(root[c]);
                    // Each point moves 60% of the way to where the turned body would leave it, so
                    // the ribbons lag behind a turn instead of turning rigidly with the body.
                    q.lerp(rel, RETAIN);
                }
                // Verlet step: retained displacement plus gravity, wind, splay and waves.
                Vector3f d = new Vector3f(disp[c][i]).mul(RETAIN_C[c]);
                d.add(tmp.set(g).mul(GRAVITY));
                // The wind weight ramps from 0.45 at the root to 1.0 at the tip.
                d.add(tmp.set(wind).mul((0.45f + 0.55f * s) * WIND_C[c]));
                d.x += out * SPLAY * GRAVITY * s;
                // Wind lifts head ribbons toward +z, behind, and sash ribbons toward -z, in front.
                d.z += (back ? LIFT : -LIFT) * wl * s;
                // Slow idle sway.
                d.x += Mth.sin(t * 0.17f * fq + ph) * 0.14f * GRAVITY * s;
                d.z += (back ? 1f : -1f) * (0.1f + 0.1f * Mth.sin(t * 0.23f * fq + ph)) * GRAVITY * s;
                // Fast flutter scaled by wind strength.
                d.x += Mth.sin(t * 1.9f * fq + i * 0.9f + ph) * 0.07f * wl * s;
                d.z += Mth.sin(t * 1.55f * fq + i * 0.7f + ph + 1.3f) * 0.04f * wl * s;
                q.add(d);
            }
        }
        constrain();
        // Displacement is taken after the constraints, so length, bend and collision corrections
        // carry into next tick's motion as Verlet velocity.
        for (int c = 0; c < CHAINS; c++)
            for (int i = 0; i < p[c].length; i++)
                disp[c][i].set(p[c][i]).sub(prev[c][i]);
    }

    private void hang(int c) {
        Vector3f d = new Vector3f(rootDir[c]).normalize();
        for (int i = 0; i < p[c].length; i++) {
            // Rest pose is a straight line along rootDir, with point i at i·SEG from the root and
            // zero displacement.
            p[c][i].set(root[c]).add(new Vector3f(d).mul(i * SEG));
            prev[c][i].set(p[c][i]);
            disp[c][i].zero();
        }
        fresh[c] = false;
    }

    private void constrain() {
        Vector3f dir = new Vector3f();
        Vector3f ref = new Vector3f();
        // Each of the three passes runs bend-limited lengths, then collisions, then plain lengths,
        // so every segment ends exactly SEG long. Points may still sit slightly inside a collider
        // afterwards.
        for (int iter = 0; iter < 3; iter++) {
            for (int c = 0; c < CHAINS; c++) {
                if (!on[c]) continue;
                length(c, dir, ref, true);
                for (int i = 1; i < p[c].length; i++) collide(c, p[c][i]);
                length(c, dir, ref, false);
            }
        }
        // Separation runs after the passes, so paired points can stray from their segment length
        // by up to MIN_GAP / 2 until the next tick.
        separate(0, 1);
        separate(2, 3);
    }

    // Pushes the points of two paired chains apart until they are at least MIN_GAP apart.
    private void separate(int first, int second) {
        if (!on[first] || !on[second]) return;
        // Paired chains have different segment counts, so only shared indices are compared; index
        // 0 is skipped because roots are pinned.
        int n = Math.min(p[first].length, p[second].length);
        Vector3f d = new Vector3f();
        for (int i = 1; i < n; i++) {
            d.set(p[second][i]).sub(p[first][i]);
            float l = d.length();
            if (l >= MIN_GAP) continue;
            // Coincident points have no direction, so they are split along x.
            if (l < 1e-4f) d.set(1, 0, 0); else d.div(l);
            // Each point takes half the shortfall: at l = 0.4 both move 0.3 and end 1.0 apart.
            float k = (MIN_GAP - l) * 0.5f;
            p[first][i].sub(d.x * k, d.y * k, d.z * k);
            p[second][i].add(d.x * k, d.y * k, d.z * k);
        }
    }

    /**
     * Restores the segment lengths from the root outward. With {@code bend}, each
     * segment is also limited to MAX_BEND off its parent segment (ROOT_BEND off
     * rootDir for the first one).
     */
    private void length(int c, Vector3f dir, Vector3f ref, boolean bend) {
        for (int i = 1; i < p[c].length; i++) {
            Vector3f a = p[c][i - 1];
            dir.set(p[c][i]).sub(a);
            // A zero-length segment takes rootDir rather than normalizing a zero vector.
            if (dir.lengthSquared() < 1e-8f) dir.set(rootDir[c]);
            dir.normalize();
            if (bend) {
                if (i >= 2) ref.set(a).sub(p[c][i - 2]).normalize();
                else ref.set(rootDir[c]).normalize();
                float l = i >= 2 ? MAX_BEND : ROOT_BEND;
                float ang = (float) Math.acos(Mth.clamp(dir.dot(ref), -1f, 1f));
                if (ang > l && ang > 1e-4f) {
                    // Slerp from the reference direction so the bend is exactly l.
                    float so = Mth.sin(ang);
                    // Slerp weights place dir exactly l off ref in the plane of the two. Example:
                    // ang = 60° and l = 32° give k ≈ 0.53.
                    float k = l / ang;
                    float w1 = Mth.sin((1 - k) * ang) / so;
                    float w2 = Mth.sin(k * ang) / so;
                    dir.set(ref.x * w1 + dir.x * w2, ref.y * w1 + dir.y * w2,
                            ref.z * w1 + dir.z * w2).normalize();
                }
            }
            // Placing the child at exactly SEG from its parent keeps the chain inextensible;
            // corrections flow from root to tip only.
            p[c][i].set(a).add(dir.mul(SEG));
        }
    }

    private void collide(int c, Vector3f q) {
        if (c < 2) {
            // head ribbons: keep out of the head box and behind the back
            pushOutBox(q, head, -4.8f, -8.8f, -4.8f, 4.8f, 0.4f, 5.0f, 1f);
            // The head box, in the head frame, is left toward +z. Within the torso span the point
            // is then clamped to BACK_Z behind the back.
            if (q.y > -0.5f && q.y < 12.5f && Math.abs(q.x) < 4.7f && q.z < BACK_Z) q.z = BACK_Z;
        } else {
            // sash ribbons: keep in front of the torso and out of the legs
            if (q.y > -0.5f && q.y < 12.4f && Math.abs(q.x) < 4.7f && q.z > FRONT_Z) q.z = FRONT_Z;
            // The leg boxes are left toward -z, in front of the legs.
            for (float[] l : legs) pushOutBox(q, l, -2.85f, -0.5f, -2.85f, 2.85f, 12.6f, 2.85f, -1f);
        }
    }

    // Moves q along z (sign of dirZ) until it leaves the part's oriented box.
    private static void pushOutBox(Vector3f q, float[] part,
            float x0, float y0, float z0, float x1, float y1, float z1, float dirZ) {
        Matrix3f R = new Matrix3f(part[6], part[7], part[8], part[9], part[10],
                part[11], part[12], part[13], part[14]);
        Matrix3f Rt = new Matrix3f(R).transpose();
        // R is a rotation, so its transpose takes body-space points into the part's local frame.
        Vector3f l = Rt.transform(new Vector3f(q).sub(part[0], part[1], part[2]));
        // Strict comparisons: a point on the box surface counts as outside.
        if (l.x <= x0 || l.x >= x1 || l.y <= y0 || l.y >= y1
                || l.z <= z0 || l.z >= z1) return;
        // d is body-space z in part coordinates, and t is the distance along it to the nearest
        // exit face, capped at 16. Example: an unrotated part with dirZ = 1, l.z = 2 and z1 = 5
        // gives t = 3.
        Vector3f d = Rt.transform(new Vector3f(0, 0, dirZ));
        float t = 16f;
        if (Math.abs(d.x) > 1e-4f) t = Math.min(t, ((d.x > 0 ? x1 : x0) - l.x) / d.x);
        if (Math.abs(d.y) > 1e-4f) t = Math.min(t, ((d.y > 0 ? y1 : y0) - l.y) / d.y);
        if (Math.abs(d.z) > 1e-4f) t = Math.min(t, ((d.z > 0 ? z1 : z0) - l.z) / d.z);
        // Only z changes; max(t, 0) keeps the push from pulling a point inward.
        q.z += dirZ * Math.max(t, 0f);
    }

    void render(HumanoidModel<?> model, PoseStack poseStack, MultiBufferSource buffers,
                ResourceLocation atlas, int light, int overlay, Entity entity, float partialTick,
                boolean headband, boolean sash) {
        // Stamped before the visibility checks, so an entity keeps its state while rendered with
        // both chains hidden.
        lastSeenNanos = System.nanoTime();
        boolean headOn = headband && (model.head.visible || FlightFirstPersonArms.headgearSelf());
        boolean sashOn = sash && model.body.visible;
        setOn(0, headOn); setOn(1, headOn);
        setOn(2, sashOn); setOn(3, sashOn);
        if (!headOn && !sashOn) return;

        poseStack.pushPose();
        model.body.translateAndRotate(poseStack);
        Matrix4f m = poseStack.last().pose();
        // frameHead is refreshed on every pass and serves the drawn roots and width axis. The
        // simulation reads head, which changes only in the world pass.
        captureLimb(frameHead, model.head, model.body);
        // Only the main world pass updates the simulation frame; shadow passes and previews keep the last one.
        if (!isShadowPass() && isWorldPass(m, entity, partialTick)) {
            Matrix3f r = new Matrix3f();
            m.get3x3(r);
            // Normalizing the columns strips scale from the pose so rot carries only orientation.
            Vector3f c0 = r.getColumn(0, new Vector3f()).normalize();
            Vector3f c1 = r.getColumn(1, new Vector3f()).normalize();
            Vector3f c2 = r.getColumn(2, new Vector3f()).normalize();
            rot.setColumn(0, c0).setColumn(1, c1).setColumn(2, c2);
            if (!hasRot) rotLastTick = null; // first captured frame: no rotation delta yet
            hasRot = true;
            System.arraycopy(frameHead, 0, head, 0, LIMB);
            captureLimb(legs[0], model.rightLeg, model.body);
            captureLimb(legs[1], model.leftLeg, model.body);
        }
        Vector3f[] frameRoot = new Vector3f[CHAINS];
        for (int c = 0; c < CHAINS; c++) {
            frameRoot[c] = new Vector3f();
            // Before any world pass, the simulation root and rest direction come from this frame's
            // head. Afterwards root and rootDir follow the head captured in the world pass.
            rootOf(c, frameHead, frameRoot[c], hasRot ? null : rootDir[c]);
            if (hasRot) rootOf(c, head, root[c], rootDir[c]);
            else root[c].set(frameRoot[c]);
        }

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(atlas));
        float time = entity.tickCount + partialTick;
        for (int c = 0; c < CHAINS; c++) {
            if (!on[c]) continue;
            // Hanging here lets a newly shown chain draw straight along rootDir on its first frame
            // instead of from stale positions.
            if (fresh[c]) hang(c);
            draw(poseStack.last(), vc, c, frameRoot[c], partialTick, time, light, overlay);
        }
        poseStack.popPose();
    }

    private void setOn(int c, boolean v) {
        // Only a hidden-to-shown change re-hangs; a chain that stays shown keeps its simulated
        // shape.
        if (v && !on[c]) fresh[c] = true; // newly shown: re-hang
        on[c] = v;
    }

    // Root point (and optionally rest direction) of a chain in body space; head
    // chains follow the given head transform.
    private static void rootOf(int c, float[] h, Vector3f out, Vector3f dirOut) {
        // Even chains sit on the -x side, matching the splay in tick().
        float side = (c % 2 == 0) ? -0.45f : 0.45f;
        if (c < 2) {
            Matrix3f R = new Matrix3f(h[6], h[7], h[8], h[9], h[10], h[11], h[12], h[13], h[14]);
            R.transform(out.set(side, -4.65f, 5.2f)).add(h[0], h[1], h[2]);
            if (dirOut != null) R.transform(dirOut.set(side * 0.3f, 1.0f, 0.6f)).normalize();
        } else {
            out.set(side * 1.2f, 10.35f, -3.05f);
            if (dirOut != null) dirOut.set(side * 0.25f, 1.0f, -0.12f).normalize();
        }
    }

    // True when the body transform lies within 4 units of the entity's position
    // relative to the camera, i.e. the main world render rather than a preview.
    private static boolean isWorldPass(Matrix4f m, Entity entity, float pt) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vector3f o = m.transformPosition(0, 0, 0, new Vector3f());
        Vec3 e = entity.getPosition(pt);
        double dx = cam.x + o.x - e.x;
        double dy = cam.y + o.y - e.y;
        double dz = cam.z + o.z - e.z;
        // In the world pass the body origin plus the camera position lands near the entity's
        // interpolated position; 16.0 is 4 squared.
        return dx * dx + dy * dy + dz * dz < 16.0;
    }

    private static boolean irisChecked;
    private static Object irisApi;
    private static Method irisShadowPass;
    private static boolean isShadowPass() {
        // The lookup runs once; any failure leaves irisApi null, and every later call returns
        // false.
        if (!irisChecked) {
            irisChecked = true;
            try { // Iris is optional, so it is looked up reflectively
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisShadowPass = api.getMethod("isRenderingShadowPass");
            } catch (Throwable ignored) { irisApi = null; }
        }
        if (irisApi == null) return false;
        try { return (Boolean) irisShadowPass.invoke(irisApi); } catch (Throwable t) { return false; }
    }

    // Catmull-Rom refinement of the chain, then a waving two-sided strip.
    private void draw(PoseStack.Pose pose, VertexConsumer vc, int c, Vector3f root0, float pt, float time,
                      int light, int overlay) {
        int n = SEGS[c];
        Vector3f[] sp = new Vector3f[n + 1];
        for (int i = 0; i <= n; i++)
            sp[i] = new Vector3f(prev[c][i]).lerp(p[c][i], pt);
        // Move the interpolated chain onto this frame's root: full shift at the
        // root, none at the tip.
        Vector3f shift = new Vector3f(root0).sub(sp[0]);
        // Example: with n = 8 the middle point (i = 4) moves half the shift and the tip none, so
        // the root follows this frame without jerking the tail.
        for (int i = 0; i <= n; i++) sp[i].add(new Vector3f(shift).mul(1f - i / (float) n));
        // Two rows per segment; the ends are extrapolated for the spline.
        int rows = n * 2;
        Vector3f[] f = new Vector3f[rows + 1];
        for (int r = 0; r <= rows; r++) {
            int i = Math.min(r / 2, n - 1);
            float t = r / 2f - i;
            Vector3f p1 = sp[i], p2 = sp[i + 1];
            // Missing neighbours are mirrored: p0 = 2·p1 − p2 at the root, p3 = 2·p2 − p1 at the
            // tip.
            Vector3f p0 = i == 0 ? new Vector3f(p1).mul(2).sub(p2) : sp[i - 1];
            Vector3f p3 = i + 2 > n ? new Vector3f(p2).mul(2).sub(p1) : sp[i + 2];
            f[r] = catmull(p0, p1, p2, p3, t);
        }
        float[] uv = c < 2 ? SolarionGearMesh.RIBBON_NAVY : SolarionGearMesh.RIBBON_RED;
        // These are 1/128 and 1/64; uv holds texel bounds u0, v0, u1, v1.
        float iw = 0.0078125f, ih = 0.015625f; // texel to UV scale
        // Wave amplitude and speed grow with the wind.
        float speedK = Mth.clamp(waveSpeed / WIND_MAX, 0f, 1f);
        float amp = 0.12f + 0.85f * speedK;
        float omega = (0.25f + 0.9f * speedK) * FREQ_C[c];
        float ph = phase + PHASE_C[c] * 1.7f;
        // Head ribbons take their width axis from the head's x axis, so the strip turns with the
        // head; sash ribbons use body x.
        Vector3f latRef = c < 2
                ? new Matrix3f(frameHead[6], frameHead[7], frameHead[8], frameHead[9], frameHead[10],
                        frameHead[11], frameHead[12], frameHead[13], frameHead[14]).transform(new Vector3f(1, 0, 0))
                : new Vector3f(1, 0, 0);

        Vector3f[] L = new Vector3f[rows + 1], R = new Vector3f[rows + 1], N = new Vector3f[rows + 1];
        float hw = WIDTH[c] * 0.5f;
        for (int r = 0; r <= rows; r++) {
            float s = r / (float) rows;
            Vector3f tan = new Vector3f(f[Math.min(r + 1, rows)]).sub(f[Math.max(r - 1, 0)]);
            if (tan.lengthSquared() < 1e-6f) tan.set(0, 1, 0); else tan.normalize();
            // Removing the tangent component keeps the width axis perpendicular to the strip; if
            // latRef runs along the tangent, z is used.
            Vector3f lat = new Vector3f(latRef).sub(new Vector3f(tan).mul(latRef.dot(tan)));
            if (lat.lengthSquared() < 1e-6f) lat.set(0, 0, 1); else lat.normalize();
            Vector3f nrm = new Vector3f(lat).cross(tan).normalize();
            // s is 0 at the root, so wave and twist vanish there and peak at the tip; the -r·0.9
            // term makes the wave travel down the ribbon.
            float w = amp * s * Mth.sin(time * omega - r * 0.9f + ph);
            float twist = amp * 0.35f * s * Mth.sin(time * omega * 0.8f - r * 0.6f + ph + 1f);
            Vector3f center = new Vector3f(f[r]).add(new Vector3f(nrm).mul(w));
            // Twist moves the two edges opposite ways along the normal, rolling the strip about
            // its centre line.
            L[r] = new Vector3f(center).sub(new Vector3f(lat).mul(hw)).add(new Vector3f(nrm).mul(twist));
            R[r] = new Vector3f(center).add(new Vector3f(lat).mul(hw)).sub(new Vector3f(nrm).mul(twist));
            N[r] = nrm;
        }
        for (int r = 0; r < rows; r++) {
            float v0 = (uv[1] + (uv[3] - uv[1]) * r / rows) * ih;
            float v1 = (uv[1] + (uv[3] - uv[1]) * (r + 1) / rows) * ih;
            float u0 = uv[0] * iw;
            float u1 = uv[2] * iw;
            // One quad per face, wound opposite ways.
            for (int side = -1; side <= 1; side += 2) {
                // vertex() uses |o| with the already signed normal, so each face sits THICK out
                // along its own normal, 0.12 apart.
                float o = THICK * side;
                Vector3f n0 = new Vector3f(N[r]).mul(side);
                Vector3f n1 = new Vector3f(N[r + 1]).mul(side);
                if (side > 0) {
                    vertex(pose, vc, L[r], n0, o, u0, v0, light, overlay);
                    vertex(pose, vc, R[r], n0, o, u1, v0, light, overlay);
                    vertex(pose, vc, R[r + 1], n1, o, u1, v1, light, overlay);
                    vertex(pose, vc, L[r + 1], n1, o, u0, v1, light, overlay);
                } else {
                    // The reverse order gives the back face the opposite winding to the front.
                    vertex(pose, vc, L[r + 1], n1, o, u0, v1, light, overlay);
                    vertex(pose, vc, R[r + 1], n1, o, u1, v1, light, overlay);
                    vertex(pose, vc, R[r], n0, o, u1, v0, light, overlay);
                    vertex(pose, vc, L[r], n0, o, u0, v0, light, overlay);
                }
            }
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, Vector3f p, Vector3f n, float off, float u, float v, int light, int overlay) {
        float k = Math.abs(off);
        // Division by 16 converts model units to the block units of the pose.
        float x = (p.x + n.x * k) / 16f, y = (p.y + n.y * k) / 16f, z = (p.z + n.z * k) / 16f;
        vc.addVertex(pose, x, y, z).setColor(-1).setUv(u, v)
                .setOverlay(overlay).setLight(light).setNormal(pose, n.x, n.y, n.z);
    }

    // Catmull-Rom position.
    private static Vector3f catmull(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, float t) {
        float t2 = t * t, t3 = t2 * t;
        return new Vector3f(
                0.5f * (2 * p1.x + (-p0.x + p2.x) * t + (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2 + (-p0.x + 3 * p1.x - 3 * p2.x + p3.x) * t3),
                0.5f * (2 * p1.y + (-p0.y + p2.y) * t + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2 + (-p0.y + 3 * p1.y - 3 * p2.y + p3.y) * t3),
                0.5f * (2 * p1.z + (-p0.z + p2.z) * t + (2 * p0.z - 5 * p1.z + 4 * p2.z - p3.z) * t2 + (-p0.z + 3 * p1.z - 3 * p2.z + p3.z) * t3));
    }

    // Identity limb transform at the given offset.
    private static float[] limb(float x, float y, float z) {
        return new float[] {x, y, z, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    // Stores the part's transform relative to the body: offset, Euler deltas and rotation matrix.
    private static void captureLimb(float[] out, ModelPart part, ModelPart body) {
        // The Z-Y-X order matches ModelPart's own rotation; the transpose undoes the body
        // rotation.
        Matrix3f rbT = new Matrix3f().rotationZYX(body.zRot, body.yRot, body.xRot).transpose();
        Vector3f d = rbT.transform(new Vector3f(part.x - body.x, part.y - body.y, part.z - body.z));
        Matrix3f rel = new Matrix3f(rbT).mul(new Matrix3f().rotationZYX(part.zRot, part.yRot, part.xRot));
        out[0] = d.x; out[1] = d.y; out[2] = d.z;
        out[3] = part.xRot - body.xRot; out[4] = part.yRot - body.yRot; out[5] = part.zRot - body.zRot;
        // Stored in JOML constructor argument order, so new Matrix3f(part[6..14]) rebuilds rel.
        out[6] = rel.m00(); out[7] = rel.m01(); out[8] = rel.m02();
        out[9] = rel.m10(); out[10] = rel.m11(); out[11] = rel.m12();
        out[12] = rel.m20(); out[13] = rel.m21(); out[14] = rel.m22();
    }

}
