package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Solarion's shared engine: the Spirit gauge (gained through addSpirit, decays when not
 * refreshed, spent by takeSpirit), the shared contact hit (power from spirit and SolarCore),
 * the cone/around target sweep, the per-strike {@link SkillFx} frame, and the status sync.
 */
public final class SolarionCore {

	/**
	 * SolarionSelectProcedure writes this same literal into ActiveCharacter, and the server tick
	 * compares SkillUse.character(p) against it, so the two must stay equal.
	 */
	public static final String CHARACTER = "SOLARION";

	// ----- move codes -----
	public static final int M_STOP = 0;
	/**
	 * Move codes travel as the int payload of move(), so each value must stay distinct.
	 */
	public static final int M_JAB = 1;
	public static final int M_CROSS = 2;
	public static final int M_HOOK = 3;
	public static final int M_CHARGE = 4;
	public static final int M_SPIRAL = 5;
	public static final int M_CYCLONE = 6;
	public static final int M_AXE_RISE = 7;
	public static final int M_AXE_DIVE = 8;
	public static final int M_AXE_LAND = 9;
	public static final int M_RUSH = 10;
	public static final int M_FLURRY = 11;
	public static final int M_RUSH_FIN = 12;
	public static final int M_STANCE = 13;
	public static final int M_COUNTER = 14;
	public static final int M_UPPER = 15;
	public static final int M_LEAP = 16;
	public static final int M_AIR_COMBO = 17;
	public static final int M_HAMMER = 18;
	public static final int M_GRAB = 19;
	public static final int M_RISE = 20;
	public static final int M_DIVE = 21;
	public static final int M_SLAM = 22;
	public static final int M_BARRAGE = 23;
	public static final int M_FINISH = 24;
	public static final int M_IGNITE = 25;
	public static final int M_CORE_LEAP = 26;
	public static final int M_WHIFF = 27;
	public static final int M_JUMP_SPIN = 28;
	public static final int M_AIR_KICK = 29;
	public static final int M_HUG = 30;

	// ----- spirit gauge -----
	public static final int MAX_SPIRIT = 5;
	private static final int DECAY = 200; // 10 s without a gain -> lose one stack
	private static final float PER_SPIRIT = 0.06F; // damage multiplier per spirit
	/**
	 * While any status flag is set, the status is resent every 40 quiet ticks; sync() resets the
	 * count.
	 */
	private static final int HEARTBEAT = 40;

	static {
		// This registers the static @SubscribeEvent handlers during class initialisation, so none
		// of them run until something first touches SolarionCore.
		NeoForge.EVENT_BUS.register(SolarionCore.class);
	}

	/**
	 * lastFlags and lastSpirit start at -1, which no real flags or count can equal, so the first
	 * tick always resyncs. beat counts the unchanged ticks since the last sync.
	 */
	private static final class SpiritState {
		int spirit;
		long lastGain;
		int lastFlags = -1;
		int lastSpirit = -1;
		int beat;
	}

	private static final Map<UUID, SpiritState> STATE = new HashMap<>();

	private SolarionCore() {
	}

	// ========= spirit gauge =========

	public static int spirit(Player p) {
		if (SolarCoreProcedure.active(p))
			return MAX_SPIRIT; // SolarCore locks the gauge at max while active
		SpiritState s = STATE.get(p.getUUID());
		return s == null ? 0 : s.spirit;
	}

	/**
	 * Only the upper bound is clamped, so a negative n can push the count below zero. Every call
	 * restarts the decay timer and syncs.
	 */
	public static void addSpirit(Player p, int n) {
		SpiritState s = STATE.computeIfAbsent(p.getUUID(), k -> new SpiritState());
		s.spirit = Math.min(MAX_SPIRIT, s.spirit + n);
		s.lastGain = p.level().getGameTime();
		sync(p);
	}

