package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * SOLARION skill in slot SKILL_3 - RUSHDOWN.
 *
 * Chain:
 *   DASH     - a steerable dash (mouse + left/right strafe flags). The first
 *              visible foe in the dash lane becomes the target.
 *   FLURRY   - a series of quick hits on the held target.
 *   FINISH   - a short wind-up, then one heavy knockback strike.
 *   END      - a short recovery before the chain is released.
 */
public class RushdownProcedure {

	public static final String SLOT = "SKILL_3";
	public static final int COOLDOWN = 200; // 10s
	public static final int DASH = 13;           // max dash ticks
	public static final int FLURRY_HITS = 7;     // hits before the finisher
	public static final int FLURRY_EVERY = 2;    // ticks between hits
	public static final int FINISH_WIND = 3;     // brief slash wind-up before the hit lands
	public static final int RECOVER = 8;         // recovery ticks

	private static final double SPEED = 0.78;   // dash speed per tick
	private static final double TURN = 14.0;    // max mouse-steer per tick (degrees)
	private static final double STRAFE = 0.55;  // sideways steer from A/D
	private static final float FLURRY_DMG = 1.8F;
	private static final float FINISH_DMG = 6.0F;

	private static final int DASHING = 0, FLURRY = 1, FINISH = 2, END = 3;

	private static final Map<UUID, RushState> RUSH = new HashMap<>();

	// Registered manually on the game event bus.
	static {
		NeoForge.EVENT_BUS.register(RushdownProcedure.class);
	}

	private static final class RushState {
		ServerLevel level;
		/**
		 * A targetId of -1 means no target yet.
		 */
		int phase, age, targetId = -1, hits;
		Vec3 dir;
		boolean left, right;
	}

