/*
 * Lets a player trace a fire line over terrain while a skill input is held, then lights it as a
 * timed wall that burns, slows and ramps damage on non-friends. It also drops mob targets seen
 * through the flame, pushes nearby mobs back, and removes or ignites projectiles crossing it.
 * togglePassive opens a Pen in DRAWING, and onHoldInput keeps it alive or marks release.
 * onPlayerTick extends the line each tick until ignite moves the Wall into WALLS. onLevelTick then
 * runs tickWall for every wall in that level until its line's totalTicks elapse. Both collections
 * are static and shared by all levels, and the logout, dimension-change and server-stop handlers
 * prune them.
 */
package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class WildfireProcedure {
	// ══════════════════════ TUNING ══════════════════════
	private static final double DRAW_SPEED_FACTOR = 0.75;
	private static final String MOVE_KEY = "wildfire";
	// bez držania toľko tikov od posledného držania, potom sa stena zapáli
	private static final int HOLD_TIMEOUT = 30;
	private static final double BOOST_FACTOR = 1.4;
	private static final int BOOST_TICKS = 60;
	private static final String BOOST_KEY = "wildfire_boost";

	private static final int PULSE = 10; // 0,5 s medzi udrením
	private static final float DMG_BASE = 1.5F;
	/**
	 * Per-pulse damage is DMG_BASE + DMG_RAMP * hits so far, capped: 1.5, 2.5, 3.5, 4.5, 5.5, then
	 * 6.0 from the sixth hit on.
	 */
	private static final float DMG_RAMP = 1.0F;
	private static final float DMG_MAX = 6.0F;
	private static final int CONTACT_RESET = 20; // 1 s prerušenia = kontakt odznovu

	private static final int SLOW_AMP = 2;
	private static final int SLOW_TICKS = 40; // 2 s, obnovuje sa v plameni
	private static final int BURN_TICKS = 100; // 5 s, obnovuje sa v plameni

	private static final double MOB_AVOID = 1.7; // vzdialenosť, do ktorej sú moby odtláčané od línie

	// ══════════════════════ STATE ══════════════════════
	private static int nextId = 1;

	/**
	 * One drawn wall; owner is kept as a UUID so the player can be looked up again each tick,
	 * start is the game tick the flame becomes active, and box caches the line bounds for entity
	 * queries.
	 */
	private static final class Wall {
		final int id;
		final UUID owner;
		final int ownerId;
		final Level level;
		final WildfireLine line = new WildfireLine();
		long start;
		AABB box;
		// entita → [tiky v kontakte, počet zásahov, posledný tik kontaktu]
		final Map<Integer, int[]> contact = new HashMap<>();
		// vlastné projektily, ktoré už pri prelete líniou zapálilo
		final Set<Integer> burnedProjectiles = new HashSet<>();
		/**
		 * Last tick's overlap result, so the speed boost fires only on the tick the owner steps
		 * into the flame.
		 */
		boolean ownerInside;
		Wall(Player p) {
			// Masking to 20 bits wraps ids after 1048575; 8 * 0xFFFFF stays under 2^24, the range
			// where a float holds every integer exactly, which matters for the float argument
			// built from it below.
			this.id = nextId++ & 0xFFFFF;
			this.owner = p.getUUID();
			this.ownerId = p.getId();
			this.level = p.level();
		}
	}

	// rozkreslená stena; do WALLS sa pridá až po zapálení
	private static final class Pen {
		final Wall wall;
		int age;
		int key;
		long lastHold;
		boolean release;
		Pen(Wall wall) {
			this.wall = wall;
		}
	}
	/**
	 * Keyed by player UUID, so each player has at most one wall in progress.
	 */
	private static final Map<UUID, Pen> DRAWING = new HashMap<>();

	/**
	 * Walls of every level share this list; onLevelTick skips the ones whose level differs.
	 */
	private static final List<Wall> WALLS = new ArrayList<>();

	static {
		// Registers the static @SubscribeEvent handlers when the class is first loaded.
		NeoForge.EVENT_BUS.register(WildfireProcedure.class);
	}

	// ══════════════════════ KRESLENIE ══════════════════════

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player))
			return;
		if (!net.mcreator.u.skill.SkillUse.allow(player, "ANASTASIA", "SKILL_5"))
			return;
		// The client only starts its local prediction and returns; all state below lives on the
		// server.
		if (player.level().isClientSide()) {
			if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient())
				net.mcreator.u.fx.client.WildfireClient.predictStart(player, InfernoTorrentProcedure.holdKeyIndex(player));
			return;
		}
		if (player.isSpectator() || !player.isAlive())
			return;
		long now = player.level().getGameTime();
		Pen pen = DRAWING.get(player.getUUID());
		// A repeat trigger while drawing counts as a keepalive instead of starting a second wall.
		if (pen != null) {
			pen.lastHold = now; // opätovný tap = drž ďalej
			pen.release = false;
			return;
		}
		pen = new Pen(new Wall(player));
		pen.key = InfernoTorrentProcedure.holdKeyIndex(player);
		pen.lastHold = now;
		DRAWING.put(player.getUUID(), pen);
		// The MOVE_KEY hold placed here is lifted by ignite, cancel, interrupt and the
		// dimension-change handler.
		LuminexSkillMovement.hold(player, MOVE_KEY, DRAW_SPEED_FACTOR, false);
		net.mcreator.u.fx.SkillFx.onEntity(player, (byte) 65,
				Vec3.ZERO, pen.key + 8.0F * pen.wall.id);
		player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
				SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 0.5F, 1.6F);
	}

	/** Keepalive držania / uvoľnenie. */
	public static void onHoldInput(Player player, boolean held) {
		Pen pen = DRAWING.get(player.getUUID());
		if (pen == null)
			return;
		if (held)
			pen.lastHold = player.level().getGameTime();
		else
			pen.release = true;
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		if (player.level().isClientSide())
			return;
		Pen pen = DRAWING.get(player.getUUID());
		if (pen == null)
			return;
		Level level = player.level();
		long now = level.getGameTime();
		// age rises once per server tick and drives both the tap window and the 60-tick limit.
		pen.age++;

		// Death, spectator mode or a level change drop the drawing without lighting it.
		if (!player.isAlive() || player.isSpectator() || level != pen.wall.level) {
			cancel(player, pen);
			return;
		}
		// uvoľnenie, vypršané držanie alebo 60 tikov = zapáliť; tap (uvoľnil do 6 tikov) = rovná línia
		boolean tap = pen.release && pen.age <= 6;
		boolean notDrawing = pen.release || now - pen.lastHold > HOLD_TIMEOUT || pen.age >= 60;
		if (notDrawing) {
			ignite(player, pen, tap);
			return;
		}
		// dokresli: línia k miestu zamierenia, bod po bode
		WildfireLine line = pen.wall.line;
		if (line.length >= 27.5) { // ~dokončené
			ignite(player, pen, false);
			return;
		}
		WildfireLine.Surf aim = WildfireLine.aimPoint(level, player);
		// With no aim point nothing is added, but age and the hold timeout still advance toward
		// ignition.
		if (aim == null)
			return;
		// Only points appended this tick get their effect, so earlier points are not replayed.
		int before = line.size();
		line.extendToward(level, aim, player.position(), 1.6);
		for (int i = before; i < line.size(); i++) // efekt pre nové body
			net.mcreator.u.fx.SkillFx.play(level, (byte) 66,
					line.points.get(i), Vec3.atLowerCornerOf(line.normals.get(i).getNormal()), i, pen.wall.id);
	}

	/**
	 * Removing the Pen first means later player ticks no longer see it.
	 */
	private static void ignite(Player player, Pen pen, boolean tap) {
		DRAWING.remove(player.getUUID());
		LuminexSkillMovement.release(player, MOVE_KEY);
		Level level = player.level();
		Wall w = pen.wall;
		if (tap)
			w.line.buildStraight(level, player); // tap = rovná línia
		else
			w.line.smooth(level); // vyhladenie nakreslenej línie

		for (int i = 0; i < w.line.size(); i++) // efekt pre všetky body
			net.mcreator.u.fx.SkillFx.play(level, (byte) 66,
					w.line.points.get(i), Vec3.atLowerCornerOf(w.line.normals.get(i).getNormal()), i, w.id);
		// A line under 3 points plays the failure effect and is never added to WALLS.
		if (w.line.size() < 3) {
			net.mcreator.u.fx.SkillFx.play(level, (byte) 68, player.position(), Vec3.ZERO, 0, w.id);
			return;
		}
		// Example: lit at tick 1000, start is 1004; onLevelTick skips the wall while t is
		// negative, then it burns until t exceeds totalTicks.
		w.start = level.getGameTime() + 4;
		w.box = w.line.bounds();
		WALLS.add(w);
		Vec3 s = w.line.points.get(0);
		net.mcreator.u.fx.SkillFx.play(level, (byte) 67, s, new Vec3(player.getId(), 0, 0), 4, w.id);
		level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(),
				SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 0.9F, 1.3F);
		level.playSound(null, s.x, s.y, s.z, SoundEvents.TNT_PRIMED, SoundSource.PLAYERS, 0.7F, 1.5F);
	}

	private static void cancel(Player player, Pen pen) {
		DRAWING.remove(player.getUUID());
		LuminexSkillMovement.release(player, MOVE_KEY);
		net.mcreator.u.fx.SkillFx.play(player.level(), (byte) 68, player.position(), Vec3.ZERO, 0, pen.wall.id);
	}

	// ══════════════════════ WALL SIMULATION ══════════════════════
	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		// Client levels and an empty list return at once.
		if (!(event.getLevel() instanceof ServerLevel level) || WALLS.isEmpty())
			return;
		long now = level.getGameTime();
		Iterator<Wall> it = WALLS.iterator();
		while (it.hasNext()) {
			Wall w = it.next();
			if (w.level != level)
				continue;
			double t = now - w.start;
			// The iterator's remove lets burnt-out walls leave the list during the loop.
			if (t > w.line.totalTicks()) { // stena dohorela
				it.remove();
				continue;
			}
			if (t < 0)
				continue;
			tickWall(level, w, t, now);
		}
	}

	/**
	 * Runs three passes per tick (contact, mobs, projectiles), each asking the line with t, the
	 * ticks since start.
	 */
	private static void tickWall(ServerLevel level, Wall w, double t, long now) {
		Player owner = level.getPlayerByUUID(w.owner);
		AABB zone = w.box.inflate(1.0, 0.5, 1.0);

		// The owner lookup is limited to this level, so an offline owner or one in another level
		// yields null and gets no boost.
		if (owner != null && owner.isAlive()) {
			boolean inside = owner.getBoundingBox().intersects(zone)
					&& w.line.touches(owner.getBoundingBox(), t);
			if (inside && !w.ownerInside) { // len pri vstupe: zrýchlenie na 3 s
				LuminexSkillMovement.restrict(owner, BOOST_KEY, BOOST_TICKS, BOOST_FACTOR, false);
				Vec3 v = owner.getDeltaMovement();
				net.mcreator.u.fx.SkillFx.onEntity(owner, (byte) 69, new Vec3(v.x, 0, v.z), 0);
				level.playSound(null, owner.getX(), owner.getY() + 1.0, owner.getZ(),
						SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6F, 1.4F);
			}
			w.ownerInside = inside;
		}

		// 1) kontakt: spomalenie, oheň a rastúce poškodenie
		DamageSource source = null;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, zone,
				x -> x.isAlive() && !x.isSpectator())) {
			if (isFriend(owner, w, e) || e instanceof Player p && p.isCreative())
				continue;
			if (!w.line.touches(e.getBoundingBox(), t))
				continue;
			// c[0] counts contact ticks, c[1] counts damage pulses, and c[2] holds the last
			// contact tick.
			int[] c = w.contact.computeIfAbsent(e.getId(), k -> new int[3]);
			// Example: last contact at 100 and now 121 gives 21 > 20, so the ramp and pulse count
			// restart from zero.
			if ((int) now - c[2] > CONTACT_RESET) { // nanovo v plameni
				c[0] = 0;
				c[1] = 0;
			}
			c[2] = (int) now;
			// Slowness is applied on contact ticks 0, 10, 20 and so on; at 40 ticks each, it stays
			// up while contact lasts.
			if (c[0] % PULSE == 0)
				e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLOW_TICKS, SLOW_AMP, false, true));
			// oheň každý tik, poškodenie len raz za PULSE tikov
			e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), BURN_TICKS));
			if (c[0] % PULSE == 0) {
				if (source == null)
					source = new DamageSource(level.registryAccess()
							.registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.IN_FIRE), owner);
				float dmg = Math.min(DMG_MAX, DMG_BASE + DMG_RAMP * c[1]);
				// Clearing invulnerableTime keeps the hurt from being swallowed by the
				// recent-damage cooldown.
				e.invulnerableTime = 0;
				e.hurt(source, dmg);
				c[1]++;
			}
			c[0]++;
		}
		// Every 64 ticks, entries unseen for more than CONTACT_RESET ticks are dropped.
		if ((now & 63L) == 0L) // upratanie odišlých kontaktov
			w.contact.values().removeIf(c -> (int) now - c[2] > CONTACT_RESET);

		// 2) moby: línia preruší cieľ za ňou a moby sú odtláčané od plameňa
		for (Mob m : level.getEntitiesOfClass(Mob.class, w.box.inflate(24.0, 8.0, 24.0),
				x -> x.isAlive() && !x.isNoAi())) {
			if (isFriend(owner, w, m))
				continue;
			LivingEntity target = m.getTarget();
			// A target whose eye-to-eye segment crosses the flame is dropped, within 24 blocks
			// horizontally of the box.
			if (target != null
					&& w.line.crossing(m.getEyePosition(), target.getEyePosition(), t) != null) {
				m.setTarget(null);
				m.getNavigation().stop();
			}
			if (!m.getBoundingBox().intersects(w.box.inflate(2.2, 0.5, 2.2)))
				continue;
			// Mobs already in the flame are left to the contact pass and are not pushed.
			if (w.line.touches(m.getBoundingBox(), t))
				continue;
			// odtlačiť od plameňa
			Vec3 q = w.line.closest(m.getBoundingBox().getCenter(), t);
			if (q == null)
				continue;
			double dx = m.getX() - q.x;
			double dz = m.getZ() - q.z;
			double d = Math.sqrt(dx * dx + dz * dz);
			// Beyond MOB_AVOID nothing is done, and a near-zero distance is skipped because it
			// would divide by zero below.
			if (d > MOB_AVOID || d < 1.0E-4)
				continue;
			if (Math.abs(m.getBoundingBox().getCenter().y - q.y) > 1.5)
				continue;
			double nx = dx / d;
			double nz = dz / d;
			Vec3 v = m.getDeltaMovement();
			double into = -(v.x * nx + v.z * nz); // zložka namierená do steny
			// A mob already moving away faster than 0.02 needs no push.
			if (into <= -0.02)
				continue;
			// Example: d = 0.85 and into = 0.1 give push 0.1 + 0.06 * 0.5 = 0.13, cancelling the
			// inward 0.1 and leaving 0.03 outward.
			double push = Math.max(0.0, into) + 0.06 * (1.0 - d / MOB_AVOID);
			m.setDeltaMovement(v.x + nx * push, v.y, v.z + nz * push);
			m.getNavigation().stop();
		}

		// 3) projektily: vlastné sa zapália, cudzie (okrem tridentu) v línii zhasnú
		for (Projectile p : level.getEntitiesOfClass(Projectile.class, w.box.inflate(4.0),
				x -> x.isAlive())) {
			Vec3 vel = p.getDeltaMovement();
			if (vel.lengthSqr() < 1.0E-4)
				continue;
			// Tests the segment from the projectile to where it will be next tick against the
			// flame.
			Vec3 at = w.line.crossing(p.position(), p.position().add(vel), t);
			if (at == null)
				continue;
			Entity shooter = p.getOwner();
			if (shooter != null && shooter.getUUID().equals(w.owner)) {
				// vlastná strela: neničí sa, len sa raz zapáli a letí ďalej
				if (w.burnedProjectiles.add(p.getId())) {
					p.setRemainingFireTicks(200);
					net.mcreator.u.fx.SkillFx.play(level, (byte) 70, at, vel, 1.0F);
				}
				continue;
			}
			// Tridents always pass; arrows are always removed; other projectiles only when faster
			// than 0.1 blocks per tick.
			if (!(p instanceof ThrownTrident) && (p instanceof AbstractArrow || vel.lengthSqr() > 0.01)) {
				p.discard();
				net.mcreator.u.fx.SkillFx.play(level, (byte) 70, at, vel, 0.0F);
				level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS,
						0.5F, 1.5F + level.random.nextFloat() * 0.3F);
			}
		}
	}

	/**
	 * With a null owner, only the owner's own UUID and pets owned by that UUID count as friends.
	 */
	private static boolean isFriend(@Nullable Player owner, Wall w, Entity e) {
		if (e.getUUID().equals(w.owner))
			return true;
		if (e instanceof OwnableEntity pet && w.owner.equals(pet.getOwnerUUID()))
			return true;
		return owner != null && owner.isAlliedTo(e);
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		Pen pen = DRAWING.remove(event.getEntity().getUUID());
		if (pen != null)
			net.mcreator.u.fx.SkillFx.play(event.getEntity().level(), (byte) 68, event.getEntity().position(), Vec3.ZERO, 0, pen.wall.id);
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		DRAWING.remove(event.getEntity().getUUID());
		LuminexSkillMovement.release(event.getEntity(), MOVE_KEY);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Clears all drawings and walls so none carry over to a later server start.
		DRAWING.clear();
		WALLS.clear();
	}

	/** Práve kreslí stenu? */
	public static boolean using(Player p) {
		return DRAWING.containsKey(p.getUUID());
	}

	/** Zruší rozkreslenú stenu; hotové steny horia ďalej. */
	public static void interrupt(Player player) {
		Pen pen = DRAWING.remove(player.getUUID());
		if (pen != null) {
			LuminexSkillMovement.release(player, MOVE_KEY);
			net.mcreator.u.fx.SkillFx.play(player.level(), (byte) 68, player.position(), Vec3.ZERO, 0, pen.wall.id);
		}
	}
}
