/*
 * Runs a toggled flaming-hands mode on the server for each player, with one HandState per UUID in
 * a static map and phases IGNITING, ON and DOUSING. togglePassive creates the state, or switches a
 * live one to dousing. onSwingInput starts a punch or queues one while the mode is ON.
 * onServerTick advances the phases, lands each punch at its HIT tick, ends it at its LENGTH tick
 * and starts any queued punch. The combo index cycles 0, 1, 2 and returns to 0 after a pause.
 * Logout and server stop drop states.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * SOLARION passive 1: toggled flaming hands.
 *
 * The state ignites over a short delay, after which swings run a three-step combo: two punches, then a heavier
 * third hit. Toggling again plays a short douse phase and ends the state.
 */
public class SpiritHandsProcedure {
	public static final String SLOT = "PASSIVE_1";
	public static final int IGNITE = 8;
	public static final int DOUSE = 6;
	public static final int COOLDOWN = 60;
	/**
	 * Per-step tables indexed by combo step 0 to 2: a swing lasts LENGTH ticks and strikes when
	 * its age reaches HIT.
	 */
	public static final int[] LENGTH = {6, 7, 10};
	public static final int[] HIT = {2, 3, 4};

	private static final float[] DAMAGE = {4F, 5.5F, 8F};
	private static final double[] REACH = {3.6, 3.7, 3.8};
	private static final double[] DOT = {0.55, 0.55, 0.35};
	private static final double[] KNOCK = {0.25, 0.45, 1.3};
	private static final double[] LIFT = {0, 0.05, 0.2};

	/**
	 * Idle ticks after a swing before the combo restarts at step 0.
	 */
	private static final int COMBO_WINDOW = 16;
	/**
	 * Presses in the last BUFFER ticks of a swing queue the next one; for step 0 (length 6) that
	 * means swing ages 3 and up.
	 */
	private static final int BUFFER = 3;

	private static final int IGNITING = 0, ON = 1, DOUSING = 2;