	// ---- Triggers ---------------------------------------------------------
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player ply) || ply.isSpectator() || !ply.isAlive() || ply.level().isClientSide()) return;
		// Only one chain per player; triggering again while active does nothing.
		if (RUSH.containsKey(ply.getUUID())) return;
		if (!SkillUse.allow(ply, "SOLARION", SLOT)) return;

		Vec3 look = ply.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0, look.z);
		// Looking straight up or down leaves no horizontal component, so fall back to the yaw
		// heading.
		if (flat.lengthSqr() < 1e-4) flat = Vec3.directionFromRotation(0, ply.getYRot());
		RushState st = new RushState();
		st.level = (ServerLevel) ply.level();
		st.dir = flat.normalize();
		RUSH.put(ply.getUUID(), st);
		SolarionCore.move(ply, 10, 0);
		// Dash cue: breeze jump + fire charge sound.
		st.level.playSound(null, ply.getX(), ply.getY() + 1.0, ply.getZ(),
				SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 0.8F, 1.1F);
		st.level.playSound(null, ply.getX(), ply.getY() + 1.0, ply.getZ(),
				SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.4F, 1.0F);
	}

	public static boolean busy(Player p) {
		return RUSH.containsKey(p.getUUID());
	}

	/** Steering input: held state of the left or right strafe key. */
	public static void onSteer(Player p, boolean left, boolean held) {
		RushState st = RUSH.get(p.getUUID());
		if (st == null) return;
		if (left) st.left = held; else st.right = held;
	}

	/** Dash steering: turn the dash direction toward the camera (capped
	 * per tick) and blend in A/D strafe, re-normalized. */
	private static Vec3 steer(Player p, RushState st) {
		Vec3 look = p.getLookAngle();
		Vec3 want = new Vec3(look.x, 0, look.z);
		if (want.lengthSqr() > 1e-4) {
			double cur = Math.atan2(st.dir.z, st.dir.x);
			double to = Math.atan2(want.z, want.x);
			// Wrapping to -180..180 makes the turn go the short way round before the 14 degree
			// cap.
			double d = Mth.wrapDegrees(Math.toDegrees(to - cur));
			d = Mth.clamp(d, -TURN, TURN);
			double a = cur + Math.toRadians(d);
			st.dir = new Vec3(Math.cos(a), 0, Math.sin(a));
		}
		// A/D strafe the dash on the horizontal axis (left/right).
		Vec3 side = new Vec3(-st.dir.z, 0, st.dir.x); // right of current heading
		// Holding both keys cancels out to 0.
		double s = (st.right ? 1 : 0) - (st.left ? 1 : 0);
		// The strafe offset is returned but never stored in st.dir, so A/D bends the path about 29
		// degrees without accumulating into the heading.
		return st.dir.add(side.scale(s * STRAFE)).normalize();
	}

	// ---- Simulation -------------------------------------------------------
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (RUSH.isEmpty()) return;
		Iterator<Map.Entry<UUID, RushState>> it = RUSH.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, RushState> en = it.next();
			RushState st = en.getValue();
			Player ply = st.level.getServer().getPlayerList().getPlayer(en.getKey());
			// Entries are dropped when the player is gone, dead or in another level; removal goes
			// through the iterator to avoid modifying the map mid-loop.
			if (ply == null || !ply.isAlive() || ply.level() != st.level) {
				it.remove();
				if (ply != null)
					SolarionCore.move(ply, 0, 0);
				continue;
			}
			st.age++;
			if (tick(ply, st)) {
				it.remove();
				SolarionCore.move(ply, 0, 0);
			}
		}
	}

	private static LivingEntity target(RushState st) {
		return st.targetId >= 0 && st.level.getEntity(st.targetId) instanceof LivingEntity le && le.isAlive() ? le : null;
	}

	/** Advance one tick. Returns true when the chain is finished. */
	private static boolean tick(Player p, RushState st) {
		switch (st.phase) {
			case DASHING -> {
				Vec3 go = steer(p, st);
				// Vertical speed is capped at 0 so the dash can never lift the player, only let
				// them fall.
				p.setDeltaMovement(go.x * SPEED, Math.min(p.getDeltaMovement().y, 0.0), go.z * SPEED);
				if (st.age % 2 == 0) SolarionCore.pushLoose(p, p.position(), 1.8, 0.18);
				p.hurtMarked = true;
				p.fallDistance = 0;
				// Acquire the nearest foe in the dash lane that has a clear
				// line from the player.
				Vec3 a = p.position().add(0, 0.9, 0);
				// The lane reaches 1.38 blocks ahead along the steered direction, padded by 0.35
				// on every side.
				AABB box = p.getBoundingBox().expandTowards(go.scale(1.38)).inflate(0.35);
				LivingEntity best = null;
				double bd = Double.MAX_VALUE;
				for (LivingEntity t : st.level.getEntitiesOfClass(LivingEntity.class, box, SolarionCore.foe(p))) {
					double d = t.distanceToSqr(a);
					if (d < bd && SolarionCore.clear(p, a, t.getBoundingBox().getCenter())) { bd = d; best = t; }
				}
				if (best != null) {
					st.targetId = best.getId();
					st.phase = FLURRY;
					st.age = 0;
					p.setDeltaMovement(0, p.getDeltaMovement().y, 0);
					p.hurtMarked = true;
					SolarionCore.move(p, 11, 0);
				} else if (st.age >= DASH || p.horizontalCollision) {
					// Dash ran out or hit a wall: slow down and recover.
					p.setDeltaMovement(st.dir.x * 0.35, p.getDeltaMovement().y, st.dir.z * 0.35);
					p.hurtMarked = true;
					st.phase = END;
					st.age = 0;
				}
			}
			case FLURRY -> {
				LivingEntity t = target(st);
				// break leaves the switch and returns false; END then counts its own RECOVER
				// ticks.
				if (t == null || t.distanceTo(p) > 4.5) { st.phase = END; st.age = 0; break; }
				hold(p, t);
				// Age is reset to 0 on entry and incremented before each tick, so hits land on
				// ages 1, 3, 5 … 13; the seventh hit at age 13 ends the flurry.
				if (st.age % FLURRY_EVERY == 1) {
					st.hits++;
					Vec3 to = t.position().subtract(p.position());
					if (SolarionCore.hit(p, t, FLURRY_DMG, to, 0, 0, 0.45F)
							&& st.hits % 3 == 0) SolarionCore.addSpirit(p, 1);
					st.level.playSound(null, t.getX(), t.getY() + 1.0, t.getZ(),
							SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 0.7F, 1.2F + st.hits * 0.05F);
					if (st.hits >= FLURRY_HITS) {
						st.phase = FINISH;
						st.age = 0;
						SolarionCore.move(p, 12, 0);
					}
				}
			}
			case FINISH -> {
				LivingEntity t = target(st);
				if (t != null && st.age < FINISH_WIND) hold(p, t);
				// After the reset, ages run 1, 2, 3: the target is held on ages 1 and 2 and struck
				// on age 3. The phase ends at age 11 (3 + 8).
				if (st.age == FINISH_WIND && t != null) {
					Vec3 to = t.position().subtract(p.position());
					SolarionCore.hit(p, t, FINISH_DMG, to, 1.6, 0.35, 1.4F);
					SolarionCore.addSpirit(p, 1);
					st.level.playSound(null, t.getX(), t.getY() + 1.0, t.getZ(),
							SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1F, 0.7F);
				}
				if (st.age >= FINISH_WIND + RECOVER) return true;
			}
			default -> { // END: brief recovery pause
				return st.age >= RECOVER;
			}
		}
		return false;
	}

	/** Freeze the player and the target in place for the grab. */
	private static void hold(Player p, LivingEntity t) {
		// The target's upward motion is removed so the hold cannot launch it, but it still falls.
		t.setDeltaMovement(0, Math.min(0, t.getDeltaMovement().y), 0);
		t.hurtMarked = true;
		if (t instanceof Mob mob) mob.getNavigation().stop();
		p.setDeltaMovement(0, p.getDeltaMovement().y, 0);
		p.hurtMarked = true;
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// The tick loop would also drop the entry once the player is missing; this clears it right
		// away.
		RUSH.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		RUSH.clear();
	}
}
