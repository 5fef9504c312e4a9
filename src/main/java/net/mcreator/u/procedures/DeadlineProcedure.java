/*
 * Runs a timed punch rush for each player on the server. A call to togglePassive stores a Rush
 * record, and the server tick handler advances each record by one tick, throwing a jab every EVERY
 * ticks after STARTUP and the finisher at finishTick before dropping the record. Each strike first
 * collects living targets in a cone along the view; with none, a nearer liquid surface or the
 * first block takes the hit, and otherwise loose non-living entities are pushed. Rush speed is
 * eased from the owner's movement each tick and scales reach, damage and push. Cracked blocks keep
 * a shared stage in CRACKS that builds across jabs until the block breaks or the entry expires.
 */
package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;

/**
 * Skill 4 rush: a string of jabs thrown along the player's view, followed by a
 * launching finisher. Jabs that hit no entity crack the blocks in the way;
 * moving fast while rushing raises damage, push and reach.
 */
public class DeadlineProcedure {
	public static final int STARTUP = 3;
	public static final int JABS = 12;
	public static final int EVERY = 2;
	public static final int FINISH_WIND = 4;
	private static final double REACH = 4.3;
	private static final double LOOKAHEAD = 2;
	private static final double CONE_R0 = 0.9;
	private static final double CONE_TAN = 0.28;
	private static final float JAB_DAMAGE = 2.2f;
	private static final float FINISH_DAMAGE = 12f;
	private static final double JAB_PUSH = 0.16;
	private static final double FINISH_PUSH = 2.3;
	private static final double FINISH_LIFT = 0.45;
	private static final double SPEED_FULL = 3.2;
	private static final double SPEED_GAIN = 0.6;

	/**
	 * With the constants this is 3 + 12*2 + 4 = 31, so the finisher comes on the 31st handled
	 * tick, five ticks after the last jab at age 26.
	 */
	public static int finishTick() {
		return STARTUP + JABS * EVERY + FINISH_WIND;
	}

	/** Odd-numbered jabs are thrown with the left hand. */
	public static boolean leftJab(int k) {
		return (k & 1) == 1;
	}

	/**
	 * Blocks harder than MAX_HARD still gain crack stages but break only if fragile; MAX_TARGETS
	 * keeps each strike to the nearest six; LOCKOUT is in game-time ticks.
	 */
	private static final float MAX_HARD = 5f;
	private static final int MAX_TARGETS = 6;
	private static final int LOCKOUT = 10;

	/**
	 * speed starts at 0 and lastPos at the start position, so the first tick's displacement is
	 * measured from where the rush began; age counts handled ticks from 0.
	 */
	private static final class Rush {
		ServerLevel level;
		UUID owner;
		int age;
		Vec3 lastPos;
		double speed;
	}

	private static final Map<UUID, Rush> RUSHES = new HashMap<>();
	private static final Map<UUID, Long> LAST = new HashMap<>();
	/**
	 * Keyed by an immutable copy of the position; the stage starts at -1 so the first hit brings
	 * it to at least 0, and lastTick uses the server tick count, not game time.
	 */
	private static final Map<BlockPos, long[]> CRACKS = new HashMap<>(); // {stage, lastTick}

	static {
		// Registers the static @SubscribeEvent handler below once the class is loaded.
		NeoForge.EVENT_BUS.register(DeadlineProcedure.class);
	}

