/*
 * Runs a hold-to-charge crystal volley on the server and simulates its projectiles. togglePassive
 * opens one Charge per player, or refreshes an open one, and onHoldInput records keepalives and
 * releases. On each server tick, tickCharges grows the piece count and then switches to firing,
 * where fire aims each shard from the palm and hands it to launch as a Bolt. tickBolts then moves
 * every Bolt along a block-clipped segment and damages living entities it crosses, until it hits a
 * wall, runs out of range or loses its owner. All of this state is held in static collections,
 * which are cleared on logout and on server stop.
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

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * HELIOSERA · VOLLEY (SKILL_2). Hold to charge: every SPLIT_TICKS another
 * crystal splits off (up to MAX_PIECES), each with a rising chime. Release —
 * or the hold timeout / maximum hold — fires the pieces one every FIRE_GAP
 * ticks, each launched TURN_TICKS after its finger turn. Per-shard damage
 * falls with the piece count via scale(N). Movement is slowed while charging.
 */
public class PrismVolleyProcedure {

	/**
	 * Passed together with SLOT to SkillUse.allow, and compared with SkillUse.character on every
	 * charge tick, so a character switch cancels the charge.
	 */
	public static final String CHARACTER = "HELIOSERA";
	public static final String SLOT = "SKILL_2";

	public static final int MAX_PIECES = 5;
	public static final int SPLIT_TICKS = 20; // 1s per extra piece
	public static final int FIRE_GAP = 2; // ticks between successive shards
	public static final int TURN_TICKS = 3; // finger rotation → shard launch

	public static final int COOLDOWN = 200;
	public static final double SPEED = 3.2; // blocks / tick
	public static final int RANGE_TICKS = 18;
	/**
	 * Added to a bolt id to form the effect id for impact and end effects. Bolt ids wrap below
	 * 100,000, so these effect ids stay clear of small values.
	 */
	public static final int ID_BASE = 2_000_000;

	/** Per-shard damage (HP) = DAMAGE_BASE + DAMAGE_SCALE·scale(N) at fire time. */
	private static final float DAMAGE_BASE = 1.5f;
	private static final float DAMAGE_SCALE = 5.5f;

	private static final double HIT_RADIUS = 0.18;
	private static final double CHARGE_SLOW = 0.55;
	/**
	 * A charge auto-fires once more than 30 ticks pass without a keepalive from togglePassive or
	 * onHoldInput.
	 */
	private static final int HOLD_TIMEOUT = 30;
	private static final int MAX_HOLD = 240;
	/**
	 * Minimum ticks between one volley finishing and the next charge starting, measured from the
	 * LAST timestamp.
	 */
	private static final int LOCKOUT = 10;
	private static final String MOVE_KEY = "heliosera_volley";

	/**
	 * At most one Charge per player UUID. The presence of an entry is what busy reports.
	 */
	private static final Map<UUID, Charge> CHARGES = new HashMap<>();
	/**
	 * Game time at which each player's last volley fired its final shard, used only for the
	 * LOCKOUT check.
	 */
	private static final Map<UUID, Long> LAST = new HashMap<>();
	/**
	 * Live bolts from every player, advanced in insertion order and removed through the iterator
	 * once they end.
	 */
	private static final List<Bolt> BOLTS = new ArrayList<>();
	private static int nextId = 1;

	static {
		// Runs when the class is first initialised, so the tick, logout and stop handlers only
		// start receiving events after something first touches this class.
		NeoForge.EVENT_BUS.register(PrismVolleyProcedure.class);
	}

	/**
	 * Example: scale(5) = 5^-0.45 ≈ 0.485, which gives 1.5 + 5.5·0.485 ≈ 4.17 HP per shard and
	 * about 20.8 in total. A single piece gives 7.0 HP.
	 */
	public static double scale(int count) {
		return count <= 1 ? 1.0 : Math.pow(count, -0.45);
	}

	/**
	 * age counts ticks since the charge started. toFire freezes count when firing begins. turned
	 * and fired count shards that have turned and launched, and fired never exceeds turned.
	 */
	private static final class Charge {
		ServerLevel level;
		int age;
		int count = 1;
		int toFire;
		int turned;
		int fired;
		long lastHold;
		long fireStart;
		boolean release;
		boolean firing;
	}

