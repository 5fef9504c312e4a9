/*
 * Client-side effects for the ground idle and emote clips. A render layer captures each player's
 * hand and upper-back world positions as the model is drawn and stamps them with a frame counter
 * that advances at the AFTER_SKY stage, so readers can reject positions that are a frame or two
 * old. event() turns clip event codes into sounds, particles and cape impulses. tick() runs per
 * game tick to set a hand light and spawn motes. drawStage() gathers shards and ground light spots
 * for Helios players through collect() and then draws them in flushed batches. prop() is the
 * shared read of a clip's channel, scaled by the idle or emote blend.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.u.heliosera.client.HelioseraCapeCloth;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * GROUND IDLE FX: the visuals and event sounds that go with the ground idle and emote clips.
 * {@link #drawStage} draws the prism shards and the ground light spots; {@link FireLight}
 * lights the working hand for Sol's spark and Helios's lantern.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class GroundIdleFx {
    /**
     * Every member is static, so the private constructor only stops instances from being made.
     */
    private GroundIdleFx() {
    }

    // Event codes passed to event().
    static final int EV_WHOOSH = 1, EV_CRACK = 2, EV_KNUCKLES = 3, EV_DUST_HAND = 4,
            EV_IGNITE = 5, EV_SNUFF = 6, EV_CAPE = 7, EV_CHIME = 8, EV_SHATTER = 9,
            EV_TOSS = 10, EV_CATCH = 11, EV_CLOTH = 12, EV_STOMP = 13,
            EV_CAM_EMBER = 20, EV_CAM_ASH = 21, EV_CAM_BEAST = 22, EV_CAM_SNAP = 23,
            EV_CAM_FLARE = 24, EV_CAM_SPROUT = 25;

    // ── Mote palette ───────────────────────────────────────────────────────
    private static final float[] RED = {1.0f, 0.20f, 0.16f};
    /**
     * PINK and RED_DEEP are the start and end colours passed to Fx.pixel for the Sol sparks in
     * tick().
     */
    private static final float[] PINK = {1.0f, 0.72f, 0.68f};
    private static final float[] RED_DEEP = {0.75f, 0.06f, 0.10f};

    // ── Sub-node world positions, per player id ────────────────────────────
    private static final class Hands {
        /**
         * Right and left hand world positions. They are always written together by capture() and
         * stamped with frame.
         */
        Vec3 r, l;
        long frame = -1;
        /**
         * Upper-back point with unit axes: bx is the body's +X, by its -Y and bz its -Z, all taken
         * from the body part's pose. backFrame stamps them.
         */
        Vec3 back;
        final Vector3f bx = new Vector3f(), by = new Vector3f(), bz = new Vector3f();
        long backFrame = -1;
        /**
         * Hand position stored at the EV_TOSS event. collect() uses it as the start of the toss
         * arc and falls back to the throwing hand when it is null.
         */
        Vec3 release;
    }

    /**
     * Keyed by entity id. Entries are created on demand and removed only by clear().
     */
    private static final Map<Integer, Hands> HANDS = new HashMap<>();
    /**
     * Advanced once per AFTER_SKY stage and compared with the stamps in Hands to judge staleness.
     */
    private static long frame;

    /**
     * Creates the record on first use, so writers never see null.
     */
    static Hands hands(int id) {
        return HANDS.computeIfAbsent(id, k -> new Hands());
    }

    /** Back node transform for the Helios cape, or null when the body attachment is stale. */
    public static Vec3 backWorld(int id, Vector3f left, Vector3f up, Vector3f fwd) {
        // Back data may be at most one frame old. Example: backFrame 10 and frame 12 give 2 > 1,
        // so it returns null. On success the three axes are copied into the caller's vectors.
        Hands b = HANDS.get(id);
        if (b == null || b.back == null || frame - b.backFrame > 1) return null;
        left.set(b.bx);
        up.set(b.by);
        fwd.set(b.bz);
        return b.back;
    }

    /** World position of the named hand, or null when the body attachment is stale. */
    public static Vec3 handWorld(int id, boolean left) {
        return hand(id, left);
    }

    /**
     * Hands may be two frames old. With frame 15, a stamp of 13 passes (15-13=2) and a stamp of 12
     * returns null.
     */
    private static Vec3 hand(int id, boolean left) {
        Hands h = HANDS.get(id);
        if (h == null || frame - h.frame > 2) return null;
        return left ? h.l : h.r;
    }

    // ── Capturing the arm world positions mid-render ───────────────────────

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Adds a HandLayer to every player renderer skin model, so capture runs whenever any
        // player is rendered.
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer r) {
                r.addLayer(new HandLayer(r));
            }
        }
    }

    /** Captures arm positions mid-render from the posed player model. */
    public static final class HandLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        HandLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack ps, MultiBufferSource buffers, int light,
                           AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                           float partial, float ageInTicks, float netHeadYaw, float headPitch) {
            // Skips the shadow pass so the captured positions come from the main view's posing.
            if (OpaqueDepth.shadowPass()) return;
            // The pose stack is camera-relative, so the camera position is passed in for capture()
            // to add back to the transformed points.
            capture(getParentModel(), ps, player, Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
        }
    }

    static void capture(PlayerModel<?> model, PoseStack ps, Player p, Vec3 cam) {
        // Interpolated feet position, used only as the anchor for the plausibility checks below.
        Vec3 body = p.getPosition(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        // Back node: a point on the upper back of the torso, with the body's axes.
        ps.pushPose();
        // Push and pop keep the layer's shared pose stack unchanged for later layers. The matrix
        // is copied before the pop, because popping releases that pose entry.
        model.body.translateAndRotate(ps);
        Matrix4f bm = new Matrix4f(ps.last().pose());
        ps.popPose();
        Vector3f o = bm.transformPosition(0, 0.1875f, 0.14375f, new Vector3f());
        Vec3 w = cam.add(o.x, o.y, o.z);
        // Accepts the point only within 3 blocks (9 is 3 squared) of a point one block above the
        // feet, so poses drawn away from the player's world position are not stored.
        if (w.distanceToSqr(body.add(0, 1, 0)) <= 9) {
            Hands hb = hands(p.getId());
            hb.back = w;
            // transformDirection ignores the translation, and normalizing removes any scale in the
            // pose.
            bm.transformDirection(1, 0, 0, hb.bx).normalize();
            bm.transformDirection(0, -1, 0, hb.by).normalize();
            bm.transformDirection(0, 0, -1, hb.bz).normalize();
            hb.backFrame = frame;
        }
        Vec3[] out = new Vec3[2];
        // Index 0 is the right arm and index 1 the left, matching out[0] → r and out[1] → l below.
        for (int i = 0; i < 2; i++) {
            ModelPart arm = i == 0 ? model.rightArm : model.leftArm;
            ps.pushPose();
            arm.translateAndRotate(ps);
            // LimbJoints applies its lower-arm transform on top of the arm's own pose before the
            // hand point is read.
            LimbJoints.lowerTransform(model, arm, ps);
            Matrix4f m = new Matrix4f(ps.last().pose());
            ps.popPose();
            // Hand node near the end of the lowered arm.
            Vector3f h = m.transformPosition(i == 0 ? -0.0625f : 0.0625f, 0.66f, 0, new Vector3f());
            Vec3 w1 = cam.add(h.x, h.y, h.z);
            // Returning here stores neither hand, so the previous pair keeps its old stamp and
            // goes stale instead of storing a mixed pair.
            if (w1.distanceToSqr(body.add(0, 1, 0)) > 9) return;   // implausible, skip
            out[i] = w1;
        }
        Hands hs = hands(p.getId());
        hs.r = out[0];
        hs.l = out[1];
        hs.frame = frame;
    }

    // ── Emitting ───────────────────────────────────────────────────────────

    static void event(Player pl, GroundIdle.S s, int code) {
        // The cast assumes the player is in a client level, which holds for this client-only
        // class.
        ClientLevel level = (ClientLevel) pl.level();
        RandomSource r = level.random;
        // Mirrored clips gesture with the left hand.
        boolean left = s.mirror;
        Vec3 at = pl.position().add(0, 1, 0);
        Vec3 hnd = hand(pl.getId(), left);
        // Fallback when the hand is stale or was never captured: 0.4 blocks along the look
        // direction from chest height.
        if (hnd == null) hnd = at.add(pl.getLookAngle().scale(0.4));

        // Unknown codes fall through to the empty default and do nothing.
        switch (code) {
            case EV_WHOOSH -> sound(level, at, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.35f, 0.55f + r.nextFloat() * 0.1f);
            case EV_CRACK -> sound(level, at.add(0, 0.6, 0), SoundEvents.BONE_BLOCK_HIT, 0.55f, 1.5f + r.nextFloat() * 0.2f);
            case EV_KNUCKLES -> {
                sound(level, hnd, SoundEvents.BONE_BLOCK_STEP, 0.5f, 1.85f);
                sound(level, hnd, SoundEvents.BONE_BLOCK_HIT, 0.35f, 2.0f);
            }
            case EV_DUST_HAND -> {
                dust(level, hnd, 0.6f);
                sound(level, hnd, SoundEvents.STONE_STEP, 0.25f, 0.8f);
            }
            case EV_IGNITE -> {
                sound(level, hnd, SoundEvents.FIRECHARGE_USE, 0.18f, 1.7f);
                // The sound always plays. Particles spawn only when Fx.ready() allows them.
                if (Fx.ready()) for (int i = 0; i < 6; i++) {
                    Vec3 o = hnd.add(rnd(r, 0.05));
                    float sz = 0.10f + r.nextFloat() * 0.06f;
                    // Size runs from 0.10 to 0.16. Each rnd(...).x and .z call draws a separate
                    // random vector.
                    Fx.spirit(level, o.x, o.y + 0.05, o.z)
                            .velocity(rnd(r, 0.03).x, 0.04 + r.nextDouble() * 0.03, rnd(r, 0.03).z)
                            .physics(0.90, -0.002).size(sz, sz * 0.3f).life(7 + r.nextInt(5))
                            .spawn();
                }
            }
            case EV_SNUFF -> {
                sound(level, hnd, SoundEvents.FIRE_EXTINGUISH, 0.22f, 1.9f);
                if (Fx.ready()) for (int i = 0; i < 4; i++) {
                    Vec3 o = hnd.add(rnd(r, 0.04));
                    Fx.puff(level, o.x, o.y + 0.08, o.z)
                            .velocity(rnd(r, 0.01).x, 0.02 + r.nextDouble() * 0.015, rnd(r, 0.01).z)
                            .physics(0.90, 0).size(0.12f, 0.3f).life(16 + r.nextInt(8))
                            .fade(0, 0.6f).intensity(0.35f).color(0.55f, 0.55f, 0.57f)
                            .spawn();
                }
            }
            case EV_CAPE -> {
                // The sideways push flips sign with the mirror, so the cape swings away from the
                // gesturing side.
                HelioseraCapeCloth.impulse(pl.getId(), left ? 0.8f : -0.8f, -0.2f, 1.0f, 9.0f);
                sound(level, at, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.4f, 1.25f);
            }
            case EV_CHIME -> sound(level, hnd, SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 1.35f + r.nextFloat() * 0.15f);
            case EV_SHATTER -> sound(level, hnd, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.3f, 1.6f);
            case EV_TOSS -> {
                // Stores the live hand, which may be null. The toss arc in collect() then falls
                // back to the throwing hand.
                hands(pl.getId()).release = hand(pl.getId(), left);
                sound(level, hnd, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.25f, 1.5f);
            }
            case EV_CATCH -> sound(level, hnd, SoundEvents.AMETHYST_BLOCK_HIT, 0.45f, 1.7f);
            case EV_CLOTH -> sound(level, hnd, SoundEvents.WOOL_HIT, 0.5f, 1.25f);
            case EV_STOMP -> {
                // Stomp dust is spawned at the feet at full strength (k = 1.0), against 0.6 for
                // hand dust.
                dust(level, pl.position().add(0, 0.1, 0), 1.0f);
                // The step sound comes from the sound type of the block under the player.
                BlockState g = level.getBlockState(pl.blockPosition().below());
                sound(level, pl.position(), g.getSoundType(level, pl.blockPosition().below(), pl).getStepSound(),
                        0.6f, 0.7f);
            }
            // Codes 20 to 25 are handed to CamaraClient together with the resolved hand position.
            case EV_CAM_EMBER, EV_CAM_ASH, EV_CAM_BEAST, EV_CAM_SNAP,
                    EV_CAM_FLARE, EV_CAM_SPROUT -> CamaraClient.idleEvent(pl, code, hnd);
            default -> {
            }
        }
    }

    private static void sound(ClientLevel level, Vec3 p, SoundEvent e, float vol, float pitch) {
        // Plays locally in the PLAYERS category. The false flag means no distance-based delay.
        level.playLocalSound(p.x, p.y, p.z, e, SoundSource.PLAYERS, vol, pitch, false);
    }

    /**
     * Each axis is uniform in [-s, s]. For s = 0.05 every component lies within ±0.05.
     */
    private static Vec3 rnd(RandomSource r, double s) {
        return new Vec3((r.nextDouble() - 0.5) * 2 * s, (r.nextDouble() - 0.5) * 2 * s, (r.nextDouble() - 0.5) * 2 * s);
    }

    /** Ground dust ringing {@code at}, tinted by the real tile underfoot. */
    private static void dust(ClientLevel level, Vec3 at, float k) {
        // No particles are allowed, so there is no ground lookup either.
        if (!Fx.ready()) return;
        var gp = new BlockPos.MutableBlockPos();
        // groundBelow fills gp with the found block's position. A null state means no ground was
        // found and no dust is made.
        BlockState g = FxRecipes.groundBelow(level, at.x, at.y, at.z, 2, gp);
        if (g == null) return;
        float[] c = FxRecipes.dustColor(level, gp, g);
        RandomSource r = level.random;
        // Fx.count decides how many puffs a base of 3·k becomes.
        int n = Fx.count(level, 3 * k);
        for (int i = 0; i < n; i++) {
            // A random horizontal heading with speed 0.04 to 0.04+0.05k, plus a small upward lift
            // of 0.01 to 0.03.
            double a = r.nextDouble() * (float) (Math.PI * 2);
            Vec3 v = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.04 + r.nextDouble() * 0.05 * k)
                    .add(0, 0.01 + r.nextDouble() * 0.02, 0);
            float sz = 0.15f + r.nextFloat() * 0.15f * k;
            // Puffs start 0.03 above the top of the found block, so their height comes from the
            // ground, not from at.y.
            Fx.puff(level, at.x, gp.getY() + 1.03, at.z)
                    .velocity(v.x, v.y, v.z).physics(0.86, 0).size(sz, sz * 1.8f)
                    .life(14 + r.nextInt(8)).fade(0, 0.6f).intensity(0.45f)
                    .color(c[0], c[1], c[2]).minLight(5).spawn();
        }
    }

    /** Light stream id for a player's idle props. */
    private static int stream(int id) {
        // Example: id 5 gives stream 700005. tick() multiplies this by 4 to form its light key.
        return 700000 + id;
    }

    // ── The value the renderers read ───────────────────────────────────────

    /** The named clip's prop channel, weighted by the idle or emote blend. */
    static float prop(GroundIdle.S s, String name, float pt) {
        // Overall idle/emote weight, interpolated between the previous and current tick. Zero or
        // less silences every prop.
        float on = Mth.lerp(pt, s.onO, s.on);
        if (on <= 0) return 0;
        Clip2 c = find(s, name);
        if (c == null) return 0;
        // Emote channels are sampled at the emote's playhead. A cancelled emote does not add pt,
        // so the playhead stays on the tick value.
        if (c.emote) {
            GroundIdle.Clip ec = GroundIdle.emoteClip(s.ch, s.emote);
            float e = Mth.lerp(pt, s.ewO, s.ew) * on;
            float v = ec.sample(25, s.cancel ? s.age : s.age + pt);
            // NaN samples read as 0. The emote weight is scaled by 1.4 and capped at 1, so it is
            // full from e ≈ 0.714 upward.
            return Float.isNaN(v) ? 0 : v * Math.min(1f, e * 1.4f);
        }
        // The idle yields while an emote plays.
        float w = Mth.lerp(pt, s.iwO[c.index], s.iw[c.index]) * on;
        float e = Mth.lerp(pt, s.ewO, s.ew) * on;
        float v = c.clip.sample(25, s.clock + pt);
        // Example: sample 1, w = 1, e = 0.5 gives 0.5. A fully blended-in emote (e = 1) silences
        // every idle prop.
        return Float.isNaN(v) ? 0 : v * w * (1f - e);
    }

    /**
     * index addresses iw/iwO for idle clips and holds the emote id for emote clips.
     */
    private record Clip2(GroundIdle.Clip clip, int index, boolean emote) {
    }

    /**
     * The current emote is checked first, so an emote and an idle sharing a name resolve to the
     * emote.
     */
    private static Clip2 find(GroundIdle.S s, String name) {
        GroundIdle.Clip ec = GroundIdle.emoteClip(s.ch, s.emote);
        if (ec != null && ec.name.equals(name)) return new Clip2(ec, s.emote, true);
        GroundIdle.Clip[] a = IdleClips.idles(s.ch);
        // Bounded by both array lengths, so a weight array shorter than the clip list never
        // overruns.
        for (int i = 0; i < a.length && i < s.iw.length; i++) {
            if (a[i].name.equals(name)) return new Clip2(a[i], i, false);
        }
        return null;
    }

    /** An emote's playhead, or -1 if it isn't the thing playing now. */
    private static float emoteAge(GroundIdle.S s, String name, float pt) {
        // -1 is the "not playing" sentinel. Callers test for >= 0 or a window of ticks.
        GroundIdle.Clip ec = GroundIdle.emoteClip(s.ch, s.emote);
        return ec != null && ec.name.equals(name) ? (s.cancel ? s.age : s.age + pt) : -1f;
    }

    // ── Forgetting, and the detail motes ───────────────────────────────────

    static void clear(ClientLevel level, int id) {
        // Turns off the player's light stream and drops the captured positions. The next capture
        // recreates the record.
        FireLight.clearStream(level, stream(id));
        HANDS.remove(id);
    }

    /** Per-tick hand light and motes for the held props. */
    static void tick(ClientLevel level, Player pl, GroundIdle.S s) {
        RandomSource r = level.random;
        // A distinct light key per player, derived from the stream id.
        int key = stream(pl.getId()) * 4;
        if (s.ch == 1) {
            // Sol: one soft warm glow over the gesturing palm.
            float k = prop(s, "sol_spark", 1f);
            Vec3 h = hand(pl.getId(), s.mirror);
            if (k > 0.05f && h != null) {
                // Brightness is round(6k) with a floor of 1. Example: k = 0.5 gives 3.
                FireLight.set(level, key, h, Math.max(1, Math.round(6 * k)));
                if (Fx.ready()) {
                    // Warm motes drift off the palm while the spark is up.
                    float rate = 1.2f * k;
                    // Stochastic rounding: the integer part plus one more with probability equal
                    // to the fraction. Example: k = 1 gives rate 1.2, so 1 mote, or 2 with 20%
                    // chance.
                    int n = (int) rate + (r.nextFloat() < rate - (int) rate ? 1 : 0);
                    for (int i = 0; i < n; i++) {
                        Vec3 o = h.add(rnd(r, 0.04)).add(0, 0.06, 0);
                        float sz = (0.09f + r.nextFloat() * 0.06f) * (0.6f + 0.4f * k);
                        Fx.spirit(level, o.x, o.y, o.z)
                                .velocity(rnd(r, 0.008).x, 0.03 + r.nextDouble() * 0.025, rnd(r, 0.008).z)
                                .physics(0.92, -0.002).size(sz, sz * 0.35f).life(8 + r.nextInt(5)).spawn();
                    }
                    // Occasional pink-to-red pixel sparks.
                    if (r.nextFloat() < 0.20f * k) {
                        Vec3 o = h.add(rnd(r, 0.05));
                        Fx.pixel(level, o.x, o.y + 0.05, o.z)
                                .velocity(rnd(r, 0.02).x, 0.03 + r.nextDouble() * 0.04, rnd(r, 0.02).z)
                                .physics(0.95, -0.001).size(0.035f, 0.02f).life(12 + r.nextInt(8))
                                .color(PINK[0], PINK[1], PINK[2], RED_DEEP[0], RED_DEEP[1], RED_DEEP[2])
                                .emissive(true).spawn();
                    }
                }
            } else {
                // A null position with level 0 is what this code sends whenever the spark is faint
                // or the hand is unknown.
                FireLight.set(level, key, null, 0);
            }
            return;
        }

        // Helios.
        if (s.ch != 2) return;
        float lan = prop(s, "hel_lantern", 1f);
        // The lantern always uses the right hand, whatever the mirror.
        Vec3 h = hand(pl.getId(), false);
        if (lan > 0.1f && h != null) {
            // The lantern lights the hand holding it.
            FireLight.set(level, key, h.add(0, 0.3, 0), Math.max(1, Math.round(9 * lan)));
        } else {
            FireLight.set(level, key, null, 0);
        }
        // The light above is updated even when particles are off. Everything below is motes only.
        if (!Fx.ready()) return;

        // Motes off the prism hand while a held-shard clip plays. The crystal itself is drawn
        // in drawStage.
        for (String n : new String[]{"hel_twirl", "hel_lantern", "hel_inspect"}) {
            float k = prop(s, n, 1f);
            // Each held-shard clip independently has a 0.12·k chance per tick of a mote near the
            // hand.
            if (k > 0.2f && h != null && r.nextFloat() < 0.12f * k) {
                PrismShardClient.mote(level, h.add(0, 0.25, 0).add(rnd(r, 0.12)),
                        new Vec3(0, 0.006, 0), 0.05f, 26 + r.nextInt(12));
            }
        }

        // Motes shed from each fan tip while the fan is spread.
        float fa = emoteAge(s, "hel_fan", 1f);
        // Motes shed only while the fan emote's playhead is between ticks 54 and 66.
        if (fa >= 54 && fa <= 66) {
            for (Vec3 p : fanTips(pl, s, 1f, fa)) {
                if (r.nextFloat() < 0.6f) {
                    PrismShardClient.mote(level, p.add(rnd(r, 0.1)),
                            rnd(r, 0.01).add(0, 0.01, 0), 0.06f, 30 + r.nextInt(15));
                }
            }
        }

        // Motes at the catching hand after the toss.
        float ta = emoteAge(s, "hel_toss", 1f);
        // The catching hand is the one opposite the mirror. Three motes per tick are shed for
        // playhead ticks 74 to 80.
        if (ta >= 74 && ta <= 80 && hand(pl.getId(), !s.mirror) != null) {
            for (int i = 0; i < 3; i++) {
                PrismShardClient.mote(level, hand(pl.getId(), !s.mirror).add(rnd(r, 0.08)),
                        rnd(r, 0.01).add(0, 0.012, 0), 0.055f, 30 + r.nextInt(12));
            }
        }
    }

    // ── The fx pass ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // AFTER_SKY advances the frame counter used to judge captured positions stale.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Returning here means the counter stage never draws.
            frame++;
            return;
        }
        // PrismStage.run decides on which stage drawStage is called.
        PrismStage.run(event, GroundIdleFx::drawStage);
    }

    /** One shard to draw, with its hue seed. */
    private static final class Piece {
        PrismShardClient.Geo g;
        int seed;
    }

    private static void drawStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // FxClock.pt adjusts the frame's partial tick. The same value drives every prop and
        // position in this pass.
        float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();

        // Camera-plane axes for the halo billboards.
        Vector3f leftV = camera.getLeftVector();
        Vector3f upV = camera.getUpVector();
        // Camera right is the negated left vector. These two axes face the halo billboards toward
        // the viewer.
        Vector3f camRight = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
        Vector3f camUp = new Vector3f(upV.x(), upV.y(), upV.z());

        List<Piece> pieces = new ArrayList<>();
        List<float[]> spots = new ArrayList<>();

        for (Player pl : level.players()) {
            GroundIdle.S s = GroundIdle.state(pl.getId());
            // The shard is Helios's.
            if (s == null || s.ch != 2 || GroundIdle.charOf(pl) != 2) continue;
            // Skips invisible players, and the local first-person player unless
            // GroundIdle.fpActive says the clip is visible in first person.
            if (pl.isInvisible() || (pl == mc.getCameraEntity()
                    && mc.options.getCameraType().isFirstPerson() && !GroundIdle.fpActive(pl, pt))) continue;
            // Players beyond 64 blocks from the camera are not drawn.
            if (pl.position().distanceToSqr(cam) > 64 * 64) continue;
            collect(level, pl, s, pt, cam, pieces, spots);
        }
        // Nothing to draw, so no buffer is fetched or flushed.
        if (pieces.isEmpty() && spots.isEmpty()) return;

        MultiBufferSource.BufferSource buffers = IrisOverlay.world();
        Matrix4f pose = event.getPoseStack().last().pose();
        // Game time is wrapped at 100000 ticks so adding pt keeps float precision.
        float time = (level.getGameTime() % 100_000L) + pt;

        if (!pieces.isEmpty()) {
            // Glass first, then the edge light, each flushed before the next.
            VertexConsumer glass = buffers.getBuffer(PrismRenderTypes.glass());
            for (Piece pc : pieces) PrismShardClient.drawGlass(glass, pose, pc.g);
            buffers.endBatch(PrismRenderTypes.glass());

            VertexConsumer light = buffers.getBuffer(PrismRenderTypes.light());
            for (Piece pc : pieces) PrismShardClient.drawEdges(light, pose, pc.g, false, pc.seed, time);
            buffers.endBatch(PrismRenderTypes.light());
        }

        // Halos and ground spots share the soft buffer and are flushed together at the end.
        VertexConsumer glow = buffers.getBuffer(PrismRenderTypes.soft());
        for (Piece pc : pieces) {
            PrismShardClient.drawHalo(glow, pose, pc.g, 0.38f, pc.seed, time, camRight, camUp);
        }

        // Ground spots lie on the world axes so their shape does not rotate with the observer.
        Vector3f gx = new Vector3f(1, 0, 0), gz = new Vector3f(0, 0, 1);
        for (float[] sp : spots) {
            Vector3f c = new Vector3f(sp[0], sp[1], sp[2]);
            float a = sp[3];
            float sx = sp[4], sz = sp[5];
            // Three colour channels offset along the side axis, plus a bright core.
            Vector3f off = new Vector3f(sx, 0, sz).mul(0.07f);
            FlameHands.softGlow(glow, pose, new Vector3f(c).add(off), gx, gz, 0.20f,
                    0.50f * a, 0.05f * a, 0.06f * a);
            FlameHands.softGlow(glow, pose, c, gx, gz, 0.19f,
                    0.10f * a, 0.42f * a, 0.12f * a);
            FlameHands.softGlow(glow, pose, new Vector3f(c).sub(off), gx, gz, 0.20f,
                    0.06f * a, 0.12f * a, 0.50f * a);
            FlameHands.softGlow(glow, pose, c, gx, gz, 0.09f,
                    0.75f * a, 0.70f * a, 0.55f * a);
        }
        buffers.endBatch(PrismRenderTypes.soft());
    }

    // ── Where everything goes ──────────────────────────────────────────────

    /** World up. */
    private static Vec3 up() {
        // Returns a fresh vector each call, so callers may scale it freely.
        return new Vec3(0, 1, 0);
    }

    private static void add(List<Piece> out, Vec3 tip, Vec3 dir, float spin, float scale,
                            float alpha, float glow, Vec3 cam, int seed) {
        // Skips pieces that would be nearly invisible or tiny. geoAt may also return null, and
        // then nothing is added.
        if (alpha <= 0.01f || scale <= 0.01f) return;
        PrismShardClient.Geo g = PrismShardClient.geoAt(tip, dir, spin, scale, alpha, glow, cam);
        if (g == null) return;
        Piece p = new Piece();
        p.g = g;
        p.seed = seed;
        out.add(p);
    }

    /** A near-upright shard standing {@code lift} above the palm, leaning with {@code tilt}. */
    private static void upright(List<Piece> out, Vec3 palm, float lift, float scale, float spin,
                                float tilt, float alpha, float glow, Vec3 cam, int seed) {
        // Lean of 0.25 sideways and 0.125 forward against 1 up. Example: tilt 0 gives (0, 1,
        // 0.125) → about (0, 0.992, 0.124), a lean of about 7°.
        Vec3 dir = new Vec3(
                net.minecraft.util.Mth.sin(tilt) * 0.25f, 1.0,
                net.minecraft.util.Mth.cos(tilt) * 0.25f * 0.5f).normalize();
        // The tip sits 0.63·scale along the lean from the lifted palm, and geoAt builds the shard
        // from that tip.
        Vec3 tip = palm.add(0, lift, 0).add(dir.scale(0.63f * scale));
        add(out, tip, dir, spin, scale, alpha, glow, cam, seed);
    }

    private static void collect(ClientLevel level, Player pl, GroundIdle.S s, float pt, Vec3 cam,
                                List<Piece> out, List<float[]> spots) {
        int id = pl.getId();
        // Idle props run on the idle clock, not on an emote playhead.
        float time = s.clock + pt;
        // Held shards sit in the right hand.
        Vec3 hr = hand(id, false);
        hand(id, true);

        float tw = prop(s, "hel_twirl", pt);
        if (tw > 0.01f && hr != null) {
            // The lift bobs between 0.075 and 0.125. Scale grows from 0.30 to 0.50 as tw goes from
            // 0 to 1, and the seed id gives this shard's hue.
            upright(out, hr, 0.10f + 0.025f * net.minecraft.util.Mth.sin(time * 0.11f),
                    0.50f * (0.6f + 0.4f * tw), time * 0.07f, time * 0.05f, tw, 0.9f, cam, id);
        }

        // The lantern: held a little higher and glowing brighter.
        float lan = prop(s, "hel_lantern", pt);
        if (lan > 0.01f && hr != null) {
            // Seeds id+1 and id+2 give the lantern and the inspect shard hues different from the
            // twirl's.
            upright(out, hr, 0.12f + 0.03f * net.minecraft.util.Mth.sin(time * 0.09f),
                    0.55f * (0.6f + 0.4f * lan), time * 0.04f, time * 0.03f, lan, 1.5f, cam, id + 1);
        }

        float ins = prop(s, "hel_inspect", pt);
        Vec3 sun = IdleClips.sunDir(level, pt);
        if (ins > 0.01f && hr != null) {
            // Held to the sun, its tip pointing up it.
            Vec3 dir = sun.y > 0.1 ? sun.add(0, 0.8, 0).normalize() : up();
            add(out, hr.add(dir.scale(0.355f)), dir, time * 0.02f, 0.5f, ins, 1.1f, cam, id + 2);
            // The ground spot is cast from 0.15 above the hand, and only while ins is above 0.01.
            spot(level, hr.add(0, 0.15, 0), sun, ins, cam, spots);
        }

        float sal = prop(s, "hel_salute", pt);
        if (sal > 0.01f) {
            // The saluting hand follows the mirror.
            Vec3 palm = hand(id, s.mirror);
            // The salute spot is strengthened by 1.4. spot() clamps the strength to 1.4.
            if (palm != null) spot(level, palm, sun, sal * 1.4f, cam, spots);
        }

        // ── Rainbow fan: five shards spreading out behind the back ─────────
        float fa = emoteAge(s, "hel_fan", pt);
        if (fa >= 0) {
            float k = prop(s, "hel_fan", pt);
            List<Vec3> tips = fanTips(pl, s, pt, fa);
            Vec3 c = fanCenter(pl, pt);
            for (int i = 0; i < tips.size(); i++) {
                // Shard i opens 1.5 ticks after the one before it. Its smooth argument goes from 0
                // at fa = 12+1.5i to 1 six ticks later, matching fanTips.
                float g = GroundIdle.smooth((fa - 12 - i * 1.5f) / 6);
                Vec3 dir = tips.get(i).subtract(c).normalize();
                // Scale and alpha both follow g, so unopened shards are culled in add().
                add(out, tips.get(i), dir, time * 0.05f + i, 0.55f * g, k * g, 1.0f, cam, id * 7 + i);
            }
        }

        // ── Swarm: three orbiting, then pulled onto the palm ───────────────
        float sa = emoteAge(s, "hel_swarm", pt);
        if (sa >= 0) {
            float k = prop(s, "hel_swarm", pt);
            Vec3 palm = hand(id, s.mirror);
            Vec3 base = pl.getPosition(pt);
            for (int i = 0; i < 3; i++) {
                // Phases are 2.094 rad (120°) apart, and each shard advances 0.12 rad per tick.
                float ph = sa * 0.12f + i * 2.094f;
                float hgt = 0.95f + 0.15f * net.minecraft.util.Mth.sin(sa * 0.09f + i * 1.7f);
                // Orbit radius 0.85 around the feet, at a height of 0.95 ± 0.15.
                Vec3 orbit = base.add(net.minecraft.util.Mth.cos(ph) * 0.85, hgt, net.minecraft.util.Mth.sin(ph) * 0.85);
                Vec3 tan = new Vec3(-net.minecraft.util.Mth.sin(ph), 0.05 * net.minecraft.util.Mth.cos(sa * 0.09f + i), net.minecraft.util.Mth.cos(ph)).normalize();
                Vec3 pos;
                if (palm != null) {
                    // f blends from the palm to the orbit. The outward smooth argument runs 0→1
                    // over sa = 12+2i to 20+2i, and the return runs over 96+2i to 106+2i.
                    float out1 = GroundIdle.smooth((sa - 12 - i * 2) / 8);
                    float back = GroundIdle.smooth((sa - 96 - i * 2) / 10);
                    float f = out1 * (1 - back);
                    pos = palm.add(0, 0.15, 0).scale(1 - f).add(orbit.scale(f));
                } else {
                    // With no palm the shards stay on the orbit for the whole emote.
                    pos = orbit;
                }
                add(out, pos, tan, sa * 0.2f + i, 0.42f, k, 1.0f, cam, id * 11 + i);
            }
        }

        // ── The toss and the catch ──────────────────────────────────────────
        float ta = emoteAge(s, "hel_toss", pt);
        if (ta >= 0) {
            float k = prop(s, "hel_toss", pt);
            Vec3 from = hand(id, s.mirror), to = hand(id, !s.mirror);
            Vec3 pos; Vec3 dir = up(); float spin = ta * 0.10f;
            // Three phases: held above the throwing hand before tick 18, in flight from 18 to 34,
            // then held above the catching hand. A missing hand in any phase leaves pos null and
            // no shard.
            if (ta < 18) {
                pos = from == null ? null : from.add(0, 0.12, 0);
            } else if (ta < 34 && to != null) {
                // A ballistic arc from the release point to the catching hand.
                Hands hs = HANDS.get(id);
                Vec3 a = hs != null && hs.release != null ? hs.release : from;
                if (a == null) {
                    pos = null;
                } else {
                    // u runs 0→1 over 16 ticks. The lift 5.2·u·(1-u) peaks at 1.3 blocks above the
                    // straight line when u = 0.5, at ta = 26.
                    float u = (ta - 18) / 16f;
                    pos = a.scale(1 - u).add(to.scale(u)).add(0, 5.2 * u * (1 - u), 0);
                    dir = new Vec3(net.minecraft.util.Mth.sin(ta * 0.6f), net.minecraft.util.Mth.cos(ta * 0.6f), 0.3).normalize();
                    spin = ta * 0.5f;
                }
            } else {
                pos = to == null ? null : to.add(0, 0.10, 0);
            }
            // The piece is pushed 0.1575 along its direction, so pos marks the shard's base.
            if (pos != null) add(out, pos.add(dir.scale(0.1575f)), dir, spin, 0.45f, k, 1.0f, cam, id * 13);
        }
    }

    // ── The fan's frame ───────────────────────────────────────────────────

    /** Behind the upper back, where the fan opens from. */
    private static Vec3 fanCenter(Player pl, float pt) {
        // Interpolated body yaw, not head yaw, so the fan stays on the back when the player looks
        // around.
        float yaw = Mth.rotLerp(pt, pl.yBodyRotO, pl.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 back = new Vec3(Mth.sin(yaw), 0, -Mth.cos(yaw));
        // 1.25 above the feet and 0.34 behind the body.
        return pl.getPosition(pt).add(0, 1.25, 0).add(back.scale(0.34));
    }

    /** Where the five fan tips are right now, for both the render and the motes. */
    private static List<Vec3> fanTips(Player pl, GroundIdle.S s, float pt, float age) {
        float yaw = Mth.rotLerp(pt, pl.yBodyRotO, pl.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 back = new Vec3(Mth.sin(yaw), 0, -Mth.cos(yaw));
        Vec3 c = fanCenter(pl, pt);
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            float g = GroundIdle.smooth((age - 12 - i * 1.5f) / 6);
            // Angles -60°, -30°, 0°, 30°, 60° from vertical toward the right, tilted back by 0.18.
            // Each tip reaches from 0.30 to 0.90 from the centre as g grows.
            float a = (-60 + 30 * i) * Mth.DEG_TO_RAD;
            Vec3 radial = up().scale(Mth.cos(a)).add(right.scale(Mth.sin(a))).add(back.scale(0.18)).normalize();
            out.add(c.add(radial.scale(0.30 + 0.60 * g)));
        }
        return out;
    }

    /**
     * A refractive spot on an upward face struck by the sun: one ray-cast away from the sun
     * for the footprint of a prism held in the light.
     */
    private static void spot(ClientLevel level, Vec3 from, Vec3 sun, float a, Vec3 cam, List<float[]> spots) {
        // No spot while the sun is low (y below 0.15) or the strength is negligible.
        if (sun.y < 0.15 || a <= 0.01f) return;
        // Casts 12 blocks away from the sun through visual block shapes and any fluid.
        Vec3 to = from.subtract(sun.scale(12));
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.VISUAL, ClipContext.Fluid.ANY, CollisionContext.empty()));
        // Only upward-facing hits form a spot.
        if (hit.getType() == HitResult.Type.MISS || hit.getDirection() != Direction.UP) return;
        // Stored camera-relative and lifted 0.02 above the face to sit just over the surface.
        Vec3 p = hit.getLocation().add(0, 0.02, 0).subtract(cam);
        // Example: a = 1 and sun.y = 0.5 give 1 × (0.75 + 0.25 × 0.75) = 0.9375. A high sun (y ≥
        // 2/3) gives the full factor.
        float k = net.minecraft.util.Mth.clamp(a, 0, 1.4f) * (0.75f + 0.25f * (float) Math.min(1.0, sun.y * 1.5));
        // The split is written across the footprint - channels offset along this axis.
        Vec3 side = new Vec3(-sun.z, 0, sun.x);
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        // Layout read by drawStage: position x, y, z, strength, then side x and z.
        spots.add(new float[]{(float) p.x, (float) p.y, (float) p.z, k, (float) side.x, (float) side.z});
    }
}
