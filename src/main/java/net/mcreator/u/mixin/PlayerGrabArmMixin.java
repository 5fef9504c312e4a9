/*
 * Poses the player model's head, body, arms and legs each frame by adding a chain of handlers to
 * the tail of setupAnim, after vanilla has written its own pose. Each handler samples a
 * client-side state class at the current partial tick for blend weights or world-space targets,
 * returns early when nothing is active, and otherwise lerps part rotations toward fixed targets or
 * slerps an arm toward an aim quaternion. Aiming handlers turn a world direction into arm model
 * space with u_grapple$toModel, build a quaternion that swings the arm onto it, and write the
 * result back as Euler angles with u_fire$setRotation. All handlers share the same ModelPart
 * fields, so a later write overrides an earlier one. HeroRig is begun in the first handler and
 * ended in the last, and hat is re-copied from head after head changes.
 */
package net.mcreator.u.mixin;

import net.mcreator.u.UModPlayerAnimationAPI;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.flight.client.RedolantAnim;
import net.mcreator.u.flight.client.RedolantFlightPose;
import net.mcreator.u.fx.client.AnastasiaArmUse;
import net.mcreator.u.fx.client.BackdraftClient;
import net.mcreator.u.fx.client.BreakingNewsClient;
import net.mcreator.u.fx.client.CamaraClient;
import net.mcreator.u.fx.client.CollarClient;
import net.mcreator.u.fx.client.DeadlineClient;
import net.mcreator.u.fx.client.DoomsunClient;
import net.mcreator.u.fx.client.ExclusiveClient;
import net.mcreator.u.fx.client.FireballClient;
import net.mcreator.u.fx.client.FlameFormClient;
import net.mcreator.u.fx.client.FlameStreamClient;
import net.mcreator.u.fx.client.FlameVortexClient;
import net.mcreator.u.fx.client.FlightFirstPersonArms;
import net.mcreator.u.fx.client.GroundIdle;
import net.mcreator.u.fx.client.GroundPoundClient;
import net.mcreator.u.fx.client.HellfireRingClient;
import net.mcreator.u.fx.client.HeroRig;
import net.mcreator.u.fx.client.LiftoffClient;
import net.mcreator.u.fx.client.NewsflashClient;
import net.mcreator.u.fx.client.ObituaryClient;
import net.mcreator.u.fx.client.PressReleaseClient;
import net.mcreator.u.fx.client.PrismBladesClient;
import net.mcreator.u.fx.client.PrismRainClient;
import net.mcreator.u.fx.client.PrismScatterClient;
import net.mcreator.u.fx.client.PrismSwarmClient;
import net.mcreator.u.fx.client.PrismVolleyClient;
import net.mcreator.u.fx.client.RedolantPunchClient;
import net.mcreator.u.fx.client.SearingLanceClient;
import net.mcreator.u.fx.client.SolarionClient;
import net.mcreator.u.fx.client.ThunderstrikeClient;
import net.mcreator.u.fx.client.WildfireClient;
import net.mcreator.u.fx.client.ZenithShardClient;
import net.mcreator.u.pet.client.KindleSummonFx;
import net.mcreator.u.tailor.client.ScrollHands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Merged into HumanoidModel, so the handlers act on the model instance itself and reach its type
 * through the (Object) this casts. Every handler injects at the tail of setupAnim, so it sees the
 * vanilla pose plus whatever earlier handlers wrote to the same rotation fields.
 */
@Mixin(HumanoidModel.class)
public abstract class PlayerGrabArmMixin {
	/**
	 * Shadowed parts of the model being posed. Handlers change only their rotation and offset
	 * fields and never reassign the references. hat has to be re-copied from head whenever head
	 * changes, or the overlay layer drifts off the head.
	 */
	@Shadow
	@Final
	public ModelPart leftArm;
	@Shadow
	@Final
	public ModelPart rightArm;
	@Shadow
	@Final
	public ModelPart head;
	@Shadow
	@Final
	public ModelPart hat;
	@Shadow
	@Final
	public ModelPart body;
	@Shadow
	@Final
	public ModelPart rightLeg;
	@Shadow
	@Final
	public ModelPart leftLeg;

	/**
	 * Converts a world-space direction into the model space of the arms:
	 * undoes the optional extra body rotation, the body yaw and the animated
	 * rotation of the "body" bone, then flips X and Y to the model axes.
	 */
	@Unique
	private static Vector3f u_grapple$toModel(Player player, Vec3 world, float pt, float bodyYaw, Quaternionf body) {
		// The float copy is transformed in place by every step below, so the order of the inverse
		// rotations matters.
		Vector3f v = new Vector3f((float) world.x, (float) world.y, (float) world.z);
		// The extra body rotation is skipped when null, and every caller here passes null. After
		// that the body yaw is undone: with bodyYaw 0 the Y rotation is -180 degrees, which turns
		// world +Z into -Z before the axis flip.
		if (body != null)
			new Quaternionf(body).conjugate().transform(v);
		// undo the body yaw
		new Quaternionf().rotationY((float) -Math.toRadians(180.0F - bodyYaw)).transform(v);
		// When an animation from UModPlayerAnimationAPI is active for this player, the animated
		// rotation of its "body" bone is undone too, so arms aim correctly while the torso is
		// animated.
		var animation = UModPlayerAnimationAPI.active_animations.get(player);
		var bb = animation != null ? animation.bones.get("body") : null;
		if (bb != null) {
			// The bone rotation is sampled at the progress stored in the player's persistent data,
			// so the undo matches the animation frame being drawn.
			Vec3 r = UModPlayerAnimationAPI.PlayerBone.interpolate(bb.rotations,
					player.getPersistentData().getFloat("PlayerAnimationProgress"), player);
			// The bone angles are in degrees; the Z, then negated Y, then negated X rotation is
			// rebuilt and conjugated, which inverts it because the quaternion is unit length.
			if (r != null)
				new Quaternionf().rotationZ((float) Math.toRadians(r.z)).rotateY((float) Math.toRadians(-r.y))
						.rotateX((float) Math.toRadians(-r.x)).conjugate().transform(v);
		}
		// Model space has Y pointing down and X mirrored against world X, so both are negated.
		// Traced for bodyYaw 0: world forward (0,0,1) ends as (0,0,-1), and world up (0,1,0) ends
		// as (0,-1,0).
		v.x = -v.x;
		v.y = -v.y;
		// Returns a unit vector, which is the direction handed to rotationTo by every caller.
		return v.normalize();
	}

	@Unique
	private static final float U_GRAPPLE$MAX_HEAD_YAW = 1.3f;

	@Unique
	private static final float U_GRAPPLE$MAX_HEAD_PITCH = 1.4f;