	private static final class Bolt {
		int id, n, age, range;
		float damage, damageFar;
		double push;
		ServerLevel level;
		UUID owner;
		Vec3 pos, dir, vel;
		/**
		 * Ids of entities this bolt already damaged, so a piercing bolt hurts each entity at most
		 * once.
		 */
		final Set<Integer> hit = new HashSet<>();
		/**
		 * Optional map shared between bolts, counting hits per entity id across all of them.
		 */
		java.util.Map<Integer, Integer> group;
		int groupMax;
	}

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive())
			return;
		if (!SkillUse.allow(player, CHARACTER, SLOT))
			return;
		// The client only starts its local prediction and never creates server state.
		if (player.level().isClientSide()) {
			if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient())
				net.mcreator.u.fx.client.PrismVolleyClient.predictStart(player,
						InfernoTorrentProcedure.holdKeyIndex(player));
			return;
		}
		ServerLevel level = (ServerLevel) player.level();
		long now = level.getGameTime();
		Charge existing = CHARGES.get(player.getUUID());
		// A repeated trigger while charging only refreshes the hold timestamp. It never starts a
		// second charge or resets the piece count.
		if (existing != null) {
			if (!existing.firing)
				existing.lastHold = now; // bind repeats extend the hold
			return;
		}
		Long last = LAST.get(player.getUUID());
		if (last != null && now - last < LOCKOUT)
			return;

		Charge c = new Charge();
		c.level = level;
		c.lastHold = now;
		CHARGES.put(player.getUUID(), c);
		LuminexSkillMovement.hold(player, MOVE_KEY, CHARGE_SLOW, false);
		net.mcreator.u.fx.SkillFx.onEntity(player, (byte) -24, Vec3.ZERO, 1);
		// ignition: resonant chime
		Vec3 palm = palm(player);
		level.playSound(null, palm.x, palm.y, palm.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9f, 1.3f);
		level.playSound(null, palm.x, palm.y, palm.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.6f);
	}

	/** Hold input hook — release fires early, keepalive extends the hold. */
	public static void onHoldInput(Player player, boolean held) {
		Charge c = CHARGES.get(player.getUUID());
		if (c == null || c.firing)
			return;
		if (held)
			c.lastHold = player.level().getGameTime();
		else
			c.release = true;
	}

	public static boolean busy(Player player) {
		return CHARGES.containsKey(player.getUUID());
	}

	/** HUD fill: -1 when idle, 0..1 charging fill (while splitting), 1..0 firing drain. */
	public static double hudCharge(Player player) {
		Charge c = CHARGES.get(player.getUUID());
		if (c == null)
			return -1;
		if (c.firing)
			return 1.0 - (double) c.fired / Math.max(1, c.toFire);
		// The fill reaches 1 at age 80, which is the same tick the fifth piece splits off.
		return Mth.clamp(c.age / (double) (SPLIT_TICKS * (MAX_PIECES - 1)), 0, 1);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (!CHARGES.isEmpty())
			tickCharges();
		if (!BOLTS.isEmpty())
			tickBolts();
	}

	private static void tickCharges() {
		Iterator<Map.Entry<UUID, Charge>> it = CHARGES.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			Charge c = e.getValue();
			// The charge is dropped without firing if the player is offline, dead, in another
			// level or no longer this character. The slow is released and the effect is sent with
			// 0.
			Player player = c.level.getServer().getPlayerList().getPlayer(e.getKey());
			if (player == null || !player.isAlive() || player.level() != c.level
					|| !CHARACTER.equals(SkillUse.character(player))) {
				if (player != null) {
					LuminexSkillMovement.release(player, MOVE_KEY);
					net.mcreator.u.fx.SkillFx.onEntity(player, (byte) -24, Vec3.ZERO, 0);
				}
				it.remove();
				continue;
			}
			long now = c.level.getGameTime();
			c.age++;

			if (!c.firing) {
				// && binds tighter than ||, so a release only counts after two ticks of age, while
				// the timeout and the 240-tick cap fire on their own.
				if (c.release && c.age >= 2 || now - c.lastHold > HOLD_TIMEOUT || c.age > MAX_HOLD) {
					c.firing = true;
					c.toFire = c.count;
					c.fireStart = now;
					// The movement slow ends as soon as firing starts, not after the last shard.
					LuminexSkillMovement.release(player, MOVE_KEY);
				} else if (c.count < MAX_PIECES && c.age % SPLIT_TICKS == 0) {
					split(player, c);
				}
			}

			if (c.firing) {
				// Shard k turns when f ≥ 2k and launches when f ≥ 2k+3. For three shards, the
				// turns fall at f = 0, 2, 4 and the launches at 3, 5, 7.
				long f = now - c.fireStart; // 0,2,4,…
				while (c.turned < c.toFire && f >= c.turned * (long) FIRE_GAP) {
					// turn tell: the crystal turns before it launches
					net.mcreator.u.fx.SkillFx.onEntity(player, (byte) -27, Vec3.ZERO, c.turned);
					Vec3 pa = palm(player);
					c.level.playSound(null, pa.x, pa.y, pa.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS,
							0.45f, 1.8f + 0.06f * c.turned);
					c.turned++;
				}
				while (c.fired < c.turned && f >= c.fired * (long) FIRE_GAP + TURN_TICKS) {
					fire(player, c);
					c.fired++;
				}
				// The lockout is timed from the last launch, and the charge entry is removed only
				// after every shard has fired.
				if (c.fired >= c.toFire) {
					LAST.put(e.getKey(), now);
					it.remove();
				}
			}
		}
	}

	/** +1 prism: chime at the palm. More pieces = higher note. */
	private static void split(Player player, Charge c) {
		c.count++;
		net.mcreator.u.fx.SkillFx.onEntity(player, (byte) -24, Vec3.ZERO, c.count);
		Vec3 palm = palm(player);
		float pitch = 1.3f + 0.15f * c.count;
		c.level.playSound(null, palm.x, palm.y, palm.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.7f, pitch);
		c.level.playSound(null, palm.x, palm.y, palm.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.9f, pitch + 0.2f);
		if (c.count == MAX_PIECES)
			c.level.playSound(null, palm.x, palm.y, palm.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, 2.0f);
	}

	private static void fire(Player player, Charge c) {
		ServerLevel level = c.level;
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();

		// Aim at the crosshair hit, spawn FROM the palm toward it.
		// Wall between camera and palm → degrade to the eye line.
		Vec3 start = palm(player).add(0, 0.28, 0);
		var aim = level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(look.scale(64)),
				net.minecraft.world.level.ClipContext.Block.COLLIDER,
				net.minecraft.world.level.ClipContext.Fluid.NONE, player));
		// A miss counts as the full 64-block ray length.
		double aimDist = aim.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? 64
				: aim.getLocation().distanceTo(eye);
		// The aim point is clamped to at least 3 blocks along the look line, so a very near
		// crosshair hit cannot swing the palm-to-target direction sideways.
		Vec3 dir = eye.add(look.scale(Math.max(3.0, aimDist))).subtract(start).normalize();
		// If a block sits between the eye and the palm start, the shard falls back to the eye
		// position and look direction so it does not spawn behind a wall.
		if (level.clip(new net.minecraft.world.level.ClipContext(eye, start,
				net.minecraft.world.level.ClipContext.Block.COLLIDER,
				net.minecraft.world.level.ClipContext.Fluid.NONE, player)).getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
			start = eye;
			dir = look;
		}

		// The damage uses toFire, the piece count at release, not the index of the shard. Push is
		// 0, so volley shards never knock back.
		float damage = (float) (DAMAGE_BASE + DAMAGE_SCALE * scale(c.toFire));
		launch(player, start, dir, SPEED, RANGE_TICKS, c.toFire, damage, damage, 0);

		// pitch climbs with each shard fired
		float pitch = 1.45f + 0.1f * c.fired + (float) (1.0 - scale(c.toFire)) * 0.5f;
		level.playSound(null, start.x, start.y, start.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, pitch);
		level.playSound(null, start.x, start.y, start.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.35f, 1.9f + 0.05f * c.fired);
	}

	// --- projectile rail ---------------------------------------------------

	/** Basic crystal bolt without a shared hit group. */
	public static void launch(Player owner, Vec3 start, Vec3 dir, double speed, int range, int n, float damage,
							  float damageFar, double push) {
		launch(owner, start, dir, speed, range, n, damage, damageFar, push, null, 0);
	}

	/**
	 * Launch a crystal bolt. Damage lerps from damage to damageFar over the
	 * range. If group is given, it counts hits per entity across all bolts
	 * sharing the map; an entity is no longer hit once it reaches groupMax.
	 */
	public static void launch(Player owner, Vec3 start, Vec3 dir, double speed, int range, int n, float damage,
							  float damageFar, double push, java.util.Map<Integer, Integer> group, int groupMax) {
		ServerLevel level = (ServerLevel) owner.level();
		Bolt b = new Bolt();
		b.id = nextId++;
		// The counter wraps from 100,000 back to 1, which keeps the id*8 effect payload and
		// ID_BASE + id bounded.
		if (nextId > 100_000)
			nextId = 1;
		b.n = n;
		b.range = range;
		b.damage = damage;
		b.damageFar = damageFar;
		b.push = push;
		b.group = group;
		b.groupMax = groupMax;
		b.level = level;
		b.owner = owner.getUUID();
		b.pos = start;
		b.dir = dir;
		b.vel = dir.scale(speed);
		BOLTS.add(b);
		// The payload packs id and n as id*8 + n, which stays distinct per bolt for n below 8.
		net.mcreator.u.fx.SkillFx.play(level, (byte) -25, start, b.vel, b.id * 8 + n, owner.getId());
	}

	private static void tickBolts() {
		Iterator<Bolt> it = BOLTS.iterator();
		while (it.hasNext()) {
			Bolt b = it.next();
			Player owner = b.level.getPlayerByUUID(b.owner);
			// Reason 2 means the owner is gone, reason 3 means range or an unloaded chunk, and
			// reason 4, used in step, means a wall.
			if (owner == null || !owner.isAlive() || owner.level() != b.level) {
				end(b, 2);
				it.remove();
				continue;
			}
			// age is incremented before the comparison, so a bolt steps exactly range times. With
			// 18 steps at 3.2, it reaches at most about 57.6 blocks.
			if (!b.level.hasChunkAt(net.minecraft.core.BlockPos.containing(b.pos)) || ++b.age > b.range) {
				end(b, 3);
				it.remove();
				continue;
			}
			if (step(b, owner))
				it.remove();
		}
	}

	/** @return true if the bolt ended this tick. */
	private static boolean step(Bolt b, Player owner) {
		ServerLevel level = b.level;
		Vec3 to = b.pos.add(b.vel);
		var bh = level.clip(new ClipContext(b.pos, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.of(owner)));
		boolean block = bh.getType() == HitResult.Type.BLOCK;
		Vec3 end = block ? bh.getLocation() : to;

		// The broad search box is inflated past HIT_RADIUS so that entities whose boxes only touch
		// the segment are still gathered. An exact hit test follows below.
		List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class,
				new AABB(b.pos, end).inflate(HIT_RADIUS + 0.5),
				e -> valid(owner, e) && !b.hit.contains(e.getId())
						&& (b.group == null || b.group.getOrDefault(e.getId(), 0) < b.groupMax));
		// Victims are processed nearest-first from the segment start, and the bolt pierces every
		// one of them.
		victims.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(b.pos)));

		// t goes from 0 on the first step to 1 on the last. With range 18, step 10 gives t = 9/17
		// ≈ 0.53 between damage and damageFar.
		float damage = Mth.lerp(Mth.clamp((b.age - 1) / (float) Math.max(1, b.range - 1), 0, 1), b.damage, b.damageFar);
		for (LivingEntity e : victims) {
			AABB bb = e.getBoundingBox().inflate(HIT_RADIUS);
			// A hit counts if the bolt starts inside the inflated box or its segment crosses it.
			// Otherwise the candidate is skipped and not marked as hit.
			Vec3 p = bb.contains(b.pos) ? b.pos : bb.clip(b.pos, end).orElse(null);
			if (p == null)
				continue;
			b.hit.add(e.getId());
			if (b.group != null)
				b.group.merge(e.getId(), 1, Integer::sum);

			// Clearing the hurt cooldown lets successive shards, or bolts from other sources,
			// damage the same entity on consecutive ticks.
			e.invulnerableTime = 0;
			e.hurt(level.damageSources().thrown(owner, owner), damage);
			if (b.push > 0) {
				e.push(b.dir.x * b.push, 0.04 + Math.max(0, b.dir.y) * b.push, b.dir.z * b.push);
				// Setting this flag makes the game send the changed velocity to clients.
				e.hurtMarked = true;
			}

			// The effect is placed on the real, uninflated box where possible, falling back to the
			// inflated-box point.
			Vec3 at = e.getBoundingBox().clip(b.pos, end).orElse(p);
			net.mcreator.u.fx.SkillFx.play(level, (byte) -26, at, b.dir, 0, ID_BASE + b.id);
			// shatter ON the target: amethyst cluster + trident
			level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.PLAYERS, 0.9f, 1.5f + level.random.nextFloat() * 0.3f);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.35f, 1.9f);
		}

		if (block) {
			// On a wall hit, the bolt stops at the hit location so the shatter plays there. It
			// still damaged the entities before the wall in the same step.
			b.pos = end;
			end(b, 4);
			return true;
		}
		b.pos = to;
		return false;
	}

	private static void end(Bolt b, int reason) {
		net.mcreator.u.fx.SkillFx.play(b.level, (byte) -23, b.pos, b.dir, reason, ID_BASE + b.id);
		if (reason == 4) { // wall impact — crystal shatter
			// Larger volleys shatter higher. For n = 5 the pitch is 1.5 + 0.515·0.6 ≈ 1.81.
			float pitch = 1.5f + (float) (1.0 - scale(b.n)) * 0.6f;
			b.level.playSound(null, b.pos.x, b.pos.y, b.pos.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.8f, pitch);
			b.level.playSound(null, b.pos.x, b.pos.y, b.pos.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.3f, 1.8f + b.level.random.nextFloat() * 0.2f);
		}
	}

	// --- geometry ----------------------------------------------------------

	/** Procedural arm pose: yaw = body-relative head yaw, pitch = head pitch. */
	public static Quaternionf armQuat(float yawRelRad, float pitchRad, boolean right) {
		// Pitch is clamped to ±1.2 rad and only a quarter of it is applied, so the arm follows the
		// head loosely.
		float xa = -1.0707964f + Mth.clamp(pitchRad, -1.2f, 1.2f) * 0.25f;
		// Yaw is clamped to ±1.3 rad, scaled by 0.75 and biased by 0.2 rad toward the arm's side.
		float ya = Mth.clamp(yawRelRad, -1.3f, 1.3f) * 0.75f + (right ? 0.2f : -0.2f);
		return new Quaternionf().rotationY(ya).rotateX(xa).rotateY(right ? Mth.HALF_PI : -Mth.HALF_PI);
	}

	/**
	 * World position of the top of the player's main-hand palm, following the
	 * arm pose from armQuat and rotated by the body yaw.
	 */
	public static final float PALM_Y = 4.5f / 8f;
	public static final float PALM_GAP = 0.05f;

	public static Vec3 palmTop(Vec3 pos, float bodyYaw, float headYaw, float xRot, boolean crouch, boolean right) {
		Quaternionf q = armQuat(Mth.wrapDegrees(headYaw - bodyYaw) * Mth.DEG_TO_RAD, xRot * Mth.DEG_TO_RAD, right);
		// sx mirrors the local hand offset for a left main arm.
		float sx = right ? 1 : -1;
		Vector3f l = q.transform(new Vector3f(sx * (1.8f / 16), PALM_Y, 0));
		float lift = crouch ? 5.2f : 2f;
		l.add((right ? -5f : 5f) / 16, lift / 16, 0);
		l.add(0, -1.501f, 0).mul(0.9375f);
		// Negating x and y equals a 180° rotation about X. It runs before the body-yaw rotation.
		l.set(-l.x, -l.y, l.z); // total 180° X flip
		new Quaternionf().rotationY((180f - bodyYaw) * Mth.DEG_TO_RAD).transform(l);
		// Crouching adds 5.2/16 of lift in the arm-local step and then lowers the final point by
		// 0.125.
		return pos.add(l.x, l.y + (crouch ? -0.125 : 0), l.z);
	}

	public static Vec3 palm(Player player) {
		return palmTop(player.position(), player.yBodyRot, player.yHeadRot, player.getXRot(), player.isCrouching(),
				player.getMainArm() == HumanoidArm.RIGHT);
	}

	private static boolean valid(Player owner, LivingEntity e) {
		// Allies and the owner's own tamed pets are excluded, as are the owner, dead entities and
		// spectators.
		return e != owner && e.isAlive() && !e.isSpectator() && !owner.isAlliedTo(e)
				&& !(e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID()));
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().getUUID();
		// The slow is released only if a charge existed. Clearing LAST removes any remaining
		// lockout. The player's bolts end on their next tick because the owner lookup fails.
		if (CHARGES.remove(id) != null)
			LuminexSkillMovement.release(event.getEntity(), MOVE_KEY);
		LAST.remove(id);
	}

	@SubscribeEvent
	public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
		// Static state outlives a server instance, so it is wiped here to keep charges, lockouts
		// and bolts out of the next server started in the same process.
		CHARGES.clear();
		LAST.clear();
		BOLTS.clear();
	}
}
