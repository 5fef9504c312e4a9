package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.u.flight.Flight;
import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class NewsflashProcedure {

	/** Dash uptime in ticks. */
	public static final int DASH_TICKS = 4;
	/** Dash speed imparted on cast. */
	public static final double DASH_SPEED = 1.45;
	/** Boost for an airborne cast. */
	public static final double FLY_BOOST = 1.7;

	/** Hard cap on the dash's lifespan, in ticks. */
	private static final int SWEEP_TICKS = 9;
	/** How far the hit box is inflated around the swept path. */
	private static final double INFLATE = 0.6;
	/** How far ahead the hitbox leans along travel. */
	private static final double LEAD = 0.6;
	/** Base damage dealt to a rammed target. */
	private static final float DAMAGE = 6.0F;
	/** Ram-speed scaling on the hit. */
	private static final float DAMAGE_SPEED = 4.0F;
	/** Fling outward speed. */
	private static final double FLING = 1.5;
	/** Upward part of the fling. */
	private static final double FLING_LIFT = 0.35;
	/** Ticks before the same player can dash again. */
	private static final int LOCKOUT = 14;

	/** Block pipeline: mining speeds above this survive the hull. */
	private static final float MAX_HARD = 6.0F;
	/** Ticks a grounded dash keeps carving. */
	private static final int BREAK_TICKS_GROUND = 6;
	/** Ticks an airborne dash keeps carving. */
	private static final int BREAK_TICKS_FLY = 7;
	/** Maximum blocks plowed per dash. */
	private static final int BREAK_CAP = 48;
	/** Maximum debris blocks launched per dash. */
	private static final int DEBRIS_CAP = 7;

	/** Plow reach tracks how far the ram travelled last tick: bore what you covered. */
	private static final double AHEAD_MIN = 1.6;
	/**
	 * Carve reach is speed times 1.7, clamped to 1.6..6.0. For example, 1.45 blocks per tick gives
	 * about 2.47 blocks.
	 */
	private static final double AHEAD_MAX = 6.0;
	private static final double AHEAD_SCALE = 1.7;

	/** Effect ids for the dash streak and for hits. */
	private static final byte FX_STREAK = (byte) 125;
	private static final byte FX_HIT = (byte) 126;

	private static final Map<UUID, Dash> DASHES = new HashMap<>();
	private static final Map<UUID, Long> LAST = new HashMap<>();

	static {
		// Tick handling begins once this class is first loaded.
		NeoForge.EVENT_BUS.register(NewsflashProcedure.class);
	}

	private static final class Dash {
		ServerLevel level;
		UUID owner;
		int age;
		Vec3 lastPos;
		Vec3 dir;
		boolean flying;
		int broken;
		int debris;
		final Set<Integer> hit = new HashSet<>();
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player)) return;
		if (!(player.level().isClientSide())
				&& !player.isSpectator()
				&& player.isAlive()) {
			if (!SkillUse.allow(player, "REDOLANTMAN", "PASSIVE_1")) return;
			ServerLevel level = (ServerLevel) player.level();
			long now = level.getGameTime();
			Long last = LAST.get(player.getUUID());
			// The lockout is timed from the cast. At 14 ticks it outlasts the 9-tick dash.
			if (last != null && now - last < LOCKOUT) return;
			if (DASHES.containsKey(player.getUUID())) return;
			if (DeadlineProcedure.busy(player)
					|| BreakingNewsProcedure.busy(player)) return;
			if (Flight.isDiving(player)) return;
			LAST.put(player.getUUID(), now);

			boolean flying = Flight.isFlying(player);
			Vec3 look = player.getViewVector(1.0F).normalize();
			Vec3 dir;
			if (flying) {
				dir = look;
			} else {
				Vec3 flat = new Vec3(look.x, 0.0, look.z);
				// Looking nearly straight up or down leaves almost no horizontal part, so the body
				// yaw gives the heading instead.
				if (flat.lengthSqr() < 0.001) {
					float yr = player.getYRot() * Mth.DEG_TO_RAD;
					flat = new Vec3(-Mth.sin(yr), 0.0, Mth.cos(yr));
				}
				// A grounded dash tilts upward only when looking up, and never downward.
				dir = flat.normalize().add(0.0, Math.max(0.0, look.y) * 0.35, 0.0).normalize();
			}

			Dash dash = new Dash();
			dash.level = level;
			dash.owner = player.getUUID();
			dash.lastPos = player.position();
			dash.dir = dir;
			dash.flying = flying;
			// The dash is registered before the first carve so that carve counts toward the same
			// block cap.
			DASHES.put(player.getUUID(), dash);

			// Clear space ahead right away.
			carve(dash, player, player.position(), flying ? 3.5 : 3.0);
			{
				SkillFx.play(level, FX_STREAK, player.position(), dir, flying ? 1.0F : 0.0F, player.getId());
				level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8F, 0.55F);
				level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 0.7F, 0.7F);
				level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.45F, 0.8F);
			}
		}
	}

	public static boolean busy(Player player) {
		return DASHES.containsKey(player.getUUID());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (DASHES.isEmpty()) return;
		Iterator<Dash> it = DASHES.values().iterator();
		while (it.hasNext()) {
			Dash d = it.next();
			Player player = d.level.getPlayerByUUID(d.owner);
			// The dash is dropped if the owner is gone, dead or has changed level, because d.level
			// would no longer match.
			if (player == null || !player.isAlive() || player.level() != d.level) {
				it.remove();
				continue;
			}
			sweep(d, player);
			// Age rises after the sweep, so a dash gets at most SWEEP_TICKS sweeps. Removing
			// through the iterator keeps the loop over DASHES valid.
			if (++d.age >= SWEEP_TICKS) it.remove();
		}
	}

	private static void sweep(Dash d, Player player) {
		ServerLevel level = d.level;
		Vec3 pos = player.position();
		Vec3 step = pos.subtract(d.lastPos);
		d.lastPos = pos;
		double speed = step.length();
		// A jump of more than 10 blocks in one tick (squared length above 100) counts as a
		// teleport and this tick is skipped. lastPos is already updated, so the next tick measures
		// from the new spot.
		if (step.lengthSqr() > 100.0) return;

		// Keep carving ahead while the dash is young and still moving.
		if (d.age < (d.flying ? BREAK_TICKS_FLY : BREAK_TICKS_GROUND) && (d.age < 2 || speed > 0.35))
			carve(d, player, pos, Mth.clamp(speed * AHEAD_SCALE, AHEAD_MIN, AHEAD_MAX));

		// Spray liquid every other tick when moving fast through it.
		if (level.getGameTime() % 2 == 0 && speed > 0.40
				&& (LiquidDisplace.inLiquid(level, pos) || LiquidDisplace.inLiquid(level, pos.add(0.0, -0.9, 0.0))))
			LiquidDisplace.spray(level, pos, d.dir, Math.min(1.2, speed / 1.4));

		// Ram strike: this tick's swept path, leaned ahead and inflated.
		AABB box = player.getBoundingBox();
		// The box moved back by this tick's step, merged with the current box, spans the whole
		// path travelled this tick, so fast dashes cannot skip past a target between ticks.
		AABB path = box.move(step.scale(-1.0)).minmax(box)
				.expandTowards(d.dir.scale(LEAD))
				.inflate(INFLATE);
		for (Entity e : level.getEntities(player, path,
				t -> t instanceof LivingEntity le && le.isAlive() && t.isPickable())) {
			LivingEntity t = (LivingEntity) e;
			if (d.hit.contains(t.getId())
					|| HeadlineProcedure.isFriend(player, t)
					|| CollarProcedure.isHeld(t)) continue;
			d.hit.add(t.getId());

			// k runs from 0 to 1 and is full at 2 blocks per tick. Damage is 6 + 4k, so speed 1.0
			// deals 8.
			float k = (float) Mth.clamp(speed / 2.0, 0.0, 1.0);
			// This clears the post-hit immunity so the ram lands even on a target that was just
			// hurt. d.hit still limits each entity to one hit per dash.
			t.invulnerableTime = 0;
			t.hurt(level.damageSources().playerAttack(player), DAMAGE + DAMAGE_SPEED * k);
			// Bosses still take the damage but are never flung.
			if (!t.getType().is(Tags.EntityTypes.BOSSES)) {
				// Fling outward: ahead plus a lateral push from where they stand in the frame.
				Vec3 rel = t.getBoundingBox().getCenter().subtract(pos);
				// This keeps only the part of the offset across the dash line, then drops its
				// height. A target dead centre gets no sideways push.
				Vec3 side = rel.subtract(d.dir.scale(rel.dot(d.dir)));
				side = new Vec3(side.x, 0.0, side.z);
				side = side.lengthSqr() > 0.0001 ? side.normalize() : Vec3.ZERO;
				// At k = 1 the forward push is 1.5 * 1.5 = 2.25, plus 0.25 sideways and 0.35 up,
				// then scaled per target.
				Vec3 fling = d.dir.scale(FLING * (1.0 + 0.5 * k))
						.add(side.scale(0.25))
						.add(0.0, FLING_LIFT, 0.0);
				t.setDeltaMovement(fling.scale(LuminexSkillMovement.knockbackScale(t)));
				// This makes the new velocity reach the client.
				t.hurtMarked = true;
				// Stop mob pathing so it doesn't steer against the fling.
				if (t instanceof Mob m) m.getNavigation().stop();
				// Keep tracking the flung target after the hit.
				HeadlineProcedure.trackFlung(level, player, t, 0.5 + 0.3 * k);
			}
			Vec3 at = t.getBoundingBox().getCenter();
			SkillFx.play(level, FX_HIT, at, d.dir, k, player.getId());
			level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS,
					1.0F, 0.7F + level.random.nextFloat() * 0.2F);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8F, 0.6F);
		}
	}

	/** Plow blocks the body overlaps. Grounded: from feet level up.
	 *  Airborne: the full hull. */
	private static void carve(Dash d, Player player, Vec3 pos, double ahead) {
		if (d.broken >= BREAK_CAP) return;
		ServerLevel level = d.level;
		AABB box = player.getBoundingBox().move(pos.subtract(player.position()))
				.inflate(0.15, 0.0, 0.15)
				.expandTowards(d.dir.scale(ahead));
		// Grounded: feet-level corridor (+0.05 so the floor she's standing on survives).
		// Airborne: everything she physically overlaps.
		int floorY = d.flying && !player.onGround() ? Integer.MIN_VALUE : Mth.floor(pos.y + 0.05);
		BlockPos lo = BlockPos.containing(box.minX, box.minY, box.minZ);
		// Shaving 1e-4 keeps an edge lying exactly on a block boundary from pulling in the next
		// block.
		BlockPos hi = BlockPos.containing(box.maxX - 1e-4, box.maxY - 1e-4, box.maxZ - 1e-4);
		Vec3 first = null;
		for (BlockPos bp : BlockPos.betweenClosed(lo, hi)) {
			if (bp.getY() < floorY || d.broken >= BREAK_CAP) continue;
			BlockState st = level.getBlockState(bp);
			if (st.isAir() || st.hasBlockEntity() || !st.getFluidState().isEmpty()) continue;
			if (!level.mayInteract(player, bp)) continue;
			VoxelShape shape = st.getCollisionShape(level, bp);
			// Shapeless blocks are never counted toward BREAK_CAP.
			if (shape.isEmpty()) {
				// Replaceable clutter without collision is destroyed without drops.
				if (st.canBeReplaced()) level.destroyBlock(bp, false, player);
				continue;
			}
			if (!shape.bounds().move(bp).intersects(box)) continue;
			float hard = st.getDestroySpeed(level, bp);
			// A negative destroy speed marks an unbreakable block.
			if (hard < 0.0F || hard > MAX_HARD) continue;
			// betweenClosed reuses one mutable position, so it is copied before being kept.
			BlockPos at = bp.immutable();
			d.broken++;
			if (first == null) first = Vec3.atCenterOf(at);
			boolean glass = st.is(Tags.Blocks.GLASS_BLOCKS) || st.is(Tags.Blocks.GLASS_PANES);
			// A few solid, non-glass blocks fly off as debris along the dash line.
			if (!glass && d.debris < DEBRIS_CAP && st.isCollisionShapeFullBlock(level, at)
					&& level.random.nextFloat() < 0.35F) {
				RandomSource rnd = level.random;
				Vec3 vel = d.dir.scale(0.6 + rnd.nextDouble() * 0.5)
						.add((rnd.nextDouble() - 0.5) * 0.35,
								0.12 + rnd.nextDouble() * 0.25,
								(rnd.nextDouble() - 0.5) * 0.35);
				HeadlineProcedure.launchDebris(level, at, st, vel);
				d.debris++;
				continue;
			}
			// Small chance to drop the block's resources before it is removed.
			if (level.random.nextFloat() < 0.06F)
				Block.dropResources(st, level, at, null, player, player.getMainHandItem());
			level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
			if (glass || level.random.nextFloat() < 0.45F)
				level.levelEvent(2001, at, Block.getId(st));
		}
		if (first != null) {
			SkillFx.play(level, FX_HIT, first, d.dir, 0.6F, player.getId());
			level.playSound(null, first.x, first.y, first.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
					0.45F, 1.4F + level.random.nextFloat() * 0.2F);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// LAST holds the stopped server's game times; a new world's clock starts lower.
		LAST.clear();
	}
}
