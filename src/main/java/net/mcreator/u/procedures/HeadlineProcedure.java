package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.u.flight.Flight;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Skill 1 — HEADLINE. After a short windup the player punches with alternating hands;
 * the blow grows with how fast the player is moving. What the fist meets decides the effect:
 *
 *   • a living entity — damaged and flung along the aim; a flung body that slams into
 *     a wall or floor at speed gouges a crater of its own;
 *   • a block — a crater is carved, some blocks are thrown as falling debris;
 *   • a liquid — the surface is displaced;
 *   • empty air — a cone blast pushes nearby things and a longer pressure wave strikes
 *     the first target, liquid or block along the aim, weaker the farther it travels.
 * Every impact also sends out a quake that damages and pushes nearby entities.
 * Friends (owned pets, allies, creative/spectator players) are spared.
 */
public class HeadlineProcedure {
	static {
		// Registering the class lets the static tick handler receive server ticks once the class
		// is loaded.
		NeoForge.EVENT_BUS.register(HeadlineProcedure.class);
	}

	public static final int WINDUP = 8;
	public static final int WINDUP_FLY = 6;
	public static final int WINDUP_FAST = 4;

	private static final double REACH = 5.0;
	private static final double ENTITY_REACH = 4.5;
	private static final double LOOKAHEAD = 2.5;
	private static final double SPEED_FULL = 3.2;
	private static final double SPEED_GAIN = 1.2;
	private static final float HIT_DAMAGE = 16.0f;
	private static final double HIT_PUSH = 2.8;
	private static final double HIT_LIFT = 0.4;
	static final double CRATER_LONG = 4.2;
	static final double CRATER_WIDE = 3.0;
	static final double CRATER_DEEP = 2.3;
	private static final float MAX_HARDNESS = 6.0f;
	private static final double QUAKE_R = 5.0;
	private static final float QUAKE_DAMAGE = 8.0f;
	private static final double AIR_RANGE = 8.0;
	private static final double AIR_HALF = Math.toRadians(28.0);
	private static final double AIR_PUSH = 1.6;
	//Base sideways tolerance for catching an entity that lies just off the aim line
	private static final double AIM_ASSIST = 0.9;
	//The pressure wave's range grows with sqrt(power); its force falls from WAVE_NEAR
	//at the start of the range to WAVE_FAR at its far end
	private static final double WAVE_RANGE = 13.0;
	private static final double WAVE_NEAR = 0.85;
	private static final double WAVE_FAR = 0.45;
	private static final int DEBRIS = 8;
	private static final float DROP_CHANCE = 0.1f;

	private static final double SLAM_SPEED = 0.7;
	private static final int FLUNG_TICKS = 40;
	private static final int LOCKOUT = 16;

	private static final List<Debris> DEBRIS_LIST = new ArrayList<>();
	private static final List<Punch> PUNCHES = new ArrayList<>();
	private static final List<Flung> FLUNG = new ArrayList<>();
	private static final Map<UUID, Long> LAST = new HashMap<>();
	private static final Map<UUID, Boolean> LAST_LEFT = new HashMap<>();

	//a punch waiting out its windup
	private static final class Punch {
		ServerLevel level;
		UUID owner;
		boolean left;
		int age;
		int windup;
		Vec3 lastPos;
		double speed;
	}

	//a block thrown out of a crater, flying until it lands
	private static final class Debris {
		ServerLevel level;
		BlockState state;
		double[] p;
		double[] v;
		int age;
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.level().isClientSide() || player.isSpectator() || !player.isAlive())
			return;
		if (!SkillUse.allow(player, "REDOLANTMAN", "SKILL_1"))
			return;
		ServerLevel level = (ServerLevel) player.level();
		long now = level.getGameTime();
		Long last = LAST.get(player.getUUID());
		// Punch starts are at least 16 game ticks apart, counted from the start and not from the
		// strike.
		if (last != null && now >= last && now - last < LOCKOUT)
			return;
		//no punch while another technique is in progress
		if (BreakingNewsProcedure.busy(player) || DeadlineProcedure.busy(player) || ObituaryProcedure.busy(player)
				|| GroundPoundProcedure.busy(player))
			return;

		// The timestamp is recorded before the busy checks of later calls, so a second press
		// during the windup is refused by the lockout.
		LAST.put(player.getUUID(), now);

		Punch p = new Punch();
		p.level = level;
		p.owner = player.getUUID();
		//First punch picks a random side; afterwards sides alternate, with a 25% chance to repeat
		Boolean prev = LAST_LEFT.get(player.getUUID());
		p.left = prev == null ? level.getRandom().nextBoolean()
				: level.getRandom().nextFloat() < 0.25f ? prev : !prev;
		//While holding someone with the collar, always punch with the right hand
		if (CollarProcedure.isHolding(player))
			p.left = false;
		// The hand is stored after the collar override, so the next punch alternates from the
		// right hand.
		LAST_LEFT.put(player.getUUID(), p.left);
		p.lastPos = player.position();

