/*
 * Runs a charged punch on the server for each player, with one SpiralCharge per player UUID in a
 * static map. togglePassive creates the entry, onHoldInput refreshes or ends the hold, and
 * onServerTick ages every entry each tick. While charging, the entry's age grows until the input
 * is released, times out or hits MAX_HOLD. release then fixes the charge ratio and spirit pierce,
 * strike lands the hit HIT_AT ticks later, and the entry is dropped RECOVER ticks after that.
 * Logout and server stop discard entries.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * SOLARION skill 1: a charged spiral punch.
 *
 * Held input winds the fist up; on release the punch fires after a short delay. With enough spirit the punch also
 * pierces along a line in front of the player.
 */
public class SpiralFistProcedure {
	public static final String SLOT = "SKILL_1";
	public static final int COOLDOWN = 140;
	/**
	 * FULL is the age in ticks at which the charge ratio reaches 1; MAX_HOLD forces a release, MIN
	 * is the shortest charge, HIT_AT is the delay from release to strike and RECOVER the ticks
	 * after that before the entry ends.
	 */
	public static final int FULL = 24;
	public static final int MIN = 4;
	public static final int MAX_HOLD = 80;
	public static final int HIT_AT = 1;
	public static final int RECOVER = 10;

	/**
	 * REACH scales toward REACH_FULL with charge; PIERCE is the line length and PIERCE_WIDTH its
	 * radius around the look ray, before adding half the target's width.
	 */
	private static final double REACH = 4.0, REACH_FULL = 6.0, DOT = 0.5, PIERCE = 9.0, PIERCE_WIDTH = 1.1;
	private static final float DAMAGE = 6.0F, DAMAGE_FULL = 16.0F, PIERCE_BONUS = 4.0F;
	/**
	 * Maximum game ticks allowed between held-input reports before the charge releases on its own.
	 */
	private static final int HOLD_TIMEOUT = 10;

	private static final String MOVE_KEY = "solarion_spiral";

	/**
	 * One entry per player while charging or punching; its presence is what busy reports and what
	 * blocks a second start.
	 */
	private static final Map<UUID, SpiralCharge> CHARGES = new HashMap<>();

	static {
		// Runs when the class loads, so the static @SubscribeEvent methods below start receiving
		// tick, logout and stop events.
		NeoForge.EVENT_BUS.register(SpiralFistProcedure.class);
	}

