package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.u.client.cloth.CapeCloth;
import net.mcreator.u.flight.client.FlightClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Client-side Newsflash body read: FP shake, pose, pitch kick, shockwave FX.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class NewsflashClient {
    private static final float RISE = 0.6F;
    private static final float SETTLE = 6.0F;

    /** Per-entity dash state. */
    private static final class Dash {
        int age;
        Vec3 dir;
        boolean flying, leftFront;
    }

    /**
     * Keyed by entity id. A new dash on the same entity replaces the old one and restarts age at
     * 0.
     */
    private static final Map<Integer, Dash> DASHES = new HashMap<>();

    private NewsflashClient() {}

    // ── effects entry ───────────────────────────────────────────────────────

    /** Body read start for the dashing entity. */
    public static void onDash(int entityId, Vec3 from, Vec3 dir, boolean flying) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Dash d = new Dash();
        // A near-zero direction falls back to +Z so normalize never divides by zero.
        d.dir = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : new Vec3(0, 0, 1);
        d.flying = flying;
        d.leftFront = level.random.nextBoolean(); // random leading leg
        DASHES.put(entityId, d);
        if (flying) FlightClient.startNewsBurst(entityId);

        // first-person kick for the local player only
        if (mc.player != null && mc.player.getId() == entityId) {
            if (flying) {
                FlightClient.impulse(d.dir.scale(1.7));
                FlightClient.primeFromNewsflash();
            }
            FlightClient.shake(0.6f, 4);
        }
        // cape sweep opposite the dash direction
        CapeCloth.impulse(entityId, (float) -d.dir.x, 0.10f,
                (float) -d.dir.z, 10.0f);

        // Dash state, camera kick and cape impulse apply even when Fx is not ready; only particles
        // are skipped.
        if (!Fx.ready()) return;

        // track the entity rather than the spawn point when it is loaded
        Entity e = level.getEntity(entityId);
        // Falls back to the spawn point when the entity is not loaded on this client.
        Vec3 at = e != null ? e.position() : from;
        // dust kick: ground dash only
        if (!flying) FxRecipes.dustKick(level, at.x, at.y, at.z, d.dir.x, d.dir.z, 0.8f);

        // chest: shock ring in the motion plane, trailed slightly behind the body
        Vec3 chest = at.add(0, 1.1, 0).subtract(d.dir.scale(0.4));
        // skip the ring when it would sit right at the camera
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // 2.0 is a squared distance, about 1.41 blocks from the camera.
        if (chest.distanceToSqr(cam) > 2.0) {
            FxRecipes.shockRing(level, chest.x, chest.y, chest.z, d.dir, 0.2f, 1.4f, 6, 0.4f, 0);
        }
    }

    /** Body contact impact: screen kick (self) + impact burst. */
    public static void onHit(int entityId, Vec3 at, Vec3 dir, float power) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Vec3 d = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : new Vec3(0, 0, 1);

        if (mc.player != null) {
            if (mc.player.getId() == entityId) {
                // big impact: shake, a pitch kick and an aberration burst
                FlightClient.shake(1.0f + 0.8f * power, 5);
                FlightClient.pitchKick(0.8f);
                ImpactAberration.hit(0.25f + 0.2f * power);
            } else if (mc.player.position().distanceTo(at) < 10) {
                FlightClient.shake(0.5f, 3);
            }
        }

        if (!Fx.ready()) return;
        FxRecipes.impact(level, at.x, at.y, at.z, d.x, d.y, d.z, 0.6f + 0.4f * power);
    }

    // ── local player body: ground dash velocity for the first ticks ─────────

    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player, whose movement this client controls.
        if (event.getEntity() != mc.player || !(event.getEntity() instanceof LocalPlayer p)) return;
        Dash d = DASHES.get(p.getId());
        if (d == null || d.flying || FlightClient.isFlying(p)) return;
        // Ages 0 to 3 hold 1.45 blocks/tick along the dash. Age 4 drops to 0.45. Later ages leave
        // motion alone. Age advances in onClientTick.
        if (d.age < 4) {
            // front-loaded burst; age 0 keeps any stronger upward motion the body already has
            Vec3 v = p.getDeltaMovement();
            double s = 1.45;
            // Vertical speed is set only at age 0, and Math.max keeps an existing jump.
            p.setDeltaMovement(d.dir.x * s, d.age == 0 ? Math.max(v.y, d.dir.y * s) : v.y, d.dir.z * s);
            // Cleared each burst tick so the dash does not build fall damage.
            p.fallDistance = 0;
        } else if (d.age == 4) {
            // trail velocity on release
            p.setDeltaMovement(d.dir.x * 0.45, p.getDeltaMovement().y, d.dir.z * 0.45);
        }
    }

    // ── effects tick: aging + wind streaks ──────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // While frozen, dashes neither age nor expire, so poses hold still.
        if (FxClock.frozen()) return; // hit-stop: dashes don't age
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // No level means no entities to track, so all state is dropped.
        if (level == null) { DASHES.clear(); return; }
        if (mc.isPaused()) return;

        Iterator<Map.Entry<Integer, Dash>> it = DASHES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Dash> en = it.next();
            Dash d = en.getValue();
            d.age++;
            Entity e = level.getEntity(en.getKey());

            // wind streaks for the first ticks, except for the local player in first person
            if (e != null && Fx.ready() && d.age <= 5) {
                if (mc.player != e || !mc.options.getCameraType().isFirstPerson()) {
                    FxRecipes.speedLines(level, e, 6, FxRecipes.AIR);
                }
            }

            // Removed once age passes 11. The weight already reaches 0 at t = 9.5, so the pose
            // ends before removal.
            if (d.age > 11) it.remove();
        }
    }

    // ── first-person body: FOV punch ────────────────────────────────────────

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Leaves FOV alone when it is not the configured one.
        if (!event.usedConfiguredFov()) return;
        float e = pose(Minecraft.getInstance().player, (float) event.getPartialTick());
        if (e > 0f) {
            // Full weight with fovEffectScale 1 widens FOV by 7%. pose() also counts flying
            // dashes.
            event.setFOV(event.getFOV() * (1.0 + 0.07 * e * Minecraft.getInstance().options.fovEffectScale().get()));
        }
    }

    /** Smoothstep on [0, 1]. */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    // ground pose keyframes: time, lean (degrees), arm xRot, arm zRot, front leg xRot, rear leg xRot
    private static final float[][] GROUND = {{0f, 6f, -0.9f, 0.2f, -0.3f, 0.2f},
            {1.5f, 30f, 1.35f, 0.3f, -1.0f, 0.08f}, {2.5f, 34f, 1.5f, 0.26f, -1.1f, 0.03f},
            {4f, 32f, 1.3f, 0.22f, -1.05f, 0.05f}, {5.5f, 14f, 0.2f, 0.3f, -0.6f, 0.25f},
            {7f, -4f, -0.45f, 0.35f, -0.35f, 0.15f}, {9.5f, 0f, 0f, 0.1f, 0f, 0f}};

    private static float[] sampleGround(float t) {
        float[][] k = GROUND;
        // May return a GROUND row itself, so callers must not modify the returned array.
        if (t <= k[0][0]) return k[0];
        for (int i = 1; i < k.length; i++) {
            if (t <= k[i][0]) {
                // Smoothstepped between keys, e.g. t = 2 between keys 1.5 and 2.5 gives f = 0.5
                // and lean 32.
                float f = smooth((t - k[i - 1][0]) / (k[i][0] - k[i - 1][0]));
                float[] o = new float[6];
                for (int c = 0; c < 6; c++) o[c] = Mth.lerp(f, k[i - 1][c], k[i][c]);
                return o;
            }
        }
        return k[k.length - 1];
    }

    /** Dash pose weight for the player, 0 when not dashing. */
    public static float pose(Player p, float pt) {
        if (p == null) return 0f;
        Dash d = DASHES.get(p.getId());
        if (d == null) return 0f;
        return weight(d.age + pt);
    }

    private static float weight(float t) {
        // Ramps in over the first 0.6 ticks, holds 1 until t = 7 (smooth clamps the negative input
        // to 0), then fades to 0 at t = 9.5.
        if (t < 0.6f) return smooth(t / 0.6f);
        return 1f - smooth((t - 7f) / 2.5f);
    }

    /** First-person arm swing amount during a ground dash. */
    public static float fpSwing(Player p, float pt) {
        Dash d = p == null ? null : DASHES.get(p.getId());
        if (d != null && !d.flying) {
            float t = d.age + pt;
            // Arm xRot scaled by 1.3 and clamped, e.g. 1.35 at t = 1.5 gives 1.
            return Mth.clamp(sampleGround(t)[2] / 1.3f, 0f, 1f) * weight(t);
        }
        return 0f;
    }

    /** Blends the ground dash pose into the model. */
    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        Dash d = DASHES.get(player.getId());
        if (d == null || d.flying || FlightClient.isFlying(player)) return;
        float t = d.age + pt;
        float w = weight(t);
        // Near-zero weight leaves the model pose untouched.
        if (w <= 0.001f) return;
        float[] k = sampleGround(t);
        float lean = k[1] * Mth.DEG_TO_RAD;
        m.rightArm.xRot = Mth.lerp(w, m.rightArm.xRot, k[2]);
        m.rightArm.yRot = Mth.lerp(w, m.rightArm.yRot, 0f);
        m.rightArm.zRot = Mth.lerp(w, m.rightArm.zRot, k[3]);
        m.leftArm.xRot = Mth.lerp(w, m.leftArm.xRot, k[2]);
        m.leftArm.yRot = Mth.lerp(w, m.leftArm.yRot, 0f);
        m.leftArm.zRot = Mth.lerp(w, m.leftArm.zRot, -k[3]);
        ModelPart front = d.leftFront ? m.leftLeg : m.rightLeg;
        ModelPart rear = d.leftFront ? m.rightLeg : m.leftLeg;
        front.xRot = Mth.lerp(w, front.xRot, k[4]);
        rear.xRot = Mth.lerp(w, rear.xRot, k[5]);
        front.yRot = Mth.lerp(w, front.yRot, 0f);
        rear.yRot = Mth.lerp(w, rear.yRot, 0f);
        // Head pitch drops by the weighted lean in radians. This is the same angle applyTilt
        // rotates the body by in degrees.
        m.head.xRot -= lean * w;
        HeroRig.on(m, w);
        // Maps arm xRot -0.9..1.5 onto 0..1. Elbow bend eases from 0.9 to 0.12, e.g. k[2] = 0.3
        // gives 0.51.
        float sweep = Mth.clamp((k[2] + 0.9f) / 2.4f, 0f, 1f);
        HeroRig.elbows(m, w, Mth.lerp(sweep, 0.9f, 0.12f), Mth.lerp(sweep, 0.9f, 0.12f));
        // The two knee indices swap with leftFront, so the bends follow the leading leg.
        HeroRig.knee(m, d.leftFront ? 3 : 2, w, 0.55f);
        HeroRig.knee(m, d.leftFront ? 2 : 3, w, 0.85f);
        // Copied after all head changes so the hat layer matches the head.
        m.hat.copyFrom(m.head);
    }

    /** Forward body lean during a ground dash. */
    public static void applyTilt(Player p, PoseStack ps, float pt) {
        Dash d = DASHES.get(p.getId());
        if (d == null || d.flying || FlightClient.isFlying(p)) return;
        float t = d.age + pt;
        float lean = sampleGround(t)[1] * weight(t);
        // Skips negligible leans rather than pushing a near-identity rotation.
        if (Math.abs(lean) > 0.01f) ps.mulPose(Axis.XP.rotationDegrees(-lean));
    }
}
