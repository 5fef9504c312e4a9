package net.mcreator.u.fx.client;

import net.mcreator.u.client.ui.FpPrefs;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Folds flight, dash and effect rotations into the first-person camera angles of the local player. Gated by
 *  FpPrefs.cameraFollow; off, the camera is left untouched.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class FpCamera {

	private FpCamera() {}

	/** Roll last written to the camera, in degrees. */
	private static float lastRoll;
	private static long lastFrameNanos;

	/** The last camera roll, or 0 if none was applied within the last 0.2 s. */
	public static float mouseRoll() {
		// 200,000,000 ns = 0.2 s. Frames that skip the handler or return early stop refreshing the
		// timestamp, so the roll reads 0 after that.
		return (System.nanoTime() - lastFrameNanos) < 200_000_000L ? lastRoll : 0f;
	}

	/** Dive flip angle in degrees: held while flight reports it active, then decays back to 0. */
	private static float diveFlip;
	/**
	 * Holds the last axis flight reported, so the decay keeps turning about it after flight stops
	 * reporting.
	 */
	private static final org.joml.Vector3f DIVE_AXIS = new org.joml.Vector3f(1, 0, 0);
	private static long diveNanos;

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.getInstance();
		if (!(mc.getCameraEntity() instanceof Player p)) return;
		if (p != mc.player || !mc.options.getCameraType().isFirstPerson() || !FpPrefs.cameraFollow()) return;

		float pt = FxClock.pt((float) event.getPartialTick());
		float d2r = (float) (Math.PI / 180.0);
		float yaw = event.getYaw(), pitch = event.getPitch();
		// View direction from the event's yaw and pitch.
		org.joml.Vector3f view = new org.joml.Vector3f(
				-net.minecraft.util.Mth.sin(yaw * d2r) * net.minecraft.util.Mth.cos(pitch * d2r),
				-net.minecraft.util.Mth.sin(pitch * d2r),
				net.minecraft.util.Mth.cos(yaw * d2r) * net.minecraft.util.Mth.cos(pitch * d2r));
		float spin = 0f, roll = 0f;

		// Rotations about arbitrary axes {x, y, z, degrees}, composed through a quaternion below.
		java.util.List<float[]> flips = new java.util.ArrayList<>();
		// Camera up vector with no roll, built with the same yaw convention (π - yaw) as the base
		// orientation below.
		org.joml.Vector3f up0 = new org.joml.Quaternionf().rotationYXZ(
				(float) Math.PI - yaw * d2r, -pitch * d2r, 0f).transform(new org.joml.Vector3f(0f, 1f, 0f));
		float[] fl = net.mcreator.u.flight.client.FlightClient.cameraFollow(p, pt, view, up0);
		long now = System.nanoTime();
		// Capped at 0.1 s, and 0 on the first frame.
		float dt = diveNanos == 0L ? 0f : net.minecraft.util.Mth.clamp((now - diveNanos) / 1e9f, 0f, 0.1f);
		diveNanos = now;
		if (fl != null) {
			spin += fl[0];
			roll += fl[1];
			if (java.lang.Math.abs(fl[2]) > 0.05f) flips.add(new float[] {fl[3], fl[4], fl[5], fl[2]});
			DIVE_AXIS.set(fl[3], fl[4], fl[5]);
		}
		// Dive flip: take the target while active, otherwise decay to 0 with an exponential over the frame time.
		if (fl != null && fl[7] > 0.5f) {
			diveFlip = fl[6];
		} else if (diveFlip != 0f) {
			// The angle is wrapped first, so 350 decays as -10. The factor exp(-8 dt) is about
			// 0.875 per frame at 60 fps and halves the angle in about 0.087 s.
			diveFlip = net.minecraft.util.Mth.wrapDegrees(diveFlip) * (float) Math.exp(-dt * 8f);
			if (java.lang.Math.abs(diveFlip) < 0.05f) diveFlip = 0f;
		}
		if (java.lang.Math.abs(diveFlip) > 0.05f) flips.add(new float[] {DIVE_AXIS.x, DIVE_AXIS.y, DIVE_AXIS.z, diveFlip});

		// Solarion spin axes: near-vertical ones add to the yaw spin, the rest become flips.
		for (float[] a : SolarionClient.spinAxes(p, pt)) {
			// A near-vertical axis (|y| > 0.999) acts as plain yaw, and the sign of y gives the
			// direction.
			if (java.lang.Math.abs(a[1]) > 0.999f)
				spin += a[3] * java.lang.Math.signum(a[1]);
			else
				flips.add(a);
		}
		spin += LiftoffClient.cameraSpin(p, pt);

		float[] bf = BoltArcClient.cameraFlip(p, pt);
		if (bf != null) flips.add(bf);
		// Bolt and Flame Vortex spins become roll, projected onto the view direction.
		float[] bs = BoltArcClient.spinAxis(p, pt);
		if (bs != null) {
			org.joml.Vector3f ax = new org.joml.Vector3f(bs[0], bs[1], bs[2]);
			// Roll is scaled by the cosine between the axis and the view, so an axis across the
			// view adds none. Near-zero axes are skipped rather than normalized.
			if (ax.lengthSquared() > 1.0E-6f) roll += bs[3] * ax.normalize().dot(view);
		}
		float[] vx = FlameVortexClient.spinAxis(p, pt);
		if (vx != null) {
			org.joml.Vector3f ax = new org.joml.Vector3f(vx[0], vx[1], vx[2]);
			if (ax.lengthSquared() > 1.0E-6f) roll += vx[3] * ax.normalize().dot(view);
		}
		// With nothing to add, the event angles are left as computed.
		if (java.lang.Math.abs(spin) < 0.01f && java.lang.Math.abs(roll) < 0.01f && flips.isEmpty()) return;

		// Spin acts on yaw first; flips are then applied in front of the base orientation and the result is read back
		// as Euler angles.
		yaw -= spin;
		float baseRoll = event.getRoll();
		if (!flips.isEmpty()) {
			org.joml.Quaternionf d = new org.joml.Quaternionf();
			for (float[] a : flips) {
				org.joml.Vector3f ax = new org.joml.Vector3f(a[0], a[1], a[2]);
				if (ax.lengthSquared() > 1.0E-6f)
					d.premul(new org.joml.Quaternionf().rotationAxis(a[3] * d2r, ax.normalize()));
			}
			org.joml.Quaternionf q = d.mul(new org.joml.Quaternionf().rotationYXZ(
					(float) Math.PI - yaw * d2r, -pitch * d2r, -baseRoll * d2r));
			org.joml.Matrix3f m = new org.joml.Matrix3f().set(q);
			// Clamped against rounding just past ±1. Near ±90° pitch, yaw and roll can no longer
			// be told apart.
			float pitchRad = (float) java.lang.Math.asin(
					net.minecraft.util.Mth.clamp(-m.get(2, 1), -1f, 1f));
			float yawRad = (float) net.minecraft.util.Mth.atan2(m.get(2, 0), m.get(2, 2));
			float rollRad = (float) net.minecraft.util.Mth.atan2(m.get(0, 1), m.get(1, 1));
			// 57.295776 = 180 / π.
			yaw = ((float) Math.PI - yawRad) * 57.295776f;
			pitch = -pitchRad * 57.295776f;
			baseRoll = -rollRad * 57.295776f;
		}
		event.setYaw(yaw);
		event.setPitch(pitch);
		// The spin-derived roll is added after the Euler read-back and wrapped to -180..180.
		float newRoll = net.minecraft.util.Mth.wrapDegrees(baseRoll + roll);
		event.setRoll(newRoll);
		lastRoll = newRoll;
		lastFrameNanos = System.nanoTime();
	}
}