	private static final class SpiralCharge {
		ServerLevel level;
		int age;
		/**
		 * Entry age at the moment of release, or -1 while still charging; later phases measure
		 * from it.
		 */
		int released = -1;
		/**
		 * Game time of the last held-input report; the timeout compares against it.
		 */
		long beat;
		/**
		 * Charge ratio from 0 to 1, fixed at release.
		 */
		float charge;
		boolean pierce;
		boolean done;
		boolean wantRelease;
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive() || player.level().isClientSide())
			return;
		// An existing entry means a charge or punch is already running, so a second start is
		// ignored.
		if (CHARGES.containsKey(player.getUUID()))
			return;
		if (!SkillUse.allow(player, "SOLARION", SLOT))
			return;
		SpiralCharge state = new SpiralCharge();
		state.level = (ServerLevel) player.level();
		// Starting the beat now gives the first held-input report HOLD_TIMEOUT ticks to arrive
		// before the charge times out.
		state.beat = state.level.getGameTime();
		CHARGES.put(player.getUUID(), state);
		LuminexSkillMovement.hold(player, MOVE_KEY, 0.45, false);
		SolarionCore.move(player, 4, 0F);
		state.level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.5F,
				0.55F);
	}

	/** true while a charge or punch is in progress. */
	public static boolean busy(Player player) {
		return CHARGES.containsKey(player.getUUID());
	}

	/** charge ratio for the HUD bar; -1 = nothing to show. */
	public static double hudCharge(Player player) {
		SpiralCharge state = CHARGES.get(player.getUUID());
		// Returns age / FULL capped at 1 while charging, e.g. age 12 gives 0.5; once released the
		// bar hides.
		return state == null || state.released >= 0 ? -1 : Math.min(1.0, state.age / (double) FULL);
	}

	/**
	 * Held input keeps the charge alive; letting go requests the release.
	 */
	public static void onHoldInput(Player player, boolean held) {
		SpiralCharge state = CHARGES.get(player.getUUID());
		// After release the input no longer matters, so late reports cannot change a punch already
		// in motion.
		if (state == null || state.released >= 0)
			return;
		if (held) {
			state.beat = state.level.getGameTime();
		} else {
			state.wantRelease = true;
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (CHARGES.isEmpty())
			return;
		Iterator<Map.Entry<UUID, SpiralCharge>> it = CHARGES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, SpiralCharge> entry = it.next();
			SpiralCharge state = entry.getValue();
			// Looks the player up through the server's player list, so a player in another level
			// is still found and then caught by the level check below.
			Player player = state.level.getServer().getPlayerList().getPlayer(entry.getKey());
			// A vanished, dead or relocated player loses the charge without a punch. Movement and
			// the pose are released only when the player object still exists.
			if (player == null || !player.isAlive() || player.level() != state.level) {
				it.remove();
				if (player != null) {
					LuminexSkillMovement.release(player, MOVE_KEY);
					SolarionCore.move(player, 0, 0F);
				}
				continue;
			}
			// Age advances on every tick, both while charging and after release.
			state.age++;
			if (state.released < 0) {
				boolean timeout = state.level.getGameTime() - state.beat > HOLD_TIMEOUT;
				// keep charging until released, timed out or maxed, but always for at least MIN ticks
				if (!state.wantRelease && !timeout && state.age < MAX_HOLD || state.age < MIN) {
					// Fires once, on the exact tick the charge becomes full.
					if (state.age == FULL) {
						state.level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS,
								0.5F, 0.6F);
					}
					continue;
				}
				release(player, state);
				continue;
			}
			// Ticks since release; with HIT_AT 1 the strike lands on the tick after release, and
			// the entry ends once since reaches 11.
			int since = state.age - state.released;
			if (!state.done && since >= HIT_AT) {
				state.done = true;
				strike(player, state);
			}
			if (since >= HIT_AT + RECOVER) {
				it.remove();
				LuminexSkillMovement.release(player, MOVE_KEY);
			}
		}
	}

	private static void release(Player player, SpiralCharge state) {
		state.released = state.age;
		// Example: release at age 12 gives charge 0.5; any age from 24 on gives 1.
		state.charge = Math.min(1F, state.age / (float) FULL);
		// Pierce is decided once here, and takeSpirit is called only when spirit is at least 5.
		state.pierce = SolarionCore.spirit(player) >= 5;
		if (state.pierce)
			SolarionCore.takeSpirit(player);
		SolarionCore.move(player, 5, state.charge + (state.pierce ? 10F : 0F));
		Vec3 look = player.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0, look.z);
		// The lunge applies only on the ground and skips a near-vertical look, where the flattened
		// vector is too short to normalize.
		if (flat.lengthSqr() > 1.0E-4 && player.onGround()) {
			player.setDeltaMovement(player.getDeltaMovement().add(flat.normalize().scale(0.35 + 0.35 * state.charge)));
			// Marks the entity so the changed velocity is sent to the client.
			player.hurtMarked = true;
		}
		state.level.playSound(null, player.getX(), player.getY() + 1.4, player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.9F,
				0.6F);
	}

	private static void strike(Player player, SpiralCharge state) {
		ServerLevel level = state.level;
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		// Linear from 6 to 16: charge 0.5 gives 11 damage, with knock 1.8 and cone reach 5.
		float dmg = state.charge >= 1F ? DAMAGE_FULL : DAMAGE + (DAMAGE_FULL - DAMAGE) * state.charge;
		double knock = 1.0 + 1.6 * state.charge;
		// the fist: windup-weighted cone
		HashSet<LivingEntity> done = new HashSet<>();
		for (LivingEntity target : SolarionCore.inArc(player, REACH + (REACH_FULL - REACH) * state.charge, DOT)) {
			if (SolarionCore.hit(player, target, dmg, look, knock, 0.2 + 0.15 * state.charge, 1F + state.charge))
				done.add(target);
		}
		// piercing line from the eye along the look direction
		if (state.pierce) {
			Vec3 end = eye.add(look.scale(PIERCE));
			for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(PIERCE_WIDTH + 1), SolarionCore.foe(player))) {
				if (done.contains(target))
					continue;
				Vec3 center = target.getBoundingBox().getCenter();
				// Distance of the target centre along the look ray; centres behind the eye or past
				// PIERCE are skipped.
				double along = center.subtract(eye).dot(look);
				if (along < 0 || along > PIERCE)
					continue;
				// Perpendicular distance from the ray; a target 0.6 wide must be within 1.1 + 0.3
				// = 1.4.
				if (eye.add(look.scale(along)).distanceTo(center) > PIERCE_WIDTH + target.getBbWidth() * 0.5)
					continue;
				if (SolarionCore.clear(player, eye, center))
					if (SolarionCore.hit(player, target, dmg + PIERCE_BONUS, look, knock + 0.6, 0.3, 1.6F))
						done.add(target);
			}
		}
		// burst in front of the fist, cut short at the first wall
		double range = state.pierce ? 10.0 : 4.0 + 3.5 * state.charge;
		Vec3 wall = SolarionCore.wallImpact(player, eye, look, range, 0.3 + 0.7 * state.charge + (state.pierce ? 0.5 : 0));
		// Burst length stops 0.4 short of a wall hit but never drops below 0.5; with no wall it
		// uses the full range.
		double open = wall != null ? Math.max(0.5, wall.distanceTo(eye) - 0.4) : range;
		Vec3 from = eye.add(look.scale(0.9));
		// The pierce burst uses the fixed PIERCE length; only the plain burst is cut to the open
		// distance.
		if (state.pierce) {
			SolarionCore.blast(player, from, look, PIERCE, 0.8, 1.7, 5F, 70, 0.9);
		} else {
			SolarionCore.blast(player, from, look, open, 0.5, 0.8 + 0.6 * state.charge, 0.6F, 6 + Math.round(10 * state.charge), 0.5);
		}
		// cone push scaled by charge
		SolarionCore.pushCone(player, eye, look, range, 0.4 + 0.6 * state.charge);
		SolarionCore.hitFx(level, player, eye.add(look.scale(1.4)).add(0, -0.2, 0), look, -(1F + state.charge + (state.pierce ? 2F : 0F)));
		// any landed hit feeds one spirit
		if (!done.isEmpty())
			SolarionCore.addSpirit(player, 1);
		// impact sounds
		Vec3 at = eye.add(look.scale(2.0));
		level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0F, 0.7F);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.7F + 0.3F * state.charge, 0.5F);
		if (state.pierce) {
			level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6F, 1.4F);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 0.4F);
		}
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (CHARGES.remove(event.getEntity().getUUID()) != null)
			LuminexSkillMovement.release(event.getEntity(), MOVE_KEY);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		CHARGES.clear();
	}
}
