package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.u.flight.Flight;
import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * "Breaking News": a clap wind-up followed by a cone-shaped shockwave that drills through soft
 * blocks, peels exposed surfaces and throws entities away from the player.
 */
public class BreakingNewsProcedure {
	/**
	 * Both wind-up values count server ticks from the key press until the wave fires.
	 */
	public static final int WINDUP = 10; // wind-up ticks on the ground
	public static final int WINDUP_FLY = 8; // wind-up ticks while flying
	public static final double WAVE_SPEED = 2.4; // blocks per tick the wave front advances
	public static final double R0 = 0.9; // cone radius at the origin (blocks)
	public static final double TAN = 0.40; // cone spread: radius(d) = R0 + TAN*d
	private static final int RAYS = 170; // rays per wave (Fibonacci spiral over the cone)
	private static final double RAY_ENERGY = 7.0; // drilling budget per ray

	private static final float MAX_HARD = 6.0F; // hardest block the drill breaks
	private static final float PEEL_HARD = 3.0F; // hardest block the surface peel breaks
	private static final int DEBRIS_CAP = 90; // flying debris blocks per wave
	private static final int BREAK_CAP = 1_400; // broken blocks per wave

	private static final int BREACH_FX_PER_TICK = 10; // breach effects per wave per tick

	private static final float DAMAGE = 10.0F; // base damage, scaled by power and falloff
	private static final double PUSH = 2.2; // forward push along the wave
	private static final double SPREAD = 0.60; // sideways push away from the cone axis
	private static final double LIFT = 0.45; // upward lift

	/** The wave's range for the given power. */
	public static double range(double power) {
		// Range grows with power, from 24 blocks at power 1.0 to 30.4 blocks at the maximum power
		// of 1.8.
		return 16.0 + 8.0 * power;
	}

	/** The cone radius at depth d. */
	public static double radius(double d) {
		return R0 + TAN * d;
	}

	private static final class Ray {
		Vec3 start;
		Vec3 pos; // where the ray stopped last tick
		Vec3 dir;
		double energy = RAY_ENERGY;
		/**
		 * Starts well behind the origin, so a ray's first drilled block always qualifies for a
		 * breach effect.
		 */
		double lastBreach = -10.0;
		boolean alive = true;
	}

	private static final class Wave {
		ServerLevel level;
		UUID owner;
		Vec3 origin, dir;
		double power, range, d;
		final List<Ray> rays = new ArrayList<>();
		/**
		 * Entity ids already handled by this wave, so each entity is affected at most once per
		 * wave.
		 */
		final Set<Integer> hit = new HashSet<>();
		final Set<BlockPos> peeled = new HashSet<>();
		int debris, broken, breachFx, sprays;
		boolean thunder;
		final List<Vec3> liquidHoles = new ArrayList<>();
	}

	private static final class Clap {
		ServerLevel level;
		UUID owner;
		int age, windup;
		Vec3 lastPos;
		double speed;
	}

	private static final Map<UUID, Clap> CLAPS = new HashMap<>();
	private static final List<Wave> WAVES = new ArrayList<>();
	private static final Map<UUID, Long> LAST = new HashMap<>();
	/**
	 * Cooldown in game ticks, measured from the key press rather than from when the wave fires.
	 */
	private static final int LOCKOUT = 30;
	private static final double SPEED_FULL = 3.2;
	private static final double SPEED_GAIN = 0.8;