	// Flight limb pose: arms and legs drift with the movement direction, bank,
	// brake and tuck values supplied by FlightClient.limbPose.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_flight$pose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		// The first layer: the hero rig snapshots the vanilla pose before any layer writes to it.
		if (entity instanceof Player player)
			HeroRig.begin((HumanoidModel<?>) (Object) this, player, ageInTicks);
		// HeroRig.begin has already run for any player, even on a frame with ageInTicks of zero or
		// less; only the flight pose itself is skipped then.
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		// Every handler reads the same partial tick from the client timer, so all layers sample
		// their state for the same moment between ticks.
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		// A null array means no flight pose is active. Entries 0 to 6 are read without a length
		// check, so a non-null array must hold at least seven values; later entries are optional
		// and default to zero.
		float[] f = FlightClient.limbPose(player, pt);
		if (f == null)
			return;
		// remember the arm rotations before the flight pose is applied
		u_flight$van[0] = rightArm.xRot;
		u_flight$van[1] = rightArm.yRot;
		u_flight$van[2] = rightArm.zRot;
		u_flight$van[3] = leftArm.xRot;
		u_flight$van[4] = leftArm.yRot;
		u_flight$van[5] = leftArm.zRot;
		// b is the overall blend applied to every limb write below. calm (hv + gl) weights one set
		// of arm and leg targets, and fa weights a second set that is added on top.
		float b = f[0], hv = f[1], gl = f[2], fa = f[3];
		float bodyPitch = f[4];
		float t = f[5];
		float tuck = f[6];
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		// Turns the hero rig on with the same weight b that blends the flight limbs.
		HeroRig.on(me, b);
		// crouching flight: blend the crouch offsets back to an upright body
		if (player.isCrouching()) {
			body.xRot = Mth.lerp(b, body.xRot, 0.0f);
			body.y = Mth.lerp(b, body.y, 0.0f);
			head.y = Mth.lerp(b, head.y, 0.0f);
			rightArm.y = Mth.lerp(b, rightArm.y, 2.0f);
			leftArm.y = Mth.lerp(b, leftArm.y, 2.0f);
			rightLeg.z = Mth.lerp(b, rightLeg.z, 0.1f);
			leftLeg.z = Mth.lerp(b, leftLeg.z, 0.1f);
			rightLeg.y = Mth.lerp(b, rightLeg.y, 12.0f);
			leftLeg.y = Mth.lerp(b, leftLeg.y, 12.0f);
		}
		float fast = Mth.sin(t * 0.35f);
		// The movement axes mf, ms and mu are signed and taken as zero when the array is too short
		// to hold them.
		float mf = f.length > 8 ? f[8] : 0.0f, ms = f.length > 9 ? f[9] : 0.0f, mu = f.length > 10 ? f[10] : 0.0f;
		float calm = hv + gl;
		Mth.clamp(Math.abs(mf) + Math.abs(ms) + Math.abs(mu) * 0.5f, 0f, 1f);
		// When entry 11 is missing, the sway phase falls back to t * 0.11. The left sway runs 1.9
		// radians behind the right, so the two arms never move in step.
		float ph = f.length > 11 ? f[11] : t * 0.11f, bankN = f.length > 12 ? f[12] : 0.0f,
				brake = f.length > 13 ? f[13] : 0.0f;
		float swayR = Mth.sin(ph), swayL = Mth.sin(ph + 1.9f), breathe = Mth.sin(t * 0.1f);
		// From here on the fast oscillator follows the sway phase ph instead of the raw time t.
		fast = Mth.sin(ph * 1.6f);
		// one direction blend used for both arms and legs
		float fwd = Math.max(0, mf), back = Math.max(0, -mf), right = Math.max(0, ms), left = Math.max(0, -ms);
		float rise = Math.max(0, mu), sink = Math.max(0, -mu);
		// The shared arm pitch target. With mf = 1 and no vertical motion it is -0.12 + 0.62 =
		// 0.5; with mf = -1 it is -0.12 - 0.55 = -0.67.
		float armX = -0.12f + fwd * 0.62f - back * 0.55f + rise * 0.22f - sink * 0.18f;
		float turnL = Math.max(0, -bankN), turnR = Math.max(0, bankN);
		// Sideways motion ms tilts the two arms in opposite pitch directions. A left bank adds to
		// the right arm's fa term, and a right bank adds to the left arm's.
		float armXR = calm * (armX + ms * 0.12f + swayR * 0.05f) + fa * (0.12f + swayR * 0.03f + turnL * 0.12f);
		float armXL = calm * (armX - ms * 0.12f + swayL * 0.05f) + fa * (0.12f + swayL * 0.03f + turnR * 0.12f);
		// The Math.max floors keep the calm outward spread at 0.04 radians or more and the fa
		// spread at 0.03 or more, so the arms never press into the body.
		float armZR = calm * Math.max(0.04f, 0.16f + right * 0.42f - left * 0.1f + sink * 0.32f + swayR * 0.025f)
				+ fa * Math.max(0.03f, 0.12f + turnL * 0.42f - turnR * 0.08f);
		float armZL = calm * Math.max(0.04f, 0.16f + left * 0.42f - right * 0.1f + sink * 0.32f + swayL * 0.025f)
				+ fa * Math.max(0.03f, 0.12f + turnR * 0.42f - turnL * 0.08f);
		// brake swings the arms up, added after the floors
		armXR -= brake * 1.05f;
		// With brake = 1, each arm's pitch drops by 1.05 radians (swinging forward and up) and its
		// roll grows by 0.3.
		armXL -= brake * 1.05f;
		armZR += brake * 0.3f;
		armZL += brake * 0.3f;
		// At full tuck the roll keeps only 40 percent of its value, pulling both arms toward the
		// sides.
		armZR *= 1.0f - 0.6f * tuck;
		armZL *= 1.0f - 0.6f * tuck; // tuck folds the arms
		// fade the flight arm pose out where another layer uses the arm
		float[] van = AnastasiaArmUse.vanilla(player, pt);
		// The per-arm weight from AnastasiaArmUse reduces b for that arm. With b = 1 and a right
		// weight of 0.75, bR is 0.25, so the right arm moves only a quarter of the way to the
		// flight target.
		float bR = b * (1.0f - van[0]), bL = b * (1.0f - van[1]);
		rightArm.xRot = Mth.lerp(bR, rightArm.xRot, armXR);
		rightArm.yRot = Mth.lerp(bR, rightArm.yRot, calm * ms * 0.15f);
		rightArm.zRot = Mth.lerp(bR, rightArm.zRot, armZR);
		leftArm.xRot = Mth.lerp(bL, leftArm.xRot, armXL);
		leftArm.yRot = Mth.lerp(bL, leftArm.yRot, calm * ms * 0.15f);
		// The left arm's roll target is negated, mirroring the right arm across the body.
		leftArm.zRot = Mth.lerp(bL, leftArm.zRot, -armZL);
		// The overall leg tuck shrinks with tuck and with forward motion: calm 1, tuck 0 and fwd 1
		// give 0.65.
		float tuckAll = calm * (1.0f - 0.5f * tuck) * (1.0f - 0.35f * fwd);
		// The right leg tucks unless the player drifts left; at left >= 0.625 its share drops to
		// zero. The left leg takes that share instead, plus a little more when moving backward.
		float tuckR = tuckAll * Mth.clamp(1.0f - left * 1.6f, 0f, 1f) * (1.0f - 0.25f * back);
		float tuckL = tuckAll * Mth.clamp(left * 1.6f, 0f, 1f) * (1.0f - 0.25f * back) + tuckAll * back * 0.35f * (1.0f - left);
		// Caps tuckL at tuckAll, so the ratio tuckL / calm used below stays no larger than tuckAll
		// / calm.
		tuckL = Math.min(tuckL, tuckAll);
		// a layer using a limb fades our leg tuck out for that side
		float useR = f.length > 17 ? f[16] : 0.0f, useL = f.length > 17 ? f[17] : 0.0f;
		tuckR *= 1.0f - useR;
		tuckL *= 1.0f - useL;
		// freeX is the leg pitch when not tucked, and tuckX is the tucked pitch with a small
		// breathing wobble.
		float freeX = 0.14f + fwd * 0.42f - back * 0.3f + rise * 0.1f - sink * 0.16f;
		float tuckX = -0.35f + breathe * 0.03f;
		// tuckR already carries the calm factor, so dividing by calm turns it back into a 0 to 1
		// fraction for the lerp; the 0.0001 floor avoids dividing by zero when calm is 0. With
		// calm 0.5 and tuckR 0.5 the fraction is 1, giving 0.5 * -0.35.
		float legXR = calm * Mth.lerp(tuckR / Math.max(calm, 0.0001f), freeX + swayR * 0.06f, tuckX)
				+ fa * (0.05f + fast * 0.06f) - brake * 0.35f;
		float legXL = calm * Mth.lerp(tuckL / Math.max(calm, 0.0001f), freeX + 0.08f + swayL * 0.06f, tuckX)
				+ fa * (0.10f - fast * 0.06f) - brake * 0.25f;
		float legZR = calm * (0.03f + left * 0.30f + swayR * 0.015f) + fa * (0.02f + turnL * 0.18f);
		float legZL = calm * (0.03f + right * 0.30f + swayL * 0.015f) + fa * (0.02f + turnR * 0.18f);
		// While a layer uses a leg, its pitch is pulled toward a nearly straight 0.06 (0.10 for
		// the left leg) plus a small sway.
		legXR = Mth.lerp(useR, legXR, 0.06f + swayR * 0.03f);
		legXL = Mth.lerp(useL, legXL, 0.10f + swayL * 0.03f);
		// Leg targets are blended by b. Yaw goes to 0, and the left leg's roll is negated to
		// mirror the right.
		rightLeg.xRot = Mth.lerp(b, rightLeg.xRot, legXR);
		leftLeg.xRot = Mth.lerp(b, leftLeg.xRot, legXL);
		rightLeg.yRot = Mth.lerp(b, rightLeg.yRot, 0f);
		leftLeg.yRot = Mth.lerp(b, leftLeg.yRot, 0f);
		rightLeg.zRot = Mth.lerp(b, rightLeg.zRot, legZR);
		leftLeg.zRot = Mth.lerp(b, leftLeg.zRot, -legZL);
		// knee bend follows the leg tuck; brake bends them further
		float kR = calm * Mth.lerp(tuckR / Math.max(calm, 0.0001f), 0.28f + swayR * 0.04f,
				0.80f + breathe * 0.04f);
		float kL = calm * Mth.lerp(tuckL / Math.max(calm, 0.0001f), 0.32f + swayL * 0.04f,
				0.80f - breathe * 0.04f);
		kR += fa * (0.14f + fast * 0.05f) + brake * 0.75f;
		kL += fa * (0.18f - fast * 0.05f) + brake * 0.60f;
		// Leg use relaxes each knee toward 0.12 before the rig receives the bends. Elbow index 0
		// is the right arm and 1 the left, matching side 0 = rightArm elsewhere.
		HeroRig.knees(me, b, Mth.lerp(useR, kR, 0.12f), Mth.lerp(useL, kL, 0.12f));
		HeroRig.elbow(me, 0, bR, calm * (0.14f + swayR * 0.03f) + fa * 0.10f + brake * 0.35f);
		HeroRig.elbow(me, 1, bL, calm * (0.14f + swayL * 0.03f) + fa * 0.10f + brake * 0.35f);
		// tuck pulls arms and legs together
		if (tuck > 0.001f) {
			HeroRig.elbowIn(me, 0, bR * tuck, 1.9f, 0.6f);
			HeroRig.elbowIn(me, 1, bL * tuck, 1.9f, 0.6f);
			rightLeg.xRot = Mth.lerp(b * tuck, rightLeg.xRot, -0.8f);
			leftLeg.xRot = Mth.lerp(b * tuck, leftLeg.xRot, -0.8f);
			HeroRig.knees(me, b * tuck, 1.4f, 1.4f);
		}
		// Looseness grows with both the calm and fa weights, reaching 0.45 + 0.20 for the first
		// value at full weight.
		HeroRig.looseAll(me, b, 0.45f * calm + 0.20f * fa, 0.30f * calm + 0.15f * fa);
		// Redolant flight base pose
		if (f.length > 15 && f[15] > 0.5f)
			RedolantFlightPose.base((HumanoidModel<?>) (Object) this, f, player, pt);
		// the head follows the body pitch
		head.xRot = Mth.clamp(head.xRot - bodyPitch, -1.7f, 1.2f);
		// Head pitch has just been offset by the body pitch and clamped to -1.7..1.2; head yaw is
		// held within ±1.25 radians.
		head.yRot = Mth.clamp(head.yRot, -1.25f, 1.25f);
		// a dive levels the head
		float dive = f.length > 7 ? f[7] : 0.0f;
		// A dive above a tiny threshold pulls the head toward pitch -0.55 and zero yaw and roll,
		// in proportion to dive.
		if (dive > 0.001f) {
			head.xRot = Mth.lerp(dive, head.xRot, -0.55f);
			head.yRot = Mth.lerp(dive, head.yRot, 0.0f);
			head.zRot = Mth.lerp(dive, head.zRot, 0.0f);
		}
		// Keeps the hat layer aligned with the head this handler just moved.
		hat.copyFrom(head);
	}

	/**
	 * Flight variants: idle leg poses from FlightClient.idlePose and the
	 * weighted animation poses from FlightClient.animPose, layered over the
	 * flight limb pose.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_flight$variants(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		// Reads limbPose again rather than sharing it with the previous handler; each handler
		// fetches its own state.
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float[] lp = FlightClient.limbPose(player, pt);
		float[] iw = FlightClient.idlePose(player, pt);
		// red is set when entry 15 marks the Redolant pose. The idle leg variants are skipped
		// then, and the Redolant layers are applied at the end instead.
		boolean red = lp != null && lp.length > 15 && lp[15] > 0.5f;
		// Idle variants need the calm weights lp[1] + lp[2] to be above zero, and both arrays to
		// be present.
		if (!red && lp != null && iw != null && lp[1] + lp[2] > 0.001f) {
			float mfw = lp.length > 8 ? lp[8] : 0.0f, msd = lp.length > 9 ? Math.abs(lp[9]) : 0.0f;
			// Idle strength fades with motion. With lp[1] + lp[2] = 1, b = 1, forward speed 1 and
			// no sideways motion, hv is 0.7; adding full sideways motion cuts it to 0.7 * 0.35 =
			// 0.245.
			float hv = (lp[1] + lp[2]) * lp[0] * (1.0f - 0.3f * Math.min(1f, Math.abs(mfw)))
					* (1.0f - 0.65f * Math.min(1f, msd));
			// legs trail behind while moving
			float trail = Math.max(0, mfw) * 0.35f - Math.max(0, -mfw) * 0.25f;
			// Two slow oscillators are offset by trail, so legs lag behind when moving. At mfw =
			// 1, trail is 0.35, shifting br by 1.05 and sw by 1.4.
			float br = Mth.sin(ageInTicks * 0.10f) + trail * 3f, sw = Mth.sin(ageInTicks * 0.07f + 1.3f) + trail * 4f;
			// Entries 1 to 4 of the idle array each weight one leg variant, scaled by hv. They are
			// applied in order, so a later variant wins where two overlap.
			float a = iw[1] * hv;
			HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
			if (a > 0.001f) {
				u_flight$rot(rightLeg, a, 0.14f + sw * 0.05f, 0f, 0.03f);
				u_flight$rot(leftLeg, a, -0.35f + br * 0.03f, 0f, -0.04f);
				// Rig indices 2 and 3 are the legs, as in the stomp, where knee 2 follows the
				// right leg's raise.
				HeroRig.root(me, 2, a);
				HeroRig.root(me, 3, a);
				HeroRig.knees(me, a, 0.30f + sw * 0.04f, 0.80f + br * 0.04f);
			}
			a = iw[2] * hv; // wide stance
			if (a > 0.001f) {
				u_flight$rot(rightLeg, a, -1.0f + br * 0.03f, 0f, 0.4f);
				u_flight$rot(leftLeg, a, -1.0f - br * 0.03f, 0f, -0.4f);
				HeroRig.root(me, 2, a);
				HeroRig.root(me, 3, a);
				HeroRig.joint(me, 2, a, 1.8f, 0.95f);
				HeroRig.joint(me, 3, a, 1.8f, -0.85f);
				// Lerping toward head.xRot + 0.15 is the same as adding 0.15 * a to the head
				// pitch.
				head.xRot = Mth.lerp(a, head.xRot, head.xRot + 0.15f);
			}
			a = iw[3] * hv;
			if (a > 0.001f) {
				u_flight$rot(rightLeg, a, 0.05f + sw * 0.05f, 0f, 0.08f);
				u_flight$rot(leftLeg, a, 0.20f - sw * 0.05f, 0f, -0.08f);
				HeroRig.root(me, 2, a);
				HeroRig.root(me, 3, a);
				HeroRig.knees(me, a, 0.25f + sw * 0.04f, 0.42f - sw * 0.04f);
				HeroRig.elbows(me, a, 0.35f, 0.35f);
				rightArm.zRot = Mth.lerp(a, rightArm.zRot, 0.34f + br * 0.03f);
				leftArm.zRot = Mth.lerp(a, leftArm.zRot, -0.34f - br * 0.03f);
			}
			a = iw[4] * hv;
			if (a > 0.001f) {
				u_flight$rot(rightLeg, a, -0.65f + br * 0.04f, 0f, 0.03f);
				u_flight$rot(leftLeg, a, 0.40f + sw * 0.04f, 0f, -0.03f);
				HeroRig.root(me, 2, a);
				HeroRig.root(me, 3, a);
				HeroRig.knees(me, a, 1.20f + br * 0.05f, 0.70f + sw * 0.04f);
			}
			hat.copyFrom(head);
		}
		// animPose supplies eight weights in the order unpacked below. Each pose blends over the
		// one before it, so a later pose wins where two are active together.
		float[] w = FlightClient.animPose(player, pt);
		if (w == null)
			return;
		float tk = w[0], sw = w[1], sk = w[2], rk = w[3];
		float sm = w[4], op = w[5], pu = w[6], pr = w[7];
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		// one shared straightness for all active poses
		float straight = Math.min(1f, rk + sm + op + pu + sw + sk + pr + tk);
		if (straight > 0.001f) {
			HeroRig.on(me, straight);
			HeroRig.root(me, 2, straight);
			HeroRig.root(me, 3, straight);
		}
		// Each pose block below runs only when its weight is above 0.001, so inactive poses leave
		// the model untouched.
		if (rk > 0.001f) {
			u_flight$rot(rightArm, rk, 0.15f, 0f, 0.05f);
			u_flight$rot(leftArm, rk, 0.15f, 0f, -0.05f);
			u_flight$rot(rightLeg, rk, 0.02f, 0f, 0.01f);
			u_flight$rot(leftLeg, rk, 0.06f, 0f, -0.01f);
			HeroRig.elbows(me, rk, 0.12f, 0.12f);
			HeroRig.knees(me, rk, 0.05f, 0.10f);
			HeroRig.looseAll(me, rk, 0.15f, 0.30f);
		}
		if (sm > 0.001f) { // right arm raised high
			u_flight$rot(rightArm, sm, -2.95f, 0f, 0.12f);
			u_flight$rot(leftArm, sm, 0.25f, 0f, -0.14f);
			u_flight$rot(rightLeg, sm, 0.02f, 0f, 0.02f);
			u_flight$rot(leftLeg, sm, 0.32f, 0f, -0.04f);
			HeroRig.elbows(me, sm, 0.04f, 0.40f);
			HeroRig.knees(me, sm, 0.08f, 0.75f);
			HeroRig.loose(me, 0, sm, 0.10f);
			head.xRot = Mth.lerp(sm, head.xRot, -0.35f);
		}
		if (op > 0.001f) { // arms and legs spread out
			u_flight$rot(rightArm, op, -0.30f, 0f, 1.10f);
			u_flight$rot(leftArm, op, -0.30f, 0f, -1.10f);
			u_flight$rot(rightLeg, op, 0.10f, 0f, 0.28f);
			u_flight$rot(leftLeg, op, 0.10f, 0f, -0.28f);
			HeroRig.elbows(me, op, 0.35f, 0.35f);
			HeroRig.knees(me, op, 0.30f, 0.35f);
		}
		if (sw > 0.001f) {
			u_flight$rot(rightArm, sw, 0.10f, 0f, 1.35f);
			u_flight$rot(leftArm, sw, 0.10f, 0f, -1.35f);
			u_flight$rot(rightLeg, sw, 0.05f, 0f, 0.03f);
			u_flight$rot(leftLeg, sw, 0.08f, 0f, -0.03f);
			HeroRig.elbows(me, sw, 0.25f, 0.25f);
			HeroRig.knees(me, sw, 0.15f, 0.20f);
		}
		if (sk > 0.001f) {
			u_flight$rot(rightArm, sk, -0.50f, 0f, 1.25f);
			u_flight$rot(leftArm, sk, -0.50f, 0f, -1.25f);
			u_flight$rot(rightLeg, sk, 0.45f, 0f, 0.30f);
			u_flight$rot(leftLeg, sk, 0.45f, 0f, -0.30f);
			HeroRig.elbows(me, sk, 1.25f, 1.25f);
			HeroRig.knees(me, sk, 1.25f, 1.25f);
			head.xRot = Mth.lerp(sk, head.xRot, -1.0f);
		}
		if (pu > 0.001f) { // one arm up
			u_flight$rot(rightArm, pu, -3.05f, 0f, 0.05f);
			u_flight$rot(leftArm, pu, 0.10f, 0f, -0.08f);
			HeroRig.elbows(me, pu, 0.03f, 0.40f);
			HeroRig.loose(me, 0, pu, 0.10f);
		}
		if (pr > 0.001f) {
			u_flight$rot(rightArm, pr, -0.25f, 0f, 0.55f);
			u_flight$rot(leftArm, pr, -0.25f, 0f, -0.55f);
			u_flight$rot(rightLeg, pr, -0.25f, 0f, 0.08f);
			u_flight$rot(leftLeg, pr, 0.05f, 0f, -0.08f);
			HeroRig.elbows(me, pr, 0.55f, 0.55f);
			HeroRig.knees(me, pr, 0.55f, 0.40f);
			head.xRot = Mth.lerp(pr, head.xRot, 0.35f);
			head.yRot = Mth.lerp(pr, head.yRot, 0f);
		}
		if (tk > 0.001f) { // tuck: knees drawn up
			u_flight$rot(rightLeg, tk, -1.05f, 0f, 0.08f);
			u_flight$rot(leftLeg, tk, -1.05f, 0f, -0.08f);
			HeroRig.knees(me, tk, 2.0f, 2.0f);
			HeroRig.tuckCurl(me, tk);
			HeroRig.looseAll(me, tk, 0.10f, 0.10f);
			head.xRot = Mth.lerp(tk, head.xRot, 0.6f);
			head.yRot = Mth.lerp(tk, head.yRot, 0f);
		}
		// Redolant layers go on after every generic pose and receive the full animPose weights
		// along with the limb pose.
		if (red)
			RedolantFlightPose.layers((HumanoidModel<?>) (Object) this, w, ageInTicks, lp);
		hat.copyFrom(head);
	}

	/**
	 * Redolant animation layer: applied while the flight limb pose marks
	 * Redolant, or while the player is Redolant.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_flight$redolantAnim(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (entity instanceof Player player && ageInTicks > 0) {
			float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
			float[] lp = FlightClient.limbPose(player, pt);
			// Returns only when the limb pose does not mark Redolant and the player is not
			// Redolant either; either condition alone keeps the layer on.
			if (lp == null || lp.length <= 15 || lp[15] < 0.5f)
				if (!FlightClient.isRedolant(player))
					return;
			// The limb pose is passed only when it carries the Redolant mark; otherwise
			// RedolantAnim gets null.
			RedolantAnim.apply((HumanoidModel<?>) (Object) this, player, pt,
					lp != null && lp.length > 15 && lp[15] > 0.5f ? lp : null);
		}
	}

	/**
	 * Hero pose: leaning torso with lowered body, head, arms and legs, then
	 * one of four limb variants (0 = default stance, 1 to 3 = alternatives),
	 * all blended in by weight w.
	 */
	@Unique
	private void u_flight$heroPose(float w, int variant) {
		// At w = 1 the torso, head, arm and leg offsets land exactly on these lowered values;
		// smaller weights move part of the way from the current pose.
		body.xRot = Mth.lerp(w, body.xRot, 0.5f);
		body.y = Mth.lerp(w, body.y, 3.2f);
		head.y = Mth.lerp(w, head.y, 4.2f);
		rightArm.y = Mth.lerp(w, rightArm.y, 5.2f);
		leftArm.y = Mth.lerp(w, leftArm.y, 5.2f);
		rightLeg.z = Mth.lerp(w, rightLeg.z, 4.0f);
		leftLeg.z = Mth.lerp(w, leftLeg.z, 4.0f);
		rightLeg.y = Mth.lerp(w, rightLeg.y, 12.2f);
		leftLeg.y = Mth.lerp(w, leftLeg.y, 12.2f);
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		// The rig is switched on and all looseness is blended to zero by the same weight.
		HeroRig.on(me, w);
		HeroRig.looseAll(me, w, 0f, 0f);
		// Variant 1 mirrors the default pose left to right; 2 and 3 are wide-legged. Any value
		// other than 1, 2 or 3 falls through to the default.
		switch (variant) {
		case 1 -> {
			u_flight$rot(leftLeg, w, 0.15f, 0f, -0.08f);
			u_flight$rot(rightLeg, w, -1.15f, 0.12f, 0.10f);
			HeroRig.knees(me, w, 1.30f, 1.40f);
			u_flight$rot(leftArm, w, -0.32f, 0f, -0.10f);
			u_flight$rot(rightArm, w, 0.90f, 0f, 0.60f);
			HeroRig.elbows(me, w, 0.45f, 0.15f);
			u_flight$rot(head, w, 0.3f, 0f, 0f);
		}
		case 2 -> {
			// legs wide, arms braced out to the sides
			u_flight$rot(rightLeg, w, -0.90f, 0f, 0.60f);
			u_flight$rot(leftLeg, w, -0.90f, 0f, -0.60f);
			HeroRig.knees(me, w, 1.45f, 1.45f);
			u_flight$rot(rightArm, w, -0.45f, 0f, 0.20f);
			u_flight$rot(leftArm, w, -0.45f, 0f, -0.20f);
			HeroRig.elbows(me, w, 0.30f, 0.30f);
			u_flight$rot(head, w, -0.20f, 0f, 0f);
		}
		case 3 -> {
			u_flight$rot(rightLeg, w, -0.90f, 0f, 0.60f);
			u_flight$rot(leftLeg, w, -0.90f, 0f, -0.60f);
			HeroRig.knees(me, w, 1.40f, 1.40f);
			u_flight$rot(rightArm, w, 1.20f, 0f, 0.50f);
			u_flight$rot(leftArm, w, -0.90f, 0f, -0.25f);
			HeroRig.elbows(me, w, 0.30f, 0.70f);
			u_flight$rot(head, w, -0.15f, 0f, 0f);
		}
		default -> {
			u_flight$rot(rightLeg, w, 0.15f, 0f, 0.08f);
			u_flight$rot(leftLeg, w, -1.15f, -0.12f, -0.10f);
			HeroRig.knees(me, w, 1.40f, 1.30f);
			u_flight$rot(rightArm, w, -0.32f, 0f, 0.10f);
			u_flight$rot(leftArm, w, 0.90f, 0f, -0.60f);
			HeroRig.elbows(me, w, 0.15f, 0.45f);
			u_flight$rot(head, w, 0.3f, 0f, 0f);
		}
		}
	}

	// Flame Form poses: each weight from FlameFormClient.formPose blends its
	// own set of limb targets.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_fire$formVariants(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		// Flame Form state is looked up by entity id. A null array means no form pose is active.
		float[] w = FlameFormClient.formPose(player.getId(), pt);
		if (w == null)
			return;
		// Thirteen entries are weights. swT is not a weight but the sweep progress from 0 to 1, so
		// it is left out of the sum below.
		float kn = w[0], op = w[1], ht = w[2], rs = w[3], tk = w[4], bu = w[5], hg = w[6], sh = w[7], sw = w[8],
				swT = w[9], dn = w[10], wl = w[11], wu = w[12], sp = w[13];
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		// The combined weight, capped at 1, turns on the rig.
		float any = Math.min(1f,
				kn + op + ht + rs + tk + bu + hg + sh + sw + dn + wl + wu + sp);
		HeroRig.on(me, any);
		// The leg roots take any minus kn, because the hero pose applied for kn sets its own leg
		// posture. With any = 1 and kn = 0.6, the roots get 0.4.
		HeroRig.root(me, 2, Math.max(0, any - kn));
		HeroRig.root(me, 3, Math.max(0, any - kn));
		if (dn > 0.001f) {
			u_flight$rot(rightArm, dn, 0.12f, 0f, 0.12f);
			u_flight$rot(leftArm, dn, 0.12f, 0f, -0.12f);
			u_flight$rot(rightLeg, dn, 0f, 0f, 0.01f);
			u_flight$rot(leftLeg, dn, 0.04f, 0f, -0.01f);
			HeroRig.elbows(me, dn, 0.15f, 0.15f);
			head.xRot = Mth.lerp(dn, head.xRot, -0.35f);
		}
		if (wl > 0.001f) {
			u_flight$rot(rightArm, wl, 0.45f, 0f, 1.0f);
			u_flight$rot(leftArm, wl, 0.45f, 0f, -1.0f);
			HeroRig.elbows(me, wl, 0.35f, 0.35f);
			head.xRot = Mth.lerp(wl, head.xRot, 0.3f);
		}
		if (wu > 0.001f) {
			u_flight$rot(rightArm, wu, -0.30f, 0f, 2.20f);
			u_flight$rot(leftArm, wu, -0.30f, 0f, -2.20f);
			u_flight$rot(rightLeg, wu, 0.05f, 0f, 0.05f);
			u_flight$rot(leftLeg, wu, 0.15f, 0f, -0.05f);
			HeroRig.elbows(me, wu, 0.25f, 0.25f);
			head.xRot = Mth.lerp(wu, head.xRot, -0.35f);
		}
		if (sp > 0.001f) {
			u_flight$rot(rightArm, sp, -0.50f, 0f, 1.25f);
			u_flight$rot(leftArm, sp, -0.50f, 0f, -1.25f);
			u_flight$rot(rightLeg, sp, 0.45f, 0f, 0.30f);
			u_flight$rot(leftLeg, sp, 0.45f, 0f, -0.30f);
			HeroRig.elbows(me, sp, 1.25f, 1.25f);
			HeroRig.knees(me, sp, 1.25f, 1.25f);
			head.xRot = Mth.lerp(sp, head.xRot, -1.0f);
		}
		// The hero pose is applied after dn, wl, wu and sp but before the remaining poses, so ht,
		// rs, op and the rest can still override its arms and head.
		if (kn > 0.001f) {
			u_flight$heroPose(kn, 0);
		}
		if (ht > 0.001f) {
			u_flight$rot(rightArm, ht, -0.55f, 0f, -0.15f);
			u_flight$rot(leftArm, ht, 0.10f, 0f, -0.10f);
			HeroRig.elbowIn(me, 0, ht, 1.90f, 0.75f);
			HeroRig.elbow(me, 1, ht, 0.25f);
			u_flight$rot(head, ht, 0.25f, 0f, 0f);
		}
		if (rs > 0.001f) { // both arms raised
			u_flight$rot(rightArm, rs, -2.95f, 0f, 0.30f);
			u_flight$rot(leftArm, rs, -2.95f, 0f, -0.30f);
			HeroRig.elbows(me, rs, 0.15f, 0.15f);
			u_flight$rot(head, rs, -0.3f, 0f, 0f);
		}
		if (op > 0.001f) { // arms out to the sides
			u_flight$rot(rightArm, op, -0.40f, 0f, 1.0f);
			u_flight$rot(leftArm, op, -0.40f, 0f, -1.0f);
			HeroRig.elbows(me, op, 0.30f, 0.30f);
			head.xRot = Mth.lerp(op, head.xRot, -0.30f);
		}
		if (tk > 0.001f) { // tuck: knees drawn up
			u_flight$rot(rightLeg, tk, -1.05f, 0f, 0.08f);
			u_flight$rot(leftLeg, tk, -1.05f, 0f, -0.08f);
			HeroRig.knees(me, tk, 2.0f, 2.0f);
			HeroRig.tuckCurl(me, tk);
			u_flight$rot(head, tk, 0.6f, 0f, 0f);
		}
		if (bu > 0.001f) { // arms up and out, legs wide
			HeroRig.elbows(me, bu, 0.15f, 0.15f);
			u_flight$rot(rightArm, bu, -0.6f, 0f, 1.35f);
			u_flight$rot(leftArm, bu, -0.6f, 0f, -1.35f);
			u_flight$rot(rightLeg, bu, 0.1f, 0f, 0.35f);
			u_flight$rot(leftLeg, bu, 0.1f, 0f, -0.35f);
			head.xRot = Mth.lerp(bu, head.xRot, -0.20f);
		}
		if (hg > 0.001f) { // arms crossed in front
			u_flight$rot(rightArm, hg, -1.25f, 0.55f, 0f);
			u_flight$rot(leftArm, hg, -1.20f, -0.55f, 0f);
			HeroRig.elbowIn(me, 0, hg, 1.75f, 0.85f);
			HeroRig.elbowIn(me, 1, hg, 1.75f, 0.85f);
			head.xRot = Mth.lerp(hg, head.xRot, 0.35f);
		}
		// shaking arms driven by the tick clock
		if (sh > 0.001f) {
			// The shaking is driven by the tick clock, so it keeps running at the same rate
			// whatever the weight.
			float tt = ageInTicks;
			u_flight$rot(rightArm, sh, 0.10f * Mth.sin(tt * 1.1f), 0f, 0.14f + 0.12f * Mth.sin(tt * 1.4f));
			u_flight$rot(leftArm, sh, -0.10f * Mth.sin(tt * 1.1f), 0f, -0.14f - 0.12f * Mth.sin(tt * 1.4f + 1.0f));
			HeroRig.elbows(me, sh, 0.35f + 0.20f * Mth.sin(tt * 1.1f),
					0.35f - 0.20f * Mth.sin(tt * 1.1f)); // alternating wave
			HeroRig.loose(me, 0, sh, 0.6f);
			HeroRig.loose(me, 1, sh, 0.6f);
			head.yRot = Mth.lerp(sh, head.yRot, 0.25f * Mth.sin(tt * 0.9f));
		}
		if (sw > 0.001f) { // sweep: arms swing from overhead down as swT advances
			// At swT = 0 the arms are overhead (x -2.7, z 0.4); at swT = 1 they hang nearly down
			// (x 0.05, z 0.1). The elbow bend eases from 0.9 to 0.3 over the same range.
			float x = Mth.lerp(swT, -2.7f, 0.05f);
			float z = Mth.lerp(swT, 0.4f, 0.1f);
			u_flight$rot(rightArm, sw, x, 0f, z);
			u_flight$rot(leftArm, sw, x, 0f, -z);
			HeroRig.elbows(me, sw, 0.90f - 0.6f * swT, 0.90f - 0.6f * swT);
			head.xRot = Mth.lerp(sw, head.xRot, 0.15f);
		}
		hat.copyFrom(head);
	}

	/**
	 * Blends all three rotation axes by w. w = 0 leaves the part unchanged and w = 1 sets the
	 * targets exactly. Mth.lerp does not clamp, so a weight outside 0..1 goes past the target.
	 */
	@Unique
	private static void u_flight$rot(ModelPart part, float w, float x, float y, float z) {
		part.xRot = Mth.lerp(w, part.xRot, x);
		part.yRot = Mth.lerp(w, part.yRot, y);
		part.zRot = Mth.lerp(w, part.zRot, z);
	}

	// Landing: the hero pose blended by the landing weight and variant.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_flight$heroLanding(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		// A landing weight at or below 0.001 leaves the pose alone; otherwise the variant chosen
		// by FlightClient picks the hero pose.
		float w = FlightClient.landingPose(player, pt);
		if (w <= 0.001f)
			return;
		u_flight$heroPose(w, FlightClient.landingVariant(player));
		hat.copyFrom(head);
	}

	/**
	 * Six slots: the right arm's x, y and z rotations, then the left arm's, as they stood before
	 * the flight pose.
	 */
	@Unique
	private final float[] u_flight$van = new float[6];

	/**
	 * Flame stream: raises the right arm toward the aim point, slerping from
	 * the current arm rotation with Hermite smoothing.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_fire$raiseFlameArm(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float raise = FlameStreamClient.armRaise(player, pt);
		if (raise <= 0.001f)
			return;
		// rotLerp interpolates the body yaw across the ±180-degree wrap, so the shoulder does not
		// swing when the yaw wraps between ticks.
		float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
		double b = Math.toRadians(bodyYaw);
		// A unit vector pointing to the player's left. At yaw 0 the player faces +Z and this is
		// +X, so the right shoulder sits at -0.3125 along it.
		Vec3 left = new Vec3(Math.cos(b), 0, Math.sin(b));
		// The shoulder sits 1.375 blocks above the feet when standing and 1.15 when crouching.
		// These are world positions, so toTarget is a world direction.
		Vec3 shoulder = player.getPosition(pt).add(0, player.isCrouching() ? 1.15 : 1.375, 0)
				.add(left.scale(-0.3125));
		Quaternionf body = null;
		Vec3 toTarget = FlameStreamClient.aimPoint(player, pt).subtract(shoulder);
		if (toTarget.lengthSqr() < 1.0e-4)
			return; // target right at the shoulder: keep the current pose
		Vector3f v = u_grapple$toModel(player, toTarget.normalize(), pt, bodyYaw, body);
		// rotationX(-π/2) first turns the arm's hanging axis (+Y in model space) to -Z; rotationTo
		// then turns -Z onto the aim direction. Together they point the arm at the target.
		Quaternionf aim = new Quaternionf().rotationTo(0, 0, -1, v.x, v.y, v.z)
				.mul(new Quaternionf().rotationX(-1.5707964f)); // arm extends along -Z
		// shake the aim with the stream output
		FlameStreamClient.Stream stream = FlameStreamClient.get(player.getId());
		if (stream != null) {
			// The shake amplitude is 0.018 radians per unit of stream output, with a per-stream
			// seed that keeps two players from shaking in step.
			float shake = 0.018f * stream.output(pt);
			float time = player.tickCount + pt;
			aim.rotateX(Mth.sin(time * 2.9f + stream.seed()) * shake).rotateZ(Mth.sin(time * 3.7f) * shake);
		}
		// Smoothstep eases the entry: raise 0.25 gives 0.156, 0.5 gives 0.5 and 1 gives 1.
		float e = raise * raise * (3 - 2 * raise); // Hermite smoothstep
		// The current rotation, built in the same ZYX order that u_fire$setRotation extracts, so e
		// = 0 writes back the same angles.
		Quaternionf cur = new Quaternionf().rotationZYX(rightArm.zRot, rightArm.yRot, rightArm.xRot);
		u_fire$setRotation(rightArm, cur.slerp(aim, e));
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		HeroRig.on(me, e);
		HeroRig.elbow(me, 0, e, 0.22f);
		HeroRig.loose(me, 0, e, 0f);
		HeroRig.stiff(me, 0, e, 1.30f);
		// The torso tips forward by up to 0.08 radians at full raise.
		this.body.xRot += 0.08f * e;
	}

	// Fireball: the left arm aims at FireballClient.armAim; thrust pulls the
	// arm forward and turns the body.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_fire$throwFireballArm(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float raise = FireballClient.leftRaise(player.getId(), pt);
		if (raise <= 0.001f)
			return;
		float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
		double b = Math.toRadians(bodyYaw);
		Vec3 left = new Vec3(Math.cos(b), 0, Math.sin(b));
		// Uses the left shoulder: +0.3125 along the left vector, the mirror of the right-arm
		// handlers.
		Vec3 shoulder = player.getPosition(pt).add(0, player.isCrouching() ? 1.15 : 1.375, 0)
				.add(left.scale(0.3125));
		Quaternionf body = null;
		Vec3 toTarget = FireballClient.armAim(player, pt).subtract(shoulder);
		if (toTarget.lengthSqr() < 1.0e-4)
			return;
		Vector3f v = u_grapple$toModel(player, toTarget.normalize(), pt, bodyYaw, body);
		Quaternionf aim = new Quaternionf().rotationTo(0, 0, -1, v.x, v.y, v.z)
				.mul(new Quaternionf().rotationX(-1.5707964f)); // arm extends along -Z
		float e = raise * raise * (3 - 2 * raise); // Hermite smoothstep
		Quaternionf cur = new Quaternionf().rotationZYX(leftArm.zRot, leftArm.yRot, leftArm.xRot);
		u_fire$setRotation(leftArm, cur.slerp(aim, e));
		// Thrust pushes the arm toward the front by up to 2.2 model units at full e.
		float thrust = FireballClient.leftThrust(player.getId(), pt);
		leftArm.z -= 2.2f * thrust * e;
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		HeroRig.on(me, e);
		// The elbow straightens as thrust grows: 1.05 radians of bend at thrust 0, down to 0.04 at
		// thrust 1.
		HeroRig.elbow(me, 1, e, Mth.lerp(thrust, 1.05f, 0.04f));
		HeroRig.loose(me, 1, e, 0f);
		HeroRig.stiff(me, 1, e, 1.0f + 0.8f * thrust);
		float by0 = this.body.yRot;
		// The body twists from -0.35 (wind-up) to +0.30 (release) as thrust goes from 0 to 1,
		// scaled by e. by0 keeps the old yaw for the shoulder shift.
		this.body.yRot += e * Mth.lerp(thrust, -0.35f, 0.30f);
		// shift the shoulders along with the body turn
		rightArm.z += (Mth.sin(this.body.yRot) - Mth.sin(by0)) * 5.0f;
		leftArm.z -= (Mth.sin(this.body.yRot) - Mth.sin(by0)) * 5.0f;
		this.body.xRot += 0.15f * e * thrust; // lean into the cast
	}

	// Searing lance: both arms aim at the one palms target, with a
	// phase-offset strain shake per arm.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_fire$lanceArms(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float raise = SearingLanceClient.armRaise(player.getId(), pt);
		if (raise <= 0.001f)
			return;
		float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
		double b = Math.toRadians(bodyYaw);
		Vec3 left = new Vec3(Math.cos(b), 0, Math.sin(b));
		// Both shoulders are derived from this one height, offset ±0.3125 sideways inside the
		// loop.
		Vec3 base = player.getPosition(pt).add(0, player.isCrouching() ? 1.15 : 1.375, 0);
		Quaternionf body = null;
		Vec3 target = SearingLanceClient.palmsTarget(player, pt);
		float e = raise * raise * (3 - 2 * raise);
		// Strain is scaled to at most 0.02 radians per unit and only shakes the aim when positive.
		float strain = 0.02f * SearingLanceClient.armStrain(player.getId(), pt);
		float time = player.tickCount + pt;
		// Side 0 is the right arm and side 1 the left; a shoulder already at the target is skipped
		// and keeps its current pose.
		for (int side = 0; side < 2; side++) {
			ModelPart arm = side == 0 ? rightArm : leftArm;
			Vec3 shoulder = base.add(left.scale(side == 0 ? -0.3125 : 0.3125));
			Vec3 to = target.subtract(shoulder);
			if (to.lengthSqr() < 1.0e-4)
				continue;
			Vector3f v = u_grapple$toModel(player, to.normalize(), pt, bodyYaw, body);
			Quaternionf aim = new Quaternionf().rotationTo(0, 0, -1, v.x, v.y, v.z)
					.mul(new Quaternionf().rotationX(-1.5707964f));
			// The side terms offset each arm's phase, so the two arms do not tremble in step.
			if (strain > 0f)
				aim.rotateX(Mth.sin(time * 3.3f + side * 1.7f) * strain)
						.rotateZ(Mth.sin(time * 4.1f + side) * strain);
			Quaternionf cur = new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot);
			u_fire$setRotation(arm, cur.slerp(aim, e));
		}
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		HeroRig.on(me, e);
		HeroRig.elbowIn(me, 0, e, 0.40f, 0.40f);
		HeroRig.elbowIn(me, 1, e, 0.40f, 0.40f);
		HeroRig.loose(me, 0, e, 0f);
		HeroRig.loose(me, 1, e, 0f);
		// The same smoothed weight drives the rig, the elbows and a forward lean of up to 0.06
		// radians.
		this.body.xRot += 0.06f * e;
	}

	// Backdraft: both arms spread out to the sides, slightly forward and up,
	// with a breathing motion.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_fire$backdraftArms(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float raise = BackdraftClient.armRaise(player.getId(), pt);
		if (raise <= 0.001f)
			return;
		float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
		double b = Math.toRadians(bodyYaw);
		Vec3 left = new Vec3(Math.cos(b), 0, Math.sin(b));
		// The forward vector for the body yaw: at yaw 0 it is +Z.
		Vec3 fwd = new Vec3(-Math.sin(b), 0, Math.cos(b));
		Vec3 base = player.getPosition(pt).add(0, player.isCrouching() ? 1.15 : 1.375, 0);
		Quaternionf body = null;
		float e = raise * raise * (3 - 2 * raise);
		// A breathing swing of ±0.06 blocks in target height, also used to vary the elbow bend.
		float breath = 0.06f * Mth.sin((player.tickCount + pt) * 0.35f);
		for (int side = 0; side < 2; side++) {
			ModelPart arm = side == 0 ? rightArm : leftArm;
			// out points away from the body on each side: -left for the right arm and +left for
			// the left arm.
			Vec3 out = left.scale(side == 0 ? -1 : 1);
			Vec3 shoulder = base.add(out.scale(0.3125));
			// out to the side, a little forward and up
			Vec3 target = shoulder.add(out.scale(1.0)).add(fwd.scale(0.25)).add(0, 0.12 + breath, 0);
			// The offset from shoulder to target is one block outward, 0.25 forward and about 0.12
			// up, so it is never near zero and needs no length check before normalizing.
			Vector3f v = u_grapple$toModel(player, target.subtract(shoulder).normalize(), pt, bodyYaw, body);
			Quaternionf aim = new Quaternionf().rotationTo(0, 0, -1, v.x, v.y, v.z)
					.mul(new Quaternionf().rotationX(-1.5707964f));
			Quaternionf cur = new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot);
			u_fire$setRotation(arm, cur.slerp(aim, e));
		}
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		HeroRig.on(me, e);
		// Both elbows bend 0.45 radians, varied by ±0.12 with the breathing.
		HeroRig.elbows(me, e, 0.45f + breath * 2f, 0.45f + breath * 2f);
	}

	// Wildfire: the right arm straight at WildfireClient.armTarget.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_fire$wildfireArm(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float raise = WildfireClient.armRaise(player.getId(), pt);
		if (raise <= 0.001f)
			return;
		// A missing target leaves the arm in its current pose even while raise is above zero.
		Vec3 target = WildfireClient.armTarget(player, pt);
		if (target == null)
			return;
		float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
		double b = Math.toRadians(bodyYaw);
		Vec3 left = new Vec3(Math.cos(b), 0, Math.sin(b));
		Vec3 shoulder = player.getPosition(pt).add(0, player.isCrouching() ? 1.15 : 1.375, 0)
				.add(left.scale(-0.3125));
		Quaternionf body = null;
		Vec3 to = target.subtract(shoulder);
		if (to.lengthSqr() < 1.0e-4)
			return;
		Vector3f v = u_grapple$toModel(player, to.normalize(), pt, bodyYaw, body);
		Quaternionf aim = new Quaternionf().rotationTo(0, 0, -1, v.x, v.y, v.z)
				.mul(new Quaternionf().rotationX(-1.5707964f));
		float e = raise * raise * (3 - 2 * raise);
		Quaternionf cur = new Quaternionf().rotationZYX(rightArm.zRot, rightArm.yRot, rightArm.xRot);
		u_fire$setRotation(rightArm, cur.slerp(aim, e));
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		HeroRig.on(me, e);
		HeroRig.elbow(me, 0, e, 0.25f);
		HeroRig.loose(me, 0, e, 0f);
	}

	// Flame Form ignite: arms move from the palms point in front of the chest
	// toward flung-out positions as fling grows; the body leans back while
	// not crouching.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_fire$flameFormPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		// The forced hat visibility is applied before the ignite check, so it holds even when no
		// ignite pose is active, and only while the player is not being drawn as first-person
		// arms.
		if (FlameFormClient.forceHat(player) && !FlightFirstPersonArms.drawingSelf())
			hat.visible = true;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		// The ignite state holds raise at index 0 and fling at index 1; a raise of 0.001 or less
		// leaves the pose alone.
		float[] pose = FlameFormClient.ignitePose(player.getId(), pt);
		if (pose == null || pose[0] <= 0.001f)
			return;
		float raise = pose[0], fling = pose[1];
		float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
		double b = Math.toRadians(bodyYaw);
		Vec3 left = new Vec3(Math.cos(b), 0, Math.sin(b));
		Vec3 fwd = new Vec3(-Math.sin(b), 0, Math.cos(b));
		Vec3 base = player.getPosition(pt).add(0, player.isCrouching() ? 1.15 : 1.375, 0);
		Quaternionf bodyRot = null;
		// The palms point is 1.12 blocks up and 0.42 ahead of the feet, whether or not the player
		// crouches.
		Vec3 palms = player.getPosition(pt).add(0, 1.12, 0).add(fwd.scale(0.42));
		float e = raise * raise * (3 - 2 * raise);
		for (int side = 0; side < 2; side++) {
			ModelPart arm = side == 0 ? rightArm : leftArm;
			Vec3 out = left.scale(side == 0 ? -1 : 1);
			Vec3 shoulder = base.add(out.scale(0.3125));
			// The flung point is one block outward, slightly behind and 0.32 up from each
			// shoulder.
			Vec3 flung = shoulder.add(out.scale(1.0)).add(fwd.scale(-0.18)).add(0, 0.32, 0);
			Vector3f va = u_grapple$toModel(player, palms.subtract(shoulder).normalize(), pt, bodyYaw, bodyRot);
			Vector3f vc = u_grapple$toModel(player, flung.subtract(shoulder).normalize(), pt, bodyYaw, bodyRot);
			Quaternionf qa = new Quaternionf().rotationTo(0, 0, -1, va.x, va.y, va.z)
					.mul(new Quaternionf().rotationX(-1.5707964f));
			Quaternionf qc = new Quaternionf().rotationTo(0, 0, -1, vc.x, vc.y, vc.z)
					.mul(new Quaternionf().rotationX(-1.5707964f));
			// fling moves the aim from the palms direction to the flung direction, and e then
			// blends that aim over the current arm.
			Quaternionf aim = new Quaternionf(qa).slerp(qc, fling);
			Quaternionf cur = new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot);
			u_fire$setRotation(arm, cur.slerp(aim, e));
		}
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		HeroRig.on(me, e);
		float fl = Mth.clamp(fling, 0f, 1f);
		// The elbows open from 1.45 radians of bend at fling 0 to 0.15 at fling 1; the second
		// value falls from 0.6 to 0.
		HeroRig.elbowIn(me, 0, e, Mth.lerp(fl, 1.45f, 0.15f), 0.6f * (1f - fl));
		HeroRig.elbowIn(me, 1, e, Mth.lerp(fl, 1.45f, 0.15f), 0.6f * (1f - fl));
		// lean is negative only while fling and e are above zero; it tips the body back by up to
		// 0.3 radians.
		float lean = -0.3f * Math.max(0, fling) * e;
		if (lean < 0f && !player.isCrouching()) {
			body.xRot += lean;
			// keep the hips attached to the leaning body
			float hipZ = 12.0f * Mth.sin(lean);
			// The leg pivots are placed as if they hung 12 units below the leaning body pivot. For
			// lean -0.3: hipZ ≈ -3.55 is added to the current z, and y is set to ≈ 11.46.
			float hipY = 12.0f * Mth.cos(lean);
			rightLeg.z += hipZ;
			leftLeg.z += hipZ;
			rightLeg.y = hipY;
			leftLeg.y = hipY;
			head.xRot += lean * 1.3f;
			hat.copyFrom(head);
		}
	}

	// Kindle summon: a stomp (variant 0) or one of the summon poses.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_kindle$stomp(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		// Unlike most handlers here, there is no ageInTicks check, so the stomp pose applies on
		// every frame that has a pose.
		if (!(entity instanceof Player player))
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float[] pose = KindleSummonFx.stompPose(player.getId(), pt);
		if (pose == null)
			return;
		// The variant arrives as a float in pose[2] and is truncated. Any non-zero value hands
		// both weights to the summon poses and returns.
		int variant = (int) pose[2];
		if (variant != 0) {
			u_kindle$summonPose(variant, pose[0], pose[1]);
			return;
		}
		float raise = pose[0], settle = pose[1];
		// The rig, elbows and left leg use the larger of the two phases, so they stay posed while
		// the stomp moves from raise to settle.
		float w = Math.max(raise, settle);
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		HeroRig.on(me, w);
		// The right knee bends 1.1 radians at full raise and 0.2 at full settle; the left knee
		// keeps 0.2 plus 0.35 more while settling.
		HeroRig.knee(me, 2, w, 1.1f * raise + 0.2f * settle);
		HeroRig.knee(me, 3, w, 0.2f + 0.35f * settle);
		HeroRig.elbows(me, w, 0.4f, 0.4f);
		// right leg lifts for the stomp
		rightLeg.xRot = Mth.lerp(raise, rightLeg.xRot, -1.2f);
		rightLeg.zRot = Mth.lerp(raise, rightLeg.zRot, 0.08f);
		leftLeg.xRot = Mth.lerp(w, leftLeg.xRot, 0.05f);
		// The body leans back slightly during the raise and forward on the settle. The arms spread
		// by the matching amount in opposite directions.
		body.xRot += -0.1f * raise + 0.14f * settle;
		rightArm.zRot += 0.35f * raise + 0.1f * settle;
		leftArm.zRot -= 0.35f * raise + 0.1f * settle;
		rightArm.xRot = Mth.lerp(w * 0.6f, rightArm.xRot, -0.2f);
		leftArm.xRot = Mth.lerp(w * 0.6f, leftArm.xRot, -0.2f);
		head.xRot += 0.25f * settle + 0.15f * raise;
		hat.copyFrom(head);
	}

	// Summon poses 1 to 3; in variant 3 a negative a winds the arm back.
	@Unique
	private void u_kindle$summonPose(int variant, float a, float b) {
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		// The rig weight is always the magnitude of a, because variant 3 uses a negative a for the
		// wind-up.
		HeroRig.on(me, Math.abs(a));
		switch (variant) {
		case 1 -> {
			// The arm lifts forward, from -1.75 toward -2.1 as b goes from 0 to 1, while the elbow
			// straightens from 0.95 to 0.6.
			rightArm.xRot = Mth.lerp(a, rightArm.xRot, -1.75f - 0.35f * b);
			rightArm.yRot = Mth.lerp(a, rightArm.yRot, -0.3f);
			rightArm.zRot = Mth.lerp(a, rightArm.zRot, 0f);
			head.xRot = Mth.lerp(a * 0.5f, head.xRot, 0.2f * b);
			HeroRig.elbow(me, 0, a, 0.95f - 0.35f * b);
		}
		case 2 -> {
			body.xRot += 0.5f * a;
			rightArm.xRot = Mth.lerp(a, rightArm.xRot, -0.25f);
			rightArm.zRot = Mth.lerp(a, rightArm.zRot, 0.1f);
			leftArm.xRot = Mth.lerp(a, leftArm.xRot, -0.5f);
			leftArm.zRot = Mth.lerp(a, leftArm.zRot, -0.35f);
			rightLeg.xRot = Mth.lerp(a, rightLeg.xRot, 0.6f);
			leftLeg.xRot = Mth.lerp(a, leftLeg.xRot, -0.8f);
			HeroRig.knees(me, a, 1.0f, 0.9f);
			HeroRig.elbows(me, a, 0.15f, 0.6f);
			head.xRot += 0.45f * a;
		}
		case 3 -> {
			// A negative a swings the arm back: a = -0.5 gives 0.275. A positive a swings it
			// forward and up: a = 0.5 gives -1.225.
			float swing = a < 0f ? 0.55f * -a : -2.45f * a;
			float w = Math.abs(a);
			// The arm pitch reaches its target faster than the other parts: w = 0.5 already blends
			// 0.75 of the way.
			rightArm.xRot = Mth.lerp(Math.min(1f, w * 1.5f), rightArm.xRot, swing);
			rightArm.zRot = Mth.lerp(w, rightArm.zRot, 0.05f);
			body.xRot += a < 0f ? 0.08f * -a : -0.06f * a;
			HeroRig.elbow(me, 0, w, a < 0f ? 0.75f : 0.12f);
			// head.xRot is decreased by 0.7 * b, tilting the head back as b grows.
			head.xRot -= 0.7f * b;
		}
		default -> {
		}
		}
		hat.copyFrom(head);
	}

	// Flame vortex: carry pose on the ground, arms-out pose in the air, a
	// separate arms-up pose (d) and the hero crouch (k) played last.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_fire$vortexPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float[] w = FlameVortexClient.pose(player.getId(), pt);
		if (w == null)
			return;
		// c weights the carry, air the share of the carry done in the air, d an arms-up pose and k
		// the hero crouch; lvl and time drive the shake and the leg sway.
		float c = w[0], air = w[1], d = w[2], k = w[3], lvl = w[4], time = w[5];
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		// The rig weight is the sum of the three pose weights, capped at 1; air is already inside
		// c.
		HeroRig.on(me, Math.min(1f, c + d + k));
		if (c > 0.001f) {
			// ground share of the carry
			float g = c - air;
			// arm shake at high level
			float shake = Mth.clamp((lvl - 0.8f) / 0.2f, 0f, 1f) * 0.035f * Mth.sin(time * 2.9f);
			// g is the ground share of the carry. The shake is zero until lvl 0.8 and full at 1.0:
			// lvl 0.9 gives an amplitude of 0.5 * 0.035.
			if (g > 0.001f) {
				// The arm pitch target grows with level: 0.35 at lvl 0, 0.95 at lvl 1.
				float back = 0.35f + 0.60f * lvl;
				u_flight$rot(rightArm, g, back + shake, 0f, 0.22f + 0.12f * lvl);
				u_flight$rot(leftArm, g, back - shake, 0f, -0.22f - 0.12f * lvl);
				body.xRot = Mth.lerp(g, body.xRot, 0.10f + 0.20f * lvl);
				// legs follow the walk cycle
				float walk = Mth.clamp(limbSwingAmount * 4.0f, 0f, 1f),
						stride = Mth.cos(limbSwing * 0.6662f) * 0.75f * walk;
				// walk saturates at a limbSwingAmount of 0.25. The stride uses the 0.6662 factor
				// that vanilla's leg swing uses, so it keeps in step with the walk, and a standing
				// player gets a fixed 0.28 / -0.22 stance.
				u_flight$rot(rightLeg, g, Mth.lerp(walk, 0.28f, stride), 0f, 0.06f);
				u_flight$rot(leftLeg, g, Mth.lerp(walk, -0.22f, -stride), 0f, -0.06f);
				// arms counter-swing against the step
				rightArm.xRot += -stride * 0.12f * g;
				// Each arm swings opposite to the leg on its side, scaled by the ground share.
				leftArm.xRot += stride * 0.12f * g;
				HeroRig.elbows(me, g, 0.30f, 0.30f);
			}
			if (air > 0.001f) {
				u_flight$rot(rightArm, air, 0.05f + shake, 0f, 0.42f);
				u_flight$rot(leftArm, air, 0.05f - shake, 0f, -0.42f);
				u_flight$rot(rightLeg, air, 0.08f + 0.03f * Mth.sin(time * 0.2f), 0f, 0.05f);
				u_flight$rot(leftLeg, air, -0.04f - 0.03f * Mth.sin(time * 0.2f), 0f, -0.05f);
				// upright torso in the air
				body.xRot = Mth.lerp(air, body.xRot, 0f);
				HeroRig.elbows(me, air, 0.40f, 0.40f);
				HeroRig.loose(me, 0, air, 0.25f);
				HeroRig.loose(me, 1, air, 0.25f);
			}
		}
		// The arms-up pose raises both arms sideways to ±2.2 radians of roll and levels the head
		// and torso.
		if (d > 0.001f) {
			u_flight$rot(rightArm, d, 0f, 0f, 2.2f);
			u_flight$rot(leftArm, d, 0f, 0f, -2.2f);
			u_flight$rot(rightLeg, d, 0f, 0f, 0.03f);
			u_flight$rot(leftLeg, d, 0f, 0f, -0.03f);
			u_flight$rot(head, d, 0f, 0f, 0f);
			body.xRot = Mth.lerp(d, body.xRot, 0f);
			HeroRig.elbows(me, d, 0.10f, 0.10f);
		}
		// the hero crouch plays last and therefore wins
		if (k > 0.001f) {
			// The hero crouch runs after the carry and arms-up poses.
			u_flight$heroPose(k, 0);
		}
		hat.copyFrom(head);
	}

	/**
	 * Doomsun: both arms reach up toward the ball, then blend toward a point
	 * ahead of the view as push grows; arms shake at high level.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_fire$doomsunPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float[] w = DoomsunClient.pose(player.getId(), pt);
		if (w == null)
			return;
		// raise, push, level and time come from the Doomsun state for this entity id.
		float raise = w[0], push = w[1], lvl = w[2], time = w[3];
		float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
		double b = Math.toRadians(bodyYaw);
		Vec3 left = new Vec3(Math.cos(b), 0, Math.sin(b));
		Vec3 base = player.getPosition(pt).add(0, player.isCrouching() ? 1.15 : 1.375, 0);
		Quaternionf bodyRot = null;
		Vec3 eye = player.getEyePosition(pt);
		// Without a ball position, the arms reach toward a point 3 blocks above the eyes.
		Vec3 ball = DoomsunClient.ballCenter(player, pt);
		if (ball == null)
			ball = eye.add(0, 3.0, 0);
		// push point: 4 blocks along the view, slightly lowered
		Vec3 ahead = eye.add(player.getViewVector(pt).scale(4.0)).add(0, -0.4, 0);
		// mix is push's share of the two phases: raise 0.6 and push 0.2 give 0.25. The 0.001 floor
		// gives 0 when both are 0.
		float mix = push / Math.max(0.001f, raise + push);
		// The larger of the two phases, smoothstepped, blends the arms, so the switch from
		// reaching up to pushing does not drop the arms.
		float e = Math.max(raise, push);
		e = e * e * (3 - 2 * e);
		// arm shake ramps in at high level, scaled by raise
		float strain = 0.045f * Mth.clamp((lvl - 0.7f) / 0.3f, 0f, 1f) * raise;
		// Strain grows from zero at lvl 0.7 to 0.045 radians at lvl 1.0 and is scaled by raise, so
		// pushing alone does not shake the arms.
		for (int side = 0; side < 2; side++) {
			ModelPart arm = side == 0 ? rightArm : leftArm;
			Vec3 out = left.scale(side == 0 ? -1 : 1);
			Vec3 shoulder = base.add(out.scale(0.3125));
			// Each hand reaches 0.35 blocks to its own side of the ball and 0.3 below it, then
			// slides toward the shared point ahead, spread 0.25 to each side, by mix.
			Vec3 up = ball.add(out.scale(0.35)).add(0, -0.30, 0);
			Vec3 target = up.lerp(ahead.add(out.scale(0.25)), mix);
			Vec3 to = target.subtract(shoulder);
			if (to.lengthSqr() < 1.0e-4)
				continue;
			Vector3f v = u_grapple$toModel(player, to.normalize(), pt, bodyYaw, bodyRot);
			Quaternionf aim = new Quaternionf().rotationTo(0, 0, -1, v.x, v.y, v.z)
					.mul(new Quaternionf().rotationX(-1.5707964f));
			if (strain > 0f)
				aim.rotateX(Mth.sin(time * 3.1f + side * 1.9f) * strain)
						.rotateZ(Mth.sin(time * 3.9f + side) * strain); // per-arm phase
			Quaternionf cur = new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot);
			u_fire$setRotation(arm, cur.slerp(aim, e));
		}
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		HeroRig.on(me, e);
		float load = 0.25f + 0.30f * Mth.clamp(lvl, 0f, 1f);
		// The elbow bend starts at 0.25 to 0.55 depending on level and relaxes to 0.08 as mix
		// reaches 1.
		HeroRig.elbows(me, e, Mth.lerp(mix, load, 0.08f), Mth.lerp(mix, load, 0.08f));
		// wider stance while standing still, only when not crouching
		if (!player.isCrouching()) {
			// still is raise faded out by walking; it reaches zero at a limbSwingAmount of 0.25.
			// The legs spread by up to 0.11 radians each.
			float still = raise * (1f - Mth.clamp(limbSwingAmount * 4f, 0f, 1f));
			rightLeg.zRot += 0.11f * still;
			leftLeg.zRot -= 0.11f * still;
			body.xRot += 0.12f * push; // lean into the push
		}
		hat.copyFrom(head);
	}

	/**
	 * Hellfire ring: the right arm aims at the ring target and is lifted
	 * toward a point above the shoulder as lift grows.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_fire$hellfirePose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float raise = HellfireRingClient.armRaise(player.getId(), pt);
		if (raise <= 0.001f)
			return;
		Vec3 target = HellfireRingClient.armTarget(player, pt);
		if (target == null)
			return;
		// Lift blends the aim from the ring target to the overhead point; it is smoothstepped into
		// le below.
		float lift = HellfireRingClient.lift(player.getId(), pt);
		float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
		double b = Math.toRadians(bodyYaw);
		Vec3 left = new Vec3(Math.cos(b), 0, Math.sin(b));
		Vec3 fwd = new Vec3(-Math.sin(b), 0, Math.cos(b));
		Vec3 shoulder = player.getPosition(pt).add(0, player.isCrouching() ? 1.15 : 1.375, 0)
				.add(left.scale(-0.3125));
		Quaternionf bodyRot = null;
		// point above the shoulder, slightly forward and inward
		Vec3 upPoint = shoulder.add(0, 1.0, 0).add(fwd.scale(0.18)).add(left.scale(0.1));
		// Only the target offset is checked for length. The overhead offset is at least one block
		// long, so it always normalizes.
		Vec3 to = target.subtract(shoulder);
		Vec3 toUp = upPoint.subtract(shoulder);
		if (to.lengthSqr() < 1.0e-4)
			return;
		Vector3f v = u_grapple$toModel(player, to.normalize(), pt, bodyYaw, bodyRot);
		Vector3f vu = u_grapple$toModel(player, toUp.normalize(), pt, bodyYaw, bodyRot);
		Quaternionf aim = new Quaternionf().rotationTo(0, 0, -1, v.x, v.y, v.z)
				.mul(new Quaternionf().rotationX(-1.5707964f));
		Quaternionf upAim = new Quaternionf().rotationTo(0, 0, -1, vu.x, vu.y, vu.z)
				.mul(new Quaternionf().rotationX(-1.5707964f));
		float le = lift * lift * (3 - 2 * lift); // smoothstep of the lift
		// The lifted aim is mixed before the strain shake and before the entry blend, so the shake
		// rides on whichever direction lift has reached.
		aim.slerp(upAim, le);
		float strain = 0.05f * HellfireRingClient.strain(player.getId(), pt);
		// This shake is clocked by ageInTicks, not by tickCount plus partial tick as in the other
		// aiming handlers.
		if (strain > 0f)
			aim.rotateX(Mth.sin(ageInTicks * 2.9f) * strain).rotateZ(Mth.sin(ageInTicks * 3.6f + 1.0f) * strain);
		float e = raise * raise * (3 - 2 * raise); // smooth entry
		Quaternionf cur = new Quaternionf().rotationZYX(rightArm.zRot, rightArm.yRot, rightArm.xRot);
		u_fire$setRotation(rightArm, cur.slerp(aim, e));
		HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
		HeroRig.on(me, e);
		HeroRig.elbow(me, 0, e, Mth.lerp(le, 0.25f, 0.10f));
		HeroRig.loose(me, 0, e, 0f);
		// The body tips back as the arm lifts, by up to 0.08 radians at full lift and raise.
		body.xRot -= 0.08f * le * raise;
		hat.copyFrom(head);
	}

	// Ground and combat pose layers, applied in order; later layers win.
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_redolant$punchPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		// Each layer is called unconditionally on the same model, in this order. GroundIdle.apply
		// goes first and GroundIdle.post last, bracketing every combat layer between them.
		GroundIdle.apply((HumanoidModel<?>) (Object) this, player, pt);
		RedolantPunchClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		CollarClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		BreakingNewsClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		DeadlineClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		NewsflashClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		ObituaryClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		GroundPoundClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		CamaraClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		LiftoffClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		PressReleaseClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		ExclusiveClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		PrismBladesClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		PrismVolleyClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		PrismScatterClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		PrismRainClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		ZenithShardClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		PrismSwarmClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		ThunderstrikeClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		SolarionClient.apply((HumanoidModel<?>) (Object) this, player, pt);
		GroundIdle.post((HumanoidModel<?>) (Object) this, player, pt);
	}

	/** Sets a ModelPart's rotation from a quaternion (ZYX euler extraction). */
	@Unique
	private static void u_fire$setRotation(ModelPart part, Quaternionf q) {
		// Inverts rotationZYX, the order ModelPart applies rotations in. In JOML's column-row
		// naming, m02 is -sin(y) and the pairs m12/m22 and m01/m00 give x and z through atan2. The
		// clamp keeps asin within its domain when rounding pushes the value past ±1.
		Matrix3f m = new Matrix3f().set(q);
		part.xRot = (float) Math.atan2(m.m12, m.m22);
		part.yRot = (float) Math.asin(Mth.clamp(-m.m02, -1.0f, 1.0f));
		part.zRot = (float) Math.atan2(m.m01, m.m00);
	}

	/**
	 * Aims an arm with plain Euler angles. Pitch is clamped to -1.2..1.0 radians, and the yaw
	 * relative to the body is wrapped and clamped to ±1 radian. A level target straight ahead
	 * gives xRot = -π/2 (arm forward), yRot = 0 and zRot = 0.
	 */
	private static void aim(ModelPart arm, Vec3 shoulder, Vec3 target, float bodyYaw) {
		Vec3 d = target.subtract(shoulder);
		double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
		double pitch = Mth.clamp(Math.atan2(d.y, horiz), -1.2, 1.0);
		float targetYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		double relYaw = Mth.clamp(Math.toRadians(Mth.wrapDegrees(targetYaw - bodyYaw)), -1.0, 1.0);
		arm.xRot = (float) -(Math.PI / 2.0 + pitch);
		arm.yRot = (float) relYaw;
		arm.zRot = 0;
	}

	/**
	 * Skill arms level: while a skill uses an arm in flight, the arm rotation
	 * is blended toward the flight arm correction applied on top of it.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_flight$skillArmsLevel(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof Player player) || ageInTicks <= 0)
			return;
		float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		float[] f = FlightClient.limbPose(player, pt);
		// Needs at least 18 entries and some use weight on one of the arms.
		if (f == null || f.length < 18 || f[16] + f[17] <= 0.001f)
			return;
		// A null correction from FlightClient leaves both arms as they are.
		Quaternionf fix = FlightClient.armCorrection(player);
		if (fix == null)
			return;
		for (int side = 0; side < 2; side++) {
			// Each arm's use weight is clamped to 0..1 and sets how far that arm moves toward its
			// corrected rotation.
			float w = Mth.clamp(f[16 + side], 0f, 1f);
			if (w <= 0.001f)
				continue;
			ModelPart arm = side == 0 ? rightArm : leftArm;
			Quaternionf cur = new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot);
			// The correction is multiplied in front of the arm's own rotation, so it turns the arm
			// in the model frame rather than the arm's local frame.
			Quaternionf level = new Quaternionf(fix).mul(cur);
			u_fire$setRotation(arm, cur.slerp(level, w));
		}
	}

	/** Tailoring scroll: poses the arms and head while holding the scroll. */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_tailor$scrollArms(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		// Runs for every player without the ageInTicks check; ScrollHands decides whether to pose
		// anything.
		if (entity instanceof Player player)
			ScrollHands.poseArms(player, rightArm, leftArm, head);
	}

	/** Display mannequin: the dummy's pose, joints and arm girth; other players get the girth reset. */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void u_display$mannequinPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo ci) {
		// Only player models receive the mannequin pose, and the entity is passed as is, player or
		// not.
		if ((Object) this instanceof net.minecraft.client.model.PlayerModel<?> m)
			net.mcreator.u.display.client.MannequinDummy.applyPose(m, entity);
		// The last layer: the hero rig springs toward the finished pose and bends its joints, then the bent
		// limbs are hidden for LimbJoints.Layer to draw.
		if (entity instanceof Player player)
			HeroRig.end((HumanoidModel<?>) (Object) this, player, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
		// Bent limbs are hidden only after HeroRig.end has applied its bends, so this call must
		// stay after it.
		if ((Object) this instanceof net.minecraft.client.model.PlayerModel<?> m)
			net.mcreator.u.fx.client.LimbJoints.hideBent(m, ageInTicks);
	}
}
