package net.mcreator.u.fx.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.procedures.DeadlineProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client-side motion for the Deadline rush: camera kicks and particles for each jab and the finish,
 * an FOV kick for the local player, and the third- and first-person arm poses.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(value = Dist.CLIENT, modid = "u_")
public final class DeadlineClient {
    /** Ticks the strike is held after the finish. */
    private static final float HOLD = 4f;
    /** Ticks the arm eases back to neutral after the hold. */
    private static final float RECOVER = 9f;

    private DeadlineClient() {
    }

    private static final class Rush {
        int age;
        /**
         * -1 until the finish arrives. The pose then uses the expected finish tick.
         */
        int finishAt = -1;
        float power = 1f;
    }

    private static final Map<Integer, Rush> RUSHES = new HashMap<>();

    public static void onStart(int id) {
        // Replaces any rush already running for this id, restarting it from age 0.
        RUSHES.put(id, new Rush());
    }

    public static void onJab(int id, Vec3 at, Vec3 dir, int code) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        int kind = code % 10;
        // Fall back to +z for a near-zero direction, since normalizing it would give NaN.
        Vec3 d = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0, 0, 1);
        // Camera kick for the jabbing player; a weaker shake for close observers.
        if (mc.player != null) {
            if (mc.player.getId() == id) {
                FlightClient.shake(kind == 0 ? 0.45f : 0.90f, 3);
                FlightClient.pitchKick(kind == 0 ? 0.25f : 0.55f);
            } else {
                double dist = mc.player.position().distanceTo(at);
                // Observers fade out over 10 blocks. E.g. at 5 blocks k = 0.5, so the shake is
                // 0.15. Light jabs (kind 0) never shake observers.
                float k = (float) Mth.clamp(1.0 - dist / 10.0, 0.0, 1.0);
                if (k > 0f && kind > 0) FlightClient.shake(0.60f * k * k, 3);
            }
        }
        // Camera effects run before this, so they still happen when particles are off or culled.
        if (!Fx.ready() || FxRecipes.lod(at.x, at.z) <= 0f) return;
        RandomSource r = level.random;
        if (kind == 0) {
            FxRecipes.shockRing(level, at.x, at.y, at.z, d, 0.05f, 0.45f, 4, 0.35f, 0);
            // The fist parts the air — short streaks at the hand that die fast.
            for (int i = 0; i < 2; i++) {
                Fx.streak(level, at.x + r.nextGaussian() * 0.12, at.y + r.nextGaussian() * 0.12, at.z + r.nextGaussian() * 0.12)
                        .blend(FxParticle.Blend.SOFT).dissolveFrom(1f).intensity(0.45f).fade(0.10f, 0.50f)
                        .velocity(d.x * 0.8, d.y * 0.8, d.z * 0.8).physics(0.75, 0)
                        .size(0.025f, 0.015f).stretch(2.5f, 1f).life(4)
                        .color(FxRecipes.AIR[0], FxRecipes.AIR[1], FxRecipes.AIR[2]).minLight(5).spawn();
            }
            return;
        }
        FxRecipes.shockRing(level, at.x - d.x * 0.1, at.y - d.y * 0.1, at.z - d.z * 0.1, d, 0.08f, 0.7f, 5, 0.7f, 0);
        if (kind == 2) {
            // Sample just ahead of the hand. Air gives no chips and no dust.
            BlockPos bp = BlockPos.containing(at.add(d.scale(0.05)));
            BlockState st = level.getBlockState(bp);
            if (st.isAir()) return;
            int n = Fx.count(level, 5f);
            for (int i = 0; i < n; i++) {
                Vec3 v = d.scale(-(0.08 + r.nextDouble() * 0.15))
                        .add(r.nextGaussian() * 0.07, 0.05 + r.nextDouble() * 0.12, r.nextGaussian() * 0.07);
                float size = 0.03f + r.nextFloat() * 0.05f;
                Fx.block(level, at.x, at.y, at.z, st, 0.25f)
                        .velocity(v.x, v.y, v.z).physics(0.97, 0.06).size(size, size)
                        .life(25 + r.nextInt(20)).collide().spawn(); // chips collide with the world
            }
            float[] c = FxRecipes.dustColor(level, bp, st);
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            Vec3 from = at.subtract(d.scale(0.3));
            // The dust puff is only spawned more than about 2.45 blocks from the camera.
            if (from.distanceToSqr(cam) > 6.0) {
                Fx.puff(level, from.x, from.y, from.z)
                        .velocity(-d.x * 0.03, 0.02, -d.z * 0.03).physics(0.90, 0)
                        .size(0.30f, 0.8f).life(18 + r.nextInt(8))
                        .fade(0f, 0.50f).intensity(0.5f).color(c[0], c[1], c[2]).minLight(5).spawn();
            }
        }
    }

    public static void onFinish(int id, Vec3 at, Vec3 dir, int code) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        int kind = code % 10;
        // The tens and up carry power in tenths, never below 1. E.g. code 152 gives kind 2 and
        // power 1.5; code 52 gives 0.5, raised to 1.
        float power = Math.max(1f, (code / 10) / 10f);
        Vec3 d = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0, 0, 1);
        Rush rush = RUSHES.get(id);
        if (rush != null) {
            // A finish that arrives before the expected tick jumps the age forward, so the pose
            // snaps straight into the strike instead of finishing the windup.
            rush.age = Math.max(rush.age, DeadlineProcedure.finishTick()); // wherever we are IS the strike
            rush.finishAt = rush.age;
            rush.power = power;
        }
        // Recoil: on the ground a push along the flat aim (except kind 2); kind 2 in the air pushes back
        // against the aim. Observers get a distance-weighted shake.
        float k0 = (kind == 0 ? 0.45f : 1f) * power;
        if (mc.player != null) {
            if (mc.player.getId() == id) {
                Vec3 flat = new Vec3(d.x, 0, d.z);
                if (mc.player.onGround() && flat.lengthSqr() > 1.0e-4 && kind != 2) {
                    FlightClient.impulse(flat.normalize().scale(0.4));
                } else if (kind == 2 && !mc.player.onGround()) {
                    FlightClient.impulse(d.scale(-0.4));
                }
                // Capped at 1. E.g. k0 = 1 gives 0.75.
                ImpactAberration.hit(Math.min(1f, 0.45f + 0.30f * k0));
                FlightClient.shake(1.8f + 1.8f * k0, 10);
                // k0 is capped at 2 here, so the kick never exceeds 5.0.
                FlightClient.pitchKick(1.8f + 1.6f * Math.min(2f, k0));
            } else {
                double dist = mc.player.position().distanceTo(at);
                // Observers fade out over 18 blocks. Shake lasts 6 to 12 ticks depending on
                // closeness.
                float k = (float) Mth.clamp(1.0 - dist / 18.0, 0.0, 1.0);
                if (k > 0f) FlightClient.shake((0.6f + 2.0f * k0) * k * k, 6 + Math.round(6 * k));
            }
        }
        if (!Fx.ready()) return;
        // Impact burst at the hand.
        FxRecipes.impact(level, at.x, at.y, at.z, d.x, d.y, d.z, 1f + 0.4f * k0);
        // A shock ring just ahead of the hand along the aim.
        FxRecipes.shockRing(level, at.x + d.x * 0.4, at.y + d.y * 0.4, at.z + d.z * 0.4, d,
                0.2f, 2.2f + 0.8f * k0, 8, 0.45f, 1);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // While the effects clock is frozen, ages stay where they are.
        if (FxClock.frozen()) return;
        Minecraft mc = Minecraft.getInstance();
        // Ids only mean something within a level, so all rushes are dropped when it goes away.
        if (mc.level == null) {
            RUSHES.clear();
            return;
        }
        if (mc.isPaused()) return;
        Iterator<Rush> it = RUSHES.values().iterator();
        while (it.hasNext()) {
            Rush r = it.next();
            r.age++;
            // Keep each rush for recovery (HOLD + RECOVER = 13) plus one tick. E.g. finishAt 40 is
            // removed once age passes 54.
            int end = (r.finishAt >= 0 ? r.finishAt : DeadlineProcedure.finishTick())
                    + 13 + 1; // recovery + margin
            // Without a finish, the rush gets 20 more ticks of grace past the expected finish
            // before it is dropped.
            if (r.age > end + (r.finishAt >= 0 ? 0 : 20)) it.remove();
        }
    }

    // -------------------------------------------------------------------------
    // FOV KICK — an eased widening during the windup, a hard snap past zero on the finish, a short
    // overshoot and then a smooth return home.
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!event.usedConfiguredFov()) return;
        float extra = fovOffset((float) event.getPartialTick());
        // A multiplier scaled by the player's FOV effect setting. E.g. 0.05 at full scale widens
        // the FOV by 5%.
        if (extra != 0f) event.setFOV(event.getFOV() * (1.0 + extra * Minecraft.getInstance().options.fovEffectScale().get()));
    }

    /** World-FOV multiplier contribution for the local player's own rush (0 once it is back home). */
    private static float fovOffset(float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0f;
        Rush r = RUSHES.get(mc.player.getId());
        if (r == null) return 0f;
        float t = r.age + pt;
        // This must match the S + N * E windup start in pose (3 + 12 * 2 = 27), or the FOV and the
        // arm drift apart.
        float t0 = 3f + 12 * 2f, out = 0.05f; // guard, then the 12 extensions
        // smooth clamps, so the FOV rests at the full 0.05 widening until the finish.
        if (r.finishAt < 0) return t < t0 ? 0f : out * smooth((t - t0) / HOLD); // eased windup
        float s = t - r.finishAt;
        // At power 1, in = 0.12 and back = 0.055.
        float in = 0.09f + 0.03f * r.power, back = 0.04f + 0.015f * r.power; // snap past zero into the throw
        if (s < 1f) return Mth.lerp(smooth(s), out, -in);                    // hard snap
        // Ease-out over three ticks from -in to the overshoot.
        if (s < 4f) return Mth.lerp(1f - (1f - (s - 1f) / 3f) * (1f - (s - 1f) / 3f), -in, back); // fast settle, overshoot
        if (s < 10f) return Mth.lerp(smooth((s - 4f) / 6f), back, 0f);       // smooth return home
        return 0f;
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep on clamped input. 0.5 maps to 0.5, and the ends stay flat.
        return x * x * (3f - 2f * x);
    }

    // -------------------------------------------------------------------------
    // POSE — weights shared by the third-person and first-person arm poses.
    // -------------------------------------------------------------------------

    /** A hashed 2D scatter direction in [-1, 1] for a jab index. */
    private static float[] scatter(int i) {
        // Deterministic per index, so the same jab lands on the same corner in both third and
        // first person.
        int h = i * 73856093 ^ 0x127409f;
        // Each byte 0..255 maps to [-1, 1].
        return new float[]{(h & 0xff) / 127.5f - 1f, ((h >> 8) & 0xff) / 127.5f - 1f};
    }

    /**
     * Raw weights for the rush pose, or null when it has faded out.
     *
     *   [0] guard      guard ease-in / recovery fade
     *   [1] extR/[2] extL — right/left jab extension
     *   [3] cock       windup before the finish
     *   [4] strike     the finishing strike
     *   [5] shake      jitter amplitude while the strike is held
     *   [6]/[7] index of the current right/left jab (−1 = none); {@link #fpArm} uses it for the scatter
     */
    public static float[] pose(int id, float pt) {
        Rush r = RUSHES.get(id);
        if (r == null) return null;
        float t = r.age + pt;
        int S = 3, E = 2, N = 12;
        float t0 = S + N * E;
        float fin = r.finishAt >= 0 ? r.finishAt : DeadlineProcedure.finishTick();
        float guard = smooth(t / S);
        float extR = 0f, extL = 0f, iR = -1f, iL = -1f;
        // Jab i runs from S + i * E for E ticks, so only i0 or i0 - 1 can be active. Before S the
        // range is empty.
        int i0 = (int) Math.floor((t - S) / E); // at most two extensions straddle t
        for (int i = Math.max(0, i0 - 1); i <= Math.min(N - 1, i0); i++) {
            float p = (t - (S + i * E)) / E;
            if (p < 0f || p >= 1f) continue;
            // Fast extension in the first half, eased retraction in the second.
            float ext = p < 0.5f ? 1f - (1f - p * 2f) * (1f - p * 2f) : 1f - smooth((p - 0.5f) * 2f) * 0.9f;
            if (DeadlineProcedure.leftJab(i)) {
                extL = Math.max(extL, ext);
                iL = i;
            } else {
                extR = Math.max(extR, ext);
                iR = i;
            }
        }
        float cock = 0f, strike = 0f, shake = 0f;
        if (t >= t0) {
            if (t < fin) {
                // Only reached when t0 <= t < fin, so the divisor is positive.
                float c = (t - t0) / (fin - t0);
                cock = 1f - (1f - c) * (1f - c); // ease-out windup
            } else {
                float s = t - fin;
                cock = 1f - smooth(s / 1f);
                // Starts at about 0.26 at s = 0 and is full by s = 0.8.
                strike = s < HOLD ? smooth((s + 0.4f) / 1.2f) // the snap into the strike...
                        : 1f - smooth((s - HOLD) / RECOVER);  // ...then the recovery
                shake = Math.max(0f, 1f - s / HOLD);
                // Guard fades on the same curve as strike, so both reach zero 13 ticks after the
                // finish and the pose ends.
                guard = 1f - smooth((s - HOLD) / RECOVER);
            }
        }
        // Also null at t = 0, before the guard has eased in.
        if (guard <= 0.001f && strike <= 0.001f) return null;
        return new float[]{guard, extR, extL, cock, strike, shake, iR, iL};
    }

    // -------------------------------------------------------------------------
    // THIRD PERSON — bones are written directly, blended by the pose weight.
    // -------------------------------------------------------------------------

    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        float[] w = pose(player.getId(), pt);
        if (w == null) return; // no rush → no pose work
        float guard = w[0], extR = w[1], extL = w[2], cock = w[3], strike = w[4];
        float e = Math.max(guard, strike);
        HeroRig.on(m, e);

        // The head pitch minus a quarter turn points the raised arm where the head looks.
        float aimX = Mth.clamp(-Mth.HALF_PI + m.head.xRot, -3.0f, 0.2f); // the aim, clamped
        float aimY = m.head.yRot;
        float twist = -0.45f * extR + 0.45f * extL + 0.8f * cock - 0.6f * strike;
        m.body.yRot = Mth.lerp(e, m.body.yRot, twist);
        m.body.xRot += 0.12f * guard + 0.28f * strike - 0.14f * cock; // lean into the throw
        float by = m.body.yRot;
        // Shoulder pivots sit 5 units from the body centre and swing with its yaw.
        m.rightArm.z = Mth.sin(by) * 5f;  // shoulders twist with the body
        m.rightArm.x = -Mth.cos(by) * 5f;
        m.leftArm.z = -Mth.sin(by) * 5f;
        m.leftArm.x = Mth.cos(by) * 5f;

        // Hand jitter while the strike is held.
        float jit = 0.03f * w[5] * Mth.sin((player.tickCount + pt) * 3.1f);
        float gx = -0.75f + m.head.xRot * 0.35f, gy = 0.30f; // guard: out-forward off each shoulder
        // Jabbing hand: reaches toward the aim, offset by its jab's scatter direction.
        float[] sR = w[6] >= 0f ? scatter((int) w[6]) : new float[2];
        float[] sL = w[7] >= 0f ? scatter((int) w[7]) : new float[2];
        float rx = Mth.lerp(extR, gx, aimX + 0.07f * sR[1]), ry = Mth.lerp(extR, by - gy, aimY - 0.08f + 0.08f * sR[0]), rz = 0f;
        // Elbow bend runs from folded (1.95) at rest to nearly straight when extended.
        float eR = net.minecraft.util.Mth.lerp(extR, 1.95f, 0.03f);
        if (cock > 0f) { // windup: the fist pulls back, elbow folds in
            rx = Mth.lerp(cock, rx, 1.10f); ry = Mth.lerp(cock, ry, by + 0.35f);
            rz = Mth.lerp(cock, rz, 0.50f);
            eR = Mth.lerp(cock, eR, 2.05f);
        }
        if (strike > 0f) {
            rx = Mth.lerp(strike, rx, aimX + jit); ry = Mth.lerp(strike, ry, aimY); rz = Mth.lerp(strike, rz, 0.04f);
            eR = net.minecraft.util.Mth.lerp(strike, eR, 0.02f);
        }
        m.rightArm.xRot = Mth.lerp(e, m.rightArm.xRot, rx);
        m.rightArm.yRot = Mth.lerp(e, m.rightArm.yRot, ry);
        m.rightArm.zRot = Mth.lerp(e, m.rightArm.zRot, rz);
        HeroRig.elbowIn(m, 0, e, eR, 0.4f * (1f - Math.max(extR, Math.max(cock, strike))));

        float lx = net.minecraft.util.Mth.lerp(extL, gx, aimX + 0.07f * sL[1]), ly = net.minecraft.util.Mth.lerp(extL, by + gy, aimY + 0.08f + 0.08f * sL[0]), lz = 0f;
        float eL = net.minecraft.util.Mth.lerp(extL, 1.95f, 0.03f);
        float fin = Math.max(cock, strike); // the off hand moves with the finish too
        if (fin > 0f) {
            // The share of strike in the finish blend. The floor avoids dividing by zero.
            float mix = strike / Math.max(0.001f, cock + strike);
            lx = net.minecraft.util.Mth.lerp(fin, lx, net.minecraft.util.Mth.lerp(mix, -1.05f, 0.95f));
            ly = net.minecraft.util.Mth.lerp(fin, ly, net.minecraft.util.Mth.lerp(mix, by + 0.30f, by));
            lz = net.minecraft.util.Mth.lerp(fin, lz, net.minecraft.util.Mth.lerp(mix, 0.10f, -0.35f));
            eL = net.minecraft.util.Mth.lerp(fin, eL, net.minecraft.util.Mth.lerp(mix, 0.75f, 1.45f));
        }
        m.leftArm.xRot = Mth.lerp(e, m.leftArm.xRot, lx);
        m.leftArm.yRot = Mth.lerp(e, m.leftArm.yRot, ly);
        m.leftArm.zRot = Mth.lerp(e, m.leftArm.zRot, lz);
        HeroRig.elbowIn(m, 1, e, eL, 0.4f * (1f - Math.max(extL, fin)));

        HeroRig.stiff(m, 0, e, 1.7f);
        HeroRig.stiff(m, 1, e, 1.7f);
        HeroRig.loose(m, 0, e, 0f);
        HeroRig.loose(m, 1, e, 0f);
        // The guard step only applies to grounded, non-flying players.
        if (!FlightClient.isFlying(player) && player.onGround()) {
            m.leftLeg.xRot = net.minecraft.util.Mth.lerp(e, m.leftLeg.xRot, -0.25f - 0.20f * strike); // guard step
            m.rightLeg.xRot = net.minecraft.util.Mth.lerp(e, m.rightLeg.xRot, 0.25f + 0.20f * cock + 0.20f * strike);
        }
        // The hat layer follows the head.
        m.hat.copyFrom(m.head);
    }

    // -------------------------------------------------------------------------
    // FIRST PERSON — the view hand, driven by the same weights as the third-person pose.
    // -------------------------------------------------------------------------

    /** The view hand as {@code {shoulder, fist}} in view space (+x right, +y up, −z forward). */
    public static Vector3f[] fpArm(float[] w, boolean left, float time) {
        float sx = left ? -1f : 1f, ext = left ? w[2] : w[1];
        // Indices travel as floats in the weight array. -1 means no scatter.
        int idx = (int) (left ? w[7] : w[6]);
        float[] sc = idx >= 0 ? scatter(idx) : new float[2];
        // Rest low at the side; extension lunges the fist toward its jab's scatter corner.
        Vector3f shoulder = new Vector3f(0.42f * sx, -0.60f, -0.12f).lerp(new Vector3f(0.26f * sx, -0.46f, -0.36f), ext);
        Vector3f fist = new Vector3f(0.22f * sx, -0.34f, -0.60f)
                .lerp(new Vector3f(0.03f * sx + 0.09f * sc[0], -0.20f + 0.07f * sc[1], -1.02f), ext);
        float cock = w[3], strike = w[4];
        // Only the right hand throws the finish. The windup and strike lerps stack, so strike
        // pulls from wherever the windup left the fist.
        if (!left && (cock > 0f || strike > 0f)) {
            // Windup: drag the fist down-back to the hip.
            shoulder.lerp(new Vector3f(0.62f, -0.70f, 0.14f), cock);
            fist.lerp(new Vector3f(0.50f, -0.62f, -0.18f), cock);
            // Strike: the fist springs straight ahead, with a small shake while held.
            shoulder.lerp(new Vector3f(0.26f, -0.46f, -0.36f), strike);
            fist.lerp(new Vector3f(0.04f, -0.20f, -1.05f), strike);
            float sh = 0.012f * w[5];
            // Different frequencies on x and y keep the jitter from tracing a straight line.
            fist.add(Mth.sin(time * 9.1f) * sh, Mth.sin(time * 11.3f + 1f) * sh, 0f);
        } else if (left && (cock > 0f || strike > 0f)) {
            // The off hand pulls back during the finish.
            float f = Math.max(cock, strike);
            shoulder.lerp(new Vector3f(-0.50f, -0.72f, 0f), f);
            fist.lerp(new Vector3f(-0.34f, -0.62f, -0.45f), f);
        }
        return new Vector3f[]{shoulder, fist};
    }
}