	private static final Map<UUID, HandState> HANDS = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(SpiritHandsProcedure.class);
	}

	private static final class HandState {
		ServerLevel level;
		int phase = IGNITING;
		int age;
		/**
		 * Current combo step while swinging, or -1 between swings.
		 */
		int step = -1;
		int swingAge;
		/**
		 * Step the next swing will use.
		 */
		int combo;
		/**
		 * Starts high so the combo counts as idle until a first swing finishes.
		 */
		int sinceSwing = 99;
		boolean buffered;
		boolean hitDone;
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive() || player.level().isClientSide())
			return;
		HandState state = HANDS.get(player.getUUID());
		if (state != null) {
			// A second toggle while already dousing does nothing.
			if (state.phase != DOUSING) {
				// douse the flame: short end phase, then the state ends
				state.phase = DOUSING;
				state.age = 0;
				// Clearing the step and buffer cancels a swing in progress, so no strike lands
				// during the douse.
				state.step = -1;
				state.buffered = false;
				Vec3 at = player.getEyePosition().add(0, -0.6, 0);
				state.level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.35F, 1.7F);
				SolarionCore.sync(player);
			}
			return;
		}
		if (!SkillUse.allow(player, "SOLARION", SLOT))
			return;
		state = new HandState();
		state.level = (ServerLevel) player.level();
		HANDS.put(player.getUUID(), state);
		SolarionCore.sync(player);
		Vec3 at = player.getEyePosition().add(0, -0.6, 0);
		state.level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6F, 0.6F);
		state.level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.35F, 0.5F);
	}

	/** true while the flame is igniting or lit, not while dousing. */
	public static boolean active(Player player) {
		HandState state = HANDS.get(player.getUUID());
		return state != null && state.phase != DOUSING;
	}

	/** true from IGNITE through DOUSE. */
	public static boolean engaged(Player player) {
		return HANDS.containsKey(player.getUUID());
	}

	/** true while igniting, dousing or mid-swing. */
	public static boolean busy(Player player) {
		HandState state = HANDS.get(player.getUUID());
		return state != null && (state.phase != ON || state.step >= 0);
	}

	/** Swing input: starts the next punch, or buffers one near the end of the current swing. */
	public static void onSwingInput(Player player) {
		HandState state = HANDS.get(player.getUUID());
		if (state == null || state.phase != ON)
			return;
		if (state.step >= 0) {
			// late presses queue the next punch
			if (state.swingAge >= LENGTH[state.step] - BUFFER)
				state.buffered = true;
			return;
		}
		if (SkillUse.othersBlocking(player, "SOLARION", SLOT))
			return;
		start(player, state);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (HANDS.isEmpty())
			return;
		Iterator<Map.Entry<UUID, HandState>> it = HANDS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, HandState> entry = it.next();
			HandState state = entry.getValue();
			Player player = state.level.getPlayerByUUID(entry.getKey());
			// The state also ends if the player leaves the level, dies, turns spectator or is no
			// longer SOLARION; getPlayerByUUID only searches this state's level.
			if (player == null || !player.isAlive() || player.isSpectator() || player.level() != state.level
					|| !"SOLARION".equals(SkillUse.character(player))) {
				it.remove();
				if (player != null)
					SolarionCore.sync(player);
				continue;
			}
			state.age++;
			// After IGNITE ticks (8) the flame is ON and the same tick carries on to the swing
			// logic below.
			if (state.phase == IGNITING && state.age >= IGNITE) {
				state.phase = ON;
				state.age = 0;
			} else if (state.phase == DOUSING) {
				// douse finished: end the state
				if (state.age >= DOUSE) {
					it.remove();
					SolarionCore.sync(player);
				}
				continue;
			}
			if (state.step >= 0) {
				state.swingAge++;
				if (!state.hitDone && state.swingAge >= HIT[state.step]) {
					state.hitDone = true;
					strike(player, state, state.step);
				}
				// When the swing ends, sinceSwing restarts the combo window and a queued press
				// starts the next step at once if nothing else blocks it.
				if (state.swingAge >= LENGTH[state.step]) {
					state.step = -1;
					state.sinceSwing = 0;
					if (state.buffered) {
						state.buffered = false;
						if (!SkillUse.othersBlocking(player, "SOLARION", SLOT))
							start(player, state);
					}
				}
			} else if (++state.sinceSwing > COMBO_WINDOW) {
				state.combo = 0;
			}
		}
	}

	private static void start(Player player, HandState state) {
		// Takes the pending step and moves the pointer on, so repeated swings go 0, 1, 2, 0.
		state.step = state.combo;
		state.combo = (state.combo + 1) % 3;
		state.swingAge = 0;
		state.hitDone = false;
		SolarionCore.move(player, 1 + state.step, 0F);
		Vec3 at = player.getEyePosition().add(player.getLookAngle());
		boolean hook = state.step == 2;
		state.level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, hook ? 0.9F : 0.7F,
				hook ? 0.8F : 1.3F + 0.15F * state.step);
		state.level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.18F, hook ? 0.9F : 1.6F);
	}

	private static void strike(Player player, HandState state, int step) {
		Vec3 look = player.getLookAngle();
		boolean any = false;
		for (LivingEntity target : SolarionCore.inArc(player, REACH[step], DOT[step])) {
			if (SolarionCore.hit(player, target, DAMAGE[step], look, KNOCK[step], LIFT[step], step == 2 ? 1F : 0.55F))
				any = true;
			// the first two punches hit a single target only
			if (step < 2)
				break;
		}
		// the third hit also pushes in a cone
		if (step == 2)
			SolarionCore.pushCone(player, player.getEyePosition(), look, 4.0, 0.25);
		// Spirit and the impact sound come only when at least one hit call reported success.
		if (any) {
			SolarionCore.addSpirit(player, 1);
			Vec3 at = player.getEyePosition().add(look.scale(2));
			state.level.playSound(null, at.x, at.y, at.z, step == 2 ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_STRONG,
					SoundSource.PLAYERS, 0.9F, step == 2 ? 0.8F : 1.1F);
		}
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		HANDS.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		HANDS.clear();
	}
}
