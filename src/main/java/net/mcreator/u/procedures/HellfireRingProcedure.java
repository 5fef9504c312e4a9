package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.client.HellfireRingClient;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * ULTI 2 "HELLFIRE RING": a ring of fire placed on the aimed surface that tracks the player's
 * gaze while the skill is held, then erupts into a fire column along the surface normal.
 * <p>
 * Registered on the NeoForge bus.
 */
public class HellfireRingProcedure {
	/** No hold confirmation for this many ticks = input released. */
	private static final int HOLD_TIMEOUT = 30;
	private static final String MOVE_KEY = "hellfire";
	/** Movement speed factor while channeling. */
	private static final double AIM_SPEED = 0.6;
	// ───────────────── TUNABLES ─────────────────
	/** Eruption damage inside the column footprint. */
	private static final float BURST_DAMAGE = 14.0F;
	/** Damage per pulse while standing in the column. */
	private static final float UPDRAFT_DAMAGE = 1.5F;
	/** Maximum heat-wave damage around the eruption, scaled down with distance. */
	private static final float HEATWAVE_DAMAGE = 4.0F;
	/** Ticks between column damage pulses on the same entity. */
	private static final int UPDRAFT_PULSE = 6;
	/** Burn duration of the eruption (seconds). */
	private static final int BURST_BURN_SECONDS = 8;
	/** Eruption launch speed along the normal. */
	private static final double LAUNCH = 1.25;
	/** Column push added per tick along the normal. */
	private static final double UPDRAFT = 0.14;
	/** Speed along the normal the column tops up to (never stacks beyond it). */
	private static final double UPDRAFT_MAX = 1.1;
	/** Width of the heat-wave band beyond the column footprint. */
	private static final double HEATWAVE = 2.5;
	private static final int FIRES = 6;

	static {
		// Handlers are registered when this class is first loaded.
		NeoForge.EVENT_BUS.register(HellfireRingProcedure.class);
	}

	/**
	 * At most one ring per player lives here. A newer press replaces an erupted ring, and the old
	 * one moves to ERUPTING so its column still finishes.
	 */
	private static final Map<UUID, Ring> RINGS = new HashMap<>();
	/** Erupted rings replaced by a newer ring of the same player; they keep ticking until done. */
	private static final List<Ring> ERUPTING = new ArrayList<>();

	private static final class Ring {
		final UUID owner;
		final int ownerId;
		final ServerLevel level;
		/** 0 = channeling on the surface, 1 = erupted (column). */
		int phase = 0;
		/** Ticks since the current phase began. */
		int age;
		/** Last tick the channel was confirmed held — for timeout release. */
		long lastHold;
		/** Last aim packet tick; server-side re-tracking waits while packets are fresh. */
		long lastAim = Long.MIN_VALUE / 2;
		/** Set when the hold input was released; the ring erupts once warmed up. */
		boolean release;
		/** Current anchor point on the surface. */
		Vec3 center;
		/** Outward surface normal: the column axis. */
		Vec3 normalVec;
		Direction dir;
		/** Column length along the normal, fixed at eruption. */
		double colLen;
		/**
		 * Entity id mapped to the int game time of the last column pulse.
		 */
		final Map<Integer, Integer> lastHit = new HashMap<>();

		Ring(Player player, HellfireRingShape.Aim aim) {
			owner = player.getUUID();
			ownerId = player.getId();
			level = (ServerLevel) player.level();
			center = aim.pos();
			setFace(aim.normal());
		}

		/**
		 * dir and normalVec must always be set together here so the face and its vector never
		 * disagree.
		 */
		void setFace(Direction face) {
			this.dir = face;
			this.normalVec = HellfireRingShape.nv(face);
		}
	}

	// ───────────────── ACTIVATION ─────────────────

