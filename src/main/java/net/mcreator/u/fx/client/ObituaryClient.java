/*
 * Draws the client-side effects of a chop attack. Network callbacks (onChopStart, onChop,
 * onWindow, onStun, onSlash, onDecap, onBlast) fill static maps keyed by entity id. onClientTick
 * advances the shared tick counter and ages chops, bleeding, neck sprays, stun timers and
 * severed-head physics; render events then read that state. A chop's age feeds pose(), which
 * apply() and onComputeFov turn into limb angles and a field-of-view change, and trailing()
 * decides when Layer (third person) or onRenderStage (first person) records blade samples for
 * renderTrails to draw as a fading ribbon. A decapitated entity's head is hidden between
 * RenderLivingEvent Pre and Post, while the captured head part tumbles on its own; a tick with no
 * level clears all of this state.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.u.flight.client.FlightClient;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side effects of the Obituary: the chop pose, the blade trail, stun sway,
 * severed heads and blood.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class ObituaryClient {
    private ObituaryClient() {
    }

    private static final float FOLLOW = 3.0F;
    private static final float RECOVER = 8.0F;
    /** Base blood colour, scaled per particle. */
    private static final float[] BLOOD = {0.4F, 0.03F, 0.03F};
    /**
     * Ticks a severed head lives: onClientTick drops it once its age passes this, and renderHeads
     * shrinks it over ages 200 to 220.
     */
    private static final int HEAD_LIFE = 220;

    // ── the impact pose ─────────────────────────────────────────────────────────────

    /** Per-attacker swing clock; an entry in {@code CHOPS} drives the pose and the trail. */
    private static final class Chop {
        /** Ticks since the wind-up. */
        int age;
    }

    /** A severed head tumbling on its own. */
    private static final class Head {
        /**
         * Part taken from the victim renderer's model, so renderHeads must save and restore its
         * pose and visibility around each draw.
         */
        ModelPart head;
        ModelPart hat;
        ResourceLocation tex;
        /**
         * Position this tick; the previous-tick copy below lets renderHeads interpolate by partial
         * tick.
         */
        double x, y, z;
        double xo, yo, zo;
        /**
         * Velocity in blocks per tick, reduced by gravity and drag in tickHead.
         */
        double vx, vy, vz;
        /**
         * Rotation angles in degrees, fed straight into the Axis rotations in renderHeads.
         */
        float rx, ry, rz;
        float rxo, ryo, rzo;
        /** Spin per tick, degrees. */
        float sx, sy, sz;
        float scale = 1.0F;
        int age;
        /**
         * Once set, tickHead only copies the previous values and advances age, so the head lies
         * still until it expires.
         */
        boolean resting;
    }

    /**
     * Chop clocks by entity id: created by onChopStart or onChop, advanced every tick and removed
     * once age passes 21.
     */
    private static final Map<Integer, Chop> CHOPS = new HashMap<>();

    // ── the cleave trail ────────────────────────────────────────────────────────────

    private static final ResourceLocation TRAIL_TEX =
            ResourceLocation.fromNamespaceAndPath("u_", "textures/fx/obituary_slash.png");
    /**
     * 280 ms in nanoseconds; samples older than this are dropped, and a sample's age fraction is
     * its elapsed time divided by this.
     */
    private static final long TRAIL_LIFE = 280_000_000L;
    /** Out past the tip: the slash should outreach the blade. */
    private static final double TRAIL_EXT = 0.6;
    /** How far toward the root the inner rail reaches, relative to blade length. */
    private static final double TRAIL_IN = 0.3;

    /**
     * Blade tip and base in world space plus the System.nanoTime capture time, so trails fade by
     * wall clock rather than by ticks.
     */
    private record Sample(Vec3 tip, Vec3 base, long nanos) {
    }

    /**
     * Recent blade samples per entity id, oldest first, filled by record and drained by
     * renderTrails.
     */
    private static final Map<Integer, ArrayDeque<Sample>> TRAILS = new HashMap<>();

    /** Whether the swing of {@code id} is in the part of the chop that draws a trail. */
    private static boolean trailing(int id, float pt) {
        Chop c = CHOPS.get(id);
        if (c == null) return false;
        float t = c.age + pt;
        // W matches the wind-up length in pose(), so the window runs from t = 4.6 to 9.2: from
        // just before the swing starts to 1.2 ticks after its 3-tick arc ends. Example: age 5 and
        // pt 0.3 give 5.3, inside the window.
        float W = 5f;
        return t >= W - 0.4f && t <= W + 3f + 1.2f;
    }

    /** Adds a world-space sample unless it repeats the last one within 20 ms; keeps at most 80. */
    private static void record(int id, Vec3 tip, Vec3 base) {
        ArrayDeque<Sample> q = TRAILS.computeIfAbsent(id, k -> new ArrayDeque<>());
        Sample last = q.peekLast();
        long now = System.nanoTime();
        // A squared distance of 0.0001 is a 0.01-block move; the sample is kept if the tip moved
        // at least that far or 20 ms have passed.
        if (last == null || last.tip.distanceToSqr(tip) >= 0.0001 || now - last.nanos >= 20_000_000L) {
            q.addLast(new Sample(tip, base, now));
            while (q.size() > 80) q.pollFirst();
        }
    }

    /**
     * Uniform Catmull-Rom: 0.5 * (2p1 + (p2 - p0)t + (2p0 - 5p1 + 4p2 - p3)t² + (3p1 - p0 - 3p2 +
     * p3)t³), which gives p1 at t = 0 and p2 at t = 1.
     */
    private static Vec3 catmull(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double t2 = t * t, t3 = t2 * t;
        return p1.scale(2).add(p2.subtract(p0).scale(t))
                .add(p0.scale(2).subtract(p1.scale(5)).add(p2.scale(4)).subtract(p3).scale(t2))
                .add(p3.subtract(p0).add(p1.scale(3)).subtract(p2.scale(3)).scale(t3)).scale(0.5);
    }

    /**
     * Draws every trail with an identity pose and camera-relative vertices. Queues that empty out
     * are removed here, so TRAILS empties itself once swings stop.
     */
    private static void renderTrails(MultiBufferSource.BufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        if (TRAILS.isEmpty() || mc.level == null) return;
        long now = System.nanoTime();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        PoseStack ps = new PoseStack();
        PoseStack.Pose pose = ps.last();
        Iterator<Map.Entry<Integer, ArrayDeque<Sample>>> it = TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            ArrayDeque<Sample> q = it.next().getValue();
            while (!q.isEmpty() && now - q.peekFirst().nanos > TRAIL_LIFE) q.pollFirst();
            if (q.isEmpty()) {
                it.remove();
                continue;
            }
            // A single sample cannot form a segment; it is kept until it expires or a second
            // sample arrives.
            if (q.size() < 2) continue;
            // Ribbon between an outer rail past the tip and an inner rail that closes
            // in on the outer one as the sample ages.
            List<Sample> ls = new ArrayList<>(q);
            int n = ls.size();
            Vec3[] outer = new Vec3[n], inner = new Vec3[n];
            float[] age = new float[n];
            for (int i = 0; i < n; i++) {
                Sample sm = ls.get(i);
                Vec3 dir = sm.tip.subtract(sm.base);
                // Falls back to straight up when tip and base coincide, so normalize never runs on
                // a zero vector.
                dir = dir.lengthSqr() > 1e-6 ? dir.normalize() : new Vec3(0, 1, 0);
                // Example: a sample 140 ms old gets age 0.5.
                age[i] = Mth.clamp((now - sm.nanos) / (float) TRAIL_LIFE, 0f, 1f);
                outer[i] = sm.tip.add(dir.scale(TRAIL_EXT));
                Vec3 in = sm.tip.subtract(dir.scale(sm.tip.distanceTo(sm.base) * TRAIL_IN));
                // At age 0 the inner rail sits fully at the inward point; at age 1 it has moved
                // 85% of the way toward the outer rail. Example: a 1-block blade gives outer = tip
                // + 0.6 and in = tip - 0.3, a width of 0.9 that shrinks to 0.135 at full age.
                inner[i] = outer[i].lerp(in, 1 - 0.85 * age[i]);
            }
            // A single light value, taken at the newest tip, is used for the whole ribbon.
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(ls.get(n - 1).tip));
            VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(TRAIL_TEX));
            // Catmull-Rom subdivision between consecutive samples.
            final int SUB = 4;
            Vec3 po = null, pi = null;
            float pa = 0;
            // Four subpoints per segment, at t = 0, 0.25, 0.5 and 0.75. Neighbour indices are
            // clamped, so the end segments reuse the end samples as their outer control points;
            // each new subpoint closes a quad with the previous one.
            for (int i = 0; i < n - 1; i++) for (int k = 0; k < SUB; k++) {
                double t = k / (double) SUB;
                Vec3 o = catmull(outer[Math.max(0, i - 1)], outer[i], outer[i + 1], outer[Math.min(n - 1, i + 2)], t);
                Vec3 in = catmull(inner[Math.max(0, i - 1)], inner[i], inner[i + 1], inner[Math.min(n - 1, i + 2)], t);
                // Age is blended linearly, not along the spline, so fade and texture u advance
                // evenly within a segment.
                float a = Mth.lerp((float) t, age[i], age[i + 1]);
                if (po != null) quad(vc, pose, cam, po, pi, in, o, pa, a, light);
                po = o;
                pi = in;
                pa = a;
            }
            // t never reaches 1 in the loop, so this final quad joins the last subpoint to the
            // newest sample itself. po is set here because n is at least 2, which makes the loop
            // run at least 4 times.
            quad(vc, pose, cam, po, pi, inner[n - 1], outer[n - 1], pa, age[n - 1], light);
        }
    }

    /**
     * Vertex order is outer0, inner0, inner1, outer1. u carries age and v is 0 on the outer rail
     * and 1 on the inner one. Alpha is 1 - age², so it stays near opaque early: age 0.5 gives
     * 0.75, age 1 gives 0.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
            Vec3 o0, Vec3 i0, Vec3 i1, Vec3 o1, float a0, float a1, int light) {
        float al0 = 1 - a0 * a0, al1 = 1 - a1 * a1;
        vtx(vc, pose, cam, o0, a0, 0, al0, light);
        vtx(vc, pose, cam, i0, a0, 1, al0, light);
        vtx(vc, pose, cam, i1, a1, 1, al1, light);
        vtx(vc, pose, cam, o1, a1, 0, al1, light);
    }

    /**
     * Subtracting the camera position matches the camera-relative space of the stage; the normal
     * is a fixed up vector because the ribbon has no single facing.
     */
    private static void vtx(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 p, float u, float v, float alpha, int light) {
        vc.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(1f, 1f, 1f, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, 0f, 1f, 0f);
    }

    /** Records blade samples from the right arm of third-person wielders while a chop is trailing. */
    public static final class Layer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        /**
         * Added to each player renderer by onAddLayers.
         */
        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer p,
                float limbSwing, float limbSwingAmount, float pt, float ageInTicks,
                float netHeadYaw, float headPitch) {
            // The local player in first person has no visible arm model; onRenderStage samples
            // that case instead.
            if (!trailing(p.getId(), pt) || firstPersonSelf(p)) return;
            ps.pushPose();
            // The layer's pose stack is already relative to the camera, so after the arm transform
            // the points below are camera-relative, and adding the camera position gives world
            // coordinates.
            getParentModel().rightArm.translateAndRotate(ps);  // the held arm
            Matrix4f m = ps.last().pose();
            // Two points along the arm in its local units: a distal one for the tip and one near
            // the shoulder pivot for the base.
            Vector3f tip = m.transformPosition(-0.0625f, 0.75f, 0f, new Vector3f());
            Vector3f base = m.transformPosition(-0.0625f, 0.0625f, 0f, new Vector3f());
            ps.popPose();
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vec3 tw = cam.add(tip.x, tip.y, tip.z);
            // Skip samples that land too far from the wielder.
            if (tw.distanceToSqr(p.getPosition(pt).add(0, 1.2, 0)) > 16) return;
            record(p.getId(), tw, cam.add(base.x, base.y, base.z));
        }
    }

    /**
     * True only for the entity the camera follows, and only in a first-person camera mode.
     */
    private static boolean firstPersonSelf(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        return e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * Runs once per player skin model, so both player renderer variants get a Layer.
     */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins())
            if (event.getSkin(skin) instanceof PlayerRenderer pr) pr.addLayer(new Layer(pr));
    }

    // ── state: stunned clocks, head physics, blood ──────────────────────────────────

    /** [entityId, tick the stun ends] */
    private static final Map<Integer, Integer> STUNNED = new HashMap<>();
    /**
     * Ids whose head and hat are hidden while rendering; pruned each tick once the entity is no
     * longer in the level.
     */
    private static final Set<Integer> DECAPPED = new HashSet<>();
    private static final List<Head> HEADS = new ArrayList<>();
    /** [victimId, sprays left, dir x, y, z] — the neck keeps spraying for a few ticks */
    private static final List<double[]> SPRAYS = new ArrayList<>();
    /**
     * Local tick counter behind the STUNNED and BLEEDING end ticks. It advances only in
     * onClientTick, never resets, and stops while paused or frozen.
     */
    private static int ticks;

    // ── wire ────────────────────────────────────────────────────────────────────────

    public static void onBlast(int targetId, Vec3 at, Vec3 dir, float power) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !Fx.ready()) return;
        // A zero direction falls back to +Z so that normalize is never called on it.
        Vec3 d = dir.lengthSqr() > 1e-6 ? dir.normalize() : new Vec3(0, 0, 1);
        // Effect scale grows with power: power 2 gives 1.6.
        FxRecipes.impact(level, at.x, at.y, at.z, d.x, d.y, d.z, 1f + 0.3f * power);
        FxRecipes.shockRing(level, at.x + d.x * 0.6, at.y + d.y * 0.6, at.z + d.z * 0.6,
                d, 0.2f, 2f, 8, 0.4f, 1);
    }

    /**
     * A stun count of zero or less cancels the stun. Otherwise the end tick is ticks + stunTicks:
     * at tick 100 with 40 ticks, the entry ends at 140 and is removed on tick 141.
     */
    public static void onStun(int id, int stunTicks) {
        Minecraft mc = Minecraft.getInstance();
        if (stunTicks <= 0) {
            STUNNED.remove(id);
            return;
        }
        STUNNED.put(id, ticks + stunTicks);
        ClientLevel level = mc.level;
        if (level == null) return;
        // Camera shake, aberration and sound are applied only when the stunned entity is the local
        // player.
        if (mc.player != null && mc.player.getId() == id) {
            ImpactAberration.hit(1f);
            FlightClient.shake(1.6f, 18);
            mc.player.playSound(SoundEvents.BELL_RESONATE, 0.35f, 2f);
        }
        Entity e = level.getEntity(id);
        if (e != null && Fx.ready()) {
            Vec3 h = e.getEyePosition();
            FxRecipes.shockRing(level, h.x, h.y, h.z, Vec3.ZERO, 0.1f, 0.9f, 5, 0.5f, 0);
        }
    }

    /**
     * Always replaces the clock with age 0, so a new wind-up restarts a chop that is already
     * running.
     */
    public static void onChopStart(int id) {
        CHOPS.put(id, new Chop());
        Minecraft mc = Minecraft.getInstance();
        // Starting a chop closes the local player's window until onWindow opens it again.
        if (mc.player != null && mc.player.getId() == id) windowUntil = -1;
    }

    /**
     * Level game time at which the chop window closes; -1 means closed.
     */
    private static long windowUntil = -1;

    /** Opens the local player's chop window for the given number of ticks. */
    public static void onWindow(int id, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.player.getId() != id) return;
        // Uses the level's game time rather than the local counter, so the window keeps its length
        // even while the local clock is not advancing.
        windowUntil = mc.level.getGameTime() + ticks;
    }

    public static boolean chopReady() {
        Minecraft mc = Minecraft.getInstance();
        // The end tick is inclusive: a window opened at game time 1000 for 5 ticks reports ready
        // through tick 1005.
        return windowUntil >= 0 && mc.level != null && mc.level.getGameTime() <= windowUntil;
    }

    public static void onChop(int id, Vec3 origin, Vec3 look) {
        Minecraft mc = Minecraft.getInstance();
        Chop c = CHOPS.computeIfAbsent(id, k -> new Chop());
        // Jumps past the 5-tick wind-up straight into the swing phase of pose(); a chop already
        // past that point keeps its age.
        c.age = Math.max(c.age, 5);
        if (mc.player != null && mc.player.getId() == id) {
            FlightClient.shake(1.2f, 5);
            ImpactAberration.hit(0.3f);
        }
    }

    /** Hides the victim's head, launches a copy of it and sprays blood from the neck. */
    public static void onDecap(int victimId, Vec3 neck, Vec3 dir) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // Marking the victim hides its head from now on; any bleeding from an earlier slash stops,
        // because the neck spray takes over.
        DECAPPED.add(victimId);
        BLEEDING.remove(victimId);
        Entity e = level.getEntity(victimId);
        // A zero direction falls back to +X.
        Vec3 d = dir.lengthSqr() > 1e-6 ? dir.normalize() : new Vec3(1, 0, 0);
        if (e instanceof LivingEntity le) {
            Head h = captureHead(le);
            if (h != null) {
                RandomSource r = level.random;
                Vec3 eye = le.getEyePosition();
                // Starts just below the eye with the previous position set equal, so the first
                // interpolated frame does not streak from elsewhere.
                h.x = h.xo = eye.x;
                h.y = h.yo = eye.y - 0.1;
                h.z = h.zo = eye.z;
                // Horizontal launch of 0.35 to 0.55 along the cut direction, plus an upward speed
                // of 0.32 to 0.5 that ignores the direction's own Y.
                h.vx = d.x * (0.35 + r.nextDouble() * 0.2);
                h.vy = 0.32 + r.nextDouble() * 0.18;
                h.vz = d.z * (0.35 + r.nextDouble() * 0.2);
                // Starts at the victim's head yaw and pitch so the tumble begins from the pose it
                // had.
                h.ry = h.ryo = -le.getYHeadRot();
                h.rx = h.rxo = le.getXRot();
                h.sx = (r.nextFloat() - 0.5f) * 50;
                h.sy = (r.nextFloat() - 0.5f) * 40;
                // Roll spin always has a size of 25 to 50 degrees per tick, with a random sign.
                h.sz = (r.nextFloat() < 0.5f ? -1 : 1) * (25 + r.nextFloat() * 25);
                HEADS.add(h);
            }
            // Layout [id, ticks left, dx, dy, dz]; onClientTick counts the second slot down and
            // sprays for 10 ticks.
            SPRAYS.add(new double[]{victimId, 10, d.x, d.y, d.z});
        }
        if (!Fx.ready()) return;
        RandomSource r = level.random;
        int n = Fx.count(level, 14f);
        for (int i = 0; i < n; i++) {
            // Each drop moves 0.12 to 0.37 along the cut, with Gaussian sideways spread and a lift
            // of 0.08 to 0.23.
            Vec3 v = d.scale(0.12 + r.nextDouble() * 0.25)
                    .add(r.nextGaussian() * 0.06, 0.08 + r.nextDouble() * 0.15, r.nextGaussian() * 0.06);
            float k = 0.8f + r.nextFloat() * 0.3f;
            Fx.grain(level, neck.x, neck.y, neck.z)
                    .velocity(v.x, v.y, v.z).physics(0.97, 0.06)
                    .size(0.045f, 0.045f).life(20 + r.nextInt(15))
                    .color(BLOOD[0] * k, BLOOD[1] * k, BLOOD[2] * k).minLight(5).spawn();
        }
        // Impact ring at the wound.
        FxRecipes.shockRing(level, neck.x, neck.y, neck.z, d, 0.05f, 0.6f, 4, 0.4f, 0);
    }

    public static void onSlash(int victimId, Vec3 at, Vec3 dir, int bleedTicks) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 d = dir.lengthSqr() > 1e-6 ? dir.normalize() : new Vec3(1, 0, 0);
        // Overwrites any earlier end tick, so a later, shorter slash can shorten the bleeding.
        BLEEDING.put(victimId, ticks + bleedTicks);
        if (!Fx.ready()) return;
        FxRecipes.impact(level, at.x, at.y, at.z, d.x, d.y, d.z, 0.8f);
        RandomSource r = level.random;
        int n = Fx.count(level, 8f);
        for (int i = 0; i < n; i++) {
            Vec3 v = d.scale(0.1 + r.nextDouble() * 0.18)
                    .add(r.nextGaussian() * 0.05, 0.05 + r.nextDouble() * 0.1, r.nextGaussian() * 0.05);
            float k = 0.8f + r.nextFloat() * 0.3f;
            Fx.grain(level, at.x, at.y, at.z)
                    .velocity(v.x, v.y, v.z).physics(0.97, 0.06)
                    .size(0.04f, 0.04f).life(18 + r.nextInt(12))
                    .color(BLOOD[0] * k, BLOOD[1] * k, BLOOD[2] * k).minLight(5).spawn();
        }
    }

    /** [victimId, tick the bleeding ends] */
    private static final Map<Integer, Integer> BLEEDING = new HashMap<>();

    // ── severed heads ───────────────────────────────────────────────────────────────

    /** Borrows the head (and hat) part and texture from the victim's renderer; null if it has no head. */
    private static Head captureHead(LivingEntity le) {
        // Returns null for non-living renderers and for models without a head, and onDecap then
        // skips the flying head.
        EntityRenderer<? super LivingEntity> r = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(le);
        if (!(r instanceof LivingEntityRenderer<?, ?> lr)) return null;
        EntityModel<?> m = lr.getModel();
        if (!(m instanceof HeadedModel hm)) return null;
        Head h = new Head();
        h.head = hm.getHead();
        // Only humanoid models have a hat overlay; for other models hat stays null and renderHeads
        // skips it.
        if (m instanceof HumanoidModel<?> hu) h.hat = hu.hat;
        h.tex = r.getTextureLocation(le);
        // Babies get a 0.75 factor on top of the entity's own scale, which also scales the
        // collision radius in tickHead.
        h.scale = le.getScale() * (le.isBaby() ? 0.75f : 1f);
        return h;
    }

    /**
     * Copies current values to previous before anything else, so a resting head still interpolates
     * cleanly and keeps ageing toward removal.
     */
    private static void tickHead(ClientLevel level, Head h) {
        h.xo = h.x; h.yo = h.y; h.zo = h.z;
        h.rxo = h.rx; h.ryo = h.ry; h.rzo = h.rz;
        h.age++;
        if (h.resting) return;
        // Gravity of 0.045 per tick, then 2% drag on every axis.
        h.vy -= 0.045;
        h.vx *= 0.98; h.vy *= 0.98; h.vz *= 0.98;
        double nx = h.x + h.vx, ny = h.y + h.vy, nz = h.z + h.vz;
        // Collision radius of 0.22 blocks at scale 1.
        double rad = 0.22 * h.scale;
        // Ground: seat the head on the collision top and bounce.
        BlockPos below = BlockPos.containing(nx, ny - rad, nz);
        BlockState st = level.getBlockState(below);
        boolean solidBelow = !st.getCollisionShape(level, below).isEmpty();
        // Only a falling head lands; one moving upward passes through.
        if (solidBelow && h.vy < 0) {
            // Seats the head on the real collision top, so a slab (top 0.5) holds it higher than a
            // full block.
            double top = below.getY() + st.getCollisionShape(level, below).max(Direction.Axis.Y);
            ny = top + rad;
            // Sound needs an impact faster than 0.12 per tick; blood puffs also need the head to
            // be younger than 60 ticks.
            if (Math.abs(h.vy) > 0.12) {
                level.playLocalSound(nx, ny, nz, st.getSoundType().getHitSound(),
                        SoundSource.BLOCKS, 0.6f, 0.6f, false);
                if (h.age < 60 && Fx.ready()) {
                    float k = 0.85f;
                    for (int i = 0; i < 3; i++)
                        Fx.grain(level, nx, ny - rad + 0.05, nz)
                                .velocity(level.random.nextGaussian() * 0.05, 0.05, level.random.nextGaussian() * 0.05)
                                .physics(0.95, 0.05).size(0.04f, 0.04f).life(12)
                                .color(BLOOD[0] * k, BLOOD[1] * k, BLOOD[2] * k).minLight(5).spawn();
                }
            }
            // Keeps 30% of the vertical speed: landing at -0.3 bounces up at 0.09. Horizontal
            // speed and spin are damped on every landing.
            h.vy = -h.vy * 0.3;
            h.vx *= 0.6; h.vz *= 0.6;
            h.sx *= 0.55f; h.sy *= 0.55f; h.sz *= 0.55f;
            // Comes to rest when vertical speed is under 0.05 and horizontal speed under about
            // 0.045 blocks per tick (squared 0.002).
            if (Math.abs(h.vy) < 0.05 && h.vx * h.vx + h.vz * h.vz < 0.002) {
                h.resting = true;
                h.vx = h.vy = h.vz = 0;
            }
        }
        // Walls (only when not landing): bounce back horizontally.
        BlockPos side = BlockPos.containing(nx, ny, nz);
        // Only runs when nothing was found below, and it cancels the horizontal move for this tick
        // while reversing it at 30%.
        if (!level.getBlockState(side).getCollisionShape(level, side).isEmpty() && !solidBelow) {
            h.vx = -h.vx * 0.3;
            h.vz = -h.vz * 0.3;
            nx = h.x;
            nz = h.z;
        }
        h.x = nx; h.y = ny; h.z = nz;
        h.rx += h.sx; h.ry += h.sy; h.rz += h.sz;
        // Drips a drop of blood every second tick during the first 18 ticks of flight.
        if (h.age < 18 && h.age % 2 == 0 && Fx.ready()) {
            float k = 0.8f + level.random.nextFloat() * 0.3f;
            Fx.grain(level, h.x, h.y - 0.1, h.z)
                    .velocity(0, -0.02, 0)
                    .physics(0.97, 0.05).size(0.035f, 0.035f).life(16)
                    .color(BLOOD[0] * k, BLOOD[1] * k, BLOOD[2] * k).minLight(5).spawn();
        }
    }

    private static void renderHeads(float pt, MultiBufferSource.BufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        for (Head h : HEADS) {
            double x = Mth.lerp(pt, h.xo, h.x);
            double y = Mth.lerp(pt, h.yo, h.y);
            double z = Mth.lerp(pt, h.zo, h.z);
            // Shrinks away over its last 20 ticks.
            float fade = h.age > 200 ? Math.max(0f, (HEAD_LIFE - h.age - pt) / 20f) : 1f;
            PoseStack ps = new PoseStack();
            ps.translate(x - cam.x, y - cam.y, z - cam.z);
            ps.mulPose(Axis.YP.rotationDegrees(Mth.lerp(pt, h.ryo, h.ry)));
            ps.mulPose(Axis.XP.rotationDegrees(Mth.lerp(pt, h.rxo, h.rx)));
            ps.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(pt, h.rzo, h.rz)));
            float s = h.scale * fade;
            // Flipping X and Y matches the mirrored model space that entity parts are built in, so
            // the head is drawn upright.
            ps.scale(-s, -s, s);
            // In the flipped space this moves the part a quarter block, half the 8-pixel head, so
            // the head box sits around the tracked point instead of hanging off its pivot.
            ps.translate(0, 0.25, 0);
            // The parts belong to the live model: render at a zero pose, then restore.
            PartPose saved = h.head.storePose();
            // Visibility is restored too, because onRenderLivingPre hides this same part while a
            // decapitated victim is drawn.
            boolean vis = h.head.visible;
            h.head.loadPose(PartPose.ZERO);
            h.head.visible = true;
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(x, y, z));
            // Cutout for the head itself; the hat overlay below uses a translucent type for its
            // partly transparent texels.
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(h.tex));
            h.head.render(ps, vc, light, OverlayTexture.NO_OVERLAY);
            h.head.loadPose(saved);
            h.head.visible = vis;
            if (h.hat != null) {
                PartPose hs = h.hat.storePose();
                boolean hv = h.hat.visible;
                h.hat.loadPose(PartPose.ZERO);
                h.hat.visible = true;
                h.hat.render(ps, buffers.getBuffer(RenderType.entityTranslucent(h.tex)),
                        light, OverlayTexture.NO_OVERLAY);
                h.hat.loadPose(hs);
                h.hat.visible = hv;
            }
        }
    }

    // ── render wiring ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Runs after entities so the trail and heads draw over the scene in world space.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // First person has no arm model for the Layer to read: sample the drawn fist in camera space.
        if (mc.player != null && firstPersonSelf(mc.player) && trailing(mc.player.getId(), pt)) {
            Vector3f fist = FlameHands.fpFistLocal(false);
            if (fist != null) {
                Camera camera = mc.gameRenderer.getMainCamera();
                float k = FlameHands.handScale();
                // Same shoulder point as fpArm, with X and Y scaled by the hand scale so the base
                // follows the drawn arm.
                Vector3f sh = new Vector3f(0.3f * k, -0.55f * k, -0.25f);
                // Camera-local points are rotated into world orientation, then offset by the
                // camera position.
                Vector3f tw = camera.rotation().transform(new Vector3f(fist));
                Vector3f bw = camera.rotation().transform(sh);
                Vec3 cp = camera.getPosition();
                record(mc.player.getId(), cp.add(tw.x, tw.y, tw.z), cp.add(bw.x, bw.y, bw.z));
            }
        }
        // Samples recorded above may be the first entry in TRAILS, which is why this check comes
        // after recording.
        if (HEADS.isEmpty() && TRAILS.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        renderHeads(pt, buffers);
        renderTrails(buffers);
        // Flushes the buffers now so the geometry is drawn at this stage rather than later.
        buffers.endBatch();
    }

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        // A renderer's model is shared by every entity it draws, so the head is hidden only here
        // and shown again in onRenderLivingPost.
        if (DECAPPED.contains(e.getId())) {
            EntityModel<?> m = event.getRenderer().getModel();
            if (m instanceof HeadedModel hm) hm.getHead().visible = false;
            if (m instanceof HumanoidModel<?> hu) hu.hat.visible = false;
        }
        // Stunned bodies sag and sway, easing out over the last 10 ticks.
        Integer until = STUNNED.get(e.getId());
        if (until != null) {
            float t = e.tickCount + FxClock.pt(event.getPartialTick());
            // Remaining stun ticks divided by 10, clamped: 10 or more gives 1, 5 gives 0.5 and 0
            // gives 0.
            float k = Mth.clamp((until - ticks) / 10f, 0f, 1f);
            PoseStack ps = event.getPoseStack();
            // Sags 0.04 blocks with a ±6° roll and a ±4° pitch at different rates, so the sway
            // never repeats in step.
            ps.translate(0, -0.04 * k, 0);
            ps.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.21f) * 6f * k));
            ps.mulPose(Axis.XP.rotationDegrees(Mth.sin(t * 0.16f + 1.3f) * 4f * k));
        }
    }

    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        // Restores what onRenderLivingPre hid, so the next entity drawn with this model keeps its
        // head.
        if (!DECAPPED.contains(event.getEntity().getId())) return;
        EntityModel<?> m = event.getRenderer().getModel();
        if (m instanceof HeadedModel hm) hm.getHead().visible = true;
        if (m instanceof HumanoidModel<?> hu) hu.hat.visible = true;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (FxClock.frozen()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Leaving the world drops all per-entity state, because ids from one level mean nothing in
        // the next.
        if (level == null) {
            windowUntil = -1;
            CHOPS.clear();
            TRAILS.clear();
            STUNNED.clear();
            BLEEDING.clear();
            DECAPPED.clear();
            HEADS.clear();
            SPRAYS.clear();
            return;
        }
        // Paused ticks advance nothing, so timers, heads and trails hold still.
        if (mc.isPaused()) return;
        ticks++;
        Iterator<Map.Entry<Integer, Integer>> bit = BLEEDING.entrySet().iterator();
        while (bit.hasNext()) {
            Map.Entry<Integer, Integer> en = bit.next();
            Entity e = level.getEntity(en.getKey());
            // The end tick is inclusive; dead or unloaded victims stop bleeding at once.
            if (e == null || !e.isAlive() || en.getValue() < ticks) {
                bit.remove();
                continue;
            }
            // Drips every third tick, offset by id so several victims drip on different ticks.
            if (Fx.ready() && (ticks + en.getKey()) % 3 == 0) {
                RandomSource r = level.random;
                // Neck point: eye height minus 12% of body height, capped at 0.3; a 1.8-block body
                // gives 0.216.
                Vec3 n = e.getEyePosition().subtract(0, Math.min(0.3, e.getBbHeight() * 0.12), 0);
                float yr = e.getYRot() * 0.017453292f;
                // The (cos, sin) of yaw is perpendicular to the facing, so the drip comes from one
                // side of the neck, 35% of the body width out.
                double ox = Mth.cos(yr) * e.getBbWidth() * 0.35;
                double oz = Mth.sin(yr) * e.getBbWidth() * 0.35;
                float k = 0.75f + r.nextFloat() * 0.3f;
                Fx.grain(level, n.x + ox, n.y, n.z + oz)
                        .velocity(r.nextGaussian() * 0.01, -0.02, r.nextGaussian() * 0.01).physics(0.97, 0.05)
                        .size(0.035f, 0.035f).life(24)
                        .color(BLOOD[0] * k, BLOOD[1] * k, BLOOD[2] * k).collide().minLight(5).spawn();
            }
        }
        // Ages each chop before testing it, so a chop is removed after 21 ticks. pose() has
        // already faded it to nothing by t = 19.
        CHOPS.values().removeIf(c -> ++c.age > 21f);
        // Sparks off the leading edge of active trails.
        if (Fx.ready()) {
            for (Map.Entry<Integer, ArrayDeque<Sample>> en : TRAILS.entrySet()) {
                ArrayDeque<Sample> q = en.getValue();
                // Sparks only during the trailing window, checked at partial tick 0 because this
                // runs once per tick.
                if (q.size() < 2 || !trailing(en.getKey(), 0f)) continue;
                Sample a = q.peekLast();
                Vec3 dir = a.tip.subtract(a.base);
                dir = dir.lengthSqr() > 1e-6 ? dir.normalize() : Vec3.ZERO;
                // 0.48 past the newest tip, inside the 0.6 extension of the outer rail.
                Vec3 at = a.tip.add(dir.scale(0.48));
                RandomSource r = level.random;
                for (int i = 0; i < 3; i++)
                    Fx.pixel(level, at.x + r.nextGaussian() * 0.15, at.y + r.nextGaussian() * 0.15,
                                    at.z + r.nextGaussian() * 0.15)
                            .blend(FxParticle.Blend.SOFT)
                            .velocity(dir.x * 0.08 + r.nextGaussian() * 0.03, dir.y * 0.08 + r.nextGaussian() * 0.03,
                                    dir.z * 0.08 + r.nextGaussian() * 0.03)
                            .physics(0.85, 0).size(0.035f, 0.02f).life(6 + r.nextInt(4)).fade(0f, 0.5f)
                            .intensity(0.9f).color(1f, 1f, 1f).minLight(5).spawn();
            }
        }
        // Removed only once the counter passes the end tick, matching the timing in onStun.
        STUNNED.values().removeIf(u -> u < ticks);
        DECAPPED.removeIf(id -> level.getEntity(id) == null);
        if (mc.player != null && STUNNED.containsKey(mc.player.getId())) ImpactAberration.hit(0.3f);
        Iterator<Head> it = HEADS.iterator();
        while (it.hasNext()) {
            Head h = it.next();
            tickHead(level, h);
            // Age is raised inside tickHead, so a head is removed on the tick its age becomes 221.
            if (h.age > HEAD_LIFE) it.remove();
        }
        Iterator<double[]> sit = SPRAYS.iterator();
        while (sit.hasNext()) {
            double[] s = sit.next();
            Entity e = level.getEntity((int) s[0]);
            // Decrements the count in place; a count of 10 sprays on 10 ticks and is removed when
            // it drops below 0 or the victim is gone.
            if (e == null || (s[1] -= 1) < 0) {
                sit.remove();
                continue;
            }
            if (!Fx.ready()) continue;
            Vec3 n = e.getEyePosition().subtract(0, 0.15, 0);
            RandomSource r = level.random;
            for (int i = 0; i < 2; i++) {
                float k = 0.8f + r.nextFloat() * 0.3f;
                // Slots 2 and 4 give a slight horizontal drift along the cut; the upward speed of
                // 0.12 to 0.22 ignores the cut's Y.
                Fx.grain(level, n.x, n.y, n.z)
                        .velocity(s[2] * 0.05 + r.nextGaussian() * 0.04, 0.12 + r.nextDouble() * 0.1,
                                s[4] * 0.05 + r.nextGaussian() * 0.04)
                        .physics(0.97, 0.06).size(0.04f, 0.04f).life(18 + r.nextInt(10))
                        .color(BLOOD[0] * k, BLOOD[1] * k, BLOOD[2] * k).minLight(5).spawn();
            }
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Leaves the FOV alone when another effect has already replaced the configured value.
        if (!event.usedConfiguredFov()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float[] w = pose(mc.player.getId(), (float) event.getPartialTick());
        if (w == null) return;
        // Widens slightly while raising, narrows through the swing.
        float extra = 0.04f * w[1] * (1 - w[2]) - 0.06f * w[2] * w[0];
        event.setFOV(event.getFOV() * (1 + extra * mc.options.fovEffectScale().get()));
    }

    /**
     * Smoothstep 3x² - 2x³ on a clamped input: 0.5 gives 0.5, and 0.25 gives 0.15625.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3 - 2 * x);
    }

    /** {effect, raise, swing} for the chop of {@code id}, or null when no chop is showing. */
    public static float[] pose(int id, float pt) {
        // Three phases: an ease-out raise over 5 ticks, a 3-tick swing, then a hold until t = 11
        // and a smoothstep fade to 0 at t = 19. Examples: t = 2.5 gives raise 0.75; t = 6.5 gives
        // swing 1 - 0.25 * 0.8 = 0.8; t = 15 gives effect 0.5.
        Chop c = CHOPS.get(id);
        if (c == null) return null;
        float t = c.age + pt;
        float W = 5f;
        float S = 3f;
        float raise, swing, e;
        if (t < W) {
            float x = t / W;
            raise = 1 - (1 - x) * (1 - x);
            swing = 0;
            e = raise;
        } else if (t < W + S) {
            raise = 1;
            float x = (t - W) / S;
            swing = 1 - (1 - x) * (1 - x) * (1 - x * 0.4f);
            e = 1;
        } else {
            raise = 1;
            swing = 1;
            e = 1 - smooth((t - W - S - 3f) / 8f);
        }
        // Returns null once the effect has faded, so callers leave the model and FOV untouched.
        if (e <= 0.001f) return null;
        return new float[]{e, raise, swing};
    }

    /**
     * Runs after the model has been set up normally; every target angle is blended in by the
     * effect, so a fading chop returns the limbs to their own animation.
     */
    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        float[] w = pose(player.getId(), pt);
        if (w == null) return;
        float e = w[0];
        float raise = w[1];
        float swing = w[2];
        boolean swung = swing > 0;
        // Head pitch minus 90° points the arm along the gaze, clamped between -3 and 0.2 radians.
        float aimX = Mth.clamp(-1.5707964f + m.head.xRot, -3f, 0.2f);
        float aimY = m.head.yRot;
        // The wind-up twists the body back to -0.5 radians; the swing sweeps it from -0.5 to 0.55.
        float body = swung ? Mth.lerp(swing, -0.5f, 0.55f) : -0.5f * raise;
        m.body.yRot = Mth.lerp(e, m.body.yRot, body);
        float by = m.body.yRot;
        // Shoulders follow the body twist.
        m.rightArm.z = Mth.sin(by) * 5f;
        m.rightArm.x = -Mth.cos(by) * 5f;
        m.leftArm.z = -Mth.sin(by) * 5f;
        m.leftArm.x = Mth.cos(by) * 5f;
        float rx, ry, rz;
        if (!swung) {
            // Blends from the arm's current angles toward the raised aim over the wind-up.
            rx = Mth.lerp(raise, m.rightArm.xRot, aimX - 0.95f);
            ry = Mth.lerp(raise, m.rightArm.yRot, aimY - 1.05f);
            rz = Mth.lerp(raise, m.rightArm.zRot, 0.2f);
        } else {
            // During the swing the angles are absolute, sweeping around the aim direction and
            // ignoring the arm's previous values.
            rx = aimX + Mth.lerp(swing, -0.95f, 0.6f);
            ry = aimY + Mth.lerp(swing, -1.1f, 1.45f);
            rz = Mth.lerp(swing, 0.2f, -0.1f);
        }
        m.rightArm.xRot = Mth.lerp(e, m.rightArm.xRot, rx);
        m.rightArm.yRot = Mth.lerp(e, m.rightArm.yRot, ry);
        m.rightArm.zRot = Mth.lerp(e, m.rightArm.zRot, rz);
        m.leftArm.xRot = Mth.lerp(e, m.leftArm.xRot, 0.35f);
        m.leftArm.yRot = Mth.lerp(e, m.leftArm.yRot, by);
        m.leftArm.zRot = Mth.lerp(e, m.leftArm.zRot, -0.3f);
        m.body.xRot += 0.12f * e;
        // Legs brace only when the player is on the ground and not flying.
        if (!FlightClient.isFlying(player) && player.onGround()) {
            m.rightLeg.zRot = Mth.lerp(e, m.rightLeg.zRot, 0.12f);
            m.leftLeg.zRot = Mth.lerp(e, m.leftLeg.zRot, -0.12f);
            m.leftLeg.xRot = Mth.lerp(e, m.leftLeg.xRot, -0.25f);
            m.rightLeg.xRot = Mth.lerp(e, m.rightLeg.xRot, 0.2f);
        }
        // Keeps the hat overlay aligned with the head part.
        m.hat.copyFrom(m.head);
    }

    /** First-person {shoulder, fist} in camera-local space for a pose from {@link #pose}. */
    public static Vector3f[] fpArm(float[] w) {
        // Returns new vectors each call, so callers may change them.
        float raise = w[1];
        float swing = w[2];
        Vector3f shoulder = new Vector3f(0.3f, -0.55f, -0.25f);
        Vector3f fist;
        if (swing <= 0) {
            // Over the wind-up the fist moves from a low-right rest spot up to the upper left.
            fist = new Vector3f(0.25f, -0.45f, -0.5f).lerp(new Vector3f(-0.42f, 0.06f, -0.6f), raise);
        } else {
            // The swing arc runs from -60° to 88° with radius 0.85: at swing 0 the fist is near
            // (-0.69, 0.04, -0.43), and at swing 1 near (0.90, -0.46, -0.03).
            float phi = (float) Math.toRadians(Mth.lerp(swing, -60f, 88f));
            fist = new Vector3f(Mth.sin(phi) * 0.85f + 0.05f, Mth.lerp(swing, 0.04f, -0.46f), -Mth.cos(phi) * 0.85f);
        }
        return new Vector3f[]{shoulder, fist};
    }
}
