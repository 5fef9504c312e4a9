package net.mcreator.u.tailor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.u.fx.client.FlightFirstPersonArms;
import net.mcreator.u.tailor.PatternScrollItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * How the pattern scroll is held open: in first person it replaces the hand
 * rendering with the scroll and two arms reaching for it; on player models the
 * arms are posed to carry it and the scroll is drawn at the hands.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class ScrollHands {
    private ScrollHands() {
    }

    private static final float FP_SCALE = 0.44f;
    private static final float FP_DROP = -0.085f;

    // The arm pose while holding: pitch about x, spread about y (shut → open).
    // The hand position is derived from these angles and the arm length GRIP.
    private static final float ARM_X = -1.15f;
    /**
     * Yaw of the arms: ARM_Y_SHUT when the scroll is shut, ARM_Y when it is open.
     */
    private static final float ARM_Y = 0.12f, ARM_Y_SHUT = -0.2f;
    private static final float HEAD_X = 0.45f, GRIP = 9.5f;

    /** How far the scroll held by {@code p} is open (0 → 1): the local player
     *  follows TailorClient, other players ease it open while using it. */
    public static float openFor(Player p, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (p == mc.player) {
            // With nothing shown, the local player's scroll counts as closed.
            return TailorClient.shown().isEmpty() ? 0f : TailorClient.open(pt);
        }
        if (p.isUsingItem() && p.getUseItem().getItem() instanceof PatternScrollItem)
            return ScrollArt.ease((p.getTicksUsingItem() + pt) / 6f);
        return 0f;
    }

    private static ItemStack scrollOf(Player p) {
        // The local player uses the shown stack, and others use the item in use. Either can be
        // empty, so callers must check.
        return p == Minecraft.getInstance().player ? TailorClient.shown() : p.getUseItem();
    }

    /** Whether the body model, arms included, is drawn in first person this frame. */
    private static boolean fpBody() {
        Minecraft mc = Minecraft.getInstance();
        return mc.options.getCameraType().isFirstPerson() && FlightFirstPersonArms.bodyShown();
    }

    /** While a scroll is shown, the normal hands are hidden; in plain first
     *  person the scroll and two arms gripping it are drawn instead. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHand(RenderHandEvent e) {
        ItemStack s = TailorClient.shown();
        if (s.isEmpty() || !(s.getItem() instanceof PatternScrollItem it)) return;
        // Both hands are cancelled, off hand included, before the main-hand check, so no normal
        // hand is drawn while shown.
        e.setCanceled(true);
        Minecraft mc = Minecraft.getInstance();
        if (e.getHand() != InteractionHand.MAIN_HAND || mc.player == null) return;
        // When the body is drawn in first person, onPlayer puts the scroll at its arms instead.
        if (fpBody()) return; // the body's own arms are drawn
        // Only the plain first-person view of the local player is drawn here.
        if (!mc.options.getCameraType().isFirstPerson() || mc.gameRenderer.getMainCamera().isDetached()
                || mc.getCameraEntity() != mc.player) return;
        float open = TailorClient.open(e.getPartialTick());
        PoseStack pose = e.getPoseStack();
        MultiBufferSource buf = e.getMultiBufferSource();
        int light = e.getPackedLight();
        // The scroll rises into view as it opens; looking level or up lowers
        // and tips it out of the way.
        float tilt = mapTilt(e.getInterpolatedPitch());
        pose.pushPose();
        // Fully closed, the scroll sits 0.3 lower. Looking level or up, it sits up to another 0.5
        // lower.
        pose.translate(0, 0.04f + (1f - open) * -0.3f + tilt * -0.5f, -0.72f);
        pose.mulPose(Axis.XP.rotationDegrees(tilt * -85f));
        // An invisible player still sees the scroll, just without arms.
        if (!mc.player.isInvisible()) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(90));
            mapArm(pose, buf, light, mc.player, true);
            mapArm(pose, buf, light, mc.player, false);
            pose.popPose();
        }
        // The order matters. The arms were drawn at the unscaled pose, and these steps only move
        // the scroll.
        pose.scale(2f, 2f, 2f);
        pose.translate(0, FP_DROP, 0.02f);
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        pose.scale(FP_SCALE, FP_SCALE, FP_SCALE);
        ScrollArt.world(pose, buf, light, open, PatternScrollItem.piece(s),
                PatternScrollItem.progress(s), it.category);
        pose.popPose();
    }

    /** Maps view pitch to 0..1: near 0 looking down, 1 looking level or up,
     *  on a smooth cosine curve. */
    private static float mapTilt(float pitch) {
        // Pitch 4.5° or less (level or up) gives f = 1. Pitch 49.5° or more (looking down) gives f
        // = 0.
        float f = Mth.clamp(1f - pitch / 45f + 0.1f, 0f, 1f);
        // f = 0 gives 0 and f = 1 gives 1, with a cosine ease in between.
        return -Mth.cos(f * (float) Math.PI) * 0.5f + 0.5f;
    }

    /** Draws one first-person arm reaching in toward the scroll. */
    private static void mapArm(PoseStack pose, MultiBufferSource buf, int light,
                                AbstractClientPlayer p, boolean right) {
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // Without a player renderer there is no arm to draw.
        if (!(dispatcher.getRenderer(p) instanceof PlayerRenderer renderer)) return;
        float f = right ? 1f : -1f;
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(92));
        pose.mulPose(Axis.XP.rotationDegrees(45));
        pose.mulPose(Axis.ZP.rotationDegrees(-41f * f)); // mirrored for the left arm
        pose.translate(0.3f * f, -1.1f, 0.45f);
        if (right) {
            renderer.renderRightHand(pose, buf, light, p);
        } else {
            renderer.renderLeftHand(pose, buf, light, p);
        }
        pose.popPose();
    }

    /** The hand's position (in blocks) for an arm pitched to ARM_X and spread
     *  by {@code armY}, GRIP pixels from the shoulder. */
    private static float[] hand(float armY) {
        // With ARM_X = -1.15: y ≈ 9.5 × 0.41 ≈ 3.88 and z0 ≈ 9.5 × -0.91 ≈ -8.68.
        float y = GRIP * Mth.cos(ARM_X);
        float z0 = GRIP * Mth.sin(ARM_X);
        // The spread swings the forward reach sideways. With armY = 0.12, x ≈ -1.04.
        float x = z0 * Mth.sin(armY);
        float z = z0 * Mth.cos(armY);
        // PlayerRenderer translates models by 1.501 and MC models render in
        // model-space pixels, hence the y rebase and /16.
        return new float[]{(5f - x) / 16f, 1.501f - (2f + y) / 16f, z / 16f};
    }

    private static float spread(float open) {
        // Linear in open. For example, open = 0.5 gives -0.04.
        return Mth.lerp(open, ARM_Y_SHUT, ARM_Y);
    }

    /** Blends the arms toward holding the scroll and the head toward looking
     *  down at it, the more the further it is open. */
    public static void poseArms(Player p, ModelPart right,
                                ModelPart left,
                                ModelPart head) {
        // A result of 0 leaves the model's pose untouched.
        float o = openFor(p, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        if (o <= 0f) return;
        float k = Math.min(1f, o * 1.6f); // ~0.6 of the way open → arms fully there
        float sp = spread(o);
        right.xRot = Mth.lerp(k, right.xRot, ARM_X);
        left.xRot = Mth.lerp(k, left.xRot, ARM_X);
        right.yRot = Mth.lerp(k, right.yRot, sp);
        // The left arm spreads to the mirrored angle.
        left.yRot = Mth.lerp(k, left.yRot, -sp);
        right.zRot = Mth.lerp(k, right.zRot, 0f);
        left.zRot = Mth.lerp(k, left.zRot, 0f);
        // Look down at the held scroll.
        head.xRot = Mth.lerp(k, head.xRot, Math.max(head.xRot, HEAD_X));
    }

    /** Draws the open scroll at the posed hands of a rendered player. */
    @SubscribeEvent
    public static void onPlayer(RenderPlayerEvent.Post e) {
        Player p = e.getEntity();
        Minecraft mc = Minecraft.getInstance();
        // The local first-person view without a body is handled by onHand.
        if (p == mc.player && mc.options.getCameraType().isFirstPerson()
                && mc.getCameraEntity() == p && !fpBody())
            return;
        float open = openFor(p, e.getPartialTick());
        ItemStack s = scrollOf(p);
        if (open <= 0f || s.isEmpty() || !(s.getItem() instanceof PatternScrollItem it)) return;
        // The hands' position at the current spread, so the scroll follows the arms as they open.
        float[] h = hand(spread(open));
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        // rotLerp interpolates across the ±180° wrap without spinning the long way round.
        float body = Mth.rotLerp(e.getPartialTick(), p.yBodyRotO, p.yBodyRot);
        pose.mulPose(Axis.YP.rotationDegrees(180f - body)); // face the body's direction
        // At the hands, lower while crouching, tipped up toward the face.
        pose.translate(0, p.isCrouching() ? h[1] - 0.2f : h[1], h[2] - 0.03f);
        // Tips the scroll 72° up toward the face.
        pose.mulPose(Axis.XP.rotationDegrees(72f));
        // Scale by the hands' fully spread width.
        float sc = hand(0.12f)[0] * 16f / 5.55f;
        pose.scale(sc, sc, sc);
        ScrollArt.world(pose, e.getMultiBufferSource(), e.getPackedLight(), open,
                PatternScrollItem.piece(s), PatternScrollItem.progress(s), it.category);
        pose.popPose();
    }
}
