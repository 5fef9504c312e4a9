package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.procedures.PrismWebProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the Zenith Shard: a large crystal mass that forms above the target, fed by motes
 * from the caster's raised hand, falls under gravity, sticks in the ground and finally shatters into
 * bands, fragments and motes.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(value = Dist.CLIENT, modid = "u_")
public final class ZenithShardClient {

	private ZenithShardClient() {
	}

	/**
	 * L is the full tip-to-top length; W and D are the cross-section half-widths (see bodyPoint).
	 */
	private static final float L = 6.5F, W = 1.25F, D = 0.8F;
	/** Seam heights along the length, measured from the tip. */
	private static final float SH_T = 0.28F, WA_T = 0.70F, TOP_T = 0.90F;
	/** Radius factors at the WA_T and TOP_T seams. */
	private static final float WA_S = 0.82F, TOP_S = 0.62F;
	/** Sides of the cross-section. */
	private static final int N = 6;
	/**
	 * Growth is full by age PRE_BREAK + 2 = 26. onDrop's already-grown age and the gathering motes
	 * build on this value.
	 */
	private static final int PRE_BREAK = 24;
	/**
	 * Largest lean from vertical in radians, applied at impact.
	 */
	private static final float TILT = 0.13F;
	/**
	 * Part of the 140-tick fall limit (TRAVEL + 130).
	 */
	private static final int TRAVEL = 10;
	private static final int FEED_PER_TICK = 3;
	private static final float FEED_SIZE = 0.32F;
	/** Ticks a piece holds full alpha before fading. */
	private static final int PIECE_HOLD = 12;
	/** Base lifetime of a falling piece (varied per piece below). */
	private static final int PIECE_LIFE = 60;

	/**
	 * These alias PrismShardClient's arrays, so writing to them changes that effect's colours too.
	 */
	private static final float[] HOT = PrismShardClient.HOT;
	private static final float[] GOLD = PrismShardClient.GOLD;
	private static final float[] AMBER = PrismShardClient.AMBER;
	/** Base key of this effect's light streams. */
	private static final int LIGHT_STREAM = 7_000_000;

	/** The three phases of a mass's life. */
	private static final int FORMING = 0, FALLING = 1, STUCK = 2;

	/** One mass. */
	private static final class Z {
		/**
		 * stuckAge stays -1 until onImpact sets it to 0.
		 */
		int id, owner, target, phase, age, fallAge, stuckAge = -1;
		/** Stable per-mass seed (spin start, tilt direction, shimmer phases). */
		int seed;
		/** Live tip: follows the target horizontally while forming, then falls under gravity. */
		Vec3 tip, prevTip, vel = Vec3.ZERO;
		/** Where it struck; {@code rest} is the settled position the tip eases into. */
		Vec3 impact, rest;
		/** Unit axis from the top towards the tip. */
		Vec3 axis = new Vec3(0, -1, 0);
		/**
		 * NaN while no ground lies within 48 blocks below the tip.
		 */
		double groundY = Double.NaN;
		/**
		 * pulse runs from 0 to 1; landing feeds raise it, and it decays while forming.
		 */
		float spin, prevSpin, pulse;
		/**
		 * Set by the first block hit while falling; after that the tip no longer moves.
		 */
		boolean landed;
	}

	/** A band of the shattered mass: the tip band stays, the others tumble away. */
	private static final class Piece {
		/** Vertices relative to the centroid {@code p}. */
		Vector3f[] verts;
		/**
		 * Length position t of each vertex, used for the colour gradient.
		 */
		float[] ts;
		final List<int[]> faces = new ArrayList<>();
		/** {@code {i, j}} plus whether the edge is cut - cut edges are drawn HOT. */
		final List<int[]> edges = new ArrayList<>();
		/**
		 * Kept index-aligned with edges.
		 */
		final List<Boolean> cutEdge = new ArrayList<>();
		/** Centroid in world space. */
		Vec3 p, prev, v;
		Quaternionf rot = new Quaternionf(), prevRot = new Quaternionf();
		/** Unit spin axis while tumbling. */
		Vector3f spinAxis;
		float spinSpeed;
		int age, life;
		boolean stays;
	}

	/** Expanding shock rings. */
	private static final class Ring {
		Vec3 c;
		int age, life;
		float max;
	}

	/** Glass fragments thrown off when a mass shatters. */
	private static final class Frag {
		Vec3 p, prev, v;
		float spin, prevSpin, spinV, size;
		Vec3 dir;
		int age, life, seed;
	}

	/** Flame mote flying from the caster's hand into a forming mass. */
	private static final class Feed {
		final int zid;
		/** Start at the hand and the control point of the curve. */
		final Vec3 from, ctrl;
		/** Landing offset from the mass centre, scaled by its growth each frame. */
		final Vec3 local;
		final float size, spin;
		int age, life;
		final int seed;

		Feed(int zid, Vec3 from, Vec3 ctrl, Vec3 local, float size, int life, int seed, float spin) {
			this.zid = zid;
			this.from = from;
			this.ctrl = ctrl;
			this.local = local;
			this.size = size;
			this.life = life;
			this.seed = seed;
			this.spin = spin;
		}
	}

	private static final Map<Integer, Z> ZS = new HashMap<>();
	private static final List<Ring> RINGS = new ArrayList<>();
	private static final List<Frag> FRAGS = new ArrayList<>();
	private static final List<Feed> FEEDS = new ArrayList<>();
	private static final List<Piece> PIECES = new ArrayList<>();
	private static ClientLevel lastLevel;

	/* ---------------------------------------------------------------- packet hooks ---------------------------------------------------------------- */

	/** A mass starts forming with its tip at {@code tip}. */
	public static void onStart(int id, Vec3 tip, int owner, int target) {
		// Without a level nothing is recorded, so callers must look the mass up again afterwards.
		if (Minecraft.getInstance().level == null)
			return;
		Z z = new Z();
		z.id = id;
		z.owner = owner;
		z.target = target;
		z.prevTip = z.tip = tip;
		// The seed comes from the id, so the same id always gives the same spin start, lean and
		// top jitter. Example: id 1 gives 7932, and 7932 % 628 = 396, so the spin starts at 3.96
		// rad. A negative seed gives a negative remainder and so a negative start angle.
		z.seed = id * 7919 + 13;
		z.prevSpin = z.spin = (z.seed % 628) / 100F;
		ZS.put(id, z);
	}

	/**
	 * The mass is released and starts to fall. A drop for an unknown mass creates it already grown.
	 */
	public static void onDrop(int id, Vec3 tip, Vec3 vel) {
		Z z = ZS.get(id);
		if (z == null) {
			onStart(id, tip, -1, -1);
			z = ZS.get(id);
			if (z == null)
				return;
			z.age = PRE_BREAK + 7; // already fully grown
		}
		z.phase = FALLING;
		// prevTip keeps the hanging position, so the first falling frame interpolates from there
		// to the new tip.
		z.prevTip = z.tip;
		z.tip = tip;
		z.vel = vel;

		ClientLevel level = Minecraft.getInstance().level;
		if (level != null && Fx.ready()) {
			Vec3 mid = center(z.tip, z.axis);
			PrismShardClient.flash(mid, 3.5F, 6);
			RandomSource r = level.random;
			for (int i = 0; i < 18; i++) { // release puff around the mass
				double a = r.nextDouble() * (Math.PI * 2), e = (r.nextDouble() - .5) * .4;
				Vec3 o = new Vec3(Math.cos(a), e, Math.sin(a));
				PrismShardClient.mote(level, mid.add(o.scale(L * .25)), o.scale(.35), .06F + r.nextFloat() * .05F, 8 + r.nextInt(6));
			}
		}
	}

	public static void onImpact(int id, Vec3 at, Vec3 rest, float radius) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		Z z = ZS.get(id);
		if (z == null) {
			onStart(id, at, -1, -1);
			z = ZS.get(id);
			if (z == null)
				return;
		}
		z.phase = STUCK;
		z.stuckAge = 0;
		z.impact = at;
		z.rest = rest;
		z.tip = at; // the tip strikes the ground and stops; the body shows above it
		z.prevTip = at;
		z.vel = Vec3.ZERO;
		// small seeded lean away from vertical
		RandomSource r = RandomSource.create(z.seed);
		// The lean is 0.4 to 1 times TILT (0.052 to 0.13 rad) in a random compass direction. The
		// axis stays a unit vector with negative y.
		double tilt = TILT * (.4 + .6 * r.nextDouble()), az = r.nextDouble() * Math.PI * 2;
		z.axis = new Vec3(Math.sin(tilt) * Math.cos(az), -Math.cos(tilt), Math.sin(tilt) * Math.sin(az));

		// two craters at the impact point, a wide one and a smaller one just above it
		Vec3 normal = new Vec3(0, 1, 0);
		RedolantPunchClient.onCrater(at, normal, radius);
		RedolantPunchClient.onCrater(at.add(0, .2, 0), normal, radius * .6F);
		PrismShardClient.flash(at.add(0, 1.5, 0), 9F, 12);
		PrismShardClient.flash(at.add(0, .6, 0), 5F, 7);

