package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.flight.Flight;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * PRESS RELEASE: a damaging punch that launches the target upward, with a
 * small push along your facing.
 *
 *  - Damage: 8.
 *  - Aim-assist: targets within reach that sit close to the aim ray or in a
 *    flat cone in front of the player can be hit.
 *  - The launched mob makes a crater where it slams into a block.
 *  - Bosses take the hit but only get a small hop.
 *
 * The windup is shorter when the punch is started in the air.
 * A short lockout applies before the next press.
 *
 * Launched mobs take reduced fall damage while tracked.
 */
public class PressReleaseProcedure {
	/**
	 * Windup lengths are in server ticks; a ground press strikes 6 ticks after the key press, an
	 * air press 4.
	 */
	public static final int WINDUP = 6;
	public static final int WINDUP_AIR = 4;
	private static final double REACH = 4.2;
	/**
	 * About 0.669, so the flat cone spans 48 degrees either side of facing, 96 in all.
	 */
	private static final double CONE_COS = Math.cos(Math.toRadians(48));
	private static final double AIM_ASSIST = 0.9;
	private static final float DAMAGE = 8.0f;
	private static final double LAUNCH_VY = 2.63;
	private static final double LAUNCH_FWD = 0.12;
	// Minimum vertical speed for a collision to count as a slam.
	private static final double SLAM_SPEED = 0.9;
	private static final int TRACK_TICKS = 140;
	private static final int LOCKOUT = 14;
	// Fall-damage multiplier on launched mobs.
	private static final float FALL_MULT = 0.35f;

	private static final class Swing {
		ServerLevel level;
		UUID owner;
		int age;
		int windup;
		boolean air;
	}

	private static final class Launched {
		ServerLevel level;
		UUID owner;
		int id;
		int age;
		Vec3 lastVel = Vec3.ZERO;
	}

	private static final List<Swing> SWINGS = new ArrayList<>();
	private static final List<Launched> LAUNCHED = new ArrayList<>();
	/**
	 * Last press time per player, in level game ticks, for the lockout.
	 */
	private static final Map<UUID, Long> LAST = new HashMap<>();

	static {
		// Handlers here only run once this class has been loaded, since registration is in the
		// static initializer.
		NeoForge.EVENT_BUS.register(PressReleaseProcedure.class);
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.level().isClientSide() || player.isSpectator() || !player.isAlive())
			return;
		if (!SkillUse.allow(player, "REDOLANTMAN", "SKILL_6"))
			return;
		ServerLevel level = (ServerLevel) player.level();
		long now = level.getGameTime();
		Long last = LAST.get(player.getUUID());
		// The lockout counts from the press, not the strike: a ground press that strikes at tick 6
		// allows the next press 8 ticks later.
		if (last != null && now - last < LOCKOUT)
			return;
		// No press while this or any other skill in the set is mid-action, so two swings never
		// overlap.
		if (busy(player) || DeadlineProcedure.busy(player) || BreakingNewsProcedure.busy(player)
				|| GroundPoundProcedure.busy(player) || ObituaryProcedure.busy(player)
				|| ExclusiveProcedure.busy(player) || LiftoffProcedure.busy(player))
			return;
		// The time is stamped only after every check passes, so a refused press does not restart
		// the lockout.
		LAST.put(player.getUUID(), now);

		Swing s = new Swing();
		s.level = level;
		s.owner = player.getUUID();
		s.air = Flight.isFlying(player) || !player.onGround();
		s.windup = s.air ? WINDUP_AIR : WINDUP;
		SWINGS.add(s);

