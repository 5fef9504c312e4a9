/*
 * Runs a short counter stance for each player, kept in STANCES by UUID. togglePassive opens a
 * stance, onServerTick ages it each tick and ends it, and onIncomingDamage cancels the first
 * qualifying hit while the stance is still young, then either sends a projectile back or punishes
 * a nearby attacker. The static block registers the class on the NeoForge event bus when the class
 * is loaded. Logout and server stop discard stances.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Solarion [SKILL 4] — Counter Stance.
 *
 * Press: hold a stance for a short counter window.
 * The first entity-caused hit within the first 0.5 s is canceled before it lands:
 * - projectile (unless the attacker is within 3 blocks): sent back along your look vector
 *   at 1.1× its speed (at least 0.8);
 * - melee attacker within 6 blocks: damaged, knocked back and dazed.
 */
public class CounterStanceProcedure {
	public static final String SLOT = "SKILL_4";
	public static final int COOLDOWN = 160;
	public static final int WINDOW = 10;  // 0.5 s
	public static final int COUNTER = 12; // 0.6 s after a counter
	public static final int RECOVER = 8;  // without a counter the stance lasts WINDOW + RECOVER
	private static final float COUNTER_DMG = 10f;
	private static final String MOVE_KEY = "solarion_counter";

	private static final class Stance {
		ServerLevel level;
		int age;
		/**
		 * Stays -1 until a counter happens, then holds the stance age at that moment, which both
		 * blocks further counters and moves the end tick.
		 */
		int countered = -1;
	}

	private static final Map<UUID, Stance> STANCES = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(CounterStanceProcedure.class);
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player)) return;
		if (player.isSpectator() || !player.isAlive() || player.level().isClientSide()) return;
		// A press during an active stance is ignored rather than restarting it.
		if (STANCES.containsKey(player.getUUID())) return;
		if (!SkillUse.allow(player, "SOLARION", SLOT)) return;
		Stance stance = new Stance();
		stance.level = (ServerLevel) player.level();
		STANCES.put(player.getUUID(), stance);
		// This hold stays in place until a tick or logout removes the stance and releases
		// MOVE_KEY.
		LuminexSkillMovement.hold(player, MOVE_KEY, 0.2D, true);
		SolarionCore.move(player, 13, 0f);
		stance.level.playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
				SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8f, 0.7f);
		stance.level.playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
				SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.3f, 1.4f);
	}

	/** Whether the player is currently in the stance. */
	public static boolean busy(Player player) {
		return STANCES.containsKey(player.getUUID());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (STANCES.isEmpty()) return;
		Iterator<Map.Entry<UUID, Stance>> it = STANCES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Stance> entry = it.next();
			Stance stance = entry.getValue();
			// Looked up across all levels, so a player who changed level is still found.
			Player player = stance.level.getServer().getPlayerList().getPlayer(entry.getKey());
			// The stance is dropped without effects if the player left, died or is now in another
			// level than the one stored at start.
			if (player == null || !player.isAlive() || player.level() != stance.level) {
				it.remove();
				if (player != null) LuminexSkillMovement.release(player, MOVE_KEY);
				continue;
			}
			stance.age++;
			// Without a counter the stance ends at age 18 (10 + 8); a counter at age 4 ends it at
			// age 16 (4 + 12).
			int end = stance.countered >= 0 ? stance.countered + COUNTER : WINDOW + RECOVER;
			if (stance.age >= end) {
				it.remove();
				LuminexSkillMovement.release(player, MOVE_KEY);
				SolarionCore.move(player, 0, 0f);
			}
		}
	}

	/** Counters the first entity-caused hit within the window. */
	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Stance stance = STANCES.get(player.getUUID());
		// The age only rises in the server tick, so hits arrive while age is 0 through WINDOW
		// inclusive.
		if (stance == null || stance.countered >= 0 || stance.age > WINDOW) return;
		DamageSource source = event.getSource();
		// void / out-of-bounds / fall are not something a blade can turn aside
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(DamageTypeTags.IS_FALL)) return;
		// Hits with no causing or direct entity pass through and the stance keeps waiting for a
		// later hit.
		if (source.getEntity() == null && source.getDirectEntity() == null) return;
		event.setCanceled(true);
		stance.countered = stance.age;
		ServerLevel level = stance.level;
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		// Point 0.6 blocks ahead of the eyes and 0.2 lower, used only for the hit effect and
		// sounds.
		Vec3 contact = eye.add(look.scale(0.6D)).add(0D, -0.2D, 0D);
		Entity direct = source.getDirectEntity();
		// A projectile whose living shooter is under 3 blocks away skips this branch and is
		// handled as melee below.
		if (direct instanceof Projectile proj && !(source.getEntity() instanceof LivingEntity attacker
				&& attacker.distanceTo(player) < 3.0D)) {
			// A projectile at 0.5 speed is raised to 0.8 and leaves at 0.88; one at 2.0 leaves at
			// 2.2. The new owner is the player, and hurtMarked makes the new velocity reach
			// clients.
			double speed = Math.max(0.8D, proj.getDeltaMovement().length());
			proj.setDeltaMovement(look.scale(speed * 1.1D));
			proj.setOwner(player);
			proj.hurtMarked = true;
			SolarionCore.move(player, 14, 0f);
		} else if (source.getEntity() instanceof LivingEntity meleeAttacker
				&& meleeAttacker.distanceTo(player) < 6.0D && meleeAttacker != player) {
			Vec3 flat = new Vec3(look.x, 0D, look.z);
			// Looking straight up or down leaves almost no horizontal part, so the yaw direction
			// is used instead.
			flat = flat.lengthSqr() < 1.0E-4D ? Vec3.directionFromRotation(0f, player.getYRot())
					: flat.normalize();
			// Knockback is zero here because the push is set directly below, scaled by the
			// target's knockback scale.
			SolarionCore.hit(player, meleeAttacker, COUNTER_DMG, Vec3.ZERO, 0D, 0D, 1.3f);
			double k = LuminexSkillMovement.knockbackScale(meleeAttacker);
			meleeAttacker.setDeltaMovement(flat.scale(1.6D * k).add(0D, 0.6D * k, 0D));
			meleeAttacker.hurtMarked = true;
			HeadlineProcedure.trackFlung(level, player, meleeAttacker, 0.7D);
			SolarionCore.daze(player, meleeAttacker, 40, 3);
			SolarionCore.addSpirit(player, 2);
			SolarionCore.move(player, 14, 1f);
		} else {
			// Canceled hits from entities beyond these cases still count as a counter and end the
			// stance COUNTER ticks later.
			SolarionCore.move(player, 14, 0f);
		}
		SolarionCore.hitFx(level, player, contact, look, 1.2f);
		level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0f, 0.9f);
		level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.6f, 0.7f);
		level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6f, 0.6f);
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (STANCES.remove(event.getEntity().getUUID()) != null)
			LuminexSkillMovement.release(event.getEntity(), MOVE_KEY);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The map is static, so clearing it keeps stances from carrying into a later server in the
		// same process.
		STANCES.clear();
	}
}