	/**
	 * Starts a rush for a living, non-spectator player on the server side when the skill gate and
	 * the checks below allow it; a call during a running rush does nothing.
	 */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player)) {
			return;
		}
		Player player = (Player) entityIn;
		if (player.level().isClientSide() || player.isSpectator() || !player.isAlive()) {
			return;
		}
		if (!SkillUse.allow(player, "REDOLANTMAN", "SKILL_4"))
			return;
		ServerLevel level = (ServerLevel) player.level();
		long now = level.getGameTime();
		Long last = LAST.get(player.getUUID());
		// A start is refused within 10 game ticks of the last accepted one, while a rush runs, or
		// while another listed skill reports busy; a stored time later than now does not block.
		if ((last != null && now >= last && now - last < LOCKOUT) || RUSHES.containsKey(player.getUUID())
				|| BreakingNewsProcedure.busy(player) || ObituaryProcedure.busy(player)
				|| GroundPoundProcedure.busy(player)) {
			return;
		}
		// The lockout time is stored only once all checks pass, so refused calls never extend it.
		LAST.put(player.getUUID(), now);
		if (CollarProcedure.isHolding(player)) {
			CollarProcedure.releaseForPunch(player);
		}
		Rush r = new Rush();
		r.level = level;
		r.owner = player.getUUID();
		r.lastPos = player.position();
		// Storing the record is what starts the rush; the tick handler does the rest.
		RUSHES.put(player.getUUID(), r);
		SkillFx.play(level, (byte) 122, player.getEyePosition(), player.getViewVector(1f), 0,
				player.getId());
		level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
				SoundSource.PLAYERS, 0.8f, 0.8f);
	}

	/** Whether the player is in the middle of a rush. */
	public static boolean busy(Player player) {
		return RUSHES.containsKey(player.getUUID());
	}

	@SubscribeEvent
	public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
		if (!RUSHES.isEmpty()) {
			Iterator<Rush> it = RUSHES.values().iterator();
			while (it.hasNext()) {
				Rush r = it.next();
				// The owner is looked up in the rush's own level; if not found there or dead, the
				// rush is dropped with no finisher.
				Player player = r.level.getPlayerByUUID(r.owner);
				if (player == null || !player.isAlive()) {
					it.remove();
					continue;
				}
				Vec3 pos = player.position();
				// eased per-tick displacement, capped at 8 blocks
				r.speed = Mth.lerp(SPEED_GAIN, r.speed, Math.min(8d, pos.distanceTo(r.lastPos)));
				// Example: from speed 0, moving 1 block in a tick gives 0 + 0.6*(1 - 0) = 0.6;
				// keeping that pace gives 0.84 on the next tick.
				r.lastPos = pos;
				r.age++;
				// k is 0 on the fourth handled tick; jabs land where k is even and below 24, at
				// ages 4, 6, ..., 26 with indices 0 to 11.
				int k = r.age - STARTUP - 1;
				if (k >= 0 && k % EVERY == 0 && k / EVERY < JABS) {
					jab(r, player, k / EVERY);
				}
				// Removing the record right after the finisher ends busy() and frees the player's
				// slot.
				if (r.age >= finishTick()) {
					finish(r, player);
					it.remove();
				}
			}
		}
		// forget cracks that have not been hit for a while
		if (!CRACKS.isEmpty() && event.getServer().getTickCount() % 40 == 0) {
			long now = event.getServer().getTickCount();
			CRACKS.values().removeIf(c -> now - c[1] > 380);
		}
	}

	/** Damage and push multiplier: 1 at a standstill, up to 1.6 at full speed. */
	private static double power(Rush r) {
		// Example: eased speed 1.6 gives 1 + 0.6*0.5 = 1.3, so a jab deals 2.2*1.3 = 2.86.
		return 1d + SPEED_GAIN * net.minecraft.util.Mth.clamp(r.speed / SPEED_FULL, 0, 1);
	}

	/**
	 * Resolves one jab in priority order: entities in the cone, a liquid surface no farther than
	 * the first block, the block, then loose entities in open air; each branch returns, so only
	 * the underwater cavity can join another path.
	 */
	private static void jab(Rush r, Player player, int i) {
		ServerLevel level = r.level;
		boolean left = leftJab(i);
		double power = power(r);
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1f).normalize();
		// Speed 1 gives 4.3 + 2 = 6.3 blocks; with the 8-block cap the reach is at most 20.3.
		double reach = REACH + r.speed * LOOKAHEAD;
		List<LivingEntity> targets = targets(level, player, eye, look, reach);
		// The effect parameter is 1 for an entity, 2 for a block and 0 for liquid or air, plus 10
		// on left jabs.
		float side = left ? 10 : 0;
		float pitch = 0.85f + level.random.nextFloat() * 0.3f;
		if (!targets.isEmpty()) {
			for (LivingEntity t : targets) {
				// Clearing invulnerableTime lets each jab, two ticks apart, deal damage instead of
				// being ignored by the hurt cooldown.
				t.invulnerableTime = 0;
				t.hurt(level.damageSources().playerAttack(player), (float) (JAB_DAMAGE * power));
				if (!t.getType().is(Tags.EntityTypes.BOSSES)) {
					Vec3 v = t.getDeltaMovement();
					// Horizontal push scales with power; the vertical part clamps the current
					// upward speed to at most 0.2 and at least 0.02, then adds look.y*0.16
					// unscaled.
					t.setDeltaMovement(look.x * JAB_PUSH * power, Math.max(0.02, Math.min(v.y, 0.2)) + look.y * JAB_PUSH,
							look.z * JAB_PUSH * power);
					// hurtMarked makes the server send the new velocity to clients.
					t.hurtMarked = true;
					if (t instanceof net.minecraft.world.entity.Mob m) {
						m.getNavigation().stop();
					}
				}
			}
			// Effects and sounds go on the nearest target only, since the list is sorted by
			// distance.
			LivingEntity first = targets.get(0);
			Vec3 at = hitPoint(first, eye, look);
			SkillFx.play(level, (byte) 123, at, look, 1f + side, player.getId());
			level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.9f,
					pitch);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.6f,
					pitch * 0.8f);
			return;
		}
		BlockHitResult bh = level.clip(new ClipContext(eye, eye.add(look.scale(reach)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// a liquid surface no farther than the nearest block takes the jab
		BlockHitResult lh = LiquidDisplace.liquidHit(level, eye, eye.add(look.scale(reach)), player);
		if (lh != null && (bh.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK
				|| lh.getLocation().distanceToSqr(eye) <= bh.getLocation().distanceToSqr(eye))) {
			Vec3 at = lh.getLocation();
			SkillFx.play(level, (byte) 123, at, look, side, player.getId());
			LiquidDisplace.spray(level, at, look, 0.5 * power);
			// Every such jab sprays, but only jabs 3, 7 and 11 also disturb the surface.
			if (i % 4 == 3) {
				LiquidDisplace.surface(level, player, at, look, 0.22 * power);
			}
			return;
		}
		// Under liquid, jabs 2, 5, 8 and 11 open a cavity two blocks ahead; the jab goes on, so a
		// block in reach is still struck.
		if (LiquidDisplace.inLiquid(level, eye) && i % 3 == 2) {
			LiquidDisplace.cavity(level, player, eye.add(look.scale(2)), look, 0.30 * power);
		}
		if (bh.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
			Vec3 at = bh.getLocation();
			BlockState st = level.getBlockState(bh.getBlockPos());
			SkillFx.play(level, (byte) 123, at, look, 2f + side, player.getId());
			level.playSound(null, at.x, at.y, at.z, st.getSoundType().getHitSound(), SoundSource.BLOCKS,
					1.3f, 0.5f + level.random.nextFloat() * 0.2f);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.6f,
					pitch * 0.7f);
			chip(level, player, bh.getBlockPos(), bh.getDirection(), power, i);
			return;
		}
		// nothing in reach: the jab pushes loose non-living entities along the view
		Vec3 fist = eye.add(look.scale(1.1));
		SkillFx.play(level, (byte) 123, fist, look, side, player.getId());
		level.playSound(null, fist.x, fist.y, fist.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.35f,
				1.5f + level.random.nextFloat() * 0.3f);
		// The box covers 6 blocks ahead grown by 1.5; the test below keeps entities ahead of the
		// eye, under 6 along the view and within 1.5 of the line.
		for (Entity e : level.getEntities(player, new AABB(eye, eye.add(look.scale(6))).inflate(1.5),
				x -> !(x instanceof LivingEntity) && x.isAlive())) {
			Vec3 rel = e.position().subtract(eye);
			double along = rel.dot(look);
			if (along > 0 && along < 6 && rel.subtract(look.scale(along)).length() < 1.5) {
				e.setDeltaMovement(e.getDeltaMovement().add(look.scale(0.25)));
				e.hurtMarked = true;
			}
		}
	}

	/**
	 * Returns the living targets a strike can reach, nearest first.
	 */
	private static List<LivingEntity> targets(ServerLevel level, Player player, Vec3 eye, Vec3 look, double reach) {
		List<LivingEntity> out = new ArrayList<>();
		// The first block on the ray bounds the search: targets whose centre lies more than 0.6
		// past it are skipped; with no block the bound is reach + 1, which the reach test already
		// covers.
		BlockHitResult wall = level.clip(new ClipContext(eye, eye.add(look.scale(reach)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		double wallD = wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
				? wall.getLocation().distanceTo(eye) + 0.6 : reach + 1;
		// The box is grown by 2.5 so the widening cone fits inside it; the exact cone test
		// follows.
		for (Entity e : level.getEntities(player, new AABB(eye, eye.add(look.scale(reach))).inflate(2.5),
				x -> x instanceof LivingEntity le && le.isAlive() && le.isPickable())) {
			LivingEntity le = (LivingEntity) e;
			// Friends and entities held by the collar are never struck.
			if (HeadlineProcedure.isFriend(player, le) || CollarProcedure.isHeld(le)) {
				continue;
			}
			Vec3 c = le.getBoundingBox().getCenter();
			Vec3 rel = c.subtract(eye);
			double along = rel.dot(look);
			// Reach is measured to the body's near edge: a 0.6-wide target centred 4.5 along gives
			// 4.5 - 0.3 = 4.2 and counts at reach 4.3.
			if (along <= 0 || along - le.getBbWidth() * 0.5 > reach || along > wallD) {
				continue;
			}
			// At 4 blocks along, a 0.6-wide target counts within 0.9 + 4*0.28 + 0.3 = 2.32 of the
			// line.
			if (rel.subtract(look.scale(along)).length() > CONE_R0 + along * CONE_TAN + le.getBbWidth() * 0.5) {
				continue;
			}
			// Line of sight to the centre; only a block hit more than 0.5 short of the centre
			// hides the target, so blocks touching the body do not.
			BlockHitResult bh = level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, player));
			if (bh.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
					&& bh.getLocation().distanceTo(eye) < rel.length() - 0.5) {
				continue;
			}
			out.add(le);
		}
		// Sorted nearest first, then trimmed to MAX_TARGETS from the far end.
		out.sort((a, b) -> Double.compare(a.distanceToSqr(eye), b.distanceToSqr(eye)));
		while (out.size() > MAX_TARGETS)
			out.remove(out.size() - 1);
		return out;
	}

	private static Vec3 hitPoint(LivingEntity t, Vec3 eye, Vec3 look) {
		// Entry point of the view ray into the box grown by 0.2, over 8 blocks; on a miss, the
		// point half a body width short of the centre along the view.
		Optional<Vec3> hit = t.getBoundingBox().inflate(0.2).clip(eye, eye.add(look.scale(8)));
		return hit.orElse(t.getBoundingBox().getCenter().subtract(look.scale(t.getBbWidth() * 0.5)));
	}

	/** Cracks the struck block and up to two random neighbours lying in the plane
	 *  of the struck face. */
	private static void chip(ServerLevel level, Player player, BlockPos hit, Direction face, double power,
			int i) {
		long now = level.getServer().getTickCount();
		// The struck block gets round(3*power) stages: 3 at a standstill, 5 at full power from
		// round(4.8).
		crack(level, player, hit, (int) Math.round(3 * power), now);
		Direction.Axis ax = face.getAxis();
		// Two random rolls among the eight neighbours in the face's plane; a (0,0) roll is skipped
		// and a neighbour can repeat, so zero to two neighbours crack, each by 1 or 2.
		for (int k = 0; k < 2; k++) {
			int a = level.random.nextInt(3) - 1;
			int b = level.random.nextInt(3) - 1;
			if (a == 0 && b == 0) {
				continue;
			}
			BlockPos pos;
			// Offsets leave out the face's own axis, so neighbours lie beside the struck block,
			// never in front of or behind it.
			switch (ax) {
				case X -> pos = hit.offset(0, a, b);
				case Y -> pos = hit.offset(a, 0, b);
				default -> pos = hit.offset(a, b, 0);
			}
			crack(level, player, pos, 1 + level.random.nextInt(2), now);
		}
	}

	private static void crack(ServerLevel level, Player player, BlockPos bp, int add, long now) {
		BlockState st = level.getBlockState(bp);
		// Air, blocks with block entities or fluid, blocks the player may not change and blocks
		// without collision are left alone.
		if (st.isAir() || st.hasBlockEntity() || !st.getFluidState().isEmpty()
				|| !level.mayInteract(player, bp) || st.getCollisionShape(level, bp).isEmpty()) {
			return;
		}
		float hard = st.getDestroySpeed(level, bp);
		if (hard < 0 || hard > 50) {
			return; // unbreakable or far too hard
		}
		// glass, leaves, ice and near-instant blocks shatter on the first hit
		boolean fragile = st.is(Tags.Blocks.GLASS_BLOCKS) || st.is(Tags.Blocks.GLASS_PANES)
				|| st.is(net.minecraft.tags.BlockTags.LEAVES) || st.is(net.minecraft.tags.BlockTags.ICE)
				|| hard <= 0.3f;
		long[] c = CRACKS.computeIfAbsent(bp.immutable(), k -> new long[] { -1, now });
		// softer blocks crack faster
		c[0] = Math.min(10, c[0] + Math.max(1, Math.round(add * (hard <= 0.8f ? 2.0 : hard <= 2.0f ? 1.0 : 0.6))));
		c[1] = now;
		// Blocks harder than MAX_HARD stop at stage 10 and break only if fragile.
		if (fragile || (c[0] >= 10 && hard <= MAX_HARD)) {
			// The entry and the overlay are cleared before the block is removed; bp equals the
			// stored immutable key, so remove finds it.
			CRACKS.remove(bp);
			level.destroyBlockProgress(crackId(bp), bp, -1);
			// Drops come on 15% of breaks, using the player's main-hand item.
			if (level.random.nextFloat() < 0.15f) {
				Block.dropResources(st, level, bp, null, player, player.getMainHandItem());
			}
			level.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
			level.levelEvent(2001, bp, Block.getId(st));
			return;
		}
		// The overlay takes stages 0 to 9, so stage 10 on a too-hard block shows as 9.
		level.destroyBlockProgress(crackId(bp), bp, (int) Math.min(9, c[0]));
	}

	/** Negative breaker id derived from the position, so each cracked block keeps
	 *  its own overlay apart from real entity ids. */
	private static int crackId(BlockPos bp) {
		// Uses the low 30 bits of the position hash, which mixes X, Y and Z so neighbouring blocks
		// differ. The result lies between -2,000,000 and about -1,075,741,823, so it cannot overflow.
		return -2_000_000 - (bp.hashCode() & 0x3fff_ffff);
	}

	/**
	 * Follows the jab's order with larger numbers: entities are launched and tracked as flung, and
	 * a block takes a crater instead of cracks.
	 */
	private static void finish(Rush r, Player player) {
		ServerLevel level = r.level;
		double power = power(r);
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1f).normalize();
		// The finisher reaches half a block farther than a jab at the same speed.
		double reach = REACH + 0.5 + r.speed * LOOKAHEAD;
		List<LivingEntity> targets = targets(level, player, eye, look, reach);
		if (!targets.isEmpty()) {
			Vec3 at = hitPoint(targets.get(0), eye, look);
			// Power goes in the tens: power 1.3 gives 10*13 = 130, plus 1 for an entity hit, so
			// 131; blocks add 2, liquid and air add 0.
			SkillFx.play(level, (byte) 124, at, look, 1f + 10 * Math.round(power * 10), player.getId());
			HeadlineProcedure.sounds(level, at, false, 0.8 * power);
			for (LivingEntity t : targets) {
				t.invulnerableTime = 0;
				t.hurt(level.damageSources().playerAttack(player), (float) (FINISH_DAMAGE * power));
				if (!t.getType().is(Tags.EntityTypes.BOSSES)) {
					// At power 1 looking level this is 2.3 forward and 0.45 up; an upward view
					// adds half its y, and the per-target knockback scale applies after.
					Vec3 launch = look.scale(FINISH_PUSH * power).add(0, FINISH_LIFT + Math.max(0, look.y) * 0.5, 0);
					t.setDeltaMovement(launch.scale(LuminexSkillMovement.knockbackScale(t)));
					t.hurtMarked = true;
					if (t instanceof net.minecraft.world.entity.Mob m) {
						m.getNavigation().stop();
					}
					HeadlineProcedure.trackFlung(level, player, t, 0.75 * power);
				}
			}
			return;
		}
		BlockHitResult bh = level.clip(new ClipContext(eye, eye.add(look.scale(reach)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		BlockHitResult lh = LiquidDisplace.liquidHit(level, eye, eye.add(look.scale(reach)), player);
		if (lh != null && (bh.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK
				|| lh.getLocation().distanceToSqr(eye) <= bh.getLocation().distanceToSqr(eye))) {
			Vec3 at = lh.getLocation();
			SkillFx.play(level, (byte) 124, at, look, 10 * Math.round(power * 10), player.getId());
			HeadlineProcedure.sounds(level, at, false, 0.6 * power);
			LiquidDisplace.surface(level, player, at, look, 0.65 * power);
			return;
		}
		// Unlike jabs, each finisher under liquid opens a cavity, and the block case below still
		// runs.
		if (LiquidDisplace.inLiquid(level, eye)) {
			LiquidDisplace.cavity(level, player, eye.add(look.scale(2.2)), look, 0.6 * power);
		}
		if (bh.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
			// a block in reach takes the finisher as a crater
			Vec3 at = bh.getLocation();
			Vec3 n = Vec3.atLowerCornerOf(bh.getDirection().getNormal());
			SkillFx.play(level, (byte) 124, at, look, 2f + 10 * Math.round(power * 10), player.getId());
			HeadlineProcedure.sounds(level, at, true, 0.7 * power);
			// k sizes the crater and its effect: 0.55 at a standstill, 0.88 at full power.
			double k = 0.55 * power;
			SkillFx.play(level, (byte) 112, at, n, (float) (HeadlineProcedure.CRATER_LONG * k), player.getId());
			HeadlineProcedure.crater(level, player, at, n, look, k);
			return;
		}
		// nothing in reach: a burst of air in front of the fist
		Vec3 fist = eye.add(look.scale(1.2));
		SkillFx.play(level, (byte) 124, fist, look, 10 * Math.round(power * 10), player.getId());
		level.playSound(null, fist.x, fist.y, fist.z, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS,
				1.1f, 0.6f);
		level.playSound(null, fist.x, fist.y, fist.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
				0.9f, 0.5f);
	}

}
