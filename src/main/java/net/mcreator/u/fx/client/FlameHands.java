/*
 * Draws custom first-person arms for fire and combat ability poses, adds a player render layer
 * that roots flames at third-person fists, and records each fist position so fistWorld can report
 * it. onRenderStage runs first in each world pass: at AFTER_SKY it advances the shared frame
 * counter, caches the partial tick and the world projection scale, and sets the rendering flag;
 * AFTER_LEVEL clears the flag. onRenderHand tries ability poses in a fixed priority order. The
 * first active pose cancels the vanilla hand and draws through firstPersonArm, which stores the
 * fist in FP_LOCAL/FP_FRAME. Layer.render stores third-person captures in TP_RIGHT/TP_LEFT stamped
 * with the same counter, and readers treat anything more than three frames old as stale. The
 * drawing helpers at the end build flame jets, licks and glows from double-sided quads.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.u.procedures.CinderCometProcedure;
import net.mcreator.u.procedures.InfernoTorrentProcedure;
import net.mcreator.u.redolant.client.RedolantSuitLayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Custom-drawn first-person arms for the fire abilities, plus the
 * third-person flame roots drawn from a player render layer. Fist positions
 * from both views are captured here for {@link #fistWorld}.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class FlameHands {
    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private FlameHands() {}

    // ---- first-person arm pose (view space) ----
    // Lowered pose at the lower right; raised pivot = FP_PIVOT. The same
    // eased raise also blends the arm direction toward the aim target.
    private static final Vector3f FP_PIVOT = new Vector3f(0.36f, -0.30f, -0.35f);
    /**
     * Lowered arm pivot in view space for the right hand; callers negate x (sx = -1) for the left
     * hand. firstPersonArm eases from this point toward the raised pivot it is given.
     */
    private static final Vector3f FP_PIVOT_DOWN = new Vector3f(0.44f, -1.05f, -0.20f);
    /**
     * Arm direction while lowered: mostly downward, slightly forward. firstPersonArm blends it
     * toward the aim direction with the same eased raise and renormalizes the result.
     */
    private static final Vector3f FP_DIR_DOWN = new Vector3f(0.05f, -1.0f, -0.35f).normalize();
    /** Distance of the first-person aim point straight ahead of the eye. */
    private static final float FP_AIM = 8.0f;
    /**
     * Peak tremor per axis for the flame-stream arm, scaled by stream output: at output 1 the
     * pivot wobbles by up to 0.0035 in x and y.
     */
    private static final float FP_SHAKE = 0.0035f;
    // jet dims per perspective
    private static final float JET_LEN_TP = 0.62f, JET_WIDTH_TP = 0.15f;
    /**
     * First-person jet base length and half-width; drawRoot scales length by 0.35..1 and width by
     * 0.5..1 according to output.
     */
    private static final float JET_LEN_FP = 0.80f, JET_WIDTH_FP = 0.085f;
    /**
     * Base half-size of the soft glow quad for third person and first person; drawRoot varies it
     * slightly with flicker.
     */
    private static final float GLOW_TP = 0.34f, GLOW_FP = 0.15f;

    /**
     * Built lazily by the accessors below on first use and reused afterwards.
     */
    private static RenderType flameType, glowType, softType;
    /**
     * True from AFTER_SKY until AFTER_LEVEL of the world pass; fistWorld uses it to choose
     * positions interpolated at renderPt over tick positions.
     */
    private static boolean rendering;
    /**
     * Partial tick captured at AFTER_SKY; read by fistWorld only while rendering is true.
     */
    private static float renderPt;

    /**
     * Render type for flame jets and licks, sampling the particle atlas where the Fx sprites live.
     */
    static RenderType flameType() {
        if (flameType == null) flameType = RenderType.text(TextureAtlas.LOCATION_PARTICLES);
        return flameType;
    }

    /**
     * Render type for the soft root glow, using its own texture with the eyes render type.
     */
    static RenderType softType() {
        if (softType == null)
            softType = RenderType.eyes(ResourceLocation.fromNamespaceAndPath("u_", "textures/fx/soft_glow.png"));
        return softType;
    }

    /** Paint a camera-facing soft glow quad. */
    static void softGlow(VertexConsumer vc, Matrix4f pose, Vector3f c, Vector3f right,
            Vector3f up, float half, float r, float g, float b) {
        // Half-extent vectors along right and up. The corners are c−r−u, c+r−u, c+r+u, c−r+u, with
        // UVs spanning the whole texture, so the quad is 2·half wide on each axis.
        float rx = right.x * half, ry = right.y * half, rz = right.z * half;
        float ux = up.x * half, uy = up.y * half, uz = up.z * half;
        quad(vc, pose, c.x - rx - ux, c.y - ry - uy, c.z - rz - uz, 0, 1, c.x + rx - ux, c.y + ry - uy, c.z + rz - uz, 1, 1, c.x + rx + ux, c.y + ry + uy, c.z + rz + uz, 1, 0,
                c.x - rx + ux, c.y - ry + uy, c.z - rz + uz, 0, 0, r, g, b, 0xF000F0);
    }

    /**
     * Eyes render type over the particle atlas, created once on first call.
     */
    static RenderType glowType() {
        if (glowType == null) glowType = RenderType.eyes(TextureAtlas.LOCATION_PARTICLES);
        return glowType;
    }

    // =====================================================================
    //  Per-player fist capture (any player, either perspective)
    // =====================================================================
    // A third-person capture holds the fist relative to the player, its
    // absolute render position, and the frame it was taken in.
    private record Capture(net.minecraft.world.phys.Vec3 rel,
            net.minecraft.world.phys.Vec3 abs, long frame) {}

    /** Third-person fist captures per player id. */
    private static final Map<Integer, Capture> TP_RIGHT = new HashMap<>();
    /**
     * Left-hand twin of TP_RIGHT, written by Layer.render in the same call with the same player id
     * and frame.
     */
    private static final Map<Integer, Capture> TP_LEFT = new HashMap<>();
    /** First-person fist anchors, view-space (eye origin), one per hand
     * ([0] right hand, [1] left hand). Valid while fresh. */
    private static final org.joml.Vector3f[] FP_LOCAL = {new org.joml.Vector3f(), new org.joml.Vector3f()};
    /**
     * Frame stamp of each FP_LOCAL slot. The start value of −100 keeps both slots stale until the
     * first draw, because a slot counts as fresh only while frame − FP_FRAME ≤ 3.
     */
    private static final long[] FP_FRAME = {-100, -100};
    /**
     * Advanced once per world pass at AFTER_SKY. Every freshness check and capture stamp in this
     * class compares against it.
     */
    private static long frame;
    /** Projection X/Y scale of the world pass (cached at AFTER_SKY). Their
     * ratios to the hand projection map hand view space into world view space. */
    private static float worldM00 = 1f, worldM11 = 1f;
    private static final float FP_THRUST = 0.22f;
    /** Palm ball radius per perspective. */
    private static final float FP_PALM_BALL = 0.09f, TP_PALM_BALL = 0.16f;
    /** Y scale of the last first-person hand projection. */
    private static float handM11 = 0f;

    /** Fist height along the arm model. */
    private static final float FIST_Y = 10.5f / 16f;

    /**
     * Brackets each world pass. It increments frame, caches the partial tick and the projection
     * X/Y scale at AFTER_SKY, and clears the rendering flag at AFTER_LEVEL, so the hand pass and
     * the layer that follow see a consistent frame number.
     */
    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // After the world pass ends, fistWorld stops using renderPt and falls back to tick
        // positions.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            rendering = false;
            return;
        }
        // All other stages are ignored, so the counter advances only once per pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        frame++;
        rendering = true;
        renderPt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Matrix4f proj = event.getProjectionMatrix();
        // The world projection diagonal is kept so firstPersonArm can rescale hand-space fists
        // into world view space, and so handScale can form its ratio.
        worldM00 = proj.m00();
        worldM11 = proj.m11();
        // Runs when the low eight bits of frame are zero, that is every 256th frame. Captures
        // older than 200 frames are dropped, so players that stopped rendering don't keep map
        // entries indefinitely.
        if ((frame & 0xFF) == 0) {  // rare housekeeping of stale grips
            TP_RIGHT.values().removeIf(c -> frame - c.frame > 200);
            TP_LEFT.values().removeIf(c -> frame - c.frame > 200);
        }
    }

    /**
     * Approximate world position of a player's right fist.
     */
    public static net.minecraft.world.phys.Vec3 fistWorld(net.minecraft.world.entity.player.Player p, boolean fp) {
        // Right-hand shortcut for the three-argument overload.
        return fistWorld(p, fp, false);
    }

    /**
     * Approximate world position of a player's fist. First person: the
     * recorded view-space fist rotated by the player's current view angles.
     * Third person: the fresh render-layer capture. Otherwise a hand
     * approximation.
     */
    public static net.minecraft.world.phys.Vec3 fistWorld(net.minecraft.world.entity.player.Player p, boolean fp, boolean left) {
        // Slot index shared with FP_LOCAL and FP_FRAME: 0 is the right hand, 1 the left.
        int i = left ? 1 : 0;
        // A first-person record is used only if it was written within the last three frames; a
        // fist recorded at frame 100 serves frames 100 through 103.
        if (fp && frame - FP_FRAME[i] <= 3) {
            // View → world rotation.
            org.joml.Quaternionf rot = new org.joml.Quaternionf()
                    .rotationYXZ(
                            (float) Math.PI - p.getYRot() * ((float) Math.PI / 180F),
                            -p.getXRot() * ((float) Math.PI / 180F), 0f);
            // Transforms a copy so the stored anchor in FP_LOCAL is not overwritten.
            org.joml.Vector3f w = rot.transform(new org.joml.Vector3f(FP_LOCAL[i]));
            // During the world pass the interpolated eye matches what is on screen; outside it the
            // tick eye is used.
            net.minecraft.world.phys.Vec3 e = rendering ? p.getEyePosition(renderPt) : p.getEyePosition();
            return e.add(w.x, w.y, w.z);
        }
        // Third-person fallback: the render-layer capture for this player and hand, subject to the
        // same three-frame freshness window.
        Capture c = (left ? TP_LEFT : TP_RIGHT).get(p.getId());
        if (c != null && frame - c.frame <= 3) {
            // Captured in this very frame: the absolute position is exact.
            if (rendering && c.frame == frame) return c.abs;
            return (rendering ? p.getPosition(renderPt) : p.position()).add(c.rel);
        }
        // No capture: hand approximations.
        return left ? CinderCometProcedure.leftHandApprox(p) : InfernoTorrentProcedure.handApprox(p);
    }

    /** Ratio of the hand projection's Y scale to the world projection's. */
    public static float handScale() {
        // Uses the last recorded hand projection Y scale, or 1/tan(35°) ≈ 1.428 before any
        // first-person arm has been drawn.
        float hand = handM11 > 0f
                // fallback: 70° vertical field of view
                ? handM11 : 1.0f / (float) Math.tan(Math.toRadians(35.0));
        // Hand scale over world scale; for example 1.428 / 1.0 gives 1.428. It returns 1 if the
        // world scale was never cached as non-zero.
        return worldM11 != 0f ? hand / worldM11 : 1f;
    }

    /** Fresh first-person fist in view space; null when stale. */
    public static org.joml.Vector3f fpFistLocal(boolean left) {
        int i = left ? 1 : 0;
        // Returns a copy so callers cannot change the stored anchor, and null once three frames
        // pass without this hand being drawn.
        return frame - FP_FRAME[i] <= 3 ? new org.joml.Vector3f(FP_LOCAL[i]) : null;
    }

    /** Horizontal fist offset of the visible arm model. */
    private static float fistX(Player p, boolean left) {
        // Fist x offset inside the arm model: half a pixel for slim skins, one pixel otherwise. It
        // is positive for the left arm and negative for the right; FIST_Y supplies the height
        // along the arm.
        float x = p instanceof net.minecraft.client.player.AbstractClientPlayer acp
                && acp.getSkin().model() == net.minecraft.client.resources.PlayerSkin.Model.SLIM
                        ? 0.5f / 16f : 1.0f / 16f;
        return left ? x : -x;
    }

    /**
     * Runs for each hand render. Each ability branch that owns the hand cancels the vanilla hand
     * and returns, so the first active pose in this order wins: flight, clap, ground pound, chop,
     * rush, press, collar, punch, flame form, lance, backdraft, doomsun, vortex, hellfire,
     * wildfire, then the stream or the fireball. Liftoff and Newsflash only shift the pose stack
     * and fall through to later branches.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // No local player means no hands to draw.
        if (p == null) return;
        float pt = event.getPartialTick();
        // Flight arms take over the first-person hands entirely.
        if (FlightFirstPersonArms.active(p, pt)) {
            event.setCanceled(true);
            return;
        }
        // Continuous animation time in ticks, used as the phase of every sine tremor below.
        float t = p.tickCount + pt;
        PoseStack ps = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();

        // Breaking News clap: both arms at the clap pose.
        float[] clap = BreakingNewsClient.pose(p.getId(), pt);
        // The clap pose covers both hands; the off-hand is drawn as the left arm.
        if (clap != null) {
            boolean left = event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND;
            event.setCanceled(true);
            // fpArm receives a mirror sign. arm[1] is used as the fist target and arm[0] as the
            // shoulder anchor, matching armTo's parameter order.
            var arm = BreakingNewsClient.fpArm(clap, left ? -1f : 1f);
            // Shake grows with clap[2]; at 1 the fist wobbles by up to 0.015 on x and y.
            float sh = 0.015f * clap[2];
            arm[1].add(Mth.sin(t * 9.7f) * sh, Mth.sin(t * 12.1f + 1f) * sh, 0);
            // fpItem makes firstPersonArm draw the held item in the custom hand. It is reset right
            // after the draw so later branches and the layer don't draw it.
            fpItem = event.getItemStack();
            // Raise is the larger of the first two pose values, and the pivot may slide up to 0.6
            // from the shoulder.
            armTo(event, p, left, arm[1], arm[0], Math.max(clap[0], clap[1]), .6f);
            fpItem = ItemStack.EMPTY;
            return;
        }

        // Ground pound: both arms follow the pound pose.
        float[] gp = GroundPoundClient.pose(p.getId(), pt);
        if (gp != null) {
            boolean left = event.getHand() != InteractionHand.MAIN_HAND;
            event.setCanceled(true);
            // fpArm for the pound also takes the side and time, so each hand gets its own animated
            // shoulder and fist.
            var arm = GroundPoundClient.fpArm(gp, left, t);
            fpItem = event.getItemStack();
            armTo(event, p, left, arm[1], arm[0], gp[0], .6f);
            fpItem = ItemStack.EMPTY;
            return;
        }
        // Obituary chop: main hand only.
        float[] chop = ObituaryClient.pose(p.getId(), pt);
        // The chop applies only to the main hand, always drawn with the right arm; the off-hand
        // falls through to later branches.
        if (chop != null && event.getHand() == InteractionHand.MAIN_HAND) {
            event.setCanceled(true);
            var arm = ObituaryClient.fpArm(chop);
            fpItem = event.getItemStack();
            armTo(event, p, false, arm[1], arm[0], chop[0], .6f);
            fpItem = ItemStack.EMPTY;
            return;
        }
        // Deadline rush: both arms.
        float[] rush = DeadlineClient.pose(p.getId(), pt);
        if (rush != null) {
            boolean left = event.getHand() != InteractionHand.MAIN_HAND;
            event.setCanceled(true);
            var arm = DeadlineClient.fpArm(rush, left, t);
            fpItem = event.getItemStack();
            // Raise is the larger of rush[0] and rush[4], with a tighter 0.5 slide limit.
            armTo(event, p, left, arm[1], arm[0], Math.max(rush[0], rush[4]), .5f);
            fpItem = ItemStack.EMPTY;
            return;
        }
        // Press/release: the main hand, plus the off-hand when press[2] is set.
        float[] press = PressReleaseClient.fp(p.getId(), pt);
        // The main hand always takes the press pose; the off-hand joins only when press[2] is
        // above 0.5.
        if (press != null && (event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                || press[2] > 0.5f)) {
            boolean left = event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND;
            event.setCanceled(true);
            var arm = PressReleaseClient.fpArm(press, left, t);
            fpItem = event.getItemStack();
            armTo(event, p, left, arm[1], arm[0], press[0], .6f);
            fpItem = ItemStack.EMPTY;
            return;
        }
        // Liftoff: drop the hands; the off-hand skips the shift when the
        // main hand already applied it.
        float lift = LiftoffClient.fpDown(p, pt);
        // Liftoff shifts but does not cancel, so later branches or the vanilla hand draw lowered.
        if (lift > 0f) {
            boolean main = event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND;
            // At lift 1 the hands drop 0.8 and move 0.15 toward +z, back toward the viewer. When
            // the main hand was shifted in the same frame, the off-hand skips its own shift.
            if (main || !liftShifted) ps.translate(0, -0.80f * lift, 0.15f * lift);
            // The flag records only whether the last shift came from the main hand. After an
            // off-hand pass it is false, so an off-hand drawn without a preceding main hand still
            // shifts.
            liftShifted = main;
        }
        // Newsflash dash: same shift, plus a downward tilt.
        float dash = NewsflashClient.fpSwing(p, pt);
        // The dash shift is suppressed while a Redolant punch pose is active, so the punch arm is
        // not pushed down.
        if (dash > 0f && RedolantPunchClient.pose(p.getId(), pt) == null) {
            boolean main = event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND;
            if (main || !newsShifted) {
                ps.translate(0, -0.85f * dash, 0.20f * dash);
                // At full dash the hand also tilts 25° downward about X, on top of a 0.85 drop.
                ps.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-25f * dash));
            }
            newsShifted = main;
        }
        // Collar: the off-hand reaches for the grip point when there is one,
        // otherwise it follows the collar arm pose.
        float collar = CollarClient.extend(p.getId(), pt);
        // Collar affects only the off-hand, which is drawn as the left arm.
        if (collar > 0f && event.getHand()
                != net.minecraft.world.InteractionHand.MAIN_HAND) {
            event.setCanceled(true);
            fpItem = event.getItemStack();
            var grip = CollarClient.fpGripHand(p.getId());
            if (grip != null) {
                ps.pushPose();
                // Counter 10% of the view bob so the hand stays on the grip.
                float xb = net.minecraft.util.Mth.lerp(pt, p.xBobO, p.xBob);
                float yb = net.minecraft.util.Mth.lerp(pt, p.yBobO, p.yBob);
                ps.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-(p.getViewYRot(pt) - yb) * .1f));
                ps.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-(p.getViewXRot(pt) - xb) * .1f));
                // Reaches the grip from the mirrored grip shoulder with full raise and a 0.5 slide
                // limit.
                armTo(event, p, true, grip);
                ps.popPose();
            } else {
                var arm = CollarClient.fpArm(p.getId(), pt);
                // Without a grip, the collar pose supplies the raised pivot (arm[0]) and target
                // (arm[1]), with no glow and no jitter.
                firstPersonArm(event, p, true, collar, arm[0],
                        arm[1], 0f, new org.joml.Vector3f());
            }
            fpItem = ItemStack.EMPTY;
            return;
        }
        // Redolant punch: only the hand selected by punch[2].
        float[] punch = RedolantPunchClient.pose(p.getId(), pt);
        // Clearing the stored aim when the combo ends lets the next combo start with the default
        // strike target.
        if (punch == null) punchAim = null; // combo ended, relax
        // punch[2] above 0.5 selects the off-hand; the comparison lets only the matching hand
        // through.
        if (punch != null && (event.getHand()
                != net.minecraft.world.InteractionHand.MAIN_HAND) == (punch[2] > 0.5f)) {
            punchHand(event, p, punch, t);
            return;
        }
        // Each of these ability helpers may return without cancelling when its raise is near zero,
        // which leaves the vanilla hand drawn.
        float[] form = FlameFormClient.ignitePose(p.getId(), pt);
        if (form != null) { flameFormHand(event, p, form, t); return; }
        if (SearingLanceClient.active(p.getId())) { lanceHand(event, p, pt, t); return; }
        if (BackdraftClient.active(p.getId())) { backdraftHand(event, p, pt, t); return; }
        float[] doom = DoomsunClient.pose(p.getId(), pt);
        if (doom != null) { doomsunHand(event, p, doom, pt, t); return; }
        float[] vortex = FlameVortexClient.pose(p.getId(), pt);
        // The vortex arm is used only while the charge or drill weight exceeds 0.001.
        if (vortex != null && (vortex[0] > .001f || vortex[2] > .001f)) { vortexHand(event, p, vortex, t); return; }
        // Hellfire Ring: the main hand aims at the ring target, then lifts.
        float hell = HellfireRingClient.armRaise(p.getId(), pt);
        // Hellfire owns only the main hand, and only once its raise exceeds 0.001.
        if (event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND && hell > .001f) {
            hellfireHand(event, p, hell, pt, t); return;
        }
        // Wildfire: the main hand raised slightly above the usual pivot.
        if (event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                && WildfireClient.armRaise(p.getId(), pt) > .001f) {
            event.setCanceled(true);
            // Queried again for the raise value used in the draw.
            float a = WildfireClient.armRaise(p.getId(), pt);
            org.joml.Vector3f jit = new org.joml.Vector3f(0, Mth.sin(t * .5f) * .002f, 0);
            // The pivot sits 0.05 above FP_PIVOT. The target lies 8 ahead and 1.2 below the eye,
            // so the arm points slightly down, and the glow is fixed at 0.35.
            firstPersonArm(event, p, false, a, new org.joml.Vector3f(FP_PIVOT.x, FP_PIVOT.y + .05f, FP_PIVOT.z),
                    new org.joml.Vector3f(.05f, -1.2f, -FP_AIM), .35f, jit);
            return;
        }

        if (event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
            // Flame stream: the main hand raises with the stream and roots a jet at the fist.
            FlameStreamClient.Stream s = FlameStreamClient.get(p.getId());
            if (s == null) return;
            float raise = s.raise(pt);
            // A stream whose arm is essentially lowered leaves the vanilla hand alone.
            if (raise <= .001f) return;
            event.setCanceled(true);

            // A faint tremor scaled by the flame output.
            float out = s.output(pt);
            float shake = FP_SHAKE * out;
            // x and y wobble at different rates, and the stream seed shifts the x phase so
            // separate streams do not move in step.
            org.joml.Vector3f jitter = new org.joml.Vector3f(
                    Mth.sin(t * 2.7f + s.seed()) * shake,
                    Mth.sin(t * 3.4f + 1.3f) * shake, 0);
            // No thrust; the glow equals the stream output, which brightens the arm light.
            org.joml.Vector3f fist = firstPersonArm(event, p, false, raise, 0f, out, jitter);
            // The jet is skipped when output is negligible or the stream is underwater.
            if (out > .01f && !s.underwater()) {
                org.joml.Vector3f aim = new org.joml.Vector3f(0, 0, -FP_AIM);
                // The flame points from the fist toward the point 8 ahead of the eye, the same aim
                // used by the arm.
                org.joml.Vector3f dir = aim.sub(fist).normalize();
                // Drawn in the hand pose space with the camera at the origin and the view X/Y axes
                // as right and up. fp=true selects the smaller first-person dimensions.
                drawRoot(event.getPoseStack().last().pose(), buffers, fist, dir,
                        new org.joml.Vector3f(), new org.joml.Vector3f(1, 0, 0),
                        new org.joml.Vector3f(0, 1, 0), out, t, s.seed(), true);
            }
            return;
        }

        // Off-hand: the fist gathers a fireball in the palm.
        float raise = FireballClient.leftRaise(p.getId(), pt);
        if (raise <= .001f) return;
        event.setCanceled(true);
        float gather = FireballClient.palmBall(p.getId(), pt);
        org.joml.Vector3f jitter = new org.joml.Vector3f();
        // leftThrust pushes the pivot forward and up by the thrust overload; gather brightens the
        // arm.
        org.joml.Vector3f fist = firstPersonArm(event, p, true, raise,
                FireballClient.leftThrust(p.getId(), pt), gather, jitter);
        if (gather > .01f) {
            // The ball radius scales with gather; at gather 1 it is 0.09, and its centre sits
            // 0.081 from the fist toward the aim point, so the ball rests in front of the
            // knuckles.
            float r = FP_PALM_BALL * gather;
            org.joml.Vector3f toAim = new org.joml.Vector3f(0, 0, -FP_AIM).sub(fist).normalize();
            org.joml.Vector3f c = new org.joml.Vector3f(toAim).mul(r * 0.9f).add(fist);
            FireballClient.drawBall(event.getPoseStack().last().pose(), buffers, c,
                    new org.joml.Vector3f(), new org.joml.Vector3f(1, 0, 0),
                    new org.joml.Vector3f(0, 1, 0), new org.joml.Vector3f(0, 1, 0), r, t,
                    p.getId(), 1f);
        }
    }

    /**
     * Lance arm: both hands aim at a point 0.62 from the eye in the beam direction and 0.2 lower,
     * or straight ahead and 0.2 lower when there is no beam.
     */
    private static void lanceHand(RenderHandEvent event, LocalPlayer p, float pt, float t) {
        float raise = SearingLanceClient.armRaise(p.getId(), pt);
        if (raise <= .001f) return;
        event.setCanceled(true);
        boolean left = event.getHand() != InteractionHand.MAIN_HAND;
        Vector3f target = new Vector3f(0f, -.2f, -.62f);
        Vec3 beam = SearingLanceClient.beamDir(p.getId(), pt);
        if (beam != null) {
            // Beam direction from world into view space.
            Quaternionf rot = new Quaternionf()
                    .rotationYXZ((float) Math.PI - p.getViewYRot(pt) * ((float) Math.PI / 180F),
                            -p.getViewXRot(pt) * ((float) Math.PI / 180F), 0f);
            Vector3f v = rot.conjugate().transform(new Vector3f((float) beam.x, (float) beam.y, (float) beam.z));
            target = v.mul(.62f).add(0f, -.2f, 0f);
        }
        float sx = left ? -1f : 1f;
        Vector3f base = new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y, FP_PIVOT.z);
        // The raised pivot is placed 0.66 back from the target toward the resting pivot. For the
        // right hand, base (0.36, −0.30, −0.35) minus target (0, −0.2, −0.62) has length ≈0.461;
        // rescaled to 0.66 and added back, this gives ≈(0.515, −0.343, −0.233).
        Vector3f hi = new Vector3f(base).sub(target).normalize(.66f).add(target);
        // Strain drives the tremor; strain 1 gives ±0.004. The two hands use different phases so
        // they don't shake in step.
        float strain = SearingLanceClient.armStrain(p.getId(), pt) * .004f;
        Vector3f jitter = new Vector3f(Mth.sin(t * 3.1f + (left ? 2f : 0f)) * strain,
                Mth.sin(t * 3.7f + (left ? .7f : 1.9f)) * strain, 0f);
        float heat = SearingLanceClient.heat(p.getId(), pt);
        firstPersonArm(event, p, left, raise, hi, target, heat, jitter);
        // The heat core is drawn once, from the right hand only, while there is no beam, the arm
        // is nearly raised and heat is positive, just in front of the shared target.
        if (!left && beam == null && raise > .9f && heat > 0f) {
            SearingLanceClient.drawHeatCore(event.getPoseStack().last().pose(), event.getMultiBufferSource(),
                    new Vector3f(target).add(0f, 0f, .02f), new Vector3f(), new Vector3f(1, 0, 0),
                    new Vector3f(0, 1, 0), heat, t, p.getId(), .45f);
        }
    }

    private static void backdraftHand(RenderHandEvent event, LocalPlayer p, float pt, float t) {
        float raise = BackdraftClient.armRaise(p.getId(), pt);
        if (raise <= .001f) return;
        event.setCanceled(true);
        boolean left = event.getHand() != InteractionHand.MAIN_HAND;
        float sx = left ? -1f : 1f;
        // Each hand reaches to the mirrored BACKDRAFT_HAND point, with the pivot again 0.66 behind
        // the target.
        Vector3f target = new Vector3f(BACKDRAFT_HAND.x * sx, BACKDRAFT_HAND.y, BACKDRAFT_HAND.z);
        Vector3f base = new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y, FP_PIVOT.z);
        Vector3f hi = new Vector3f(base).sub(target).normalize(.66f).add(target);
        float breath = .004f;
        // A slow vertical breathing motion of ±0.004, phase-shifted for the left hand.
        Vector3f jitter = new Vector3f(0f, Mth.sin(t * .35f + (left ? 1.3f : 0f)) * breath, 0f);
        firstPersonArm(event, p, left, raise, hi, target, .5f, jitter);
    }

    private static void flameFormHand(RenderHandEvent event, LocalPlayer p, float[] pose, float t) {
        float raise = pose[0];
        float fling = pose[1];
        if (raise <= .001f) return;
        event.setCanceled(true);
        boolean left = event.getHand() != InteractionHand.MAIN_HAND;
        float sx = left ? -1f : 1f;
        // Hands together in front, then flung outward.
        Vector3f together = new Vector3f(0f, -.2f, -.62f);
        Vector3f flung = new Vector3f(1.15f * sx, .12f, -.2f);
        // fling 0 keeps both fists together in front; fling 1 spreads them 1.15 to each side and
        // slightly up.
        Vector3f target = new Vector3f(together).lerp(flung, fling);
        Vector3f base = new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y, FP_PIVOT.z);
        Vector3f hi = new Vector3f(base).sub(target).normalize(.66f).add(target);
        // The hands tremble only while held together; any fling stops the shake.
        float shake = fling > 0f ? 0f : .002f;
        Vector3f jitter = new Vector3f(Mth.sin(t * 3.1f + (left ? 2f : 0f)) * shake,
                Mth.sin(t * 3.7f) * shake, 0f);
        firstPersonArm(event, p, left, raise, hi, target, .6f, jitter);
    }

    /**
     * Vortex pose: w[0] is the charge weight, w[1] an airborne flag, w[2] the drill weight and
     * w[4] the level. The raise is the larger of charge and drill.
     */
    private static void vortexHand(RenderHandEvent event, LocalPlayer p, float[] w, float t) {
        float c = w[0];
        float air = w[1];
        float d = w[2];
        float lvl = w[4];
        float raise = Math.max(c, d);
        if (raise <= .001f) return;
        event.setCanceled(true);
        boolean left = event.getHand() != InteractionHand.MAIN_HAND;
        float sx = left ? -1f : 1f;
        // Blend from the charge pose to the drill pose.
        float mix = d / Math.max(.001f, c + d);
        Vector3f chargeHi = new Vector3f(.62f * sx, -1f, -.12f);
        Vector3f chargeT = new Vector3f(.5f * sx, -.5f, -.72f);
        Vector3f drillHi = new Vector3f(.7f * sx, -.6f, 0f);
        Vector3f drillT = new Vector3f(.55f * sx, -.05f, -.8f);
        Vector3f hi = new Vector3f(chargeHi).lerp(drillHi, mix);
        Vector3f target = new Vector3f(chargeT).lerp(drillT, mix);
        // The shake ramps from zero at level 0.8 to full at level 1.0 and is further scaled by the
        // charge weight.
        float shake = .002f * Mth.clamp((lvl - .8f) / .2f, 0f, 1f) * c;
        Vector3f jitter = new Vector3f(Mth.sin(t * 2.9f + (left ? 1.7f : 0f)) * shake,
                Mth.sin(t * 3.6f) * shake, 0f);
        // Glow runs from 0.4 at level 0 to 1.0 at level 1.
        Vector3f fist = firstPersonArm(event, p, left, raise, hi, target, .4f + .6f * lvl, jitter);
        float out = FlameVortexClient.rootPower(p.getId(), event.getPartialTick());
        if (out <= .01f) return;
        // The root direction starts mostly downward, with a +z component only when not airborne,
        // and blends toward a direction along +z with a slight outward x as the drill pose takes
        // over.
        Vector3f dir = new Vector3f(.12f * sx, -1f, air > .5f ? 0f : .55f)
                .lerp(new Vector3f(.2f * sx, 0f, 1f), mix).normalize();
        // Adding 7 to the seed for the left hand gives it a different flicker and sprite sequence
        // from the right.
        drawRoot(event.getPoseStack().last().pose(), event.getMultiBufferSource(), fist, dir, new Vector3f(),
                new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), out, t, p.getId() + (left ? 7 : 0), true);
    }

    /**
     * Doomsun pose: w[0] is the raise, w[1] the push and w[2] the level. Both hands drive toward
     * the ball.
     */
    private static void doomsunHand(RenderHandEvent event, LocalPlayer p, float[] w, float pt, float t) {
        float raise = w[0];
        float push = w[1];
        float lvl = w[2];
        float e = Math.max(raise, push);
        if (e <= .001f) return;
        event.setCanceled(true);
        boolean left = event.getHand() != InteractionHand.MAIN_HAND;
        float sx = left ? -1f : 1f;
        // Blend from the raised pose to the push pose.
        float mix = push / Math.max(.001f, raise + push);
        Vector3f upHi = new Vector3f(.64f * sx, -.8f, -.05f);
        Vector3f upT = new Vector3f(.44f * sx, .78f, -.75f);
        Vector3f pushHi = new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y, FP_PIVOT.z);
        Vector3f pushT = new Vector3f(.1f * sx, -.08f, -1f);
        Vector3f hi = new Vector3f(upHi).lerp(pushHi, mix);
        Vector3f target = new Vector3f(upT).lerp(pushT, mix);
        // Shake ramps in between level 0.7 and 1.0 and scales with the raise weight, peaking at
        // ±0.003.
        float shake = .003f * Mth.clamp((lvl - .7f) / .3f, 0f, 1f) * raise;
        Vector3f jitter = new Vector3f(Mth.sin(t * 2.7f + (left ? 1.9f : 0f)) * shake,
                Mth.sin(t * 3.3f + (left ? .4f : 1.2f)) * shake, 0f);
        Vector3f fist = firstPersonArm(event, p, left, e, hi, target, .4f + .6f * lvl, jitter);
        float out = DoomsunClient.rootPower(p.getId(), pt);
        Vec3 ball = DoomsunClient.ballCenter(p, pt);
        if (!(out <= .01f) && ball != null) {
            // Ball centre from world into view space, relative to the fist.
            Vec3 d = ball.subtract(p.getEyePosition(pt));
            Quaternionf rot = new Quaternionf()
                    .rotationYXZ((float) Math.PI - p.getViewYRot(pt) * ((float) Math.PI / 180F),
                            -p.getViewXRot(pt) * ((float) Math.PI / 180F), 0f);
            Vector3f v = rot.conjugate().transform(new Vector3f((float) d.x, (float) d.y, (float) d.z)).sub(fist);
            // When the fist is at the ball centre there is no usable direction, so no root is
            // drawn.
            if (v.lengthSquared() < 1e-6f) return;
            drawRoot(event.getPoseStack().last().pose(), event.getMultiBufferSource(), fist, v.normalize(),
                    new Vector3f(), new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), out, t,
                    p.getId() + (left ? 7 : 0), true);
        }
    }

    /**
     * No raise check here because the caller only calls in above 0.001; the main hand is always
     * drawn as the right arm.
     */
    private static void hellfireHand(RenderHandEvent event, LocalPlayer p, float raise, float pt, float t) {
        event.setCanceled(true);
        // Default aim is straight ahead at FP_AIM.
        Vector3f point = new Vector3f(0f, 0f, -FP_AIM);
        Vec3 target0 = HellfireRingClient.armTarget(p, pt);
        if (target0 != null) {
            Vec3 d = target0.subtract(p.getEyePosition(pt));
            if (d.lengthSqr() > 0.0001) {
                Quaternionf rot = new Quaternionf()
                        .rotationYXZ((float) Math.PI - p.getViewYRot(pt) * ((float) Math.PI / 180F),
                                -p.getViewXRot(pt) * ((float) Math.PI / 180F), 0f);
                Vector3f v = rot.conjugate().transform(new Vector3f((float) d.x, (float) d.y, (float) d.z)).normalize();
                // Keep the aim in front and not too far down.
                v.z = Math.min(v.z, -.3f);
                v.y = Math.max(v.y, -.55f);
                point = v.normalize().mul(FP_AIM);
            }
        }
        float lift = HellfireRingClient.lift(p.getId(), pt);
        // Smoothstep of the ring lift; it moves the pivot and target from the aim pose up to the
        // raised-overhead pose.
        float le = lift * lift * (3f - 2f * lift);
        Vector3f hi = new Vector3f(FP_PIVOT).lerp(new Vector3f(.64f, -.8f, -.05f), le);
        Vector3f target = new Vector3f(point).lerp(new Vector3f(.44f, .78f, -.75f), le);
        float shake = HellfireRingClient.strain(p.getId(), pt) * .003f;
        Vector3f jitter = new Vector3f(Mth.sin(t * 2.9f) * shake, Mth.sin(t * 3.5f + 1.1f) * shake, 0f);
        // Glow grows from 0.5 to 1.0 as the arm lifts.
        firstPersonArm(event, p, false, raise, hi, target, .5f + .5f * le, jitter);
    }

    /**
     * Wyrm pose on the right arm: w[0] is reach, w[1] gather and w[2] pull. The fist weight is the
     * larger of gather and pull, and the arm blends from reaching forward to a fist pulled across
     * the body.
     */
    private static void wyrmHand(RenderHandEvent event, LocalPlayer p, float[] w, float t) {
        float reach = w[0];
        float gather = w[1];
        float pull = w[2];
        float fist = Math.max(gather, pull);
        float e = Math.max(reach, fist);
        if (e <= .001f) return;
        event.setCanceled(true);
        Vector3f reachHi = new Vector3f(.4f, -.4f, -.3f);
        Vector3f reachT = new Vector3f(.1f, .08f, -1.2f);
        Vector3f fistHi = new Vector3f(.22f, -.62f, -.05f);
        Vector3f fistT = new Vector3f(-.25f, -.55f, -.35f);
        float mix = fist / Math.max(.001f, reach + fist);
        Vector3f hi = new Vector3f(reachHi).lerp(fistHi, mix);
        Vector3f target = new Vector3f(reachT).lerp(fistT, mix);
        // The hum and glow scale only with reach, so they fade as the fist pose takes over.
        float hum = .004f * reach;
        Vector3f jitter = new Vector3f(Mth.sin(t * 1.7f) * hum, Mth.sin(t * 1.3f + 1f) * hum, 0f);
        firstPersonArm(event, p, false, e, hi, target, .35f * reach, jitter);
    }

    /**
     * Bullet pose: w[0] cup and w[1] push weights blend from cupped hands low in front to a
     * forward push. w[2] scales the hum, which fades as the raise weight drops.
     */
    private static void bulletHand(RenderHandEvent event, LocalPlayer p, float[] w, float t) {
        float raise = w[0];
        float push = w[1];
        float e = Math.max(raise, push);
        // Cancels without a minimum raise check, so the custom arm is drawn even at zero weight.
        event.setCanceled(true);
        boolean left = event.getHand() != InteractionHand.MAIN_HAND;
        float sx = left ? -1f : 1f;
        float mix = push / Math.max(.001f, raise + push);
        Vector3f cupHi = new Vector3f(.55f * sx, -.95f, -.1f);
        Vector3f cupT = new Vector3f(.08f * sx, -.36f, -.55f);
        Vector3f pushHi = new Vector3f(.45f * sx, -.7f, -.25f);
        Vector3f pushT = new Vector3f(.1f * sx, -.22f, -1.1f);
        Vector3f hi = new Vector3f(cupHi).lerp(pushHi, mix);
        Vector3f target = new Vector3f(cupT).lerp(pushT, mix);
        float hum = .0015f * w[2] * raise;
        Vector3f jitter = new Vector3f(Mth.sin(t * 3.3f + (left ? 1.1f : 0f)) * hum, Mth.sin(t * 2.9f) * hum, 0f);
        firstPersonArm(event, p, left, e, hi, target, 0f, jitter);
    }

    /**
     * Punch pose: w[0] is the cock weight, w[1] the strike weight, w[2] above 0.5 picks the left
     * hand, and w[3] the impact shake.
     */
    private static void punchHand(RenderHandEvent event, LocalPlayer p, float[] w, float t) {
        float cock = w[0];
        float strike = w[1];
        float e = Math.max(cock, strike);
        if (e <= .001f) return;
        event.setCanceled(true);
        boolean left = w[2] > .5f;
        float sx = left ? -1f : 1f;
        // Blend from the cocked pose to the strike pose.
        float mix = strike / Math.max(.001f, cock + strike);
        Vector3f cockHi = new Vector3f(.64f * sx, -.7f, .16f);
        Vector3f cockT = new Vector3f(.42f * sx, -.52f, -.3f);
        Vector3f hitHi = new Vector3f(.27f * sx, -.46f, -.32f);
        Vector3f hitT = new Vector3f(.05f * sx, -.21f, -1.4f);
        // A right punch aims at the collar grip while there is one.
        Vector3f grip = !left ? CollarClient.fpGripHand(p.getId()) : null;
        if (grip != null) punchAim = new Vector3f(grip).add(0f, .04f, -.25f);
        if (punchAim != null) hitT = new Vector3f(punchAim);
        Vector3f hi = new Vector3f(cockHi).lerp(hitHi, mix);
        Vector3f target = new Vector3f(cockT).lerp(hitT, mix);
        // The impact shake reaches ±0.012 at w[3] = 1, at high frequencies so it reads as a jolt.
        float sh = .012f * w[3];
        Vector3f jitter = new Vector3f(Mth.sin(t * 9.1f) * sh, Mth.sin(t * 11.3f + 1f) * sh, 0f);
        // The held item is drawn in the punching hand, then cleared.
        fpItem = event.getItemStack();
        firstPersonArm(event, p, left, e, hi, target, 0f, jitter);
        fpItem = ItemStack.EMPTY;
    }

    /** The shoulder anchor the clamped reach slides about. */
    private static final org.joml.Vector3f GRIP_SHOULDER = new org.joml.Vector3f(-.36f, -.5f, -.3f);
    /** Maximum pivot slide from the shoulder anchor. */
    private static final float GRIP_SLIDE = 0.5f;
    /**
     * Strike target held for the current punch combo; null uses the default target.
     */
    private static Vector3f punchAim;
    /**
     * Whether the last Newsflash shift was applied by the main hand.
     */
    private static boolean newsShifted;
    /**
     * Whether the last Liftoff shift was applied by the main hand.
     */
    private static boolean liftShifted;

    /** Arm whose fist reaches {@code fist}, anchored at the grip shoulder. */
    private static void armTo(RenderHandEvent event, LocalPlayer p,
            boolean left, org.joml.Vector3f fist) {
        // The sign is inverted relative to the other helpers because GRIP_SHOULDER.x is already
        // negative.
        float sx = left ? 1f : -1f;
        armTo(event, p, left, fist, new org.joml.Vector3f(GRIP_SHOULDER.x * sx,
                GRIP_SHOULDER.y, GRIP_SHOULDER.z), 1f, .5f);
    }

    /**
     * Solves for an arm pivot whose fist lands on the target. It aims the arm from shoulder to
     * fist, moves the pivot back by the rotated fist offset, and clamps how far the pivot may
     * stray from the shoulder. Passing a target 8 ahead along dir makes firstPersonArm reproduce
     * the same direction once fully raised.
     */
    private static void armTo(RenderHandEvent event, LocalPlayer p,
            boolean left, org.joml.Vector3f fist,
            org.joml.Vector3f shoulder, float raise, float slideMax) {
        org.joml.Vector3f dir = new org.joml.Vector3f(fist).sub(shoulder);
        // A fist at the shoulder would give no direction; straight ahead is used instead.
        if (dir.lengthSquared() < 1e-6f) dir.set(0, 0, -1);
        dir.normalize();
        // Model +Y (shoulder to fist) goes to −Z under rotationX(−π/2), rotationTo maps −Z to
        // (−dx, −dy, dz), and the later 180° Z turn flips x and y, so the arm ends up along dir.
        org.joml.Quaternionf q = new org.joml.Quaternionf()
                .rotationTo(0, 0, -1, -dir.x, -dir.y, dir.z)
                .mul(new org.joml.Quaternionf().rotationX(-Mth.HALF_PI));
        // Fist offset from the arm pivot under the arm rotation; the pivot
        // is placed so the fist lands on the target, clamped to slideMax.
        org.joml.Vector3f off = new org.joml.Matrix4f().rotateZ((float) Math.PI)
                .rotate(q).transformPosition(fistX(p, left), FIST_Y, 0, new org.joml.Vector3f());
        org.joml.Vector3f pivot = new org.joml.Vector3f(fist).sub(off);
        org.joml.Vector3f slide = new org.joml.Vector3f(pivot).sub(shoulder);
        // If the needed pivot is farther than slideMax from the shoulder, it is pulled back onto
        // that radius. For example, a needed slide of 0.8 with limit 0.5 leaves the pivot 0.5 out
        // and the fist short of the target.
        if (slide.length() > slideMax)
            pivot = new org.joml.Vector3f(shoulder).add(slide.normalize().mul(slideMax));
        firstPersonArm(event, p, left, raise, pivot,
                new org.joml.Vector3f(pivot).add(new org.joml.Vector3f(dir).mul(FP_AIM)),
                0, new org.joml.Vector3f());
    }

    /** Item drawn in the custom first-person hand; empty for none. */
    private static ItemStack fpItem = ItemStack.EMPTY;
    /**
     * Right-hand reach point for Backdraft, mirrored in x for the left hand.
     */
    private static final Vector3f BACKDRAFT_HAND = new Vector3f(0.82f, -0.12f, -0.56f);
    private static final float LANCE_REACH = 0.62f;
    /**
     * Number of tip licks drawn per flame root.
     */
    private static final int LICKS = 7;
    /**
     * Ticks for one lick to travel from root to tip.
     */
    private static final float LICK_PERIOD = 4.0f;

    /**
     * Default raised pose: FP_PIVOT lifted 0.04 and moved 0.22 forward per unit thrust, aiming
     * straight ahead at FP_AIM.
     */
    private static Vector3f firstPersonArm(RenderHandEvent event, LocalPlayer p, boolean left, float raise,
            float thrust, float glow, Vector3f jitter) {
        float sx = left ? -1f : 1f;
        Vector3f hi = new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y + .04f * thrust, FP_PIVOT.z - .22f * thrust);
        return firstPersonArm(event, p, left, raise, hi, new Vector3f(0f, 0f, -FP_AIM), glow, jitter);
    }

    /**
     * Draws one first-person arm eased from the lowered pose toward
     * {@code hi} pointing at {@code target}, records the fist for
     * {@link #fistWorld}, and returns the fist in hand view space.
     */
    private static Vector3f firstPersonArm(RenderHandEvent event, LocalPlayer p, boolean left, float raise,
            Vector3f hi, Vector3f target, float glow, Vector3f jitter) {
        // Smoothstep of the raise: 0.5 maps to 0.5 and 0.25 to 0.15625, so the arm eases in and
        // out at both ends.
        float e = raise * raise * (3f - 2f * raise);
        float sx = left ? -1f : 1f;
        Vector3f lo = new Vector3f(FP_PIVOT_DOWN.x * sx, FP_PIVOT_DOWN.y, FP_PIVOT_DOWN.z);
        // Pivot blends from the mirrored lowered point toward hi, then the jitter is added.
        Vector3f pivot = lo.lerp(hi, e).add(jitter);
        Vector3f aimDir = new Vector3f(target).sub(pivot).normalize();
        // The arm direction blends from the lowered direction toward the pivot-to-target direction
        // and is renormalized.
        Vector3f dir = new Vector3f(FP_DIR_DOWN.x * sx, FP_DIR_DOWN.y, FP_DIR_DOWN.z).lerp(aimDir, e).normalize();
        Quaternionf q = new Quaternionf().rotationTo(0, 0, -1, -dir.x, -dir.y, dir.z)
                .mul(new Quaternionf().rotationX(-Mth.HALF_PI));
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        ps.translate(pivot.x, pivot.y, pivot.z);
        // The Z flip and q are applied in the same order as the fist matrix below, so the recorded
        // fist matches the drawn arm.
        ps.mulPose(Axis.ZP.rotation((float) Math.PI));
        ps.mulPose(q);
        int light = event.getPackedLight();
        // Glowing hands get at least some block light.
        if (glow > 0f) {
            // Block light is raised to at least 9 + 6·glow, truncated: glow 0.5 gives 12, glow 1
            // gives 15. Sky light is kept.
            light = LightTexture.pack(Math.max(LightTexture.block(light), (int) (9f + 6f * glow)),
                    LightTexture.sky(light));
        }
        renderArmItem(ps, event.getMultiBufferSource(), light, p, left);
        if (!fpItem.isEmpty())
            renderHeldItem(ps, event.getMultiBufferSource(), event.getPackedLight(), p, left);
        ps.popPose();
        // The fist relative to the pose the stack had before this arm was pushed. Callers draw
        // roots with ps.last().pose(), so the returned point lines up with that space.
        Vector3f fist = new Matrix4f().translate(pivot).rotateZ((float) Math.PI).rotate(q)
                .transformPosition(fistX(p, left), FIST_Y, 0f, new Vector3f());
        // Record the fist in world view space (hand projection rescaled).
        Vector3f view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(ps.last().pose())
                .transformPosition(fist, new Vector3f());
        Matrix4f handProj = RenderSystem.getProjectionMatrix();
        handM11 = handProj.m11();
        // Hand-to-world projection ratios. Scaling x and y by them makes the point project to the
        // same screen spot under the world projection; z is kept, and an uncached world scale
        // gives ratio 1.
        float kx = worldM00 != 0f ? handProj.m00() / worldM00 : 1f;
        float ky = worldM11 != 0f ? handProj.m11() / worldM11 : 1f;
        int i = left ? 1 : 0;
        // Stored for fistWorld and fpFistLocal, stamped with this frame.
        FP_LOCAL[i].set(view.x * kx, view.y * ky, view.z);
        FP_FRAME[i] = frame;
        return fist;
    }

    /** Draws fpItem, or else the item in that arm's hand, in the arm part's space. */
    public static void renderHeldItem(PoseStack ps, MultiBufferSource buffers, int light,
            AbstractClientPlayer p, boolean left) {
        // A stack set in fpItem wins; otherwise the item held in the arm on that side is drawn.
        ItemStack item = !fpItem.isEmpty() ? fpItem
                : p.getItemHeldByArm(left ? net.minecraft.world.entity.HumanoidArm.LEFT : net.minecraft.world.entity.HumanoidArm.RIGHT);
        if (item.isEmpty()) return;
        ps.pushPose();
        // These turns and the pixel-scale offset move from the arm part's space into the frame
        // used for third-person hand items.
        ps.mulPose(Axis.XP.rotationDegrees(-90f));
        ps.mulPose(Axis.YP.rotationDegrees(180f));
        ps.translate((left ? -1f : 1f) / 16f, .125f, -.625f);
        Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer()
                .renderItem(p, item,
                        left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        left, ps, buffers, light);
        ps.popPose();
    }

    /** Draws the player's own arm (and sleeve) model at the current pose. */
    public static void renderArmItem(PoseStack ps, MultiBufferSource buffers, int light,
            AbstractClientPlayer p, boolean left) {
        // Only players with a PlayerRenderer are drawn; otherwise nothing is rendered.
        var r = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(p);
        if (!(r instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer renderer)) return;
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        var arm = left ? model.leftArm : model.rightArm;
        var sleeve = left ? model.leftSleeve : model.rightSleeve;
        // The model parts are shared; remember and restore their state.
        var armPose = arm.storePose();
        var slPose = sleeve.storePose();
        boolean armVis = arm.visible, slVis = sleeve.visible;
        // Zero pose draws the arm at the pose-stack origin, ignoring its animated third-person
        // rotation; the current pose is stored first and restored below.
        arm.loadPose(PartPose.ZERO);
        sleeve.loadPose(PartPose.ZERO);
        arm.visible = true;
        // Sleeve only when the player shows that skin layer.
        sleeve.visible = p.isModelPartShown(left ? net.minecraft.world.entity.player.PlayerModelPart.LEFT_SLEEVE
                : net.minecraft.world.entity.player.PlayerModelPart.RIGHT_SLEEVE);
        // Texture and light come from FlameFormClient.textureOr and FlameFormClient.light.
        ResourceLocation skin = FlameFormClient.textureOr(p);
        light = FlameFormClient.light(p, light);
        // The arm is solid, and the sleeve overlay is translucent on the same skin texture.
        arm.render(ps, buffers.getBuffer(RenderType.entitySolid(skin)), light, OverlayTexture.NO_OVERLAY);
        if (sleeve.visible)
            sleeve.render(ps, buffers.getBuffer(RenderType.entityTranslucent(skin)), light, OverlayTexture.NO_OVERLAY);
        // The suit overlay is drawn while the arm still has the zero pose, so it lines up with the
        // arm just drawn.
        RedolantSuitLayer.drawArmOverlay(ps, buffers, light, OverlayTexture.NO_OVERLAY, p, arm, left);
        // Restores the shared model parts for the next third-person render.
        arm.loadPose(armPose);
        sleeve.loadPose(slPose);
        arm.visible = armVis;
        sleeve.visible = slVis;
    }

    // =====================================================================
    //  Third-person flame root (player render layer)
    // =====================================================================
    @SubscribeEvent
    public static void onAddLayers(net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers event) {
        // Every player skin variant's renderer gets its own Layer instance.
        for (net.minecraft.client.resources.PlayerSkin.Model skin : event.getSkins()) {
            Object r = event.getSkin(skin);
            if (r instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer renderer)
                renderer.addLayer(new Layer(renderer));
        }
    }

    /**
     * Player render layer that, while any fire ability is active for the player, captures both
     * fist positions and draws flame roots and the palm fireball at them.
     */
    public static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

        /**
         * Returns early unless at least one ability is active for this player, so idle players
         * leave no captures and draw no roots.
         */
        @Override
        public void render(PoseStack ps, MultiBufferSource buffers, int light,
                AbstractClientPlayer p, float limbSwing, float limbSwingAmount,
                float pt, float ageInTicks, float netHeadYaw, float headPitch) {
            FlameStreamClient.Stream s = FlameStreamClient.get(p.getId());
            float gather = FireballClient.palmBall(p.getId(), pt);
            if (s == null && FireballClient.leftRaise(p.getId(), pt) <= 0f
                    && !SearingLanceClient.active(p.getId())
                    && !BackdraftClient.active(p.getId())
                    && WildfireClient.armRaise(p.getId(), pt) <= 0f
                    && !FlameVortexClient.active(p.getId())
                    && !DoomsunClient.active(p.getId())
                    && !HellfireRingClient.active(p.getId())) return;

            // Fists in camera-relative render space.
            ps.pushPose();
            // Applies the arm part's transform to the layer pose and takes the fist point, giving
            // a camera-relative render-space position; the push and pop keep the caller's pose
            // unchanged.
            getParentModel().rightArm.translateAndRotate(ps);
            var fistR = ps.last().pose().transformPosition(
                    FlameHands.fistX(p, false), FIST_Y, 0, new org.joml.Vector3f());
            ps.popPose();
            ps.pushPose();
            getParentModel().leftArm.translateAndRotate(ps);
            var fistL = ps.last().pose().transformPosition(
                    FlameHands.fistX(p, true), FIST_Y, 0, new org.joml.Vector3f());
            ps.popPose();
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.Camera camera = mc.gameRenderer.getMainCamera();
            net.minecraft.world.phys.Vec3 cam = camera.getPosition();
            // World positions are the camera position plus the camera-relative points.
            var fistRW = cam.add(fistR.x, fistR.y, fistR.z);
            var fistLW = cam.add(fistL.x, fistL.y, fistL.z);
            net.minecraft.world.phys.Vec3 body = p.getPosition(pt);
            // A fist far from the body means a bogus transform: skip the frame.
            if (fistRW.distanceToSqr(body.add(0, 1.2, 0)) > 9.0) return;
            // rel is relative to the interpolated body position, abs is absolute, and both carry
            // the frame counter for fistWorld's freshness check.
            FlameHands.TP_RIGHT.put(p.getId(), new Capture(fistRW.subtract(body), fistRW, FlameHands.frame));
            FlameHands.TP_LEFT.put(p.getId(), new Capture(fistLW.subtract(body), fistLW, FlameHands.frame));
            org.joml.Vector3f leftV = camera.getLeftVector(), upV = camera.getUpVector();
            // The camera's right axis is the negated left vector; right and up orient all
            // billboards below.
            org.joml.Vector3f right = new org.joml.Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
            org.joml.Vector3f up = new org.joml.Vector3f(upV.x(), upV.y(), upV.z());
            float t = p.tickCount + pt;
            if (s != null) {
                float out = s.output(pt);
                // Aim the flame at the stream's aim point.
                net.minecraft.world.phys.Vec3 d =
                        FlameStreamClient.aimPoint(p, pt).subtract(fistRW);
                // The jet is skipped when output is negligible, when underwater, or when the aim
                // point coincides with the fist.
                if (out > .01f && !s.underwater() && d.lengthSqr() > 1e-6) {
                    d = d.normalize();
                    // An identity pose is used because the points are already camera-relative
                    // render coordinates, with the camera at the origin.
                    drawRoot(new org.joml.Matrix4f(), buffers, fistR,
                            new org.joml.Vector3f((float) d.x, (float) d.y, (float) d.z),
                            new org.joml.Vector3f(), right, up, out, t, s.seed(), false);
                }
            }
            // Flame vortex: a flame from each fist along the arm line, bent by
            // the vortex bias.
            float vortex = FlameVortexClient.rootPower(p.getId(), pt);
            if (vortex > .01f) {
                net.minecraft.world.phys.Vec3 bias = FlameVortexClient.rootBias(p.getId(), pt);
                // Per side, the arm-part origin (the shoulder) gives the shoulder-to-fist line,
                // and adding the vortex bias bends it.
                for (int side = 0; side < 2; side++) {
                    var arm = side == 0 ? getParentModel().rightArm : getParentModel().leftArm;
                    ps.pushPose();
                    arm.translateAndRotate(ps);
                    org.joml.Vector3f sh = ps.last().pose().transformPosition(
                            0f, 0f, 0f, new org.joml.Vector3f());
                    ps.popPose();
                    org.joml.Vector3f fst = side == 0 ? fistR : fistL;
                    org.joml.Vector3f hdir = new org.joml.Vector3f(fst).sub(sh);
                    if (hdir.lengthSquared() < 1e-6f) continue;
                    hdir.normalize().add((float) bias.x, (float) bias.y, (float) bias.z);
                    // A bias that cancels the arm line, for example (0, −1, 0) plus (0, 1, 0),
                    // leaves no direction, so that side is skipped.
                    if (hdir.lengthSquared() < 1e-6f) continue;
                    hdir.normalize();
                    drawRoot(new org.joml.Matrix4f(), buffers, fst, hdir,
                            new org.joml.Vector3f(), right, up, vortex, t,
                            p.getId() + side * 7, false);
                }
            }
            // Doomsun: both fists flame toward the ball.
            float doom = DoomsunClient.rootPower(p.getId(), pt);
            var ball = doom > .01f ? DoomsunClient.ballCenter(p, pt) : null;
            if (ball != null) {
                for (int side = 0; side < 2; side++) {
                    org.joml.Vector3f fst = side == 0 ? fistR : fistL;
                    // The direction is computed in world coordinates. It also serves in
                    // camera-relative space, because the two differ only by a translation.
                    net.minecraft.world.phys.Vec3 d = ball.subtract(side == 0 ? fistRW : fistLW);
                    if (d.lengthSqr() < 1e-6) continue;
                    d = d.normalize();
                    drawRoot(new org.joml.Matrix4f(), buffers, fst,
                            new org.joml.Vector3f((float) d.x, (float) d.y, (float) d.z),
                            new org.joml.Vector3f(), right, up, doom, t,
                            p.getId() + side * 7, false);
                }
            }
            // Fireball held in the off-hand fist while gathering, offset
            // toward the arm's aim.
            if (gather > .01f) {
                // The ball is offset 0.9·r from the left fist toward the arm aim point; at gather
                // 1 that is 0.16·0.9 = 0.144.
                net.minecraft.world.phys.Vec3 d = FireballClient.armAim(p, pt).subtract(fistLW);
                if (d.lengthSqr() > 1e-6) {
                    d = d.normalize();
                    float r = TP_PALM_BALL * gather;
                    var c = new org.joml.Vector3f((float) d.x, (float) d.y, (float) d.z)
                            .mul(r * 0.9f).add(fistL);
                    FireballClient.drawBall(new org.joml.Matrix4f(), buffers, c,
                            new org.joml.Vector3f(), right, up,
                            new org.joml.Vector3f(0, 1, 0), r, t, p.getId(), 1f);
                }
            }
        }
    }

    // =====================================================================
    //  Drawing (all points in a shared view/render space)
    // =====================================================================
    /** Draws a flame rooted at {@code root} along {@code dir}: two jet quads,
     * drifting tip licks and a soft glow. */
    static void drawRoot(org.joml.Matrix4f pose, MultiBufferSource buffers,
            org.joml.Vector3f root, org.joml.Vector3f dir, org.joml.Vector3f cam,
            org.joml.Vector3f right, org.joml.Vector3f up, float out, float t,
            int seed, boolean fp) {
        // Nothing is drawn until the Fx sprites are ready.
        if (!Fx.ready()) return;
        // At output 0.5 in first person the length is 0.80·0.675 = 0.54 and the half-width is
        // 0.085·0.75 ≈ 0.064.
        float len = (fp ? JET_LEN_FP : JET_LEN_TP) * (0.35f + 0.65f * out);
        float hw = (fp ? JET_WIDTH_FP : JET_WIDTH_TP) * (0.5f + 0.5f * out);
        // The sprite frame index advances 0.8 per tick, offset by the seed so separate roots
        // animate differently.
        int f = (int) (t * 0.8f) + seed;
        // The product of two sines lies in [−1, 1], so flicker stays between 0.70 and 1.0.
        float flicker = 0.85f + 0.15f * Mth.sin(t * 1.9f + seed) * Mth.sin(t * 3.1f);
        VertexConsumer vc = buffers.getBuffer(flameType());
        float jetLen = len * flicker;
        jetQuad(vc, pose, root, dir, cam, right, jetLen, hw, Fx.jetSprite(f));
        // Inner jet, nudged slightly toward the camera so it draws in front.
        org.joml.Vector3f innerRoot = new org.joml.Vector3f(root);
        org.joml.Vector3f toCam = new org.joml.Vector3f(cam).sub(innerRoot);
        if (toCam.lengthSquared() > 1e-6f) toCam.normalize(.012f);
        jetQuad(vc, pose, innerRoot.add(toCam), dir, cam, right, len * .55f,
                hw * .5f, Fx.jetSprite(f + 2));
        // Tip licks: each one drifts from root to tip over LICK_PERIOD ticks,
        // staggered, growing and rising as it goes.
        for (int k = 0; k < LICKS; k++) {
            // Each lick runs on its own phase, offset by k/LICKS. At t = 10 and k = 3, cyc ≈ 2.93,
            // giving lap 2 and ph ≈ 0.93. The lap feeds the hash, so each pass gets a new random
            // drift.
            float cyc = t / LICK_PERIOD + k / (float) LICKS;
            int lap = Mth.floor(cyc); float ph = cyc - lap;
            int h = hash(seed, k, lap);
            // Along-axis position runs from 4% to 112% of the length, so licks leave the jet's
            // tip.
            float along = len * (0.04f + 1.08f * ph);
            // The side drift comes from the hash's low byte centred on zero and widens as the lick
            // travels.
            float side = ((h & 0xFF) / 255f - .5f) * hw * 1.3f * ph;
            float rise = hw * .9f * ph * ph
                    + Mth.sin(t * 1.7f + (h & 63)) * hw * .2f * ph;
            org.joml.Vector3f c = new org.joml.Vector3f(dir).mul(along).add(root)
                    .add(new org.joml.Vector3f(right).mul(side))
                    .add(new org.joml.Vector3f(up).mul(rise));
            // Size grows from 0.3 to 1.6 half-widths, and the animation frame steps 0..7 across
            // the phase.
            float size = hw * (.30f + 1.3f * ph); int frame = Math.min(7, (int) (ph * 8));
            // Hash bits above 8 pick the sprite variant, and one higher bit picks horizontal
            // mirroring.
            billboard(vc, pose, c, right, up, size, Fx.flameSprite(h >> 8, frame),
                    1f, 0xF000F0, (h >> 9 & 1) == 0);
        }
        // soft glow near the root
        VertexConsumer glow = buffers.getBuffer(softType());
        float g = (fp ? GLOW_FP : GLOW_TP) * (0.85f + 0.15f * flicker);
        org.joml.Vector3f gc = new org.joml.Vector3f(dir).mul(fp ? .05f : .08f).add(root);
        // Glow strength follows output and flicker; HEAT supplies the RGB, scaled by that
        // strength.
        float a = .42f * out * flicker;
        softGlow(glow, pose, gc, right, up, g, FireFx.HEAT[0] * a, FireFx.HEAT[1] * a, FireFx.HEAT[2] * a);
    }

    /** Integer hash of three values, non-negative. */
    static int hash(int a, int b, int c) {
        // Multiplies each input by a constant, sums, then mixes with two xorshift-multiply rounds;
        // masking the sign bit keeps the result non-negative so callers can use it for offsets and
        // indices.
        int h = a * -1640531535 + b * -2048144777 + c * -1028477379;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        return h & 0x7fffffff;
    }

    /** A quad along {@code dir}, turned toward the camera; falls back to
     * {@code fallbackSide} when looking straight along it. */
    static void jetQuad(VertexConsumer vc, org.joml.Matrix4f pose, org.joml.Vector3f root, org.joml.Vector3f dir,
            org.joml.Vector3f cam, org.joml.Vector3f fallbackSide, float len, float hw, TextureAtlasSprite sp) {
        // side = dir × (camera − midpoint) is perpendicular to both, so the quad's width faces the
        // camera; when nearly parallel the fallback side is used.
        org.joml.Vector3f mid = new org.joml.Vector3f(dir).mul(len * .5f).add(root);
        org.joml.Vector3f toCam = new org.joml.Vector3f(cam).sub(mid);
        org.joml.Vector3f side = new org.joml.Vector3f(dir).cross(toCam);
        if (side.lengthSquared() < 1e-8f) side.set(fallbackSide);
        side.normalize(hw);
        org.joml.Vector3f tip = new org.joml.Vector3f(dir).mul(len).add(root);
        // U runs from root (u0) to tip (u1) and V across the width, so jet sprites stretch along
        // the flame.
        float u0 = sp.getU0(), u1 = sp.getU1(), v0 = sp.getV0(), v1 = sp.getV1();
        int light = 0xF000F0;
        quad(vc, pose, root.x - side.x, root.y - side.y, root.z - side.z, u0, v1,
                tip.x - side.x, tip.y - side.y, tip.z - side.z, u1, v1,
                tip.x + side.x, tip.y + side.y, tip.z + side.z, u1, v0,
                root.x + side.x, root.y + side.y, root.z + side.z, u0, v0, 1f, 1f, 1f, light);
    }

    /** One camera-facing quad, optionally mirrored horizontally. */
    static void billboard(VertexConsumer vc, org.joml.Matrix4f pose, org.joml.Vector3f c,
            org.joml.Vector3f right, org.joml.Vector3f up, float half, TextureAtlasSprite sp,
            float bright, int light, boolean flip) {
        float rx = right.x * half, ry = right.y * half, rz = right.z * half;
        float ux = up.x * half, uy = up.y * half, uz = up.z * half;
        // Mirroring swaps the two U edges; V is unchanged.
        float u0 = flip ? sp.getU1() : sp.getU0(), u1 = flip ? sp.getU0() : sp.getU1();
        float v0 = sp.getV0(), v1 = sp.getV1();
        quad(vc, pose, c.x - rx - ux, c.y - ry - uy, c.z - rz - uz, u0, v1, c.x + rx - ux, c.y + ry - uy, c.z + rz - uz, u1, v1,
                c.x + rx + ux, c.y + ry + uy, c.z + rz + uz, u1, v0, c.x - rx + ux, c.y - ry + uy, c.z - rz + uz, u0, v0,
                bright, bright, bright, light);
    }

    /** {@link #billboard} with a per-call RGB tint. */
    static void billboardColored(VertexConsumer vc, org.joml.Matrix4f pose, org.joml.Vector3f c,
            org.joml.Vector3f right, org.joml.Vector3f up, float half, TextureAtlasSprite sp,
            float r, float g, float b) {
        float rx = right.x * half, ry = right.y * half, rz = right.z * half;
        float ux = up.x * half, uy = up.y * half, uz = up.z * half;
        quad(vc, pose, c.x - rx - ux, c.y - ry - uy, c.z - rz - uz, sp.getU0(), sp.getV1(),
                c.x + rx - ux, c.y + ry - uy, c.z + rz - uz, sp.getU1(), sp.getV1(),
                c.x + rx + ux, c.y + ry + uy, c.z + rz + uz, sp.getU1(), sp.getV0(),
                c.x - rx + ux, c.y - ry + uy, c.z - rz + uz, sp.getU0(), sp.getV0(), r, g, b, 0xF000F0);
    }

    /**
     * Emits the quad twice, the second time in reverse vertex order, so it is visible from both
     * faces whichever winding is culled.
     */
    static void quad(VertexConsumer vc, org.joml.Matrix4f pose,
            float x0, float y0, float z0, float u0, float v0,
            float x1, float y1, float z1, float u1, float v1,
            float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3,
            float r, float g, float b, int light) {
        vertex(vc, pose, x0, y0, z0, u0, v0, r, g, b, light);
        vertex(vc, pose, x1, y1, z1, u1, v1, r, g, b, light);
        vertex(vc, pose, x2, y2, z2, u2, v2, r, g, b, light);
        vertex(vc, pose, x3, y3, z3, u3, v3, r, g, b, light);
        // reverse winding for the inside / opposite billboard facing
        vertex(vc, pose, x3, y3, z3, u3, v3, r, g, b, light);
        vertex(vc, pose, x2, y2, z2, u2, v2, r, g, b, light);
        vertex(vc, pose, x1, y1, z1, u1, v1, r, g, b, light);
        vertex(vc, pose, x0, y0, z0, u0, v0, r, g, b, light);
    }

    private static void vertex(VertexConsumer vc, org.joml.Matrix4f pose,
            float x, float y, float z, float u, float v, float r, float g, float b, int light) {
        // Every vertex is opaque, has no overlay and shares a fixed up normal; colour, UV and
        // light come from the caller.
        vc.addVertex(pose, x, y, z).setColor(r, g, b, 1f).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
    }
}
