package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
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
 * Heliosera's ultimate: an amethyst shard forms above the aimed entity or
 * block, hangs briefly, then falls straight down and blasts a crater where it
 * lands. Entities in its path are crushed, entities around the impact are
 * damaged and thrown, and the shard stays embedded in the crater for
 * {@link #STAY} ticks.
 */
public class ZenithShardProcedure {
	// ── skill identity ───────────────────────────────────────────────────
	public static final String CHARACTER = "HELIOSERA";
	public static final String SLOT = "ULTI_1";

	// ── timing and shape ─────────────────────────────────────────────────
	public static final int FORM = 26;
	public static final int HANG = 5;
	public static final int SLAM = 7;
	public static final int STAY = 160;     // ticks the shard stays after impact
	public static final int SINK = 5;

	public static final double HEIGHT = 20.0;   // tip height above the mark
	public static final float LENGTH = 6.5f;    // shard length
	public static final float HALF_W = 1.25f;   // crush half-width
	public static final float HALF_D = 0.8f;
	public static final double FALL_V0 = 0.25;  // tip speed at emergence
	public static final double FALL_ACC = 0.16; // per-tick acceleration
	public static final double FALL_MAX = 3.4;  // terminal speed, blocks/tick
	public static final double CRATER_R = 6.0;  // crater radius at impact
	public static final double CRATER_D = 3.8;  // crater depth at the centre
	public static final int COOLDOWN = 900;

	// ── aim and impact ───────────────────────────────────────────────────
	private static final double AIM_RANGE = 72.0; // raycast reach
	private static final double AIM_PAD = 0.6;    // entity-hitbox grace, blocks
	private static final double EMBED = 1.2;      // tip sinks this far into the ground
	private static final double CORE_R = 2.2;     // full-damage radius at impact
	private static final double DMG_R = 9.5;      // blast radius at impact
	private static final float DMG_MAX = 26.0f;   // core damage
	private static final float DMG_MIN = 7.0f;    // blast-edge damage
	private static final float CRUSH_DMG = 10.0f; // damage to entities in the falling shard's path
	private static final double RIM_W = 0.4;      // raised rim band width, in crater radii
	private static final float MAX_HARDNESS = 25.0f; // hardest block the crater breaks

	// ── tuning ───────────────────────────────────────────────────────────
	private static final int DEBRIS = 14;         // most blocks flung as debris
	private static final int UP_SCAN = 6;         // surface probe above the impact
	private static final int DOWN_SCAN = 8;
	private static final int MAX_FALL_TICKS = 100; // fall ticks before the shard gives up

	private static final int FORMING = 0;
	private static final int FALLING = 1;
	private static final int STUCK = 2;

	private static final List<Cast> CASTS = new ArrayList<>();
	private static final Map<UUID, Cast> ACTIVE = new HashMap<>();
	private static int nextId = 1;

	static {
		// The handlers are static, so registering the class is enough; this runs when the class is
		// first initialised.
		NeoForge.EVENT_BUS.register(ZenithShardProcedure.class);
	}

	private static final class Cast {
		int id;
		int phase;
		int age;
		int fallAge;
		int targetId = -1;       // aimed entity, or -1 for a block mark
		ServerLevel level;
		UUID owner;
		Vec3 tip;
		Vec3 vel = Vec3.ZERO;
		final Set<Integer> crushed = new HashSet<>(); // hit once per fall
	}

	/** Casts the shard over the aimed entity or block. */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive())
			return;
		// Only one cast per player may be pending, and the simulation runs on the server only.
		if (player.level().isClientSide() || ACTIVE.containsKey(player.getUUID()))
			return;
		// Check the skill may be used before aiming.
		if (!SkillUse.allow(player, CHARACTER, SLOT))
			return;

		ServerLevel level = (ServerLevel) player.level();
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getLookAngle().scale(AIM_RANGE));
		BlockHitResult bh = level.clip(
				new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));

		// The nearest living body whose padded hitbox the look ray meets
		// before the block hit becomes the target.
		double best = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation().distanceToSqr(eye) : Double.MAX_VALUE;
		LivingEntity target = null;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(eye, end).inflate(1.6), e -> valid(player, e)) ) {
			AABB bb = e.getBoundingBox().inflate(AIM_PAD);
			// If the eye is inside a padded hitbox, that entity counts as hit at distance zero.
			Vec3 p = bb.contains(eye) ? eye : bb.clip(eye, end).orElse(null);
			if (p != null && p.distanceToSqr(eye) < best) {
				best = p.distanceToSqr(eye);
				target = e;
			}
		}

		Vec3 ground;
		double headroom;
		if (target != null) {
			ground = target.position();
			headroom = target.getBbHeight();
		} else if (bh.getType() == HitResult.Type.BLOCK) {
			ground = bh.getLocation();
			headroom = 0.5; // aiming at a block — strike its face
		} else {
			return; // sky aim: nothing to draw onto
		}

		Vec3 from = ground.add(0.0, headroom, 0.0);
		double tipY = ground.y + HEIGHT;
		// Keep the whole shard under any ceiling, but at least 2.5 blocks above the mark.
		BlockHitResult ceil = level.clip(new ClipContext(from, from.add(0.0, HEIGHT + LENGTH + 1.0, 0.0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (ceil.getType() == HitResult.Type.BLOCK)
			tipY = Math.max(from.y + 2.5, Math.min(tipY, ceil.getLocation().y - LENGTH - 0.3));

		Cast c = new Cast();
		c.id = nextId++;
		// Ids wrap to 1 after 900,000, so the web node ids built from them stay within 4,000,001
		// to 4,900,000.
		if (nextId > 900_000)
			nextId = 1;
		c.level = level;
		c.owner = player.getUUID();
		c.targetId = target != null ? target.getId() : -1;
		c.tip = new Vec3(ground.x, tipY, ground.z);
		CASTS.add(c);
		ACTIVE.put(player.getUUID(), c);

		SkillFx.playNear(level, player.position(), (byte) -35, c.tip,
				new Vec3(player.getId(), c.targetId, 0.0), 0.0f, c.id);
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2f, 0.7f);
		level.playSound(null, c.tip.x, c.tip.y, c.tip.z,
				SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 3.0f, 1.5f);
	}

	/** True while the player has a cast that has not hit the ground yet. */
	public static boolean active(Player player) {
		return ACTIVE.containsKey(player.getUUID());
	}

	/** True while the shard is forming or in its first SLAM ticks of falling. */
	public static boolean busy(Player player) {
		Cast c = ACTIVE.get(player.getUUID());
		// With SLAM at 7, the owner counts as busy through forming, hanging and the first 7 fall
		// ticks, while active stays true until impact.
		return c != null && (c.phase == FORMING || c.fallAge < SLAM);
	}

	// ── the server simulation ────────────────────────────────────────────

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (CASTS.isEmpty())
			return;
		Iterator<Cast> it = CASTS.iterator();
		while (it.hasNext()) {
			Cast c = it.next();
			if (tick(c)) {
				it.remove();
				// After impact the owner may already have a newer cast in ACTIVE, so only this
				// cast's own entry is removed; an unconditional remove would drop the newer one.
				if (ACTIVE.get(c.owner) == c)
					ACTIVE.remove(c.owner);
			}
		}
	}

	/** @return true once the cast is finished (resolved, expired, or orphaned). */
	private static boolean tick(Cast c) {
		ServerLevel level = c.level;
		// Age counts from the cast, but impact resets it to 0, so STUCK timing runs from the
		// landing.
		c.age++;

		// Embedded shards are checked before the owner, so they stay their full STAY ticks even if
		// the owner dies, logs out or changes character.
		if (c.phase == STUCK) {
			if (c.age >= STAY) {
				SkillFx.play(level, (byte) -38, c.tip, Vec3.ZERO, 0.0f, c.id);
				Vec3 m = c.tip.add(0.0, LENGTH * 0.4, 0.0);
				level.playSound(null, m.x, m.y, m.z,
						SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 2.5f, 0.6f);
				level.playSound(null, m.x, m.y, m.z,
						SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 2.5f, 0.7f);
				return true;
			}
			return false;
		}

		final Player owner = level.getPlayerByUUID(c.owner);
		if (owner == null || !owner.isAlive() || owner.level() != level
				|| !CHARACTER.equals(SkillUse.character(owner))
				|| !level.hasChunkAt(BlockPos.containing(c.tip))) {
			SkillFx.play(level, (byte) -38, c.tip, Vec3.ZERO, 1.0f, c.id);
			return true;
		}

		if (c.phase == FORMING) {
			// Follow the target horizontally while forming; the height stays fixed.
			if (c.targetId >= 0 && level.getEntity(c.targetId) instanceof LivingEntity t && t.isAlive())
				c.tip = new Vec3(t.getX(), c.tip.y, t.getZ());
			// Chimes play at ages 6, 12, 18 and 24, rising from pitch 0.6 to about 1.43.
			if (c.age % 6 == 0 && c.age < FORM) {
				// Rising chime while the shard forms.
				level.playSound(null, c.tip.x, c.tip.y, c.tip.z,
						SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
						3.0f, 0.6f + 0.9f * c.age / (float) FORM);
			}
			if (c.age == FORM) {
				// Fully formed.
				level.playSound(null, c.tip.x, c.tip.y, c.tip.z,
						SoundEvents.AMETHYST_CLUSTER_PLACE, SoundSource.PLAYERS, 3.0f, 0.5f);
			}
			// The fall starts at age 31, and movement begins on the next tick.
			if (c.age >= FORM + HANG) {
				c.phase = FALLING;
				c.vel = new Vec3(0.0, -FALL_V0, 0.0);
				SkillFx.play(level, (byte) -36, c.tip, c.vel, 0.0f, c.id);
				// Announce the fall as it starts.
				level.playSound(null, c.tip.x, c.tip.y, c.tip.z,
						SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.PLAYERS, 3.0f, 0.55f);
				level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
						SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 0.6f);
			}
			return false;
		}

		// ── FALLING ──────────────────────────────────────────────────────
		c.fallAge++;
		// Speed grows 0.16 per tick from 0.25 and caps at 3.4 after about 20 ticks. The full
		// 20-block drop takes about 14 ticks: 0.25n + 0.08n(n+1) is 20.3 at n = 14.
		c.vel = new Vec3(0.0, Math.max(-FALL_MAX, c.vel.y - FALL_ACC), 0.0);
		Vec3 to = c.tip.add(c.vel);

		// Safety valve: a shard that finds no ground vanishes.
		if (c.fallAge > MAX_FALL_TICKS || to.y < level.getMinBuildHeight()) {
			SkillFx.play(level, (byte) -38, c.tip, Vec3.ZERO, 1.0f, c.id);
			return true;
		}

		// Strike anything in the column before moving.
		crush(c, owner, to);

		BlockHitResult hit = level.clip(new ClipContext(
				c.tip, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
		if (hit.getType() == HitResult.Type.BLOCK) {
			if (level.getBlockState(hit.getBlockPos()).is(BlockTags.LEAVES)) {
				// A canopy is not ground: the shard breaks the leaves it hits and keeps falling.
				smashLeaves(level, owner, hit.getLocation(), c.tip);
				// The tip stops just below the canopy contact point instead of moving the full
				// step this tick.
				c.tip = hit.getLocation().add(0.0, -0.01, 0.0);
			} else {
				impact(c, owner, hit.getLocation());
			}
		} else {
			c.tip = to;
		}
		return false;
	}

	/**
	 * Hits each valid entity in the swept path of the falling shard once per
	 * fall and drives it downward.
	 */
	private static void crush(Cast c, Player owner, Vec3 to) {
		// The sweep spans the tip's next position up to half the shard length above its current
		// tip, 2.5 blocks square.
		AABB sweep = new AABB(c.tip.x - HALF_W, to.y, c.tip.z - HALF_W,
							  c.tip.x + HALF_W, c.tip.y + LENGTH * 0.5, c.tip.z + HALF_W);
		for (LivingEntity e : c.level.getEntitiesOfClass(LivingEntity.class, sweep, e -> valid(owner, e))) {
			// add returns false for an id already hit, so each entity takes the crush once per
			// fall.
			if (!c.crushed.add(e.getId()))
				continue;
			// Clearing the invulnerability window makes the hit land even on an entity damaged
			// moments ago.
			e.invulnerableTime = 0;
			e.hurt(c.level.damageSources().fallingBlock(owner), CRUSH_DMG);
			// Push down, never up.
			Vec3 v = e.getDeltaMovement();
			// Min keeps any faster downward motion the entity already had.
			e.setDeltaMovement(v.x, Math.min(v.y, -1.2), v.z);
			// Marking the entity sends its new velocity to clients.
			e.hurtMarked = true;
		}
	}

	/** Breaks the leaves around the point where the shard hits a canopy, without drops. */
	private static void smashLeaves(ServerLevel level, Player owner, Vec3 at, Vec3 from) {
		// ceil(1.25) is 2, so leaves in a 5 by 5 by 3 box are broken.
		int r = Mth.ceil(HALF_W);
		BlockPos c = BlockPos.containing(at);
		for (int dx = -r; dx <= r; dx++)
			for (int dz = -r; dz <= r; dz++)
				for (int dy = -1; dy <= 1; dy++) {
					BlockPos p = c.offset(dx, dy, dz);
					if (level.getBlockState(p).is(BlockTags.LEAVES) && level.mayInteract(owner, p))
						level.destroyBlock(p, false);
				}
	}

	/** Resolve the impact: carve the crater, embed the shard, then damage and
	 *  throw the entities around it. */
	private static void impact(Cast c, Player owner, Vec3 at) {
		ServerLevel level = c.level;
		c.phase = STUCK;
		c.age = 0;
		// Leaving ACTIVE at impact lets the owner cast again while this shard still stands in its
		// crater; CASTS keeps it until STAY ticks pass.
		ACTIVE.remove(c.owner);

		int floor = sinkhole(level, owner, at);        // carve the ground first
		// The floor block's top face is at floor + 1, so the tip rests 1.2 below it. Example:
		// floor 60 puts the tip at 59.8.
		Vec3 rest = new Vec3(at.x, floor + 1.0 - EMBED, at.z); // sink the shard into the crater floor

		// Impact visuals, strength 6.
		SkillFx.play(level, (byte) -37, at, rest, 6.0f, c.id);
		c.tip = rest; // the shard stays embedded at the crater floor

		level.playSound(null, at.x, at.y, at.z,
				SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0f, 0.55f);
		level.playSound(null, at.x, at.y, at.z,
				SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 4.0f, 0.45f);
		level.playSound(null, at.x, at.y, at.z,
				SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 3.0f, 0.6f);
		level.playSound(null, at.x, at.y, at.z,
				SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.2f, 0.5f);

		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(at, at).inflate(DMG_R, 6.0, DMG_R), e -> valid(owner, e))) {
			double dy = e.getY() - at.y;
			if (dy < -5.8 || dy > 7.0) // only entities near the impact height
				continue;
			double ox = e.getX() - at.x;
			double oz = e.getZ() - at.z;
			double d = Math.sqrt(ox * ox + oz * oz);
			if (d > DMG_R)
				continue;
			double k = 1.0 - d / DMG_R;
			// Damage drops from 26 inside the core to 7 + 19k². At d = 2.2 that is 18.2; at d = 5,
			// k is 0.47 and the damage about 11.3.
			float dmg = d < CORE_R ? DMG_MAX : (float) (DMG_MIN + (DMG_MAX - DMG_MIN) * k * k);
			e.invulnerableTime = 0; // ignore the invulnerability window
			e.hurt(level.damageSources().fallingBlock(owner), dmg);

			// Throw outward, scaled by the entity's knockback resistance.
			Vec3 away;
			// Near the centre the direction vector would be nearly zero, so a random one is used
			// instead.
			if (d < 0.3) // dead centre: any direction
				away = new Vec3(level.random.nextDouble() - 0.5, 0.0, level.random.nextDouble() - 0.5).normalize();
			else
				away = new Vec3(ox / d, 0.0, oz / d);
			double res = 1.0 - Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
			double push = (0.45 + 1.2 * k) * res;
			// Horizontal speed is kept at 30% and vertical speed is replaced. Fully resistant
			// entities get no horizontal push but still 35% of the lift. At the centre with no
			// resistance this is 1.65 outward and 0.95 up.
			e.setDeltaMovement(e.getDeltaMovement().multiply(0.3, 0.0, 0.3)
					.add(away.x * push, (0.45 + 0.5 * k) * Math.max(0.35, res), away.z * push));
			e.hurtMarked = true;
		}
	}

	/** Carves a jagged crater under the impact, raises a rim of natural ground
	 *  around it and flings some of the torn blocks as debris.
	 *  @return the floor height of the centre column, for anchoring the shard. */
	private static int sinkhole(ServerLevel level, Player owner, Vec3 at) {
		RandomSource r = level.random;
		// Random phases for the wobble of the crater outline.
		double p1 = r.nextDouble() * (float) (Math.PI * 2.0);
		double p2 = r.nextDouble() * (float) (Math.PI * 2.0);
		double p3 = r.nextDouble() * (float) (Math.PI * 2.0);
		// The small offset maps a hit exactly on a top face to the block below it.
		int cy = Mth.floor(at.y - 0.01); // the block the shard struck

		int cx = Mth.floor(at.x);
		int cz = Mth.floor(at.z);
		int centerFloor = cy;
		// The widest outline is 6 × 1.21 + 0.4 = 7.66, and the rim reaches 1.4 of that, about
		// 10.7, so 11 covers it.
		int RM = Mth.ceil(9.9) + 1; // scan reach past the widest rim
		List<BlockPos> chunks = new ArrayList<>();

		for (int dx = -RM; dx <= RM; dx++)
			for (int dz = -RM; dz <= RM; dz++) {
				int x = cx + dx;
				int z = cz + dz;
				double ox = x + 0.5 - at.x;
				double oz = z + 0.5 - at.z;
				double dist = Math.sqrt(ox * ox + oz * oz);
				double th = Math.atan2(oz, ox);
				// Crater radius in this direction: wobbling outline plus per-column jitter.
				double rt = CRATER_R * (1.0 + 0.1 * Math.sin(3.0 * th + p1) + 0.07 * Math.sin(5.0 * th + p2)
						+ 0.04 * Math.sin(7.0 * th + p3)) + (noise(x, z, 1) - 0.5) * 0.8;
				double rr = dist / rt;
				// 1.4 is the crater edge plus RIM_W.
				if (rr >= 1.4) // beyond crater and rim
					continue;

				int top = columnTop(level, x, z, cy + UP_SCAN, cy - DOWN_SCAN);
				if (top == Integer.MIN_VALUE)
					continue;

				if (rr < 1.0) {
					double prof = Math.pow(1.0 - rr * rr, 0.85);
					double depth = CRATER_D * prof + 0.6 + (noise(x, z, 2) - 0.5) * 0.9;
					// Depth is about 4.4 ± 0.45 at the centre, so the floor lands at cy - 4; near
					// the edge it is 0.6 ± 0.45, leaving cy or cy - 1.
					int floor = Mth.floor(cy + 0.5 - depth);
					int y = top;
					// Clear the column down to the floor, stopping at anything unbreakable.
					while (y > floor) {
						BlockPos p = new BlockPos(x, y, z);
						BlockState s = level.getBlockState(p);
						// Fluids are neither broken nor treated as a stop; the scan passes them.
						if (!s.isAir() && s.getFluidState().isEmpty()) {
							if (!breakable(level, owner, p, s))
								break;
							// Some full blocks near the surface are kept as debris candidates.
							if (y >= cy - 1 && rr > 0.2 && rr < 0.95
									&& s.isCollisionShapeFullBlock(level, p) && r.nextFloat() < 0.3f)
								chunks.add(p);
							else
								level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
						}
						y--;
					}
					// If an unbreakable block ended the loop, y is that block; otherwise y equals
					// floor.
					int floorTop = y; // the first kept block = the floor's real top
					// Crack some of the floor into rubble.
					if (y == floor) {
						BlockPos fp = new BlockPos(x, floor, z);
						BlockState fs = level.getBlockState(fp);
						if (r.nextFloat() < 0.35f && fs.isCollisionShapeFullBlock(level, fp)
								&& breakable(level, owner, fp, fs)) {
							BlockState rub = rubble(fs, r);
							if (rub != null)
								level.setBlock(fp, rub, 3);
						}
					}
					// If the centre column holds no solid block in the scanned range, centerFloor
					// stays at cy.
					if (x == cx && z == cz)
						centerFloor = floorTop;
					continue;
				}

				// The rim: raise the ground around the crater by up to two blocks.
				double k = 1.0 - (rr - 1.0) / RIM_W;
				// k falls from 1 at the crater edge to 0 at the outer rim. Example: k = 1 with
				// noise 1 gives floor(2.35) = 2 blocks.
				int h = Math.min(2, Mth.floor(k * 1.7 + noise(x, z, 3) * 0.9 - 0.25));
				if (h <= 0)
					continue;
				// This skips plants and thin layers above the real ground, up to 3 blocks down.
				int g = groundTop(level, x, z, top);
				if (g == Integer.MIN_VALUE)
					continue;
				BlockPos gp = new BlockPos(x, g, z);
				BlockState gs = level.getBlockState(gp);
				if (!natural(gs) || !level.mayInteract(owner, gp))
					continue;
				boolean turf = gs.is(Blocks.GRASS_BLOCK) || gs.is(Blocks.MYCELIUM) || gs.is(Blocks.PODZOL);
				int placed = 0;
				for (int i = 1; i <= h; i++) {
					BlockPos p = gp.above(i);
					BlockState s = level.getBlockState(p);
					// Only replaceable, dry, unprotected space is filled.
					if (!s.canBeReplaced() || !s.getFluidState().isEmpty() || !level.mayInteract(owner, p))
						break;
					// Turf columns rise as dirt with the original surface block on top.
					level.setBlock(p, i == h ? gs : turf ? Blocks.DIRT.defaultBlockState() : gs, 3);
					placed++;
				}
				// Clear a replaceable plant left sitting on top of the raised rim.
				BlockPos above = gp.above(placed + 1);
				if (placed > 0 && !level.getBlockState(above).isAir()
						&& level.getBlockState(above).canBeReplaced()
						&& level.getBlockState(above).getFluidState().isEmpty())
					level.setBlock(above, Blocks.AIR.defaultBlockState(), 3);
				// The buried original turf becomes dirt.
				if (placed > 0 && turf)
					level.setBlock(gp, Blocks.DIRT.defaultBlockState(), 3);
			}

		// Fling a random subset of the kept blocks; the rest are cleared.
		Collections.shuffle(chunks, new Random(r.nextLong()));
		int flung = 0;
		for (BlockPos p : chunks) {
			BlockState s = level.getBlockState(p);
			if (s.isAir())
				continue;
			if (flung < DEBRIS) {
				Vec3 out = new Vec3(p.getX() + 0.5 - at.x, 0.0, p.getZ() + 0.5 - at.z);
				// A block centred on the impact point has no outward direction, so +x is used.
				out = out.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : out.normalize();
				// Outward speed is 0.35 to 0.7 and upward speed is 0.65 to 1.05.
				Vec3 vel = out.scale(0.35 + r.nextDouble() * 0.35)
						.add(0.0, 0.65 + r.nextDouble() * 0.4, 0.0);
				HeadlineProcedure.launchDebris(level, p, s, vel);
				flung++;
			} else {
				level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
			}
		}
		return centerFloor;
	}

	/** Topmost non-air, non-fluid block at x/z inside [lo, hi], or MIN_VALUE. */
	private static int columnTop(ServerLevel level, int x, int z, int hi, int lo) {
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int y = hi; y >= lo; y--) {
			BlockState s = level.getBlockState(p.set(x, y, z));
			if (!s.isAir() && s.getFluidState().isEmpty())
				return y;
		}
		return Integer.MIN_VALUE;
	}

	/** Highest full-collision block from top down to three below it, or MIN_VALUE. */
	private static int groundTop(ServerLevel level, int x, int z, int top) {
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int y = top; y >= top - 3; y--)
			if (level.getBlockState(p.set(x, y, z)).isCollisionShapeFullBlock(level, p))
				return y;
		return Integer.MIN_VALUE;
	}

	/** Solid, dry, without a block entity, no harder than MAX_HARDNESS, and the owner may edit it. */
	private static boolean breakable(ServerLevel level, Player owner, BlockPos p, BlockState s) {
		if (s.isAir() || !s.getFluidState().isEmpty() || s.hasBlockEntity()) return false;
		float hard = s.getDestroySpeed(level, p);
		// A negative destroy speed marks an unbreakable block, so it stops the crater.
		return hard >= 0 && hard <= MAX_HARDNESS && level.mayInteract(owner, p);
	}

	/** Ground worth raising a rim from: natural terrain. */
	private static boolean natural(BlockState s) {
		return s.is(BlockTags.DIRT) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.SAND)
				|| s.is(Blocks.GRAVEL) || s.is(Blocks.SANDSTONE) || s.is(BlockTags.TERRACOTTA);
	}

	/** Broken form of a floor block, or null to leave it. */
	private static BlockState rubble(BlockState s, RandomSource r) {
		if (s.is(Blocks.DEEPSLATE) || s.is(Blocks.TUFF))
			return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
		if (s.is(BlockTags.BASE_STONE_OVERWORLD))
			return r.nextFloat() < 0.55f ? Blocks.COBBLESTONE.defaultBlockState()
										 : Blocks.GRAVEL.defaultBlockState();
		if (s.is(BlockTags.DIRT))
			return r.nextFloat() < 0.65f ? Blocks.COARSE_DIRT.defaultBlockState()
										 : Blocks.GRAVEL.defaultBlockState();
		return null;
	}

	/** Stateless per-column hash in [0,1] — independent channels per field. */
	private static double noise(int x, int z, int ch) {
		// The same column and channel always give the same value. Channels 1, 2 and 3 jitter the
		// radius, depth and rim separately.
		long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ ch * 0x165667B19E3779F9L;
		h ^= h >>> 29;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 32;
		return (h & 0xFFFF) / 65535.0;
	}

	/** Who the shard may strike: not the caster, not his allies, not his
	 *  tame pets, nothing dead or spectating. */
	private static boolean valid(Player owner, LivingEntity e) {
		if (e == owner || !e.isAlive() || e.isSpectator() || owner.isAlliedTo(e))
			return false;
		// Pets without an owner, or owned by someone else, can still be struck.
		return !(e instanceof OwnableEntity pet)
				|| !owner.getUUID().equals(pet.getOwnerUUID());
	}

	/** Embedded shards act as Prism Web nodes for their owner until shortly
	 *  before they expire. */
	public static void webNodes(UUID owner, List<PrismWebProcedure.Node> out) {
		for (Cast c : CASTS) {
			// Nodes stop at age 136, 24 ticks before the shard shatters at 160.
			if (c.phase == STUCK && owner.equals(c.owner) && c.age < STAY - 24) {
				out.add(new PrismWebProcedure.Node(4_000_000 + c.id, c.tip.add(0.0, 2.7, 0.0), -1, 6));
			}
		}
	}

	// ── lifecycle ────────────────────────────────────────────────────────

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().getUUID();
		// Only the pending cast is dropped; shards already embedded run out their STAY ticks.
		Cast c = ACTIVE.remove(id);
		if (c != null) {
			SkillFx.play(c.level, (byte) -38, c.tip, Vec3.ZERO, 1.0f, c.id);
			CASTS.remove(c);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Casts hold ServerLevel references, so clearing them keeps a later server in the same
		// process from ticking levels that no longer exist.
		CASTS.clear();
		ACTIVE.clear();
	}
}
