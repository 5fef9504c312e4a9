package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.u.client.cloth.CapeCloth;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.procedures.ExclusiveProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Exclusive Skill — client-side presentation (stance, lunge, chest impalement,
 * flick release, hold).
 *
 * <p>The local caster's velocity is overridden each tick during the tense, lunge
 * and hold phases so the approach lands on the target and the hold stays still.
 * Everything here is a no-op unless the skill is running.</p>
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class ExclusiveClient {
    private ExclusiveClient() {
    }

    private enum Phase { TENSE, LUNGE, HOLD, END }

    private static final class S {
        Phase phase = Phase.TENSE;
        int age;
        int targetId = -1;
        boolean impaled;
        boolean flicked;     // the flick landed (stops the hold drip)
        boolean wasFlying;  // caster was flying before the start — restore after
        boolean noGrav;     // we set no-gravity for the hold — undo on release
        float yaw;
        float hit;          // blade-hit jitter, decays each tick
        float endFrom = 1f;
    }

    private static final Map<Integer, S> STATES = new HashMap<>();
    /** Released bodies still bleeding: entity id → drip ticks left. */
    private static final Map<Integer, Integer> TRAILS = new HashMap<>();

    /** Dark arterial red. */
    private static final float[] BLOOD = {0.42f, 0.03f, 0.03f};

    /** Degrees to radians. */
    private static final float D2R = 0.017453292f;

    // -- synced entry points -------------------------------------------------

    /** The skill begins: snap to tense. {@code chest} is unused here. */
    public static void onStart(int id, Vec3 chest, int targetId) {
        Minecraft mc = Minecraft.getInstance();
        S s = new S();
        s.targetId = targetId;
        STATES.put(id, s);
        if (mc.player != null && mc.player.getId() == id) {
            if (FlightClient.isFlying(mc.player)) {
                s.wasFlying = true;
                FlightClient.suspended = true;
            }
            FlightClient.kickFov(-0.05f);
        }
        CapeCloth.impulse(id, 0, 0.3f, -0.5f, 5);
    }

    /** Chest impact: arms full, view jolt, blade ring, first blood. */
    public static void onPierce(int id, Vec3 chest, Vec3 fwd, int targetId, boolean impaled) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // A pierce may arrive with no prior start for this id, so a fresh state is created and
        // jumps straight to HOLD.
        S s = STATES.computeIfAbsent(id, k -> new S());
        Entity t = level != null ? level.getEntity(targetId) : null;
        // Yaw in degrees from the thrust direction, with +Z giving 0. For example, fwd (1, 0, 0)
        // gives atan2(-1, 0), which is -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-fwd.x, fwd.z));
        s.phase = Phase.HOLD;
        s.age = 0;
        s.targetId = targetId;
        s.yaw = yaw;
        s.hit = 1f;
        s.impaled = impaled;
        if (mc.player != null && mc.player.getId() == id) {
            FlightClient.shake(2.6f, 9);
            FlightClient.pitchKick(-1.2f);
            FlightClient.kickFov(-0.07f);
            ImpactAberration.hit(0.6f);
            // Airborne: freeze in place so the hold hangs instead of falling.
            if (!mc.player.onGround()) {
                // noGrav records that this set no-gravity, so release undoes only its own change.
                mc.player.setNoGravity(true);
                s.noGrav = true;
            }
            mc.player.setDeltaMovement(Vec3.ZERO);
        } else if (mc.player != null && mc.player.position().distanceTo(chest) < 14) {
            FlightClient.shake(0.9f, 5);
        }
        CapeCloth.impulse(id, 0, 0.2f, 1.0f, 14);
        if (level == null || !Fx.ready()) return;
        // A near-zero direction falls back to +Z so the normalize and the effects stay finite.
        Vec3 d = fwd.lengthSqr() > 1.0E-6 ? fwd.normalize() : new Vec3(0, 0, 1);
        // Ring just past the chest along the thrust direction.
        Vec3 back = chest.add(d.scale(0.3));
        FxRecipes.shockRing(level, back.x, back.y, back.z, d, 0.1f, 1.1f, 7, 0.55f, 0);
        FxRecipes.impact(level, chest.x, chest.y, chest.z, -d.x, -d.y, -d.z, 0.7f);
        blood(level, back, d, 22, 0.18, 0.35);
    }

    /** Hold → release: the flick cue and a blood trail on the thrown target. */
    public static void onFlick(int id, Vec3 chest, Vec3 dir, int targetId, boolean died) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        S s = STATES.get(id);
        if (s != null) {
            s.flicked = true;
            s.hit = 0.6f;
        }
        // Keyed by target id, not caster id.
        TRAILS.put(targetId, 16);
        if (mc.player != null && mc.player.getId() == id) {
            FlightClient.shake(1.2f, 5);
        }
        CapeCloth.impulse(id, -0.8f, 0.2f, 0.4f, 10);
        if (level == null || !Fx.ready()) return;
        blood(level, chest, dir, 14, 0.12, 0.30);
    }

    /** Skill finished or interrupted. Restores gravity and flight for the local player. */
    public static void onEnd(int id) {
        S s = STATES.get(id);
        if (s == null) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p != null && p.getId() == id) releaseLocal(p, s);
        // Only a state that reached HOLD gets the END blend. An earlier end removes the pose at
        // once.
        if (s.phase == Phase.TENSE || s.phase == Phase.LUNGE) {
            // Interrupted before the hit: drop the state immediately.
            STATES.remove(id);
        } else {
            // Blend the pose out over the END phase.
            s.endFrom = 1f;
            s.phase = Phase.END;
            s.age = 0;
        }
    }

    private static void releaseLocal(LocalPlayer p, S s) {
        if (s.noGrav) {
            p.setNoGravity(false);
            s.noGrav = false;
        }
        // Flight is resumed only if it is still suspended, so anything that already lifted the
        // suspension is not overridden.
        if (s.wasFlying && FlightClient.suspended) {
            FlightClient.resumeWith(Vec3.ZERO);
            s.wasFlying = false;
        }
    }

    // -- effect helpers ------------------------------------------------------

    private static void blood(ClientLevel level, Vec3 at, Vec3 d, int count, double v0, double v1) {
        RandomSource r = level.random;
        int n = Fx.count(level, count);
        for (int i = 0; i < n; i++) {
            // Speed along d runs from v0 to v0 + v1, plus sideways scatter and a small upward
            // lift.
            Vec3 v = d.scale(v0 + r.nextDouble() * v1)
                    .add(r.nextGaussian() * 0.06, 0.04 + r.nextDouble() * 0.1, r.nextGaussian() * 0.06);
            // Darkness multiplier from 0.75 to 1.1. The red channel goes from 0.315 to 0.462.
            float k = 0.75f + r.nextFloat() * 0.35f;
            Fx.grain(level, at.x, at.y, at.z)
                    .velocity(v.x, v.y, v.z).physics(0.97, 0.06)
                    .size(0.045f, 0.045f).life(18 + r.nextInt(14))
                    .color(BLOOD[0] * k, BLOOD[1] * k, BLOOD[2] * k)
                    .minLight(5).collide().spawn();
        }
    }

    /** The target's chest center at the given partial tick. */
    private static Vec3 chestOf(Entity t, float pt) {
        double x = Mth.lerp(pt, t.xo, t.getX());
        double y = Mth.lerp(pt, t.yo, t.getY());
        double z = Mth.lerp(pt, t.zo, t.getZ());
        return new Vec3(x, y + t.getBbHeight() * 0.66, z);
    }

    // -- local velocity driver -----------------------------------------------

    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Velocity is driven only for the local player. Other casters move by server sync.
        if (event.getEntity() != mc.player || !(event.getEntity() instanceof LocalPlayer p) || mc.level == null) return;
        S s = STATES.get(p.getId());
        if (s == null) return;
        switch (s.phase) {
            case TENSE -> {
                // Damp horizontal motion; a suspended flier also holds its height.
                Vec3 v = p.getDeltaMovement();
                // A suspended flier has its vertical speed zeroed; a walker keeps gravity.
                p.setDeltaMovement(v.x * 0.3, s.wasFlying ? 0 : v.y, v.z * 0.3);
            }
            case LUNGE -> {
                Entity t = mc.level.getEntity(s.targetId);
                if (t == null) break;
                Vec3 chest = chestOf(t, 1f);
                // Aim from the shoulder height, not the eye.
                Vec3 sh = p.position().add(0, 1.375, 0);
                Vec3 flat = new Vec3(chest.x - sh.x, 0, chest.z - sh.z);
                flat = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : p.getLookAngle();
                // Stop short of the chest and offset sideways so the right hand lands on it.
                final double HOLD = 0.5, LAT = 0.3125;
                // Horizontal right-hand side of flat. Facing +Z (0, 0, 1) gives (-1, 0, 0).
                Vec3 right = new Vec3(-flat.z, 0, flat.x);
                // The player's feet target: chest minus 0.5 along the approach, minus 0.3125 to
                // the right, minus the 1.375 shoulder height.
                Vec3 want = chest.subtract(flat.scale(HOLD)).subtract(right.scale(LAT))
                        .subtract(0, 1.375, 0);
                Vec3 d = want.subtract(p.position());
                double len = d.length();
                // Speed capped at 2.1 blocks per tick.
                Vec3 v = len > 1.0E-4 ? d.scale(Math.min(2.1, len) / len) : Vec3.ZERO;
                // Small upward push on the first ticks of a grounded launch.
                if (!s.wasFlying && s.age < 2 && p.onGround()) v = v.add(0, 0.2, 0);
                p.setDeltaMovement(v);
                // Cleared so the lunge and the hold never build fall damage.
                p.fallDistance = 0;
            }
            case HOLD -> {
                p.setDeltaMovement(Vec3.ZERO);
                p.fallDistance = 0;
            }
            default -> {}
        }
    }

    // -- animation state machine --------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // While the clock is frozen, states neither age nor expire.
        if (FxClock.frozen()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level loaded, every state and trail is dropped, since their entity ids no
            // longer refer to anything.
            STATES.clear();
            TRAILS.clear();
            return;
        }
        if (mc.isPaused()) return;
        Iterator<Map.Entry<Integer, S>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, S> en = it.next();
            int id = en.getKey();
            S s = en.getValue();
            s.age++;
            // Decays 1 → 0.65 → 0.42 → 0.27, so a hit jitter fades within a few ticks.
            s.hit *= 0.65f;
            Entity caster = level.getEntity(id);
            // Tense lasts 6 ticks, then the lunge starts.
            if (s.phase == Phase.TENSE && s.age >= 6) {
                s.phase = Phase.LUNGE;
                s.age = 0;
                if (caster != null && Fx.ready() && caster.onGround()) {
                    FxRecipes.dustKick(level, caster.getX(), caster.getY(), caster.getZ(),
                            caster.getLookAngle().x, caster.getLookAngle().z, 1f);
                }
                CapeCloth.impulse(id, 0, 0, -1f, 14);
                if (mc.player != null && mc.player.getId() == id) {
                    FlightClient.kickFov(0.10f);
                }
            }
            if (s.phase == Phase.LUNGE) {
                if (caster != null && Fx.ready()) {
                    // Speed lines are left out of the caster's own first-person view.
                    if (caster != mc.player || !mc.options.getCameraType().isFirstPerson()) {
                        FxRecipes.speedLines(level, caster, 6f, FxRecipes.AIR);
                    }
                }
                // Removing the state here skips the END blend. It is removed 38 ticks into the
                // lunge, and releaseLocal still restores gravity and flight first.
                if (s.age > 37) { // hard cap on the lunge
                    if (mc.player != null && mc.player.getId() == id) releaseLocal(mc.player, s);
                    it.remove();
                    continue;
                }
            }
            if (s.phase == Phase.HOLD) {
                Entity t = level.getEntity(s.targetId);
                // The impaled wound drips every other tick until the flick.
                if (t != null && s.impaled && !s.flicked && Fx.ready() && s.age % 2 == 0) {
                    float yr = s.yaw * ExclusiveClient.D2R;
                    Vec3 fwd = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
                    Vec3 c = ExclusiveProcedure.chest(
                            caster != null ? caster.position() : t.position(), s.yaw, s.age);
                    // The drop spawns 0.25 in front or 0.2 behind the chest point, 0.1 lower.
                    blood(level, c.add(fwd.scale(level.random.nextBoolean() ? 0.25 : -0.2)).add(0, -0.10, 0),
                            new Vec3(0, -1, 0), 2, 0.02, 0.05);
                }
                // Same removal for a hold that never gets an onEnd, after 69 ticks.
                if (s.age > 68) { // hard cap on the hold
                    if (mc.player != null && mc.player.getId() == id) releaseLocal(mc.player, s);
                    it.remove();
                    continue;
                }
            }
            // END removes the state once age passes 10, when weights() has faded the overall
            // weight to 0.
            if (s.phase == Phase.END && s.age > 10) it.remove();
        }
        // Thrown bodies leave a short blood trail behind their motion.
        if (!TRAILS.isEmpty()) {
            Iterator<Map.Entry<Integer, Integer>> tt = TRAILS.entrySet().iterator();
            while (tt.hasNext()) {
                Map.Entry<Integer, Integer> en = tt.next();
                Entity e = level.getEntity(en.getKey());
                if (e != null && Fx.ready()) {
                    Vec3 c = e.position().add(0, e.getBbHeight() * 0.6, 0);
                    blood(level, c, e.getDeltaMovement().scale(-1), 2, 0.02, 0.05);
                }
                // 16 ticks of drip per flick. A second flick on the same target restarts the
                // count. A despawned target is dropped at once.
                int left = en.getValue() - 1;
                if (left <= 0 || e == null) tt.remove();
                else en.setValue(left);
            }
        }
    }

    // -- impaled target pose -------------------------------------------------

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (STATES.isEmpty()) return;
        LivingEntity e = event.getEntity();
        float pt = FxClock.pt(event.getPartialTick());
        Minecraft mc = Minecraft.getInstance();
        for (Map.Entry<Integer, S> en : STATES.entrySet()) {
            S s = en.getValue();
            // The impaled pose lasts only the first 30 ticks of HOLD. After that the target
            // renders where it actually is.
            if (s.targetId != e.getId() || s.phase != Phase.HOLD || !s.impaled || s.age > 30) continue;
            Entity caster = mc.level != null ? mc.level.getEntity(en.getKey()) : null;
            // Returns rather than continues, so a missing caster leaves this target unposed for
            // the frame.
            if (caster == null) return;
            float h = s.age + pt;
            // Place the target so its chest sits on the caster's blade chest point.
            Vec3 cp = new Vec3(Mth.lerp(pt, caster.xo, caster.getX()),
                    Mth.lerp(pt, caster.yo, caster.getY()),
                    Mth.lerp(pt, caster.zo, caster.getZ()));
            Vec3 chest = ExclusiveProcedure.chest(cp, s.yaw, h);
            Vec3 feet = chest.subtract(0, e.getBbHeight() * 0.66, 0);
            Vec3 at = new Vec3(Mth.lerp(pt, e.xo, e.getX()),
                    Mth.lerp(pt, e.yo, e.getY()),
                    Mth.lerp(pt, e.zo, e.getZ()));
            PoseStack ps = event.getPoseStack();
            // Offset from the target's interpolated position to the wanted feet, applied to the
            // render only; the entity is not moved.
            ps.translate(feet.x - at.x, feet.y - at.y, feet.z - at.z);
            // Face the caster.
            float face = s.yaw + 180f;
            // The previous-frame values are set too, so interpolation cannot swing the target away
            // from the caster.
            e.yBodyRot = face;
            e.yBodyRotO = face;
            e.yHeadRot = face;
            e.yHeadRotO = face;
            // Lean back, pivoting at chest height.
            float cy = (float) (e.getBbHeight() * 0.66);
            float yr = s.yaw * ExclusiveClient.D2R;
            // Translating up, rotating, then translating back pivots the lean at 0.66 of the
            // height, the same chest height chestOf uses.
            ps.translate(0, cy, 0);
            ps.mulPose(Axis.of(new Vector3f(Mth.cos(yr), 0, Mth.sin(yr)))
                    .rotationDegrees(-10f * Math.min(1f, h / 4f)));
            ps.translate(0, -cy, 0);
            return;
        }
    }

    // -- camera --------------------------------------------------------------

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // The FOV is left alone when the configured FOV is not in use.
        if (!event.usedConfiguredFov()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        S s = STATES.get(mc.player.getId());
        if (s == null) return;
        float t = s.age + (float) event.getPartialTick();
        // Narrow during tense, widen at the lunge, brief dip while impaled.
        float extra;
        if (s.phase == Phase.TENSE) {
            extra = -0.06f * smooth(t / 6f);
        } else if (s.phase == Phase.LUNGE) {
            extra = 0.12f * (1f - smooth(t / 10f));
        } else if (s.phase == Phase.HOLD && s.impaled) {
            // The dip reaches -6% by t = 4 and fades out between t = 20 and 26.
            extra = -0.06f * smooth(t / 4f) * (1f - smooth((t - 20f) / 6f));
        } else return;
        // Scaled by the FOV effects slider; at 0 there is no change.
        event.setFOV(event.getFOV() * (1 + extra * mc.options.fovEffectScale().get()));
    }

    // -- animation curves ----------------------------------------------------

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep on x clamped to 0..1. At 0.25 it gives 0.15625, and at 0.5 it gives 0.5.
        return x * x * (3f - 2f * x);
    }

    /** How far the arm has dropped after a non-impaling thrust. */
    private static float pullOut(S s, float h) {
        // The arm drops between hold ticks 6 and 9. An impaling thrust never drops it.
        return s.impaled ? 0 : smooth((h - 6f) / 3f);
    }

    /** Blend weights from age+pt: (overall, tense, lunge, hold). */
    private static float[] weights(S s, float t) {
        return switch (s.phase) {
            // The overall weight fades in over 2 ticks and the tense pose over 6.
            case TENSE -> new float[]{smooth(t / 2f), smooth(t / 6f), 0, 0};
            case LUNGE -> {
                float l = smooth(t / 1.5f);
                yield new float[]{1, 1 - l, l, 0};
            }
            case HOLD -> {
                float k = smooth(t / 1.5f);
                yield new float[]{1, 0, 1 - k, k};
            }
            // The hold pose keeps full weight while the overall weight fades it over 10 ticks.
            case END -> new float[]{1 - smooth(t / 10f), 0, 0, 1};
        };
    }

    /** Poses the caster's model for the current phase, blended over the existing pose. */
    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        S s = STATES.get(player.getId());
        if (s == null) return;
        float t = s.age + pt;
        float[] w = weights(s, t);
        float e = w[0], tense = w[1], lunge = w[2], hold = w[3];
        // Below this weight the model is left untouched.
        if (e <= 0.001f) return;
        boolean air = FlightClient.isFlying(player) || !player.onGround();

        // During the lunge the sword arm follows the head's aim.
        float aimX = Mth.clamp(-Mth.HALF_PI + m.head.xRot, -3f, 0.2f);
        float aimY = m.head.yRot;
        float jit = 0.05f * s.hit * Mth.sin((player.tickCount + pt) * 3.9f);

        // Outside HOLD, h is fixed at 32, a late point of the hold curve. A non-impaling thrust
        // never uses h past 6.
        float h = s.phase == Phase.HOLD ? t : 32f;
        if (!s.impaled) h = Math.min(h, 6f);
        // Before HOLD, a non-impaling thrust uses the fully dropped arm.
        float po = s.phase == Phase.HOLD ? pullOut(s, t) : (s.impaled ? 0 : 1f);

        float holdX = s.impaled ? -Mth.HALF_PI - ExclusiveProcedure.raise(h) : Mth.lerp(po, -Mth.HALF_PI, 0.35f);
        float holdY = s.impaled ? ExclusiveProcedure.sweep(h) : 0;

        // Right arm holds the sword; left arm counterbalances.
        float rx = tense * 0.85f + lunge * aimX + hold * holdX + jit;
        float ry = tense * 0.25f + lunge * aimY + hold * holdY;
        float rz = tense * 0.25f;
        m.rightArm.xRot = Mth.lerp(e, m.rightArm.xRot, rx);
        m.rightArm.yRot = Mth.lerp(e, m.rightArm.yRot, ry);
        m.rightArm.zRot = Mth.lerp(e, m.rightArm.zRot, rz);
        m.leftArm.xRot = Mth.lerp(e, m.leftArm.xRot, tense * -1f + lunge * 0.9f + hold * 0.10f);
        m.leftArm.yRot = Mth.lerp(e, m.leftArm.yRot, tense * 0.3f);
        m.leftArm.zRot = Mth.lerp(e, m.leftArm.zRot, lunge * -0.2f + hold * -0.12f);
        // While impaled, body and head lean in for a window of the hold.
        float close = s.impaled && s.phase == Phase.HOLD
                ? smooth((t - 6f) / 6f) * (1f - smooth((t - 20f) / 4f)) : 0f;
        // These are added on top of the pose rather than blended, so they scale by e directly.
        m.body.xRot += (tense * 0.3f + lunge * 0.45f + hold * 0.12f * close) * e;
        m.head.xRot += 0.18f * close * e;

        if (!air) {
            m.leftLeg.xRot = Mth.lerp(e, m.leftLeg.xRot, tense * -0.4f + lunge * -0.25f + hold * -0.25f);
            m.rightLeg.xRot = Mth.lerp(e, m.rightLeg.xRot, tense * 0.35f + lunge * 0.55f + hold * 0.30f);
        } else {
            // In the air the legs blend only during the lunge and hold, not during tense.
            m.leftLeg.xRot = Mth.lerp(e * (lunge + hold), m.leftLeg.xRot, 0.15f);
            m.rightLeg.xRot = Mth.lerp(e * (lunge + hold), m.rightLeg.xRot, 0.30f);
        }

        // Keep the head turned toward the hold direction while the body is tilted to it.
        if (hold > 0f) {
            float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
            // The body-to-hold yaw gap is clamped to ±1.2 rad so the head never twists past that.
            float d = Mth.clamp(Mth.wrapDegrees(bodyYaw - s.yaw) * D2R, -1.2f, 1.2f);
            m.head.yRot += d * hold * e;
        }
        // Copied last so the hat layer follows every head change above.
        m.hat.copyFrom(m.head);
    }

    /** Rotates the caster's body toward the hold yaw during HOLD and END. */
    public static void applyTilt(Player p, PoseStack ps, float pt) {
        S s = STATES.get(p.getId());
        if (s == null || (s.phase != Phase.HOLD && s.phase != Phase.END)) return;
        float t = s.age + pt;
        // Hold weight times overall weight, so the tilt fades out with END.
        float w = weights(s, t)[3] * weights(s, t)[0];
        if (w <= 0.001f) return;
        float bodyYaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
        // Rotates by the gap between body yaw and hold yaw, scaled by w. At w = 1 the body lines
        // up with the hold direction.
        ps.mulPose(Axis.YP.rotationDegrees(Mth.wrapDegrees(bodyYaw - s.yaw) * w));
    }

    /** True while the caster should keep world-space arms. */
    public static boolean worldArms(int id, float pt) {
        S s = STATES.get(id);
        // States whose overall weight is 0.02 or less do not count.
        return s != null && weights(s, s.age + pt)[0] > 0.02f;
    }

    /** Whether {@code id} has an active skill state. */
    public static boolean active(int id) {
        return STATES.containsKey(id);
    }
}
