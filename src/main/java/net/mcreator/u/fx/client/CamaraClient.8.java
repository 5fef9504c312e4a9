package net.mcreator.u.fx.client;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.common.EventBusSubscriber;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraClient {

    /**
     * Ability pose player id to {@code (kind, duration ticks, start game tick)}.
     */
    private static final Map<Integer, Pose> POSES = new HashMap<>();

    /** Player id to the point the hook/hammer arm aims at, when known. */
    static final Map<Integer, Vec3> HOOK_AIM = new HashMap<>();

    /**
     * kind selects the case in apply(). dur is in ticks, with 999 or more meaning held. start is
     * the game tick the pose began.
     */
    record Pose(int kind, int dur, long start) {
    }

    /**
     * Poses the camara model for the current tick: flight pose first, then the ability pose
     * blended over it.
     */
    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        // flight pose FIRST: it positions every limb;
        // ability poses only override the limbs they target.
        CamaraWingFlight.pose(m, player, pt);
        Pose ps = POSES.get(player.getId());
        if (ps == null || player.level() == null) {
            return;
        }
        // time within the pose, blend in over 2.5 ticks and out over the last 4
        float a = player.level().getGameTime() - ps.start + FxClock.pt(pt);
        boolean held = ps.dur >= 999; // held poses never expire on their own
        // Removal trails the end of the fade-out window by one tick.
        if (!held && a > ps.dur + 1) {
            POSES.remove(player.getId());
            return;
        }
        // Worked: a pose with dur 20 fades in from a = 0 to 2.5 and out from a = 16 to 20, and its
        // entry is removed once a passes 21. Held poses skip the fade-out factor.
        float w = CamaraRig.sm(a / 2.5f) * (held ? 1f : 1f - CamaraRig.sm((a - (ps.dur - 4)) / 4f));
        // A negligible weight leaves the flight pose untouched.
        if (w <= 0.001f) {
            return;
        }
        // Held poses pin f to 0, so kinds 6 and 12, which run on f, stay at their starting frame
        // while held.
        float f = held ? 0f : CamaraRig.clamp01(a / ps.dur); // 0-1 over the pose, used by timed maneuvers

        HeroRig.on(m, w);
        boolean self = FlightFirstPersonArms.drawingSelf();
        ModelPart R = m.rightArm;
        ModelPart Lf = m.leftArm;
        // Limb indices for HeroRig: 0 is the right arm and 1 the left. The knee calls pair 2 with
        // the right leg and 3 with the left.
        int RA = 0;
        int LA = 1;
        Vector3f lk = look(m);
        float low = self ? 0.12f : 0f; // lower framing: aim bias downward in first person
        switch (ps.kind) {
            case 17: // mirror of 1 on the left arm
            case 1: {
                boolean r = ps.kind == 1;
                float sd = r ? 1 : -1; // under-slash: main arm sweeps up-front, off arm counter-balances
                // The argument runs from 0 to 1 between a = 4 and 6.5.
                float thr = CamaraRig.sm((a - 5 + 1f) / 2.5f);
                ModelPart arm = r ? R : Lf;
                ModelPart off = r ? Lf : R;
                int al = r ? RA : LA;
                int ol = r ? LA : RA;
                aim(arm, w, mix(dir(r, .35f, -.8f, .5f), new Vector3f(lk.x - sd * .06f, lk.y + .35f + low, lk.z), thr));
                HeroRig.elbow(m, al, w, Mth.lerp(thr, 1.35f, 0.05f));
                HeroRig.stiff(m, al, w * thr, 1.8f);
                aim(off, w, mix(dir(!r, .25f, .2f, -.9f), dir(!r, .3f, .55f, .6f), thr));
                HeroRig.elbow(m, ol, w, Mth.lerp(thr, 0.3f, 0.7f));
                twist(m, w, sd * Mth.lerp(thr, .40f, -.32f));
                HeroRig.hipLean(m, w * Mth.lerp(thr, -.10f, .30f));
                break;
            }
            // punch: fists balled at the guard, held level
            case 2: {
                float sh = 0.025f * Mth.sin(a * 2.3f);
                aim(R, w, dir(true, .32f, 0.08f + low + sh, -1f));
                aim(Lf, w, dir(false, .32f, 0.08f + low - sh, -1f));
                HeroRig.elbowIn(m, RA, w, 0.95f, 0.55f);
                HeroRig.elbowIn(m, LA, w, 0.95f, 0.55f);
                HeroRig.hipLean(m, w * .14f);
                break;
            }
            // stance momentum / windup
            case 3: {
                float k = CamaraRig.sm(a / 2f);
                aim(R, w, dir(true, Mth.lerp(k, .32f, .10f), 0.05f + low, -1f));
                aim(Lf, w, dir(false, Mth.lerp(k, .32f, .10f), 0.05f + low, -1f));
                HeroRig.elbowIn(m, RA, w, Mth.lerp(k, 0.95f, 0f), 0.50f);
                HeroRig.elbowIn(m, LA, w, Mth.lerp(k, 0.95f, 0f), 0.50f);
                HeroRig.stiffAll(m, w * k, 1.8f);
                HeroRig.hipLean(m, w * Mth.lerp(k, .12f, .38f));
                break;
            }
            // shockwave: palm outward, back arm cocks, twist
            case 4: {
                // The argument runs from 0 to 1 between a = 9 and 11.5.
                float k = CamaraRig.sm((a - 10 + 1f) / 2.5f);
                aim(R, w, mix(dir(true, .30f, -.85f, .45f), new Vector3f(lk.x - .05f, lk.y + .20f + low, lk.z), k));
                HeroRig.elbow(m, RA, w, Mth.lerp(k, 1.95f, 0.05f));
                HeroRig.stiff(m, RA, w * k, 1.9f);
                aim(Lf, w, mix(new Vector3f(lk.x + .12f, lk.y + low, lk.z), dir(false, .30f, .6f, .6f), k));
                HeroRig.elbow(m, LA, w, Mth.lerp(k, 0.08f, 0.8f));
                twist(m, w, Mth.lerp(k, .50f, -.42f));
                HeroRig.hipLean(m, w * Mth.lerp(k, -.14f, .32f));
                break;
            }
            // both arms sweep up from low, head tips
            case 5: {
                float k = CamaraRig.sm((a - 2f) / 3f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .45f, -.85f, .05f), dir(r, .55f, .78f, -.3f), k));
                    HeroRig.elbow(m, r ? RA : LA, w, Mth.lerp(k, 0.4f, 0.1f));
                    HeroRig.stiff(m, r ? RA : LA, w * k, 1.8f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, -.12f, .36f));
                m.head.xRot = Mth.lerp(w * k, m.head.xRot, m.head.xRot + .25f);
                break;
            }
            // gravity fall: arms rise over the first part of the pose
            case 6: {
                // The argument reaches 1 at 35% of the pose duration.
                float k = CamaraRig.sm(f / 0.35f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .12f, 0.05f + low, -1f), dir(r, .18f, .75f, .55f), k));
                    HeroRig.elbowIn(m, r ? RA : LA, w, Mth.lerp(k, 0.10f, 2.05f), 0.25f);
                    HeroRig.stiff(m, r ? RA : LA, w * k, 1.6f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, .22f, -.24f));
                break;
            }
            // tri-lock: both arms held out with a repeating recoil kick
            case 7: {
                // a % 3 / 3 runs from 0 to 1 each period, so the sine rises and falls back to 0
                // with no jump at the wrap. The kick peaks at 0.06 at a = 1.5, 4.5 and so on.
                float rec = Mth.sin(a % 3f / 3f * Mth.PI) * 0.06f; // recoil kick every 3 ticks
                aim(R, w, dir(true, .75f, 0.55f - rec, .35f));
                aim(Lf, w, dir(false, .75f, 0.55f - rec, .35f));
                HeroRig.elbows(m, w, 0.25f, 0.25f);
                HeroRig.hipLean(m, w * (-.12f - rec));
                break;
            }
            // rapiers: main arm extends wide, twist opens the stance
            case 8:    // right rapier (mirror of 9)
            case 9: {  // left rapier
                boolean r = ps.kind == 8;
                float s = r ? 1 : -1;  // torso twist direction, per hand
                float k = CamaraRig.sm((a - 1f) / 5f);
                aim(r ? R : Lf, w, mix(dir(r, -.70f, 0.05f + low, -.72f), dir(r, .95f, .1f, .3f), k));
                HeroRig.elbow(m, r ? RA : LA, w, Mth.lerp(k, 0.85f, 0.08f));
                HeroRig.stiff(m, r ? RA : LA, w * k, 1.8f);
                aim(r ? Lf : R, w, dir(!r, .22f, .8f, .45f)); // off-hand: guard tucked
                HeroRig.elbowIn(m, r ? LA : RA, w, 1.2f, 0.30f);
                twist(m, w, s * Mth.lerp(k, -.50f, .45f));
                HeroRig.hipLean(m, w * .12f);
                break;
            }
            // crossguard: arms cross
            case 10: {
                float k = CamaraRig.sm((a - 2f) / 3.5f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .12f, -.95f, .28f), dir(r, .10f, .55f + low, -.8f), k));
                    HeroRig.elbowIn(m, r ? RA : LA, w, Mth.lerp(k, 1.05f, 0.15f), 0.35f);
                    HeroRig.stiff(m, r ? RA : LA, w * k, 1.9f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, -.18f, .45f));
                break;
            }
            // uppercut: fists held low while shaking, then driven up
            case 11: {
                float strike = 30; // tick at which the fists drive up
                // The argument runs from 0 to 1 between a = 29 and 31.5, so the drive only shows
                // on poses lasting past about 32 ticks. The shake below fades out as k rises.
                float k = CamaraRig.sm((a - strike + 1f) / 2.5f);
                float sh = 0.03f * Mth.sin(a * 3.1f) * (1f - k);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w,
                            mix(dir(r, .50f + sh, -.86f, .08f), dir(r, .25f, .62f + low, -.75f), k));
                    HeroRig.elbow(m, r ? RA : LA, w, Mth.lerp(k, 0.30f, 0.05f));
                    HeroRig.stiff(m, r ? RA : LA, w * k, 1.9f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, -.18f, .42f));
                // The head is held at -0.35 pitch while k is low and returns to its own pitch as k
                // reaches 1.
                m.head.xRot = Mth.lerp(w * (1f - k), m.head.xRot, -.35f);
                break;
            }
            // d-fang: arms sweep low, torso leaning
            case 12: {
                float k = CamaraRig.sm(f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .30f, .80f, -.50f), dir(r, .50f, -.86f, .08f), k));
                    HeroRig.elbow(m, r ? RA : LA, w, 0.35f * (1f - k) + 0.12f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, .15f, -.20f));
                m.head.xRot = Mth.lerp(w * k, m.head.xRot, -.45f);
                break;
            }
            // c-fang: both arms raised, then swept out
            case 13: {
                float k = CamaraRig.sm((a - 8f) / 3f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, -.35f, .55f, -.75f), dir(r, .88f, .25f, .45f), k));
                    HeroRig.elbowIn(m, r ? RA : LA, w, Mth.lerp(k, 1.60f, 0.15f), Mth.lerp(k, 0.80f, 0.00f));
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, .32f, -.22f));
                // Head pitch blends by w alone, moving from .35 to -.30 as k goes from 0 to 1.
                m.head.xRot = Mth.lerp(w, m.head.xRot, Mth.lerp(k, .35f, -.30f));
                break;
            }
            // half-lock hold + smash
            case 14:
            case 15:
            case 20:
            case 21:
            case 22:
            case 23: {
                int k0 = ps.kind;
                // Variant table: 14 right, 15 right with windup, 20 left, 21 right overhead, 22
                // left overhead, 23 left with windup.
                boolean r = k0 == 14 || k0 == 15 || k0 == 21; // right-arm variants
                boolean oh = k0 == 21 || k0 == 22; // overhead variants
                float sd = r ? 1 : -1;  // mirror: opposite torso twist, hammer arm, counterpoint side
                ModelPart arm = r ? R : Lf;
                ModelPart off = r ? Lf : R;
                int al = r ? RA : LA;
                int ol = r ? LA : RA;
                // toward the HOOK_AIM point when known, otherwise along the head look
                net.minecraft.world.phys.Vec3 an = HOOK_AIM.get(player.getId());
                Vector3f to = lk;
                if (an != null) {
                    // Body yaw is interpolated by the partial tick and turned from degrees to
                    // radians, so the target is measured against the rendered body rather than the
                    // head.
                    float yb = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot) * (float) (Math.PI / 180);
                    // The aim origin sits 0.25 blocks below the eye.
                    net.minecraft.world.phys.Vec3 d = an.subtract(player.getEyePosition(pt).add(0, -0.25, 0)).normalize();
                    // fwd and right project the world direction onto the body's facing (-sin yb,
                    // 0, cos yb) and its right side (-cos yb, 0, -sin yb). At yaw 0 the body faces
                    // +Z and its right is -X.
                    double fwd = -d.x * Mth.sin(yb) + d.z * Mth.cos(yb);
                    double right = -d.x * Mth.cos(yb) - d.z * Mth.sin(yb);
                    // arm pattern aims at -Z=forward, +X=screen-left, +Y=up
                    to = new Vector3f((float) -right, (float) -d.y + low, (float) -fwd);
                }
                float y = k0 != 15 && k0 != 23 ? 0f : CamaraRig.sm(a / 3f); // windup on 15 and 23
                // overhead variants: the hammer rides overhead, then commits toward the target
                float cast = oh ? CamaraRig.sm((a - 1f) / 2.5f) : 1f;
                // blend the aim toward straight down by the swing tilt weight
                float tw = swingTiltWeight(player, pt);
                if (tw > 0) {
                    // The straight-down target is mirrored on x by sd, and normalize keeps the
                    // blended direction at unit length.
                    to = new Vector3f(to).lerp(new Vector3f(-sd * .12f, -1f, -.08f), tw).normalize();
                }
                // hammer overhead during windup, then down at the target
                Vector3f aimTo = mix(dir(r, .25f, -.85f, .45f), to, cast);
                aim(arm, w, mix(aimTo, dir(r, .20f, .78f, .5f), y));
                // The elbow is 1.5 while the hammer is overhead and 0.04 once cast completes. On
                // 15 and 23 the windup pulls it toward 2.1.
                HeroRig.elbow(m, al, w, Mth.lerp(y, Mth.lerp(cast, 1.5f, 0.04f), 2.1f));
                HeroRig.stiff(m, al, w, 1.7f);
                // counterpoint arm: low guard, or swung from beside the target on the overhead variants
                aim(off, w, oh ? mix(new Vector3f(to).add(sd * .25f, .15f, 0f), dir(!r, .30f, .6f, .55f), cast) : dir(!r, .30f, .6f, .55f));
                HeroRig.elbow(m, ol, w, oh ? Mth.lerp(cast, 0.20f, 0.55f) : 0.55f);
                twist(m, w, sd * Mth.lerp(y, oh ? Mth.lerp(cast, .45f, -.25f) : -.20f, .42f));
                HeroRig.hipLean(m, w * Mth.lerp(y, oh ? Mth.lerp(cast, -.12f, .15f) : .10f, -.16f));
                break;
            }
            // gravitic shackles: arms sweep from low to up and back, legs brace
            case 16: {
                // Same window as drop(), a = 5 to 8, so the body lowers in step with the arm sweep
                // and the leg brace.
                float k = CamaraRig.sm((a - 5f) / 3f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .35f, -.90f, .15f), dir(r, .28f, .90f, -.35f), k));
                    HeroRig.elbow(m, r ? RA : LA, w, Mth.lerp(k, 0.50f, 0.20f));
                    HeroRig.stiff(m, r ? RA : LA, w * k, 1.8f);
                }
                // Legs take the pose only as the sweep completes, since they are weighted by w * k
                // rather than w.
                float kn = w * k;
                set(m.rightLeg, kn, .15f, 0f, .05f);
                HeroRig.knee(m, 2, kn, 1.4f);
                set(m.leftLeg, kn, -1.15f, 0f, -.10f);
                HeroRig.knee(m, 3, kn, 1.3f);
                HeroRig.hipLean(m, w * Mth.lerp(k, -.15f, .50f));
                break;
            }
            // dagger throw: both arms whip from up to forward-low
            case 18: {
                float thr = CamaraRig.sm((a - 5 + 1f) / 2.5f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .30f, .85f, .35f), dir(r, .32f, -.70f + low, -.62f), thr));
                    HeroRig.elbow(m, r ? RA : LA, w, Mth.lerp(thr, 1.0f, 0.15f));
                    HeroRig.stiff(m, r ? RA : LA, w * thr, 1.8f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(thr, .30f, -.16f));
                m.head.xRot = Mth.lerp(w * thr, m.head.xRot, m.head.xRot - .25f);
                break;
            }
            // chrono dash: step-through pose
            case 19: {
                float thr = CamaraRig.sm((a - 5 + 1f) / 2f);
                // right leg raised for the wind-up, then set down as the step lands
                set(m.rightLeg, w, Mth.lerp(thr, -1.2f, 0.05f), 0f, .06f);
                HeroRig.knee(m, 2, w, Mth.lerp(thr, 1.45f, 0.15f));
                HeroRig.knee(m, 3, w, Mth.lerp(thr, 0.15f, 0.45f));
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .45f, .55f, -.40f), dir(r, .62f, .72f, .12f), thr));
                    HeroRig.elbowIn(m, r ? RA : LA, w, Mth.lerp(thr, 1.3f, 0.5f), 0.2f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(thr, -.08f, .30f));
                break;
            }
            default:
                break;
        }
    }

    /** Body drop for the shackles pose (kind 16), faded in and out with the pose. */
    static float drop(Player player, float pt) {
        Pose ps = POSES.get(player.getId());
        if (ps != null && ps.kind == 16 && player.level() != null) {
            // Same fade-in window as case 16 and the same 4-tick fade-out as apply(). The peak
            // drop is 0.28.
            float a = player.level().getGameTime() - ps.start + pt;
            return CamaraRig.sm((a - 5f) / 3f) * (1f - CamaraRig.sm((a - (ps.dur - 4)) / 4f)) * 0.28f;
        }
        return 0f;
    }

    /** Blends a part's rotation toward {@code (x, y, z)} by {@code w}. */
    private static void set(ModelPart p, float w, float x, float y, float z) {
        p.xRot = Mth.lerp(w, p.xRot, x);
        p.yRot = Mth.lerp(w, p.yRot, y);
        p.zRot = Mth.lerp(w, p.zRot, z);
    }

    // first-person arm reference points
    private static final Vector3f FP_PIVOT = new Vector3f(0.36f, -0.55f, -0.22f);
    private static final Vector3f FP_REST = new Vector3f(0.44f, -1.1f, -0.2f);
    private static final Vector3f FP_REST_DIR = new Vector3f(0.05f, -1.0f, -0.35f);

    /**
     * Aims a limb at a model-space direction via its XYZ Euler angles, weighted by {@code w};
     * roll is blended back to zero.
     */
    private static void aim(ModelPart part, float w, Vector3f d0) {
        float dx = d0.x, dy = d0.y, dz = d0.z;

        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero direction leaves the part as it is rather than dividing by zero.
        if (len < 1e-5f) {
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;

        // pitch from the vertical component, yaw from the horizontal one
        float s = Mth.sqrt(Math.max(0f, 1f - dy * dy));
        float sx = dz > 0 ? s : -s; // preserve the arm's bend side when it aims at/through the camera
        float x = sx >= 0 ? (float) Math.acos(Mth.clamp(dy, -1f, 1f))
                : -(float) Math.acos(Mth.clamp(dy, -1f, 1f));
        // With s near zero the direction is vertical and yaw has no meaning, so it is pinned to 0
        // instead of dividing by a near-zero sx. Dividing both atan2 arguments by sx shifts the
        // yaw by π whenever the pitch sign was flipped, so the pair still points the same way.
        float y = s < 1e-3f ? 0f : (float) Mth.atan2(dx / sx, dz / sx);
        part.xRot = Mth.lerp(w, part.xRot, x);
        part.yRot = Mth.lerp(w, part.yRot, y);
        part.zRot = Mth.lerp(w, part.zRot, 0f);
    }

    /** The model's own head look direction in model space, from the head's yaw and pitch. */
    private static Vector3f look(HumanoidModel<?> m) {
        float yr = m.head.yRot;
        float pp = m.head.xRot;
        // Yaw 0 and pitch 0 give (0, 0, -1), the forward axis that aim() maps to xRot -π/2.
        return new Vector3f(-Mth.sin(yr) * Mth.cos(pp), Mth.sin(pp), -Mth.cos(yr) * Mth.cos(pp));
    }

    /** Right-facing -> model-space direction. */
    private static Vector3f dir(boolean rightArm, float x, float y, float z) {
        // Negating x for the right arm lets one pattern drive both sides: dir(true, .3, y, z)
        // gives x -0.3 and dir(false, .3, y, z) gives +0.3.
        return new Vector3f(rightArm ? -x : x, y, z);
    }

    private static Vector3f mix(Vector3f a, Vector3f b, float k) {
        // Copies a, so neither input is changed. The result is not unit length, which is fine
        // because aim() normalizes.
        return new Vector3f(a).lerp(b, k);
    }

    /** Torso twist with the arms following, weighted by {@code w}. */
    private static void twist(HumanoidModel<?> m, float w, float a) {
        m.body.yRot = Mth.lerp(w, m.body.yRot, a);
        float b = m.body.yRot;
        // Arm pivots sit on a radius-5 circle around the body so they follow the twist. At yaw 0
        // the right arm is at x -5 and the left at x 5. This reads the blended body.yRot, so it
        // must run after that is set.
        m.rightArm.z = Mth.sin(b) * 5f;
        m.rightArm.x = -Mth.cos(b) * 5f;
        m.leftArm.z = -Mth.sin(b) * 5f;
        m.leftArm.x = Mth.cos(b) * 5f;
    }
}
