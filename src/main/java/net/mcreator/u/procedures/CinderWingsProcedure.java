package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFxMessage;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Camara [PASSIVE 1] — Cinder Wings. Grants flight and grows a wing pair built by a
 * {@link CamaraCore} effect.
 *
 * <p>Wing modes arrive as event codes {@link #E_FLY} … {@link #E_KICK} and are passed to clients
 * as a state stage. While flying with TUCK held at speed, the player's movement damages foes in
 * the path; a held LAND releases a shockwave around the player. The wings regrow on login and
 * dimension change while the NBT flag is set.
 */
public final class CinderWingsProcedure {
	private CinderWingsProcedure() {
	}

	public static final String SLOT = "PASSIVE_1";

	/** Wing NBT flag — regrows the wings at login. */
	private static final String TAG = "u_cam_wings";
	/** Ticks toggling stays locked after the wings grow or are shed. */
	public static final int SPROUT = 14;
	public static final int COOLDOWN = 40;

	/** Wing event codes — routed to {@link #onWingInput}. */
	public static final int E_FLY = 0;
	public static final int E_FLAP = 1;
	public static final int E_TUCK = 2;
	public static final int E_POWER = 3;
	public static final int E_LAND = 4;
	public static final int E_KICK = 5;

	/** Dive contact damage, landing shockwave damage and radius. */
	public static final float DIVE_DAMAGE = 6f;
	public static final float LAND_DAMAGE = 7f;
	public static final double LAND_RADIUS = 4.0;

	private static final class WingState {
		final int id;
		boolean flying;       // flight mode active
		boolean tuck;         // TUCK held
		Vec3 prev;            // last tick's position, for dive velocities
		final Map<Integer, Long> struck = new HashMap<>(); // entity id → last dive hit tick

		WingState(int id) {
			this.id = id;
		}
	}

	private static final Map<UUID, WingState> ON = new HashMap<>();
	private static final Map<UUID, Long> CHANGED = new HashMap<>();

	public static boolean on(Player p) {
		return ON.containsKey(p.getUUID());
	}

	/** Toggling is locked for {@link #SPROUT} ticks after a change. */
	public static boolean changing(Player p) {
		Long t = CHANGED.get(p.getUUID());
		// Locked while fewer than 14 game ticks have passed since the last grow or shed.
		return t != null && p.level().getGameTime() - t < SPROUT;
	}

	public static int wingsId(Player p) {
		WingState w = ON.get(p.getUUID());
		return w == null ? -1 : w.id;
	}

	/** Whether the wings are in flight mode. */
	public static boolean flying(Player p) {
		WingState w = ON.get(p.getUUID());
		return w != null && w.flying;
	}

	/** Toggles the wings on or off. */
	public static void togglePassive(Entity entity) {
		// The maps hold server state only. Client calls and dead owners are ignored.
		if (!(entity instanceof Player p) || p.level().isClientSide() || !CamaraCore.alive(p))
			return;
		if (changing(p) || !SkillUse.allow(p, "CAMARA", SLOT))
			return;
		if (on(p))
			off(p, true);
		else
			start(p, false);
	}

	private static void mayfly(Player p, boolean on) {
		// Creative and spectator flight are never changed, so shedding the wings does not strip
		// them.
		if (p.isCreative() || p.isSpectator())
			return;
		p.getAbilities().mayfly = on;
	}

	private static void start(Player p, boolean quiet) {
		ServerLevel level = (ServerLevel) p.level();
		// kind 5 = wings; data carries the owner id and whether to grow quietly
		int id = CamaraCore.grow(level, 5, p.position(), new Vec3(p.getId(), 1, quiet ? 1 : 0));
		ON.put(p.getUUID(), new WingState(id));
		p.getPersistentData().putBoolean(TAG, true);
		mayfly(p, true);
		if (!quiet) {
			// Quiet regrows, on login and dimension change, set no lock and play no pose or sound.
			CHANGED.put(p.getUUID(), level.getGameTime());
			CamaraCore.pose(p, 13, 20);
			CamaraCore.sound(level, p.position(), SoundEvents.MANGROVE_ROOTS_BREAK, 1.2f, 0.55f);
			CamaraCore.sound(level, p.position(), SoundEvents.BLAZE_SHOOT, 0.35f, 0.5f);
		}
	}

	private static void off(Player p, boolean manual) {
		WingState w = ON.remove(p.getUUID());
		if (w == null)
			return;
		if (manual)
			p.getPersistentData().putBoolean(TAG, false);
		ServerLevel level = (ServerLevel) p.level();
		CamaraCore.state(level, w.id, p.position(), Vec3.ZERO, 0); // stage 0 dismisses the wings
		mayfly(p, false);
		CHANGED.put(p.getUUID(), level.getGameTime());
		if (manual)
			CamaraCore.sound(level, p.position(), SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.7f);
	}

	/** Handles a wing input event from the client; {@code held} is the key state. */
	public static void onWingInput(ServerPlayer p, int code, boolean held) {
		WingState w = ON.get(p.getUUID());
		if (w == null)
			return;
		ServerLevel level = (ServerLevel) p.level();
		// Stage sent to clients is 20 + code * 2 + (held ? 1 : 0), e.g. LAND pressed gives 20 + 8
		// + 1 = 29 and TUCK released gives 24.
		switch (code) {
			case E_FLY -> w.flying = held;
			case E_FLAP, E_KICK -> w.flying = true; // edges — re‑assert flight
			case E_POWER -> {}
			case E_TUCK -> w.tuck = held;
			case E_LAND -> {
				w.flying = false;
				w.tuck = false;
				// The shockwave fires only on press. Pressing or releasing LAND both end flight
				// and tuck.
				if (held)
					landShock(p, level);
			}
			// Unknown codes return before any stage is sent, leaving state and clients untouched.
			default -> {
				return;
			}
		}
		// state stage for the client: 20 + code * 2 + (held ? 1 : 0)
		CamaraCore.state(level, w.id, p.position(), Vec3.ZERO, 20 + code * 2 + (held ? 1 : 0));
	}

	/** Landing shockwave — damages and knocks back nearby foes. */
	private static void landShock(ServerPlayer p, ServerLevel level) {
		CamaraCore.hitFx(level, p.position(), new Vec3(0, 1, 0), 2.4f);
		CamaraCore.sound(level, p.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 1.3f, 0.7f);
		CamaraCore.sound(level, p.position(), SoundEvents.ROOTED_DIRT_BREAK, 1.3f, 0.5f);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(LAND_RADIUS, 1.5, LAND_RADIUS), CamaraCore.foe(p))) {
			double dist = e.distanceTo(p);
			// The inflated box is a cuboid, so its corners reach past LAND_RADIUS; those foes are
			// skipped.
			if (dist > LAND_RADIUS)
				continue;
			Vec3 out = e.position().subtract(p.position());
			out = new Vec3(out.x, 0, out.z);
			// A foe straight above or below has no horizontal offset and cannot be normalized, so
			// it is pushed along +x.
			out = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
			// k = 1 - dist / 4.5, so 1 at the centre and about 0.11 at the 4-block edge. Damage
			// runs from 7 down to about 3.9, and horizontal push from 1.2 down to about 0.4.
			float k = (float) (1.0 - dist / (LAND_RADIUS + 0.5));
			CamaraCore.hit(p, e, LAND_DAMAGE * (0.5f + 0.5f * k), out, 0.9 * k + 0.3, 0.45 * k + 0.1, 40);
		}
	}

	// ── lifecycle ──────────────────────────────────────────────────────────────

	/** (Re‑)announce an active wing pair to one client — heartbeat and tracking start. */
	private static void resend(ServerPlayer to, Player owner) {
		WingState w = ON.get(owner.getUUID());
		if (w == null)
			return;
		// Sent to one client only, so each tracking player is announced separately.
		PacketDistributor.sendToPlayer(to, new SkillFxMessage((byte) -90, w.id, (float) owner.getX(), (float) owner.getY(), (float) owner.getZ(), owner.getId(), 1f, 1f, 5f), new CustomPacketPayload[0]);
	}

	private static void heartbeat(ServerPlayer p, WingState w) {
		// (re)ensure the owner's client has the wings, then send the current stage
		resend(p, p);
		// These match onWingInput's stages: 20/21 are FLY released/held, and 24/25 below are TUCK
		// released/held.
		int stage = 20 + (w.flying ? 1 : 0); // 20 = still, 21 = flying
		PacketDistributor.sendToPlayer(p, new SkillFxMessage((byte) -91, w.id, (float) p.getX(), (float) p.getY(), (float) p.getZ(), 0, 0, 0, stage), new CustomPacketPayload[0]);
		if (w.flying)
			PacketDistributor.sendToPlayer(p, new SkillFxMessage((byte) -91, w.id, (float) p.getX(), (float) p.getY(), (float) p.getZ(), 0, 0, 0, 24 + (w.tuck ? 1 : 0)), new CustomPacketPayload[0]);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer p))
			return;
		WingState w = ON.get(p.getUUID());
		if (w == null)
			return;
		if (!CamaraCore.alive(p)) {
			// spectators keep the flag; otherwise the wings are switched off for good
			off(p, !p.isSpectator());
			return;
		}
		// Checked every 10 ticks; mayfly leaves creative and spectator flight alone.
		if (p.tickCount % 10 == 0 && !p.getAbilities().mayfly)
			mayfly(p, true); // restore flight if it was cleared
		if (p.tickCount % 40 == 0)
			heartbeat(p, w);
		// Fall distance is cleared every tick while the wings are on, alongside the cancelled fall
		// event.
		p.fallDistance = 0f;
		Vec3 pos = p.position();
		// The first tick after a start has no previous position, so vel is zero and no dive hit
		// can happen.
		Vec3 vel = w.prev == null ? Vec3.ZERO : pos.subtract(w.prev);
		w.prev = pos;
		// dive damage — tucked flight at speed hits foes along the path, at most once per 12 ticks each
		if (w.flying && w.tuck && vel.length() > 0.95) {
			ServerLevel level = (ServerLevel) p.level();
			long now = level.getGameTime();
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().expandTowards(vel).inflate(1.1), CamaraCore.foe(p))) {
				Long last = w.struck.get(e.getId());
				// Keyed by entity id, so each foe is hit at most once per 12 ticks however long
				// the dive lasts.
				if (last != null && now - last < 12)
					continue;
				w.struck.put(e.getId(), now);
				// Damage scales with speed / 1.2, capped at 1.6. At the 0.95 threshold that is
				// about 4.75, and from 1.92 blocks/tick it is 9.6.
				CamaraCore.hit(p, e, DIVE_DAMAGE * (float) Math.min(1.6, vel.length() / 1.2), vel.normalize(), 0.6, 0.2, 40);
				CamaraCore.hitFx(level, e.position().add(0, e.getBbHeight() * 0.6, 0), vel.normalize(), 1.3f);
				CamaraCore.sound(level, e.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.7f);
			}
			// Pruning runs only past 32 entries. It drops hits older than 40 ticks, well beyond
			// the 12-tick window, so no foe becomes hittable early.
			if (w.struck.size() > 32)
				w.struck.entrySet().removeIf(en -> now - en.getValue() > 40);
		}
	}

	@SubscribeEvent
	public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p) || !p.getPersistentData().getBoolean(TAG) ||
				!CamaraCore.alive(p))
			return;
		// regrow the wings when the flag was saved
		start(p, true);
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// the NBT flag regrows the wings at next login
		ON.remove(event.getEntity().getUUID());
		CHANGED.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p) || !on(p))
			return;
		// The old state is dropped without a stage-0 dismissal. Dive history and prev position
		// restart in the new level.
		ON.remove(p.getUUID()); // regrow in the new level
		start(p, true);
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getTarget() instanceof Player owner) || !(event.getEntity() instanceof ServerPlayer to) || !on(owner))
			return;
		resend(to, owner);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// Death clears the NBT flag, so the wings do not regrow afterwards.
		if (event.getEntity() instanceof ServerPlayer p)
			off(p, true);
	}

	@SubscribeEvent
	public static void onFall(LivingFallEvent event) {
		if (event.getEntity() instanceof ServerPlayer p && on(p))
			event.setCanceled(true);
	}
}
