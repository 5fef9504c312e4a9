/*
 * Runs a multi-stage melee skill as a per-player state machine that advances once per server tick.
 * togglePassive either starts a use, after SkillUse.allow agrees, or turns a second press during
 * the open window into a leap. onServerTick then steps each entry of the shared USES map through
 * tick: uppercut, open window, leap, kick and recovery. An entry is removed when tick reports it
 * finished, when its player is gone, on logout, or when the server stops; busy reports whether an
 * entry exists.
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

// ── 昇云螺 (Rising Spiral) ── SOLARION · SKILL_5 ─────────────────────────────
//  上挑 → 再按一次起跳(免落伤) → 空中冲向目标 → 飞膝踹飞目标 → 落地。
//  每个服务器 tick 推进一次 {@link ServerTickEvent}。

public class RisingSpiralProcedure {
	public static final String SLOT = "SKILL_5";
	public static final int COOLDOWN = 200;
	/**
	 * Timing values are counted against Use.age, which restarts at 0 on each phase change. WIND
	 * delays the uppercut check, MISS_RECOVER and KICK_RECOVER time the two endings, WINDOW_OPEN
	 * is the earliest age a second press is accepted, and LEAP_MAX caps the leap.
	 */
	public static final int WIND = 4;
	public static final int MISS_RECOVER = 8;
	public static final int WINDOW_OPEN = 2;
	public static final int WINDOW = 10;
	public static final int LEAP_MAX = 9;
	public static final int KICK_RECOVER = 10;
	private static final double REACH = 3.5;
	/** 上挑判定的朝向点积阈值；取命中列表中的第一个。 */
	private static final double DOT = 0.45;
	/** 目标被上挑时的竖直初速度。 */
	private static final double LAUNCH = 1.28 ;
	private static final double KICK_SPEED = 2.5;
	private static final float UPPER_DMG = 7.0F, KICK_DMG = 11.0F;
	/**
	 * MISS has no case of its own in tick and is handled by the default branch.
	 */
	private static final int UPPER = 0, OPEN = 1, LEAP = 2, KICKED = 3, MISS = 4;

	/**
	 * Per-player progress record; a targetId of -1 makes target() return null.
	 */
	private static final class Use {
		ServerLevel level; int phase, age; int targetId = -1;
	}

	/**
	 * Keyed by UUID, so a player has at most one use, and any press while an entry exists is
	 * treated as the second press.
	 */
	private static final Map<UUID, Use> USES = new HashMap<>();

	static {
		// Registration happens when the class is initialized, so the handlers below are not
		// subscribed before then.
		NeoForge.EVENT_BUS.register(RisingSpiralProcedure.class);
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player))
			return;
		if (player.isSpectator() || !player.isAlive() || player.level().isClientSide())
			return;
		// With an entry present the press only matters in OPEN at age 2 or more with a live
		// target; otherwise it is ignored, and SkillUse.allow is not consulted.
		Use u = USES.get(player.getUUID());
		if (u != null) {
			if (u.phase == OPEN && u.age >= WINDOW_OPEN && target(u) != null) {
				u.phase = LEAP;
				u.age = 0;
				SolarionCore.move(player, 16, 0F);
				SolarionCore.noFall(player, 120);
				u.level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 0.9F, 0.9F);
				SolarionCore.slamFx(u.level, player, player.position(), 1.0F);
			}
			return;
		}
		if (!SkillUse.allow(player, "SOLARION", SLOT))
			return;
		u = new Use();
		// The level is captured here; onServerTick ends the use if the player is later found in
		// another level.
		u.level = (ServerLevel) player.level();
		USES.put(player.getUUID(), u);
		SolarionCore.move(player, 15, 0F);
		u.level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
				SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.4F, 0.9F);
	}

	public static boolean busy(Player player) {
		return USES.containsKey(player.getUUID());
	}

	private static LivingEntity target(Use u) {
		// Null for no id, a missing or non-living entity, or a dead one; every phase treats null
		// as a lost target.
		return u.targetId >= 0 && u.level.getEntity(u.targetId) instanceof LivingEntity le && le.isAlive() ? le : null;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (USES.isEmpty())
			return;
		// An explicit iterator lets entries be removed during the loop.
		Iterator<Map.Entry<UUID, Use>> it = USES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Use> e = it.next();
			Use u = e.getValue();
			Player player = u.level.getServer().getPlayerList().getPlayer(e.getKey());
			// The pose is reset as a normal finish does, when the player can still be found.
			if (player == null || !player.isAlive() || player.level() != u.level) {
				it.remove();
				if (player != null)
					SolarionCore.move(player, 0, 0F);
				continue;
			}
			// Age is incremented before tick, so the first tick sees age 1 and the uppercut
			// resolves at age 4.
			u.age++;
			if (tick(player, u)) {
				it.remove();
				SolarionCore.move(player, 0, 0F);
			}
		}
	}

	/** @return 本技能是否结束。 */
	private static boolean tick(Player player, Use u) {
		LivingEntity t = target(u);
		switch (u.phase) {
		case UPPER -> {
			if (u.age < WIND)
				return false;
			java.util.List<LivingEntity> hits = SolarionCore.inArc(player, REACH, DOT);
			if (hits.isEmpty()) {
				u.phase = MISS;
				u.age = 0;
				u.level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 0.8F, 0.8F);
				return false;
			}
			LivingEntity h = hits.get(0); // 取第一个命中
			// Even if the hit fails, the target is still recorded and OPEN is entered.
			if (SolarionCore.hit(player, h, UPPER_DMG, Vec3.ZERO, 0, 0, 1.3F)) {
				// 固定竖直速度上挑
				double k = LuminexSkillMovement.knockbackScale(h);
				// Vertical speed is LAUNCH times the knockback scale, floored at 0.6: k=1 gives
				// 1.28, k=0.3 gives 1.28*0.6=0.768.
				h.setDeltaMovement(0, LAUNCH * Math.max(0.6, k), 0);
				h.hurtMarked = true;
				SolarionCore.addSpirit(player, 1);
				SolarionCore.blast(player, h.position().add(0, h.getBbHeight(), 0),
						new Vec3(0, 1, 0), 9, 0.6, 0.9, 0.6F, 24, 0.4);
			}
			u.targetId = h.getId();
			u.phase = OPEN;
			u.age = 0;
			u.level.playSound(null, h.getX(), h.getY() + 1.0, h.getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0F, 0.8F);
			return false;
		}
		case OPEN -> { // 等目标升空
			// togglePassive accepts the press from age 2, and this ends the skill at age 13, so
			// the press window is ages 2 to 12.
			return t == null || u.age > 12;
		}
		case LEAP -> {
			if (t == null)
				return true;
			// Aims at the target's box centre, led by two ticks of its current velocity, measured
			// from 0.9 above the player's feet.
			Vec3 tc = t.getBoundingBox().getCenter().add(t.getDeltaMovement().scale(2));
			Vec3 d = tc.subtract(player.position().add(0, 0.9, 0));
			player.fallDistance = 0;
			// Kicks as soon as the player is within 2 blocks or once 9 leap ticks have passed,
			// whichever comes first.
			if (d.length() < 2.0 || u.age >= LEAP_MAX) {
				kick(player, u, t);
				u.phase = KICKED;
				u.age = 0;
				return false;
			}
			// Speed is 42% of the remaining offset, capped at 2.4: an offset of 4 gives 1.68, an
			// offset of 10 gives 4.2, which is cut to 2.4.
			Vec3 v = d.scale(0.42);
			if (v.length() > 2.4)
				v = v.normalize().scale(2.4);
			player.setDeltaMovement(v);
			player.hurtMarked = true;
			return false;
		}
		case KICKED -> {
			player.fallDistance = 0;
			return u.age >= KICK_RECOVER;
		}
		default -> {
			return u.age >= MISS_RECOVER;
		}
		}
	}

	/**
	 * Damage and knockback land only within 4.5 blocks and when SolarionCore.hit succeeds, but the
	 * player's small backward and upward recoil is always applied.
	 */
	private static void kick(Player player, Use u, LivingEntity t) {
		Vec3 look = player.getLookAngle();
		SolarionCore.move(player, 29, 0F);
		if (t.distanceTo(player) < 4.5
				&& SolarionCore.hit(player, t, KICK_DMG, Vec3.ZERO, 0, 0, 1.8F)) {
			double k = LuminexSkillMovement.knockbackScale(t);
			// With k=1 the target is sent 2.5 along the player's look direction plus 0.15 up.
			t.setDeltaMovement(look.scale(KICK_SPEED * k).add(0, 0.15, 0));
			t.hurtMarked = true;
			net.mcreator.u.procedures.HeadlineProcedure.trackFlung(u.level, player, t, 1.0);
			SolarionCore.addSpirit(player, 1);
			u.level.playSound(null, t.getX(), t.getY() + 1.0, t.getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.2F, 0.6F);
			u.level.playSound(null, t.getX(), t.getY() + 1.0, t.getZ(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.9F, 0.7F);
		}
		player.setDeltaMovement(look.scale(-0.25).add(0, 0.25, 0));
		player.hurtMarked = true;
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logout drops the entry directly, without the move(player, 0, 0F) call that onServerTick
		// makes.
		USES.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		USES.clear();
	}
}