	/** Spend the whole gauge; while SolarCore is active it returns max and never drains. */
	public static int takeSpirit(Player p) {
		if (SolarCoreProcedure.active(p))
			return MAX_SPIRIT;
		SpiritState s = STATE.get(p.getUUID());
		if (s == null)
			return 0;
		int n = s.spirit;
		s.spirit = 0;
		sync(p);
		return n;
	}

	/** Damage multiplier: 1 + 0.06 per spirit, times 1.35 while SolarCore is active. */
	public static float power(Player p) {
		return (1F + PER_SPIRIT * spirit(p)) * (SolarCoreProcedure.active(p) ? 1.35F : 1F);
	}

	/**
	 * Bit 1 is SpiritHands, bit 2 is SolarCore and bit 4 is Focus, so the value ranges from 0 to
	 * 7.
	 */
	public static int flags(Player p) {
		return (SpiritHandsProcedure.active(p) ? 1 : 0)
				| (SolarCoreProcedure.active(p) ? 2 : 0)
				| (FocusProcedure.active(p) ? 4 : 0);
	}

	/** Sends the spirit count and status flags to clients. */
	public static void sync(Player p) {
		// This creates a state entry even for a player who never gained spirit. It records what
		// was sent so the tick can detect changes.
		SpiritState s = STATE.computeIfAbsent(p.getUUID(), k -> new SpiritState());
		int f = flags(p);
		int sp = spirit(p);
		s.lastFlags = f;
		s.lastSpirit = sp;
		s.beat = 0;
		SkillFx.play(p.level(), (byte) -58, p.position(),
				new Vec3(sp, 0, 0), f, p.getId());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (STATE.isEmpty() && DAZED.isEmpty())
			return;
		Iterator<Map.Entry<UUID, SpiritState>> it = STATE.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, SpiritState> e = it.next();
			// A player missing from the player list is dropped, through the iterator so the loop
			// is not broken.
			ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
			if (p == null) {
				it.remove();
				continue;
			}
			SpiritState s = e.getValue();
			// A player on another character has the gauge zeroed and an update pushed. Nothing
			// more is sent once both spirit and flags read zero.
			if (!CHARACTER.equals(SkillUse.character(p))) {
				if (s.spirit > 0 || s.lastFlags > 0) {
					s.spirit = 0;
					sync(p);
				}
				continue;
			}
			long now = p.level().getGameTime();
			// Decay without gains (Focus pauses it while active).
			if (s.spirit > 0 && now - s.lastGain > DECAY && !FocusProcedure.active(p)) {
				// The first stack goes 201 ticks after a gain. Rewinding lastGain by 100 means
				// later stacks go every 101 ticks, e.g. at t = 201, then 302, then 403.
				s.spirit--;
				s.lastGain = now - (DECAY / 2);
			}
			// Resync on change, plus a periodic heartbeat while a status flag is set.
			int f = flags(p);
			int sp = spirit(p);
			// && binds tighter than ||, so beat only advances on ticks with nothing changed and a
			// flag set. After 40 such ticks the state is resent.
			if (f != s.lastFlags || sp != s.lastSpirit || f != 0 && ++s.beat >= HEARTBEAT) {
				sync(p);
			}
		}
		if (!DAZED.isEmpty())
			tickDaze(event);
	}

	// ========= move effects =========

	/** Plays the given move effect for this player. */
	public static void move(Player p, int move, float param) {
		SkillFx.play(p.level(), (byte) -59, p.position(),
				new Vec3(param, 0, 0), move, p.getId());
	}

	/** The common contact burst at the hit point. */
	public static void hitFx(ServerLevel level, Player owner, Vec3 at, Vec3 dir, float power) {
		SkillFx.play(level, (byte) -60, at, dir, power, owner.getId());
	}

	/** Landing burst, pointing up. */
	public static void slamFx(ServerLevel level, Player owner, Vec3 at, float radius) {
		SkillFx.play(level, (byte) -61, at, new Vec3(0, 1, 0), radius, owner.getId());
	}

	// ========= targeting =========

	/** Owner, owner's allies/pets stay untouched by every Solarion hit. */
	public static boolean isFriend(Player player, Entity e) {
		// A pet whose owner UUID is null never matches, because UUID.equals(null) is false.
		return e == player
				|| player.isAlliedTo(e)
				|| e instanceof OwnableEntity pet && player.getUUID().equals(pet.getOwnerUUID());
	}

	public static Predicate<LivingEntity> foe(Player player) {
		// This is used as the entity-query filter: it excludes the player, the dead, spectators
		// and friends.
		return t -> t != player && t.isAlive() && !t.isSpectator() && !isFriend(player, t);
	}

	private static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	/** Nearest point on a box — closest-POINT reach, not center distance. */
	public static Vec3 nearest(Vec3 from, AABB bb) {
		// If from lies inside the box, it comes back unchanged, giving a distance of 0. For
		// example, x = 0 against a box spanning 1..2 clamps to 1.
		return new Vec3(clamp(from.x, bb.minX, bb.maxX),
				clamp(from.y, bb.minY, bb.maxY),
				clamp(from.z, bb.minZ, bb.maxZ));
	}

	/** Foes whose BODY the player's reach covers inside the look cone, by proximity. */
	public static List<LivingEntity> inArc(Player player, double reach, double dot) {
		ServerLevel level = (ServerLevel) player.level();
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		List<LivingEntity> out = new ArrayList<>();
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(eye, eye).inflate(reach + 1.5), foe(player))) {
			AABB bb = e.getBoundingBox();
			Vec3 near = nearest(eye, bb);
			Vec3 to = near.subtract(eye);
			double d = to.length();
			if (d > reach)
				continue;
			Vec3 toC = bb.getCenter().subtract(eye);
			// A foe is rejected only when both its nearest point and its centre lie outside the
			// cone. Within 0.8 blocks the cone check never rejects.
			if ((d > 0.8 && to.normalize().dot(look) < dot)
					&& toC.normalize().dot(look) < dot)
				continue;
			// Line of sight is tested to the nearest body point, not to the centre.
			if (!clear(player, eye, near))
				continue;
			out.add(e);
		}
		// Sorting is by the distance from the eye to the entity's position, not to its nearest
		// body point.
		out.sort((a, b) -> Double.compare(a.distanceToSqr(eye), b.distanceToSqr(eye)));
		return out;
	}

	/** Foes in a disc around a point. */
	public static List<LivingEntity> around(Player player, Vec3 c, double r, double h) {
		ServerLevel level = (ServerLevel) player.level();
		List<LivingEntity> out = new ArrayList<>();
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(c, c).inflate(r + 1, h + 1, r + 1), foe(player))) {
			Vec3 near = nearest(c, e.getBoundingBox());
			double dx = near.x - c.x, dz = near.z - c.z;
			// The disc is horizontal: radius r in x/z, with at most h of vertical gap, both
			// measured from the nearest body point.
			if (dx * dx + dz * dz <= r * r && Math.abs(near.y - c.y) <= h)
				out.add(e);
		}
		return out;
	}

	// ========= the shared hit =========

	/** True when no block collider lies between a and b. */
	public static boolean clear(Player player, Vec3 a, Vec3 b) {
		// Only block colliders stop the ray; fluids are ignored.
		return player.level().clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.BLOCK;
	}

	/**
	 * Deal one contact hit: invulnerability frames are cleared so same-instant multi-hits all
	 * land, player-attack source, knockback away from the strike, optional lift, and the
	 * common hit flash near the contact face.
	 */
	public static boolean hit(Player player, LivingEntity e, float damage, Vec3 dir, double knock,
			double lift, float fxPower) {
		ServerLevel level = (ServerLevel) player.level();
		// Without clearing this, a second hit on the same target in the same tick would be
		// absorbed by the invulnerability frames.
		e.invulnerableTime = 0;
		// If hurt refuses the damage, no knockback, lift or effect is applied.
		if (!e.hurt(player.damageSources().playerAttack(player), damage * power(player))) {
			return false;
		}
		player.setLastHurtMob(e);
		double k = LuminexSkillMovement.knockbackScale(e);
		if (knock > 0 && dir.horizontalDistanceSqr() > 1.0E-6) {
			// knockback pushes away from the given x/z, hence the negation. A near-vertical dir
			// gets no horizontal push.
			e.knockback(knock * k, -dir.x, -dir.z);
		}
		if (lift != 0)
			// Upward lift scales with knockback resistance, downward slams are set as-is.
			e.setDeltaMovement(e.getDeltaMovement().x,
					lift > 0 ? Math.max(e.getDeltaMovement().y, 0) + lift * k : lift,
					e.getDeltaMovement().z);
		// This marks the entity so its new velocity is sent to clients.
		e.hurtMarked = true;
		if (fxPower > 0) {
			// Start from the nearest point on the victim's hitbox to the player's eye, then
			// nudge 30% toward the body center so the burst stays on the body.
			Vec3 eye = player.getEyePosition();
			Vec3 near = nearest(eye, e.getBoundingBox());
			// For example, with near at y = 0 and the centre at y = 1, the burst sits at y = 0.3.
			Vec3 at = near.add(e.getBoundingBox().getCenter().subtract(near).scale(0.3));
			hitFx(level, player, at, dir.lengthSqr() > 1.0E-6 ? dir : player.getLookAngle(), fxPower);
		}
		return true;
	}

	// ========= terrain: the piercing shockwave =========

	/**
	 * Destroy a cylinder along {@code dir}: start radius {@code r0} at {@code from}, end radius
	 * {@code r1} at distance {@code len}. Gated by {@code mayInteract} and a hardness cap
	 * ({@code maxHard} = max destroy speed). With {@code debrisSpeed > 0}, every third block is
	 * launched as debris instead of destroyed. Returns how many blocks were removed.
	 */
	public static int blast(Player player, Vec3 from, Vec3 dir, double len, double r0, double r1,
			float maxHard, int maxBlocks, double debrisSpeed) {
		ServerLevel level = (ServerLevel) player.level();
		Vec3 d = dir.normalize();
		LinkedHashSet<BlockPos> cells = new LinkedHashSet<>();
		for (double t = 0; t <= len; t += 0.5) {
			// The radius is linear along the axis: len 10, r0 1, r1 3 gives r = 2 at t = 5. The
			// 0.01 floor avoids dividing by zero when len is 0.
			double r = Mth.lerp(t / Math.max(0.01, len), r0, r1);
			Vec3 c = from.add(d.scale(t));
			int R = (int) Math.ceil(r);
			BlockPos base = BlockPos.containing(c);
			for (int dx = -R; dx <= R; dx++)
				for (int dy = -R; dy <= R; dy++)
					for (int dz = -R; dz <= R; dz++) {
						BlockPos p = base.offset(dx, dy, dz);
						Vec3 pc = Vec3.atCenterOf(p).subtract(c);
						double along = pc.dot(d);
						// Each 0.5 step takes a slab ±0.6 thick, so neighbouring slabs overlap and
						// leave no gaps. The LinkedHashSet removes duplicates and keeps
						// near-to-far order, so maxBlocks consumes the nearest blocks first.
						if (pc.subtract(d.scale(along)).lengthSqr() <= r * r
								&& Math.abs(along) <= 0.6)
							cells.add(p);
					}
		}
		int n = 0;
		for (BlockPos p : cells) {
			BlockState s = level.getBlockState(p);
			// Air, blocks holding fluid (including waterlogged ones) and block entities are never
			// touched.
			if (s.isAir() || !s.getFluidState().isEmpty() || s.hasBlockEntity())
				continue;
			float hard = s.getDestroySpeed(level, p);
			// A negative destroy speed marks an unbreakable block.
			if (hard < 0 || hard > maxHard || !level.mayInteract(player, p))
				continue;
			// n counts removed blocks, so the 1st, 4th, 7th and so on become debris.
			if (debrisSpeed > 0 && n % 3 == 0) {
				// Launch instead of delete, biased forward and slightly up.
				Vec3 out = Vec3.atCenterOf(p).subtract(from).normalize();
				Vec3 v = d.scale(debrisSpeed).add(out.scale(debrisSpeed * 0.35))
						.add((level.random.nextDouble() - 0.5) * 0.2,
								0.15 + level.random.nextDouble() * 0.2,
								(level.random.nextDouble() - 0.5) * 0.2);
				HeadlineProcedure.launchDebris(level, p, s, v);
			} else {
				// false means no drops.
				level.destroyBlock(p, false, player);
			}
			if (++n >= maxBlocks)
				break;
		}
		return n;
	}

	// ========= terrain: wall impact =========

	/**
	 * A crater at the aim-ray block hit, or a ripple on the liquid surface if that's closer.
	 * Returns the impact point (null on a clean miss).
	 */
	public static Vec3 wallImpact(Player player, Vec3 eye, Vec3 look, double range, double k) {
		ServerLevel level = (ServerLevel) player.level();
		Vec3 end = eye.add(look.scale(range));
		BlockHitResult liquid = LiquidDisplace.liquidHit(level, eye, end, player);
		BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		if (liquid != null && liquid.getType() == HitResult.Type.BLOCK
				&& (hit.getType() != HitResult.Type.BLOCK
				|| liquid.getLocation().distanceToSqr(eye) < hit.getLocation().distanceToSqr(eye))) {
			// A liquid surface closer than any land face: ripple it instead of carving air.
			LiquidDisplace.surface(level, player, liquid.getLocation(), look, k * 0.8);
			return liquid.getLocation();
		}
		if (hit.getType() != HitResult.Type.BLOCK)
			return null;
		// The face normal is a unit axis vector.
		Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
		Vec3 at = hit.getLocation();
		SkillFx.play(level, (byte) 112, at, n, (float) (HeadlineProcedure.CRATER_LONG * k), player.getId());
		HeadlineProcedure.crater(level, player, at, n, look, k);
		HeadlineProcedure.sounds(level, at, true, k);
		return at;
	}

	// ========= loose objects =========

	/**
	 * Blow loose objects (item drops + orbs) within {@code r} OUTWARD from {@code c}.
	 */
	public static void pushLoose(Player player, Vec3 c, double r, double strength) {
		ServerLevel level = (ServerLevel) player.level();
		for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(r),
				x -> x instanceof ItemEntity
						|| x instanceof ExperienceOrb)) {
			Vec3 out = e.position().subtract(c);
			double dist = out.length();
			if (dist > r)
				continue;
			// An object exactly at the centre is given a random horizontal direction.
			Vec3 dirOut = dist < 0.001
					? new Vec3(level.random.nextDouble() - 0.5, 0, level.random.nextDouble() - 0.5).normalize()
					: out.scale(1 / dist);
			// Strength falls linearly to 40% at the edge; at dist = r, k = 0.4 × strength.
			double k = strength * (1 - dist / r * 0.6);
			e.setDeltaMovement(e.getDeltaMovement().add(dirOut.x * k, 0.12 * k + 0.05, dirOut.z * k));
			e.hurtMarked = true;
		}
	}

	/**
	 * Push loose objects (item drops + orbs) inside a widening cone of length {@code len}
	 * along {@code look}, with a small lift.
	 */
	public static void pushCone(Player player, Vec3 eye, Vec3 look, double len, double strength) {
		ServerLevel level = (ServerLevel) player.level();
		for (Entity e : level.getEntities((Entity) null,
				new AABB(eye, eye.add(look.scale(len))).inflate(2.0),
				x -> x instanceof ItemEntity
						|| x instanceof ExperienceOrb)) {
			Vec3 to = e.position().subtract(eye);
			// look is treated as a unit vector, so along is a distance only if it is one.
			double along = to.dot(look);
			if (along < 0 || along > len)
				continue;
			// The cone radius is 1 + 0.35 × along, e.g. 2.4 at 4 blocks out.
			if (to.subtract(look.scale(along)).length() > 1.0 + along * 0.35)
				continue; // outside the cone width
			double k = strength * (1 - along / len * 0.5);
			// Strength falls to 50% at len, and the lift is at least 0.06.
			e.setDeltaMovement(e.getDeltaMovement().add(look.x * k, Math.max(0.1, look.y * k) * 0.6, look.z * k));
			e.hurtMarked = true;
		}
	}

	// ========= daze =========

	private static final class Daze {
		ServerLevel level;
		long until;
	}

	/** Dazed entities by id; mobs have their navigation stopped and target cleared while dazed. */
	private static final Map<Integer, Daze> DAZED = new HashMap<>();

	/**
	 * Daze a foe: slowness (player targets also go through the shared movement restrict) +
	 * weakness.
	 */
	public static void daze(Player owner, LivingEntity e, int ticks, int amp) {
		e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, amp, false, false), owner);
		e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1, false, false), owner);
		if (e instanceof Player pl)
			LuminexSkillMovement.restrict(pl, "solarion_daze", ticks, Math.max(0.05, 1.0 - 0.18 * (amp + 1)), true);
		Daze d = DAZED.computeIfAbsent(e.getId(), k -> new Daze());
		d.level = (ServerLevel) e.level();
		// A repeat daze can extend the end time but never shorten it. The level is stored so
		// tickDaze can resolve the id.
		d.until = Math.max(d.until, e.level().getGameTime() + ticks);
	}

	public static boolean dazed(Entity e) {
		Daze d = DAZED.get(e.getId());
		// An expired entry reads as not dazed even before tickDaze removes it.
		return d != null && e.level().getGameTime() < d.until;
	}

	private static void tickDaze(ServerTickEvent.Post event) {
		Iterator<Map.Entry<Integer, Daze>> it = DAZED.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Daze> en = it.next();
			Daze d = en.getValue();
			Entity e = d.level.getEntity(en.getKey());
			// Entries whose entity is gone or dead, or whose time is up, are removed.
			if (e instanceof LivingEntity le && le.isAlive() && d.level.getGameTime() < d.until) {
				if (le instanceof Mob mob) {
					mob.getNavigation().stop();
					// Navigation stops every tick, but the target is cleared only every 4 game
					// ticks.
					if (d.level.getGameTime() % 4 == 0)
						mob.setTarget(null);
				}
				continue;
			}
			it.remove();
		}
	}

    // ========= no-fall window =========

    /** Fall damage is cancelled until the stored game time. */
    private static final Map<UUID, Long> NO_FALL = new HashMap<>();

    public static void noFall(Player p, int ticks) {
        NO_FALL.put(p.getUUID(), p.level().getGameTime() + ticks);
        // Resetting fallDistance means a fall already in progress is measured from here.
        p.fallDistance = 0;
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player p) {
            if (event.getSource().is(DamageTypeTags.IS_FALL)) {
                Long until = NO_FALL.get(p.getUUID());
                // The window includes its last tick. Active SolarCore cancels fall damage even
                // with no window.
                if ((until != null && p.level().getGameTime() <= until) || SolarCoreProcedure.active(p))
                    event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        STATE.remove(event.getEntity().getUUID());
        NO_FALL.remove(event.getEntity().getUUID());
    }

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The static maps outlive a server session in the same JVM, so they are emptied here.
		STATE.clear();
		DAZED.clear();
		NO_FALL.clear();
	}
}
