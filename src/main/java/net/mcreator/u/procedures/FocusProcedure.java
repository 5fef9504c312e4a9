/*
 * Keeps a Solarion player suspended in place while the focus input is held, using a per-player
 * state map that togglePassive fills and the server tick handler drains. Each tick the handler
 * checks whether focus should end, re-freezes the player and grants Spirit, healing and sounds on
 * fixed age intervals. Hold input refreshes a heartbeat that the tick handler times out. Damage,
 * release, level change or character change ends focus through end(), which restores gravity and
 * the movement hold.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>Focus</b> — Solarion passive. While the input is held, the player is held in
 * place without gravity, gathers Spirit over time and slowly heals. Releasing the
 * input, timing out or taking damage ends the focus.
 */
public class FocusProcedure {
	public static final String SLOT = "PASSIVE_2";
	public static final int COOLDOWN = 300;

	/**
	 * Age is incremented before this check, so focus ends on the tick where age would reach 201,
	 * giving 200 active ticks.
	 */
	private static final int MAX = 200;
	private static final int GAIN_EVERY = 8; // +1 Spirit every 8 ticks (~2.5/s)
	private static final int HEAL_EVERY = 20; // +0.5 heart every 20 ticks held
	private static final int HOLD_TIMEOUT = 10; // ticks without hold input before focus ends
	/**
	 * Health per heal; ages 20 through 200 allow at most ten heals, 10.0 health over a full focus.
	 */
	private static final float HEAL = 1.0F;
	private static final String MOVE_KEY = "solarion_focus";
	private static final Map<UUID, F> FOCUS = new HashMap<>();

	static {
		// Registration runs when the class is first initialized, so the handlers below are live
		// only after some code touches this class.
		NeoForge.EVENT_BUS.register(FocusProcedure.class);
	}

	private static final class F {
		ServerLevel level;
		int age;
		/**
		 * Game time of the last hold input; with beat 1000 the focus survives through game time
		 * 1010 and ends at 1011.
		 */
		long beat;
		boolean ended;
		boolean hadNoGravity;
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive() || player.level().isClientSide()) {
			return;
		}
		// A second press is ignored so it cannot record the forced no-gravity state as the one to
		// restore.
		if (FOCUS.containsKey(player.getUUID())) {
			return;
		}
		if (!SkillUse.allow(player, "SOLARION", SLOT)) {
			return;
		}
		F f = new F();
		f.level = (ServerLevel) player.level();
		f.beat = f.level.getGameTime();
		FOCUS.put(player.getUUID(), f);
		LuminexSkillMovement.hold(player, MOVE_KEY, 0.0, true);
		// Read before setNoGravity(true), otherwise end() would restore true.
		f.hadNoGravity = player.isNoGravity();
		player.setNoGravity(true);
		freeze(player);
		SolarionCore.sync(player);
		Vec3 at = player.position().add(0.0, 1.0, 0.0);
		f.level.playSound(null, at.x, at.y, at.z, SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.6F, 0.7F);
	}

	public static boolean active(Player player) {
		return FOCUS.containsKey(player.getUUID());
	}

	/** Hold input from the client: refreshes the hold timer, or ends focus once released. */
	public static void onHoldInput(Player player, boolean held) {
		F f = FOCUS.get(player.getUUID());
		if (f == null) {
			return;
		}
		if (held) {
			f.beat = f.level.getGameTime();
		} else {
			// Release only flags the entry; the next server tick removes it and calls end().
			f.ended = true;
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (FOCUS.isEmpty()) {
			return;
		}
		Iterator<Map.Entry<UUID, F>> it = FOCUS.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<UUID, F> e = it.next();
			F f = e.getValue();
			// Looked up across all levels, so a player who moved to another level still gets end().
			Player player = f.level.getServer().getPlayerList().getPlayer(e.getKey());
			// A missing player cannot be restored, so only the entry is dropped; a dead player or
			// one in another level is ended normally.
			if (player == null || !player.isAlive() || player.level() != f.level) {
				it.remove();
				if (player != null) {
					end(player, f, false);
				}
				continue;
			}
			// Removal goes through the iterator because the loop is walking the map.
			if (f.ended || ++f.age > MAX || f.level.getGameTime() - f.beat > HOLD_TIMEOUT
					|| !"SOLARION".equals(SkillUse.character(player))) {
				it.remove();
				end(player, f, false);
				continue;
			}
			// Keep the player held in place.
			if (player.getDeltaMovement().lengthSqr() > 0.0001) {
				freeze(player);
			}
			player.fallDistance = 0.0F;

			// Spirit rises at ages 8, 16, 24 and so on while below 5; the pitch follows the new
			// value, e.g. 3 Spirit gives 0.86.
			if (f.age % GAIN_EVERY == 0 && SolarionCore.spirit(player) < 5) {
				SolarionCore.addSpirit(player, 1);
				f.level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.FIRECHARGE_USE,
						SoundSource.PLAYERS, 0.15F, 0.5F + 0.12F * SolarionCore.spirit(player));
			}
			if (f.age % HEAL_EVERY == 0 && player.getHealth() < player.getMaxHealth()) {
				player.heal(HEAL);
			}
			// A faint hum every 30 ticks.
			if (f.age % 30 == 15) {
				f.level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.BREEZE_IDLE_GROUND,
						SoundSource.PLAYERS, 0.25F, 0.6F);
			}
		}
	}

	private static void freeze(Player player) {
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0F;
		player.hurtMarked = true;
	}

	/**
	 * broken is true only from onDamage and selects the extinguish sound; callers remove the map
	 * entry first.
	 */
	private static void end(Player player, F f, boolean broken) {
		LuminexSkillMovement.release(player, MOVE_KEY);
		player.setNoGravity(f.hadNoGravity);
		SolarionCore.sync(player);
		if (broken) {
			f.level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.5F, 1.2F);
		} else {
			f.level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.BREEZE_DEFLECT, SoundSource.PLAYERS, 0.4F, 0.6F);
		}
	}

	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		// Zero-damage hits leave focus running.
		if (!(event.getEntity() instanceof Player player) || event.getNewDamage() <= 0.0F) {
			return;
		}
		F f = FOCUS.remove(player.getUUID());
		if (f != null) {
			end(player, f, true);
		}
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logout restores gravity and the movement hold without a sync or sound.
		F f = FOCUS.remove(event.getEntity().getUUID());
		if (f != null) {
			LuminexSkillMovement.release(event.getEntity(), MOVE_KEY);
			event.getEntity().setNoGravity(f.hadNoGravity);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		FOCUS.clear();
	}
}