		double v = player.position().distanceTo(new Vec3(player.xo, player.yo, player.zo));
		// On foot the windup is always 8 ticks. In flight it is 4 ticks when the last tick moved
		// more than 1.5 blocks, otherwise 6.
		p.windup = !Flight.isFlying(player) ? WINDUP : v > 1.5 ? WINDUP_FAST : WINDUP_FLY;
		PUNCHES.add(p);

		//windup effect: side and windup length are packed into the float argument
		Vec3 look = player.getViewVector(1.0f);
		// Example: a left punch with a 6-tick windup sends 1 + 2·6 = 13. A right punch with an
		// 8-tick windup sends 16.
		SkillFx.play(level, (byte) 110, player.getEyePosition(), look,
				(p.left ? 1.0f : 0.0f) + 2.0f * p.windup, player.getId());
		level.playSound(null, player.getX(), player.getY() + 1, player.getZ(),
				SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8f, 0.6f);
		level.playSound(null, player.getX(), player.getY() + 1, player.getZ(),
				SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.6f, 0.6f);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (!PUNCHES.isEmpty()) {
			var it = PUNCHES.iterator();
			while (it.hasNext()) {
				Punch p = it.next();
				Player player = p.level.getPlayerByUUID(p.owner);
				if (player == null || !player.isAlive()) {
					it.remove();
					continue;
				}
				Vec3 pos = player.position();
				// The sampled speed is smoothed, moving 60% of the way toward this tick's distance
				// moved. A player who stops mid-windup still strikes with most of the speed built
				// up before.
				p.speed = Mth.lerp(0.6, p.speed, pos.distanceTo(p.lastPos));
				p.lastPos = pos;
				if (++p.age >= p.windup) {
					strike(p.level, player, p.left, p.speed);
					it.remove();
				}
			}
		}

