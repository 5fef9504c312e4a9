package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Heliosera ULTI_2 — Prism Swarm.
 *
 * <p>After a short forming phase the shards burst from the owner's palm and orbit the owner on three tilted rings.
 * Shards then launch at visible enemies (preferring the one under the crosshair), dive through them, loop back and
 * dive again a few times before returning to the orbit. Toward the end of the duration all shards gather back into
 * the orbit. Using the skill again while the swarm is active starts the finale: every shard strikes the crosshair
 * target (or the point looked at) once and disappears.
 *
 * <p>All motion and damage run on the server; shard movement is clipped against block collision.
 */
public class PrismSwarmProcedure {
	static {
		// Registering the class makes its static @SubscribeEvent handlers run; this happens once,
		// when the class is first loaded.
		NeoForge.EVENT_BUS.register(PrismSwarmProcedure.class);
	}

	public static final String CHARACTER = "HELIOSERA";
	public static final String SLOT = "ULTI_2";

	/**
	 * Timeline in swarm ticks: chimes play up to FORM, shards spawn at CRUSH, and DURATION counts
	 * from CRUSH. The gathering starts GATHER ticks before DURATION ends.
	 */
	public static final int FORM = 9;
	public static final int CRUSH = 14;
	public static final int COUNT = 18;
	public static final int DURATION = 200;
	public static final int GATHER = 16;
	public static final float SIZE = 0.62F;

	/**
	 * State values are packed into 3 bits by code(), so they must stay within 0..7.
	 */
	public static final int ORBIT = 0;
	public static final int DIVE = 1;
	public static final int LOOP = 2;
	public static final int FINALE = 3;
	public static final int OUT = 4;

	// three tilted orbit rings: radii, angular speeds and tilts around the X and Z axes
	private static final float[] RING_R = {1.45f, 1.85f, 2.30f};
	private static final float[] RING_W = {0.17f, -0.14f, 0.115f};
	private static final float[] RING_TX = {0.42f, -0.38f, 0.12f};
	private static final float[] RING_TZ = {0.10f, 0.30f, -0.55f};

	// ── motion ──
	public static final double ORBIT_MAXV = 1.25; // blocks/tick
	public static final double ORBIT_K = 0.28;
	public static final double ORBIT_SMOOTH = 0.30; // velocity slew rate
	public static final double DIVE_V = 2.30;
	public static final double DIVE_ACC = 0.30;
	public static final double DIVE_LAT = 0.32;
	public static final double LOOP_V = 0.85;
	public static final double LOOP_ACC = 0.22;
	public static final double LOOP_LAT = 0.24;
	public static final double FINALE_V = 3.10;
	public static final double FINALE_ACC = 0.35;
	public static final double FINALE_LAT = 0.60;

	public static final int OUT_TICKS = 6;
	public static final int COOLDOWN = 1100;
	private static final double RANGE = 10.0;
	private static final double FOCUS_RANGE = 18.0;
	private static final double FOCUS_PAD = 0.5;
	private static final double LEASH = 22.0;
	private static final double FOCUS_SHARE = 0.7;
	private static final float DAMAGE = 0.90F;
	private static final float FINALE_DAMAGE = 2.60F;
	private static final int HIT_CD = 6;
	private static final int PASSES_MIN = 2;
	private static final int PASSES_RND = 3;
	private static final int REST_MIN = 8;
	private static final int REST_RND = 9;
	private static final int LAUNCH_PER_TICK = 2;
	private static final int DIVE_MAX_TICKS = 30; // dive timeout
	private static final int LOOP_MIN_TICKS = 3;
	private static final int LOOP_MAX_TICKS = 34;
	private static final int FINALE_PER_TICK = 2;
	private static final int FINALE_MIN_AGE = 10;

	/**
	 * Keyed by owner UUID, so each player has at most one swarm. Swarms leave the map only through
	 * the tick iterator, onLoggedOut or onServerStopped.
	 */
	private static final Map<UUID, Swarm> ACTIVE = new HashMap<>();
	private static int nextId = 1;

	private static final double AVOID_BASE = 1.2;
	private static final double AVOID_TICKS = 2.5;
	private static final double SKIN = 0.08;

	public static final class Mot {
		public Vec3 pos;
		public Vec3 vel;
		public double speed;
		public int state = ORBIT;
		public int stateAge;
		public boolean armed; // set once the shard has been heading at its aim; a pass only ends after that

		public Mot(Vec3 pos, Vec3 vel) {
			this.pos = pos;
			this.vel = vel;
			this.speed = vel.length();
		}
	}

	private static final class Shard {
		final int idx;
		final Mot m;
		int target = -1; // -1 = no target
		int passes; // DIVE crossings left before returning to the orbit
		int rest; // ORBIT ticks until the next launch is allowed
		int seed; // this launch's aim-point code
		Vec3 prev;
		// entity id -> tick of this shard's last hit on it
		final Map<Integer, Integer> hits = new HashMap<>();
		boolean gone;

