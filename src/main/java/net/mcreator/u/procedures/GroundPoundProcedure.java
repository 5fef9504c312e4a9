package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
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
 * Ground Pound — REDOLANTMAN Skill 5.
 *
 * Anspannung, dann Sprung zum Ziel; das Ziel wird niedergedrueckt und
 * von sechs Hammerschlaegen getroffen, jeder staerker als der vorige.
 * Ein siebter, schwerer Schlag trifft auch alle Umstehenden.
 */
public class GroundPoundProcedure {

	/** Ticks der Anspannung vor dem Sprung. */
	public static final int TENSE = 4;
	/** Hoechstdauer des Sprungs in Ticks. */
	public static final int LEAP_MAX = 12;
	/** Anzahl der Hammerschlaege vor dem Finale. */
	public static final int POUNDS = 6;
	/** Ticks zwischen zwei Hammerschlaegen. */
	public static final int EVERY = 5;
	/** Ticks vom letzten Hammerschlag bis zum Finale. */
	public static final int FINAL_WIND = 7;
	/** Ticks nach dem Finale bis zum Aufraeumen. */
	public static final int OFF = 12 / 2;
	/** Blocks pro Tick beim Sprung. */
	public static final double LEAP_SPEED = 17.0 / 10.0;
	/** Sprungreichweite in Bloecken. */
	private static final double REACH = 12.0;
	/** Aufschlag-Schwelle. */
	private static final double CONTACT = 11.0 / 5.0;
	private static final float TACKLE_DAMAGE = 4.0f;
	private static final float POUND_DAMAGE = 9.0f / 2.0f;
	/** Schaden des letzten Schlags. */
	private static final float FINAL_DAMAGE = 14.0f;
	/** Krater-Radius = 4.2 * k: zart zuerst, zuletzt volle Wucht. */
	private static final double K0 = 11.0 / 50.0;
	private static final double K1 = 1.0 / 2.0;
	private static final double K_FINAL = 17.0 / 20.0;
	/** Ticks bis zum naechsten Sprung. */
	private static final int LOCKOUT = 6 * 2;
	/** Ticks, bis die Mob-KI zurueckkehrt. */
	private static final int DAZE = 30;