		RINGS.add(makeRing(at.add(0, .08, 0), radius * 2.4F, 12));   // low and fast: it runs along the floor
		RINGS.add(makeRing(at.add(0, .08, 0), radius * 1.3F, 8));

		if (Fx.ready()) {
			RandomSource lr = level.random;
			for (int i = 0; i < 70; i++) { // shock thrown outwards along the floor
				double a = lr.nextDouble() * Math.PI * 2,
						out = .4 + lr.nextDouble() * 1.4,
						up = .1 + lr.nextDouble() * .9;
				PrismShardClient.mote(level, at.add(Math.cos(a) * .8, .4 + lr.nextDouble(), Math.sin(a) * .8),
						new Vec3(Math.cos(a) * out, up, Math.sin(a) * out), .07F + lr.nextFloat() * .08F, 12 + lr.nextInt(14));
			}
		}
		LocalPlayer me = Minecraft.getInstance().player;
		if (me != null) {
			double d = me.position().distanceTo(at);
			// The shake fades with distance and stops at 56 blocks. Example: at 28 blocks k = 0.5,
			// giving strength 0.6 + 5 * 0.25 = 1.85 for 15 ticks.
			if (d < 56) {
				float k = (float) (1 - d / 56);
				FlightClient.shake(.6F + 5F * k * k, 10 + Math.round(10 * k));
			}
		}
	}

	public static void onEnd(int id, Vec3 pos, int reason) {
		// The entry is removed before the level check, so it goes even when there is no level to
		// draw the shatter in.
		Z z = ZS.remove(id);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		FireLight.clearStream(level, LIGHT_STREAM + id);

		// Reason 0 shatters fully (70 motes and 10 fragments at full size); any other reason gives
		// 40 and 6.
		boolean full = reason == 0;
		// An end for an unknown mass still shatters, from a new STUCK record at pos with the
		// default vertical axis.
		if (z == null) {
			z = new Z();
			z.id = id;
			z.seed = id * 7919 + 13;
			z.prevTip = z.tip = pos;
			z.phase = STUCK;
		}
		// A stuck mass breaks at its rest position, the end point of its ease.
		Vec3 tip = z.phase == STUCK && z.rest != null ? z.rest : z.tip;
		// growth() is 1 once released. A mass ended while forming shatters at its current size,
		// and below 0.05 it shatters with no effect at all.
		shatter(level, z, tip, growth(z, 1F), full);
	}

	public static void clear() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null)
			for (Z z : ZS.values())
				FireLight.clearStream(level, LIGHT_STREAM + z.id);
		ZS.clear();
		RINGS.clear();
		FRAGS.clear();
		FEEDS.clear();
		PIECES.clear();
	}

	/** Breaks the mass into bands, motes along its length and flying fragments. */
	private static void shatter(ClientLevel level, Z z, Vec3 tip, float scale, boolean full) {
		if (!Fx.ready() || scale <= .05F)
			return;
		RandomSource r = level.random;
		Vec3 axis = z.axis, mid = center(tip, axis);
		PrismShardClient.flash(mid, 4.5F * scale, 8);
		buildPieces(r, z, tip, scale);
		// motes spread along the whole length of the axis
		int motes = Math.round((full ? 70 : 40) * scale);
		Vec3 back = axis.scale(-1);
		for (int i = 0; i < motes; i++) {
			Vec3 p = tip.add(back.scale(r.nextDouble() * L * scale))
					.add((r.nextDouble() - .5) * W * 1.6 * scale,
							(r.nextDouble() - .5) * .6, (r.nextDouble() - .5) * W * 1.6 * scale);
			Vec3 v = p.subtract(mid).normalize().scale(.1 + r.nextDouble() * .3)
					.add(0, .08 + r.nextDouble() * .15, 0);
			PrismShardClient.mote(level, p, v, .05F + r.nextFloat() * .06F, 18 + r.nextInt(16));
		}
		// fragments thrown outwards and upwards
		int frags = Math.round((full ? 10 : 6) * scale);
		for (int i = 0; i < frags; i++) {
			Vec3 p = tip.add(back.scale((.3 + r.nextDouble() * .6) * L * scale))
					.add((r.nextDouble() - .5) * W * scale, 0, (r.nextDouble() - .5) * W * scale);
			Vec3 out = p.subtract(mid);
			out = new Vec3(out.x, 0, out.z);
			// A fragment straight above or below the middle has no horizontal offset, so it gets a
			// random horizontal direction.
			out = out.lengthSqr() < 1e-4 ? new Vec3(r.nextDouble() - .5, 0, r.nextDouble() - .5).normalize() : out.normalize();
			Vec3 v = out.scale(.2 + r.nextDouble() * .25).add(0, .35 + r.nextDouble() * .3, 0);
			Frag f = new Frag();
			f.prev = f.p = p;
			f.v = v;
			Vec3 dir = new Vec3(r.nextDouble() - .5, r.nextDouble() - .5, r.nextDouble() - .5);
			// A near-zero random facing falls back to straight down.
			f.dir = dir.lengthSqr() < 1e-4 ? new Vec3(0, -1, 0) : dir.normalize();
			f.size = .9F + r.nextFloat() * 1.2F;
			f.life = 45 + r.nextInt(25);
			f.seed = r.nextInt(1000);
			f.spinV = (r.nextFloat() - .5F) * .35F;
			FRAGS.add(f);
		}
	}

	/* ---------------------------------------------------------------- silhouette ---------------------------------------------------------------- */

	/** Body point at length {@code t}, radius factor {@code k} and azimuth {@code th}. */
	private static Vec3 bodyPoint(Vec3 c, Vec3 f, Vec3 a1, Vec3 a2, float s, float t, float k, float th) {
		// (0.5 - t) * L * s runs from +L/2 at the tip (t = 0) to -L/2 at the top (t = 1) along f,
		// scaled by s. W and D are the half-widths along a1 and a2.
		return c.add(f.scale((.5F - t) * L * s))
				.add(a1.scale(Mth.cos(th) * W * k * s))
				.add(a2.scale(Mth.sin(th) * D * k * s));
	}

	/**
	 * Splits the mass into bands at fixed heights with jagged seams: the tip band stays where it is, the
	 * top cap falls whole and each middle band breaks into two three-sided halves that tumble away.
	 */
	private static void buildPieces(RandomSource r, Z z, Vec3 tip, float s) {
		Vec3 f = z.axis.normalize();
		// The reference must not be parallel to the axis, or the cross products vanish. The lean
		// set in onImpact is at most 0.13 rad, so |f.y| is at least cos 0.13 ≈ 0.99 and the X
		// reference is the one used.
		Vec3 ref = Math.abs(f.y) > .95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		Vec3 s1 = f.cross(ref).normalize(), s2 = f.cross(s1).normalize();
		// the pieces share the body's current spin so they line up with the drawn mass
		float c = Mth.cos(z.spin), sn = Mth.sin(z.spin);
		// This is the same spin rotation of the basis as in geo(), so the pieces start exactly
		// where the drawn body was.
		Vec3 a1 = s1.scale(c).add(s2.scale(sn)), a2 = s2.scale(c).subtract(s1.scale(sn));
		Vec3 ctr = center(tip, z.axis);
		float[] bounds = {0, SH_T, .5F, WA_T, TOP_T, 1};
		// jitter of each inner seam per side, shared by the bands on both sides of it
		float[][] jag = new float[bounds.length][N];
		// Rows 0 and last stay zero, so the tip and top ends are never jittered. The tip vertices
		// therefore keep t = 0 and are coloured fully HOT.
		for (int b = 1; b < bounds.length - 1; b++)
			for (int i = 0; i < N; i++)
				jag[b][i] = (r.nextFloat() - .5F) * .07F;

		for (int seg = 0; seg < bounds.length - 1; seg++) {
			float t0 = bounds[seg], t1 = bounds[seg + 1];
			// The six bounds make five bands. Band 0 (0 to 0.28) stays, band 4 (0.90 to 1) is the
			// cap, and bands 1 to 3 split into halves. Adding a bound adds a split band.
			boolean stays = seg == 0, cap = seg == bounds.length - 2;
			if (stays || cap) {
				addPiece(r, ctr, f, a1, a2, s, t0, t1, jag[seg], jag[seg + 1], 0, N, true, stays, cap);
			} else {
				// Start side 0, 1 or 2. The second half starts three sides later, so the two
				// halves cover all six sides, and indices past N wrap inside addPiece.
				int o = r.nextInt(3); // two halves of three sides each
				addPiece(r, ctr, f, a1, a2, s, t0, t1, jag[seg], jag[seg + 1], o, 3, false, false, false);
				addPiece(r, ctr, f, a1, a2, s, t0, t1, jag[seg], jag[seg + 1], o + 3, 3, false, false, false);
			}
		}
	}

	/**
	 * One piece: {@code m} consecutive sides starting at side {@code i0} of the band between
	 * {@code t0} and {@code t1}. A half band is closed by faces through the axis points of both seams.
	 */
	private static void addPiece(RandomSource r, Vec3 ctr, Vec3 f, Vec3 a1, Vec3 a2, float s, float t0, float t1,
			float[] j0, float[] j1, int i0, int m, boolean full, boolean stays, boolean cap) {
		int cnt = full ? m : m + 1;           // vertex pairs, i0..i0+m inclusive for a half band
		List<Vec3> pts = new ArrayList<>();
		List<Float> ts = new ArrayList<>();
		for (int k = 0; k < cnt; k++) {
			int i = (i0 + k) % N; // the jag table is per seam, so neighbours share a break line
			float th = i * Mth.TWO_PI / N;
			float ta = t0 + j0[i], tb = t1 + j1[i];
			// At the tip (t0 = 0) every lower point collapses onto the tip point, and for the cap
			// every upper point collapses onto the apex, so those bands close to a point.
			pts.add(t0 <= 0 ? bodyPoint(ctr, f, a1, a2, s, 0, 0, 0)
					: bodyPoint(ctr, f, a1, a2, s, ta, profile(ta), th));
			ts.add(ta);
			pts.add(cap ? bodyPoint(ctr, f, a1, a2, s, 1, 0, 0)
					: bodyPoint(ctr, f, a1, a2, s, tb, profile(tb), th));
			ts.add(tb);
		}
		// The axis points come after all rim pairs: ca = 2 * cnt and cb = ca + 1.
		int ca = pts.size(), cb = ca + 1; // axis points of the lower and upper seam
		pts.add(bodyPoint(ctr, f, a1, a2, s, t0, 0, 0));
		ts.add(t0);
		pts.add(bodyPoint(ctr, f, a1, a2, s, t1, 0, 0));
		ts.add(t1);

		// The centroid averages only the 2 * cnt rim points and leaves the axis points out. A half
		// band's centre therefore sits out on its own side, and that offset sets its outward throw
		// below.
		Vec3 cen = Vec3.ZERO;
		for (int i = 0; i < cnt * 2; i++)
			cen = cen.add(pts.get(i));
		cen = cen.scale(1.0 / (cnt * 2));

		// Vertices are stored relative to the centroid so the tumble in the tick turns each piece
		// about its own centre.
		Vector3f[] verts = new Vector3f[pts.size()];
		float[] tv = new float[pts.size()];
		for (int i = 0; i < pts.size(); i++) {
			Vec3 d = pts.get(i).subtract(cen);
			verts[i] = new Vector3f((float) d.x, (float) d.y, (float) d.z);
			tv[i] = ts.get(i);
		}
		Piece pc = new Piece();
		pc.verts = verts;
		pc.ts = tv;
		pc.stays = stays;
		// The staying tip band lives 50 ticks: full alpha for PIECE_HOLD ticks, then a fade over
		// the remaining 38. Falling pieces live 60 to 79 ticks.
		pc.life = stays ? 50 : PIECE_LIFE + r.nextInt(20);

		for (int k = 0; k < m; k++) {
			// Pair k sits at indices 2k (lower seam) and 2k+1 (upper seam). A full band wraps its
			// last side back to pair 0 through the modulo. A half band has m + 1 pairs, so with m
			// = 3 its sides run 0-1, 1-2 and 2-3 and never wrap.
			int a = 2 * k, b = 2 * ((k + 1) % cnt);
			pc.faces.add(new int[] {a, a + 1, b + 1, b});
			if (t0 > 0) // lower seam face (none at the tip)
				pc.faces.add(new int[] {ca, b, a, a});
			if (!cap)   // upper seam face (none at the cap)
				pc.faces.add(new int[] {cb, a + 1, b + 1, b + 1});
			edge(pc, a, a + 1, false);
			edge(pc, a, b, t0 > 0);
			edge(pc, a + 1, b + 1, !cap);
		}
		if (!full) {
			int last = 2 * m;
			edge(pc, last, last + 1, false);
			pc.faces.add(new int[] {ca, 0, 1, cb});               // the break faces through the axis
			pc.faces.add(new int[] {ca, last, last + 1, cb});
			edge(pc, ca, 0, true);
			edge(pc, cb, 1, true);
			edge(pc, ca, last, true);
			edge(pc, cb, last + 1, true);
			edge(pc, ca, cb, true);
		}

		pc.prev = pc.p = cen;
		if (stays) {
			pc.v = Vec3.ZERO;
			pc.spinAxis = new Vector3f(0, 1, 0);
			pc.spinSpeed = 0;
		} else {
			// Axis point at the band's mid height. The throw direction is the horizontal part of
			// the centroid minus this point.
			Vec3 axisPt = ctr.add(f.scale((.5F - (t0 + t1) * .5F) * L * s));
			Vec3 out = cen.subtract(axisPt);
			out = new Vec3(out.x, 0, out.z);
			// A centroid within about 0.03 of the axis gets a random horizontal direction instead
			// of a normalised near-zero vector. This covers the cap, whose rim ring is close to
			// symmetric about the axis.
			out = out.lengthSqr() < 1e-3 ? new Vec3(r.nextDouble() - .5, 0, r.nextDouble() - .5).normalize() : out.normalize();
			float tm = (t0 + t1) * .5F;
			// Higher bands are thrown higher. Band 1 (tm = 0.39) gets 0.41 to 0.51 upward; the cap
			// (tm = 0.95) gets 0.57 to 0.67.
			pc.v = out.scale(.1 + r.nextDouble() * .14).add(0, .3 + .28 * tm + r.nextDouble() * .1, 0);
			pc.spinAxis = new Vector3f(r.nextFloat() - .5F, r.nextFloat() - .5F, r.nextFloat() - .5F);
			if (pc.spinAxis.lengthSquared() < 1e-4F)
				pc.spinAxis.set(1, 0, 0);
			pc.spinAxis.normalize();
			pc.spinSpeed = .05F + r.nextFloat() * .09F;
		}
		PIECES.add(pc);
	}

	private static void edge(Piece pc, int a, int b, boolean cut) {
		pc.edges.add(new int[] {a, b});
		pc.cutEdge.add(cut);
	}

	/** Full alpha for the first {@link #PIECE_HOLD} ticks, then a smooth fade to the end of life. */
	private static float pieceAlpha(int age, int life, float pt) {
		// Every life used in this class is at least 45, so life - PIECE_HOLD stays positive.
		// Example: life 60, age 36, pt 0 gives (36 - 12) / 48 = 0.5, and smooth(0.5) gives alpha
		// 0.5.
		float t = Mth.clamp((age + pt - PIECE_HOLD) / (life - PIECE_HOLD), 0, 1);
		return 1 - smooth(t);
	}

	/* ---------------------------------------------------------------- tick ---------------------------------------------------------------- */

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// This runs before the null and pause checks, so leaving or switching worlds drops every
		// effect. Entity ids and positions from the old level mean nothing in the new one.
		if (level != lastLevel) {
			ZS.clear();
			RINGS.clear();
			FRAGS.clear();
			FEEDS.clear();
			PIECES.clear();
			lastLevel = level;
		}
		// Returning here freezes every age, so effects resume where they stopped.
		if (level == null || mc.isPaused() || FxClock.frozen())
			return;

		if (!ZS.isEmpty()) {
			Iterator<Z> it = ZS.values().iterator();
			while (it.hasNext()) {
				Z z = it.next();
				if (tick(level, z)) {
					FireLight.clearStream(level, LIGHT_STREAM + z.id);
					it.remove();
				}
			}
		}

		// rings
		RINGS.removeIf(g -> ++g.age >= g.life);

		// fragments
		Iterator<Frag> fi = FRAGS.iterator();
		while (fi.hasNext()) {
			Frag f = fi.next();
			if (++f.age >= f.life) {
				fi.remove();
				continue;
			}
			// Previous values are saved before moving so rendering can interpolate with the
			// partial tick.
			f.prev = f.p;
			f.prevSpin = f.spin;
			f.spin += f.spinV;
			f.spinV *= 0.97F;
			// Each tick keeps 90% of the velocity on every axis, then gravity subtracts 0.008.
			f.v = new Vec3(f.v.x * 0.9, f.v.y * 0.9 - 0.008, f.v.z * 0.9);
			f.p = f.p.add(f.v);
			if (f.age > 12 && level.random.nextInt(5) == 0)
				PrismShardClient.mote(level, f.p, f.v.scale(.2), .035F, 10);
		}

		// shatter pieces - the staying band only ages
		Iterator<Piece> pi = PIECES.iterator();
		while (pi.hasNext()) {
			Piece pc = pi.next();
			if (++pc.age >= pc.life) {
				pi.remove();
				continue;
			}
			pc.prev = pc.p;
			pc.prevRot.set(pc.rot);
			if (pc.stays)
				continue;
			// Pieces fall harder than fragments: they keep 91% of their velocity and lose 0.01 to
			// gravity each tick.
			pc.v = new Vec3(pc.v.x * .91, pc.v.y * .91 - .01, pc.v.z * .91);
			pc.p = pc.p.add(pc.v);
			pc.spinSpeed *= .985F;
			// Pre-multiplying applies each step about the fixed world-space spin axis, not the
			// piece's local axis.
			pc.rot = new Quaternionf().rotationAxis(pc.spinSpeed, pc.spinAxis).mul(pc.rot);
			if (pc.age > 12 && level.random.nextInt(3) == 0 && pc.verts.length > 0) {
				// sparks drop off the corners of the falling band
				Vector3f o = new Vector3f(pc.verts[level.random.nextInt(pc.verts.length)]);
				pc.rot.transform(o);
				PrismShardClient.mote(level, pc.p.add(o.x * .8, o.y * .8, o.z * .8),
						new Vec3(0, .02, 0), .05F, 14);
			}
		}

		// feeds - each landing makes the mass pulse
		Iterator<Feed> fe = FEEDS.iterator();
		while (fe.hasNext()) {
			Feed f = fe.next();
			// Landings are handled after the masses tick, so a mass removed this tick gets no
			// pulse. Each landing adds 0.35 to the pulse, capped at 1, and the pulse decays by a
			// factor of 0.8 per forming tick.
			if (++f.age >= f.life) {
				fe.remove();
				Z z = ZS.get(f.zid);
				if (z != null) {
					z.pulse = Math.min(1, z.pulse + .35F);
					Vec3 at = feedTarget(z, f, 1);
					PrismShardClient.mote(level, at, Vec3.ZERO, .08F, 6);
				}
			}
		}
	}

	/** Where a feed lands - world space, following the mass's tip and growth. */
	private static Vec3 feedTarget(Z z, Feed f, float pt) {
		Vec3 tip = z.prevTip.lerp(z.tip, pt);
		// Growth is floored at 0.3 so early feeds don't all converge on the centre of a still tiny
		// mass.
		return center(tip, z.axis).add(f.local.scale(Math.max(.3F, growth(z, pt))));
	}

	/** Point on the feed's quadratic curve from the hand to its landing point at progress {@code u}. */
	private static Vec3 feedPos(Z z, Feed f, float u, float pt) {
		// With no mass given, the curve ends at its control point.
		Vec3 to = z != null ? feedTarget(z, f, pt) : f.ctrl;
		// Progress is remapped so k(0) = 0 and k(1) = 1, starting slow and ending fast. Example: u
		// = 0.5 gives 0.25 * 1.2 = 0.3.
		float k = u * u * (1.4F - 0.4F * u);
		double a = (1 - k) * (1 - k), b = 2 * (1 - k) * k, c = k * k;
		// Quadratic Bézier weights (1-k)², 2(1-k)k and k², which sum to 1.
		return f.from.scale(a).add(f.ctrl.scale(b)).add(to.scale(c));
	}

	private static boolean tick(ClientLevel level, Z z) {
		// Age and previous values advance first, so rendering always interpolates between the last
		// tick and this one.
		z.age++;
		z.prevTip = z.tip;
		z.prevSpin = z.spin;
		RandomSource r = level.random;
		boolean fx = Fx.ready();

		if (z.phase == FORMING) {
			// follow the target horizontally; keep the height
			Entity t = z.target >= 0 ? level.getEntity(z.target) : null;
			if (t != null && t.isAlive())
				z.tip = new Vec3(t.getX(), z.tip.y, t.getZ());
			z.spin += .012F;

			float g = growth(z, 1F);
			Vec3 mid = center(z.tip, z.axis);
			z.pulse *= .8F;
			// motes flow from the caster's raised hand into the mass during the first ticks
			if (fx && z.age <= 16
					&& level.getEntity(z.owner) instanceof Player p) {
				Vec3 h = raisedHand(p, 1F);
				for (int i = 0; i < FEED_PER_TICK; i++) {
					Vec3 from = h.add(rnd(r, .1));
					Vec3 local = new Vec3((r.nextDouble() - .5) * W, (r.nextDouble() - .5) * L * .6,
							(r.nextDouble() - .5) * W);
					Vec3 to = mid.add(local);
					// The control point is lifted 1.5 to 3.5 blocks and scattered by up to 2.2 per
					// axis, so each feed arcs before dropping in.
					Vec3 ctrl = from.lerp(to, .35).add(rnd(r, 2.2)).add(0, 1.5 + r.nextDouble() * 2, 0);
					// Each feed lives 9 to 11 ticks, with size 0.24 to 0.40 (0.75 to 1.25 of
					// FEED_SIZE).
					FEEDS.add(new Feed(z.id, from, ctrl, local, FEED_SIZE * (.75F + r.nextFloat() * .5F),
							9 + r.nextInt(3), r.nextInt(1000), r.nextFloat() * Mth.TWO_PI));
				}
				if (r.nextInt(2) == 0)
					PrismShardClient.mote(level, h.add(rnd(r, .1)), new Vec3(0, .06, 0), .025F, 6);
			}
			// From age 26 the mass is at full size (see growth), so these motes only gather around
			// a fully grown mass.
			if (z.age >= PRE_BREAK + 2 && fx && r.nextInt(2) == 0) {
				// motes gather around the grown mass while it hangs
				Vec3 p = mid.add(rnd(r, W)).add(z.axis.scale((r.nextDouble() - .5) * L * .8));
				PrismShardClient.mote(level, p, rnd(r, .03), .05F, 10);
			}

			z.groundY = ground(level, z.tip);
			// Light radius is 6 + 6g: about 8 at g = 0.3 and 12 at full size.
			if (g > .3F)
				FireLight.set(level, (LIGHT_STREAM + z.id) * 4, mid, Math.round(6 + 6 * g));
			// A mass that is never released is dropped after 72 ticks.
			return z.age > 71;
		}

		if (z.phase == FALLING) {
			z.fallAge++;
			z.spin += .02F;
			if (!z.landed) {
				// gravity with a terminal speed, stopped by the first block hit
				z.vel = new Vec3(0, Math.max(-3.4, z.vel.y - 0.16), 0);
				Vec3 to = z.tip.add(z.vel);
				// Fluids are ignored here, so the mass falls through water. ground() uses
				// Fluid.ANY, so the ground glow sits on the water surface.
				BlockHitResult hit = level.clip(new ClipContext(z.tip, to, ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, CollisionContext.empty()));
				if (hit.getType() == HitResult.Type.BLOCK) {
					z.tip = hit.getLocation();
					// Once landed, the tip stays put until onImpact switches the mass to STUCK.
					z.landed = true;
				} else {
					z.tip = to;
				}
			}
			z.groundY = ground(level, z.tip);

			Vec3 mid = center(z.tip, z.axis);
			FireLight.set(level, (LIGHT_STREAM + z.id) * 4, mid, 12);
			if (fx) {
				// motes shed along the shaft
				for (int i = 0; i < 3; i++) {
					Vec3 p = z.tip.add(z.axis.scale(-L * (.3 + r.nextDouble() * .7)))
							.add(rnd(r, 1.0));
					PrismShardClient.mote(level, p, new Vec3(0, .05, 0), .05F + r.nextFloat() * .04F, 8 + r.nextInt(5));
				}
			}
			// Without an impact, a falling mass is dropped after 140 ticks.
			return z.fallAge > TRAVEL + 130;
		}

		// STUCK: the tip eases into its rest position
		z.stuckAge++;
		Vec3 tip = stuckTip(z, 1F);
		z.tip = tip;
		Vec3 mid = center(tip, z.axis);
		// The visuals count down to 160 stuck ticks: extra motes in the last 24 here, trembling in
		// geo(), and web nodes ending at 136 = 160 - 24.
		int left = 160 - z.stuckAge;
		FireLight.set(level, (LIGHT_STREAM + z.id) * 4, mid.add(0, 1, 0), 14);
		if (fx) {
			if (r.nextInt(3) == 0) { // motes rising off the shaft
				Vec3 p = tip.add(z.axis.scale(-L * (.35 + r.nextDouble() * .6))).add(rnd(r, W));
				PrismShardClient.mote(level, p, new Vec3(0, .03, 0), .04F + r.nextFloat() * .04F, 12 + r.nextInt(10));
			}
			if (left < 24 && r.nextInt(2) == 0) { // more motes in the last ticks
				Vec3 p = tip.add(z.axis.scale(-L * (.4 + r.nextDouble() * .55))).add(rnd(r, W * .9));
				PrismShardClient.mote(level, p, rnd(r, .04), .04F, 10);
			}
		}
		// Removed after 220 stuck ticks if no end arrives first.
		return z.stuckAge > 220;
	}

	/** Current form scale: grows while forming, full once released. */
	private static float growth(Z z, float pt) {
		if (z.phase != FORMING)
			return 1F;
		// Growth starts 10 ticks in and lasts 16. At age 1 with pt 0, t clamps to 0; full size
		// comes at age + pt = 27.
		float t = Mth.clamp((z.age - 1 + pt - 10F) / 16F, 0, 1);
		// ease out with a small overshoot
		float e = 1 - (1 - t) * (1 - t) * (1 - t);
		// The overshoot peaks about 2% above full: t = 0.8 gives 0.992 + 0.06 * 0.588 * 0.8 ≈
		// 1.020. At t = 1 the sine term is 0 and the result is exactly 1.
		return e + .06F * Mth.sin(t * Mth.PI) * t;
	}

	/* ---------------------------------------------------------------- web hook ---------------------------------------------------------------- */

	/** Adds a web node above each of the owner's stuck masses while they still stand. */
	static void webNodes(int owner, float pt, List<PrismWebProcedure.Node> out) {
		for (Z z : ZS.values()) {
			// Nodes stop at stuckAge 136, the moment the 24-tick tremble before the 160 mark
			// begins.
			if (z.owner != owner || z.phase != STUCK || z.rest == null || z.stuckAge >= 136)
				continue;
			Vec3 p = stuckTip(z, pt).add(0, 2.7, 0);
			out.add(new PrismWebProcedure.Node(4_000_000 + z.id, p, -1, 6));
		}
	}

	/** Eases the tip from the impact point into its rest position over 5 ticks. */
	private static Vec3 stuckTip(Z z, float pt) {
		if (z.rest == null)
			return z.tip;
		// stuckAge is 0 on the impact frame, so the ease starts at 0 and completes at stuckAge +
		// pt = 6. Example: stuckAge 3 with pt 0.5 gives 0.5, eased to 0.75.
		float k = Mth.clamp((z.stuckAge - 1 + pt) / 5F, 0, 1);
		k = 1 - (1 - k) * (1 - k);
		return z.impact.lerp(z.rest, k);
	}

	/** Midpoint of the mass, half its length back from the tip along the axis. */
	private static Vec3 center(Vec3 tip, Vec3 axis) {
		// The axis points from top to tip, so stepping back half the length lands on the middle.
		return tip.subtract(axis.scale(L * .5));
	}

	private static double ground(ClientLevel level, Vec3 tip) {
		// Probes 48 blocks straight down, fluids included. NaN means nothing was hit, and the
		// ground glow is skipped.
		BlockHitResult h = level.clip(new ClipContext(tip, tip.add(0, -48, 0), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.ANY, CollisionContext.empty()));
		return h.getType() == HitResult.Type.BLOCK ? h.getLocation().y : Double.NaN;
	}

	private static Vec3 rnd(RandomSource r, double s) {
		return new Vec3((r.nextDouble() - .5) * 2 * s, (r.nextDouble() - .5) * 2 * s, (r.nextDouble() - .5) * 2 * s);
	}

	private static Vec3 raisedHand(Player p, float pt) {
		// A captured hand position wins; the second argument is true for a left main arm.
		Vec3 cap = GroundIdleFx.handWorld(p.getId(), p.getMainArm() != HumanoidArm.RIGHT);
		if (cap != null)
			return cap;
		float yaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
		double side = p.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
		// At yaw 0 the body faces +Z, so forward is (0, 0, 1) and right is -X. The hand sits 0.38
		// to the main-arm side and 0.1 forward.
		Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)).scale(.38 * side);
		Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)).scale(.1);
		return p.getPosition(pt).add(0, p.isCrouching() ? 2.05 : 2.3, 0).add(right).add(fwd);
	}

	private static Ring makeRing(Vec3 c, float max, int life) {
		Ring g = new Ring();
		g.c = c;
		g.max = max;
		g.life = life;
		return g;
	}

	/* ---------------------------------------------------------------- render ---------------------------------------------------------------- */

	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		if (ZS.isEmpty() && RINGS.isEmpty() && FRAGS.isEmpty() && FEEDS.isEmpty() && PIECES.isEmpty())
			return;
		PrismStage.run(event, ZenithShardClient::drawStage);
	}

	private static void drawStage(RenderLevelStageEvent event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null)
			return;
		float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));

		Camera camera = event.getCamera();
		Vec3 cam = camera.getPosition();
		Vector3f leftV = camera.getLeftVector(), upV = camera.getUpVector();
		Vector3f camRight = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
		Vector3f camUp = new Vector3f(upV.x(), upV.y(), upV.z());
		Matrix4f pose = event.getPoseStack().last().pose();
		MultiBufferSource.BufferSource buffers = IrisOverlay.world();
		// Game time wraps at 100000 so the float keeps enough precision for the sine phases.
		float time = (level.getGameTime() % 100000) + pt;

		List<G> geos = new ArrayList<>(ZS.size());
		for (Z z : ZS.values()) {
			G g = geo(z, cam, pt);
			if (g != null)
				geos.add(g);
		}
		List<PrismShardClient.Geo> fg = new ArrayList<>(FRAGS.size());
		List<Frag> fv = new ArrayList<>(FRAGS.size());
		for (Frag f : FRAGS) {
			float k = pieceAlpha(f.age, f.life, pt);
			if (k <= .01F)
				continue;
			Vec3 p = f.prev.lerp(f.p, pt);
			PrismShardClient.Geo g = PrismShardClient.geoAt(p, f.dir,
					Mth.lerp(pt, f.prevSpin, f.spin), f.size * (.7F + .3F * k), k, k, cam);
			if (g != null) {
				fg.add(g);
				fv.add(f);
			}
		}
		List<PrismShardClient.Geo> feedG = new ArrayList<>(FEEDS.size());
		List<Feed> feedV = new ArrayList<>(FEEDS.size());
		for (Feed f : FEEDS) {
			Z z = ZS.get(f.zid);
			if (z == null)
				continue;
			float u = Mth.clamp((f.age + pt) / f.life, 0, 1);
			Vec3 p = feedPos(z, f, u, pt);
			Vec3 q = feedPos(z, f, Math.min(1, u + .04F), pt);
			Vec3 dir = q.subtract(p);
			// A zero direction gives no orientation, so the feed is skipped this frame.
			if (dir.lengthSqr() < 1e-6)
				continue;
			// melt goes from 1 to 0 over the last quarter of the flight, and in goes from 0 to 1
			// over the first 2 ticks. Both scale size and alpha.
			float melt = 1 - smooth((u - .75F) / .25F);
			float in = smooth((f.age + pt) / 2);
			PrismShardClient.Geo g = PrismShardClient.geoAt(p, dir, f.spin + u * 3.0F,
					f.size * (.4F + .6F * melt) * (.5F + .5F * in), melt * in, 1, cam);
			if (g != null) {
				feedG.add(g);
				feedV.add(f);
			}
		}
		// pieces within 160 blocks that are still visible
		List<Piece> pcs = new ArrayList<>(PIECES.size());
		for (Piece pc : PIECES)
			if (pc.p.distanceToSqr(cam) < 25600 && pieceAlpha(pc.age, pc.life, pt) > .01F)
				pcs.add(pc);

		// glass
		if (!geos.isEmpty() || !fg.isEmpty() || !feedG.isEmpty() || !pcs.isEmpty()) {
			// Each layer is ended before the next begins: glass, then light lines, then additive
			// glow.
			VertexConsumer glass = buffers.getBuffer(PrismRenderTypes.glass());
			for (G g : geos)
				drawGlass(glass, pose, g);
			for (PrismShardClient.Geo g : fg)
				PrismShardClient.drawGlass(glass, pose, g);
			for (PrismShardClient.Geo g : feedG)
				PrismShardClient.drawGlass(glass, pose, g);
			for (Piece pc : pcs)
				drawPieceGlass(glass, pose, pc, cam, pt);
			buffers.endBatch(PrismRenderTypes.glass());
		}

		// light - edges, trails and rings
		VertexConsumer light = buffers.getBuffer(PrismRenderTypes.light());
		for (G g : geos)
			drawEdges(light, pose, g, time);
		// fg and fv, like feedG and feedV, are filled together and stay index-aligned; seeds are
		// read by index.
		for (int i = 0; i < fg.size(); i++)
			PrismShardClient.drawEdges(light, pose, fg.get(i), false, fv.get(i).seed, time);
		for (int i = 0; i < feedG.size(); i++) {
			PrismShardClient.drawEdges(light, pose, feedG.get(i), false, feedV.get(i).seed, time);
			drawFeedTrail(light, pose, feedV.get(i), cam, pt);
		}
		for (Piece pc : pcs)
			drawPieceEdges(light, pose, pc, cam, pt);
		for (Z z : ZS.values())
			drawFallTrail(light, pose, z, cam, pt);
		for (Ring g : RINGS)
			drawRing(light, pose, g, cam, pt);
		buffers.endBatch(PrismRenderTypes.light());

		// additive glow
		VertexConsumer glow = buffers.getBuffer(PrismRenderTypes.soft());
		for (G g : geos)
			drawHalo(glow, pose, g, time, camRight, camUp);
		for (Z z : ZS.values())
			drawSpot(glow, pose, z, cam, pt, time);
		for (int i = 0; i < fg.size(); i++)
			PrismShardClient.drawHalo(glow, pose, fg.get(i), .35F, fv.get(i).seed, time, camRight, camUp);
		for (int i = 0; i < feedG.size(); i++)
			PrismShardClient.drawHalo(glow, pose, feedG.get(i), .5F, feedV.get(i).seed, time, camRight, camUp);
		for (Piece pc : pcs) {
			float a = .22F * pieceAlpha(pc.age, pc.life, pt);
			Vec3 c = pc.prev.lerp(pc.p, pt).subtract(cam);
			Vector3f cv = new Vector3f((float) c.x, (float) c.y, (float) c.z);
			a *= PrismShardClient.near(cv.length());
			FlameHands.softGlow(glow, pose, cv, camRight, camUp, 1.3F,
					GOLD[0] * a, GOLD[1] * a * .9F, GOLD[2] * a * .7F);
		}
		buffers.endBatch(PrismRenderTypes.soft());
	}

	/** Per-frame geometry of a mass relative to the camera: tip, three side rings and the apex. */
	private static final class G {
		Z z;
		Vector3f tip, apex, f, a1, a2, c;
		/**
		 * Rings at the SH_T seam, the WA_T seam and the per-side jittered top seam. All points are
		 * camera-relative.
		 */
		Vector3f[] sh = new Vector3f[N], wa = new Vector3f[N], top = new Vector3f[N];
		float[] topT = new float[N];
		float scale, alpha, dist, glow;
	}

	private static G geo(Z z, Vec3 cam, float pt) {
		float s = growth(z, pt);
		if (s <= .01F)
			return null;
		Vec3 tipW = z.phase == STUCK ? stuckTip(z, pt) : z.prevTip.lerp(z.tip, pt);
		G g = new G();
		g.z = z;
		g.scale = s;
		// Alpha reaches 1 at scale 1 / 1.4 ≈ 0.71, so a growing mass turns opaque before it is
		// full size.
		g.alpha = Mth.clamp(s * 1.4F, 0, 1);
		g.glow = 1 + .35F * z.pulse;
		if (z.phase == STUCK) {
			// in the last 24 ticks the stuck mass trembles and its glow flickers
			float left = 160F - (z.stuckAge + pt), k = Mth.clamp(1 - left / 24F, 0, 1);
			if (k > 0) {
				float tt = z.stuckAge + pt;
				double amp = .07 * k * k;
				tipW = tipW.add(Mth.sin(tt * 2.9F) * amp, Mth.sin(tt * 3.7F + 1) * amp * .4,
						Mth.cos(tt * 3.3F) * amp);
				g.glow = 1 + .6F * k * (.75F + .25F * Mth.sin(tt * (.8F + 1.6F * k)));
			}
		}

		Vector3f f = new Vector3f((float) z.axis.x, (float) z.axis.y, (float) z.axis.z).normalize();
		g.f = f;
		Vec3 cw = center(tipW, z.axis).subtract(cam);
		g.c = new Vector3f((float) cw.x, (float) cw.y, (float) cw.z);
		g.dist = g.c.length();

		Vector3f ref = Math.abs(f.y) > .95F ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
		Vector3f s1 = new Vector3f(f).cross(ref).normalize();
		Vector3f s2 = new Vector3f(f).cross(s1).normalize();
		float spin = Mth.lerp(pt, z.prevSpin, z.spin);
		float c = Mth.cos(spin), sn = Mth.sin(spin);
		g.a1 = new Vector3f(s1).mul(c).add(new Vector3f(s2).mul(sn));
		g.a2 = new Vector3f(s2).mul(c).sub(new Vector3f(s1).mul(sn));

		g.tip = axisPoint(g, 0);
		// A fresh generator from the same seed each frame keeps the top jitter and apex offset
		// stable. Reordering the draws below changes every mass's shape.
		RandomSource r = RandomSource.create(z.seed);
		for (int i = 0; i < N; i++) {
			g.sh[i] = ringPoint(g, SH_T, 1F, i);
			g.wa[i] = ringPoint(g, WA_T, WA_S, i);
			g.topT[i] = TOP_T + r.nextFloat() * .08F;
			g.top[i] = ringPoint(g, g.topT[i], TOP_S * (.85F + r.nextFloat() * .25F), i);
		}
		// The apex is shifted along a1 by up to a quarter of W times the scale.
		g.apex = PrismShardClient.add(axisPoint(g, 1F), g.a1, (r.nextFloat() - .5F) * W * .5F * s);
		return g;
	}

	private static Vector3f axisPoint(G g, float t) {
		return new Vector3f(g.c).add(new Vector3f(g.f).mul((.5F - t) * L * g.scale));
	}

	private static Vector3f ringPoint(G g, float t, float k, int i) {
		float th = i * Mth.TWO_PI / N;
		return ringPointA(g, t, k, th);
	}

	private static Vector3f ringPointA(G g, float t, float k, float th) {
		Vector3f p = axisPoint(g, t);
		p.add(new Vector3f(g.a1).mul(Mth.cos(th) * W * k * g.scale));
		p.add(new Vector3f(g.a2).mul(Mth.sin(th) * D * k * g.scale));
		return p;
	}

	/** Width factor at normalised length t: 0 at the tip, widest at the first seam, then tapering. */
	private static float profile(float t) {
		if (t < SH_T)
			return t / SH_T;
		if (t < WA_T)
			return Mth.lerp((t - SH_T) / (WA_T - SH_T), 1, WA_S);
		return Mth.lerp(Mth.clamp((t - WA_T) / (TOP_T - WA_T), 0, 1), WA_S, TOP_S);
	}

	/* ---------------------------------------------------------------- glass ---------------------------------------------------------------- */

	private static void drawGlass(VertexConsumer vc, Matrix4f pose, G g) {
		for (int i = 0; i < N; i++) {
			int j = (i + 1) % N;
			face(vc, pose, g, g.tip, g.sh[i], g.sh[j], g.sh[j], 0, SH_T, SH_T, SH_T);
			face(vc, pose, g, g.sh[i], g.wa[i], g.wa[j], g.sh[j], SH_T, WA_T, WA_T, SH_T);
			face(vc, pose, g, g.wa[i], g.top[i], g.top[j], g.wa[j], WA_T, g.topT[i], g.topT[j], WA_T);
			face(vc, pose, g, g.top[i], g.apex, g.apex, g.top[j], g.topT[i], 1, 1, g.topT[j]);
		}
	}

	private static void face(VertexConsumer vc, Matrix4f pose, G g, Vector3f p0, Vector3f p1, Vector3f p2,
			Vector3f p3, float t0, float t1, float t2, float t3) {
		face(vc, pose, g.alpha, p0, p1, p2, p3, t0, t1, t2, t3);
	}

	static void face(VertexConsumer vc, Matrix4f pose, float a0, Vector3f p0, Vector3f p1, Vector3f p2,
			Vector3f p3, float t0, float t1, float t2, float t3) {
		// When p3 repeats p0, the second edge uses p2. The fallback below covers other repeats,
		// and faces that stay degenerate are skipped.
		Vector3f n = new Vector3f(p1).sub(p0).cross(new Vector3f(p3.equals(p0) ? p2 : p3).sub(p0));
		if (n.lengthSquared() < 1e-12F)
			n = new Vector3f(p2).sub(p0).cross(new Vector3f(p1).sub(p0));
		if (n.lengthSquared() < 1e-12F)
			return;
		n.normalize();
		// Points are camera-relative, so the face centre is also the view direction.
		Vector3f view = new Vector3f(p0).add(p1).add(p2).add(p3).mul(.25F);
		if (view.lengthSquared() < 1e-8F)
			return;
		view.normalize();
		// Fresnel term: 0 facing the camera, 1 edge-on. Alpha runs from 0.2 face-on to 0.7
		// edge-on, times a0.
		float fres = 1 - Math.abs(n.dot(view));
		float shade = .74F + .26F * Math.max(0, n.y()) + .12F * fres;
		float alpha = (.2F + .5F * fres * fres) * a0;
		vertex(vc, pose, p0, t0, shade, alpha);
		vertex(vc, pose, p1, t1, shade, alpha);
		vertex(vc, pose, p2, t2, shade, alpha);
		vertex(vc, pose, p3, t3, shade, alpha);
	}

	/** HOT at the tip fading to GOLD at the first seam, then GOLD fading to AMBER at the top. */
	private static void vertex(VertexConsumer vc, Matrix4f pose, Vector3f p, float t, float shade, float alpha) {
		float[] a, b;
		float k;
		if (t < SH_T) {
			a = HOT;
			b = GOLD;
			k = t / SH_T;
		} else {
			a = GOLD;
			b = AMBER;
			// Example: t = 0.64 gives k = 0.36 / 0.72 = 0.5, halfway from GOLD to AMBER.
			k = (t - SH_T) / (1 - SH_T);
		}
		float r = Mth.lerp(k, a[0], b[0]), gr = Mth.lerp(k, a[1], b[1]), bl = Mth.lerp(k, a[2], b[2]);
		vc.addVertex(pose, p.x, p.y, p.z).setColor(Mth.clamp(r * shade, 0, 1), Mth.clamp(gr * shade, 0, 1),
				Mth.clamp(bl * shade, 0, 1), Mth.clamp(alpha, 0, 1));
	}

	/* ---------------------------------------------------------------- light ---------------------------------------------------------------- */

	private static void drawEdges(VertexConsumer vc, Matrix4f pose, G g, float time) {
		// Width grows with distance so edges stay visible: 0.03 up to about 14 blocks, 0.21 at
		// 100.
		float w = Math.max(.03F, g.dist * .0021F);
		float a = g.alpha * g.glow;
		float sweep = Float.NaN;
		if (g.z.phase == STUCK) {
			// a highlight sweeps along the stuck mass every 60 ticks
			float u = ((time + g.z.seed) % 60) / 60F;
			sweep = 1.35F - u * 1.9F;
		}
		float[] edge = {1, .84F, .42F};
		for (int i = 0; i < N; i++) {
			// long edges, two opposite ones brighter
			float k = (i == 0 || i == N / 2) ? 1F : .45F;
			PrismShardClient.line(vc, pose, g.tip, g.sh[i], 0, SH_T, w * (.7F + .3F * k), edge, .95F * a * k, sweep);
			PrismShardClient.line(vc, pose, g.sh[i], g.wa[i], SH_T, WA_T, w * (.7F + .3F * k), edge, .8F * a * k, sweep);
			PrismShardClient.line(vc, pose, g.wa[i], g.top[i], WA_T, g.topT[i], w * (.7F + .3F * k), edge, .65F * a * k, sweep);
			// ring edges around the widest seam and the top, and lines up to the apex
			int j = (i + 1) % N;
			PrismShardClient.line(vc, pose, g.sh[i], g.sh[j], SH_T, SH_T, w * .6F, edge, .3F * a, sweep);
			PrismShardClient.line(vc, pose, g.top[i], g.top[j], g.topT[i], g.topT[j], w * .8F, HOT, .5F * a, sweep);
			PrismShardClient.line(vc, pose, g.top[i], g.apex, g.topT[i], 1, w * .5F, edge, .22F * a, sweep);
		}
		// inner lines through a small inner ring at every other side
		float[] inner = {1, .9F, .6F};
		Vector3f iTip = axisPoint(g, .1F), iTop = axisPoint(g, .82F);
		// Every other side: three inner lines through a ring at t = 0.34 with 45% of the radius.
		for (int i = 0; i < N; i += 2) {
			Vector3f m = ringPoint(g, .34F, .45F, i);
			PrismShardClient.line(vc, pose, iTip, m, .1F, SH_T, w * .7F, inner, .38F * a, sweep);
			PrismShardClient.line(vc, pose, m, iTop, SH_T, .82F, w * .7F, inner, .28F * a, sweep);
		}
		// hot core along the axis
		float core = (g.z.phase == FALLING ? .9F : .6F) * a;
		PrismShardClient.line(vc, pose, axisPoint(g, .03F), axisPoint(g, .88F), .03F, .88F, w * 2.2F, HOT, core, sweep);
	}

	/** Short soft band trailing behind a feed mote along its curve. */
	private static void drawFeedTrail(VertexConsumer vc, Matrix4f pose, Feed f, Vec3 cam, float pt) {
		Z z = ZS.get(f.zid);
		if (z == null)
			return;
		float u = Mth.clamp((f.age + pt) / f.life, 0, 1);
		float melt = 1 - smooth((u - .75F) / .25F);
		Vec3 a = feedPos(z, f, u, pt), b = feedPos(z, f, Math.max(0, u - .14F), pt);
		Vector3f pa = new Vector3f((float) (a.x - cam.x), (float) (a.y - cam.y), (float) (a.z - cam.z));
		Vector3f pb = new Vector3f((float) (b.x - cam.x), (float) (b.y - cam.y), (float) (b.z - cam.z));
		float al = .4F * melt * PrismShardClient.near(pa.length());
		PrismShardClient.softBand(vc, pose, pa, pb, .05F * f.size / FEED_SIZE, 0, GOLD, al, 0);
	}

	/** Camera-relative vertices of a piece: interpolated rotation, scale and centroid. */
	private static Vector3f[] pieceVerts(Piece pc, Vec3 cam, float pt) {
		Vec3 c = pc.prev.lerp(pc.p, pt).subtract(cam);
		Quaternionf q = new Quaternionf(pc.prevRot).slerp(pc.rot, pt);
		float a = pieceAlpha(pc.age, pc.life, pt);
		float sc = pc.stays ? 1F : .75F + .25F * a; // falling pieces shrink a quarter as they fade
		Vector3f[] out = new Vector3f[pc.verts.length];
		for (int i = 0; i < out.length; i++) {
			Vector3f v = q.transform(new Vector3f(pc.verts[i])).mul(sc);
			out[i] = v.add((float) c.x, (float) c.y, (float) c.z);
		}
		return out;
	}

	private static void drawPieceGlass(VertexConsumer vc, Matrix4f pose, Piece pc, Vec3 cam, float pt) {
		Vector3f[] v = pieceVerts(pc, cam, pt);
		float alpha = pieceAlpha(pc.age, pc.life, pt);
		for (int[] fc : pc.faces)
			face(vc, pose, alpha, v[fc[0]], v[fc[1]], v[fc[2]], v[fc[3]],
					pc.ts[fc[0]], pc.ts[fc[1]], pc.ts[fc[2]], pc.ts[fc[3]]);
	}

	private static void drawPieceEdges(VertexConsumer vc, Matrix4f pose, Piece pc, Vec3 cam, float pt) {
		Vector3f[] v = pieceVerts(pc, cam, pt);
		float a = pieceAlpha(pc.age, pc.life, pt);
		Vec3 c = pc.prev.lerp(pc.p, pt).subtract(cam);
		float w = Math.max(.025F, (float) c.length() * .0019F);
		float[] edge = {1, .84F, .42F};
		for (int i = 0; i < pc.edges.size(); i++) {
			int[] e = pc.edges.get(i);
			boolean cut = pc.cutEdge.get(i);
			PrismShardClient.line(vc, pose, v[e[0]], v[e[1]], 0, 0, w * (cut ? .8F : 1), cut ? HOT : edge,
					(cut ? .55F : .7F) * a, Float.NaN);
		}
	}

	/** Trail above a falling mass, its length scaled by the fall speed. */
	private static void drawFallTrail(VertexConsumer vc, Matrix4f pose, Z z, Vec3 cam, float pt) {
		if (z.phase != FALLING || z.landed)
			return;
		Vec3 tipW = z.prevTip.lerp(z.tip, pt);
		double speed = -z.vel.y;
		// Five blocks of trail per unit of speed, capped at 16; terminal speed 3.4 would give 17.
		// Below speed 0.06 no trail is drawn.
		double len = Math.min(16, speed * 5);
		if (len < .3)
			return;
		Vec3 a = tipW.add(0, 3.575, 0), b = a.add(0, len, 0);
		Vector3f pa = new Vector3f((float) (a.x - cam.x), (float) (a.y - cam.y), (float) (a.z - cam.z));
		Vector3f pb = new Vector3f((float) (b.x - cam.x), (float) (b.y - cam.y), (float) (b.z - cam.z));
		// Alpha rises with speed, floored at 0.2 and reaching 1 at the terminal 3.4.
		float al = (float) Mth.clamp(speed / 3.4, .2, 1) * .55F * PrismShardClient.near(pa.length());
		PrismShardClient.softBand(vc, pose, pa, pb, 1.375F, .25F, GOLD, al, 0);
		PrismShardClient.softBand(vc, pose, pa, pb, .375F, .0625F, HOT, al * 1.3F, 0);
	}

	private static void drawRing(VertexConsumer vc, Matrix4f pose, Ring g, Vec3 cam, float pt) {
		float t = Mth.clamp((g.age + pt) / g.life, 0, 1);
		// The radius eases out from 0.8 to 0.8 + max. Thickness shrinks from 1.02 to 0.12, and
		// alpha falls as (1 - t)².
		float e = 1 - (1 - t) * (1 - t);
		float rad = .8F + g.max * e;
		float th = .9F * (1 - t) + .12F;
		float a = (1 - t) * (1 - t) * .8F;
		Vec3 c = g.c.subtract(cam);
		int seg = 48;
		for (int i = 0; i < seg; i++) {
			float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
			float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
			float x = (float) c.x, y = (float) c.y, z = (float) c.z;
			// Two quads per segment, both brightest at the radius: one fades inwards over th, the
			// other fades outwards over th/2.
			PrismShardClient.lv(vc, pose, x + c0 * (rad - th), y, z + s0 * (rad - th), GOLD, 0);
			PrismShardClient.lv(vc, pose, x + c0 * rad, y, z + s0 * rad, HOT, a);
			PrismShardClient.lv(vc, pose, x + c1 * rad, y, z + s1 * rad, HOT, a);
			PrismShardClient.lv(vc, pose, x + c1 * (rad - th), y, z + s1 * (rad - th), GOLD, 0);
			PrismShardClient.lv(vc, pose, x + c0 * rad, y, z + s0 * rad, HOT, a);
			PrismShardClient.lv(vc, pose, x + c0 * (rad + th * .5F), y, z + s0 * (rad + th * .5F), GOLD, 0);
			PrismShardClient.lv(vc, pose, x + c1 * (rad + th * .5F), y, z + s1 * (rad + th * .5F), GOLD, 0);
			PrismShardClient.lv(vc, pose, x + c1 * rad, y, z + s1 * rad, HOT, a);
		}
	}

	private static void drawHalo(VertexConsumer vc, Matrix4f pose, G g, float time, Vector3f camRight,
			Vector3f camUp) {
		// ellipsoidal bloom: long along the shaft when seen side-on, round when seen end-on
		Vector3f c = g.c;
		float dist = g.dist;
		if (dist < 1e-3F)
			return;
		Vector3f view = new Vector3f(c).div(dist);
		// The axis projected onto the view plane; its length is the sine of the angle between axis
		// and view.
		Vector3f ax = new Vector3f(g.f).sub(new Vector3f(view).mul(g.f.dot(view)));
		float axLen = ax.length();
		Vector3f r, u;
		// Below 0.15, within about 8.6° of end-on, the bloom is round.
		if (axLen < .15F) {
			r = camRight;
			u = camUp;
			axLen = 0; // on-axis: round bloom
		} else {
			r = ax.div(axLen);
			u = new Vector3f(view).cross(r).normalize();
		}
		float pulse = .9F + .1F * Mth.sin(time * .15F + g.z.seed);
		float base = g.z.phase == FALLING ? .5F : .36F;
		float a = base * pulse * g.alpha * g.glow * PrismShardClient.near(dist);
		float half = 2.925F * g.scale;
		// Seen side-on, the bloom is up to 1.5 times longer along the axis.
		float stretch = 1 + .5F * Mth.clamp(axLen, 0, 1);
		FlameHands.softGlow(vc, pose, c, new Vector3f(r).mul(stretch), u, half,
				GOLD[0] * a, GOLD[1] * a * .9F, GOLD[2] * a * .7F);
		FlameHands.softGlow(vc, pose, g.tip, camRight, camUp, 1.125F * g.scale,
				HOT[0] * a, HOT[1] * a, HOT[2] * a);
	}

	/** Glow on the ground below a forming or falling mass, tightening as it grows and falls. */
	private static void drawSpot(VertexConsumer vc, Matrix4f pose, Z z, Vec3 cam, float pt, float time) {
		if (z.phase == STUCK || Double.isNaN(z.groundY))
			return;
		Vec3 tipW = z.prevTip.lerp(z.tip, pt);
		double h = tipW.y - z.groundY;
		// Skipped when the tip is within 0.2 of the ground.
		if (h < .2)
			return;
		float g = growth(z, pt);
		float focus = z.phase == FALLING ? 1F : g;
		// The radius tightens from 4.2 to 1.6 with growth (1.6 throughout the fall) and shrinks to
		// 45% of that once the tip is 9 blocks up or lower.
		float rad = Mth.lerp(focus, 4.2F, 1.6F) * (float) Mth.clamp(h / 20, .45, 1);
		float a = (.15F + .4F * focus) * (z.phase == FALLING ? 1.25F : 1F) * (.92F + .08F * Mth.sin(time * .5F));
		Vector3f c = new Vector3f((float) (tipW.x - cam.x), (float) (z.groundY + .04 - cam.y), (float) (tipW.z - cam.z));
		Vector3f rx = new Vector3f(1, 0, 0), rz = new Vector3f(0, 0, 1);
		FlameHands.softGlow(vc, pose, c, rx, rz, rad * 1.8F, GOLD[0] * a * .5F, GOLD[1] * a * .45F, GOLD[2] * a * .3F);
		FlameHands.softGlow(vc, pose, c, rx, rz, rad, HOT[0] * a, HOT[1] * a, HOT[2] * a);
	}

	/* ---------------------------------------------------------------- arm pose ---------------------------------------------------------------- */

	/** Cast time at which the raised arm starts its release sweep, and the raised arm pitch. */
	private static final float SETTLE = 31, RISE = -3.0015926F;

	/**
	 * Arm pose at cast time {@code t}: {blend weight, arm pitch, release progress}. The arm is raised
	 * with a slight waver until {@link #SETTLE}, then swept forward and down while the blend fades out.
	 */
	private static float[] arm(Z z, float t) {
		// The weight ramps in over 4 ticks; the waver grows to its full ±0.025 rad by t = 26.
		float w = smooth(t / 4F), x = RISE;
		if (t < SETTLE) {
			x += Mth.sin(t * 1.9F) * .025F * Mth.clamp(t / 26F, 0, 1);
		} else {
			// The sweep takes 2.5 ticks. The weight starts fading 3 ticks after SETTLE and is gone
			// 6 ticks later, at t = 40.
			float p = smooth((t - SETTLE) / 2.5F);
			x = Mth.lerp(p, RISE, -0.42F);
			w *= 1 - smooth((t - SETTLE - 3) / 6F);
		}
		return new float[] {w, x, t < SETTLE ? 0 : smooth((t - SETTLE) / 2.5F)};
	}

	private static float smooth(float x) {
		x = Mth.clamp(x, 0, 1);
		return x * x * (3 - 2 * x);
	}

	/** The owner's mass that is forming or has just been released, if any. */
	private static Z castOf(int owner) {
		for (Z z : ZS.values())
			if (z.owner == owner && (z.phase == FORMING || z.phase == FALLING && z.fallAge <= 7))
				return z;
		return null;
	}

	public static void apply(HumanoidModel<?> m, Player player, float pt) {
		if (ZS.isEmpty())
			return;
		Z z = castOf(player.getId());
		if (z == null)
			return;
		pt = FxClock.pt(pt);
		// Cast time is the age while forming, and SETTLE plus falling ticks after release. A
		// release therefore always starts the sweep, and a mass still forming at age 31 sweeps
		// too.
		float t = z.phase == FORMING ? (z.age - 1 + pt) : (SETTLE + z.fallAge - 1 + pt);
		float[] a = arm(z, t);
		if (a[0] <= 0)
			return;

		boolean right = player.getMainArm() == HumanoidArm.RIGHT;
		ModelPart arm = right ? m.rightArm : m.leftArm;
		float s = right ? 1 : -1;
		// Each rotation blends from the model's own pose by the weight, so weight 0 leaves the arm
		// untouched.
		arm.xRot = Mth.lerp(a[0], arm.xRot, a[1]);
		arm.yRot = Mth.lerp(a[0], arm.yRot, 0);
		// slight outward lean while raised, back to vertical on the sweep
		arm.zRot = Mth.lerp(a[0], arm.zRot, s * Mth.lerp(a[2], .12F, 0));
		HeroRig.on(m, a[0]);
		HeroRig.elbow(m, right ? 0 : 1, a[0], Mth.lerp(a[2], .3F, .12F));
		HeroRig.loose(m, right ? 0 : 1, a[0], 0);
	}

	@SubscribeEvent
	public static void onRenderHand(RenderHandEvent event) {
		if (ZS.isEmpty() || event.getHand() != InteractionHand.MAIN_HAND)
			return;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer p = mc.player;
		if (p == null)
			return;
		Z z = castOf(p.getId());
		if (z == null)
			return;

		float pt = FxClock.pt(event.getPartialTick());
		float t = z.phase == FORMING ? (z.age - 1 + pt) : (SETTLE + z.fallAge - 1 + pt);
		float[] a = arm(z, t);
		if (a[0] <= 0)
			return;
		// The normal hand is hidden only while the pose has weight.
		event.setCanceled(true);

		boolean right = p.getMainArm() == HumanoidArm.RIGHT;
		float sx = right ? 1 : -1;
		float w = a[0], down = a[2];

		// first-person arm pivot and direction for the raised, swept and resting poses
		Vector3f pivotUp = new Vector3f(0.42F * sx, -0.66F, -0.28F), pivotDown = new Vector3f(0.36F * sx, -0.50F, -0.14F);
		Vector3f pivotRest = new Vector3f(0.46F * sx, -1.05F, -0.20F);
		Vector3f dirUp = new Vector3f(0.10F * sx, 0.93F, -0.36F).normalize();
		Vector3f dirDown = new Vector3f(0.05F * sx, -0.32F, -1.0F).normalize();
		Vector3f dirRest = new Vector3f(0.05F * sx, -1.0F, -0.35F).normalize();
		// The raised and swept poses blend by sweep progress, then the result blends towards rest
		// by weight, so weight 0 is the resting pose.
		Vector3f pivot = new Vector3f(pivotUp).lerp(pivotDown, down);
		Vector3f dir = new Vector3f(dirUp).lerp(dirDown, down).normalize();

		// blend towards the resting pose as the weight falls
		pivot = new Vector3f(pivotRest).lerp(pivot, w);
		dir = new Vector3f(dirRest).lerp(dir, w).normalize();

		Quaternionf q = new Quaternionf()
				.rotationTo(0, 0, -1, -dir.x, -dir.y, dir.z)
				.mul(new Quaternionf().rotationX(-Mth.HALF_PI));

		PoseStack ps = event.getPoseStack();
		ps.pushPose();
		ps.translate(pivot.x, pivot.y, pivot.z);
		ps.mulPose(Axis.ZP.rotation(Mth.PI));
		ps.mulPose(q);
		FlameHands.renderArmItem(ps, event.getMultiBufferSource(), event.getPackedLight(), p, !right);
		ps.popPose();
	}
}
