/*
 * Runs a server-side fire projectile skill. togglePassive checks and queues a throw for a player,
 * and onPlayerTick counts that entry up to THROW_DELAY before calling launch, which aims from an
 * approximate left hand toward the player's crosshair target and adds a Comet to a shared list.
 * Once per server tick, onServerTick moves every comet through tick, which applies drag and
 * gravity, charges the comet near the owner's flame, and sweeps for entities and blocks before it
 * calls explode or fizzles in water. explode damages, burns and pushes living targets and, when
 * the owner may build, igniteArea changes nearby blocks. All state lives in static collections
 * keyed by player UUID, and every collection is cleared on server stop.
 */
package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.client.FireballClient;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Skill 2 "Cinder Comet". A server-simulated fire comet thrown from the left hand
 * toward where the player looks, slowed by drag and pulled down by gravity. It
 * explodes on blocks or living entities (AoE damage, burning and knockback scaled
 * by the target's knockback resistance), fizzles out in water, and sets the area
 * around the blast on fire. Passing near the owner's flame charges it for a
 * bigger, stronger blast.
 */
public class CinderCometProcedure {
	/**
	 * Timings in ticks: THROW_DELAY runs from activation to launch, THROW_ANIM is the whole pose
	 * length read by using(), and COOLDOWN runs from activation.
	 */
	public static final int THROW_DELAY = 3;
	public static final int THROW_ANIM = 13;
	public static final int COOLDOWN = 14;
	/**
	 * Per-tick motion: the comet starts at SPEED blocks per tick before carry is added, and its
	 * velocity is scaled by DRAG and lowered by GRAVITY each tick; after LIFE ticks it explodes in
	 * the air.
	 */
	public static final double SPEED = 1.3;
	public static final double DRAG = 0.995;
	public static final double GRAVITY = 0.004;
	public static final int LIFE = 50;
	/**
	 * Amount by which target bounding boxes are inflated during the entity sweep.
	 */
	public static final double HIT_RADIUS = 0.3;
	public static final double HIT_RADIUS_CHARGED = 0.42;

	private static final double BLAST_RADIUS = 2.8;
	private static final double BLAST_RADIUS_CHARGED = 4.0;
	private static final float DIRECT_DAMAGE = 6f;
	private static final float BLAST_DAMAGE = 5f;
	private static final float CHARGED_MULT = 1.5f;
	private static final float BURN_SECONDS = 5f;
	private static final double BLAST_PUSH = 0.55;

	/**
	 * FIRE_ATTEMPTS are random fire placements after a blast, and each one succeeds its roll with
	 * probability FIRE_CHANCE; each snow or ice block melts with probability MELT_CHANCE.
	 */
	private static final boolean IGNITE_WORLD = true;
	private static final int FIRE_ATTEMPTS = 6;
	private static final int FIRE_ATTEMPTS_CHARGED = 11;
	private static final float FIRE_CHANCE = 0.7f;
	private static final float MELT_CHANCE = 0.5f;

	/**
	 * A comet can only charge once it is at least FEED_MIN_AGE ticks old and within FEED_DISTANCE
	 * of the owner's flame, as judged by InfernoTorrentProcedure.isNearFlame.
	 */
	private static final double FEED_DISTANCE = 1.1;
	private static final int FEED_MIN_AGE = 3;

	/**
	 * Mutable state of one projectile in flight; owner is resolved to a Player every tick and may
	 * then be null, while ownerId excludes the thrower from hits.
	 */
	private static final class Comet {
		int id;
		ServerLevel level;
		UUID owner;
		int ownerId;
		Vec3 pos;
		Vec3 vel;
		int age;
		boolean charged;
	}

	static {
		// Runs when the class is initialised and subscribes its static @SubscribeEvent methods to
		// the NeoForge event bus.
		NeoForge.EVENT_BUS.register(CinderCometProcedure.class);
	}

	/**
	 * PENDING maps a player to the ticks already waited on a queued throw; COOLDOWN_UNTIL holds
	 * the game time at which the next activation is allowed.
	 */
	private static final List<Comet> COMETS = new ArrayList<>();
	private static final Map<UUID, Integer> PENDING = new HashMap<>();
	private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

	/**
	 * Comet ids wrap back to 1 after 1_000_000, in launch.
	 */
	private static int nextId = 1;

	/**
	 * On the logical client this only predicts the throw visuals. On the server it queues a throw
	 * when none is pending and the cooldown has passed; the cooldown counts from activation, so an
	 * activation at game time 100 allows the next one at 114.
	 */
	public static void togglePassive(Entity entityIn) {
		if (entityIn instanceof Player player) {
			if (!SkillUse.allow(player, "ANASTASIA", "SKILL_2"))
				return;
			if (player.level().isClientSide()) {
				if (FMLEnvironment.dist.isClient())
					FireballClient.predictThrow(player);
				return;
			}
			if (!player.isSpectator() && player.isAlive() && !PENDING.containsKey(player.getUUID())) {
				long now = player.level().getGameTime();
				Long until = COOLDOWN_UNTIL.get(player.getUUID());
				if (until == null || now >= until) {
					COOLDOWN_UNTIL.put(player.getUUID(), now + COOLDOWN);
					PENDING.put(player.getUUID(), 0);
					// clients start the throw pose immediately; the comet itself
					// appears at the hand after THROW_DELAY ticks
					SkillFx.onEntity(player, (byte) 43, Vec3.ZERO, 0f);
				}
			}
		}
	}

	// approximate left-hand position from the eye, the yaw and the look direction
	public static Vec3 leftHandApprox(Player player) {
		// yaw is turned into radians, and (cos yaw, 0, sin yaw) is horizontal and perpendicular to
		// the facing; at yaw 0 the player faces +Z and the offset points to +X, the player's left.
		Vec3 look = player.getLookAngle();
		float yaw = player.getYRot() * (float) (Math.PI / 180.0);
		Vec3 left = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
		// The hand sits 0.36 to the side, 0.28 below the eye and 0.6 along the look vector.
		return player.getEyePosition().add(left.scale(0.36)).add(0, -0.28, 0).add(look.scale(0.6));
	}

	// one tick of drag and gravity
	public static Vec3 stepVelocity(Vec3 vel) {
		// Example: a velocity of (0, 0, 1.3) becomes (0, -0.004, 1.2935) after one tick.
		return vel.scale(DRAG).subtract(0, GRAVITY, 0);
	}

	// ---- activation: counts down the throw delay, then launches ---

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		if (player.level().isClientSide())
			return;
		// A null entry means this player has no queued throw.
		Integer t = PENDING.get(player.getUUID());
		if (t == null)
			return;
		// Death or spectator mode drops the queued throw, but the cooldown already set stays.
		if (!player.isAlive() || player.isSpectator()) {
			PENDING.remove(player.getUUID());
			return;
		}
		// Activation stores 0, and the next two ticks store 1 and 2; on the third tick t + 1
		// equals THROW_DELAY (3), so the comet launches.
		if (t + 1 < THROW_DELAY) {
			PENDING.put(player.getUUID(), t + 1);
			return;
		}
		PENDING.remove(player.getUUID());
		// Launch time is recorded so that using() can report the rest of the throw pose.
		THROWN_AT.put(player.getUUID(), player.level().getGameTime());
		launch(player);
	}

	// game time of each player's last throw, used by using()
	private static final java.util.Map<java.util.UUID, Long> THROWN_AT = new java.util.HashMap<>();

	private static void launch(Player player) {
		ServerLevel level = (ServerLevel) player.level();
		Vec3 hand = leftHandApprox(player);
		// The id is taken before the water check so that the fizzle effect also carries one.
		int id = nextId++;
		if (nextId > 1_000_000)
			nextId = 1;
		// Under water no comet is added, although the cooldown has already been spent.
		if (player.isEyeInFluid(FluidTags.WATER) || level.getFluidState(BlockPos.containing(hand)).is(FluidTags.WATER)) {
			// under water: fizzle at the hand, never a projectile
			SkillFx.play(level, (byte) 47, hand, Vec3.ZERO, 0f, id);
			level.playSound(null, hand.x, hand.y, hand.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6f, 1.2f);
			return;
		}
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		// Finds the crosshair target with a ray of up to 64 blocks from the eye that ignores
		// fluids; a miss counts as 64 blocks away.
		BlockHitResult aim = level.clip(new ClipContext(eye, eye.add(look.scale(64)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		double aimDist = aim.getType() == HitResult.Type.MISS ? 64 : aim.getLocation().distanceTo(eye);
		// Aims from the hand at the point on the eye ray so the comet meets the crosshair; the
		// minimum of 3 blocks stops a very close target from giving a steep sideways angle.
		Vec3 dir = eye.add(look.scale(Math.max(3, aimDist))).subtract(hand).normalize();
		Comet c = new Comet();
		c.id = id;
		c.level = level;
		c.owner = player.getUUID();
		c.ownerId = player.getId();
		c.pos = hand;
		// Player movement over the last tick, taken from the previous-tick coordinates.
		Vec3 carry = player.position().subtract(new Vec3(player.xo, player.yo, player.zo));
		// 16 is the squared length, so any jump longer than 4 blocks is dropped.
		if (carry.lengthSqr() > 16)
			carry = Vec3.ZERO; // ignore teleport-sized jumps
		// Only forward motion along the aim adds speed, at 0.6 of its length and at most 2.0;
		// running at 0.28 along dir gives 1.3 + 0.168 = 1.468, and backing away gives 1.3.
		double along = Math.max(0, carry.dot(dir));
		c.vel = dir.scale(SPEED + Math.min(along * 0.6, 2.0));
		COMETS.add(c);
		SkillFx.play(level, (byte) 44, c.pos, c.vel, c.id, player.getId());
	}

	// ---- simulation -----------------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (COMETS.isEmpty())
			return;
		// The explicit iterator lets finished comets be removed during the loop.
		Iterator<Comet> it = COMETS.iterator();
		while (it.hasNext()) {
			if (tick(it.next()))
				it.remove();
		}
	}

	/**
	 * Advances one comet by a tick and returns true when it should be removed from COMETS.
	 */
	private static boolean tick(Comet c) {
		ServerLevel level = c.level;
		// A comet in an unloaded chunk is dropped silently, without exploding.
		if (!level.hasChunkAt(BlockPos.containing(c.pos)))
			return true;
		// owner is null when the thrower is not in this level; in that case the comet cannot
		// charge and the blast ignites nothing.
		Player owner = level.getPlayerByUUID(c.owner);
		// age is incremented before the check, so with LIFE 50 the comet explodes on its 51st tick
		// with an upward normal.
		if (++c.age > LIFE) {
			explode(c, owner, c.pos, new Vec3(0, 1, 0), null);
			return true;
		}
		// Velocity is updated before the sweep, so even the first step already includes drag and
		// gravity.
		c.vel = stepVelocity(c.vel);
		Vec3 to = c.pos.add(c.vel);
		// r is read before charging, so the tick on which a comet charges still uses the smaller
		// hit radius.
		double r = c.charged ? HIT_RADIUS_CHARGED : HIT_RADIUS;

		// a comet passing near the owner's flame becomes charged: larger hit and
		// blast radius and 1.5x power
		if (!c.charged && c.age >= FEED_MIN_AGE && owner != null && InfernoTorrentProcedure.isNearFlame(owner, c.pos, FEED_DISTANCE)) {
			c.charged = true;
			SkillFx.play(level, (byte) 45, c.pos, c.vel, 0f, c.id);
			level.playSound(null, c.pos.x, c.pos.y, c.pos.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8f, 0.6f);
		}

		// block sweep — water included so the water branch fires
		BlockHitResult bh = level.clip(new ClipContext(c.pos, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, ctx(owner)));
		// best is the squared distance to the block hit; an entity must be strictly nearer than
		// that to win.
		double best = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation().distanceToSqr(c.pos) : Double.MAX_VALUE;
		LivingEntity hitEntity = null;
		Vec3 hitPos = null;
		// The query box covers the whole step plus the hit radius and a margin, and the candidates
		// are then tested exactly.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c.pos, to).inflate(r + 0.5),
				e -> e.getId() != c.ownerId && e.isAlive() && !e.isSpectator())) {
			AABB bb = e.getBoundingBox().inflate(r);
			// A comet already inside the inflated box hits at its current position; otherwise the
			// entry point on the segment is used.
			Vec3 p = bb.contains(c.pos) ? c.pos : bb.clip(c.pos, to).orElse(null);
			if (p != null && p.distanceToSqr(c.pos) < best) {
				best = p.distanceToSqr(c.pos);
				hitEntity = e;
				hitPos = p;
			}
		}
		if (hitEntity != null) {
			// The blast normal faces back along the flight direction.
			explode(c, owner, hitPos, c.vel.normalize().scale(-1), hitEntity);
			return true;
		}
		if (bh.getType() == HitResult.Type.BLOCK) {
			// Unit normal of the block face that was struck.
			Vec3 n = Vec3.atLowerCornerOf(bh.getDirection().getNormal());
			// water puts the comet out with a fizzle instead of an explosion
			if (level.getFluidState(bh.getBlockPos()).is(FluidTags.WATER)) {
				SkillFx.play(level, (byte) 47, bh.getLocation(), n, 0f, c.id);
				level.playSound(null, bh.getLocation().x, bh.getLocation().y, bh.getLocation().z, SoundEvents.FIRE_EXTINGUISH,
						SoundSource.PLAYERS, 1f, 0.8f);
				return true;
			}
			// The epicentre is moved 0.1 outward along the face normal so that it does not start
			// inside the block.
			explode(c, owner, bh.getLocation().add(n.scale(0.1)), n, null);
			return true;
		}
		// Nothing was hit, so the comet moves to the end of the step.
		c.pos = to;
		return false;
	}

	// ---- blast + world effects ------------------------------------------------

	private static void explode(Comet c, @Nullable Player owner, Vec3 pos, Vec3 normal, @Nullable LivingEntity direct) {
		ServerLevel level = c.level;
		float mult = c.charged ? CHARGED_MULT : 1f;
		double radius = c.charged ? BLAST_RADIUS_CHARGED : BLAST_RADIUS;
		SkillFx.play(level, (byte) 46, pos, normal, c.charged ? 1f : 0f, c.id);
		level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS,
				c.charged ? 1.2f : 0.8f, c.charged ? 1f : 1.3f);
		level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1f, 0.55f);

		// Fireball damage with no direct entity and the owner as the causing entity, positioned at
		// the blast; with a null owner there is no attacker.
		DamageSource source = new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.FIREBALL),
				null, owner, pos);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(radius),
				e -> e.isAlive() && !e.isSpectator() && e.getId() != c.ownerId && (owner == null || !owner.isAlliedTo(e) && !isOwnPet(owner, e)))) {
			AABB bb = e.getBoundingBox();
			// The closest point of the target's box to the blast, so d is 0 when the blast is
			// inside the box; the line-of-sight ray aims 30% of the way from this point toward the
			// box centre.
			Vec3 closest = new Vec3(Mth.clamp(pos.x, bb.minX, bb.maxX), Mth.clamp(pos.y, bb.minY, bb.maxY), Mth.clamp(pos.z, bb.minZ, bb.maxZ));
			double d = closest.distanceTo(pos);
			// blocks between epicenter and body shield it; the direct hit always lands
			if (d > radius || (e != direct && level.clip(new ClipContext(pos, closest.lerp(bb.getCenter(), 0.3), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, ctx(owner))).getType() == HitResult.Type.BLOCK))
				continue;
			// Falloff curve: k is 1 at the epicentre and 0 at the edge; with d = 1.4 and radius
			// 2.8, k = 0.5^0.7 ≈ 0.616.
			float k = (float) Math.pow(1 - d / radius, 0.7);
			// With that k the damage is max(1, 5 × 0.616) = 3.08, multiplied by 1.5 when charged;
			// a direct hit deals at least 6, or 9 when charged.
			float dmg = Math.max(1f, BLAST_DAMAGE * k) * mult;
			if (e == direct)
				dmg = Math.max(dmg, DIRECT_DAMAGE * mult);
			e.hurt(source, dmg);
			// Burning lasts from 2.5 seconds at the edge to 5 seconds at the centre.
			if (!e.fireImmune())
				e.igniteForSeconds(BURN_SECONDS * (0.5f + 0.5f * k));
			Vec3 away = bb.getCenter().subtract(pos);
			// When the body centre is about at the epicentre, the push uses the blast normal as
			// its direction.
			away = away.lengthSqr() < 1e-4 ? normal : away.normalize();
			// Push strength runs from 30% to 100% of BLAST_PUSH with k and is then scaled by
			// LuminexSkillMovement.knockbackScale; k = 1 with no charge gives 0.55 times that
			// scale.
			double push = BLAST_PUSH * mult * (0.3 + 0.7 * k) * LuminexSkillMovement.knockbackScale(e);
			// The upward push is at least 0.15, so targets are always lifted a little.
			e.setDeltaMovement(e.getDeltaMovement().add(away.x * push, Math.max(0.15, away.y * push + 0.2 * k), away.z * push));
			// Marks the velocity change so the server sends it to clients.
			e.hurtMarked = true;
		}

		// Changes to blocks happen only with an owner present who may build.
		if (IGNITE_WORLD && owner != null && owner.mayBuild())
			igniteArea(level, owner, pos, radius, c.charged);
	}

	private static void igniteArea(ServerLevel level, Player owner, Vec3 pos, double radius, boolean charged) {
		RandomSource r = level.random;
		BlockPos center = BlockPos.containing(pos);
		// The cube half-size is ceil(2.8 × 0.7) = 2, or 3 when charged.
		int rr = (int) Math.ceil(radius * 0.7);
		for (BlockPos p : BlockPos.betweenClosed(center.offset(-rr, -rr, -rr), center.offset(rr, rr, rr))) {
			// Only blocks whose centre is within radius² × 0.5 count: about 1.98 blocks, or about
			// 2.83 when charged.
			if (p.distToCenterSqr(pos) > radius * radius * 0.5 || !level.mayInteract(owner, p))
				continue;
			BlockState st = level.getBlockState(p);
			if (st.isAir())
				continue;
			// TNT is lit (fuse) rather than blown up directly
			if (st.getBlock() instanceof TntBlock) {
				// betweenClosed reuses a mutable position, so a fixed copy is taken before it is
				// passed on.
				BlockPos tnt = p.immutable();
				st.onCaughtFire(level, tnt, Direction.UP, owner);
				// The TNT block is removed after onCaughtFire is called on it.
				level.removeBlock(tnt, false);
				continue;
			}
			// campfires, candles, etc. get LIT, never snuffed
			if (CampfireBlock.canLight(st) || CandleBlock.canLight(st) || CandleCakeBlock.canLight(st)) {
				// Flag 11 updates neighbours and syncs clients immediately.
				level.setBlock(p, st.setValue(BlockStateProperties.LIT, true), 11);
				level.gameEvent(owner, GameEvent.BLOCK_CHANGE, p);
				continue;
			}
			// snow melts away; ice turns to water, except in ultra-warm dimensions
			if (st.is(Blocks.SNOW) || st.is(Blocks.POWDER_SNOW) || st.is(Blocks.ICE) || st.is(Blocks.FROSTED_ICE)) {
				// Each snow or ice block makes its own 50% roll.
				if (r.nextFloat() < MELT_CHANCE) {
					if ((st.is(Blocks.ICE) || st.is(Blocks.FROSTED_ICE)) && !level.dimensionType().ultraWarm())
						level.setBlockAndUpdate(p, Blocks.WATER.defaultBlockState());
					else
						level.removeBlock(p, false);
				}
				continue;
			}
		}
		// scattered fires around the blast
		int attempts = charged ? FIRE_ATTEMPTS_CHARGED : FIRE_ATTEMPTS;
		// Each attempt fires with 70% chance, so about 4.2 fires are expected, or 7.7 when
		// charged.
		for (int i = 0; i < attempts; i++) {
			if (r.nextFloat() >= FIRE_CHANCE)
				continue;
			// Taking the square root of the random value spreads the points evenly over a disk of
			// radius 0.8 × radius.
			double a = r.nextDouble() * Math.PI * 2, d = Math.sqrt(r.nextDouble()) * radius * 0.8;
			BlockPos.MutableBlockPos m = BlockPos.containing(pos.x + Math.cos(a) * d, pos.y + 1, pos.z + Math.sin(a) * d).mutable();
			// Scans down at most four blocks, starting one block above the blast height, and
			// places at most one fire per column.
			for (int dy = 0; dy < 4; dy++, m.move(0, -1, 0)) {
				BlockState at = level.getBlockState(m);
				if (at.isAir()) {
					if (level.mayInteract(owner, m) && BaseFireBlock.canBePlacedAt(level, m, Direction.UP)) {
						level.setBlock(m, BaseFireBlock.getState(level, m), 11);
						break;
					}
					// Air where fire cannot go makes the scan keep moving down.
					continue;
				}
				// replaceable, dry blocks on solid ground are cleared to make room for fire
				if (at.canBeReplaced() && at.getFluidState().isEmpty() && !level.getBlockState(m.below()).isAir()) {
					// A protected replaceable block ends this column.
					if (!level.mayInteract(owner, m))
						break;
					level.removeBlock(m, false);
					if (level.mayInteract(owner, m) && BaseFireBlock.canBePlacedAt(level, m, Direction.UP)) {
						level.setBlock(m, BaseFireBlock.getState(level, m), 11);
						break;
					}
				}
			}
		}
	}

	/**
	 * Ray casts use the owner's collision context when the owner is known and an empty one
	 * otherwise.
	 */
	private static CollisionContext ctx(@Nullable Player owner) {
		return owner == null ? CollisionContext.empty() : CollisionContext.of(owner);
	}

	private static boolean isOwnPet(Player player, LivingEntity e) {
		// A pet counts as the player's own only when its owner UUID equals the player's UUID.
		return e instanceof OwnableEntity pet && player.getUUID().equals(pet.getOwnerUUID());
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logging out drops a queued throw and the cooldown entry, so a returning player can
		// activate at once.
		PENDING.remove(event.getEntity().getUUID());
		COOLDOWN_UNTIL.remove(event.getEntity().getUUID());
	}

	// drop in-flight comets and pending throws when the server stops
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Comets still in flight are dropped without exploding.
		COMETS.clear();
		PENDING.clear();
		COOLDOWN_UNTIL.clear();
		THROWN_AT.clear();
	}

	/**
	 * True while a throw is queued or for THROW_ANIM − THROW_DELAY = 10 ticks after launch, about
	 * 13 ticks from activation.
	 */
	public static boolean using(Player p) {
		if (PENDING.containsKey(p.getUUID()))
			return true;
		Long t = THROWN_AT.get(p.getUUID());
		return t != null && p.level().getGameTime() - t < THROW_ANIM - THROW_DELAY;
	}
}