		// Debris and flung bodies are stepped after the punches. Anything a strike adds this tick
		// is advanced in the same tick, so a new flung body already reaches age 1 here.
		if (!DEBRIS_LIST.isEmpty()) {
			var it = DEBRIS_LIST.iterator();
			while (it.hasNext()) {
				if (tickDebris(it.next()))
					it.remove();
			}
		}
		if (!FLUNG.isEmpty()) {
			var it = FLUNG.iterator();
			while (it.hasNext()) {
				if (tickFlung(it.next()))
					it.remove();
			}
		}
	}

	private static void strike(ServerLevel level, Player player, boolean left, double speed) {
		// Example: a smoothed speed of 1.6 gives sk = 0.5 and power = 1.6. Any speed of at least
		// 3.2 gives the maximum, 2.2. A standing punch has power 1.0.
		double sk = Mth.clamp(speed / SPEED_FULL, 0.0, 1.0);
		double power = 1.0 + SPEED_GAIN * sk;

		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1.0f).normalize();
		//reach extends with how fast the player is moving
		double reach = REACH + speed * LOOKAHEAD;
		// Example: a speed of 1.0 gives block reach 7.5 and entity reach 7.0.
		double eReach = ENTITY_REACH + speed * LOOKAHEAD;

		BlockHitResult bh = level.clip(new ClipContext(eye, eye.add(look.scale(reach)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		double blockDist = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation().distanceTo(eye) : Double.MAX_VALUE;

		LivingEntity target = null;
		Vec3 targetHit = null;

		//An entity held by the collar is released and takes the punch directly
		LivingEntity held = CollarProcedure.heldBy(player);
		// The held entity is struck before any block, liquid or aim check, so it is hit even if
		// something stands in between.
		if (held != null) {
			CollarProcedure.releaseForPunch(player);
			Vec3 hitAt = held.position().add(0.0, held.getBbHeight() * 0.75, 0.0);
			float pw0 = Math.round(power * 10.0) * 100.0f;
			SkillFx.play(level, (byte) 111, hitAt, look, 1.0f + (left ? 10.0f : 0.0f) + pw0, player.getId());
			sounds(level, hitAt, false, power);
			hitEntity(level, player, held, hitAt, look, power);
			return;
		}

		BlockHitResult lh = LiquidDisplace.liquidHit(level, eye, eye.add(look.scale(reach)), player);
		double liquidDist = lh != null ? lh.getLocation().distanceTo(eye) : Double.MAX_VALUE;

		//punching while submerged clears a cavity in front of the fist
		if (LiquidDisplace.inLiquid(level, eye))
			LiquidDisplace.cavity(level, player, eye.add(look.scale(Math.min(2.4, blockDist))),
					look, power * 0.8);

		// An entity is chosen only if it is closer than eReach and in front of the first block and
		// the first liquid.
		double best = Math.min(eReach, Math.min(blockDist, liquidDist));

		//find the nearest living entity along the aim, in front of any block or liquid
		Vec3 end = eye.add(look.scale(eReach));
		for (Entity e : level.getEntities(player, new AABB(eye, end).inflate(1.9),
				x -> x instanceof LivingEntity && x.isAlive() && x.isPickable() && !CollarProcedure.isHeld(x))) {
			Optional<Vec3> hit = e.getBoundingBox().inflate(0.4).clip(eye, end);
			//A direct box hit wins; otherwise an entity close enough to the ray, with a clear
			//line of sight to its centre, still counts as hit
			Vec3 at;
			if (hit.isPresent()) {
				at = hit.get();
			} else {
				Vec3 c = e.getBoundingBox().getCenter();
				double along = c.subtract(eye).dot(look);
				// Entities whose centre is less than 0.5 ahead, or beyond reach plus half their
				// width, are not caught by aim assist.
				if (along < 0.5 || along > eReach + e.getBbWidth() * 0.5)
					continue;
				Vec3 onRay = eye.add(look.scale(along));
				// The sideways tolerance widens with distance. Example: a 0.6-wide mob 4 blocks
				// out is caught within 0.9 + 0.48 + 0.3 = 1.68 of the ray.
				if (onRay.distanceTo(c) > AIM_ASSIST + 0.12 * along + e.getBbWidth() * 0.5)
					continue;
				// Aim assist needs a clear line from the eye to the entity's centre, so nothing is
				// hit through a wall.
				if (level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.BLOCK)
					continue;
				// The hit point is where the segment from the ray to the centre enters the
				// slightly grown box, or the centre itself.
				at = e.getBoundingBox().inflate(0.1).clip(onRay, c).orElse(c);
			}
			double d = at.distanceTo(eye);
			if (d < best) {
				best = d;
				target = (LivingEntity) e;
				targetHit = at;
			}
		}

		float side = left ? 10.0f : 0.0f;
		// Power is rounded to tenths and scaled by 100, so it stays above the side (0 or 10) and
		// the kind code (0–3). Example: power 2.2 with a left hand and an entity hit gives 2200 +
		// 10 + 1 = 2211.
		float pw = Math.round(power * 10.0) * 100.0f;

		if (target != null) {
			SkillFx.play(level, (byte) 111, targetHit, look, 1.0f + side + pw, player.getId());
			sounds(level, targetHit, false, power);
			hitEntity(level, player, target, targetHit, look, power);
			return;
		}

		// A liquid wins a tie with a block at the same distance.
		if (lh != null && liquidDist <= blockDist) {
			Vec3 at = lh.getLocation();
			SkillFx.play(level, (byte) 111, at, look, 3.0f + side + pw, player.getId());
			level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_STRONG,
					SoundSource.PLAYERS, 1.2f, 0.5f);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.WIND_CHARGE_BURST.value(),
					SoundSource.PLAYERS, 1.0f, 0.5f);
			LiquidDisplace.surface(level, player, at, look, power);
			return;
		}

		if (bh.getType() == HitResult.Type.BLOCK) {
			Vec3 at = bh.getLocation();
			Vec3 n = Vec3.atLowerCornerOf(bh.getDirection().getNormal());
			SkillFx.play(level, (byte) 111, at, look, 2.0f + side + pw, player.getId());
			sounds(level, at, true, power);
			crater(level, player, at, n, look, power);
			quake(level, player, at, n, power, null);
			return;
		}

		//nothing in reach: the punch strikes the air
		Vec3 fist = eye.add(look.scale(1.2));
		SkillFx.play(level, (byte) 111, fist, look, side + pw, player.getId());
		airBlast(level, player, eye, look, power);
		pressureWave(level, player, eye, look, power, reach);
		level.playSound(null, fist.x, fist.y, fist.z, SoundEvents.WIND_CHARGE_BURST.value(),
				SoundSource.PLAYERS, 1.3f, 0.6f);
		level.playSound(null, fist.x, fist.y, fist.z, SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.PLAYERS, 1.0f, 0.45f);
		level.playSound(null, fist.x, fist.y, fist.z, SoundEvents.BREEZE_JUMP,
				SoundSource.PLAYERS, 1.0f, 0.5f);
	}

	//Impact sounds, louder with power; ground hits add the heavy mace smash and an anvil,
	//other hits the mace air swing
	static void sounds(ServerLevel level, Vec3 at, boolean ground, double power) {
		float v = (float) Math.min(2.0, 1.2 + 0.3 * power);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, v, 0.5f);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, v, 0.55f);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, v, 0.55f);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, v, 0.5f);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6f * v, 0.5f);
		if (ground) {
			level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, v + 0.4f, 0.6f);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.35f, 0.5f);
		} else {
			level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_AIR, SoundSource.PLAYERS, v, 0.7f);
		}
	}

	//── PUBLIC HOOKS ─────────────────────────────────────────────────────────────────

	/** starts tracking a thrown target so it slams into whatever block it hits at speed;
	    replaces any earlier tracking of the same entity */
	public static void trackFlung(ServerLevel level, Player owner, LivingEntity target, double power) {
		if (!movable(target))
			return;
		// Any earlier record for the same entity is dropped, so one body is never slammed twice.
		FLUNG.removeIf(other -> other.id == target.getId());
		Flung f = new Flung();
		f.level = level;
		f.owner = owner.getUUID();
		f.id = target.getId();
		f.power = power;
		f.lastVel = target.getDeltaMovement();
		FLUNG.add(f);
	}

	/** removes the block at pos and launches it as flying debris with the given velocity */
	public static void launchDebris(ServerLevel level, BlockPos pos, BlockState state, Vec3 vel) {
		Vec3 start = Vec3.atCenterOf(pos);
		Debris d = new Debris();
		d.level = level;
		d.state = state;
		d.p = new double[] { start.x, start.y, start.z };
		d.v = new double[] { vel.x, vel.y, vel.z };
		DEBRIS_LIST.add(d);
		SkillFx.play(level, (byte) 114, start, vel, Block.getId(state), -1);
		// The effect is sent with the block state before the block is cleared.
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
	}

	/** is this player mid-punch? */
	public static boolean busy(Player player) {
		for (Punch p : PUNCHES) {
			if (p.owner.equals(player.getUUID()))
				return true;
		}
		return false;
	}

	//── LIFTED BODIES ────────────────────────────────────────────────────────────────

	private static final class Flung {
		ServerLevel level;
		UUID owner;
		int id;
		int age;
		Vec3 lastVel = Vec3.ZERO;
		double power;
		boolean wet;
	}

	//── FRIENDS AND KNOCKBACK ────────────────────────────────────────────────────────
	// A friend is an owned pet, an ally, or a player in creative or spectator mode.
	public static boolean isFriend(Player owner, Entity e) {
		return friend(owner, e);
	}

	private static boolean friend(Player owner, Entity e) {
		if (e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID()))
			return true;
		// Allies and creative or spectator players are spared, whoever owns them.
		return owner.isAlliedTo(e) || e instanceof Player pl && (pl.isCreative() || pl.isSpectator());
	}

	private static boolean movable(LivingEntity le) {
		// Entity types tagged as bosses are never moved, flung or tracked.
		return !le.getType().is(Tags.EntityTypes.BOSSES);
	}

	//knockback: keeps a fifth of the current velocity and adds the push and lift,
	//both scaled by the entity's knockback weight
	private static void push(LivingEntity le, Vec3 dir, double push, double lift) {
		if (!movable(le))
			return;
		double kb = LuminexSkillMovement.knockbackScale(le);
		// Only a fifth of the old velocity is kept, so the push dominates. kb scales both the push
		// and the lift.
		le.setDeltaMovement(le.getDeltaMovement().scale(0.2).add(dir.scale(push * kb)).add(0.0, lift * kb, 0.0));

		// This makes the new velocity reach clients.
		le.hurtMarked = true;
		// Navigation is stopped so a mob does not steer straight back against the push.
		if (le instanceof Mob m)
			m.getNavigation().stop();
	}

	private static void hitEntity(ServerLevel level, Player player, LivingEntity target, Vec3 at, Vec3 look, double power) {
		// Friends take nothing at all: no damage, launch, crater or quake.
		if (friend(player, target))
			return;
		// Example: power 1.6 deals 16 · 1.6 = 25.6 damage.
		target.hurt(level.damageSources().playerAttack(player), (float) (HIT_DAMAGE * power));

		//launch along the aim, with a flat lift plus extra when aiming upward
		Vec3 launch = look.scale(HIT_PUSH * power).add(0.0, HIT_LIFT + Math.max(0.0, look.y) * 0.6, 0.0);
		//bosses take the damage but are not launched or tracked
		if (movable(target)) {
			Flung f = new Flung();
			f.level = level;
			f.owner = player.getUUID();
			f.id = target.getId();
			f.power = power;
			// The launch is scaled by the target's knockback weight. The previous velocity is
			// discarded here, unlike in push().
			target.setDeltaMovement(launch.scale(LuminexSkillMovement.knockbackScale(target)));
			target.hurtMarked = true;
			if (target instanceof Mob m)
				m.getNavigation().stop();
			// Tracking starts with the launch velocity, so a wall struck on the next tick is
			// measured at full speed.
			f.lastVel = target.getDeltaMovement();
			FLUNG.removeIf(other -> other.id == target.getId());
			FLUNG.add(f);
		}

		//crater the block just behind the target, or else the ground beneath it
		Vec3 from = target.getBoundingBox().getCenter();
		BlockHitResult behind = level.clip(new ClipContext(from, from.add(look.scale(3.0)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
		if (behind.getType() == HitResult.Type.BLOCK) {
			Vec3 n = Vec3.atLowerCornerOf(behind.getDirection().getNormal());
			SkillFx.play(level, (byte) 112, behind.getLocation(), n, (float) (CRATER_LONG * 0.8 * power), player.getId());
			crater(level, player, behind.getLocation(), n, look, 0.8 * power);
		} else {
			BlockHitResult ground = level.clip(new ClipContext(target.position().add(0.0, 0.5, 0.0),
					target.position().add(0.0, -2.5, 0.0), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, target));
			if (ground.getType() == HitResult.Type.BLOCK) {
				Vec3 n = new Vec3(0.0, 1.0, 0.0);
				SkillFx.play(level, (byte) 112, ground.getLocation(), n, (float) (CRATER_LONG * 0.6 * power), player.getId());
				crater(level, player, ground.getLocation(), n, look, 0.6 * power);
			}
		}

		// The quake normal points back toward the player, so nearby entities are pushed partly
		// toward the puncher. The struck target is skipped.
		quake(level, player, at, look.scale(-1.0), power * 0.7, target);
	}

	//── THE FLIGHT ────────────────────────────────────────────────────────────────────

	//a thrown body: slams into a wall, floor or ceiling it hits at speed, and stops being
	//tracked once it settles on the ground or after FLUNG_TICKS
	private static boolean tickFlung(Flung f) {
		Entity e = f.level.getEntity(f.id);
		if (!(e instanceof LivingEntity le) || !le.isAlive() || ++f.age > FLUNG_TICKS)
			return true;

		// The velocity saved on the previous tick is used, because the collision this tick has
		// already cut the current one.
		Vec3 v = f.lastVel;
		double sp = v.length();

		//entering water or lava fast plunges the body through the liquid, once per entry
		boolean inLiquid = le.isInWater() || le.isInLava();
		// age > 1 skips the tick of the launch. f.wet blocks a second plunge until the body has
		// left the liquid.
		if (inLiquid && !f.wet && f.age > 1 && sp > 0.55)
			LiquidDisplace.plunge(f.level, le, le, v);
		f.wet = inLiquid;

		// A wall slam needs more than 0.7 of horizontal speed, and a floor or ceiling slam more
		// than 0.7 of vertical speed.
		boolean wall = le.horizontalCollision && Math.sqrt(v.x * v.x + v.z * v.z) > SLAM_SPEED;
		boolean floorOrCeil = le.verticalCollision && Math.abs(v.y) > SLAM_SPEED;
		if ((wall || floorOrCeil) && sp > SLAM_SPEED) {
			Vec3 dir = v.normalize();
			Vec3 c = le.getBoundingBox().getCenter();
			//look for the struck block along the last velocity
			BlockHitResult hit = f.level.clip(new ClipContext(c, c.add(dir.scale(le.getBbWidth() + 1.6)),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, le));
			if (hit.getType() != HitResult.Type.BLOCK && wall) {
				//for a wall hit, retry with the horizontal direction only
				Vec3 hd = new Vec3(v.x, 0.0, v.z).normalize();
				hit = f.level.clip(new ClipContext(c, c.add(hd.scale(le.getBbWidth() + 1.6)),
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, le));
			}
			if (hit.getType() == HitResult.Type.BLOCK) {
				Player owner = f.level.getPlayerByUUID(f.owner);
				//slam strength from impact speed, capped, and from the punch power
				double k = Mth.clamp(sp / 3.36, 0.45, 1.3) * 0.75 * Math.min(1.4, f.power);
				// Example: impact speed 1.68 and punch power 1.6 give 0.5 · 0.75 · 1.4 = 0.525.
				Vec3 at = hit.getLocation();
				Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
				SkillFx.play(f.level, (byte) 112, at, n, (float) (CRATER_LONG * k), le.getId());
				SkillFx.play(f.level, (byte) 113, at, dir, (float) k, le.getId());
				// With the thrower gone, only the effects and sounds play; no crater, damage or
				// quake happens.
				if (owner != null) {
					crater(f.level, owner, at, n, dir, k);
					le.hurt(f.level.damageSources().playerAttack(owner), (float) (4.0 + 8.0 * k));
					quake(f.level, owner, at, n, 0.8 * k, le);
				}
				sounds(f.level, at, true, k);
				// After a slam the body keeps a small drift along the impact direction and stops
				// being tracked.
				le.setDeltaMovement(dir.scale(0.25));
				le.hurtMarked = true;
				return true;
			}
		}

		f.lastVel = le.getDeltaMovement();
		// Tracking ends once the body is on the ground, older than 3 ticks, and moving under 0.2.
		return le.onGround() && f.age > 3 && sp < 0.2;
	}

	//── THE AIR PUNCH ─────────────────────────────────────────────────────────────────

	//A long-range wave along the aim: it hits the first entity beyond half the reach,
	//else a liquid surface, else a block, with force falling off over the range
	private static void pressureWave(ServerLevel level, Player player, Vec3 eye, Vec3 look, double power, double reach) {
		// Example: power 1 reaches 13 blocks, and power 2.2 reaches about 19.3.
		double range = WAVE_RANGE * Math.sqrt(power);
		BlockHitResult bh = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		double wall = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation().distanceTo(eye) : range;
		BlockHitResult lh = LiquidDisplace.liquidHit(level, eye, eye.add(look.scale(range)), player);
		boolean liquid = lh != null && lh.getLocation().distanceTo(eye) <= wall;
		if (liquid)
			wall = lh.getLocation().distanceTo(eye);

		LivingEntity target = null;
		Vec3 targetAt = null;
		double best = wall;
		Vec3 end = eye.add(look.scale(wall));
		for (Entity e : level.getEntities(player, new AABB(eye, end).inflate(2.0),
				x -> x instanceof LivingEntity && x.isAlive() && x.isPickable() && !CollarProcedure.isHeld(x))) {
			if (friend(player, e))
				continue;
			Vec3 c = e.getBoundingBox().getCenter();
			double along = c.subtract(eye).dot(look);
			// Entities nearer than half the punch reach are left to the cone blast. best shrinks
			// as candidates are found, so the nearest one along the ray wins.
			if (along < reach * 0.5 || along > best)
				continue;
			Vec3 onRay = eye.add(look.scale(along));
			// The line of sight is checked from the ray to the centre, not from the eye.
			if (onRay.distanceTo(c) > 1.3 + 0.06 * along + e.getBbWidth() * 0.5
					|| level.clip(new ClipContext(onRay, c, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.BLOCK)
				continue;
			best = along;
			target = (LivingEntity) e;
			targetAt = e.getBoundingBox().inflate(0.1).clip(onRay, c).orElse(c);
		}

		if (target != null) {
			// Example: a target halfway along the range takes lerp(0.5, 0.85, 0.45) = 0.65 times
			// the power.
			double k = Mth.lerp(Mth.clamp(best / range, 0.0, 1.0), WAVE_NEAR, WAVE_FAR) * power;
			float pw = Math.round(k * 10.0) * 100.0f;
			SkillFx.play(level, (byte) 111, targetAt, look, 1.0f + pw, -1);
			sounds(level, targetAt, false, k);
			hitEntity(level, player, target, targetAt, look, k);
			return;
		}
		if (liquid) {
			double k = Mth.lerp(Mth.clamp(wall / range, 0.0, 1.0), WAVE_NEAR, WAVE_FAR) * power;
			LiquidDisplace.surface(level, player, lh.getLocation(), look, k);
			return;
		}
		if (bh.getType() != HitResult.Type.BLOCK)
			return;
		double k = Mth.lerp(Mth.clamp(wall / range, 0.0, 1.0), WAVE_NEAR, WAVE_FAR) * power;
		Vec3 at = bh.getLocation();
		Vec3 n = Vec3.atLowerCornerOf(bh.getDirection().getNormal());

		float pw = Math.round(k * 10.0) * 100.0f;
		SkillFx.play(level, (byte) 112, at, n, (float) (CRATER_LONG * k), player.getId());
		sounds(level, at, true, k);
		crater(level, player, at, n, look, k);
		quake(level, player, at, n, k * 0.8, null);
	}

	//A cone blast in front of the player: items are pushed, non-friendly living
	//entities are damaged and knocked back, weaker with distance
	private static void airBlast(ServerLevel level, Player player, Vec3 eye, Vec3 look, double power) {
		double cosHalf = Math.cos(AIR_HALF);
		// The cone has a 28° half-angle and reaches 8·sqrt(power) blocks. Power 2.2 gives about
		// 11.9.
		double range = AIR_RANGE * Math.sqrt(power);
		for (Entity e : level.getEntities(player, new AABB(eye, eye).inflate(range + 1.0),
				x -> x.isAlive() && !CollarProcedure.isHeld(x))) {
			Vec3 rel = e.getBoundingBox().getCenter().subtract(eye);
			double d = rel.length();
			if (d > range || d < 0.001 || rel.dot(look) / d < cosHalf)
				continue;
			if (level.clip(new ClipContext(eye, e.getBoundingBox().getCenter(),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()))
					.getType() == HitResult.Type.BLOCK)
				continue;
			// Force falls linearly from 1 at the eye to 0 at the edge of the range.
			double k = 1.0 - d / range;
			if (e instanceof ItemEntity) {
				e.setDeltaMovement(e.getDeltaMovement().add(look.scale(k)).add(0.0, 0.2 * k, 0.0));
				e.hurtMarked = true;
			} else if (e instanceof LivingEntity le && !friend(player, le)) {
				le.hurt(level.damageSources().playerAttack(player), (float) ((2.0 + 3.0 * k) * power));
				push(le, look, AIR_PUSH * k * power, 0.2 + 0.25 * k);
			}
		}
	}

	//Damages and pushes non-friendly living entities around an impact point, strongest
	//at the centre; they are pushed away along the surface and slightly off it
	static void quake(ServerLevel level, Player player, Vec3 at, Vec3 n, double power, Entity skip) {
		// Example: power 1 gives a radius of 5, and power 2.2 gives about 7.4. Distance is
		// measured from the entity's mid-height.
		double R = QUAKE_R * Math.sqrt(power);
		for (Entity e : level.getEntities(player, new AABB(at, at).inflate(R + 1.0),
				x -> x instanceof LivingEntity && x.isAlive() && !CollarProcedure.isHeld(x))) {
			LivingEntity le = (LivingEntity) e;
			if (le == skip || friend(player, le))
				continue;
			Vec3 rel = le.position().add(0.0, le.getBbHeight() * 0.5, 0.0).subtract(at);
			double d = rel.length();
			if (d > R)
				continue;
			double k = 1.0 - d / R; //closer to the impact = stronger
			// The offset is projected onto the surface plane and tilted 0.4 off it. An entity
			// straight along the normal is pushed along the normal.
			Vec3 away = rel.subtract(n.scale(rel.dot(n)));
			away = away.lengthSqr() < 0.0001 ? n : away.normalize().add(n.scale(0.4)).normalize();
			// Example: at power 1 the damage is 10 at the centre and drops to 2 at the rim.
			le.hurt(level.damageSources().playerAttack(player), (float) ((2.0 + QUAKE_DAMAGE * k) * power));
			push(le, away, (0.6 + 1.2 * k) * Math.sqrt(power), 0.3 + 0.35 * k);
		}
	}

	//── THE CRATER ────────────────────────────────────────────────────────────────────

	//deterministic per-position value in [0, 1], used to roughen the crater edge
	private static double noise(BlockPos p) {
		// The result is the low 16 bits divided by 65535, so it is always in [0, 1] and fixed for
		// a given position.
		long h = p.asLong() * -7046029254386353131L;
		h ^= h >>> 29;
		h *= -4658895280553007687L;
		h ^= h >>> 32;
		return (h & 0xFFFFL) / 65535.0;
	}

	static void crater(ServerLevel level, Player player, Vec3 at, Vec3 n, Vec3 look, double k) {
		//an impact under liquid first clears a cavity in front of the surface
		Vec3 wet = at.add(n.scale(0.5));
		// Impacts weaker than 0.15 do not clear a cavity.
		if (LiquidDisplace.inLiquid(level, wet) && k > 0.15)
			LiquidDisplace.cavity(level, player, at.add(n.scale(0.6 + 0.6 * k)), n, k * 0.9);
		double L = CRATER_LONG * k;
		double Wd = CRATER_WIDE * k;
		double D1 = CRATER_DEEP * k;

		//u: the punch direction projected onto the surface, v: across it
		Vec3 u = look.subtract(n.scale(look.dot(n)));
		// When the aim is almost along the normal (projected length under 0.2), another direction
		// is used. Floors and ceilings use a shifted horizontal look; walls use up.
		if (u.lengthSqr() < 0.04) {
			Vec3 ref = Math.abs(n.y) > 0.9 ? new Vec3(look.x + 0.3, 0, look.z + 0.1) : new Vec3(0, 1, 0);
			u = ref.subtract(n.scale(ref.dot(n)));
		}
		u = u.normalize();
		// u, v and n form an orthonormal frame on the struck face.
		Vec3 v = n.cross(u).normalize();
		// The centre sits 0.3 out from the surface.
		Vec3 c = at.add(n.scale(0.3));

		// The scan cube spans ceil(L)+1 cells each way. For k=1, L=4.2 gives r=6, so 13³ = 2197
		// cells are tested. For k=2.2, r=11 gives 23³ = 12167.
		int r = (int) Math.ceil(L) + 1;
		BlockPos base = BlockPos.containing(c);
		List<BlockPos> broken = new ArrayList<>();
		for (int dx = -r; dx <= r; dx++)
			for (int dy = -r; dy <= r; dy++)
				for (int dz = -r; dz <= r; dz++) {
					BlockPos pos = base.offset(dx, dy, dz);
					Vec3 d = Vec3.atCenterOf(pos).subtract(c);
					double depth = -d.dot(n); //how far BELOW the struck surface (+n outward)
					// Cells more than 0.6 above the surface are skipped.
					if (depth < -0.6)
						continue;
					double x = d.dot(u) / L;
					double y = d.dot(v) / Wd;
					// Cells slightly above the surface count as depth 0, so only their spread
					// along the face matters.
					double z = Math.max(0.0, depth) / D1;
					//half-ellipsoid with a noisy edge
					double e = x * x + y * y + z * z + (noise(pos) - 0.5) * 0.4;
					// The noise term adds between −0.2 and +0.2, which roughens the ellipsoid's
					// edge.
					if (e > 1.0)
						continue;
					BlockState state = level.getBlockState(pos);
					// Waterlogged blocks are kept as well, since their fluid state is not empty.
					if (state.isAir() || !state.getFluidState().isEmpty())
						continue;
					if (state.hasBlockEntity())
						continue; //never split open chests and the like
					float hard = state.getDestroySpeed(level, pos);
					// Unbreakable blocks (negative hardness) and blocks harder than 6 stay.
					if (hard < 0.0f || hard > MAX_HARDNESS)
						continue;
					if (!level.mayInteract(player, pos))
						continue;
					broken.add(pos);
				}

		//farthest blocks first; some exposed full blocks are thrown as debris,
		//the rest are removed with a small chance to drop
		broken.sort((a, b) -> Double.compare(
				Vec3.atCenterOf(b).distanceToSqr(c), Vec3.atCenterOf(a).distanceToSqr(c)));
		int flung = 0;
		// Example: k=1 allows 8 thrown blocks. Any k of 1.8 or more allows 14.
		int maxFlung = (int) Math.round(DEBRIS * Math.min(1.8, k));
		// exposed() reads the world while blocks are being cleared. Because blocks are handled
		// farthest first, inner blocks near the centre often border cells that are already air and
		// can still be thrown.
		for (BlockPos pos : broken) {
			BlockState state = level.getBlockState(pos);
			// Only full, exposed blocks can be thrown, each with a 45% chance, until the cap is
			// reached.
			if (flung >= maxFlung || !state.isCollisionShapeFullBlock(level, pos)
					|| level.random.nextFloat() >= 0.45f || !exposed(level, pos)) {
				if (level.random.nextFloat() < DROP_CHANCE)
					Block.dropResources(state, level, pos, null, player, player.getMainHandItem());
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
				continue;
			}
			Vec3 out = Vec3.atCenterOf(pos).subtract(c);
			out = out.subtract(n.scale(out.dot(n)));
			// A block straight along the normal from the centre is thrown along u.
			out = out.lengthSqr() < 0.0001 ? u : out.normalize();
			// Debris moves 0.3–0.6 outward and 0.5–0.85 off the surface.
			Vec3 vel = out.scale(0.3 + level.random.nextDouble() * 0.3)
					.add(n.scale(0.5 + level.random.nextDouble() * 0.35));
			Debris d = new Debris();
			d.level = level;
			d.state = state;
			d.p = new double[] { pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5 };
			d.v = new double[] { vel.x, vel.y, vel.z };
			DEBRIS_LIST.add(d);
			SkillFx.play(level, (byte) 114, Vec3.atCenterOf(pos), vel, Block.getId(state), -1);
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
			flung++;
		}
	}

	//── THE DEBRIS ────────────────────────────────────────────────────────────────────

	//advances one flying block; when it lands it is placed if the cell is free,
	//otherwise dropped as items. Returns true once the debris is finished
	private static boolean tickDebris(Debris d) {
		// A non-null cell means the debris has landed there.
		BlockPos cell = HeadlineDebris.step(d.level, d.p, d.v);
		if (cell == null) {
			//still flying: give up after 160 ticks or once below the world
			if (++d.age < 160 && d.p[1] > d.level.getMinBuildHeight())
				return false;
			return true;
		}
		BlockState at = d.level.getBlockState(cell);
		//only settle into a replaceable, dry cell with no living entity inside
		if (at.canBeReplaced() && at.getFluidState().isEmpty()
				&& d.level.getEntities((Entity) null, new AABB(cell)).stream().noneMatch(x -> x instanceof LivingEntity)) {
			// The thrown block is placed as it was when it was broken.
			d.level.setBlock(cell, d.state, 3);
			SoundType st = d.state.getSoundType();
			d.level.playSound(null, cell, st.getPlaceSound(), SoundSource.BLOCKS,
					(st.getVolume() + 1.0f) * 0.6f, st.getPitch() * 0.7f);
		} else {
			Block.dropResources(d.state, d.level, cell);
		}
		return true;
	}

	//a block touching air on any side
	private static boolean exposed(ServerLevel level, BlockPos pos) {
		for (Direction d : Direction.values())
			if (level.getBlockState(pos.relative(d)).isAir())
				return true;
		return false;
	}
}
