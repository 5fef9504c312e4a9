package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * EXCLUSIVE. {@link #raise}/{@link #reach}/{@link #sweep} are the shared phase
 * kinematics of the arm; the server-side hold position is computed from them.
 *
 * Flow: use on the aimed mob -> TENSE (arm held up) -> LUNGE (until the shoulder
 * is close to the mob's chest or the lunge times out) -> HOLD (a small mob is
 * impaled and rides the arm line, floating; a big mob just takes a heavy hit)
 * -> FLICK (the arm sweeps; an impaled mob takes a lethal hit and is thrown off,
 * a big mob is shoved forward).
 *
 * Using it again within a 20-tick window right after a lethal thrust continues
 * the combo with one more thrust. Up to 5 total thrusts per combo; a non-lethal
 * finish ends the chain.
 *
 * Big entities (h>2.6, w>1.2), bosses and players are never impaled; friends
 * and collar-held mobs are never picked.
 */
public class ExclusiveProcedure {
	public static final int TENSE = 6, LUNGE_MAX = 12, LIFT = 6, WIND = 20, HOLD = 28, HOLD_BIG = 6, FLICK = 4, END = 10;
	/** Shoulder pivot offset from the feet. */
	public static final double SHOULDER_Y = 1.375, SHOULDER_X = 0.3125;
	/** Chest anchor: fraction of the victim's bb height the line pins up to. */
	public static final double CHEST_FRAC = 0.66;

	private static final double REACH = 16.0;
	private static final double AIM_ASSIST = 1.0;
	private static final double CONTACT = 1.7;
	private static final double MISS = 3.4;

	public static final float LETHAL_HP = 60.0F;
	private static final double MAX_H = 2.6, MAX_W = 1.2;
	private static final float BIG_DAMAGE = 34.0F;
	private static final int LOCKOUT = 20;

	/**
	 * Smoothstep 3x² - 2x³ with zero slope at both ends; 0.5 maps to 0.5. Each segment starts
	 * where the previous one ended, so the arm never jumps between phases.
	 */
	private static float smooth(float x) {
		x = Mth.clamp(x, 0.0F, 1.0F);
		return x * x * (3.0F - 2.0F * x);
	}

	/** Vertical elevation of the arm direction above horizontal, radians. */
	public static float raise(float h) {
		if (h < TENSE)
			return 0.35F * smooth(h / TENSE);
		if (h < WIND)
			return Mth.lerp(smooth((h - TENSE) / (WIND - TENSE)), 0.35F, 0.2F);
		if (h < HOLD)
			return Mth.lerp(smooth((h - WIND) / (HOLD - WIND)), 0.2F, 0.5F);
		return Mth.lerp(smooth((h - HOLD) / FLICK), 0.5F, -0.15F);
	}

	/** Tip forward distance along the arm's horizontal forward. */
	public static float reach(float h) {
		if (h < TENSE)
			return 0.7F;
		if (h < WIND)
			return Mth.lerp(smooth((h - TENSE) / (WIND - TENSE)), 0.7F, 0.56F);
		return Mth.lerp(smooth((h - WIND) / (HOLD - WIND)), 0.56F, 0.68F);
	}

	/** Horizontal fan rotation around +Y (positive swings the tip toward the right vector). */
	public static float sweep(float h) {
		if (h < WIND)
			return 0.0F;
		if (h < HOLD)
			return -0.55F * smooth((h - WIND) / (HOLD - WIND));
		return Mth.lerp(smooth((h - HOLD) / FLICK), -0.55F, 1.35F);
	}

	/** World-space arm direction for the given body yaw and phase tick. */
	public static Vec3 armDir(float yaw, float h) {
		float yr = yaw * Mth.DEG_TO_RAD;
		float s = sweep(h);
		float r = raise(h);
		// Yaw 0 faces +Z. right is fwd turned a quarter turn, giving (-1, 0, 0) at yaw 0. The
		// result is unit length.
		Vec3 fwd = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
		Vec3 right = new Vec3(-Mth.cos(yr), 0, -Mth.sin(yr));
		Vec3 dh = fwd.scale(Mth.cos(s)).add(right.scale(Mth.sin(s)));
		return dh.scale(Mth.cos(r)).add(0, Mth.sin(r), 0);
	}

	/** Shoulder pivot in the world. */
	public static Vec3 shoulder(Vec3 feet, float yaw) {
		float yr = yaw * Mth.DEG_TO_RAD;
		return feet.add(-Mth.cos(yr) * SHOULDER_X, SHOULDER_Y, -Mth.sin(yr) * SHOULDER_X);
	}

	/** Where the held mob's chest point sits at this moment. */
	public static Vec3 chest(Vec3 feet, float yaw, float h) {
		// Pulls the chest point 0.22 back from the tip: at h = 0 it sits 0.48 from the shoulder.
		return shoulder(feet, yaw).add(armDir(yaw, h).scale(reach(h) - 0.22));
	}

	private enum Phase {TENSE, LUNGE, HOLD, END}

	private static final class Ex {
		ServerLevel level;
		UUID owner;
		Phase phase = Phase.TENSE;
		int age;
		int targetId;
		float yaw;
		boolean impaled, hadNoAi, hadNoGravity, mob, released, killed;
	}

	private static final Map<UUID, Ex> ACTIVE = new HashMap<>();

	/** Ticks after a lethal thrust in which another use continues the combo. */
	public static final int CHAIN_WINDOW = 20;
	/** Max total thrusts per combo. */
	public static final int CHAIN_MAX = 5;
	/**
	 * A deadline of 0 means no window is open, whether a thrust is running or the chain has just
	 * started.
	 */
	private static final Map<UUID, long[]> CHAIN = new HashMap<>(); // {count, deadlineTick}
	private static final Map<UUID, Long> LAST = new HashMap<>();

	static {
		// Registers the static handlers when the class first loads, so ticking starts only after
		// this class is used.
		NeoForge.EVENT_BUS.register(ExclusiveProcedure.class);
	}

	/** True while a chain is open for this player. */
	public static boolean chainOpen(Player player) {
		long[] c = CHAIN.get(player.getUUID());
		return c != null && c[1] > 0 && player.level().getGameTime() <= c[1];
	}

	public static void togglePassive(Entity entityIn) {
		if (entityIn instanceof Player player) {
			if (player.level().isClientSide() || player.isSpectator() || !player.isAlive())
				return;
			if (!SkillUse.allow(player, "REDOLANTMAN", "ULTI_2"))
				return;
			ServerLevel level = (ServerLevel) player.level();
			long now = level.getGameTime();
			Long last = LAST.get(player.getUUID());
			// && binds tighter than ||. This reads "inside the lockout, or a sequence is already
			// running".
			if (last != null && (now - last) < LOCKOUT || ACTIVE.containsKey(player.getUUID()))
				return;
			if (DeadlineProcedure.busy(player) || BreakingNewsProcedure.busy(player) || GroundPoundProcedure.busy(player) || ObituaryProcedure.busy(player) || LiftoffProcedure.busy(player))
				return;
			LivingEntity target = pick(level, player);
			if (target == null)
				return; // nothing to skewer: no cooldown
			LAST.put(player.getUUID(), now);
			long[] chain = CHAIN.get(player.getUUID());
			// Continuing bumps the thrust count and zeroes the deadline. That closes the window
			// until this thrust ends and openChain reopens it.
			if (chain != null && chain[1] > 0 && now <= chain[1]) {
				chain[0] += 1;
				chain[1] = 0;
			} else {
				CHAIN.put(player.getUUID(), new long[]{1, 0});
			}
			// a held collar is dropped before the thrust
			if (CollarProcedure.isHolding(player))
				CollarProcedure.releaseForPunch(player);
			Ex x = new Ex();
			x.level = level;
			x.owner = player.getUUID();
			x.targetId = target.getId();
			ACTIVE.put(player.getUUID(), x);
			// lock-on effect on the target the same tick
			Vec3 c = chestOf(target);
			SkillFx.play(level, (byte) -6, c, player.getViewVector(1F), target.getId(), player.getId());
			level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.9F, 0.45F);
			level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8F, 0.5F);
		}
	}

	public static boolean busy(Player player) {
		return ACTIVE.containsKey(player.getUUID());
	}

	/** Is this entity currently riding someone's arm line? */
	public static boolean isImpaled(Entity e) {
		// This stays true after the flick, until the sequence ends.
		for (Ex x : ACTIVE.values())
			if (x.impaled && x.targetId == e.getId() && x.phase == Phase.HOLD)
				return true;
		return false;
	}

	/** Chest station of any mob (scaled bb height). */
	public static Vec3 chestOf(LivingEntity le) {
		return le.position().add(0, le.getBbHeight() * CHEST_FRAC, 0);
	}

	/** Picks the best visible living target along the view ray, up to the first wall. */
	private static LivingEntity pick(ServerLevel level, Player player) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1F).normalize();
		BlockHitResult bh = level.clip(new ClipContext(eye, eye.add(look.scale(REACH)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		double wall = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation().distanceTo(eye) : REACH;
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		Vec3 end = eye.add(look.scale(wall));
		// The box is inflated 2.5 so mobs beside the ray are found. The player itself is excluded.
		for (Entity e : level.getEntities(player, new AABB(eye, end).inflate(2.5), x -> x instanceof LivingEntity && x.isAlive() && x.isPickable())) {
			LivingEntity le = (LivingEntity) e;
			if (HeadlineProcedure.isFriend(player, le) || CollarProcedure.isHeld(le))
				continue;
			Vec3 c = le.getBoundingBox().getCenter();
			double along = c.subtract(eye).dot(look);
			// Allows a target up to its width past the wall, so a mob pressed against the hit
			// block still counts.
			if (along < 0.3 || along > wall + le.getBbWidth())
				continue;
			double off = eye.add(look.scale(along)).distanceTo(c);
			// The allowed miss widens 0.05 per block: a 0.6-wide mob at 10 blocks may sit 1.8 off
			// the ray.
			if (off > AIM_ASSIST + 0.05 * along + le.getBbWidth() * 0.5)
				continue;
			if (level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.BLOCK)
				continue;
			// Sideways offset weighs four times distance: 1 block off equals 4 blocks farther.
			double score = along + off * 4.0;
			if (score < bestScore) {
				bestScore = score;
				best = le;
			}
		}
		return best;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (ACTIVE.isEmpty())
			return;
		var it = ACTIVE.values().iterator();
		while (it.hasNext()) {
			Ex x = it.next();
			Player player = x.level.getPlayerByUUID(x.owner);
			// Owner gone, dead or in another dimension: targets are restored, but no chain window
			// opens. A zero deadline makes the next use start a fresh chain.
			if (player == null || !player.isAlive() || player.level() != x.level) {
				restore(x, false);
				it.remove();
				continue;
			}
			if (tick(x, player)) {
				restore(x, true);
				SkillFx.play(x.level, (byte) -9, player.position(), Vec3.ZERO, 0F, player.getId());
				it.remove();
				// Runs after removal, so the window opens only once the sequence has finished.
				openChain(x, player);
			}
		}
	}

	private static void openChain(Ex x, Player player) {
		long[] c = CHAIN.get(player.getUUID());
		if (c == null)
			return;
		// The count includes the current thrust, so the fifth thrust never opens a window.
		if (x.killed && c[0] < CHAIN_MAX) {
			// The window is measured from the end of the sequence: 8 ticks after an impaled flick.
			c[1] = x.level.getGameTime() + CHAIN_WINDOW; // window right after the hit
			x.level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.PLAYER_BREATH, SoundSource.PLAYERS, 0.6F, 1.4F);
		} else {
			CHAIN.remove(player.getUUID()); // non-lethal finish / max thrusts reached: combo over
		}
	}

	private static LivingEntity target(Ex x) {
		return x.level.getEntity(x.targetId) instanceof LivingEntity le ? le : null;
	}

	/** @return true when the sequence is done. */
	private static boolean tick(Ex x, Player player) {
		x.age++;
		LivingEntity t = target(x);
		switch (x.phase) {
			case TENSE -> {
				if (t == null || !t.isAlive())
					return true;
				if (x.age >= TENSE) {
					x.phase = Phase.LUNGE;
					x.age = 0;
					x.level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 1.1F, 0.55F);
					x.level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.8F, 0.6F);
				}
			}
			case LUNGE -> {
				if (t == null || !t.isAlive())
					return true;
				double d = player.position().add(0, SHOULDER_Y, 0).distanceTo(chestOf(t));
				// On timeout the thrust still lands within MISS blocks. Beyond that it ends with
				// no hit, and openChain drops the chain because nothing was killed.
				if (d < CONTACT || x.age >= LUNGE_MAX) {
					if (d > MISS)
						return true;
					pierce(x, player, t);
				}
			}
			case HOLD -> {
				int len = x.impaled ? HOLD : HOLD_BIG;
				if (t != null && t.isAlive() && x.impaled && !x.released) {
					Vec3 c = chest(player.position(), x.yaw, x.age);
					// Subtracts the chest fraction so the chest point, not the feet, sits on the
					// arm line.
					t.setPos(c.x, c.y - t.getBbHeight() * CHEST_FRAC, c.z); // chest point on the arm line
					t.setDeltaMovement(Vec3.ZERO);
					t.fallDistance = 0;
					t.setYRot(x.yaw + 180);
					t.setYBodyRot(x.yaw + 180);
					t.setYHeadRot(x.yaw + 180);
					if (x.age == HOLD - 14)
						x.level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_BREATH, SoundSource.PLAYERS, 0.7F, 0.6F);
				} else if (x.impaled && (t == null || !t.isAlive()) && !x.released) {
					// Jumping to HOLD makes the flick fire two ticks later with a null or dead
					// target. Once released, this branch no longer runs.
					x.age = Math.max(x.age, HOLD); // target died mid-ride
				}
				// An impaled flick fires at age 30, halfway through the FLICK sweep (sweep about
				// 0.4 rad). A big target is flicked at 6. The sequence ends at 38 or 16.
				if (x.age == len + (x.impaled ? 2 : 0))
					flick(x, player, t);
				if (x.age >= len + END)
					return true;
			}
			default -> {
				return true;
			}
		}
		return false;
	}

	private static void pierce(Ex x, Player player, LivingEntity t) {
		ServerLevel level = x.level;
		x.phase = Phase.HOLD;
		x.age = 0;
		Vec3 to = t.position().subtract(player.position());
		// Yaw toward the target uses the same convention as fwd (atan2(-x, z), yaw 0 faces +Z).
		// Within 0.01 blocks horizontally (squared 1.0E-4) the direction is unreliable, so the
		// player's own yaw is used.
		x.yaw = (to.x * to.x + to.z * to.z > 1.0E-4) ? (float) Math.toDegrees(Math.atan2(-to.x, to.z)) : player.getYRot();
		boolean boss = t.getType().is(Tags.EntityTypes.BOSSES);
		// Impaled only at 60 HP or less, within the size limits, and not a boss or a player.
		x.impaled = !boss && !(t instanceof Player) && t.getHealth() <= LETHAL_HP && t.getBbHeight() <= MAX_H && t.getBbWidth() <= MAX_W;
		Vec3 c = chestOf(t);
		float yr = x.yaw * Mth.DEG_TO_RAD;
		Vec3 fwd = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
		// Clearing invulnerability frames lets this hit land even if the target was damaged
		// moments before.
		t.invulnerableTime = 0;
		if (x.impaled) {
			// Leaves at least 1 HP so the mob survives the ride: 8 HP takes 7, 30 HP takes 12, and
			// 2 HP or less takes nothing.
			if (t.getHealth() > 2F)
				t.hurt(level.damageSources().playerAttack(player), Math.min(12.0F, t.getHealth() - 1F));
			if (t instanceof Mob m) {
				x.mob = true;
				x.hadNoAi = m.isNoAi();
				m.setTarget(null);
				m.getNavigation().stop();
				m.setNoAi(true); // riding limp on the arm line
			}
			x.hadNoGravity = t.isNoGravity();
			t.setNoGravity(true); // floats in the air, pinned to the arm
			t.setDeltaMovement(Vec3.ZERO);
			t.hurtMarked = true;
		} else {
			t.hurt(level.damageSources().playerAttack(player), BIG_DAMAGE);
			t.setDeltaMovement(Vec3.ZERO);
			t.hurtMarked = true;
			// Bosses keep their AI during the big hit.
			if (t instanceof Mob m && !boss) {
				x.mob = true;
				x.hadNoAi = m.isNoAi();
				m.getNavigation().stop();
				m.setNoAi(true);
			}
		}
		SkillFx.play(level, (byte) -7, c, fwd, t.getId() + (x.impaled ? 0.5F : 0F), player.getId());
		level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.3F, 0.5F);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.2F, 0.45F);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, 1.0F, 0.6F);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.HONEY_BLOCK_BREAK, SoundSource.PLAYERS, 1.2F, 0.5F);
	}

	private static void flick(Ex x, Player player, LivingEntity t) {
		ServerLevel level = x.level;
		x.released = true;
		float yr = x.yaw * Mth.DEG_TO_RAD;
		Vec3 fwd = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
		Vec3 right = new Vec3(-Mth.cos(yr), 0, -Mth.sin(yr));
		Vec3 dir;
		boolean died = false;
		Vec3 c = t != null ? chestOf(t) : chest(player.position(), x.yaw, x.age);
		if (x.impaled) {
			// the joint flick: a sideways throw off the arm
			dir = right.scale(1.25).add(fwd.scale(0.45)).add(0, 0.45, 0);
			if (t != null && t.isAlive()) {
				// Gravity and AI come back before the lethal hit, so the thrown body falls and
				// acts normally if it survives.
				t.setNoGravity(x.hadNoGravity);
				if (t instanceof Mob m && x.mob)
					m.setNoAi(x.hadNoAi);
				t.invulnerableTime = 0;
				t.hurt(level.damageSources().playerAttack(player), 999.0F);
				died = !t.isAlive() || t.isDeadOrDying();
				t.setDeltaMovement(dir);
				t.hurtMarked = true;
			}
		} else {
			// the big hit: a forward shove scaled by the target's knockback scale
			dir = fwd.scale(2.0).add(0, 0.4, 0);
			if (t != null && t.isAlive()) {
				if (t instanceof Mob m && x.mob)
					m.setNoAi(x.hadNoAi);
				// Cleared so restore does not reset AI a second time.
				x.mob = false;
				if (!t.getType().is(Tags.EntityTypes.BOSSES)) {
					t.setDeltaMovement(dir.scale(LuminexSkillMovement.knockbackScale(t)));
					t.hurtMarked = true;
					HeadlineProcedure.trackFlung(level, player, t, 0.8);
				}
				died = !t.isAlive();
			}
		}
		// A target that is gone also counts as killed, so the chain stays open.
		x.killed = died || t == null || !t.isAlive() || t.isDeadOrDying();
		// flick effect; +0.5 on the id marks a kill
		SkillFx.play(level, (byte) -8, c, dir.normalize(), x.targetId + (died ? 0.5F : 0F), player.getId());
		level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.6F);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.HONEY_BLOCK_BREAK, SoundSource.PLAYERS, 1.0F, 0.7F);
	}

	private static void restore(Ex x, boolean normal) {
		LivingEntity t = target(x);
		if (t == null)
			return;
		// Once released, flick has already restored gravity.
		if (x.impaled && !x.released)
			t.setNoGravity(x.hadNoGravity);
		// An impaled, released target already had its AI restored in flick. Big targets reach here
		// with mob cleared after a flick.
		if (x.mob && t instanceof Mob m && !(x.released && x.impaled))
			m.setNoAi(x.hadNoAi);
	}

	/** Restores gravity and AI of any held targets on shutdown. */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		for (Ex x : ACTIVE.values())
			restore(x, false);
		ACTIVE.clear();
		CHAIN.clear();
		LAST.clear();
	}
}
