package net.mcreator.u.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The hellfire ring's geometry: the shrinking ring, its projection onto surfaces, look-driven
 * aiming and steering, and the timing curves of the erupting columns.
 */
public final class HellfireRingShape {
	private HellfireRingShape() {
	}

	public static final double CAST_RANGE = 36.0;

	// ---- the ring -------------------------------------------------------------------------
	public static final double R_START = 4.5;
	public static final double R_SMALL = 0.9;
	public static final int SHRINK_TICKS = 15;
	public static final int HOLD_MAX = 240;
	public static final int POINTS = 64;

	// ---- ground steering --------------------------------------------------------------------
	public static final double STEER_FOLLOW = 0.55;
	public static final double STEER_MIN = 0.08;
	public static final double STEER_SPEED = 2.5;

	// ---- the erupting columns ---------------------------------------------------------------
	public static final double COLUMN_RADIUS = 1.8;
	public static final double COLUMN_LENGTH = 11.0;
	public static final int COLUMN_RISE = 7;
	public static final int COLUMN_TICKS = 32;
	public static final int COLUMN_FADE = 10;
	public static final int CROWN_DELAY = 1;
	public static final int CROWN_OPEN = 6;

	public static final int MARK = 0;
	public static final int ERUPT = 1;

	// ---- the ring's radius, shrinking from R_START to R_SMALL over SHRINK_TICKS ---------------
	public static double radius(double age) {
		double k = Mth.clamp(age / SHRINK_TICKS, 0.0, 1.0);
		// Eases out with power 1.5: 4.5 at age 0 and 0.9 from age 15 on; at age 7.5, k = 0.5 gives
		// 0.9 + 3.6 * 0.354 ≈ 2.17.
		return R_SMALL + (R_START - R_SMALL) * Math.pow(1.0 - k, 1.5);
	}

	public static double shrink(double age) {
		return Mth.clamp(age / SHRINK_TICKS, 0.0, 1.0);
	}

	/** 0 -> 1 over the rise, eased out; zero at or before age 0. */
	public static double columnGrow(double age) {
		if (age <= 0.0)
			return 0.0;
		double t = Math.min(1.0, age / COLUMN_RISE);
		return 1.0 - (1.0 - t) * (1.0 - t);
	}

	/** Ease-out with a 1.4 overshoot. Held at 0 until CROWN_DELAY ticks after the rise, then
	 *  opening over CROWN_OPEN ticks. */
	public static double crown(double age) {
		// Opens from age 8 to age 14; the overshoot carries the value above 1 before it settles at
		// 1.
		double t = (age - COLUMN_RISE - CROWN_DELAY) / CROWN_OPEN;
		if (t <= 0.0)
			return 0.0;
		if (t >= 1.0)
			return 1.0;
		final double c = 1.4;
		return 1.0 + (c + 1) * Math.pow(t - 1, 3) + c * Math.pow(t - 1, 2);
	}

	/** 0 -> 1, eased in, over the last COLUMN_FADE ticks of the column. */
	public static double columnBase(double age) {
		// Starts at age 22 and reaches 1 at age 32.
		double s = (age - (COLUMN_TICKS - COLUMN_FADE)) / (double) COLUMN_FADE;
		return s <= 0 ? 0 : Math.min(1, s * s);
	}

	// ---- aim -------------------------------------------------------------------------------
	public record Aim(Vec3 pos, Direction normal, boolean wet) {
	}

	public static Vec3 nv(Direction d) {
		return Vec3.atLowerCornerOf(d.getNormal());
	}

	/** Orthonormal frame in the surface plane. */
	public static Vec3[] basis(Direction n) {
		Vec3 nv = nv(n);
		// The reference must not be parallel to the normal or the cross product is zero; up and
		// down faces use +z instead.
		Vec3 ref = Math.abs(nv.y) > 0.9 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
		Vec3 u = nv.cross(ref).normalize();
		Vec3 v = nv.cross(u).normalize();
		return new Vec3[]{u, v};
	}