		Shard(int idx, Mot m) {
			this.idx = idx;
			this.m = m;
			this.prev = m.pos;
		}
	}

	private static final class Swarm {
		int id;
		/**
		 * Starts at -1 so the first tick() sees age 0.
		 */
		int age = -1;
		int focus = -1; // the crosshair target at the last refresh
		int lastSound;
		ServerLevel level;
		UUID owner;
		Vec3 center;
		Vec3 lastCenter;
		boolean finale;
		boolean gathering;
		int finaleTarget = -1;
		int finaleNext;
		Vec3 finalePoint;
		final List<Shard> shards = new ArrayList<>();
		final List<LivingEntity> cands = new ArrayList<>();
		final Random rnd = new Random();
	}

	// ENTRY
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive())
			return;
		if (player.level().isClientSide())
			return;
		Swarm sw = ACTIVE.get(player.getUUID());
		if (sw != null) {
			// The finale can start only 10 ticks after the shards exist (FORM + 15 = 24, CRUSH =
			// 14), and never while gathering.
			if (!sw.finale && !sw.gathering && sw.age >= FORM + 15)
				startFinale(player, sw);
			return;
		}
		if (!SkillUse.allow(player, CHARACTER, SLOT))
			return;
		ServerLevel level = (ServerLevel) player.level();
		sw = new Swarm();
		sw.id = nextId++;
		// Wrapping at 4000 keeps ids inside the 12 bits that code() keeps (max 4095).
		if (nextId > 4000)
			nextId = 1;
		sw.level = level;
		sw.owner = player.getUUID();
		sw.center = sw.lastCenter = center(player);
		sw.rnd.setSeed(sw.id * 7349L + level.getGameTime());
		ACTIVE.put(player.getUUID(), sw);

		SkillFx.play(level, (byte) -39, player.position(), Vec3.ZERO, sw.id, player.getId());
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.1F, 1.25F);
	}

	public static boolean active(Player player) {
		return ACTIVE.containsKey(player.getUUID());
	}

	public static boolean busy(Player player) {
		Swarm sw = ACTIVE.get(player.getUUID());
		// Busy until age 18, which is four ticks after the crush.
		return sw != null && sw.age < 18;
	}

	// STEERING

	// orbit offset of shard idx at time t: six slots per ring, with a slight radial pulse and vertical bob,
	// rotated by the ring's tilts around X and then Z
	public static Vec3 orbitPoint(int idx, float t) {
		// Ring is idx % 3 and slot is idx / 3. With COUNT = 18 each ring gets slots 0..5; a larger
		// COUNT would make slots overlap.
		int ring = idx % 3;
		int k = idx / 3;
		int per = 6;
		// The radius pulses by ±8%, e.g. the inner ring spans 1.33..1.57 blocks.
		float r = RING_R[ring] * (1.0F + 0.08F * Mth.sin(t * 0.05F + idx * 1.7F));
		float ang = Mth.TWO_PI * k / per + ring * 0.6F + RING_W[ring] * t;
		double x = Mth.cos(ang) * r;
		double z = Mth.sin(ang) * r;
		double y = 0.14 * Mth.sin(t * 0.09F + idx * 2.3F);
		double cx = Mth.cos(RING_TX[ring]);
		double sx = Mth.sin(RING_TX[ring]);
		double y1 = y * cx - z * sx;
		double z1 = y * sx + z * cx;
		double cz = Mth.cos(RING_TZ[ring]);
		double sz = Mth.sin(RING_TZ[ring]);
		double x2 = x * cz - y1 * sz;
		double y2 = x * sz + y1 * cz;
		return new Vec3(x2, y2, z1);
	}

	public static void stepOrbit(Level level, Mot m, int idx, Vec3 center, Vec3 centerVel, float t) {
		Vec3 off = orbitPoint(idx, t);
		Vec3 goal = center.add(off);
		// The probe reaches 0.30 past the slot. If it hits a block, the goal is pulled 0.35 back
		// from the hit so shards don't hug the wall.
		BlockHitResult gh = clip(level, center, goal.add(off.normalize().scale(0.30)));
		if (gh.getType() == HitResult.Type.BLOCK)
			goal = gh.getLocation().subtract(off.normalize().scale(0.35));
		// Feed-forward: the slot's own motion per tick plus the owner's motion, so the spring term
		// only corrects the error.
		Vec3 goalVel = off.subtract(orbitPoint(idx, t - 1)).add(centerVel);
		Vec3 want = goalVel.add(goal.subtract(m.pos).scale(ORBIT_K));
		// The cap grows with the owner's speed so a moving owner doesn't leave the ring behind.
		double max = ORBIT_MAXV + centerVel.length();
		if (want.lengthSqr() > max * max)
			want = want.normalize().scale(max);
		m.vel = avoid(level, m.pos, m.vel.lerp(want, ORBIT_SMOOTH), Double.MAX_VALUE);
		move(level, m);
		m.speed = m.vel.length();
		m.stateAge++;
	}

	/**
	 * Turn-rate-limited steering: rotates the heading toward {@code aim} by a bounded angle per tick while the
	 * speed eases toward {@code vTarget}. With {@code throughAim} the obstacle look-ahead is limited to the
	 * distance to the aim while the shard is unarmed or still approaching it.
	 */
	public static void stepSteer(Level level, Mot m, Vec3 aim, double vTarget, double acc, double lat, boolean throughAim) {
		Vec3 dir = m.vel.lengthSqr() > 1e-6 ? m.vel.normalize()
				: aim.subtract(m.pos).normalize();
		Vec3 to = aim.subtract(m.pos);
		if (to.lengthSqr() > 1e-6) {
			Vec3 want = to.normalize();
			double dot = Mth.clamp(dir.dot(want), -1.0, 1.0);
			double ang = Math.acos(dot);
			// rotate toward `want` by at most `turn`; near 180deg the rotation plane is picked explicitly
			double turn = Math.min(0.6, lat / Math.max(0.1, m.speed));
			if (ang <= turn)
				dir = want;
			else if (ang > 1e-4) {
				double s = Math.sin(ang);
				// Near 180° the sine is about 0 and the blend below would divide by it. Rotating
				// toward a perpendicular side vector as if it were 90° away avoids that.
				if (s < 1e-3) {
					Vec3 side = dir.cross(new Vec3(0, 1, 0));
					if (side.lengthSqr() < 1e-4)
						side = new Vec3(1, 0, 0);
					want = side.normalize();
					ang = (float) (Math.PI / 2);
					s = 1;
				}
				// Spherical interpolation from dir toward want by exactly `turn` radians.
				dir = dir.scale(Math.sin(ang - turn) / s).add(want.scale(Math.sin(turn) / s)).normalize();
			}
		}
		// Speed closes the fraction `acc` of its gap to vTarget each tick.
		m.speed += (vTarget - m.speed) * acc;
		// While unarmed or still closing in, the look-ahead stops 0.2 short of the aim (at least
		// 0.6). Otherwise walls behind the target would deflect the shard before it reaches the
		// aim.
		double limit = (throughAim && !m.armed) || (throughAim && aim.subtract(m.pos).dot(m.vel) > 0)
				? Math.max(0.6, to.length() - 0.2)
				: Double.MAX_VALUE;
		m.vel = avoid(level, m.pos, dir.scale(m.speed), limit);
		move(level, m);
		m.speed = m.vel.length();
		m.stateAge++;
	}

	public static Vec3 avoid(Level level, Vec3 pos, Vec3 vel, double limit) {
		double sp = vel.length();
		// Inside a collision shape every clip would hit at once, so the velocity is left alone to
		// let the shard leave.
		if (sp < 1e-4 || inside(level, pos))
			return vel;
		Vec3 dir = vel.scale(1 / sp);
		// Look-ahead grows with speed, e.g. 1.2 + 2.3 × 2.5 = 6.95 blocks for a dive.
		double look = Math.min(limit, AVOID_BASE + sp * AVOID_TICKS);
		BlockHitResult h = clip(level, pos, pos.add(dir.scale(look)));
		if (h.getType() != HitResult.Type.BLOCK)
			return vel;
		Vec3 n = Vec3.atLowerCornerOf(h.getDirection().getNormal());
		double into = dir.dot(n);
		// Moving parallel to or away from the face needs no avoidance.
		if (into >= 0)
			return vel;
		// close is 0 at the far end of the look-ahead and 1 at the shard.
		double close = 1 - h.getLocation().distanceTo(pos) / look;
		Vec3 slide = dir.subtract(n.scale(into));
		if (slide.lengthSqr() < 1e-4)
			slide = Math.abs(n.y) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		Vec3 want = slide.normalize().add(n.scale(0.35 + 0.6 * close)).normalize();
		// The blend factor reaches 1 once close ≥ 0.68. Only the direction changes; the speed is
		// kept.
		double k = Mth.clamp(0.25 + 1.1 * close, 0.0, 1.0);
		return dir.lerp(want, k).normalize().scale(sp);
	}

	public static void move(Level level, Mot m) {
		Vec3 to = m.pos.add(m.vel);
		// A shard inside a block moves freely, so it can get out rather than stay pinned.
		if (inside(level, m.pos)) {
			m.pos = to;
			return;
		}
		// Up to three slides cover a corner with three faces. If the third clip still hits, the
		// rest of the motion this tick is dropped.
		for (int i = 0; i < 3; i++) {
			BlockHitResult h = clip(level, m.pos, to);
			if (h.getType() != HitResult.Type.BLOCK) {
				m.pos = to;
				return;
			}
			Vec3 n = Vec3.atLowerCornerOf(h.getDirection().getNormal());
			// SKIN lifts the shard off the face so the next clip doesn't start on the surface.
			Vec3 at = h.getLocation().add(n.scale(SKIN));
			Vec3 rest = to.subtract(h.getLocation());
			rest = rest.subtract(n.scale(rest.dot(n)));
			double vn = m.vel.dot(n);
			// Only the inward velocity component is removed, so the shard keeps sliding along the
			// face.
			if (vn < 0)
				m.vel = m.vel.subtract(n.scale(vn));
			m.pos = at;
			to = at.add(rest);
		}
	}

	private static BlockHitResult clip(Level level, Vec3 from, Vec3 to) {
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				CollisionContext.empty()));
	}

	private static boolean inside(Level level, Vec3 p) {
		BlockPos bp = BlockPos.containing(p);
		// Uses the real collision boxes, so a point above a slab's half counts as outside.
		VoxelShape sh = level.getBlockState(bp).getCollisionShape(level, bp);
		if (sh.isEmpty())
			return false;
		for (AABB bb : sh.toAabbs()) {
			if (bb.move(bp).contains(p))
				return true;
		}
		return false;
	}

	/**
	 * A shard arms once it is flying clearly toward {@code aim}; after that, the aim counts as passed as soon as
	 * the shard is moving away from it.
	 */
	public static boolean passed(Mot m, Vec3 aim) {
		Vec3 to = aim.subtract(m.pos);
		double d = to.dot(m.vel);
		if (!m.armed) {
			// Arms once the heading is within about 46° of the aim (cos > 0.7). An unarmed shard
			// never counts as passed.
			if (m.speed > 0.001 && d > 0.7 * to.length() * m.speed)
				m.armed = true;
			return false;
		}
		return d < 0;
	}

	/**
	 * A point inside the target's bounding box, derived by hashing {@code seed} and the shard index.
	 */
	public static Vec3 aimPoint(Entity t, int seed, int idx) {
		AABB bb = t.getBoundingBox();
		// Only the low 24 bits of the mixed hash are used, as three 8-bit fractions.
		long h = seed * 0x9E3779B97F4A7C15L + idx * 0xC3A5C85C97CB3127L;
		h ^= h >>> 29;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 32;
		double u = ((h & 0xFF) / 255.0) - 0.5;
		double v = (((h >>> 8) & 0xFF) / 255.0) - 0.5;
		double w = ((h >>> 16) & 0xFF) / 255.0;
		// The aim spans the middle half of the box horizontally (0.25..0.75) and 25%..80% of its
		// height.
		return new Vec3(
				bb.minX + bb.getXsize() * (0.5 + u * 0.5),
				bb.minY + bb.getYsize() * (0.25 + 0.55 * w),
				bb.minZ + bb.getZsize() * (0.5 + v * 0.5));
	}

	public static int code(int swarm, int idx, int state, int seed) {
		// Layout: 12 bits swarm, 5 bits idx (18 shards fit), 3 bits state, 4 bits seed. E.g. swarm
		// 5, idx 3, DIVE, seed 9 gives 20480 | 384 | 16 | 9 = 20889.
		return ((swarm & 0xFFF) << 12) | ((idx & 31) << 7) | ((state & 7) << 4) | (seed & 0xF);
	}

	/**
	 * Initial burst velocity of a shard, reproducible from the swarm id and shard index alone.
	 */
	public static Vec3 burstVel(int swarm, int idx) {
		// Depends only on the swarm id and the index, not on sw.rnd, so it gives the same result
		// wherever it is recomputed.
		Random r = new Random(swarm * 131L + idx * 977L);
		double ang = idx * 2.39996 + r.nextDouble() * 0.3;
		double sp = 0.45 + r.nextDouble() * 0.35;
		return new Vec3(Math.cos(ang) * sp, 0.15 + r.nextDouble() * 0.45, Math.sin(ang) * sp);
	}

	// TICK

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (ACTIVE.isEmpty())
			return;
		Iterator<Swarm> it = ACTIVE.values().iterator();
		while (it.hasNext()) {
			// tick() returns true when the swarm has finished; removal goes through the iterator
			// to avoid concurrent modification.
			if (tick(it.next()))
				it.remove();
		}
	}

	private static boolean tick(Swarm sw) {
		ServerLevel level = sw.level;
		sw.age++;

		Player owner = level.getPlayerByUUID(sw.owner);
		// Losing the owner, a level change or a character switch ends the swarm at once.
		if (owner == null || !owner.isAlive() || owner.level() != level
				|| !CHARACTER.equals(SkillUse.character(owner))) {
			end(sw, 0);
			return true;
		}

		sw.lastCenter = sw.center;
		sw.center = center(owner);

		if (sw.age < CRUSH) {
			if (sw.age % 3 == 0 && sw.age <= FORM)
				level.playSound(null, owner.getX(), owner.getY() + 1.4, owner.getZ(),
						SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F,
						0.9F + 0.8F * sw.age / FORM);
			return false;
		}
		if (sw.age == CRUSH) {
			crush(sw, owner);
			return false;
		}

		int t = sw.age - CRUSH;
		if (t >= DURATION) {
			end(sw, 0);
			return true;
		}

		// From t = 184 every shard is forced back into the orbit, and launch() is no longer
		// called.
		if (!sw.gathering && !sw.finale && t >= DURATION - GATHER) {
			sw.gathering = true;
			for (Shard s : sw.shards) {
				if (s.m.state != ORBIT)
					setState(sw, s, ORBIT, -1);
			}
		}

		// Candidates refresh at t = 1, 5, 9, …; they stay empty until then, so nothing launches at
		// t = 0.
		if (t % 4 == 1)
			refreshTargets(sw, owner);

		Vec3 cVel = sw.center.subtract(sw.lastCenter);
		if (sw.finale)
			tickFinale(sw, owner);
		else if (!sw.gathering)
			launch(sw, owner);

		boolean any = false;
		for (Shard s : sw.shards) {
			if (s.gone)
				continue;
			any = true;
			// prev is taken before moving so damage() sweeps exactly this tick's path.
			s.prev = s.m.pos;
			move(sw, s, owner, cVel, t);
			damage(sw, s, owner);
		}
		// The finale ends only when every shard has gone through OUT.
		if (sw.finale && !any) {
			end(sw, 1);
			return true;
		}
		return false;
	}

	private static void crush(Swarm sw, Player owner) {
		ServerLevel level = sw.level;
		Vec3 palm = PrismVolleyProcedure.palm(owner).add(0, 0.18, 0);
		for (int i = 0; i < COUNT; i++) {
			Shard s = new Shard(i, new Mot(palm, burstVel(sw.id, i)));
			// orbit ticks before the first launch
			s.rest = 10 + sw.rnd.nextInt(12);
			s.seed = sw.rnd.nextInt(16);
			sw.shards.add(s);
		}
		SkillFx.play(level, (byte) -40, palm, Vec3.ZERO, sw.id, owner.getId());
		level.playSound(null, palm.x, palm.y, palm.z, SoundEvents.GLASS_BREAK,
				SoundSource.PLAYERS, 1.3F, 1.35F);
		level.playSound(null, palm.x, palm.y, palm.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
				SoundSource.PLAYERS, 1.6F, 0.85F);
		level.playSound(null, palm.x, palm.y, palm.z,
				SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.7F, 1.6F);
	}

	private static void move(Swarm sw, Shard s, Player owner, Vec3 cVel, int t) {
		Mot m = s.m;
		switch (m.state) {
			case ORBIT -> {
				stepOrbit(sw.level, m, s.idx, sw.center, cVel, t + 1);
				if (s.rest > 0)
					s.rest--;
			}
			case DIVE, LOOP -> {
				LivingEntity tg = target(sw, owner, s.target);
				// target lost or shard beyond the leash: switch to another target, or return to the orbit
				if (tg == null || m.pos.distanceToSqr(sw.center) > LEASH * LEASH) {
					LivingEntity alt = pick(sw, owner, s);
					// A shard beyond the leash returns to the orbit even when another target
					// exists.
					if (alt == null || !(m.pos.distanceToSqr(sw.center) < LEASH * LEASH)) {
						toOrbit(sw, s);
						stepOrbit(sw.level, m, s.idx, sw.center, cVel, t + 1);
						return;
					}
					s.target = alt.getId();
					s.seed = sw.rnd.nextInt(16);
					setState(sw, s, LOOP, s.target);
					tg = alt;
				}
				if (m.state == DIVE) {
					Vec3 aim = aimPoint(tg, s.seed, s.idx);
					stepSteer(sw.level, m, aim, DIVE_V, DIVE_ACC, DIVE_LAT, true);
					// a pass ends when the shard has flown past its aim point or the dive timed out
					if (passed(m, aim) || m.stateAge > DIVE_MAX_TICKS) {
						s.passes--;
						// When the passes run out, the focus may give the shard two more passes
						// instead of sending it back to the orbit.
						if (s.passes <= 0 && !pullToFocus(sw, s)) {
							toOrbit(sw, s);
							return;
						}
						setState(sw, s, LOOP, s.target);
					}
				} else {
					// turn back toward the target slowly until facing it, then dive again
					Vec3 c = tg.getBoundingBox().getCenter();
					stepSteer(sw.level, m, c, LOOP_V, LOOP_ACC, LOOP_LAT, false);
					Vec3 to = c.subtract(m.pos);
					double dist = to.length();
					// Dives again when facing within about 35° of the target (cos > 0.82) and more
					// than 1.5 blocks away, or after LOOP_MAX_TICKS regardless.
					boolean facing = dist > 1.5 && m.vel.lengthSqr() > 1e-6
							&& to.scale(1 / dist).dot(m.vel.normalize()) > 0.82;
					if ((m.stateAge >= LOOP_MIN_TICKS && facing) || m.stateAge > LOOP_MAX_TICKS) {
						retargetToFocus(sw, owner, s);
						s.seed = sw.rnd.nextInt(16);
						setState(sw, s, DIVE, s.target);
						whoosh(sw, m.pos);
					}
				}
			}
			case FINALE -> {
				LivingEntity tg = s.target >= 0 ? target(sw, owner, s.target) : null;
				Vec3 aim = tg != null ? aimPoint(tg, s.seed, s.idx) : sw.finalePoint;
				stepSteer(sw.level, m, aim, FINALE_V, FINALE_ACC, FINALE_LAT, true);
				if (passed(m, aim) || m.stateAge > 40)
					setState(sw, s, OUT, s.target);
			}
			case OUT -> {
				// OUT coasts on its last velocity, with collision, for OUT_TICKS ticks before the
				// shard vanishes.
				move(sw.level, m);
				m.stateAge++;
				if (m.stateAge >= OUT_TICKS)
					s.gone = true;
			}
		}
	}

	// launches up to LAUNCH_PER_TICK resting orbit shards per tick at picked targets
	private static void launch(Swarm sw, Player owner) {
		if (sw.cands.isEmpty())
			return;
		int launched = 0;
		for (Shard s : sw.shards) {
			if (launched >= LAUNCH_PER_TICK)
				break;
			if (s.gone || s.m.state != ORBIT || s.rest > 0)
				continue;
			LivingEntity tg = pick(sw, owner, s);
			if (tg == null)
				return;
			s.target = tg.getId();
			s.passes = PASSES_MIN + sw.rnd.nextInt(PASSES_RND);
			s.seed = sw.rnd.nextInt(16);
			setState(sw, s, DIVE, s.target);
			whoosh(sw, s.m.pos);
			launched++;
		}
	}

	private static LivingEntity pick(Swarm sw, Player owner, Shard self) {
		if (sw.cands.isEmpty())
			return null;
		LivingEntity focus = sw.focus >= 0 ? target(sw, owner, sw.focus) : null;
		// the focus gets the shard if it is the only candidate or holds less than FOCUS_SHARE of the busy shards;
		// otherwise the least-claimed, nearest other candidate is chosen
		boolean others = false;
		for (LivingEntity e : sw.cands) {
			if (focus != null && e.getId() == focus.getId())
				continue;
			if (target(sw, owner, e.getId()) != null)
				others = true;
		}
		// The focus wins when it is the only candidate or holds under 70% of the other busy
		// shards. With no busy shards the share is 0, so the first launch always goes to the
		// focus.
		if (focus != null && (!others || focusShare(sw, self) < FOCUS_SHARE))
			return focus;
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity e : sw.cands) {
			if (focus != null && e.getId() == focus.getId() || target(sw, owner, e.getId()) == null)
				continue;
			int n = 0;
			for (Shard s : sw.shards) {
				if (s != self && !s.gone && s.m.state != ORBIT && s.target == e.getId())
					n++;
			}
			// Each shard already on a candidate counts as 6 extra blocks. E.g. one claimer at 4
			// blocks scores 10..12, while an unclaimed one at 8 blocks scores 8..10.
			double score = n * 6.0 + e.position().distanceTo(sw.center) + sw.rnd.nextDouble() * 2.0;
			if (score < bestScore) {
				bestScore = score;
				best = e;
			}
		}
		return best != null ? best : focus;
	}

	/** Share of the other non-orbiting shards currently aimed at the focus. */
	private static double focusShare(Swarm sw, Shard self) {
		int f = 0;
		int all = 0;
		for (Shard s : sw.shards) {
			if (s == self || s.gone || s.m.state == ORBIT)
				continue;
			all++;
			if (s.target == sw.focus)
				f++;
		}
		return all == 0 ? 0 : (double) f / all;
	}

	/**
	 * Before the next dive, switches the shard to the current focus if that target is still valid and not
	 * already over its share.
	 */
	private static void retargetToFocus(Swarm sw, Player owner, Shard s) {
		if (sw.focus < 0 || s.target == sw.focus || focusShare(sw, s) >= FOCUS_SHARE)
			return;
		if (target(sw, owner, sw.focus) != null)
			s.target = sw.focus;
	}

	/**
	 * When a shard has used up its passes, sends it on to the focus instead of back to the orbit, unless the
	 * focus already has its share.
	 */
	private static boolean pullToFocus(Swarm sw, Shard s) {
		if (sw.focus < 0 || s.target == sw.focus || focusShare(sw, s) >= FOCUS_SHARE)
			return false;
		s.target = sw.focus;
		s.passes = 2;
		return true;
	}

	private static void toOrbit(Swarm sw, Shard s) {
		s.rest = REST_MIN + sw.rnd.nextInt(REST_RND);
		s.target = -1;
		setState(sw, s, ORBIT, -1);
	}

	private static void setState(Swarm sw, Shard s, int state, int target) {
		s.m.state = state;
		s.m.stateAge = 0;
		s.m.armed = false;
		SkillFx.play(sw.level, (byte) -41, s.m.pos, s.m.vel,
				code(sw.id, s.idx, state, s.seed), target);
	}

	private static void damage(Swarm sw, Shard s, Player owner) {
		Mot m = s.m;
		// A shard that didn't move has no path to sweep.
		if (m.pos.distanceToSqr(s.prev) < 1e-6)
			return;
		final int now = sw.age;
		// A coarse box for the entity query; the exact segment test against each padded box
		// follows.
		AABB sweep = new AABB(s.prev, m.pos).inflate(0.35);
		for (LivingEntity e : sw.level.getEntitiesOfClass(LivingEntity.class, sweep,
				cand -> valid(owner, cand))) {
			AABB bb = e.getBoundingBox().inflate(0.2);
			if (!bb.contains(s.prev) && !bb.contains(m.pos) && bb.clip(s.prev, m.pos).isEmpty())
				continue;
			Integer last = s.hits.get(e.getId());
			boolean fin = m.state == FINALE || m.state == OUT;
			// Outside the finale, a shard hits the same entity at most every HIT_CD ticks. In
			// FINALE/OUT any earlier hit blocks it, so each finale shard strikes an entity once.
			if (last != null && (fin || now - last < HIT_CD))
				continue;
			s.hits.put(e.getId(), now);
			e.invulnerableTime = 0; // clear invulnerability frames so every hit lands
			e.hurt(sw.level.damageSources().thrown(owner, owner), fin ? FINALE_DAMAGE : DAMAGE);
			Vec3 push = m.vel.lengthSqr() > 1e-6 ? m.vel.normalize().scale(fin ? 0.18 : 0.035) : Vec3.ZERO;
			// Knockback is horizontal and scaled by 1 − resistance, so full resistance cancels it.
			double res = 1 - Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
			e.setDeltaMovement(e.getDeltaMovement().add(push.x * res, 0, push.z * res));
			e.hurtMarked = true;
			Vec3 at = bb.clip(s.prev, m.pos).orElse(e.getBoundingBox().getCenter());
			SkillFx.play(sw.level, (byte) -42, at, m.vel, fin ? 1 : 0, sw.id);
			// at most one hit sound per tick
			if (now != sw.lastSound) {
				sw.lastSound = now;
				sw.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_HIT,
						SoundSource.PLAYERS, fin ? 1.0F : 0.55F, 1.3F + sw.rnd.nextFloat() * 0.6F);
				if (fin)
					sw.level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK,
							SoundSource.PLAYERS, 0.6F, 1.6F + sw.rnd.nextFloat() * 0.3F);
			}
		}
	}

	private static void whoosh(Swarm sw, Vec3 at) {
		// Only about one call in three makes a sound.
		if (sw.rnd.nextInt(3) != 0)
			return;
		sw.level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THROW.value(),
				SoundSource.PLAYERS, 0.3F, 1.5F + sw.rnd.nextFloat() * 0.5F);
	}

	// candidates: valid enemies within RANGE of the center that the owner can see, plus the crosshair target
	private static void refreshTargets(Swarm sw, Player owner) {
		sw.cands.clear();
		Vec3 eye = owner.getEyePosition();
		for (LivingEntity e : sw.level.getEntitiesOfClass(LivingEntity.class,
				new AABB(sw.center, sw.center).inflate(RANGE), cand -> valid(owner, cand))) {
			// The box query reaches the corners, about 17.3 blocks away, so the sphere test trims
			// to RANGE.
			if (e.position().distanceToSqr(sw.center) > RANGE * RANGE)
				continue;
			if (!visible(sw.level, owner, eye, e))
				continue;
			sw.cands.add(e);
		}
		LivingEntity f = crosshair(owner);
		sw.focus = f != null ? f.getId() : -1;
		// The crosshair target joins even when it is beyond RANGE or hidden, up to FOCUS_RANGE.
		if (f != null && !sw.cands.contains(f))
			sw.cands.add(f);
	}

	// the nearest valid entity along the look ray (with slightly grown boxes), not behind a block
	private static LivingEntity crosshair(Player owner) {
		Level level = owner.level();
		Vec3 eye = owner.getEyePosition();
		Vec3 end = eye.add(owner.getLookAngle().scale(FOCUS_RANGE));
		BlockHitResult bh = level.clip(new ClipContext(eye, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
		// Starting from the block hit distance means entities behind that block lose.
		double best = bh.getType() == HitResult.Type.BLOCK
				? bh.getLocation().distanceToSqr(eye) : Double.MAX_VALUE;
		LivingEntity target = null;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(eye, end).inflate(1.5), cand -> valid(owner, cand))) {
			AABB bb = e.getBoundingBox().inflate(FOCUS_PAD);
			// An eye inside the padded box counts as distance 0.
			Vec3 p = bb.contains(eye) ? eye : bb.clip(eye, end).orElse(null);
			if (p != null && p.distanceToSqr(eye) < best) {
				best = p.distanceToSqr(eye);
				target = e;
			}
		}
		return target;
	}

	private static boolean visible(Level level, Player owner, Vec3 eye, LivingEntity e) {
		Vec3 c = e.getBoundingBox().getCenter();
		return level.clip(new ClipContext(eye, c,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getType() != HitResult.Type.BLOCK;
	}

	private static LivingEntity target(Swarm sw, Player owner, int id) {
		if (id < 0)
			return null;
		// Beyond the leash around the center a target counts as lost, as if dead.
		return sw.level.getEntity(id) instanceof LivingEntity e && valid(owner, e)
				&& e.position().distanceToSqr(sw.center) < LEASH * LEASH ? e : null;
	}

	// FINALE — every shard strikes the crosshair target, else the last focus, else the nearest candidate;
	// with no target at all, the block point along the look ray
	private static void startFinale(Player owner, Swarm sw) {
		sw.finale = true;
		LivingEntity f = crosshair(owner);
		if (f == null && sw.focus >= 0)
			f = target(sw, owner, sw.focus);
		if (f == null) {
			double best = Double.MAX_VALUE;
			for (LivingEntity e : sw.cands) {
				if (!e.isAlive())
					continue;
				double d = e.position().distanceToSqr(sw.center);
				if (d < best) {
					best = d;
					f = e;
				}
			}
		}
		sw.finaleTarget = f != null ? f.getId() : -1;
		Vec3 eye = owner.getEyePosition();
		if (f != null)
			sw.finalePoint = f.getBoundingBox().getCenter();
		else {
			BlockHitResult bh = sw.level.clip(new ClipContext(eye,
					eye.add(owner.getLookAngle().scale(24)),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
			// With nothing hit this is the end of the 24-block ray.
			sw.finalePoint = bh.getLocation();
		}
		SkillFx.play(sw.level, (byte) -43, sw.finalePoint, Vec3.ZERO, sw.id, sw.finaleTarget);
		sw.level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
				SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.PLAYERS, 1.0F, 1.4F);
		sw.level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 1.6F);
		// the shards nearest to the finale point go first
		sw.shards.sort((a, b) -> Double.compare(
				a.m.pos.distanceToSqr(sw.finalePoint), b.m.pos.distanceToSqr(sw.finalePoint)));
	}

	private static void tickFinale(Swarm sw, Player owner) {
		int n = 0;
		for (Shard s : sw.shards) {
			if (n >= FINALE_PER_TICK)
				break;
			if (s.gone || s.m.state == FINALE || s.m.state == OUT)
				continue;
			// aim at the finale target while it is still valid, otherwise at the finale point
			s.target = sw.finaleTarget >= 0 && target(sw, owner, sw.finaleTarget) != null
					? sw.finaleTarget : -1;
			s.seed = sw.rnd.nextInt(16);
			s.hits.clear(); // earlier hits don't block the finale strike
			setState(sw, s, FINALE, s.target);
			n++;
		}
		// FINALE_PER_TICK = 2 releases all 18 shards over 9 ticks.
		if (n > 0 && sw.age % 2 == 0)
			whoosh(sw, sw.center);
		if (sw.finaleTarget >= 0) {
			LivingEntity t = target(sw, owner, sw.finaleTarget);
			// The finale point follows the living target's center.
			if (t != null)
				sw.finalePoint = t.getBoundingBox().getCenter();
		}
	}

	// center of the orbit: a little above the middle of the owner's body
	public static Vec3 center(Entity owner) {
		return owner.position().add(0.0, owner.getBbHeight() * 0.55, 0.0);
	}

	private static void end(Swarm sw, int reason) {
		// end() only plays the closing effect. Callers remove the swarm from ACTIVE.
		Vec3 c = sw.center != null ? sw.center : Vec3.ZERO;
		SkillFx.play(sw.level, (byte) -44, c, Vec3.ZERO, sw.id, reason);
		// Reason 0 means cancelled or expired, reason 1 a finished finale. The break sound plays
		// only if shards were spawned.
		if (reason == 0 && sw.age >= CRUSH)
			sw.level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
					SoundSource.PLAYERS, 1.2F, 1.3F);
	}

	private static boolean valid(Player owner, LivingEntity e) {
		return e != owner && e.isAlive() && !e.isSpectator() && !owner.isAlliedTo(e)
				&& !(e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID()));
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		Swarm sw = ACTIVE.remove(event.getEntity().getUUID());
		if (sw != null)
			end(sw, 0);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Drops every swarm without end effects, so none keeps its level into a later server run.
		ACTIVE.clear();
	}
}