		// Charge telegraph; the extra value carries the windup, +100 for an air start.
		SkillFx.play(level, (byte) -3, player.position(), player.getViewVector(1.0f),
				s.windup + (s.air ? 100.0f : 0.0f), player.getId());
		level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
				SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.80F, 0.60F);
		level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
				SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.50F, 0.70F);
	}

	public static boolean busy(Player player) {
		for (Swing s : SWINGS)
			if (s.owner.equals(player.getUUID()))
				return true;
		return false;
	}

	public static boolean isLaunched(Entity e) {
		for (Launched l : LAUNCHED)
			if (l.id == e.getId())
				return true;
		return false;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (!SWINGS.isEmpty()) {
			Iterator<Swing> it = SWINGS.iterator();
			while (it.hasNext()) {
				Swing s = it.next();
				Player player = s.level.getPlayerByUUID(s.owner);
				// A swing whose owner left, died or changed level is dropped without striking.
				if (player == null || !player.isAlive() || player.level() != s.level) {
					it.remove();
					continue;
				}
				// Age is raised before the compare, so the strike lands on exactly the windup-th
				// tick.
				if (++s.age >= s.windup) {
					strike(s, player);
					it.remove();
				}
			}
		}
		if (!LAUNCHED.isEmpty()) {
			Iterator<Launched> it = LAUNCHED.iterator();
			while (it.hasNext()) {
				if (tickLaunched(it.next()))
					it.remove();
			}
		}
	}

	private static void strike(Swing s, Player player) {
		ServerLevel level = s.level;
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1.0f).normalize();
		Vec3 flat = new Vec3(look.x, 0, look.z);
		// Looking straight up or down leaves no flat facing; the push and the whiff effect then
		// get no horizontal offset.
		flat = flat.lengthSqr() > 1.0e-4 ? flat.normalize() : Vec3.ZERO;

		// A mob held by the collar is the target; otherwise pick one by aim.
		LivingEntity target = CollarProcedure.heldBy(player);
		if (target != null) {
			// The collar hold is released first, so the punch can set the mob's velocity.
			CollarProcedure.releaseForPunch(player);
		} else {
			target = pick(level, player, eye, look);
		}
		if (target == null) {
			// Whiff: effect and sounds a little in front of the player.
			Vec3 at = eye.add(flat.scale(0.9)).add(0.0, 0.4, 0.0);
			SkillFx.play(level, (byte) -4, at, new Vec3(0, 1, 0), -1.0f, player.getId());
			level.playSound(null, at.x, at.y, at.z,
					SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.90F, 0.80F);
			level.playSound(null, at.x, at.y, at.z,
					SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.80F, 0.60F);
			return;
		}
		Vec3 at = target.getBoundingBox().getCenter().add(0.0, -target.getBbHeight() * 0.15, 0.0);

		// Cleared so the hit lands even if the target was hurt a moment ago.
		target.invulnerableTime = 0;
		target.hurt(level.damageSources().playerAttack(player), DAMAGE);
		// Bosses only get a small hop instead of the full launch.
		boolean boss = target.getType().is(Tags.EntityTypes.BOSSES);
		Vec3 launch = new Vec3(flat.x * LAUNCH_FWD, boss ? 0.5 : LAUNCH_VY, flat.z * LAUNCH_FWD);
		target.setDeltaMovement(launch.scale(LuminexSkillMovement.knockbackScale(target)));
		// Makes the new velocity reach clients.
		target.hurtMarked = true;
		target.setOnGround(false);
		if (target instanceof Mob m)
			m.getNavigation().stop();

		// Track the launched mob for the landing crater.
		if (!boss) {
			int tid = target.getId();
			// A mob punched again gets a fresh entry instead of being tracked twice.
			LAUNCHED.removeIf(l -> l.id == tid);
			Launched l = new Launched();
			l.level = level;
			l.owner = player.getUUID();
			l.id = target.getId();
			l.lastVel = target.getDeltaMovement();
			LAUNCHED.add(l);
		}
		// The extra value carries the target's id; a whiff sends -1.
		SkillFx.play(level, (byte) -4, at, new Vec3(0, 1, 0), target.getId(), player.getId());
		HeadlineProcedure.sounds(level, at, false, 0.8);
		level.playSound(null, at.x, at.y, at.z,
				SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 1.0F, 0.6F);
	}

	// Nearest valid target wins; targets on the aim ray are preferred over cone-only ones.
	private static LivingEntity pick(ServerLevel level, Player player, Vec3 eye, Vec3 look) {
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		// Distance is measured from the player's mid-body to the target's center, less half its
		// width; a 0.6-wide mob centered 4.5 away gives 4.2 and is still in reach.
		Vec3 base = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
		// The search box is one block larger than reach so wide targets near the edge are found.
		for (Entity e : level.getEntities(player, player.getBoundingBox().inflate(REACH + 1.0),
				x -> x instanceof LivingEntity && x.isAlive() && x.isPickable())) {
			LivingEntity le = (LivingEntity) e;
			if (HeadlineProcedure.isFriend(player, le) || CollarProcedure.isHeld(le))
				continue;
			Vec3 c = le.getBoundingBox().getCenter();
			Vec3 rel = c.subtract(base);
			double d = rel.length() - le.getBbWidth() * 0.5;
			if (d > REACH)
				continue;
			// AIM-ASSIST: the ray catches targets a near-miss of the cursor.
			Vec3 relEye = c.subtract(eye);
			double along = relEye.dot(look);
			double off = relEye.subtract(look.scale(along)).length();
			// The target must be ahead of the eye and within 0.9 plus its half-width of the aim
			// line.
			boolean onRay = along > 0 && off < AIM_ASSIST + le.getBbWidth() * 0.5;
			// Cone: the FLAT facing always counts (vertical aim never voids a
			// close target).
			Vec3 flatRel = new Vec3(rel.x, 0, rel.z);
			Vec3 flatLook = new Vec3(look.x, 0, look.z);
			// 0.36 is 0.6 squared: anything within 0.6 blocks horizontally counts whatever the
			// facing.
			boolean inCone = flatRel.lengthSqr() < 0.36
					|| (flatLook.lengthSqr() > 1.0e-4 && flatRel.normalize().dot(flatLook.normalize()) > CONE_COS);
			if (!(onRay || inCone))
				continue;
			// Targets behind a block, as seen from the eye, are skipped.
			if (level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
					.getType() == HitResult.Type.BLOCK)
				continue;
			// Cone-only targets carry a 1.5 penalty: an on-ray mob at 3.0 beats a cone-only mob at
			// 2.0, scored 3.5.
			double score = d + (onRay ? 0.0 : 1.5);
			if (score < bestScore) {
				bestScore = score;
				best = le;
			}
		}
		return best;
	}

	private static boolean tickLaunched(Launched l) {
		Entity e = l.level.getEntity(l.id);
		// Returns true to stop tracking: mob gone or dead, held by the collar, or after 140 ticks.
		if (!(e instanceof LivingEntity le) || !le.isAlive() || ++l.age > TRACK_TICKS || CollarProcedure.isHeld(le))
			return true;
		Vec3 v = l.lastVel;
		// The previous tick's velocity gives the impact speed; age 1 is skipped so a mob still
		// touching the floor on the launch tick is not a slam.
		if (le.verticalCollision && l.age > 1 && Math.abs(v.y) > SLAM_SPEED) {
			// A fast vertical collision is a slam into the floor or a ceiling;
			// a short ray finds the surface, and |vy| sets the crater strength.
			boolean down = v.y < 0;
			// The probe starts 0.2 inside the feet or the top and runs 1.5 blocks toward the
			// surface.
			Vec3 c = le.position().add(0.0, down ? 0.2 : le.getBbHeight() - 0.2, 0.0);
			BlockHitResult hit = l.level.clip(new ClipContext(c,
					c.add(0.0, down ? -1.5 : 1.5, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, le));
			if (hit.getType() == HitResult.Type.BLOCK) {
				Player owner = l.level.getPlayerByUUID(l.owner);
				LivingEntity victim = le;
				// Strength runs from 0.28 to 0.88; a fall at 1.6 gives 0.5 times 0.8, which is
				// 0.4.
				double k = Mth.clamp(Math.abs(v.y) / 3.2, 0.35, 1.1) * 0.8;
				Vec3 at = hit.getLocation();
				Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
				SkillFx.play(l.level, (byte) 112, at, n, (float) (HeadlineProcedure.CRATER_LONG * k), le.getId());
				SkillFx.play(l.level, (byte) -5, at, n, (float) k, le.getId());
				// With the owner offline there is no crater or damage, only effects and sound.
				if (owner != null) {
					HeadlineProcedure.crater(l.level, owner, at, n,
							new Vec3(v.x, 0, v.z).lengthSqr() > 1.0e-4 ? new Vec3(v.x, 0, v.z).normalize()
									: new Vec3(1, 0, 0),
							k);
					// Impact damage on the launched mob, scaled by slam strength.
					victim.invulnerableTime = 0;
					// Impact damage runs from 6.24 to 11.04.
					victim.hurt(l.level.damageSources().playerAttack(owner), (float) (4 + 8 * k));
					HeadlineProcedure.quake(l.level, owner, at, n, k * 0.7, victim);
				}
				HeadlineProcedure.sounds(l.level, at, true, k);
				// A floor slam ends tracking; a ceiling slam sends the mob back down.
				if (down)
					return true;
				// Keeps 30% of the horizontal speed; tracking goes on so the later floor slam
				// still counts.
				le.setDeltaMovement(v.x * 0.3, -0.3, v.z * 0.3);
				le.hurtMarked = true;
			}
		}
		l.lastVel = le.getDeltaMovement();
		// Stop tracking once the mob is back on the ground.
		return le.onGround() && l.age > 4;
	}

	// Launched mobs take reduced fall damage.
	@SubscribeEvent
	public static void onFall(LivingFallEvent event) {
		// Skips the list scan when nothing is being tracked.
		if (LAUNCHED.isEmpty() || event.getEntity().level().isClientSide())
			return;
		if (isLaunched(event.getEntity()))
			event.setDamageMultiplier(event.getDamageMultiplier() * FALL_MULT);
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Both lists hold level references, so they are emptied when the server stops.
		SWINGS.clear();
		LAUNCHED.clear();
		LAST.clear();
	}
}