	/**
	 * Skill press. Spawns a ring at the aimed surface, or refreshes the hold of a ring that is
	 * still channeling. A press while the previous ring is erupting starts a new ring and lets
	 * the old one finish on its own.
	 */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player))
			return;
		if (!SkillUse.allow(player, "ANASTASIA", "ULTI_2"))
			return;
		if (player.level().isClientSide()) {
			// Client-side prediction of the ring.
			if (FMLEnvironment.dist.isClient())
				HellfireRingClient.predictStart(player, InfernoTorrentProcedure.holdKeyIndex(player));
			return;
		}
		if (player.isSpectator() || !player.isAlive())
			return;
		ServerLevel level = (ServerLevel) player.level();
		Ring existing = RINGS.get(player.getUUID());
		// A press while channeling never starts a second ring. Once release is set, the hold is
		// not refreshed, so the release stands.
		if (existing != null && existing.phase == 0) {
			// Re-press while channeling only refreshes the hold.
			if (!existing.release) {
				existing.lastHold = level.getGameTime();
			}
			return;
		}
		HellfireRingShape.Aim aim = HellfireRingShape.aim(level, player);
		// No surface in sight, or a liquid surface: refuse.
		if (aim == null || aim.wet()) {
			// The last argument is 0 when no surface was hit and 1 for a liquid surface.
			SkillFx.onEntity(player, (byte) 89, Vec3.ZERO, aim == null ? 0 : 1);
			level.playSound(null, player.getX(), player.getY() + 1.3, player.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.35F, 1.8F);
			return;
		}
		Ring ring = new Ring(player, aim);
		ring.lastHold = level.getGameTime();
		// The replaced ring is past channeling here, because a channeling ring returned above.
		if (existing != null)
			ERUPTING.add(existing); // the erupted ring keeps running on its own
		RINGS.put(player.getUUID(), ring);
		LuminexSkillMovement.hold(player, MOVE_KEY, AIM_SPEED, false);
		SkillFx.play(level, (byte) 86, ring.center, ring.normalVec, 0, player.getId());
		level.playSound(null, player.getX(), player.getY() + 1.3, player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.5F, 1.4F);
	}

	// ───────────────── INPUT FEEDS ─────────────────

	/** Hold input from the client: refreshes the hold or marks the release. */
	public static void onHoldInput(Player player, boolean held) {
		Ring ring = RINGS.get(player.getUUID());
		if (ring == null)
			return;
		if (held)
			ring.lastHold = player.level().getGameTime();
		else
			ring.release = true;
	}

	/** Aim update from the client: moves a channeling ring to the given point and face. */
	public static void onAim(Player player, Vec3 pos, Direction face) {
		Ring ring = RINGS.get(player.getUUID());
		// A ring stops following aim once release is requested or the owner is in another level.
		if (ring == null || ring.phase != 0 || ring.release || player.level() != ring.level)
			return;
		// Ignore points too far from the player's eyes.
		if (pos.distanceTo(player.getEyePosition()) > 40.0)
			return;
		ring.center = pos;
		ring.setFace(face);
		ring.lastAim = ring.level.getGameTime();
	}

	// ───────────────── PER-RING SIMULATION ─────────────────

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (!ERUPTING.isEmpty()) {
			ERUPTING.removeIf(HellfireRingProcedure::tick);
		}
		if (RINGS.isEmpty())
			return;
		Iterator<Map.Entry<UUID, Ring>> it = RINGS.entrySet().iterator();
		while (it.hasNext()) {
			if (tick(it.next().getValue())) {
				it.remove();
			}
		}
	}

	/** @return true when the ring must be removed. */
	private static boolean tick(Ring ring) {
		ServerLevel level = ring.level;
		long now = level.getGameTime();
		Player owner = level.getPlayerByUUID(ring.owner);
		boolean ownerOk = owner != null && owner.isAlive() && !owner.isSpectator();
		ring.age++;

		// ── ERUPTED: column burns for a fixed time ──
		if (ring.phase == 1) {
			column(ring, owner);
			// The column lasts 32 ticks. erupt() resets age to 0, so the first column tick sees
			// age 1.
			return ring.age >= 32;
		}

		// The ring counts as held only while the owner is alive, not spectating and in the ring's
		// level, and a hold arrived within the last 30 ticks. Otherwise the ring erupts once
		// warmed up.
		boolean held = ownerOk && !ring.release && now - ring.lastHold <= HOLD_TIMEOUT;

		// ── RE-TRACK: without fresh aim packets, steer the ring toward the owner's gaze ──
		if (held && now - ring.lastAim > 3) {
			HellfireRingShape.Aim aim = HellfireRingShape.steerAim(level, owner, ring.center, ring.dir);
			if (aim != null) {
				HellfireRingShape.Surf step = HellfireRingShape.steer(level, ring.center, ring.dir, aim);
				ring.center = step.pos();
				ring.setFace(step.normal());
			}
		}

		// ── ERUPT: released after warm-up, or held to the maximum ──
		if ((ring.age >= 15 && !held) || ring.age >= 240) {
			// The owner may be absent from the ring's level; the movement hold then stays until
			// the dimension-change handler releases it.
			if (owner != null) {
				LuminexSkillMovement.release(owner, MOVE_KEY);
			}
			erupt(ring, owner);
			return false;
		}
		SkillFx.play(level, (byte) 87, ring.center, ring.normalVec, ring.age, ring.ownerId);
		return false;
	}

	/** Half of the entity's extent across the column axis. */
	private static double halfExtent(Entity e, Vec3 normal) {
		// For a vertical axis only the width counts; otherwise the larger side counts. A 0.6 x 1.8
		// player gives 0.3 on a floor and 0.9 on a wall.
		return Math.abs(normal.y) > 0.5 ? e.getBbWidth() * 0.5 : Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5;
	}

	private static void erupt(Ring ring, @Nullable Player owner) {
		ServerLevel level = ring.level;
		// Snap the center back onto the surface before erupting.
		Vec3 n = ring.normalVec;
		Vec3 onsurf = HellfireRingShape.surfaceAt(level, ring.center, n);
		if (onsurf != null) {
			ring.center = onsurf;
		}
		ring.colLen = HellfireRingShape.columnLength(level, ring.center, ring.dir);
		ring.phase = 1;
		ring.age = 0;
		SkillFx.play(level, (byte) 88, ring.center, ring.normalVec, (float) ring.colLen, ring.ownerId);
		level.playSound(null, ring.center.x, ring.center.y, ring.center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.4F, 0.55F);
		level.playSound(null, ring.center.x, ring.center.y, ring.center.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 2.2F, 0.45F);
		level.playSound(null, ring.center.x, ring.center.y, ring.center.z, SoundEvents.LAVA_POP, SoundSource.PLAYERS, 2.5F, 0.6F);

		DamageSource src = new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.FIREBALL), null, owner, ring.center);
		Vec3[] b = HellfireRingShape.basis(ring.dir);
		// 5.3 reaches past the 4.3 heat-wave radius, so entities in the band are gathered as
		// candidates.
		AABB zone = new AABB(ring.center, ring.center.add(ring.normalVec.scale(ring.colLen))).inflate(5.3);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, zone, ent -> ent.isAlive() && !ent.isSpectator())) {
			if (isFriend(owner, ring, e) || e instanceof Player pl && pl.isCreative())
				continue;
			Vec3 rel = e.getBoundingBox().getCenter().subtract(ring.center);
			double depth = rel.dot(ring.normalVec);
			Vec3 flat = rel.subtract(ring.normalVec.scale(depth));
			double perp = flat.length();
			double absorb = halfExtent(e, ring.normalVec);
			double nkb = LuminexSkillMovement.knockbackScale(e);
			// Bosses take damage but no knockback.
			boolean shy = e.getType().is(Tags.EntityTypes.BOSSES);
			// Right on the axis there is no outward direction, so a fixed basis vector stands in.
			Vec3 out = perp < 0.001 ? b[0] : flat.scale(1 / perp);
			if (perp <= 1.8 + absorb && depth >= -1.0 && depth <= ring.colLen + 1.0) {
				// Inside the column footprint: full burst and launch along the normal.
				e.invulnerableTime = 0;
				e.hurt(src, BURST_DAMAGE);
				if (!e.fireImmune())
					e.igniteForSeconds(BURST_BURN_SECONDS);
				if (!shy) {
					// Halved launch on a downward-facing column.
					double up = LAUNCH * nkb * (ring.normalVec.y < -0.5 ? 0.5 : 1.0);
					e.setDeltaMovement(e.getDeltaMovement().add(ring.normalVec.scale(up)).add(out.scale(0.15 * nkb)));
					// Marks the entity so the new velocity is sent to clients.
					e.hurtMarked = true;
				}
				SkillFx.play(level, (byte) 90, e.getBoundingBox().getCenter(), ring.normalVec, 1);
			} else if (perp <= 4.3 + absorb && depth >= -1.0 && depth <= 3.5) {
				// Heat wave around the base: damage and push fall off with distance.
				double falloff = Math.max(0.0, 1.0 - (perp - 1.8) / (HEATWAVE + absorb));
				e.invulnerableTime = 0;
				e.hurt(src, (float) Math.max(1.0, HEATWAVE_DAMAGE * falloff));
				if (!e.fireImmune())
					e.igniteForSeconds(3);
				if (!shy) {
					e.setDeltaMovement(e.getDeltaMovement().add(out.scale((0.4 + 0.6 * falloff) * nkb))
							.add(ring.normalVec.scale(0.2 * nkb)));
					e.hurtMarked = true;
				}
			}
		}
		// World changes need the owner's build permission. Each fire also checks mayInteract.
		if (owner != null && owner.mayBuild()) {
			scorchWorld(ring, owner);
		}
	}

	/**
	 * The erupted column: its span along the normal grows over time; it destroys foreign
	 * projectiles, burns and pulses damage on entities inside and lifts them up to a capped speed.
	 */
	private static void column(Ring ring, @Nullable Player owner) {
		ServerLevel level = ring.level;
		// base and top are fractions of colLen. Spans under half a block do nothing that tick.
		double base = HellfireRingShape.columnBase(ring.age) * ring.colLen;
		double top = HellfireRingShape.columnGrow(ring.age) * ring.colLen;
		if (top - base < 0.5) {
			return;
		}
		AABB zone = new AABB(ring.center.add(ring.normalVec.scale(base)), ring.center.add(ring.normalVec.scale(top))).inflate(2.8);
		// Game time is truncated to int. Only differences are compared, for the pulse spacing.
		int now = (int) level.getGameTime();
		DamageSource src = null;
		for (Entity e : level.getEntities((Entity) null, zone, Entity::isAlive)) {
			Vec3 rel = e.getBoundingBox().getCenter().subtract(ring.center);
			double depth = rel.dot(ring.normalVec);
			double perp = rel.subtract(ring.normalVec.scale(depth)).length();
			if (depth < base - 0.5 || depth > top + 0.5 || perp > 1.8 + halfExtent(e, ring.normalVec)) {
				continue;
			}
			// Projectiles not owned by the caster are destroyed; tridents pass.
			if (e instanceof Projectile pj) {
				// Projectiles with no owner are destroyed as well. Projectiles that survive are
				// still skipped, so they get no lift.
				if (!(pj instanceof ThrownTrident) && (pj.getOwner() == null || !pj.getOwner().getUUID().equals(ring.owner))) {
					SkillFx.play(level, (byte) 70, pj.position(), pj.getDeltaMovement(), 0);
					pj.discard();
				}
				continue;
			}
			if (!(e instanceof LivingEntity living) || living.isSpectator() || isFriend(owner, ring, living)
					|| living instanceof Player pl && pl.isCreative()) {
				continue;
			}
			if (!living.fireImmune()) {
				// Keeps at least 120 fire ticks and never shortens a longer burn.
				living.setRemainingFireTicks(Math.max(living.getRemainingFireTicks(), 120));
			}
			Integer last = ring.lastHit.get(living.getId());
			// lastHit is per ring and per entity id, so each entity takes one pulse per 6 ticks
			// from this column.
			if (last == null || now - last >= UPDRAFT_PULSE) {
				ring.lastHit.put(living.getId(), now);
				// Built once per tick, and only when something is actually hit.
				if (src == null) {
					src = new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.IN_FIRE), owner);
				}
				living.invulnerableTime = 0;
				living.hurt(src, UPDRAFT_DAMAGE);
			}
			if (!living.getType().is(Tags.EntityTypes.BOSSES)) {
				Vec3 v = living.getDeltaMovement();
				double axial = v.dot(ring.normalVec);
				double kbs = LuminexSkillMovement.knockbackScale(living);
				// Tops up the speed along the normal to a cap; never stacks beyond it.
				if (axial < UPDRAFT_MAX * kbs) {
					// With kbs 1 and axial speed 1.0, adding min(0.14, 0.1) = 0.1 gives 1.1. At
					// 1.1 or more, nothing is added.
					living.setDeltaMovement(v.add(ring.normalVec.scale(Math.min(UPDRAFT * kbs, UPDRAFT_MAX * kbs - axial))));
					living.hurtMarked = true;
				}
				// Cleared every tick inside the column, so only the drop after leaving it counts
				// as a fall.
				living.resetFallDistance();
			}
		}
	}

	/** Melts snow and ice around the center and, on floors, scatters fire around the ring. */
	private static void scorchWorld(Ring ring, Player owner) {
		ServerLevel level = ring.level;
		RandomSource random = level.random;
		// Snow is removed, ice thaws (plain ice to water, other ice gone, blue ice kept).
		BlockPos c = BlockPos.containing(ring.center.subtract(ring.normalVec.scale(0.1)));
		int cr = (int) Math.ceil(1.8);
		BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
		for (int x = -cr; x <= cr; x++)
			for (int y = -cr; y <= cr; y++)
				for (int z = -cr; z <= cr; z++) {
					// Squared-distance limit within the 5x5x5 cube: (2,0,0) = 4 is kept, (2,1,0) =
					// 5 is skipped.
					if (x * x + y * y + z * z > 4.24)
						continue;
					mp.set(c.getX() + x, c.getY() + y, c.getZ() + z);
					BlockState st = level.getBlockState(mp);
					if (st.is(Blocks.SNOW) || st.is(Blocks.POWDER_SNOW) || st.is(Blocks.SNOW_BLOCK)) {
						level.setBlock(mp, Blocks.AIR.defaultBlockState(), 3);
					} else if (st.is(BlockTags.ICE) && !st.is(Blocks.BLUE_ICE)) {
						level.setBlock(mp, st.is(Blocks.ICE) ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
					}
				}
		// Fire is scattered only on upward-facing surfaces.
		if (ring.dir != Direction.UP)
			return;
		for (int i = 0; i < FIRES; i++) {
			// Random point in an annulus around the center, dropped onto the surface.
			double ang = random.nextDouble() * Math.PI * 2;
			// d ranges from 1.44 to 3.96 blocks, just inside to well outside the ring.
			double d = 1.8 * (0.8 + random.nextDouble() * 1.4);
			Vec3 p = HellfireRingShape.surfaceAt(level, ring.center.add(Math.cos(ang) * d, 0, Math.sin(ang) * d), ring.normalVec);
			if (p == null)
				continue;
			// The small lift places the fire cell above the surface block. FIRES is a number of
			// tries, and fewer fires may be placed.
			BlockPos pos = BlockPos.containing(p.add(0, 0.05, 0));
			if (level.getBlockState(pos).isAir() && level.mayInteract(owner, pos) && BaseFireBlock.canBePlacedAt(level, pos, Direction.UP)) {
				level.setBlock(pos, BaseFireBlock.getState(level, pos), 11);
			}
		}
	}

	private static boolean isFriend(@Nullable Player owner, Ring ring, Entity e) {
		if (e.getUUID().equals(ring.owner))
			return true;
		if (e instanceof OwnableEntity pet && ring.owner.equals(pet.getOwnerUUID()))
			return true;
		return owner != null && owner.isAlliedTo(e);
	}

	// ───────────────── HYGIENE ─────────────────

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Only the movement hold is released. The ring stays in its level and erupts once the hold
		// times out.
		LuminexSkillMovement.release(event.getEntity(), MOVE_KEY);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Static state would otherwise carry into the next server started in the same JVM.
		RINGS.clear();
		ERUPTING.clear();
	}

	/** True while this player has a channeling, un-erupted ring. */
	public static boolean using(Player p) {
		Ring ring = RINGS.get(p.getUUID());
		return ring != null && ring.phase == 0;
	}

	/** Warm-up progress 0..1 of the channeling ring, -1 when none. */
	public static double hudCharge(Player p) {
		Ring ring = RINGS.get(p.getUUID());
		// For example, age 6 gives 6 / 15 = 0.4.
		return ring == null || ring.phase != 0 ? -1 : Math.min(1.0, ring.age / 15.0);
	}

}
