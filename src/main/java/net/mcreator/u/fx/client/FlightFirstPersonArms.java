package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.mcreator.u.UMod;
import net.mcreator.u.client.ui.FpPrefs;
import net.mcreator.u.flight.client.FlightClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;

/** Draws the local player's own body (or, in legacy mode, only the arms and hand layers) from the first-person camera,
 *  fading it in and out and pushing the vanilla hand away while it fades. Uses reflection into PlayerRenderer and
 *  disables itself on any failure. */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class FlightFirstPersonArms {

	private FlightFirstPersonArms() {
	}

	/**
	 * Cached once by reflect(); setupRotations doubles as the "already looked up" marker, and if
	 * any lookup throws, failed is set so the partly filled fields are never used.
	 */
	private static Method setModelProperties, setupRotations, scale;
	private static boolean failed;
	/**
	 * Fade factor, always kept in 0..1 by stepFade.
	 */
	private static float k;
	/**
	 * 0 means no frame seen yet, so the first step uses a zero time step.
	 */
	private static long lastNanos;
	private static final float FADE_SEC = 0.35f;
	private static boolean lastWants;

	/** Looks up the PlayerRenderer methods once; on failure logs and disables the feature for the session. */
	private static boolean reflect() {
		if (failed)
			return false;
		if (setupRotations != null)
			return true;
		try {
			setModelProperties = PlayerRenderer.class.getDeclaredMethod("setModelProperties", AbstractClientPlayer.class);
			setupRotations = PlayerRenderer.class.getDeclaredMethod("setupRotations", AbstractClientPlayer.class, PoseStack.class,
					float.class, float.class, float.class, float.class);
			scale = PlayerRenderer.class.getDeclaredMethod("scale", AbstractClientPlayer.class, PoseStack.class, float.class);
			setModelProperties.setAccessible(true);
			setupRotations.setAccessible(true);
			scale.setAccessible(true);
			return true;
		} catch (ReflectiveOperationException | RuntimeException e) {
			UMod.LOGGER.warn("FlightFirstPersonArms disabled: {}", e.toString());
			failed = true;
			return false;
		}
	}

	private static boolean legacy() {
		return !FpPrefs.fullBody();
	}

	/** First-person view of the local player, and wantsState agrees. */
	private static boolean wants(Player p, float pt) {
		Minecraft mc = Minecraft.getInstance();
		return mc.options.getCameraType().isFirstPerson() && mc.getCameraEntity() == p && wantsState(p, pt);
	}

	private static boolean wantsState(Player p, float pt) {
		Minecraft mc = Minecraft.getInstance();
		if (failed || p != mc.player || mc.options.hideGui || p.isSpectator())
			return false;
		if (legacy()) {
			if (ExclusiveClient.worldArms(p.getId(), pt))
				return true;
			if (!FlightClient.isRedolant(p) && !FlameVortexClient.active(p.getId())) {
				float[] f = FlightClient.limbPose(p, pt);
				// Falls back to the flight limb pose, shown only once its first value passes 0.02.
				return f != null && f[0] > 0.02f;
			}
			return false;
		}
		// Full-body mode shows the body at all times except while sleeping or scoping; those two
		// states only show it through the exceptions below.
		if (!p.isSleeping() && !p.isScoping())
			return true;
		if (ExclusiveClient.worldArms(p.getId(), pt))
			return true;
		if (GroundIdle.fpActive(p, pt))
			return true;
		// An active flame vortex blocks only the limb-pose fallback, not the earlier checks.
		if (FlameVortexClient.active(p.getId()))
			return false;
		float[] f = FlightClient.limbPose(p, pt);
		return f != null && f[0] > 0.02f;
	}

	/** Fully faded in and still wanted. */
	public static boolean active(Player p, float pt) {
		// 0.98 counts as fully faded in, so the last bit of easing does not keep the hand offset
		// running.
		return k >= 0.98f && wants(p, pt);
	}

	/** Fully faded in and wanted as of the last fade step. */
	public static boolean bodyShown() {
		return k >= 0.98f && lastWants;
	}

	/** Smoothstep of the fade factor. */
	private static float eased() {
		// Example: k = 0.25 gives 0.15625 and k = 0.5 gives 0.5, so motion is slow at both ends.
		return k * k * (3f - 2f * k);
	}

	/** Step the fade toward 1 when wanted and toward 0 otherwise; a full fade takes FADE_SEC. */
	private static void stepFade(Player p, float pt) {
		long now = System.nanoTime();
		// dt is capped at 0.1 s, so a stall moves the fade at most 0.1 / 0.35 ≈ 29% in one frame.
		float dt = (lastNanos == 0) ? 0f : net.minecraft.util.Mth.clamp((now - lastNanos) / 1e9f, 0f, 0.1f);
		lastNanos = now;
		// lastWants needs the first-person camera check, but the fade target uses wantsState
		// alone, so k does not react to the camera type.
		lastWants = p != null && wants(p, pt);
		float target = (p != null && wantsState(p, pt)) ? 1f : 0f;
		// Example: at 60 fps, dt ≈ 0.0167 and step ≈ 0.048, so a full fade takes about 21 frames.
		float step = dt / FADE_SEC;
		k = (k < target) ? Math.min(target, k + step) : Math.max(target, k - step);
	}

	/** While the body is fading, push the vanilla hand down and out of view by the eased fade. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderHand(net.neoforged.neoforge.client.event.RenderHandEvent event) {
		Minecraft mc = Minecraft.getInstance();
		// k at or below 0.001 counts as zero, and the vanilla hand is left alone.
		if (mc.player == null || k <= 0.001f)
			return;
		if (active(mc.player, event.getPartialTick()))
			return;
		float e = eased();
		// At e = 1 the hand moves 0.9 down and 0.12 along +z, and at e = 0.5 it moves half that.
		event.getPoseStack().translate(0f, -0.9f * e, 0.12f * e);
	}

	@SubscribeEvent
	public static void onRenderStage(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
		if (event.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES)
			return;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer p = mc.player;
		float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// The fade steps every frame before any early return, so k also decays while there is no
		// player or the view is not first person.
		stepFade(p, pt);
		if (p == null || k <= 0.001f)
			return;
		if (!mc.options.getCameraType().isFirstPerson() || mc.getCameraEntity() != p || p.isSpectator())
			return;
		if (!reflect())
			return;
		EntityRenderer<? super LocalPlayer> er = mc.getEntityRenderDispatcher().getRenderer(p);
		if (!(er instanceof PlayerRenderer pr))
			return;
		// Full body: the whole player model, from the camera. Legacy: only the arms and hand layers.
		if (!legacy()) {
			try {
				draw(mc, p, pr, event.getPoseStack(), event.getCamera().getPosition(), pt);
			} catch (ReflectiveOperationException | RuntimeException e) {
				UMod.LOGGER.warn("FlightFirstPersonArms failed: {}", e.toString());
				failed = true;
				// Cleared so the head and hat hooks stop acting once the feature is disabled.
				SELF = false;
			}
			return;
		}
		try {
			drawArmsLegacy(mc, p, pr, event.getPoseStack(), event.getCamera().getPosition(), pt);
		} catch (ReflectiveOperationException | RuntimeException e) {
			UMod.LOGGER.warn("FlightFirstPersonArms failed: {}", e.toString());
			failed = true;
			SELF = false;
		}
	}

	/** True while draw() renders the local player's body from the first-person camera. */
	private static boolean SELF;

	public static boolean drawingSelf() {
		return SELF;
	}

	/** Drawing the self body with the headgear preference on. */
	public static boolean headgearSelf() {
		return SELF && net.mcreator.u.client.ui.FpPrefs.headgear();
	}

	/** During the self render, hide the head and hat; without the headgear preference they are also scaled to nearly
	 *  nothing. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderPlayerPre(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event) {
		// Only the self render is affected; other renders of the local player go through
		// untouched.
		if (!SELF || event.getEntity() != Minecraft.getInstance().player)
			return;
		PlayerModel<AbstractClientPlayer> m = event.getRenderer().getModel();
		m.head.visible = false;
		m.hat.visible = false;
		// With the headgear preference off, the head and hat are also shrunk to 1e-3, which
		// collapses anything drawn through their transforms.
		if (!headgearSelf()) {
			hideScale(m.head, 1e-3f);
			hideScale(m.hat, 1e-3f);
		}
	}


	/** After any render of the local player, put a hidden or shrunken head and hat back to normal. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderPlayerPost(net.neoforged.neoforge.client.event.RenderPlayerEvent.Post event) {
		if (event.getEntity() != Minecraft.getInstance().player)
			return;
		PlayerModel<AbstractClientPlayer> m = event.getRenderer().getModel();
		// An xScale below 0.5 detects the 1e-3 shrink. This runs at LOWEST after every render of
		// the local player, so the Pre changes never carry into later renders.
		if (m.head.xScale < 0.5f || !m.head.visible) {
			hideScale(m.head, 1f);
			hideScale(m.hat, 1f);
			m.head.visible = true;
		}
	}

	private static void hideScale(net.minecraft.client.model.geom.ModelPart part, float s) {
		part.xScale = s;
		part.yScale = s;
		part.zScale = s;
	}

	private static void draw(Minecraft mc, LocalPlayer p, PlayerRenderer r, PoseStack ps, Vec3 cam, float pt) throws ReflectiveOperationException {
		PlayerModel<AbstractClientPlayer> m = r.getModel();
		float bodyRot = net.minecraft.util.Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
		float headRot = net.minecraft.util.Mth.rotLerp(pt, p.yHeadRotO, p.yHeadRot);
		float netHeadYaw = net.minecraft.util.Mth.wrapDegrees(headRot - bodyRot);
		float headPitch = net.minecraft.util.Mth.lerp(pt, p.xRotO, p.getXRot());
		float age = p.tickCount + pt;
		float sc = p.getScale();
		float ls = p.walkAnimation.position(pt);
		float lsa = Math.min(1f, p.walkAnimation.speed(pt));

		setModelProperties.invoke(r, p);
		m.attackTime = p.getAttackAnim(pt);
		m.riding = p.isPassenger() && p.getVehicle() != null && p.getVehicle().shouldRiderSit();
		m.young = false;
		// Pose the model in world space once, only to find where its eye ends up.
		Vec3 pos = p.getPosition(pt);
		ps.pushPose();
		ps.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
		// These transforms come before the scale and rotations so the eye found matches the posed
		// body; reordering them moves the eye.
		float[] wh = GroundIdle.whole(p, FxClock.pt(pt));
		if (wh != null) GroundIdle.applyWhole(p, FxClock.pt(pt), ps, wh);
		SolarionClient.wholeTransform(p, FxClock.pt(pt), ps);
		// Same order as the living-entity render: scale, rotations, Y/X flip, per-renderer scale,
		// then the 1.501 drop to the model origin.
		ps.scale(sc, sc, sc);
		setupRotations.invoke(r, p, ps, age, bodyRot, pt, sc);
		ps.scale(-1f, -1f, 1f);
		scale.invoke(r, p, ps, pt);
		ps.translate(0f, -1.501f, 0f);
		m.prepareMobModel(p, ls, lsa, pt);
		m.setupAnim(p, ls, lsa, age, netHeadYaw, headPitch);
		ps.pushPose();
		m.head.translateAndRotate(ps);
		// The eye sits 4 px above the head pivot and 1 px toward the face (1/16 unit per px, -y is
		// up after the flip).
		org.joml.Vector3f eye = ps.last().pose().transformPosition(0f, -0.25f, -0.0625f, new org.joml.Vector3f());
		ps.popPose();
		ps.popPose();
		LimbJoints.restore(m);
		float e = eased();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		int light = FlameFormClient.light(p, mc.getEntityRenderDispatcher().getPackedLightCoords(p, pt));
		ps.pushPose();
		// Shift so the eye lands on the camera, sinking the body while it fades in.
		ps.translate(-eye.x, -eye.y - 1.1f * (1f - e), -eye.z);
		ps.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
		// SELF is true only around this render call; the finally clears it and pops the pose even
		// if rendering throws.
		SELF = true;
		try {
			r.render(p, net.minecraft.util.Mth.lerp(pt, p.yRotO, p.getYRot()), pt, ps, buffers, light);
		} finally {
			SELF = false;
			ps.popPose();
		}
		// Flushes now, while these buffers still match this frame's pose.
		buffers.endBatch();
	}

	private static Field layers;

	/** Legacy mode: only the arms, their gear overlays and the hand layers, shifted so the eye sits at the camera. */
	private static void drawArmsLegacy(Minecraft mc, LocalPlayer p, PlayerRenderer r, PoseStack ps, Vec3 cam, float pt) throws ReflectiveOperationException {
		if (layers == null) {
			// The field lookup is cached after the first success; a throw here reaches
			// onRenderStage and disables the feature.
			layers = net.minecraft.client.renderer.entity.LivingEntityRenderer.class.getDeclaredField("layers");
			layers.setAccessible(true);
		}
		PlayerModel<AbstractClientPlayer> m = r.getModel();
		float bodyRot = net.minecraft.util.Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
		float headRot = net.minecraft.util.Mth.rotLerp(pt, p.yHeadRotO, p.yHeadRot);
		float netHeadYaw = net.minecraft.util.Mth.wrapDegrees(headRot - bodyRot);
		float headPitch = net.minecraft.util.Mth.lerp(pt, p.xRotO, p.getXRot());
		float age = p.tickCount + pt;
		float sc = p.getScale();
		float ls = p.walkAnimation.position(pt);
		float lsa = Math.min(1f, p.walkAnimation.speed(pt));

		setModelProperties.invoke(r, p);
		m.attackTime = p.getAttackAnim(pt);
		// Legacy mode always poses as not riding, unlike draw().
		m.riding = false;
		m.young = false;

		// The body stands at the player; the fade-in sink is added with the eye shift below.
		Vec3 pos = p.getPosition(pt);
		ps.pushPose();
		ps.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
		ps.scale(sc, sc, sc);
		setupRotations.invoke(r, p, ps, age, bodyRot, pt, sc);
		ps.scale(-1f, -1f, 1f);
		scale.invoke(r, p, ps, pt);
		ps.translate(0f, -1.501f, 0f);
		m.prepareMobModel(p, ls, lsa, pt);
		m.setupAnim(p, ls, lsa, age, netHeadYaw, headPitch);
		LimbJoints.clear(m);

		// Find the eye, then shift the whole pose so it sits at the camera.
		ps.pushPose();
		m.head.translateAndRotate(ps);
		org.joml.Vector3f eye = ps.last().pose().transformPosition(0f, -0.25f, -0.0625f, new org.joml.Vector3f());
		ps.popPose();
		// Left-multiplying applies the shift in the stack's root space, so the eye lands on the
		// origin, less the fade-in sink, whatever rotations the pose holds.
		Matrix4f shifted = new Matrix4f().translation(-eye.x, -eye.y - 1.1f * (1f - eased()), -eye.z).mul(ps.last().pose());
		ps.last().pose().set(shifted);

		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		int light = FlameFormClient.light(p, mc.getEntityRenderDispatcher().getPackedLightCoords(p, pt));
		int overlay = net.minecraft.client.renderer.entity.LivingEntityRenderer.getOverlayCoords(p, 0f);
		// One buffer from the player texture serves both arms and both sleeves.
		VertexConsumer vc = buffers.getBuffer(m.renderType(r.getTextureLocation(p)));

		// Base arm pieces first, then the gear overlays on top.
		m.rightArm.render(ps, vc, light, overlay);
		m.leftArm.render(ps, vc, light, overlay);
		if (m.rightSleeve.visible) m.rightSleeve.render(ps, vc, light, overlay);
		if (m.leftSleeve.visible) m.leftSleeve.render(ps, vc, light, overlay);

		net.mcreator.u.redolant.client.RedolantSuitLayer.drawArmOverlay(ps, buffers, light, overlay, p, m.rightArm, false);
		net.mcreator.u.redolant.client.RedolantSuitLayer.drawArmOverlay(ps, buffers, light, overlay, p, m.leftArm, true);

		net.mcreator.u.solarion.client.SolarionSuitLayer.drawArmOverlay(ps, buffers, light, overlay, p, m.rightArm, false, 0f, 0f);
		net.mcreator.u.solarion.client.SolarionSuitLayer.drawArmOverlay(ps, buffers, light, overlay, p, m.leftArm, true, 0f, 0f);
		net.mcreator.u.heliosera.client.HelioseraGearLayer.drawArmOverlay(ps, buffers, light, overlay, p, m.rightArm, false);
		net.mcreator.u.heliosera.client.HelioseraGearLayer.drawArmOverlay(ps, buffers, light, overlay, p, m.leftArm, true);

		net.mcreator.u.boltbinder.client.BoltbinderGearLayer.drawArmOverlay(ps, buffers, light, overlay, p, m.rightArm, false);
		net.mcreator.u.boltbinder.client.BoltbinderGearLayer.drawArmOverlay(ps, buffers, light, overlay, p, m.leftArm, true);

		// Of the renderer's layers, only the item-in-hand and flame hand/form layers are drawn here.
		for (Object o : (List<?>) layers.get(r)) {
			if (o instanceof net.minecraft.client.renderer.entity.layers.ItemInHandLayer
					|| o instanceof FlameHands.Layer
					|| o instanceof FlameFormClient.Layer) {
				((net.minecraft.client.renderer.entity.layers.RenderLayer) o).render(ps, buffers, light,
						p, ls, lsa, pt, age, netHeadYaw, headPitch);
			}
		}
		ps.popPose();
		buffers.endBatch();
	}
}
