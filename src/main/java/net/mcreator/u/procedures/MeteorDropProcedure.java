/*
 * Runs a grab-and-slam move as a per-player state machine that the server tick advances. A cast
 * builds a D record with a flat forward vector and stores it in DROPS under the player's UUID.
 * Each tick first increments age, then runs the current phase in order: reach, hug, rise, apex,
 * dive, landed, or the miss branch. A phase resets age to 0 when it hands over to the next one.
 * While a target is held, pin steers it to an anchor point beside or below the player every tick,
 * and HELD keeps two drops from grabbing the same entity. The drop ends when tick returns true or
 * the player is lost, and the target's gravity flag is then restored.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// Solarion SKILL_6: METEOR DROP. Reach -> grab/hug -> rise with the target, breaking blocks up the column
// -> apex -> dive pinned to the target -> one meteor landing scaled by the drop.
public class MeteorDropProcedure {
	public static final String SLOT = "SKILL_6";
	public static final int COOLDOWN = 400;

	// Phase lengths (server ticks)
	public static final int REACH_T = 4;
	/**
	 * Each phase ends when age reaches its constant; because age is incremented before tick runs,
	 * HUG = 6 gives six ticks of hugging.
	 */
	public static final int HUG = 6;
	public static final int RISE = 16;
	public static final int APEX = 7;
	/**
	 * Upper bound on the dive; at 2.8 blocks per tick this allows about 140 blocks of descent
	 * before the slam is forced.
	 */
	public static final int DIVE_MAX = 50;
	public static final int RECOVER = 14;
	public static final int WHIFF = 10;
	/**
	 * REACH and DOT are passed as-is to SolarionCore.inArc when looking for a target.
	 */
	private static final double REACH = 3.4, DOT = 0.5;
	private static final double RISE_SPEED = 1.3, DIVE_SPEED = 2.8;
	private static final float SLAM_DMG = 22f, AOE_DMG = 9f, PATH_DMG = 5f;
	private static final double AOE_R = 5.0, PATH_R = 3.0;
	/**
	 * Passed to SolarionCore.blast as its hardness argument: 25 while rising and 0.6 while diving.
	 */
	private static final float RISE_HARD = 25f, DIVE_HARD = 0.6f;
	/**
	 * Phase ids stored in D.phase; MISSED is handled by the default branch of tick.
	 */
	private static final int REACHING = 0, HUGGING = 1, RISING = 2, APEXING = 3, DIVING = 4, LANDED = 5, MISSED = 6;

	/**
	 * Starts a drop for a live, non-spectator server player who has no drop running and whom
	 * SkillUse.allow clears for this slot.
	 */
	public static void togglePassive(Entity entityIn) {
		if (entityIn instanceof ServerPlayer sp && !sp.isSpectator() && sp.isAlive()) {
			// A second cast while a drop is stored is ignored, so one player never has two
			// records.
			if (DROPS.containsKey(sp.getUUID()))
				return;
			if (!SkillUse.allow(sp, "SOLARION", SLOT))
				return;
			D d = new D();
			d.level = sp.serverLevel();
			Vec3 look = sp.getLookAngle();
			Vec3 f = new Vec3(look.x, 0, look.z);
			// Looking straight up or down leaves almost no horizontal part (squared length under
			// 1e-4, i.e. length under 0.01), so the body yaw gives the direction instead.
			d.fwd = f.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, sp.getYRot()) : f.normalize();
			DROPS.put(sp.getUUID(), d);
			SolarionCore.move(sp, 19, -1);
			// Fall damage is suppressed for 200 ticks, which covers the whole rise and dive.
			SolarionCore.noFall(sp, 200);
			d.level.playSound(null, sp.getX(), sp.getY() + 1, sp.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.7f, 1.2f);
		}
	}

	// --- lock + state ---
	private static final Map<UUID, D> DROPS = new HashMap<>();
	/**
	 * Entity ids held by any running drop; grabbable rejects these, and release removes them.
	 */
	private static final Set<Integer> HELD = new HashSet<>();

	static {
		// Registration runs when the class is initialized, so the tick and logout handlers are
		// live once the class has been loaded.
		NeoForge.EVENT_BUS.register(MeteorDropProcedure.class);
	}

	/**
	 * Per-player drop state; it holds its own level so the tick handler can find the server and
	 * resolve the target id.
	 */
	private static final class D {
		ServerLevel level;
		int phase, age;
		/**
		 * -1 means no target; held and release both treat negative ids as empty.
		 */
		int targetId = -1;
		double topY, startY;
		Vec3 fwd;
		/**
		 * The target's own no-gravity flag from before the grab, restored by release.
		 */
		boolean hadNoGravity;
		/**
		 * Ids already struck by the path sweep during the rise, so each entity takes PATH_DMG only
		 * once.
		 */
		final Set<Integer> hitOnPath = new HashSet<>();
	}

	public static boolean busy(Player player) {
		return DROPS.containsKey(player.getUUID());
	}

	/**
	 * Only non-player entities at most 2 wide and 3 tall can be grabbed, excluding the dragon and
	 * the wither, anything riding or ridden, and anything already held.
	 */
	public static boolean grabbable(LivingEntity e) {
		return !(e instanceof Player) && !(e instanceof EnderDragon) && !(e instanceof WitherBoss)
				&& !e.isPassenger() && !e.isVehicle() && e.getBbWidth() <= 2.0f && e.getBbHeight() <= 3.0f
				&& !HELD.contains(e.getId());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Skips the iteration on the common tick when no drop is active.
		if (DROPS.isEmpty())
			return;
		var it = DROPS.entrySet().iterator();
		while (it.hasNext()) {
			var en = it.next();
			D d = en.getValue();
			// The player is looked up by UUID each tick, so a player who logged out or respawned
			// is caught below.
			Player p = d.level.getServer().getPlayerList().getPlayer(en.getKey());
			// Ends the drop when the player is gone, dead or in another level; release restores
			// the target first, then the pose is reset if the player is still found.
			if (!(p instanceof ServerPlayer sp) || !sp.isAlive() || sp.level() != d.level) {
				// Removes the record through the iterator, which avoids a concurrent modification
				// error while looping.
				it.remove();
				release(d);
				if (p != null)
					SolarionCore.move(p, 0, 0);
				continue;
			}
			d.age++;
			// A true return ends the drop; after a slam the target is already released, so release
			// then does nothing.
			if (tick(sp, d)) {
				it.remove();
				release(d);
				SolarionCore.move(sp, 0, 0);
			}
		}
	}

	/**
	 * Returns the held target only while its id resolves in this level to a living, alive entity;
	 * otherwise it returns null, and the active phases treat that as the end of the drop.
	 */
	private static LivingEntity held(D d) {
		return d.targetId >= 0 && d.level.getEntity(d.targetId) instanceof LivingEntity e && e.isAlive() ? e : null;
	}

	/**
	 * Restores the target's gravity flag and clears its fall distance so the grab does not add
	 * fall damage; the id is freed even when the entity can no longer be found.
	 */
	private static void release(D d) {
		if (d.targetId < 0)
			return;
		HELD.remove(d.targetId);
		if (d.level.getEntity(d.targetId) instanceof LivingEntity t) {
			t.setNoGravity(d.hadNoGravity);
			t.fallDistance = 0;
		}
		d.targetId = -1;
	}

	/**
	 * While diving, and in the apex after its third tick, the target hangs under the player's
	 * feet, lowered by its own height plus 0.25. Otherwise it sits in front of the player: for a
	 * 0.6-wide mob that is 0.42 + 0.3 = 0.72 ahead, 0.15 higher except while hugging.
	 */
	private static Vec3 anchor(Player p, D d, LivingEntity t) {
		if (d.phase == DIVING || d.phase == APEXING && d.age > 3)
			return p.position().add(d.fwd.scale(0.2)).subtract(0, t.getBbHeight() + 0.25, 0);
		return p.position().add(d.fwd.scale(0.42 + t.getBbWidth() * 0.5)).add(0, d.phase == HUGGING ? 0.0 : 0.15, 0);
	}

	private static void pin(Player p, D d, LivingEntity t) {
		Vec3 a = anchor(p, d, t);
		// The velocity closes the whole gap to the anchor in one tick and adds half the player's
		// own motion so the target keeps pace.
		t.setDeltaMovement(a.subtract(t.position()).add(p.getDeltaMovement().scale(0.5)));
		t.hurtMarked = true;
		t.fallDistance = 0;
		// Yaw is taken from fwd and turned by 180 degrees, so the target faces back toward the
		// player.
		float yaw = (float) Math.toDegrees(Math.atan2(-d.fwd.x, d.fwd.z)) + 180f;
		t.setYRot(yaw);
		t.setYBodyRot(yaw);
		t.setYHeadRot(yaw);
		// Stopping navigation and clearing the target keeps a held mob's AI from moving it away
		// from the anchor.
		if (t instanceof Mob mob) {
			mob.getNavigation().stop();
			mob.setTarget(null);
		}
	}

	private static boolean tick(ServerPlayer p, D d) {
		LivingEntity t = held(d);
		switch (d.phase) {
			case REACHING -> {
				// The reach window lasts REACH_T ticks before the arc is checked once; there is no
				// retry, and no target leads straight to MISSED.
				if (d.age < REACH_T)
					return false;
				LivingEntity pick = null;
				// Takes the first grabbable entity in the order that inArc returns them.
				for (LivingEntity e : SolarionCore.inArc(p, REACH, DOT))
					if (grabbable(e)) {
						pick = e;
						break;
					}
				if (pick == null) {
					d.phase = MISSED;
					d.age = 0;
					SolarionCore.move(p, 27, 0);
					return false;
				}
				d.targetId = pick.getId();
				// The flag is saved before it is forced on, so release can put it back.
				d.hadNoGravity = pick.isNoGravity();
				pick.setNoGravity(true);
				HELD.add(pick.getId());
				d.phase = HUGGING;
				d.age = 0;
				SolarionCore.move(p, 30, pick.getId());
				d.level.playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 1.0f, 0.6f);
				d.level.playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.7f, 0.6f);
			}
			case HUGGING -> {
				if (t == null)
					return true;
				// Hold the player at ground level (no upward velocity) during the windup.
				p.setDeltaMovement(0, Math.min(0, p.getDeltaMovement().y), 0);
				p.hurtMarked = true;
				pin(p, d, t);
				// The rise starts after HUG ticks; startY records the height where the rise began.
				if (d.age >= HUG) {
					d.phase = RISING;
					d.age = 0;
					d.startY = p.getY();
					SolarionCore.move(p, 20, t.getId());
					SolarionCore.slamFx(d.level, p, p.position(), 2f);
					SolarionCore.pushLoose(p, p.position(), 4.0, 0.4);
					// Launch sounds: whoosh and a heavy fire-charge report.
					d.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 1.0f, 0.5f);
					d.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.9f, 0.5f);
				}
			}
			case RISING -> {
				if (t == null)
					return true;
				p.setDeltaMovement(0, RISE_SPEED, 0);
				p.hurtMarked = true;
				// The blast origin sits just above the taller of the player and target, pushed 0.3
				// forward, so the column is cleared ahead of both heads.
				Vec3 top = p.position().add(d.fwd.scale(0.3)).add(0, Math.max(p.getBbHeight(), t.getBbHeight()) - 0.2, 0);
				// Break blocks in the column above the climb; explosion sound only when something broke.
				int hard = SolarionCore.blast(p, top, new Vec3(0, 1, 0), 2.5, 1.3, 1.5, RISE_HARD, 40, 0.7);
				if (hard > 0 && d.age % 2 == 0)
					d.level.playSound(null, top.x, top.y, top.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.5f, 1.3f);
				pin(p, d, t);
				// Sweep: each mob on the rising path is hit once.
				for (LivingEntity e : SolarionCore.around(p, p.position().add(0, 1, 0), 3.0, 2.5))
					if (e != t && d.hitOnPath.add(e.getId()))
						SolarionCore.hit(p, e, PATH_DMG, e.position().subtract(p.position()), 1.0, 0.5, 0.8f);
				if (d.age % 3 == 0)
					d.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.6f, 0.6f + 0.04f * d.age);
				if (d.age >= RISE) {
					d.phase = APEXING;
					d.age = 0;
					// topY is the apex height that slam later uses to measure the drop.
					d.topY = p.getY();
					SolarionCore.move(p, 21, t.getId());
				}
			}
			case APEXING -> {
				if (t == null)
					return true;
				p.setDeltaMovement(0, 0, 0); // hover at the apex
				p.hurtMarked = true;
				pin(p, d, t);
				// For the first three apex ticks the target stays in front; from the fourth tick
				// the anchor swings it under the player before the dive.
				if (d.age >= APEX) {
					d.phase = DIVING;
					d.age = 0;
					d.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0f, 0.5f);
				}
			}
			case DIVING -> {
				if (t == null)
					return true;
				// Steep dive with only a slight forward bias.
				p.setDeltaMovement(d.fwd.x * 0.2, -DIVE_SPEED, d.fwd.z * 0.2);
				p.hurtMarked = true;
				p.fallDistance = 0; // no fall damage from the dive itself
				pin(p, d, t);
				// Clear a lane down the drop column.
				SolarionCore.blast(p, t.position().add(0, 0.3, 0), new Vec3(0, -1, 0), 3.3, 1.0, 1.2, DIVE_HARD, 20, 0.4);
				// The dive stops when either body touches ground or water, when the target hits
				// something vertically, or when DIVE_MAX ticks pass.
				if (t.onGround() || t.verticalCollision || p.onGround() || t.isInWater() || p.isInWater() || d.age >= DIVE_MAX) {
					slam(p, d, t);
					d.phase = LANDED;
					d.age = 0;
				}
			}
			case LANDED -> {
				return d.age >= RECOVER;
			}
			default -> { // MISSED
				return d.age >= WHIFF;
			}
		}
		return false;
	}

	/**
	 * Applies the landing: a damage bonus that grows with the drop, a daze, splash damage, spirit,
	 * then a crater or a water plunge, effects, and a recoil hop.
	 */
	private static void slam(ServerPlayer p, D d, LivingEntity t) {
		ServerLevel level = d.level;
		// Impact at the lower of the target's and the player's feet.
		Vec3 ground = new Vec3(t.getX(), Math.min(t.getY(), p.getY()), t.getZ());
		// Example: topY 80 and ground 60 give a drop of 20, a bonus of min(10, 8) = 8 and slam
		// damage of 30; any drop of 25 or more hits the 10 cap.
		double drop = Math.max(0.0, d.topY - ground.y);
		float bonus = (float) Math.min(10.0, drop * 0.4);
		// The target is released first so that its gravity is normal again when the hit and
		// knockback land.
		release(d);
		SolarionCore.hit(p, t, SLAM_DMG + bonus, Vec3.ZERO, 0.0, 0.25, 2.4f);
		SolarionCore.daze(p, t, 60, 4);
		// Every other living entity in AOE_R of the impact takes AOE_DMG, pushed outward from the
		// impact point.
		for (LivingEntity e : SolarionCore.around(p, ground.add(0, 0.5, 0), AOE_R, 2.5)) {
			if (e == t)
				continue;
			SolarionCore.hit(p, e, AOE_DMG, e.position().subtract(ground), 1.5, 0.55, 0.0f);
		}
		SolarionCore.addSpirit(p, 2);
		SolarionCore.move(p, 22, -1);
		// Scale the crater and the impact sounds with the drop height.
		double k = 1.0 + Math.min(0.6, drop / 30.0);
		if (t.isInWater() || p.isInWater()) {
			// In water the liquid is displaced instead of cratering.
			LiquidDisplace.plunge(level, p, t, new Vec3(0, -DIVE_SPEED, 0));
		} else {
			SkillFx.play(level, (byte) 112, ground, new Vec3(0, 1, 0), (float) (HeadlineProcedure.CRATER_LONG * k), p.getId());
			HeadlineProcedure.crater(level, p, ground, new Vec3(0, 1, 0), d.fwd, k);
		}
		SolarionCore.slamFx(level, p, ground, 4.5f);
		SolarionCore.pushLoose(p, ground, 7.0, 0.6);
		HeadlineProcedure.sounds(level, ground, true, k + 0.4);
		level.playSound(null, ground.x, ground.y, ground.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0f, 0.4f);
		// A small hop back and up moves the player off the target, and noFall covers the landing
		// after it.
		p.setDeltaMovement(d.fwd.scale(-0.3).add(0, 0.45, 0));
		p.hurtMarked = true;
		SolarionCore.noFall(p, 40);
	}

	// --- lifetime ---
	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Releasing here keeps a grabbed mob from staying weightless and in HELD after its holder
		// leaves.
		D d = DROPS.remove(event.getEntity().getUUID());
		if (d != null)
			release(d);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Both sets refer to levels and entity ids of the stopped server, so they are dropped
		// without any restore.
		DROPS.clear();
		HELD.clear();
	}
}
