package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.procedures.CollarProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side presentation of the collar grab: the held entity is drawn at the holder's fist,
 * swinging with the fist's motion and pressing against nearby blocks, while its normal render is
 * cancelled. Also poses the holder's arm ({@link #apply}, {@link #fpArm}) and spawns the debris of
 * grinding the held entity against blocks.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class CollarClient {

    private CollarClient() {
    }

    /** Settle time of a fresh grab (ticks). */
    private static final float SETTLE = 4f;
    /** Slide time of a released body back to its real position (ticks). */
    private static final float RELEASE_BLEND = 4f;
    /** Swing spring constants, per tick. */
    private static final float SPRING = 0.28f;
    private static final float DAMP = 0.70f;
    /** Tilt per block/tick of fist motion, capped at MAX_TILT degrees. */
    private static final float DRAG_TILT = 9f;
    private static final float ACC_KICK = 55f;
    private static final float MAX_TILT = 28f;
    /** Press depth producing full contact. */
    private static final double FULL_PRESS = 0.22;
    /** First-person fist position in view space. */
    private static final Vector3f FP_HOLD = new Vector3f(-0.38f, -0.34f, -0.95f);
    /** Rates at which the collision correction grows and shrinks, per second. */
    private static final double CORR_OUT = 45.0;
    private static final double CORR_IN = 16.0;
    /** Rate at which the press direction follows, per second. */
    private static final double DIR_RATE = 14.0;

    /** Per-entity visual state while held. */
    private static final class Held {
        int holderId;
        boolean front;
        /** Ticks held. */
        int age;
        /** Position when grabbed; the settle blends from it. */
        Vec3 from;
        /** Swing state: tilt from fist velocity and acceleration. */
        float pitch, pitchO, pitchV;
        float roll, rollO, rollV;
        Vec3 lastGrip, lastVel = Vec3.ZERO;
        /** Last drawn feet position; the release slide starts from it. */
        Vec3 lastFeet;
        /** Fist offset relative to the holder, used for third-person draws. */
        Vec3 lastFistRel;
        /** Frame the held entity was last drawn in. */
        long drawnFrame = -1;
        /** Press contact 0..1, smoothed toward contactTarget. */
        float contact, contactO;
        float contactTarget;
        /** Smoothed direction the held entity is pressed into. */
        Vec3 pressDir = new Vec3(0, 0, 1);
        /** View-space fist, kept fixed while in contact. */
        Vector3f freeLocal;
        /** Grip relative to the holder's position, used for the arm pose. */
        Vec3 gripRel;
        /** Remaining struggle amplitude from grinds. */
        float grind;
        /** Smoothed collision correction from the desired to the resolved position. */
        Vec3 corr;
        /** prepare() timestamp for the smoothing rates. */
        long lastNanos;
        /** Desired position relative to the holder, sent to the server. */
        Vec3 desiredRel;
        /** Grip from the last first-person draw. */
        Vec3 fpGrip;
        /** Frame fpGrip was set. */
        long fpGripFrame = -10;
    }

    private static final class Release {
        /** Feet position at release; the drawn body slides from it. */
        Vec3 from;
        int age;
    }

    /**
     * HELD is keyed by the held entity, and HOLDER maps each holder back to it. Every change must
     * update both, or heldBy and the render checks disagree.
     */
    private static final java.util.Map<Integer, Held> HELD = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Integer> HOLDER = new java.util.HashMap<>();
    /** Reach animation: ticks since the reach started, per holder. */
    private static final java.util.Map<Integer, Integer> REACH = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Release> RELEASES = new java.util.HashMap<>();
    /** Holders whose arm retracts after losing a hold. */
    private static final java.util.Set<Integer> RETRACT = new java.util.HashSet<>();

    /** Starts the reach animation. */
    public static void onReach(int holderId) {
        REACH.put(holderId, 0);
    }

    public static void onHold(int heldId, int holderId, boolean front) {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        // With no level, the call returns before any state changes, so the old hold is kept too.
        if (level == null) return;
        // A new hold replaces the previous one: the old holder's arm retracts and the body slides
        // from its last drawn feet.
        Held old = HELD.remove(heldId);
        if (old != null) {
            HOLDER.remove(old.holderId);
            // Start at 7, which is out plus hold, so the old holder's arm goes straight into the
            // foldback.
            REACH.put(old.holderId, 7);
            // While in RETRACT, holdMix stays 1, so the arm folds back from the hold pose rather
            // than the reach pose.
            RETRACT.add(old.holderId);
            CollarProcedure.CLIENT_HELD.remove(heldId);
            CollarProcedure.CLIENT_STRUGGLE.remove(heldId);
            if (old.lastFeet != null) {
                Release r = new Release();
                r.from = old.lastFeet;
                RELEASES.put(heldId, r);
            }
        }
        // A negative holder id only ends the hold.
        if (holderId < 0) return;
        Entity e = level.getEntity(heldId);
        Held h = new Held();
        h.holderId = holderId;
        h.front = front;
        // If the held entity is not loaded, from is null and the grab shows no settle slide.
        h.from = e != null ? e.position() : null;
        HELD.put(heldId, h);
        HOLDER.put(holderId, heldId);
        // A holding player needs no reach timer, because extend returns 1 while HOLDER has it.
        REACH.remove(holderId);
        RETRACT.remove(holderId);
        RELEASES.remove(heldId);
        CollarProcedure.CLIENT_HELD.add(heldId);
    }

    /**
     * Unlike a replaced hold, a drop records no release slide and no arm retract.
     */
    public static void onDrop(int holderId) {
        Integer id = HOLDER.remove(holderId);
        if (id != null) {
            HELD.remove(id);
            CollarProcedure.CLIENT_HELD.remove(id);
            CollarProcedure.CLIENT_STRUGGLE.remove(id);
        }
    }

    /** The held entity is ground against a block: debris, dust and puffs at the contact, plus
     *  struggle and camera shake for the holder. {@code packed} holds the block state id shifted
     *  left by 4 and the speed in quarters in the low 4 bits. */
    public static void onGrind(int heldId, Vec3 at, Vec3 dir, float packed) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        var level = mc.level;
        if (level == null) return;
        // The float carries an integer. A float holds integers exactly only up to 2^24, which
        // limits block state ids to below 2^20. Example: code 0x53 gives state id 5 and speed 3/4
        // = 0.75. The speed ranges from 0 to 3.75 in steps of 0.25.
        int code = Math.round(packed);
        net.minecraft.world.level.block.state.BlockState state =
                net.minecraft.world.level.block.Block.stateById(code >> 4);
        float speed = (code & 0xF) / 4f;
        Held h = HELD.get(heldId);
        if (h != null) {
            h.grind = Math.max(h.grind, speed);
            // The holder feels the impact.
            if (mc.player != null && mc.player.getId() == h.holderId) {
                // Only the local player holding the entity shakes. The amplitude ranges from 0.3
                // to 1.5.
                FlightClient.shake(0.30f + 0.6f * Math.min(2f, speed), 4);
            }
        }
        // Struggle and shake above are applied even when no particles are spawned.
        if (!Fx.ready() || state.isAir()) return;
        Entity held = level.getEntity(heldId);
        Vec3 normal = held != null
                ? held.position().add(0, held.getBbHeight() * 0.85, 0).subtract(at) : dir.scale(-1);
        normal = normal.lengthSqr() > 1e-6 ? normal.normalize() : new Vec3(0, 1, 0);
        Vec3 back = dir.lengthSqr() > 1e-6 ? dir.normalize().scale(-1) : Vec3.ZERO;
        net.minecraft.util.RandomSource r = level.random;
        // Particle counts scale down with distance.
        float lod = FxRecipes.lod(at.x, at.z);
        if (lod <= 0f) return;
        // Block chunks.
        int shards = Fx.count(level, (2f + 6f * Math.min(2.5f, speed)) * lod);
        for (int i = 0; i < shards; i++) {
            double out = 0.05 + r.nextDouble() * 0.15;
            // Trail opposite the drag direction.
            double shear = speed * (0.10 + r.nextDouble() * 0.15);
            Vec3 v = normal.scale(out).add(back.scale(shear))
                    .add((r.nextDouble() - .5) * .12, .05 + r.nextDouble() * .12, (r.nextDouble() - .5) * .12);
            float size = 0.04f + r.nextFloat() * (r.nextFloat() < 0.25f ? 0.12f : 0.05f); // occasional larger lumps
            Vec3 from = at.add((r.nextDouble() - .5) * .5, (r.nextDouble() - .5) * .5, (r.nextDouble() - .5) * .5);
            Fx.block(level, from.x, from.y, from.z, state, size > 0.10f ? .5f : .25f)
                    .velocity(v.x, v.y, v.z).physics(.97, .05).size(size, size)
                    .life(30 + r.nextInt(30)).collide().spawn();
        }
        // Fine dust in the block's colour.
        float[] color = FxRecipes.dustColor(level,
                BlockPos.containing(at), state);
        int grains = Fx.count(level, (3f + 8f * Math.min(2.5f, speed)) * lod);
        for (int i = 0; i < grains; i++) {
            Vec3 v = normal.scale(0.04 + r.nextDouble() * 0.12)
                    .add(back.scale(speed * r.nextDouble() * 0.20))
                    .add(0, r.nextDouble() * 0.08, 0);
            float tint = .6f + r.nextFloat() * .35f;
            Fx.grain(level, at.x, at.y, at.z).velocity(v.x, v.y, v.z)
                    .physics(.95, .04).size(.035f, .035f).life(14 + r.nextInt(12))
                    .color(color[0] * tint, color[1] * tint, color[2] * tint)
                    .minLight(5).spawn();
        }
        // Dust puffs, skipped close to the camera.
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        int puffs = Fx.count(level, (.6f + 1.4f * Math.min(2.5f, speed)) * lod);
        for (int i = 0; i < puffs; i++) {
            Vec3 from = at.add(normal.scale(0.15))
                    .add((r.nextDouble() - .5) * .4, (r.nextDouble() - .5) * .4, (r.nextDouble() - .5) * .4);
            // 7 is about 2.6 blocks squared.
            if (from.distanceToSqr(cam) < 7) continue;
            Vec3 v = normal.scale(0.03).add(back.scale(speed * 0.05));
            float size = 0.25f + r.nextFloat() * 0.25f;
            float tint = .85f + r.nextFloat() * .15f;
            Fx.puff(level, from.x, from.y, from.z).velocity(v.x, v.y + .01, v.z)
                    .physics(.88, 0).size(size, size * 1.8f).life(18 + r.nextInt(10))
                    .fade(0f, .5f).intensity(.5f)
                    .color(color[0] * tint, color[1] * tint, color[2] * tint)
                    .minLight(5).spawn();
        }
    }

    /** Smoothstep over a clamped 0-1 phase. */
    private static float smooth(float x) {
        x = net.minecraft.util.Mth.clamp(x, 0f, 1f);
        return x * x * (3 - 2 * x);
    }

    /** The arm's extension, 0 (rest) → 1 (full reach): reach out, hold, fold back.
     *  A holding player's arm stays fully extended. */
    public static float extend(int id, float pt) {
        // A holder's arm stays fully out, whatever the reach timer says.
        if (HOLDER.containsKey(id)) return 1f;
        Integer reach = REACH.get(id);
        if (reach == null) return 0f;
        float elapsed = reach + pt;
        final int out = 3, hold = 4;
        if (elapsed < out) {
            float p = elapsed / out;
            // Ease-out example: at elapsed 1.5, p is 0.5 and the extension is 0.75.
            return 1f - (1f - p) * (1f - p); // ease-out
        }
        if (elapsed < out + hold) return 1f;
        // The foldback runs over 5 ticks, from elapsed 7 to 12.
        return 1f - smooth((elapsed - out - hold) / 5f); // foldback
    }

    /** The entity held by this player, or null. */
    private static Held heldBy(int id) {
        Integer want = HOLDER.get(id);
        return want == null ? null : HELD.get(want);
    }

    /** 0 → 1 as a fresh grab settles; 1 while the arm retracts after losing a hold. */
    public static float holdMix(int id, float pt) {
        Held h = heldBy(id);
        if (h == null) return RETRACT.contains(id) ? 1f : 0f;
        return smooth((h.age + pt) / SETTLE);
    }

    /** Smoothed press contact 0 → 1; 0 without a hold. */
    private static float contact(Held h, float pt) {
        return h == null ? 0f : net.minecraft.util.Mth.lerp(pt, h.contactO, h.contact);
    }

    /** Whether this player holds an entity. */
    public static boolean holding(int id) {
        return HOLDER.containsKey(id);
    }

    /**
     * Aims the holder's left arm along the head and, while the held entity presses against
     * something, toward the grip; adds a tremor and turns the body slightly. Blended by the reach
     * extension.
     */
    public static void apply(net.minecraft.client.model.HumanoidModel<?> model, net.minecraft.world.entity.player.Player player, float pt) {
        float extension = extend(player.getId(), pt);
        if (extension <= 0.001f) return;
        float hold = holdMix(player.getId(), pt);
        Held h = heldBy(player.getId());
        float c = contact(h, pt);
        float aimX = net.minecraft.util.Mth.clamp(-net.minecraft.util.Mth.HALF_PI + model.head.xRot + 0.12f * hold, -3.0f, 0.2f);
        float aimY = model.head.yRot + 0.1f * hold;
        // In contact, turn the arm from the shoulder toward the grip.
        if (c > 0.01f && h.gripRel != null) {
            float yaw = player.getViewYRot(pt);
            float yr = yaw * net.minecraft.util.Mth.DEG_TO_RAD;
            net.minecraft.world.phys.Vec3 left = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.cos(yr), 0, net.minecraft.util.Mth.sin(yr));
            net.minecraft.world.phys.Vec3 shoulder = player.getEyePosition(pt).add(left.scale(0.35)).subtract(0, 0.25, 0);
            net.minecraft.world.phys.Vec3 d = player.getPosition(pt).add(h.gripRel).subtract(shoulder);
            double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
            // Yaw and pitch of the shoulder-to-grip direction, relative to the view.
            float tYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            float tPitch = (float) Math.toDegrees(Math.atan2(d.y, horiz));
            float dYaw = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(tYaw - yaw) * net.minecraft.util.Mth.DEG_TO_RAD, -1.3f, 1.3f);
            // View pitch is positive when looking down, so adding it gives the pitch relative to
            // the view.
            float dPitch = net.minecraft.util.Mth.clamp((tPitch + player.getViewXRot(pt)) * net.minecraft.util.Mth.DEG_TO_RAD, -1.3f, 1.3f);
            aimX -= dPitch * c;
            aimY += dYaw * c;
        }
        // Tremor from holding, contact and grinding.
        float time = player.tickCount + pt;
        float tr = hold * (0.012f + 0.02f * c) * net.minecraft.util.Mth.sin(time * 1.7f)
                + (h != null ? 0.01f * Math.min(2f, h.grind) * net.minecraft.util.Mth.sin(time * 9.3f) : 0f);
        // Blending by the extension eases from the model's own arm pose into the aim.
        model.leftArm.xRot = net.minecraft.util.Mth.lerp(extension, model.leftArm.xRot, aimX + tr);
        model.leftArm.yRot = net.minecraft.util.Mth.lerp(extension, model.leftArm.yRot, aimY);
        model.leftArm.zRot = net.minecraft.util.Mth.lerp(extension, model.leftArm.zRot, 0f);
        model.body.yRot += -0.08f * hold - 0.10f * c;
    }

    /** First-person arm points in view space: {start, target}. While in contact the target turns
     * toward the grip. */
    public static org.joml.Vector3f[] fpArm(int id, float pt) {
        float hold = holdMix(id, pt);
        org.joml.Vector3f hi = new org.joml.Vector3f(-0.27f, -0.46f, -0.32f).lerp(new org.joml.Vector3f(-0.36f, -0.5f, -0.3f), hold);
        org.joml.Vector3f target = new org.joml.Vector3f(-0.05f, -0.21f, -1.40f)
                .lerp(new org.joml.Vector3f(-0.42f, -0.42f, -1.4f), hold);
        Held h = heldBy(id);
        float c = contact(h, pt); // press contact 0..1
            // Project the grip into view space and point the hand at it.
            if (c > 0.01f && h.gripRel != null) {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                if (mc.player != null) {
                    net.minecraft.client.Camera camera = mc.gameRenderer.getMainCamera();
                    net.minecraft.world.phys.Vec3 g = mc.player.getPosition(pt).add(h.gripRel)
                            .subtract(camera.getPosition());
                    org.joml.Vector3f v = new org.joml.Quaternionf(camera.rotation()).conjugate()
                            .transform(new org.joml.Vector3f((float) g.x, (float) g.y, (float) g.z));
                    // Aim only when the grip lies in front of the view, with z below -0.2. The
                    // target is placed at depth 1.4 to match the rest target.
                    if (v.z < -0.2f) {
                        v.normalize().mul(1.4f);
                        target.lerp(v, c);
                    }
                }
            }
        return new org.joml.Vector3f[]{hi, target};
    }

    /** The first-person grip projected into view space, with the hand scale divided out of x and y;
     * null without a recent first-person draw. */
    public static org.joml.Vector3f fpGripHand(int id) {
        Held h = heldBy(id);
        // The first-person grip counts as current for 2 frames after its draw. After that it is
        // stale.
        if (h == null || h.fpGrip == null || frame - h.fpGripFrame > 2) return null;
        net.minecraft.client.Camera camera =
                net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera();
        net.minecraft.world.phys.Vec3 g = h.fpGrip.subtract(camera.getPosition());
        org.joml.Vector3f v = new org.joml.Quaternionf(camera.rotation()).conjugate()
                .transform(new org.joml.Vector3f((float) g.x, (float) g.y, (float) g.z));
        float k = FlameHands.handScale();
        return new org.joml.Vector3f(v.x / k, v.y / k, v.z);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // While frozen, state is neither advanced nor cleared, even without a level.
        if (FxClock.frozen()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        var level = mc.level;
        if (level == null) {
            HELD.clear();
            HOLDER.clear();
            REACH.clear();
            RETRACT.clear();
            RELEASES.clear();
            CollarProcedure.CLIENT_HELD.clear();
            CollarProcedure.CLIENT_STRUGGLE.clear();
            return;
        }
        // While paused, no aim is sent and no timer advances.
        if (mc.isPaused()) return;
        // Send the local holder's desired position to the server every tick.
        if (mc.player != null) {
            Held mine = heldBy(mc.player.getId());
            if (mine != null && mine.desiredRel != null) {
                PacketDistributor.sendToServer(new CollarProcedure.CollarAimMessage(
                        (float) mine.desiredRel.x, (float) mine.desiredRel.y, (float) mine.desiredRel.z));
            }
        }
        // Advance reach and release timers, dropping finished ones.
        REACH.replaceAll((k, v) -> v + 1);
        // Reach spans 3 ticks out, 4 ticks held and 5 ticks of foldback, ending at elapsed 12. The
        // timer is dropped once it passes 13.
        REACH.values().removeIf(v -> v > 13);
        // A retract ends together with its reach timer.
        RETRACT.removeIf(id -> !REACH.containsKey(id));
        // The age is raised before the test, so a release is drawn for ages 1 to 4 and removed on
        // the fifth tick.
        RELEASES.values().removeIf(r -> ++r.age > RELEASE_BLEND);
        // Update swing, contact and struggle state for each hold.
        java.util.Iterator<java.util.Map.Entry<Integer, Held>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Held h = entry.getValue();
            Entity holder = level.getEntity(h.holderId);
            Entity held = level.getEntity(entry.getKey());
            // Without a loaded player holder or held entity, the entry is kept, but its age and
            // swing do not advance.
            if (!(holder instanceof net.minecraft.world.entity.player.Player player) || held == null) continue;
            h.age += 1f;
            swing(h, player);
            h.contactO = h.contact;
            // The contact rises by 65% of the gap per tick and falls by 35%. Example: rising from
            // 0 toward 1 gives 0.65, then 0.8775.
            h.contact += (h.contactTarget - h.contact) * (h.contactTarget > h.contact ? 0.65f : 0.35f);
            // The grind decays by 30% per tick. Example: 2 becomes 1.4, then 0.98.
            h.grind *= 0.7f;
            // Struggle is flagged only above 0.30 contact and is cleared as soon as contact drops
            // back.
            if (h.contact > 0.30f) CollarProcedure.CLIENT_STRUGGLE.add(entry.getKey());
            else CollarProcedure.CLIENT_STRUGGLE.remove(entry.getKey());
        }
    }

    /** Shaking the fist tilts the held body: pitch from forward motion, roll from sideways motion,
     * with extra kicks from changes in velocity. */
    private static void swing(Held h, net.minecraft.world.entity.player.Player p) {
        // This runs per tick, so tick positions are used. The yaw comes from the head, not the
        // view.
        float yaw = p.getYHeadRot() * net.minecraft.util.Mth.DEG_TO_RAD;
        net.minecraft.world.phys.Vec3 fwd = new net.minecraft.world.phys.Vec3(-net.minecraft.util.Mth.sin(yaw), 0, net.minecraft.util.Mth.cos(yaw));
        net.minecraft.world.phys.Vec3 left = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.cos(yaw), 0, net.minecraft.util.Mth.sin(yaw));
        net.minecraft.world.phys.Vec3 grip = p.getEyePosition().add(left.scale(0.33)).add(p.getViewVector(1f).scale(0.9));
        net.minecraft.world.phys.Vec3 v = h.lastGrip == null ? net.minecraft.world.phys.Vec3.ZERO : grip.subtract(h.lastGrip);
        // 36 is 6 blocks per tick squared. A larger jump is taken as a teleport, so it adds no
        // tilt or kick.
        if (v.lengthSqr() > 36) v = net.minecraft.world.phys.Vec3.ZERO; // teleport guard
        net.minecraft.world.phys.Vec3 acc = v.subtract(h.lastVel); // change in velocity
        h.lastGrip = grip;
        h.lastVel = v;
        float vf = (float) v.dot(fwd);  // forward motion -> pitch
        float vl = (float) v.dot(left); // sideways motion -> roll
        float af = (float) acc.dot(fwd);
        float al = (float) acc.dot(left);
        float av = (float) acc.y;
        h.pitchO = h.pitch;
        h.rollO = h.roll;
        float pitchT = net.minecraft.util.Mth.clamp(vf * DRAG_TILT, -MAX_TILT, MAX_TILT);
        float rollT = net.minecraft.util.Mth.clamp(-vl * DRAG_TILT, -MAX_TILT, MAX_TILT);
        // Damped spring toward the drag tilt, plus kicks from acceleration.
        h.pitchV += (pitchT - h.pitch) * SPRING + net.minecraft.util.Mth.clamp(af * ACC_KICK, -8f, 8f)
                + net.minecraft.util.Mth.clamp(av * 12f, -2f, 2f);
        h.rollV += (rollT - h.roll) * SPRING + net.minecraft.util.Mth.clamp(-al * ACC_KICK, -8f, 8f);
        h.pitchV *= DAMP;
        h.rollV *= DAMP;
        // This limit sits above MAX_TILT, so kicks can carry the tilt past the drag target.
        h.pitch = net.minecraft.util.Mth.clamp(h.pitch + h.pitchV, -34f, 34f);
        h.roll = net.minecraft.util.Mth.clamp(h.roll + h.rollV, -34f, 34f);
    }

    // ------------------------------------------------------------------------------------------------
    // Render: held entities are drawn at the holder's fist after the entity pass; their normal
    // render is cancelled. The frame counter keeps each entity to one draw per frame.
    // ------------------------------------------------------------------------------------------------
    private static LivingEntity drawing;
    private static Vec3 drawGrip;
    private static Vec3 drawFeet;
    private static float drawPitch, drawRoll, drawYaw;
    private static int drawLight;
    private static long frame;

    @SubscribeEvent
    public static void onRenderStage(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        // Count frames here, before the entity pass, so that the layer and the stage pass both
        // compare drawnFrame against the same value, and an entity the layer already drew in this
        // frame is not drawn again after the entity pass.
        if (event.getStage() == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY) {
            frame += 1;
            return;
        }
        if (event.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (HELD.isEmpty()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // The partial tick ignores the frozen-tick state.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean any = false;
        for (var entry : HELD.entrySet()) {
            Held h = entry.getValue();
            // The player layer draws in the entity pass, before AFTER_ENTITIES. It sets
            // drawnFrame, so this pass only draws holds that the layer did not reach this frame.
            if (h.drawnFrame == frame) continue;
            Entity owner = level.getEntity(h.holderId);
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity held)) continue;
            if (!(owner instanceof net.minecraft.world.entity.player.Player p)) continue;
            // Fixed world fist override; currently unused.
            Vec3 kf = null;
            if (kf != null) {
                Vec3 eye = p.getEyePosition(pt);
                Quaternionf rot = lookRot(p, pt);
                Vector3f fistLocal = rot.conjugate(new Quaternionf()).transform(new Vector3f(
                        (float) (kf.x - eye.x), (float) (kf.y - eye.y), (float) (kf.z - eye.z)));
                drawHeld(held, h, p, eye, rot, fistLocal, false, pt, buffers);
                any = true;
                continue;
            }
            if (firstPerson(p)) {
                // First person: the fist sits at a fixed spot in view space, scaled with the hand.
                Camera camera = mc.gameRenderer.getMainCamera();
                Quaternionf rot = new Quaternionf(camera.rotation());
                float k = FlameHands.handScale();
                // Only x and y follow the hand scale. fpGripHand divides the same two axes back
                // out.
                Vector3f local = new Vector3f(FP_HOLD.x * k, FP_HOLD.y * k, FP_HOLD.z);
                drawHeld(held, h, p, camera.getPosition(), rot, local, true, pt, buffers);
            } else {
                // Third person reuses the fist from the last draw. Until one draw has stored
                // lastFistRel, the held entity is not drawn here.
                if (h.lastFistRel == null) continue;
                Vec3 eye = p.getEyePosition(pt);
                Quaternionf rot = lookRot(p, pt);
                Vec3 fist = p.getPosition(pt).add(h.lastFistRel);
                // Fist in local view space.
                Vector3f fistLocal = rot.conjugate(new Quaternionf()).transform(new Vector3f(
                        (float) (fist.x - eye.x), (float) (fist.y - eye.y), (float) (fist.z - eye.z)));
                drawHeld(held, h, p, eye, rot, fistLocal, false, pt, buffers);
            }
            any = true;
        }
        if (any) buffers.endBatch();
    }

    private static boolean firstPerson(Entity holder) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return holder == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** The holder's view rotation as a quaternion. */
    private static Quaternionf lookRot(net.minecraft.world.entity.player.Player p, float pt) {
        return new Quaternionf().rotationYXZ(net.minecraft.util.Mth.PI - p.getViewYRot(pt) * net.minecraft.util.Mth.DEG_TO_RAD,
                -p.getViewXRot(pt) * net.minecraft.util.Mth.DEG_TO_RAD, 0f);
    }

    /** Computes the pose and renders the held entity through the dispatcher, with {@link #drawing}
     * set so {@link #onRenderLiving} applies the pose instead of cancelling. */
    private static void drawHeld(LivingEntity held, Held h, net.minecraft.world.entity.player.Player holder,
                                 Vec3 eye, Quaternionf rot, Vector3f fistLocal, boolean fp, float pt,
                                 net.minecraft.client.renderer.MultiBufferSource buffers) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        prepare(held, h, holder, eye, rot, fistLocal, fp, pt);
        h.drawnFrame = frame;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        double x = net.minecraft.util.Mth.lerp(pt, held.xo, held.getX());
        double y = net.minecraft.util.Mth.lerp(pt, held.yo, held.getY());
        double z = net.minecraft.util.Mth.lerp(pt, held.zo, held.getZ());
        drawing = held;
        CollarProcedure.CLIENT_DRAWING = held.getId();
        // Clear the flags in finally. If drawing stayed set after a throw, later renders of this
        // entity would keep taking the held pose instead of being cancelled.
        try {
            mc.getEntityRenderDispatcher().render(held, x - cam.x, y - cam.y, z - cam.z,
                    drawYaw, pt, new com.mojang.blaze3d.vertex.PoseStack(), buffers, drawLight);
        } finally {
            drawing = null;
            CollarProcedure.CLIENT_DRAWING = -1;
        }
    }

    /** Computes the frame's pose (grip, feet, pitch, roll, yaw, light) and sets the held entity's
     * rotation fields to match. */
    private static void prepare(LivingEntity held, Held h, net.minecraft.world.entity.player.Player holder,
                                Vec3 eye, Quaternionf rot, Vector3f fistLocal, boolean fp, float pt) {
        float c = contact(h, pt);
        // While pressed, keep the view-space fist from before the contact.
        if (h.freeLocal == null || c < 0.02f) h.freeLocal = new Vector3f(fistLocal);
        Vector3f fl = rot.transform(new Vector3f(h.freeLocal));
        Vec3 fist = eye.add(fl.x, fl.y, fl.z);
        // Yaw override; NaN uses the holder's view yaw.
        float kongYaw = Float.NaN;
        float yaw = Float.isNaN(kongYaw)
                ? holder.getViewYRot(pt)
                : kongYaw;
        float yr = yaw * net.minecraft.util.Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-net.minecraft.util.Mth.sin(yr), 0, net.minecraft.util.Mth.cos(yr));
        double w = held.getBbWidth();
        double hh = held.getBbHeight();
        // First person pushes the body out along the horizontal view ray to the fist.
        Vec3 push = fwd;
        if (fp) {
            Vec3 ray = fist.subtract(eye);
            ray = new Vec3(ray.x, 0, ray.z);
            if (ray.lengthSqr() > 1e-4) push = ray.normalize();
        }
        // Desired feet: half a body width out from the fist, the grip height below it.
        double gripH = hh * 0.82;
        // Example: for a body 0.6 wide and 1.8 tall, the feet sit 0.3 beyond the fist and about
        // 1.48 below it.
        Vec3 desired = fist.add(push.scale(w * 0.5)).subtract(0, gripH, 0);
        h.desiredRel = desired.subtract(holder.getPosition(pt));
        Vec3 resolvedRaw = CollarProcedure.resolve(held.level(), held, holder.getPosition(pt), desired);
        // How far the desired position sits inside blocks drives the contact.
        Vec3 press = desired.subtract(resolvedRaw);
        // Press is desired minus resolved. A floor that lifts the body gives a negative y, which
        // is kept out of the penetration and counted as floorPress instead.
        Vec3 into = new Vec3(press.x, Math.max(0, press.y), press.z); // penetration only
        double p = into.length();
        // Example: a penetration of 0.11 gives a target of 0.5, and 0.22 or more gives full
        // contact.
        h.contactTarget = (float) Mth.clamp(p / FULL_PRESS, 0, 1);
        long nanos = System.nanoTime();
        // The first call assumes one tick, 0.05 s. Later gaps are capped at 0.1 s, so a stall does
        // not jump the smoothing to its end.
        double dt = h.lastNanos == 0 ? 0.05
                : Mth.clamp((nanos - h.lastNanos) / 1e9, 0, 0.1);
        h.lastNanos = nanos;
        // Smooth the collision correction: faster when it grows, slower when it shrinks; large
        // jumps snap.
        Vec3 corrRaw = resolvedRaw.subtract(desired);
        // 16 is 4 blocks squared. A correction that changes more than that is taken over at once.
        if (h.corr == null || h.corr.distanceToSqr(corrRaw) > 16) h.corr = corrRaw;
        else {
            double rate = corrRaw.lengthSqr() > h.corr.lengthSqr() ? CORR_OUT : CORR_IN;
            // Exponential smoothing keeps the speed independent of frame rate. At 60 fps, a
            // growing correction closes about 53% of the gap per frame (1 - e^-0.75) and a
            // shrinking one about 23%.
            h.corr = h.corr.lerp(corrRaw, 1 - Math.exp(-rate * dt));
        }
        Vec3 resolved = desired.add(h.corr);
        // Below 0.01 the direction is kept as it was, which also avoids dividing by a near-zero
        // length.
        if (p > 0.01) { // follow the press direction smoothly; kept while clear
            Vec3 nd = h.pressDir.lerp(into.scale(1 / p), 1 - Math.exp(-DIR_RATE * dt));
            if (nd.lengthSqr() > 1e-6) h.pressDir = nd.normalize();
        }
        double floorPress = Math.max(0, -press.y); // how far the feet are pressed down
        double hf = Math.sqrt(h.pressDir.x * h.pressDir.x + h.pressDir.z * h.pressDir.z);
        // A front hold turns the body to face the holder.
        float baseYaw = h.front ? yaw + 180f : yaw;
        // In horizontal contact, turn the body toward the press direction.
        float faceYaw = baseYaw;
        // Only a press with a horizontal part above 0.3 turns the body.
        if (hf > 0.3) {
                    float wallYaw = (float) Math.toDegrees(Math.atan2(-h.pressDir.x, h.pressDir.z))
                            + (h.front ? 180f : 0f);
                    // wrapDegrees takes the shorter way round. The turn is scaled by both the
                    // contact and the horizontal share.
                    faceYaw = baseYaw + net.minecraft.util.Mth.wrapDegrees(wallYaw - baseYaw) * c * (float) Math.min(1, hf);
                }
        // At full contact the feet are pushed 0.12 further into the press direction.
        Vec3 feet = resolved.add(h.pressDir.scale(0.12 * c));
        float time = holder.tickCount + pt;
        if (h.grind > 0.02f) { // tremor while grinding
            double j = 0.025 * Math.min(2f, h.grind);
            feet = feet.add(net.minecraft.util.Mth.sin(time * 7.9f) * j, net.minecraft.util.Mth.sin(time * 11.3f + 1) * j * 0.6,
                    net.minecraft.util.Mth.sin(time * 9.1f + 2) * j);
        }
        // The grip is kept between 30% and 82% of the body height above the feet, whatever the
        // fist height.
        double gripY = feet.y + net.minecraft.util.Mth.clamp(fist.y - feet.y, hh * 0.3, gripH);
        float fr = faceYaw * net.minecraft.util.Mth.DEG_TO_RAD;
        Vec3 faceDir = new Vec3(-net.minecraft.util.Mth.sin(fr), 0, net.minecraft.util.Mth.cos(fr));
        // The grip sits half a body width behind the feet: along the push when free, along the
        // facing in contact.
        Vec3 backDir = push.scale(1 - c).add(faceDir.scale(h.front ? -c : c));
        // Push and facing can cancel each other. In that case the facing is used.
        backDir = backDir.lengthSqr() > 1e-6 ? backDir.normalize() : faceDir;
        Vec3 grip = new Vec3(feet.x, gripY, feet.z).subtract(backDir.scale(w * 0.5));
        // A fresh grab slides the body from where it was.
        float settle = smooth((h.age + pt) / SETTLE);
        if (h.from != null && settle < 1) {
            Vec3 shown = h.from.lerp(feet, settle);
            grip = grip.add(shown.subtract(feet));
            feet = shown;
        }
        // Swing tilt and idle sway fade with contact and floor pressure; writhing grows with contact.
        float free = (1 - c) * (float) (1 - net.minecraft.util.Mth.clamp(floorPress / 0.3, 0, 0.85));
        float idleP = net.minecraft.util.Mth.sin(time * 0.11f) * 1.3f + net.minecraft.util.Mth.sin(time * 0.53f) * 0.5f;
        float idleR = net.minecraft.util.Mth.sin(time * 0.083f + 1) * 1.6f + net.minecraft.util.Mth.sin(time * 0.61f + 2) * 0.6f;
        float writhe = c * (net.minecraft.util.Mth.sin(time * 1.3f) * 2.5f + net.minecraft.util.Mth.sin(time * 2.9f + 1) * 1.5f);
        drawPitch = (net.minecraft.util.Mth.lerp(pt, h.pitchO, h.pitch) * free + idleP * (1 - c)) * settle;
        drawRoll = (net.minecraft.util.Mth.lerp(pt, h.rollO, h.roll) * free + idleR * (1 - c) + writhe) * settle;
        // Lying-down blend; currently always 0.
        float lie = 0f;
        if (lie > 0.001f) {
            drawPitch = net.minecraft.util.Mth.lerp(lie, drawPitch, -90f);
            drawRoll *= 1 - lie;
        }
        drawYaw = faceYaw;
        drawGrip = grip;
        drawFeet = feet;
        h.lastFeet = feet;
        // This uses the live fist, not the frozen one, so third-person draws follow the actual
        // arm.
        h.lastFistRel = fistWorld(eye, rot, fistLocal).subtract(holder.getPosition(pt));
        h.gripRel = grip.subtract(holder.getPosition(pt));
        if (fp) {
            h.fpGrip = grip;
            h.fpGripFrame = frame;
        }
        // Light: the brighter of the body's middle and the holder's eye.
        Vec3 mid = new Vec3(resolved.x, resolved.y + hh * 0.5, resolved.z);
        // Each light channel takes the larger of the two samples, so a body pressed into a dark
        // block is not drawn black.
        int l1 = net.minecraft.client.renderer.LevelRenderer.getLightColor(held.level(),
                net.minecraft.core.BlockPos.containing(mid));
        int l2 = net.minecraft.client.renderer.LevelRenderer.getLightColor(held.level(), net.minecraft.core.BlockPos.containing(eye));
        drawLight = net.minecraft.client.renderer.LightTexture.pack(
                Math.max(net.minecraft.client.renderer.LightTexture.block(l1), net.minecraft.client.renderer.LightTexture.block(l2)),
                Math.max(net.minecraft.client.renderer.LightTexture.sky(l1), net.minecraft.client.renderer.LightTexture.sky(l2)));
        // Set both the current and the previous values. The renderer's interpolation then gives
        // faceYaw at any partial tick.
        held.yBodyRot = faceYaw;
        held.yBodyRotO = faceYaw;
        held.yHeadRot = faceYaw;
        held.yHeadRotO = faceYaw;
        held.setYRot(faceYaw);
        held.yRotO = faceYaw;
        // A front hold tips the head down, more with contact. A back hold starts tipped up and
        // levels out as contact grows.
        float xr = h.front ? -18f - 6f * c : 8f - 10f * c;
        held.setXRot(xr);
        held.xRotO = xr;
    }

    /** A view-space fist in world space. */
    private static Vec3 fistWorld(Vec3 eye, Quaternionf rot, Vector3f local) {
        Vector3f w = rot.transform(new Vector3f(local));
        return eye.add(w.x, w.y, w.z);
    }

    /** Moves the entity's render to the grip and tilts it about the grip by pitch and roll in the
     * facing frame, then offsets it to the feet. */
    private static void transform(PoseStack ps, LivingEntity held, float pt) {
        double x = net.minecraft.util.Mth.lerp(pt, held.xo, held.getX());
        double y = net.minecraft.util.Mth.lerp(pt, held.yo, held.getY());
        double z = net.minecraft.util.Mth.lerp(pt, held.zo, held.getZ());
        ps.translate(drawGrip.x - x, drawGrip.y - y, drawGrip.z - z); // grip = the fist
        // Turn into the facing frame, pitch and roll there, then turn back. The tilt then happens
        // about the body's own axes, pivoting at the grip. Swapping these steps tilts about world
        // axes.
        ps.mulPose(Axis.YP.rotationDegrees(-drawYaw));
        ps.mulPose(Axis.XP.rotationDegrees(drawPitch));
        ps.mulPose(Axis.ZP.rotationDegrees(drawRoll));
        ps.mulPose(Axis.YP.rotationDegrees(drawYaw));
        // The render origin is the interpolated entity position, so the first translate moves to
        // the grip and this one moves from the grip to the feet.
        ps.translate(drawFeet.x - drawGrip.x, drawFeet.y - drawGrip.y, drawFeet.z - drawGrip.z);
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        Held h = HELD.get(e.getId());
        float pt = FxClock.pt(event.getPartialTick());
        if (h == null) {
            // A hold that just ended: slide from the last drawn feet to the real position.
            Release r = RELEASES.get(e.getId());
            if (r == null) return;
            // k falls from 1 to 0 over RELEASE_BLEND ticks. The offset toward the last drawn feet
            // therefore shrinks to nothing.
            float k = 1f - smooth((r.age + pt) / RELEASE_BLEND);
            double x = net.minecraft.util.Mth.lerp(pt, e.xo, e.getX());
            double y = net.minecraft.util.Mth.lerp(pt, e.yo, e.getY());
            double z = net.minecraft.util.Mth.lerp(pt, e.zo, e.getZ());
            event.getPoseStack().translate((r.from.x - x) * k, (r.from.y - y) * k, (r.from.z - z) * k);
            return;
        }
        // This check must come before the cancel below. Otherwise our own dispatcher call would be
        // cancelled and the held entity would never appear.
        if (drawing == e) {
            // Our own draw: apply the held pose.
            transform(event.getPoseStack(), e, pt);
            return;
        }
        // Held by a player: the normal render is replaced by our draw.
        if (!(e.level().getEntity(h.holderId) instanceof net.minecraft.world.entity.player.Player)) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new Layer(renderer));
            }
        }
    }

    /** Third-person draw from the holder's model: the held entity hangs from the real left-arm fist. */
    public static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer p, float limbSwing,
                           float limbSwingAmount, float pt, float ageInTicks, float netHeadYaw, float headPitch) {
            Integer heldId = HOLDER.get(p.getId());
            // A first-person holder is drawn in the stage pass instead.
            if (heldId == null || firstPerson(p)) return;
            Held h = HELD.get(heldId);
            if (h == null || h.drawnFrame == frame) return;
            if (!(p.level().getEntity(heldId) instanceof LivingEntity held)) return;
            // Fist at the end of the left arm, relative to the camera.
            ps.pushPose();
            getParentModel().leftArm.translateAndRotate(ps);
            Matrix4f m = ps.last().pose();
            // The fist's x offset for slim arms is half the offset for wide arms.
            float fx = p.getSkin().model() == PlayerSkin.Model.SLIM ? 0.03125f : 0.0625f;
            Vector3f fist = m.transformPosition(fx, 0.6875f, 0f, new Vector3f());
            ps.popPose();
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vec3 fistW = cam.add(fist.x, fist.y, fist.z);
            // Ignore fists far from the body.
            if (fistW.distanceToSqr(p.getPosition(pt).add(0, 1.2, 0)) > 16) return;
            Vec3 eye = p.getEyePosition(pt);
            Quaternionf rot = lookRot(p, pt);
            Vec3 rel = fistW.subtract(eye);
            Vector3f local = rot.conjugate(new Quaternionf())
                    .transform(new Vector3f((float) rel.x, (float) rel.y, (float) rel.z));
            drawHeld(held, h, p, eye, rot, local, false, pt, buffers);
        }
    }
}
