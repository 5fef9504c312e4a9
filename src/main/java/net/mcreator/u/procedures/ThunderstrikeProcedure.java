package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Boltbinder's first skill: calls a bolt down from the sky onto the aimed entity or block. The
 * bolt's jagged path is fixed at cast time, carves the blocks it passes through while its leader
 * grows, and lands with visual-only vanilla lightning plus area damage, fire and knockback.
 * Other skills reuse the strike through {@link #strikeAt}.
 */
public class ThunderstrikeProcedure {

	public static final String CHARACTER = "BOLTBINDER";
	public static final String SLOT = "SKILL_1";

	/** Ticks before the first strike (normal / storm). */
	public static final int LEADER = 2;
	public static final int LEADER_STORM = 3;
	/** Ticks between consecutive strikes of one cast. */
	public static final int GAP = 10;
	/** Height the bolt starts from, kept within the bounds below. */
	public static final double CLOUD_Y = 196.0;
	/** Bounds on the bolt's height above the landing point. */
	public static final double MIN_H = 70.0;
	public static final double MAX_H = 170.0;
	/** Minimum height above the landing point for storm casts. */
	public static final double MIN_H_STORM = 85.0;
	public static final int COOLDOWN = 0;

	private static final double AIM_RANGE = 72.0;
	private static final double AIM_PAD = 0.5;
	private static final double CORE_R = 1.3;
	private static final double DMG_R = 3.2;
	private static final double CORE_R_STORM = 1.7;
	private static final double DMG_R_STORM = 4.2;
	private static final float DMG_MAX = 10.0F;
	private static final float DMG_MIN = 3.0F;
	private static final float DMG_MAX_STORM = 9.0F;
	private static final float DMG_MIN_STORM = 3.5F;
	/** Hardest block the corridor may break. */
	private static final float MAX_HARDNESS = 30.0F;
	/** Block-break budget per cast. */
	private static final int MAX_BREAK = 160;
	/** Radius around the landing point that is never carved. */
	private static final double END_KEEP = 0.4;
	/** Targets in water take +30% damage. */
	private static final float WET_MULT = 1.3F;
	/** Minimum fire ticks left on a hit target (normal / storm). */
	private static final int FIRE = 80;
	private static final int FIRE_STORM = 120;

	/** Wind-up ticks before the leader starts. */
	public static final int WIND = 5;
	/** Cast pose variants; the same one is not picked twice in a row. */
	private static final int[] VARIANTS = {11, 12, 13, 14, 15};
	private static final Map<UUID, Integer> LAST_VARIANT = new HashMap<>();

	public static final int DART = 4;

	/** Live channel casts in flight, advanced by the server tick. */
	private static final List<Cast> CASTS = new ArrayList<>();
	/** Owner → their cast started through {@link #togglePassive}. */
	private static final Map<UUID, Cast> ACTIVE = new HashMap<>();
	/** Cast id counter, wrapping after 900000. */
	private static int nextId = 1;

	static {
		// Registers the static handlers once the class is first loaded.
		NeoForge.EVENT_BUS.register(ThunderstrikeProcedure.class);
	}

	/** State of one cast. */
	private static final class Cast {
		int id;
		UUID owner;
		int targetId = -1;
		int age;
		int struck;
		boolean storm;
		int n;
		double topY;
		int broken;
		ServerLevel level;
		/** Live anchor point (entity position re-read each tick). */
		Vec3 point;
		/** Landing point at cast time; the paths are built from it. */
		Vec3 point0;
		/** Carve geometry is static from cast; only its anchor translates. */
		List<Vec3>[] paths;
		/** First index not yet inspected per path (monotone add-only carving → never re-walked). */
		int[] carved;
		float scale;
		/** Multiplies every bolt's damage. */
		float burst;
		/** Crater radius made after the last strike (0 = none). */
		double crater;
		/** Called at each strike. */
		Consumer<Vec3> onStrike;
		final Set<BlockPos> visited = new HashSet<>();
	}

	/** Starts a cast at the aimed entity or block, unless the player already has one running. */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive())
			return;
		if (player.level().isClientSide())
			return;
		if (ACTIVE.containsKey(player.getUUID()))
			return; // one cast per player
		if (!SkillUse.allow(player, CHARACTER, SLOT))
			return;

		ServerLevel level = (ServerLevel) player.level();
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getLookAngle().scale(AIM_RANGE));
		BlockHitResult bh = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
		// An entity counts only if its padded box is hit nearer than the first block, so aiming
		// never passes through walls.
		double best = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation().distanceToSqr(eye) : Double.MAX_VALUE;
		LivingEntity target = null;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1.5), e -> valid(player, e))) {
			AABB bb = e.getBoundingBox().inflate(AIM_PAD);
			// An eye already inside a padded box counts as distance 0.
			Vec3 p = bb.contains(eye) ? eye : bb.clip(eye, end).orElse(null);
			if (p != null && p.distanceToSqr(eye) < best) {
				best = p.distanceToSqr(eye);
				target = e;
			}
		}
		Vec3 point;
		if (target != null) {
			point = target.position();
		} else if (bh.getType() == HitResult.Type.BLOCK) {
			point = bh.getLocation();
		} else {
			return; // nothing aimed at
		}

		Cast c = cast(player, point, target, BoltCore.storm(player), false, 1, 1.0F, 0, null);
		// Delay the strike by the wind-up.
		c.age = -5;
		ACTIVE.put(player.getUUID(), c);
		// Pick a pose variant different from the last one.
		int last = LAST_VARIANT.getOrDefault(player.getUUID(), -1);
		// Draws from one fewer slot, then skips over the last index, so the result is 0–4 and
		// never equals last.
		int v = level.random.nextInt(VARIANTS.length - 1);
		if (v >= last && last >= 0)
			v++;
		if (v >= VARIANTS.length)
			v = 0;
		LAST_VARIANT.put(player.getUUID(), v);
		// The pose lasts until the first strike, longer for multi-bolt casts.
		int first = WIND + leader(c.storm);
		// A call pose's ticks carry the strike tick, plus 100 (GAP * 10) when a second bolt
		// follows: the client plays the strike at tick first, and again GAP ticks later.
		BoltCore.pose(player, VARIANTS[v], first + (c.n > 1 ? GAP * 10 : 0));
	}

	/**
	 * Starts a strike for other skills. {@code scale} sizes the bolt (clamped to 0.3–4),
	 * {@code dmgK} multiplies the damage (0 → no damage), {@code crater} is a radius made after the
	 * last strike (0 = none) and {@code onStrike} runs at each strike. Returns the age of the first
	 * strike.
	 */
	public static int strikeAt(Player owner, Vec3 point, LivingEntity target, boolean storm, boolean single, float scale, float dmgK, double crater, Consumer<Vec3> onStrike) {
		Cast c = cast(owner, point, target, storm, single, scale, dmgK, crater, onStrike);
		// strikeAt casts have no wind-up, so the first bolt lands at age 2, or 3 in a storm.
		return strikeAge(c.storm, 0);
	}

	private static Cast cast(Player player, Vec3 point, LivingEntity target, boolean storm, boolean single, float scale, float dmgK, double crater, Consumer<Vec3> onStrike) {
		ServerLevel level = (ServerLevel) player.level();
		Cast c = new Cast();
		// Ids, and with them the seeds, repeat after 900000 casts.
		c.id = nextId++;
		if (nextId > 900_000)
			nextId = 1;
		c.level = level;
		c.owner = player.getUUID();
		c.targetId = target != null ? target.getId() : -1;
		c.storm = storm;
		c.n = single ? 1 : bolts(storm);
		c.scale = Mth.clamp(scale, 0.3F, 4.0F);
		c.burst = dmgK;
		c.crater = crater;
		c.onStrike = onStrike;
		c.point = point;
		c.topY = topY(point, c.storm);
		// Rounded to float precision before the paths are built; carve() measures the anchor shift
		// from this rounded point.
		c.point0 = new Vec3((float) point.x, (float) point.y, (float) point.z);
		// Geometry is rolled ONCE here from a deterministic per-bolt seed;
		// the per-tick reveal may only slice the stored polyline.
		List<Vec3>[] paths = new List[c.n];
		for (int i = 0; i < c.n; i++)
			paths[i] = channel(c.point0, (float) c.topY, c.storm, RandomSource.create(seed(c.id, i)));
		c.paths = paths;
		c.carved = new int[c.n];

		CASTS.add(c);
		// Announce the cast to nearby clients (owner, target and packed variant).
		SkillFx.playNear(level, point, (byte) -55, point, new Vec3(player.getId(), c.targetId, code(c.storm, c.n == 1, c.scale)), (float) c.topY, c.id);
		return c;
	}

	/** Variant packing: bit0 storm, bit1 single, bits2+ scale×10. */
	public static int code(boolean storm, boolean single, float scale) {
		// The shift binds tighter than the OR. Storm with scale 1.0 gives 1 | 40 = 41; single with
		// scale 4.0 gives 2 | 160 = 162.
		return (storm ? 1 : 0) | (single ? 2 : 0) | Math.round(scale * 10.0F) << 2;
	}

	/** True while the player still holds an unexpired channel cast. */
	public static boolean active(Player player) {
		return ACTIVE.containsKey(player.getUUID());
	}

	public static int leader(boolean storm) {
		return storm ? LEADER_STORM : LEADER;
	}

	/** Absolute age at which bolt b lands. */
	public static int strikeAge(boolean storm, int b) {
		return leader(storm) + b * GAP;
	}

	public static int bolts(boolean storm) {
		return storm ? 2 : 1;
	}

	/** Top of the bolt: CLOUD_Y, kept between the minimum height and MAX_H above the point. */
	private static double topY(Vec3 point, boolean storm) {
		// With CLOUD_Y 196, y = 64 gives a top of 196, y = 150 is raised to 220 (70 above), and y
		// = -40 is capped at 130 (170 above).
		return point.y + Mth.clamp(CLOUD_Y - point.y, storm ? MIN_H_STORM : MIN_H, MAX_H);
	}

	/** Deterministic seed for one bolt's path. */
	public static int seed(int castId, int b) {
		// Large ids overflow int and wrap, but the result is still the same for the same cast id
		// and bolt.
		return castId * 92821 + 17 + b * 7919;
	}

	/**
	 * Builds a bolt's jagged path from a top point, offset sideways by a small random slant, down
	 * to the ground point.
	 */
	public static List<Vec3> channel(Vec3 ground, double topY, boolean storm, RandomSource r) {
		double h = Math.max(4.0, topY - ground.y);
		double slant = h * (storm ? 0.10 : 0.08);
		double a0 = r.nextDouble() * (float) (Math.PI * 2);
		double s0 = slant * (0.4 + 0.6 * r.nextDouble());
		Vec3 top = new Vec3(ground.x + Math.cos(a0) * s0, topY, ground.z + Math.sin(a0) * s0);
		// Seven levels double the segment count each time: 2 → 3 → 5 → … → 129 points.
		return displace(top, ground, r, 0.17, 7);
	}

	/** Midpoint displacement between a and b; the roughness shrinks each level. */
	public static List<Vec3> displace(Vec3 a, Vec3 b, RandomSource r, double rough, int levels) {
		List<Vec3> pts = new ArrayList<>();
		pts.add(a);
		pts.add(b);
		for (int l = 0; l < levels; l++) {
			List<Vec3> next = new ArrayList<>(pts.size() * 2);
			for (int i = 0; i < pts.size() - 1; i++) {
				Vec3 p = pts.get(i);
				Vec3 q = pts.get(i + 1);
				Vec3 d = q.subtract(p);
				double len = d.length();
				Vec3 dn = d.scale(1.0 / Math.max(1e-6, len));
				Vec3 v = new Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5);
				Vec3 perp = v.subtract(dn.scale(v.dot(dn)));
				// A random vector parallel to the segment leaves no perpendicular, so the x axis
				// is used instead.
				if (perp.lengthSqr() < 1.0e-8)
					perp = new Vec3(1.0, 0.0, 0.0);
				perp = perp.normalize();
				// The offset scales with segment length, so finer levels bend less on top of the
				// 0.6 decay of rough.
				double off = len * rough * (r.nextDouble() * 2 - 1);
				next.add(p);
				next.add(p.add(q).scale(0.5).add(perp.scale(off)));
			}
			next.add(pts.get(pts.size() - 1));
			pts = next;
			rough *= 0.6;
		}
		return pts;
	}

	/** Shifts a path point by {@code shift}: fully at the ground, not at all at the top. */
	public static Vec3 moved(Vec3 pt, double top, double groundY0, Vec3 shift) {
		// At top 196 and ground 64, a point at y 130 gets k = 0.5 and half the shift. Points below
		// the ground clamp to the full shift.
		double k = Mth.clamp((top - pt.y) / Math.max(0.001, top - groundY0), 0.0, 1.0);
		return pt.add(shift.scale(k));
	}

	/** Number of path points visible at progress t (0–1), at least 2. */
	public static int reveal(float t, int n) {
		// This eases the reveal so it runs faster near the end. At t = 0.5 with 129 points, 0.4125
		// × 128 rounds to 53, so 54 points show.
		float stepped = Mth.clamp(t * t * 0.35F + t * 0.65F, 0.0F, 1.0F);
		return Math.min(n, Math.max(2, Math.round(stepped * (n - 1)) + 1));
	}

	/** Ticks a bolt's leader takes to grow. */
	public static int leaderTicks(boolean storm, int b) {
		// Later bolts grow for 4 ticks, so a storm's second bolt starts its leader at age 9 and
		// lands at 13.
		return b == 0 ? leader(storm) : GAP - 6;
	}

	// ---------------- the per-tick machine ----------------

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (CASTS.isEmpty())
			return; // free while no cast is out
		for (Iterator<Cast> it = CASTS.iterator(); it.hasNext();) {
			Cast c = it.next();
			if (tick(c)) {
				it.remove();
				// Only the cast stored for togglePassive is removed; strikeAt casts by the same
				// owner never enter ACTIVE.
				if (ACTIVE.get(c.owner) == c)
					ACTIVE.remove(c.owner);
			}
		}
	}

	/** Advances one cast; returns true once it is finished or dropped. */
	private static boolean tick(Cast c) {
		ServerLevel level = c.level;
		c.age++;

		Player owner = level.getPlayerByUUID(c.owner);
		// The cast is dropped if the owner leaves, dies, changes dimension, or stops being
		// Boltbinder, or if the landing chunk unloads.
		if (owner == null || !owner.isAlive() || owner.level() != level || !"BOLTBINDER".equals(SkillUse.character(owner)) || !level.hasChunkAt(BlockPos.containing(c.point))) {
			SkillFx.play(level, (byte) -57, c.point, Vec3.ZERO, 0, c.id); // cancel the effect
			return true;
		}
		// Follow a live target.
		if (c.targetId >= 0 && level.getEntity(c.targetId) instanceof LivingEntity t && t.isAlive() && t.level() == level)
			c.point = t.position();

		// Carve each pending bolt's path as its leader grows.
		for (int i = c.struck; i < c.n; i++) {
			int strike = strikeAge(c.storm, i);
			int dur = leaderTicks(c.storm, i);
			// For bolt 0 of a normal cast, strike 2 and dur 2 make the leader start at age 0, so
			// at age 1 t = 0.5.
			float t = (float) (c.age - (strike - dur)) / dur; // 0=leader starts, 1=lands
			if (t > 0.0F)
				carve(c, owner, i, reveal(Math.min(1.0F, t), c.paths[i].size()));
		}

		// Strike when due.
		if (c.age >= strikeAge(c.storm, c.struck)) {
			carve(c, owner, c.struck, c.paths[c.struck].size()); // ensure the full corridor is cut
			strike(c, owner);
			c.struck++;
			if (c.struck >= c.n && c.crater > 0.0)
				BoltCore.crater(c.level, owner, c.point, c.crater);
			return c.struck >= c.n;
		}
		return false;
	}

	/** Lands one bolt: effect, visual-only lightning, then damage, fire and knockback. */
	private static void strike(Cast c, Player owner) {
		ServerLevel level = c.level;
		Vec3 at = c.point;
		SkillFx.playNear(level, at, (byte) -56, at, new Vec3(c.struck, 0, 0), (float) c.topY, c.id);

		// Visual-only vanilla bolts; larger scales get more of them.
		int shells = c.scale >= 2.4F ? 4 : c.scale >= 1.6F ? 3 : 1;
		for (int i = 0; i < shells; i++) {
			LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
			if (bolt == null)
				break;
			double ox = i == 0 ? 0.0 : (level.random.nextDouble() - 0.5) * 0.6 * c.scale;
			double oz = i == 0 ? 0.0 : (level.random.nextDouble() - 0.5) * 0.6 * c.scale;
			bolt.moveTo(at.x + ox, at.y, at.z + oz);
			bolt.setVisualOnly(true);
			level.addFreshEntity(bolt);
		}

		if (c.onStrike != null)
			c.onStrike.accept(at);
		// The lightning and onStrike have already run, so a zero dmgK still shows the strike.
		if (c.burst <= 0.0F)
			return; // effect only, no damage

		double rk = Math.sqrt(c.scale); // radius grows with the square root of scale
		double coreR = (c.storm ? CORE_R_STORM : CORE_R) * rk;
		double dmgR = (c.storm ? DMG_R_STORM : DMG_R) * rk;
		float max = (c.storm ? DMG_MAX_STORM : DMG_MAX) * c.burst;
		float min = (c.storm ? DMG_MIN_STORM : DMG_MIN) * c.burst;
		// Lightning damage credited to the owner.
		DamageSource src = new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.LIGHTNING_BOLT), owner);

		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(dmgR, 3.0 + dmgR * 0.3, dmgR), e -> valid(owner, e))) {
			double dy = e.getY() - at.y;
			// The query box is symmetric vertically; only 2 blocks below the landing point count.
			if (dy < -2.0 || dy > 3.0 + dmgR * 0.3)
				continue;
			double ox = e.getX() - at.x, oz = e.getZ() - at.z;
			double d = Math.sqrt(ox * ox + oz * oz);
			if (d > dmgR)
				continue;
			// Scale is clamped to at least 0.3, so dmgR stays above coreR and the divisor is
			// positive. Normal scale 1 at d = 2.25 gives k = 0.5 and 3 + 7 × 0.25 = 4.75 damage;
			// inside the core it deals the full 10.
			double k = 1.0 - Mth.clamp((d - coreR) / (dmgR - coreR), 0.0, 1.0);
			float dmg = (float) (min + (max - min) * k * k);
			if (e.isInWater())
				dmg *= WET_MULT;
			// Without this, a second bolt within the hurt cooldown would be ignored.
			e.invulnerableTime = 0; // let every strike hit
			if (e.hurt(src, dmg)) {
				e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), c.storm ? FIRE_STORM : FIRE));
				// Knock away from the landing point.
				Vec3 away = d < 0.3 ? Vec3.ZERO : new Vec3(ox / d, 0.0, oz / d);
				double res = 1.0 - Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
				double push = (0.15 + 0.30 * k) * res;
				// Horizontal speed is cut to 40% before the push; at k = 1 with no resistance the
				// push is 0.45 outward and 0.22 up.
				e.setDeltaMovement(e.getDeltaMovement().multiply(0.4, 1.0, 0.4).add(away.x * push, 0.22 * res * k, away.z * push));
				// Marks the velocity change to be sent to clients.
				e.hurtMarked = true;
			}
		}
	}

	/**
	 * Breaks blocks along one bolt's path up to {@code upTo} points, shifted to follow the live
	 * anchor.
	 */
	private static void carve(Cast c, Player owner, int b, int upTo) {
		List<Vec3> path = c.paths[b];
		Vec3 shift = c.point.subtract(c.point0);
		// Narrowed to float like the topY passed to channel(), so the path's top vertex gets k = 0
		// in moved() and stays unshifted.
		double top = (float) c.topY;
		Vec3 end = c.point;
		ServerLevel level = c.level;
		// Resume from the first vertex whose incident segments were not inspected by an earlier tick.
		for (int i = Math.max(0, c.carved[b]); i < upTo - 1 && c.broken < MAX_BREAK; i++) {
			Vec3 a = moved(path.get(i), top, c.point0.y, shift);
			Vec3 bb = moved(path.get(i + 1), top, c.point0.y, shift);
			double len = a.distanceTo(bb);
			int steps = Math.max(1, net.minecraft.util.Mth.ceil(len / 0.25));
			for (int k = 0; k <= steps; k++) {
				Vec3 p = a.lerp(bb, (double) k / steps);
				if (p.distanceToSqr(end) < END_KEEP * END_KEEP)
					continue; // leave the landing spot intact
				if (p.y < end.y + 0.05)
					continue; // never dig below the landing plane
				BlockPos bp = BlockPos.containing(p);
				// Each block position is tried at most once per cast, even if breaking it failed,
				// because add() short-circuits the breakBlock call.
				if (c.visited.add(bp) && breakBlock(level, owner, bp)) {
					// This exits only the sample loop; the outer condition on c.broken stops the
					// segment loop.
					if (++c.broken >= MAX_BREAK)
						break;
				}
			}
		}
		// Vertices inspected through {@code upTo-1}; the next due segment is (upTo-1 → upTo).
		c.carved[b] = Math.max(c.carved[b], upTo - 1);
	}

	/** Breaks a block unless it is unloaded, air, fluid, a block entity, too hard or protected. */
	private static boolean breakBlock(ServerLevel level, Player owner, BlockPos p) {
		if (!level.isLoaded(p))
			return false;
		BlockState s = level.getBlockState(p);
		if (s.isAir() || !s.getFluidState().isEmpty() || s.hasBlockEntity())
			return false;
		float hard = s.getDestroySpeed(level, p);
		// A negative hardness marks an unbreakable block.
		if (hard < 0 || hard > MAX_HARDNESS)
			return false;
		if (!level.mayInteract(owner, p))
			return false;
		// false: broken blocks drop no items.
		return level.destroyBlock(p, false, owner);
	}

	private static boolean valid(Player owner, LivingEntity e) {
		// The owner, allies and the owner's own pets are never hit or aimed at.
		return e != owner && e.isAlive() && !e.isSpectator() && !owner.isAlliedTo(e) && !(e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID()));
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Only the togglePassive cast is cancelled here; strikeAt casts end on the next tick when
		// the owner lookup returns null.
		Cast c = ACTIVE.remove(event.getEntity().getUUID());
		if (c != null) {
			SkillFx.play(c.level, (byte) -57, c.point, Vec3.ZERO, 0, c.id); // cancel the effect
			CASTS.remove(c);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The static state outlives the server in the same JVM, so queued casts are dropped here.
		CASTS.clear();
		ACTIVE.clear();
	}
}