	private static final Map<UUID, Pound> POUNDS_MAP = new HashMap<>();
	private static final Map<UUID, Long> LAST = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(GroundPoundProcedure.class);
	}

	/** Tick des i-ten Hammerschlags ab dem Aufsitzen. */
	public static int poundTick(int i) {
		// The first hammer lands TENSE ticks after mounting, then one every EVERY ticks: 4, 9, 14,
		// 19, 24, 29.
		return TENSE + i * EVERY;
	}

	/** Tick des Finalschlags ab dem Aufsitzen. */
	public static int finalTick() {
		// With the default values this is 29 + 7 = 36. The pound then ends at 36 + OFF = 42.
		return poundTick(POUNDS - 1) + FINAL_WIND;
	}

	private enum Phase {
		TENSE, LEAP, MOUNT
	}

	/**
	 * One running pound per player. targetId is an entity id in this level, and -1 means the leap
	 * goes to a block top instead.
	 */
	private static final class Pound {
		ServerLevel level;
		UUID owner;
		Phase phase = Phase.TENSE;
		int age;
		int mountAge;
		int targetId = -1;
		Vec3 point;
		boolean hadNoAi;
		boolean mob;
		Pose oldPose;
	}

	/** Startet den Ground Pound. */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.level().isClientSide() || player.isSpectator() || !player.isAlive())
			return;
		// REDOLANTMAN Skill 5.
		if (!SkillUse.allow(player, "REDOLANTMAN", "SKILL_5"))
			return;
		ServerLevel level = (ServerLevel) player.level();
		long now = level.getGameTime();
		Long last = LAST.get(player.getUUID());
		// && binds tighter than ||, so the lockout only applies when an earlier start is recorded.
		// The lockout counts from the start, not from the end.
		if (last != null && now - last < LOCKOUT || POUNDS_MAP.containsKey(player.getUUID()) || DeadlineProcedure.busy(player)
				|| BreakingNewsProcedure.busy(player) || ObituaryProcedure.busy(player))
			return;

		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1f).normalize();
		BlockHitResult bh = level.clip(
				new ClipContext(eye, eye.add(look.scale(REACH)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// Entities are only taken if they are nearer than this, so mobs behind a wall are skipped.
		double best = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation().distanceTo(eye) : REACH;

		Vec3 end = eye.add(look.scale(REACH));
		LivingEntity target = null;
		for (Entity e : level.getEntities(player, new AABB(eye, end).inflate(1.5),
				x -> x instanceof LivingEntity le && le.isAlive() && x.isPickable())) {
			if (HeadlineProcedure.isFriend(player, e) || CollarProcedure.isHeld(e) || e.getType().is(Tags.EntityTypes.BOSSES))
				continue;
			// The widened box makes it easier to aim at small or fast targets.
			Optional<Vec3> hit = e.getBoundingBox().inflate(0.6).clip(eye, end);
			if (hit.isEmpty())
				continue;
			double d = hit.get().distanceTo(eye);
			if (d < best) {
				best = d;
				target = (LivingEntity) e;
			}
		}
		Vec3 point;
		if (target != null) {
			point = target.position();
		} else if (bh.getType() == HitResult.Type.BLOCK && bh.getDirection() == Direction.UP) {
			point = bh.getLocation(); // nur auf Oberseiten von Bloecken
		} else {
			return;
		}

		// The lockout is only recorded once a target or landing point has been found.
		LAST.put(player.getUUID(), now);
		// Ein gehaltenes Ziel wird losgelassen.
		if (CollarProcedure.isHolding(player))
			CollarProcedure.releaseForPunch(player);

		Pound p = new Pound();
		p.level = level;
		p.owner = player.getUUID();
		p.point = point;
		p.targetId = target != null ? target.getId() : -1;
		POUNDS_MAP.put(player.getUUID(), p);

		SkillFx.play(level, (byte) 24, point, look, p.targetId, player.getId());
		level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS,
				0.8f, 0.5f);
		level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
				SoundSource.PLAYERS, 0.8f, 0.6f);
	}

	/** Laeuft fuer diesen Spieler gerade ein Ground Pound? */
	public static boolean busy(Player player) {
		return POUNDS_MAP.containsKey(player.getUUID());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (POUNDS_MAP.isEmpty())
			return;
		// Removal goes through the iterator, because the map is changed during the loop.
		for (Iterator<Pound> it = POUNDS_MAP.values().iterator(); it.hasNext();) {
			Pound p = it.next();
			Player player = p.level.getPlayerByUUID(p.owner);
			// If the owner left, died or changed dimension, the pound is cleaned up with no
			// closing effect.
			if (player == null || !player.isAlive() || player.level() != p.level) {
				release(p, null);
				it.remove();
			} else if (tick(p, player)) {
				release(p, player);
				it.remove();
			}
		}
	}

	private static LivingEntity target(Pound p) {
		return p.targetId >= 0 && p.level.getEntity(p.targetId) instanceof LivingEntity le ? le : null;
	}

	/** @return true, wenn der Ground Pound beendet ist */
	private static boolean tick(Pound p, Player player) {
		p.age++;
		LivingEntity t = target(p);
		// While the target lives, the leap point follows it every tick.
		if (t != null && t.isAlive())
			p.point = t.position(); // der Sprung klebt am Ziel

		switch (p.phase) {
		case TENSE -> {
			// age is incremented before the check, so the leap starts on the 4th tick. age then
			// starts again at 0 for the leap.
			if (p.age >= TENSE) {
				p.phase = Phase.LEAP;
				p.age = 0;
				player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.BREEZE_JUMP,
						SoundSource.PLAYERS, 1f, 0.6f);
				player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
						SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.6f, 0.7f);
			}
		}
		case LEAP -> {
			double d = player.position().distanceTo(p.point);
			// The player mounts either near the point or after LEAP_MAX ticks, even if still far
			// away.
			if (d < CONTACT || p.age >= LEAP_MAX) {
				mount(p, player, t);
			}
		}
		case MOUNT -> {
			p.mountAge++;
			// Ziel am Boden halten.
			if (t != null && t.isAlive()) {
				// Horizontal movement is removed, and only a downward fall is kept.
				t.setDeltaMovement(0, Math.min(0, t.getDeltaMovement().y), 0);
				t.hurtMarked = true;
				if (t instanceof Mob m) {
					// Die KI soll waehrend des Ritts kein Ziel verfolgen.
					m.setTarget(null);
					m.getNavigation().stop();
				}
				// Liegend halten.
				if (t.getPose() != Pose.SLEEPING && !(t instanceof Player))
					t.setPose(Pose.SLEEPING);
			}
			// These checks use exact equality, so each tick value must be reached exactly once.
			// Raising mountAge faster would skip hammers.
			for (int i = 0; i < POUNDS; i++)
				if (p.mountAge == poundTick(i))
					pound(p, player, t, i, false);
			if (p.mountAge == finalTick())
				pound(p, player, t, POUNDS, true);
			// Returning true ends the pound, and the caller then runs release.
			if (p.mountAge >= finalTick() + OFF)
				return true;
			// Jumping to finalTick() + 1 means the equality above never fires, so there is no
			// final hit. The pound still ends at tick 42.
			if (t != null && !t.isAlive() && p.mountAge < finalTick())
				p.mountAge = finalTick() + 1; // Ziel tot: Finale ueberspringen
		}
		}
		return false;
	}

	private static void mount(Pound p, Player player, LivingEntity t) {
		p.phase = Phase.MOUNT;
		p.mountAge = 0;
		ServerLevel level = p.level;
		Vec3 at = p.point;

		if (t != null && t.isAlive()) {
			// The old pose, and for mobs the previous NoAi flag, are stored so release can restore
			// them.
			p.oldPose = t.getPose();
			// Mobs gehen vollstaendig aus der KI: kein Ziel, kein Navigationspfad.
			if (t instanceof Mob m) {
				p.mob = true;
				// A pending AI return from an earlier pound means the NoAi flag is still this skill's own.
				boolean pending = Later.LATER.remove(m.getId()) != null;
				p.hadNoAi = m.isNoAi() && !pending;
				m.setTarget(null);
				m.getNavigation().stop();
				m.setNoAi(true);
			}
			// Das Ziel blickt vom Spieler weg.
			float yaw = player.getYRot() + 180f;
			t.setYRot(yaw);
			t.setYBodyRot(yaw);
			t.setYHeadRot(yaw);
			// Players can't be held in SLEEPING pose. They get slowness for 36 + 6 + 10 = 52 ticks
			// instead.
			if (!(t instanceof Player)) {
				// Nicht-Spieler liegen flach.
				t.setPose(Pose.SLEEPING);
			} else if (t instanceof ServerPlayer sp) {
				// Spieler werden stattdessen stark verlangsamt, etwas laenger
				// als der Ritt dauert.
				sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
						finalTick() + OFF + 10, POUNDS, false, false, true));
			}
			// Aufprallschaden.
			t.invulnerableTime = 0;
			// invulnerableTime was cleared first so that recent damage frames don't swallow this
			// hit. The same is done before every hammer.
			t.hurt(level.damageSources().playerAttack(player), TACKLE_DAMAGE);
			t.setDeltaMovement(Vec3.ZERO); // ruhig liegen
			t.hurtMarked = true;
		}

		SkillFx.play(level, (byte) 25, at, player.getViewVector(1f), p.targetId, player.getId());
		level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.2f, 0.6f);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 1f, 0.7f);
	}

	private static void pound(Pound p, Player player, LivingEntity t, int i, boolean fin) {
		ServerLevel level = p.level;
		Vec3 at = t != null && t.isAlive() ? t.position() : p.point;

		// Boden unter dem Ziel
		BlockHitResult g = level.clip(new ClipContext(at.add(0, 0.6, 0), at.add(0, -3, 0), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		// If there is no block within 3 blocks below, the pound happens at the target or point
		// itself.
		Vec3 ground = g.getType() == HitResult.Type.BLOCK ? g.getLocation() : at;
		// zart → volle Wucht: jeder Hammer eine Stufe groesser, das Finale
		// am staerksten.
		double k = fin ? K_FINAL : Mth.lerp(i / (double) Math.max(1, POUNDS - 1), K0, K1);

		// Horizontale Blickrichtung des Spielers
		Vec3 flat = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z);
		// When looking straight up or down the horizontal part is close to zero, so +Z is used
		// instead.
		flat = flat.lengthSqr() > 1e-4 ? flat.normalize() : new Vec3(0, 0, 1);

		// Schaden am Ziel
		if (t != null && t.isAlive()) {
			t.invulnerableTime = 0;
			t.hurt(level.damageSources().playerAttack(player), fin ? FINAL_DAMAGE : POUND_DAMAGE);
			// nach unten druecken
			t.setDeltaMovement(0, -0.3, 0);
			t.hurtMarked = true;
		}

		// Krater + Schockring
		SkillFx.play(level, (byte) 26, ground, flat, i + (fin ? 10f : 0f) + Math.round(k * 100) * 100f,
				player.getId());
		// Radius 4.2 * k grows from 0.22 → 0.92 blocks on the first hammer to 0.5 → 2.1 on the
		// sixth, and 0.85 → 3.57 on the final. The effect above gets i + 10 (final only) +
		// round(k*100)*100 packed into one float, e.g. final 6 + 10 + 8500 = 8516.
		SkillFx.play(level, (byte) 112, ground, new Vec3(0, 1, 0), (float) (HeadlineProcedure.CRATER_LONG * k), player.getId());
		HeadlineProcedure.crater(level, player, ground, new Vec3(0, 1, 0), flat, k);

		// Volume rises 0.8, 0.88 … 1.2 over the hammers, and the final is 1.4.
		float v = fin ? 1.4f : 0.8f + 0.08f * i;
		level.playSound(null, ground.x, ground.y, ground.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, v,
				0.5f + level.random.nextFloat() * 0.15f);
		level.playSound(null, ground.x, ground.y, ground.z,
				fin ? SoundEvents.MACE_SMASH_GROUND_HEAVY : SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, v, 0.7f);
		if (fin) {
			// zusaetzliche Klaenge nur beim Finale
			HeadlineProcedure.sounds(level, ground, true, 8 / 10.0);
			// Das Finale trifft und schleudert alle Umstehenden im Umkreis
			// von 4 Bloecken; das Ziel selbst ist ausgenommen.
			for (Entity e : level.getEntities(player, new AABB(ground, ground).inflate(4),
					x -> x instanceof LivingEntity le && le.isAlive())) {
				if (e == t || HeadlineProcedure.isFriend(player, e))
					continue;
				Vec3 d = e.position().subtract(ground);
				double dist = d.length();
				// The box is a cube, and this check cuts it down to a sphere. Damage falls off
				// linearly: 4 at the centre, 2 at 2 blocks, 0 at 4.
				if (dist > 4)
					continue;
				Vec3 out = new Vec3(d.x, 0, d.z);
				// An entity right above the impact is thrown in the player's view direction.
				out = out.lengthSqr() > 1e-4 ? out.normalize() : flat;
				((LivingEntity) e).hurt(level.damageSources().playerAttack(player), (float) (4 * (1 - dist / 4)));
				e.setDeltaMovement(out.scale(0.6).add(0, 0.45, 0));
				e.hurtMarked = true;
			}
		}
	}

	/** Aufraeumen: Pose und KI des Ziels zuruecksetzen. */
	private static void release(Pound p, Player player) {
		LivingEntity t = target(p);
		if (t != null) {
			// The pose is only reset if it is still SLEEPING. STANDING is used when the stored
			// pose is missing or was SLEEPING itself.
			if (t.isAlive() && t.getPose() == Pose.SLEEPING && !(t instanceof Player))
				t.setPose(p.oldPose != null && p.oldPose != Pose.SLEEPING ? p.oldPose : Pose.STANDING);
			// Die Mob-KI erst nach DAZE Ticks zurueckgeben.
			if (p.mob && t instanceof Mob m) {
				if (t.isAlive() && !p.hadNoAi) {
					// Later is keyed by entity id, so a new entry for the same mob replaces a
					// pending one.
					Later.later(p.level, t.getId(), DAZE, () -> m.setNoAi(false));
				} else {
					// A dead mob, or one that already had NoAi, gets its earlier flag back at
					// once.
					m.setNoAi(p.hadNoAi); // vorherigen Zustand wiederherstellen
				}
			}
		}
		if (player != null)
			SkillFx.play(p.level, (byte) 27, player.position(), player.getViewVector(1f), 0, player.getId());
	}

	/** Kleiner Ticktimer fuer die verzoegerte KI-Rueckgabe. */
	private static final class Later {
		private static final Map<Integer, Object[]> LATER = new HashMap<>();

		static void later(ServerLevel level, int id, int ticks, Runnable r) {
			LATER.put(id, new Object[]{level, level.getServer().getTickCount() + ticks, r});
		}

		static void tick(int now) {
			if (LATER.isEmpty())
				return;
			for (Iterator<Object[]> it = LATER.values().iterator(); it.hasNext();) {
				Object[] o = it.next();
				// This runs in the Pre tick, before pounds are handled in Post.
				if (now >= (int) o[1]) {
					((Runnable) o[2]).run();
					it.remove();
				}
			}
		}

		/**
		 * On shutdown all pending AI returns run at once, so no mob keeps NoAi set by this skill.
		 */
		static void flush() {
			for (Object[] o : LATER.values())
				((Runnable) o[2]).run();
			LATER.clear();
		}
	}

	@SubscribeEvent
	public static void onServerTickLater(ServerTickEvent.Pre event) {
		Later.tick(event.getServer().getTickCount());
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Passing a null player restores the targets without playing the closing effect.
		for (Pound p : POUNDS_MAP.values())
			release(p, null);
		POUNDS_MAP.clear();
		LAST.clear();
		Later.flush();
	}
}
