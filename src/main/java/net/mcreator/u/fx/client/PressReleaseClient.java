package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.u.client.cloth.CapeCloth;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.procedures.CollarProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * Press Release punch, client side. The caster's model is blended from rest
 * through a cocked wind-up into the strike and a held follow-through,
 * weighted by a timed envelope. A hit shakes the camera, kicks the FOV and
 * pitch for the caster, plays the impact or wind effects, and sends a struck
 * target into a tumble that ends upright once it lands.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class PressReleaseClient {
    /**
     * Fade-out length in ticks after the follow-through.
     */
    private static final float FADE = 9.0F;

    private PressReleaseClient() {}

    // ---- Packet entries -------------------------------------------

    private static final class S {
        /**
         * Ticks since start.
         */
        int age;
        int windup;
        boolean air;
        float hit;          // impact punch weight for arm jitter
    }

    /**
     * Keyed by caster id. A new start replaces any running punch.
     */
    private static final Map<Integer, S> STATES = new HashMap<>();

    public static void onStart(int id, int code) {
        S s = new S();
        // The code packs the wind-up length in its last two digits and the air flag as 100 or
        // more. Code 108 is an 8-tick air shot, and 0 is clamped to a 1-tick wind-up.
        s.windup = Math.max(1, code % 100);
        s.air = code >= 100;
        STATES.put(id, s);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getId() == id) {
            FlightClient.kickFov(-0.03f);
        }
        CapeCloth.impulse(id, 0.0f, 0.2f, -0.4f, 4.0f);
    }

    public static void onHit(int id, Vec3 at, Vec3 dir, int targetId) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        S s = STATES.get(id);
        // Only hits within 3 ticks of the planned firing frame snap the pose. Others keep their
        // own timing.
        if (s != null && Math.abs(s.age - s.windup) <= 3) {
            s.age = s.windup;   // snap to the firing frame the instant it lands
        }
        if (s != null) {
            // A negative targetId means a whiff, which still gives a smaller arm jitter.
            s.hit = targetId >= 0 ? 1.0f : 0.4f;
        }
        // Runs before the level check, so the cape reacts even without a level.
        CapeCloth.impulse(id, 0.0f, 0.8f, 0.3f, 10.0f);
        if (level == null)
            return;
        Entity caster = level.getEntity(id);
        // Full shake for the caster; a lighter one for nearby players
        // when a target was struck.
        if (mc.player != null) {
            if (mc.player.getId() == id) {
                FlightClient.shake(targetId >= 0 ? 1.5f : 0.5f, 6);
                FlightClient.kickFov(targetId >= 0 ? 0.07f : 0.03f);
                FlightClient.pitchKick(targetId >= 0 ? 2.2f : 0.8f);
                if (targetId >= 0) {
                    ImpactAberration.hit(0.3f);
                }
            } else if (mc.player.position().distanceTo(at) < 12 && targetId >= 0) {
                FlightClient.shake(0.6f, 4);
            }
        }
        // Tumble the struck target around an axis across the caster's facing.
        if (targetId >= 0 && caster != null) {
            // Yaw turned into the horizontal facing vector (-sin, cos). The axis below is
            // perpendicular to it.
            float yr = caster.getYRot() * Mth.DEG_TO_RAD;
            float fx = -Mth.sin(yr);
            float fz = Mth.cos(yr);
            Tumble t = new Tumble();
            t.axis = new Vector3f(-fz, 0, fx);      // spin across the facing line
            // Starting spin is 26 to 34 degrees per tick. Hitting the same target again restarts
            // its tumble.
            t.speed = 26.0f + level.random.nextFloat() * 8.0f;
            TUMBLES.put(targetId, t);
        }
        if (!Fx.ready())
            return;
        Vec3 up = new Vec3(0, 1, 0);
        if (targetId >= 0) {
            FxRecipes.impact(level, at.x, at.y, at.z, 0, 1, 0, 1.2f);
            FxRecipes.shockRing(level, at.x, at.y + 0.3, at.z, up, 0.3f, 2.2f, 9, 0.5f, 1);
        } else {
            FxRecipes.windBurst(level, at.x, at.y, at.z, 0.6f);
            FxRecipes.shockRing(level, at.x, at.y + 0.4, at.z, up, 0.2f, 1.3f, 7, 0.35f, 0);
        }
        if (caster != null && caster.onGround()) {
            FxRecipes.groundImpact(level, caster.getX(), caster.getY(), caster.getZ(), 0.7f);
            FxRecipes.shockRing(level, caster.getX(), caster.getY() + 0.05, caster.getZ(), up,
                    0.3f, 1.8f, 8, 0.3f, 0);
        }
    }

    /** Landing hook for a tumbling target: finish the spin upright and
     *  shake nearby cameras, scaled by distance. */
    public static void onLand(int targetId, Vec3 at, float k) {
        // Landing only starts the finish. The spin still runs on to the next full turn in the
        // tick.
        Tumble t = TUMBLES.get(targetId);
        if (t != null) {
            end(t);
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            double d = mc.player.position().distanceTo(at);
            // Shake falls off quadratically and ends at 20 blocks. At 10 blocks f = 0.5, so the
            // strength is 0.55 k.
            float f = (float) Mth.clamp(1.0 - d / 20.0, 0, 1);
            if (f > 0) {
                FlightClient.shake(2.2f * k * f * f, 7);
            }
        }
    }

    // ---- Tick + blend -----------------------------------------------

    private static final int CH = 11;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (FxClock.frozen())
            return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            STATES.clear();
            TUMBLES.clear();
            return;
        }
        if (mc.isPaused())
            return;
        Iterator<S> it = STATES.values().iterator();
        while (it.hasNext()) {
            S s = it.next();
            s.age++;
            // Jitter decays by 0.6 each tick, from 1 to 0.6 to 0.36.
            s.hit *= 0.6f;
            // Kept one tick past the point where weight() reaches 0 (windup + 5 + FADE).
            if (s.age > s.windup + 5 + FADE + 1.0f) {
                it.remove();
            }
        }
        Iterator<Map.Entry<Integer, Tumble>> tt = TUMBLES.entrySet().iterator();
        while (tt.hasNext()) {
            Map.Entry<Integer, Tumble> en = tt.next();
            Tumble t = en.getValue();
            Entity e = level.getEntity(en.getKey());
            t.age++;
            // The previous angle is saved before any change so rendering can interpolate.
            t.angleO = t.angle;
            // Tumbles also end after 160 ticks so a target that never lands cannot spin forever.
            if (e == null || t.age > 160) {
                tt.remove();
                continue;
            }
            // Spin rate follows vertical speed; the spin ends once the target
            // is on the ground, held, or in water.
            double vy = e.getY() - e.yo;
            // Example: falling 1.0 per tick asks for 13 degrees per tick. The rate is kept within
            // 6 to 30 and eased 20 % per tick.
            float want = (float) Mth.clamp(Math.abs(vy) * 13.0, 6.0, 30.0);
            t.speed = Mth.lerp(0.2f, t.speed, want);
            // The first 3 ticks are exempt, so a target struck while standing can leave the ground
            // before a landing ends the spin.
            if (!t.ending && t.age > 3
                    && (e.onGround() || CollarProcedure.CLIENT_HELD.contains(e.getId())
                        || e.isInWater())) {
                end(t);
            }
            if (t.ending) {
                // The finish turns at least 22 degrees per tick and never overshoots endAt. The
                // entry is dropped on a full revolution, so the model is left unrotated.
                t.angle = Math.min(t.endAt, t.angle + Math.max(t.speed, 22.0f));
                if (t.angle >= t.endAt) {
                    tt.remove();
                    continue;
                }
            } else {
                t.angle += t.speed;
            }
            // Speed lines show only while the target rises fast early on.
            if (Fx.ready() && t.age < 14 && vy > 0.4) {
                FxRecipes.speedLines(level, e, 4f, FxRecipes.AIR);
            }
        }
    }

    // ---- Tumbling targets: whole-model render roll ------------------

    private static final class Tumble {
        /**
         * Unbounded; end() rounds it up to a multiple of 360.
         */
        float angle;        // degrees
        float angleO;
        float speed;        // per-tick spin, follows vertical speed
        Vector3f axis;
        int age;
        boolean ending;
        float endAt;
    }

    private static final Map<Integer, Tumble> TUMBLES = new HashMap<>();

    @SubscribeEvent
    public static void onRenderLiving(net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        // Most frames have no tumbles, so this skips the lookup.
        if (TUMBLES.isEmpty())
            return;
        LivingEntity e = event.getEntity();
        Tumble t = TUMBLES.get(e.getId());
        if (t == null)
            return;
        float a = Mth.lerp(FxClock.pt(event.getPartialTick()), t.angleO, t.angle);
        float cy = e.getBbHeight() * 0.5f;
        PoseStack ps = event.getPoseStack();
        // Rotates about the middle of the bounding box instead of the feet.
        ps.translate(0.0f, cy, 0.0f);
        ps.mulPose(new org.joml.Quaternionf().rotationAxis(
                a * Mth.DEG_TO_RAD, t.axis.x, t.axis.y, t.axis.z));
        ps.translate(0.0f, -cy, 0.0f);
    }

    /**
     * Safe to call more than once; later calls keep the first target. Example: angle 400 stops at
     * 720, and angle 0 stops at once.
     */
    private static void end(Tumble t) {
        if (t.ending) {
            return;
        }
        t.ending = true;
        // Finish the partial spin and stop on a full revolution so the
        // target lands upright.
        t.endAt = (float) Math.ceil(t.angle / 360.0f) * 360.0f;
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    // ---- Frames {rArm x,y,z, lArm x,y,z, body.x, head.x, drop, lLeg.x, rLeg.x} -----

    private static final float[] REST = {
            0.10f, 0, 0.10f, -0.20f, 0.0f, -0.1f, 0.05f, 0.0f, 0.0f, -0.10f, 0.10f};
    // Wind-up: right arm cocked back, body and head turned with it,
    // legs planted.
    private static final float[] COCK = {
            0.75f, 0.25f, 0.30f, -1.05f, 0.35f, -0.1f, 0.32f, 0.12f, 0.09f, -0.45f, 0.30f};
    // Strike: right arm thrown out, left arm pulled back.
    private static final float[] STRIKE = {
            -2.90f, -0.15f, 0.05f, 0.55f, 0.0f, -0.25f, -0.18f, -0.35f, -0.05f, -0.1f, 0.25f};
    // Follow-through held after the strike.
    private static final float[] HOLD = {
            -2.95f, -0.10f, 0.08f, 0.45f, 0.0f, -0.2f, -0.12f, -0.3f, -0.03f, -0.12f, 0.20f};

    /**
     * Rest to cock until W - 0.5, cock to strike over the next 1.7 ticks, then strike to hold over
     * 3.3 ticks. The 0.5 floor keeps a 1-tick wind-up from dividing by zero.
     */
    private static float[] sample(S s, float t) {
        float W = s.windup;
        float[] a;
        float[] b;
        float f;
        if (t < W - 0.5f) {
            a = REST;
            b = COCK;
            f = smooth(t / Math.max(0.5f, W - 0.5f));
        } else if (t < W + 1.2f) {
            a = COCK;
            b = STRIKE;
            f = smooth((t - (W - 0.5f)) / 1.7f);
        } else {
            a = STRIKE;
            b = HOLD;
            f = smooth((t - (W + 1.2f)) / 3.3f);
        }
        float[] o = new float[CH];
        for (int i = 0; i < CH; i++) {
            o[i] = Mth.lerp(f, a[i], b[i]);
        }
        if (s.air) {
            // Air shots mirror the right arm onto the left and spread
            // both arms out over the wind-up.
            float up = Math.min(1.0f, t / W);
            // The left arm copies the right arm's pitch and mirrors its yaw and roll. The yaw
            // spread grows to 0.25 by the end of the wind-up.
            o[3] = o[0];
            o[4] = -o[1] - 0.25f * up;
            o[5] = -o[2];
            o[1] += 0.25f * up;
            o[8] = 0.0f;  // no plant drop in the air
        }
        return o;
    }

    /**
     * Fades in over 1.5 ticks and out over FADE ticks starting at windup + 5. With an 8-tick
     * wind-up it is full from 1.5 to 13 and zero at 22.
     */
    private static float weight(S s, float t) {
        // Fades in over the first ticks, fades out after the strike.
        return smooth(t / 1.5f) * (1.0f - smooth((t - s.windup - 5.0f) / FADE));
    }

    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        S s = STATES.get(player.getId());
        if (s == null)
            return;
        float t = s.age + pt;
        float e = weight(s, t);
        if (e <= 0.001f)
            return;
        float[] k = sample(s, t);
        // Jitter amplitude is 0.04 rad times the hit weight. The left arm only shakes on air
        // shots, where it mirrors the right.
        float jit = 0.04f * s.hit * Mth.sin((player.tickCount + pt) * 3.7f);
        m.rightArm.xRot = Mth.lerp(e, m.rightArm.xRot, k[0] + jit);
        m.rightArm.yRot = Mth.lerp(e, m.rightArm.yRot, k[1]);
        m.rightArm.zRot = Mth.lerp(e, m.rightArm.zRot, k[2]);
        m.leftArm.xRot = Mth.lerp(e, m.leftArm.xRot, k[3] + (s.air ? jit : 0));
        m.leftArm.yRot = Mth.lerp(e, m.leftArm.yRot, k[4]);
        m.leftArm.zRot = Mth.lerp(e, m.leftArm.zRot, k[5]);
        // Body and head are added on top of the base pose instead of blended toward it.
        m.body.xRot += k[6] * e;
        m.head.xRot += k[7] * e;
        // Plant the legs only for ground shots while not flying.
        if (!s.air && !FlightClient.isFlying(player)) {
            m.leftLeg.xRot = Mth.lerp(e, m.leftLeg.xRot, k[9]);
            m.rightLeg.xRot = Mth.lerp(e, m.rightLeg.xRot, k[10]);
        }
        m.hat.copyFrom(m.head);
    }

    /** Ground-shot plant drop, applied in the render transform so it
     *  never touches limb bases. */
    public static void applyTilt(Player p, com.mojang.blaze3d.vertex.PoseStack ps, float pt) {
        S s = STATES.get(p.getId());
        if (s == null || s.air)
            return;
        float t = s.age + pt;
        float e = weight(s, t);
        if (e > 0.001f) {
            // Lowers the model by the drop channel, at most 0.09 at the cocked frame.
            ps.translate(0.0f, -sample(s, t)[8] * e, 0.0f);
        }
    }

    /** First-person pose: {weight, strike progress, air (0/1), hit}. */
    public static float[] fp(int id, float pt) {
        // Returns null when there is no punch or its weight is negligible.
        S s = STATES.get(id);
        if (s == null)
            return null;
        float t = s.age + pt;
        float e = weight(s, t);
        if (e <= 0.001f)
            return null;
        float W = s.windup;
        // Uses the same curve as the cock-to-strike phase of sample(): 0 before W - 0.5, 1 from W
        // + 1.2.
        float up = t < W - 0.5f ? 0 : smooth((t - (W - 0.5f)) / 1.7f);
        return new float[]{e, up, s.air ? 1.0f : 0.0f, s.hit};
    }

    /** First-person arm rig: {shoulder, fist}, moved from the low cocked
     *  position to the thrown one by the strike progress, with a small
     *  shake on hit. */
    public static org.joml.Vector3f[] fpArm(float[] w, boolean left, float time) {
        float sx = left ? -1.0f : 1.0f;
        float up = w[1];
        // Cocked: shoulder and fist low. Thrown: shoulder forward-up,
        // fist raised and out in front.
        org.joml.Vector3f shoulder = new org.joml.Vector3f(0.44f * sx, -0.72f, -0.18f)
                .lerp(new org.joml.Vector3f(0.34f * sx, -0.28f, -0.32f), up);
        org.joml.Vector3f fist = new org.joml.Vector3f(0.40f * sx, -0.95f, -0.42f)
                .lerp(new org.joml.Vector3f(0.12f * sx, 0.62f, -0.62f), up);
        // Fist shake is 0.02 times the hit weight.
        float sh = 0.02f * w[3];
        fist.add(Mth.sin(time * 9.7f) * sh, Mth.sin(time * 12.1f + 1.0f) * sh, 0);
        return new org.joml.Vector3f[]{shoulder, fist};
    }

    /**
     * Stays true through the fade-out tail until the entry is removed.
     */
    public static boolean active(int id) {
        return STATES.containsKey(id);
    }
}