	static {
		// Registration runs once, when the class is first initialised.
		NeoForge.EVENT_BUS.register(BreakingNewsProcedure.class);
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.level().isClientSide() || player.isSpectator() || !player.isAlive())
			return;
		if (!SkillUse.allow(player, "REDOLANTMAN", "SKILL_3"))
			return;
		ServerLevel level = (ServerLevel) player.level();
		long now = level.getGameTime();
		Long last = LAST.get(player.getUUID());
		// && binds tighter than ||, so the cooldown check is one term of the or-chain.
		if (last != null && now >= last && now - last < LOCKOUT || CLAPS.containsKey(player.getUUID()) || DeadlineProcedure.busy(player)
				|| ObituaryProcedure.busy(player) || GroundPoundProcedure.busy(player))
			return;
		// The timestamp is stored before the clap exists, so a cancelled clap still uses up the
		// cooldown.
		LAST.put(player.getUUID(), now);
		// a held target is let go before the clap
		if (CollarProcedure.isHolding(player))
			CollarProcedure.releaseForPunch(player);
		Clap c = new Clap();
		c.level = level;
		c.owner = player.getUUID();
		c.lastPos = player.position();
		c.windup = Flight.isFlying(player) ? WINDUP_FLY : WINDUP;
		CLAPS.put(player.getUUID(), c);
		SkillFx.play(level, (byte) 119, player.getEyePosition(), player.getViewVector(1f), c.windup,
				player.getId());
		level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.9F, 0.5F);
		level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(),
				SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8F, 0.7F);
		level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.5F, 0.5F);
	}

	public static boolean busy(Player player) {
		return CLAPS.containsKey(player.getUUID());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (!CLAPS.isEmpty()) {
			Iterator<Clap> it = CLAPS.values().iterator();
			while (it.hasNext()) {
				Clap c = it.next();
				Player player = c.level.getPlayerByUUID(c.owner);
				// A clap whose owner is missing or dead is dropped without firing.
				if (player == null || !player.isAlive()) {
					it.remove();
					continue;
				}
				// smoothed movement speed during the wind-up scales the wave's power
				Vec3 pos = player.position();
				// Per-tick distance is capped at 8 and blended 60% toward the new value, which
				// smooths out a single teleport-sized jump.
				c.speed = Mth.lerp(0.6, c.speed, Math.min(8.0, pos.distanceTo(c.lastPos)));
				c.lastPos = pos;
				if (++c.age >= c.windup) {
					fire(c.level, player, c.speed);
					it.remove();
				}
			}
		}
		if (!WAVES.isEmpty()) {
			Iterator<Wave> it = WAVES.iterator();
			while (it.hasNext()) {
				if (tickWave(it.next()))
					it.remove();
			}
		}
	}

	/** Launches the wave from in front of the player's eyes; faster movement gives more power. */
	private static void fire(ServerLevel level, Player player, double speed) {
		// Power runs from 1.0 when standing to 1.8 at 3.2 blocks/tick or faster; for example, a
		// speed of 1.6 gives 1.4.
		double power = 1.0 + SPEED_GAIN * Mth.clamp(speed / SPEED_FULL, 0.0, 1.0);
		Vec3 look = player.getViewVector(1.0F).normalize();
		Vec3 origin = player.getEyePosition().add(look.scale(0.7)).subtract(0.0, 0.25, 0.0);
		Wave w = new Wave();
		w.level = level;
		w.owner = player.getUUID();
		w.origin = origin;
		w.dir = look;
		w.power = power;
		w.range = range(power);
		// Fibonacci spiral of rays around the look vector
		Vec3 helper = Math.abs(look.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
		Vec3 u = look.cross(helper).normalize();
		Vec3 v = look.cross(u).normalize();
		// Golden angle, about 2.4 rad.
		double golden = Math.PI * (3 - Math.sqrt(5));
		for (int i = 0; i < RAYS; i++) {
			double t = Math.sqrt((i + 0.5) / RAYS); // radial fraction; sqrt spreads rays evenly over the disc
			double angle = i * golden;
			Vec3 side = u.scale(Math.cos(angle) * t).add(v.scale(Math.sin(angle) * t));
			Ray r = new Ray();
			// Ray starts are spread over a disc of radius 0.54 (0.6 × R0) around the origin.
			r.start = origin.add(side.scale(R0 * 0.6));
			r.pos = r.start;
			// Tilting outward by TAN makes outer rays diverge roughly like the cone's radius.
			r.dir = look.add(side.scale(TAN)).normalize();
			w.rays.add(r);
		}
		WAVES.add(w);
		SkillFx.play(level, (byte) 120, origin, look, (float) power, player.getId());
		// underwater: open a cavity in front of the player
		if (LiquidDisplace.inLiquid(level, origin))
			LiquidDisplace.cavity(level, player, origin.add(look.scale(2.5)), look, 1.1 * power);
		float volume = (float) Math.min(2.0, 1.2 + 0.4 * power);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, volume, 1.5F);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, volume, 0.5F);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, volume, 0.45F);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.8F * volume, 0.6F);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.MACE_SMASH_AIR, SoundSource.PLAYERS, volume, 0.5F);
		// The return value is ignored here. With a range of at least 16 and steps of 2.4, the
		// first step can't finish the wave anyway.
		tickWave(w); // first step right away
	}

	// strength falls off linearly with depth, down to 45% at full range
	private static double falloff(Wave w, double d) {
		// Example: halfway through the range the strength is 0.725.
		return 1.0 - 0.55 * Mth.clamp(d / w.range, 0.0, 1.0);
	}

	/** Advances the wave one step. Returns true when it is finished or its owner is gone. */
	private static boolean tickWave(Wave w) {
		Player player = w.level.getPlayerByUUID(w.owner);
		// The wave ends if its owner can't be found in this level.
		if (player == null)
			return true;
		double prevD = w.d;
		// A 24-block wave takes 10 steps, and the last step is clamped to the range.
		double nextD = Math.min(w.range, w.d + WAVE_SPEED);
		w.d = nextD;
		// The breach-effect budget is per tick, shared by all rays.
		w.breachFx = 0;
		for (Ray r : w.rays)
			if (r.alive)
				march(w, player, r, nextD);
		entities(w, player, prevD, nextD);
		// The second thunder plays once, when the front passes 55% of the range.
		if (!w.thunder && nextD > w.range * 0.55) {
			w.thunder = true;
			Vec3 at = w.origin.add(w.dir.scale(nextD));
			w.level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.2F, 0.6F);
		}
		return nextD >= w.range;
	}

	/** Advances one ray up to depth d1: a liquid surface stops it, top faces get peeled, other hits
	 *  are drilled while the ray has energy. */
	private static void march(Wave w, Player player, Ray r, double d1) {
		ServerLevel level = w.level;
		Vec3 target = r.start.add(r.dir.scale(d1));
		int guard = 0;
		// There are at most 10 hits per ray per tick. The ray stops once it is within 0.01 blocks
		// of its target.
		while (guard++ < 10 && r.alive && r.pos.distanceToSqr(target) >= 1e-4) {
			BlockHitResult bh = level.clip(new ClipContext(r.pos, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
			BlockHitResult lh = LiquidDisplace.liquidHit(level, r.pos, target, player);
			// On a tie the liquid surface wins over the block hit.
			if (lh != null && (bh.getType() != HitResult.Type.BLOCK
					|| lh.getLocation().distanceToSqr(r.pos) <= bh.getLocation().distanceToSqr(r.pos))) {
				// a ray that reaches a liquid surface stops there
				liquid(w, player, lh.getLocation(), lh.getLocation().subtract(w.origin).dot(w.dir));
				r.alive = false;
				break;
			}
			if (bh.getType() != HitResult.Type.BLOCK) {
				r.pos = target;
				break;
			}
			BlockPos bp = bh.getBlockPos();
			double dist = bh.getLocation().subtract(w.origin).dot(w.dir);
			// Hitting a top face peels the surface instead of drilling, and that ray ends.
			if (bh.getDirection() == Direction.UP) {
				peel(w, player, bp, dist, true);
				r.alive = false;
				break;
			}
			BlockState st = level.getBlockState(bp);
			if (!breakable(level, player, bp, st, MAX_HARD) || w.broken >= BREAK_CAP) {
				r.alive = false;
				break;
			}
			// Each ray gets an even share of the cone's cross-section: r·√(π/RAYS). For example,
			// at depth 10 the radius is 4.9 and the spacing is about 0.67, which gives a drill
			// radius of about 0.75.
			double spacing = radius(dist) * Math.sqrt(Math.PI / RAYS);
			double cost = drill(w, player, bp, bh.getLocation(), r, 0.35 + 0.6 * spacing, dist);
			r.energy -= cost;
			// If the hit block still collides after drilling, the ray stops instead of hitting it
			// again.
			if (r.energy <= 0.0 || !level.getBlockState(bp).getCollisionShape(level, bp).isEmpty()) {
				r.alive = false;
				break;
			}
			// Without the nudge the next clip would report the same hit point.
			r.pos = bh.getLocation().add(r.dir.scale(0.02)); // nudge past the hit point
		}
		// put out fire where the ray ended
		BlockPos at = BlockPos.containing(r.pos);
		if (level.getBlockState(at).is(BlockTags.FIRE))
			level.removeBlock(at, false);
	}

	/** Handles a ray hitting a liquid surface: near an existing hole it only sprays now and then,
	 *  otherwise it opens a new hole (at most 16 per wave). */
	private static void liquid(Wave w, Player player, Vec3 at, double dist) {
		double k = 0.5 * w.power * falloff(w, dist);
		for (Vec3 h : w.liquidHoles) {
			// Hits within 2.6 blocks of an existing hole only spray (at most 40 per wave); they
			// open no new hole.
			if (h.distanceToSqr(at) < 2.6 * 2.6) {
				if (w.sprays < 40 && w.level.random.nextFloat() < 0.35F) {
					w.sprays++;
					LiquidDisplace.spray(w.level, at, w.dir, k);
				}
				return;
			}
		}
		if (w.liquidHoles.size() >= 16)
			return;
		w.liquidHoles.add(at);
		LiquidDisplace.surface(w.level, player, at, w.dir, k);
	}

	// ── Block rules ────────────────────────────────────────────────────────────────────

	private static boolean breakable(ServerLevel level, Player player, BlockPos bp, BlockState st, float maxHard) {
		// Air, blocks with block entities, fluid-bearing blocks and places the player may not
		// interact with are never broken.
		if (st.isAir() || st.hasBlockEntity() || !st.getFluidState().isEmpty() || !level.mayInteract(player, bp))
			return false;
		float hard = st.getDestroySpeed(level, bp);
		// Negative hardness marks unbreakable blocks.
		return hard >= 0F && hard <= maxHard;
	}

	/**
	 * Clears a sphere of breakable blocks around the hit; some of them fly off as debris.
	 * Returns the energy cost, based on the hit block's hardness.
	 */
	private static double drill(Wave w, Player player, BlockPos hitPos, Vec3 hitAt, Ray r, double rad, double dist) {
		ServerLevel level = w.level;
		double fall = falloff(w, dist);
		BlockState center = level.getBlockState(hitPos);
		// Cost example: hardness 1.5 costs 1.2 and hardness 0.5 costs 0.6. Anything below 0.4 is
		// raised to 0.4, so a ray drills at most 17 times on its 7.0 budget.
		double cost = center.getDestroySpeed(level, hitPos) * 0.6 + 0.3;
		if (w.breachFx < BREACH_FX_PER_TICK && dist - r.lastBreach > 1.5) {
			w.breachFx++;
			r.lastBreach = dist;
			SkillFx.play(level, (byte) 121, hitAt, r.dir, Block.getId(center), -1);
		}
		int R = Mth.ceil(rad);
		Vec3 c = Vec3.atCenterOf(hitPos);
		for (int dx = -R; dx <= R; dx++)
			for (int dy = -R; dy <= R; dy++)
				for (int dz = -R; dz <= R; dz++) {
					// Only offsets inside the sphere count; the 0.01 margin keeps boundary cells
					// that rounding would drop.
					if (dx * dx + dy * dy + dz * dz > rad * rad + 0.01)
						continue;
					BlockPos bp = hitPos.offset(dx, dy, dz);
					BlockState st = level.getBlockState(bp);
					// Non-colliding blocks are left alone, and the shared break cap applies to
					// every block in the sphere.
					if (st.getCollisionShape(level, bp).isEmpty() || !breakable(level, player, bp, st, MAX_HARD)
							|| w.broken >= BREAK_CAP)
						continue;
					w.broken++;
					boolean glass = st.is(Tags.Blocks.GLASS_BLOCKS) || st.is(Tags.Blocks.GLASS_PANES);
					// glass never flies as debris
					if (!glass && w.debris < DEBRIS_CAP && st.isCollisionShapeFullBlock(level, bp)
							&& level.random.nextFloat() < 0.30F) {
						Vec3 out = Vec3.atCenterOf(bp).subtract(c);
						Vec3 vel = r.dir.scale((0.55 + level.random.nextDouble() * 0.50) * fall * w.power)
								.add(out.scale(0.12))
								.add((level.random.nextDouble() - 0.5) * 0.25, 0.10 + level.random.nextDouble() * 0.20,
										(level.random.nextDouble() - 0.5) * 0.25);
						HeadlineProcedure.launchDebris(level, bp, st, vel);
						w.debris++;
					} else {
						if (level.random.nextFloat() < 0.05F)
							Block.dropResources(st, level, bp, null, player, player.getMainHandItem());
						// Flag 3 sends a block update and notifies clients.
						level.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
						// Glass always shows break particles; other blocks do so 35% of the time.
						if (glass || level.random.nextFloat() < 0.35F)
							level.levelEvent(2001, bp, Block.getId(st)); // block break particles
					}
				}
		return Math.max(0.4, cost);
	}

	/**
	 * Strips a block whose top face the wave hit. With spread, it may also peel neighbouring
	 * solid blocks.
	 */
	private static void peel(Wave w, Player player, BlockPos bp, double dist, boolean spread) {
		ServerLevel level = w.level;
		// The peeled set stops a block from being peeled twice, including through neighbour
		// recursion.
		if (!w.peeled.add(bp) || w.broken >= BREAK_CAP)
			return;
		BlockState st = level.getBlockState(bp);
		// only blocks with open space above are peeled; replaceable plants on top are cleared first
		BlockPos up = bp.above();
		BlockState above = level.getBlockState(up);
		// Blocks with anything collidable above them are not peeled.
		if (!above.getCollisionShape(level, up).isEmpty())
			return;
		if (!above.isAir() && above.canBeReplaced() && above.getFluidState().isEmpty())
			level.destroyBlock(up, false);
		double fall = falloff(w, dist);
		// The peel chance is 75% at full strength and falls to 53% at full range (falloff 0.45).
		if (breakable(level, player, bp, st, PEEL_HARD) && level.random.nextFloat() < 0.35F + 0.40F * (float) fall) {
			w.broken++;
			Vec3 flat = new Vec3(w.dir.x, 0.0, w.dir.z);
			// Looking straight up or down leaves no horizontal direction, so the forward throw is
			// zero.
			flat = flat.lengthSqr() > 1e-4 ? flat.normalize() : Vec3.ZERO;
			Vec3 rel = Vec3.atCenterOf(bp).subtract(w.origin);
			// Removing the along-axis component leaves the offset from the cone axis.
			Vec3 radial = rel.subtract(w.dir.scale(rel.dot(w.dir)));
			radial = new Vec3(radial.x, 0, radial.z);
			radial = radial.lengthSqr() > 1e-4 ? radial.normalize() : Vec3.ZERO;
			RandomSource rnd = level.random;
			if (w.debris < DEBRIS_CAP && st.isCollisionShapeFullBlock(level, bp)) {
				Vec3 vel = flat.scale((0.30 + rnd.nextDouble() * 0.40) * fall * w.power)
						.add(radial.scale(0.15 + rnd.nextDouble() * 0.30))
						.add((rnd.nextDouble() - 0.5) * 0.15, (0.35 + rnd.nextDouble() * 0.35) * Math.sqrt(fall),
								(rnd.nextDouble() - 0.5) * 0.15);
				HeadlineProcedure.launchDebris(level, bp, st, vel);
				w.debris++;
			} else {
				level.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
				if (rnd.nextFloat() < 0.40F)
					level.levelEvent(2001, bp, Block.getId(st));
			}
		}
		// randomly spread to solid horizontal neighbours, one level deep
		if (spread)
			for (Direction dir : Direction.Plane.HORIZONTAL) {
				if (level.random.nextFloat() < 0.30F) {
					BlockPos n = bp.relative(dir);
					// Neighbours are peeled with spread off, so the spreading never goes past one
					// step.
					if (!level.getBlockState(n).getCollisionShape(level, n).isEmpty())
						peel(w, player, n, dist, false);
				}
			}
	}

	/** Hits, pushes and redirects entities inside the slice of the cone swept this step. */
	private static void entities(Wave w, Player player, double from, double to) {
		ServerLevel level = w.level;
		Vec3 mid = w.origin.add(w.dir.scale((from + to) * 0.5));
		double R = radius(to);
		// The box is padded beyond the cone radius so entities near the slice edges are still
		// considered.
		for (Entity e : level.getEntities(player, new AABB(mid, mid).inflate(R + WAVE_SPEED + 2.0),
				x -> x.isAlive() && !x.isSpectator())) {
			if (w.hit.contains(e.getId()))
				continue;
			Vec3 c = e.getBoundingBox().getCenter();
			Vec3 rel = c.subtract(w.origin);
			double along = rel.dot(w.dir);
			// Only entities from just behind this step's slice up to the front are taken. On the
			// first step from is 0, so everything from the origin on counts.
			if (along < -0.5 || along > to + 0.5 || from > 0 && along < from - WAVE_SPEED)
				continue;
			Vec3 perpV = rel.subtract(w.dir.scale(along));
			// An entity counts as inside the cone if its centre is within the radius plus half its
			// width plus 0.3.
			if (perpV.length() > radius(Math.max(0, along)) + e.getBbWidth() * 0.5 + 0.3)
				continue;
			// skip targets hidden behind a block
			BlockHitResult bh = level.clip(new ClipContext(w.origin, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
			// With the 0.6 tolerance, a block right at the target's centre does not hide it.
			if (bh.getType() == HitResult.Type.BLOCK && bh.getLocation().distanceTo(w.origin) < rel.length() - 0.6)
				continue;
			// The id is recorded before the friend check, so friends are skipped for the rest of
			// this wave too.
			w.hit.add(e.getId());
			double fall = falloff(w, along);
			Vec3 radial = perpV.lengthSqr() > 1e-4 ? perpV.normalize() : Vec3.ZERO;
			Vec3 push = w.dir.scale(PUSH * w.power * fall).add(radial.scale(SPREAD * fall)).add(0, LIFT * fall, 0);
			if (e instanceof LivingEntity le) {
				if (HeadlineProcedure.isFriend(player, le))
					continue;
				le.hurt(level.damageSources().playerAttack(player), (float) (DAMAGE * w.power * fall));
				// Bosses take damage but are not pushed or tracked as flung.
				if (!le.getType().is(Tags.EntityTypes.BOSSES)) {
					le.setDeltaMovement(push.scale(LuminexSkillMovement.knockbackScale(le)));
					le.hurtMarked = true;
					if (le instanceof Mob m)
						m.getNavigation().stop();
					HeadlineProcedure.trackFlung(level, player, le, 0.75 * w.power * fall);
				}
			} else if (e instanceof Projectile pr) {
				// A projectile keeps its speed, but never less than 1.2, now aimed along the wave.
				pr.setDeltaMovement(w.dir.scale(Math.max(1.2, pr.getDeltaMovement().length()))); // redirected along the wave
				pr.setOwner(player);
				pr.hurtMarked = true;
			} else if (e instanceof ItemEntity || e instanceof FallingBlockEntity || e instanceof VehicleEntity) {
				// Items, falling blocks and vehicles get 60% of the push added to their motion and
				// take no damage.
				e.setDeltaMovement(e.getDeltaMovement().add(push.scale(0.6)));
				e.hurtMarked = true;
			}
		}
	}

}