	/** Where the cast aims: the look point within CAST_RANGE, or null on a miss. A fluid hit is
	 *  flagged wet; a narrow side face drops to the ground just in front of it when there is one. */
	public static Aim aim(Level level, Player p) {
		Vec3 eye = p.getEyePosition();
		Vec3 end = eye.add(p.getViewVector(1.0f).scale(CAST_RANGE));
		BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY,
				p));
		if (hit.getType() == HitResult.Type.MISS)
			return null;
		Vec3 at = hit.getLocation();
		Direction n = hit.getDirection();
		// Checked before the narrow-face fallback, so a fluid hit keeps its own normal and is
		// never moved to the ground.
		if (!level.getFluidState(hit.getBlockPos()).isEmpty())
			return new Aim(at, n, true);
		if (n.getAxis().isHorizontal() && !broadSurface(level, at, n)) {
			Vec3 front = at.add(nv(n).scale(0.35));
			double gy = WildfireLine.groundY(level, front.x, front.z, at.y + 0.5, 1.5, 3.0);
			if (!Double.isNaN(gy))
				return new Aim(new Vec3(front.x, gy, front.z), Direction.UP, false);
		}
		return new Aim(at, n, false);
	}

	/** A face counts as broad when at least six of nine probes just behind it are solid. */
	private static boolean broadSurface(Level level, Vec3 at, Direction n) {
		Vec3[] b = basis(n);
		Vec3 back = at.subtract(nv(n).scale(0.3));
		int solid = 0;
		for (int i = -1; i <= 1; i++)
			for (int j = -1; j <= 1; j++)
				if (WildfireLine.solidAt(level, back.add(b[0].scale(i * 1.4)).add(b[1].scale(j * 1.4))))
					solid++;
		return solid >= 6;
	}

	/** The dry surface point behind a projected point along -nv, or null if none is found. */
	public static Vec3 surfaceAt(Level level, Vec3 q, Vec3 nv) {
		Vec3 s = q.add(nv.scale(1.3));
		int guard = 0;
		// Steps outward while buried, at most eight times (out to 3.7 along the normal), then
		// gives up with null.
		while (WildfireLine.solidAt(level, s)) {
			if (++guard > 8)
				return null;
			s = s.add(nv.scale(0.3));
		}
		// Refuses to clip through unloaded chunks.
		if (!level.hasChunkAt(BlockPos.containing(s)))
			return null;
		BlockHitResult hit = level.clip(new ClipContext(s, q.subtract(nv.scale(2.6)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
		// Fluid hits are rejected, so only dry surfaces come back.
		if (hit.getType() == HitResult.Type.MISS || !level.getFluidState(hit.getBlockPos()).isEmpty())
			return null;
		return hit.getLocation();
	}

	// ---- the grid and the points -----------------------------------------------------------
	public static double angle(int i) {
		return (Math.PI * 2) * i / (double) POINTS;
	}

	/** The ring index nearest a point's angle in the (u, v) frame. */
	public static int index(Vec3 rel, Vec3 u, Vec3 v) {
		double a = Math.atan2(rel.dot(v), rel.dot(u));
		// atan2 ranges over -π..π, so floorMod folds negative indices into 0..POINTS-1; a rounding
		// to 64 wraps to 0.
		return Math.floorMod((int) Math.round(a / (Math.PI * 2) * POINTS), POINTS);
	}

	/** Projects the ring's points onto the surface; null where no surface is found. */
	public static void ring(Level level, Vec3 c, Direction n, double r, Vec3[] out) {
		Vec3[] b = basis(n);
		Vec3 nv = nv(n);
		for (int i = 0; i < POINTS; i++) {
			double a = angle(i);
			Vec3 q = c.add(b[0].scale(Math.cos(a) * r)).add(b[1].scale(Math.sin(a) * r));
			out[i] = surfaceAt(level, q, nv);
		}
	}

	/** The look aim (null when wet); on a miss, where the look ray meets the ring's own plane
	 *  within CAST_RANGE, or null. */
	public static Aim steerAim(Level level, Player p, Vec3 c, Direction n) {
		Aim a = aim(level, p);
		// A wet look aims nowhere; it does not fall through to the plane intersection.
		if (a != null)
			return a.wet() ? null : a;
		Vec3 nv = nv(n);
		Vec3 eye = p.getEyePosition();
		Vec3 look = p.getViewVector(1.0f);
		double den = look.dot(nv);
		// The look runs nearly parallel to the ring's plane, so there is no usable intersection.
		if (Math.abs(den) < 1e-4)
			return null;
		// t is the distance along the look ray; zero or negative means the plane lies behind the
		// eye.
		double t = c.subtract(eye).dot(nv) / den;
		if (t <= 0 || t > CAST_RANGE)
			return null;
		return new Aim(eye.add(look.scale(t)), n, false);
	}

	public record Surf(Vec3 pos, Direction normal) {
	}

	/** Surface near a point, rejected when it lies more than max off it along the normal. */
	private static Vec3 surfaceNear(Level level, Vec3 p, Vec3 nv, double max) {
		Vec3 s = surfaceAt(level, p, nv);
		return s == null || Math.abs(s.subtract(p).dot(nv)) > max ? null : s;
	}

	/** One steering step toward the target, its length a share of the distance clamped between
	 *  STEER_MIN and STEER_SPEED. Falls back to the target's own surface, else stays put. */
	public static Surf steer(Level level, Vec3 c, Direction n, Aim target) {
		Vec3 nv = nv(n);
		Vec3 tnv = nv(target.normal());
		Vec3 d = target.pos().subtract(c);
		if (target.normal() == n)
			d = d.subtract(nv.scale(d.dot(nv)));
		double len = d.length();
		// Below 0.01 the ring stays put, which also keeps the division by len below away from
		// zero.
		if (len < 0.01)
			return new Surf(c, n);
		// Examples: len 10 gives 5.5, capped to 2.5; len 1 gives 0.55; len 0.1 gives 0.055, raised
		// to 0.08.
		double step = Math.min(STEER_SPEED, Math.max(STEER_MIN, len * STEER_FOLLOW));
		// A step at least as long as the distance lands on the target instead of overshooting it.
		Vec3 np = step >= len ? c.add(d) : c.add(d.scale(step / len));
		if (target.normal() == n) {
			Vec3 s = surfaceAt(level, np, nv);
			if (s != null)
				return new Surf(np.add(nv.scale(s.subtract(np).dot(nv) * 0.6)), n);
		} else {
			// When the target is on another face, the target's face is tried first and then the
			// current one, each within 0.75.
			Vec3 s = surfaceNear(level, np, tnv, 0.75);
			if (s != null)
				return new Surf(s, target.normal());
			s = surfaceNear(level, np, nv, 0.75);
			if (s != null)
				return new Surf(s, n);
		}
		Vec3 t = surfaceNear(level, target.pos(), tnv, 0.5);
		return t != null ? new Surf(t, target.normal()) : new Surf(c, n);
	}

	/** Distance a column gets before it meets terrain, up to COLUMN_LENGTH and at least 1.5. */
	public static double columnLength(Level level, Vec3 base, Direction n) {
		Vec3 nv = nv(n);
		// Starts 0.3 off the surface so the ray does not hit the block the column stands on.
		Vec3 from = base.add(nv.scale(0.3));
		BlockHitResult hit = level.clip(new ClipContext(from, base.add(nv.scale(COLUMN_LENGTH)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
		if (hit.getType() == HitResult.Type.MISS) return COLUMN_LENGTH;
		// Measured from the base, not from the offset start, and never below 1.5.
		return Math.max(1.5, hit.getLocation().distanceTo(base));
	}
}
