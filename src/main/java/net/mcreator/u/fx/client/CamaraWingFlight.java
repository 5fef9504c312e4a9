/*
 * Runs wing flight on the client for the local player and draws every flying player's pose. Each
 * tick onTickPre reads the jump, shift and sprint key edges and decides whether to board, flap,
 * wall-kick, tuck, glide or power-dash. It then runs physics and writes vel into the player's
 * motion. onTickPost compares that against where the player actually moved, to handle walls,
 * ceilings and landings. Flight events go through send, which forwards them and applies them to
 * the registry at once; remote applies relayed ones. onClientTick springs each registry entry, and
 * applyTilt, attachTilt and pose read it with partial-tick lerps.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Quaternionf;

/**
 * Client-side wing flight: the local player's physics, every player's
 * replicated flight visuals, and the stamina HUD.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraWingFlight {
	// Codes of the flight visual events sent over the wire.
	public static final int E_FLY = 0;
	/**
	 * For E_FLAP the held flag carries whether the beat was perfect; for E_LAND it carries whether
	 * the landing was hard.
	 */
	public static final int E_FLAP = 1;
	public static final int E_TUCK = 2;
	public static final int E_POWER = 3;
	public static final int E_LAND = 4;
	public static final int E_KICK = 5;

	private CamaraWingFlight() {
	}

	/**
	 * Subtracted from vel.y per tick; a tuck uses 1.2 times this, hover braking 0.2 times, and
	 * gliding scales it down with lift.
	 */
	private static final double G = 0.070;
	/**
	 * physics rescales the whole velocity vector to this length, so direction is kept when
	 * capping.
	 */
	private static final double MAX_SPEED = 2.6;
	/**
	 * Horizontal target speed at full movement input while hovering.
	 */
	private static final double HOVER_SPEED = 0.24;
	/**
	 * Horizontal speed that splits braking from hovering in physics; it also marks the visual
	 * hover flag and decides glide when re-boarding after a hook.
	 */
	private static final double HOVER_MAX = 0.42;
	/**
	 * Full stamina; the HUD splits it into five segments of 20.
	 */
	private static final float STAMINA = 100.0F;
	private static final float FLAP_COST = 13.0F;
	private static final float POWER_COST = 28.0F;
	/**
	 * Per hovering tick, so a full bar lasts 1000 hover ticks with no other costs or regen.
	 */
	private static final float HOVER_DRAIN = 0.10F;
	/**
	 * Ticks between hover beats; while braking above HOVER_MAX the beat comes every 7 ticks.
	 */
	private static final int HOVER_BEAT = 11;
	/**
	 * Ticks the jump key must stay down after its press before gliding starts.
	 */
	private static final int GLIDE_HOLD = 4;

	// ---- Replicated presentation: the third-person look of every flying player
	// on this screen. The local player feeds it from its own sends; remote
	// players from the relayed flight events. ----

	/**
	 * Damped motion of one player as seen on THIS screen. Written by the flight
	 * events and {@link #tickVisual}; read by the tilt and the pose.
	 */
	public static final class V {
		/**
		 * Set from E_FLY and E_LAND events, and forced true for the local player by onClientTick
		 * while the local rider flies.
		 */
		boolean flying;
		boolean tuck;
		boolean hover;
		/**
		 * Game times of the last events; -100 keeps pulse and landPose at zero until a real event
		 * arrives.
		 */
		long flapAt = -100, powerAt = -100, landAt = -100, kickAt = -100;
		boolean perfect;
		boolean hardLand;
		Vec3 prev;
		Vec3 vel = Vec3.ZERO;
		/**
		 * Each triple is a sprung value, its value on the previous tick (for partial-tick lerp)
		 * and its spring velocity.
		 */
		float w, wO, wv;
		float pitch, pitchO, pv;
		float bank, bankO, bv;
		float spin, spinO, sv;
		float glide, glideO, gv;
		float tuckW, tuckWO, tv;
		/**
		 * Only the local player's roll is driven, from diveRoll.
		 */
		float roll, rollO;
		float prevHeading;
		boolean headingInit;
	}

	/**
	 * Keyed by entity id; entries appear on the first event for a player and are pruned in
	 * onClientTick.
	 */
	private static final java.util.Map<Integer, V> VIS = new java.util.HashMap<>();

	// ---- The local rider (physics) ----
	private static boolean flying, tuck, jumpWas, sprintWas, gliding;

	/**
	 * Returns null for players with no flight state on this screen.
	 */
	public static V vis(int id) {
		return VIS.get(id);
	}

	/** Applies a flight event relayed for another player. */
	static void remote(int owner, int code, boolean held) {
		// Events about the local player are skipped, because send already applied them.
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		if (mc.player != null && mc.player.getId() == owner)
			return;
		if (mc.level == null)
			return;
		event(VIS.computeIfAbsent(owner, k -> new V()), code, held, mc.level.getGameTime());
	}

	/**
	 * A code outside the six known ones is ignored; landing also clears flying and tuck.
	 */
	private static void event(V v, int code, boolean held, long now) {
		switch (code) {
			case E_FLY -> v.flying = held;
			case E_FLAP -> {
				v.flapAt = now;
				v.perfect = held;
			}
			case E_TUCK -> v.tuck = held;
			case E_POWER -> v.powerAt = now;
			case E_LAND -> {
				v.flying = false;
				v.landAt = now;
				v.hardLand = held;
				v.tuck = false;
			}
			case E_KICK -> v.kickAt = now;
			default -> {
			}
		}
	}

	static boolean hasWings(Player p) {
		// Wings count once the vein weight at partial tick 0 passes half.
		return CamaraClient.veins(p.getId(), 0.0F) > 0.5F;
	}

	/** Any player's wing weight on this screen, partial-tick lerped. */
	public static float weight(Player p, float pt) {
		V v = VIS.get(p.getId());
		// Blends the previous and current tick's weight so the render does not step at tick rate.
		return v == null ? 0.0F : Mth.lerp(pt, v.wO, v.w);
	}

	/** Any player's airborne flight state, from the same registry the tilt reads. */
	public static boolean flying(Player p) {
		V v = VIS.get(p.getId());
		return v != null && v.flying;
	}

	/**
	 * The local rider's own velocity, in blocks per tick; while flying it is written into the
	 * player's motion every tick.
	 */
	private static Vec3 vel = Vec3.ZERO;
	/**
	 * The player's motion at the end of the last post tick; if the next pre tick finds it changed,
	 * something else pushed the player. Null skips that check.
	 */
	private static Vec3 expected = null;
	/**
	 * Position right after the flight motion was set, so onTickPost can measure how far the player
	 * really moved.
	 */
	private static Vec3 before = null;
	private static float stamina = STAMINA;
	/**
	 * Eased 30% per client tick toward stamina so the HUD bar slides rather than jumps.
	 */
	private static float staminaShown = STAMINA;
	/**
	 * HUD alpha: fades in by 0.15 and out by 0.06 per client tick.
	 */
	private static float hudA;
	private static float fov = 1.0F;
	private static float diveRoll;
	/**
	 * Game-tick timestamps; -100 reads as long ago.
	 */
	private static long lastFlap = -100, lastPower = -100, wallAt = -100, jumpDownAt = -100, lastBeat = -100,
			jumpHeldAt = -100;
	/**
	 * Unit horizontal vector pointing away from the last wall struck, used by the wall kick.
	 */
	private static Vec3 wallN = Vec3.ZERO;
	/**
	 * Countdown in ticks: 14 after leaving a fast dive, 8 after a power dash; while positive it
	 * keeps the glide regime and stronger steering.
	 */
	private static int swoop;
	/**
	 * True while a hook swing is underway; onInput and onTickPost both stand down while it is set.
	 */
	public static boolean suspended;

	public static boolean localFlying() {
		return flying;
	}

	/** Adds an external push to the local flight velocity. */
	public static void impulse(Vec3 d) {
		// Outside flight vel is replaced when boarding, so only pushes made while flying carry
		// through.
		vel = vel.add(d);
	}

	/** Sends a flight event to the server and applies it locally at once. */
	private static void send(int code, boolean held) {
		// Flight codes travel offset by 100, so E_KICK goes out as 105.
		net.mcreator.u.fx.SkillHoldMessage.send((byte) (100 + code), held);
		net.minecraft.client.player.LocalPlayer p = net.minecraft.client.Minecraft.getInstance().player;
		// Applying locally right away lets the local player's own visuals react without waiting
		// for a round trip.
		if (p != null)
			event(VIS.computeIfAbsent(p.getId(), k -> new V()), code, held, p.level().getGameTime());
	}

	/**
	 * Does nothing when not flying. A landing sends E_LAND with the hard flag; any other stop
	 * sends E_FLY false and plays no effects.
	 */
	private static void stop(net.minecraft.client.player.LocalPlayer p, boolean landed, boolean hard) {
		if (!flying)
			return;
		flying = false;
		tuck = false;
		gliding = false;
		send(landed ? E_LAND : E_FLY, landed && hard);
		if (!landed)
			return;
		net.minecraft.client.multiplayer.ClientLevel l = (net.minecraft.client.multiplayer.ClientLevel) p.level();
		if (hard) {
			l.playLocalSound(p.getX(), p.getY(), p.getZ(), net.minecraft.sounds.SoundEvents.WARDEN_ATTACK_IMPACT,
					net.minecraft.sounds.SoundSource.PLAYERS, 1.1F, 0.8F, false);
			CamaraClient.hitBurstAt(l, p.position(), new Vec3(0, -1, 0), 2.2F);
		} else {
			// A soft landing puffs six ash particles within 0.6 block of the feet.
			for (int i = 0; i < 6; i++)
				CamaraClient.ashAt(l,
						p.position().add((Math.random() - 0.5) * 1.2, 0.1, (Math.random() - 0.5) * 1.2), 0.05);
		}
	}

	/** Stamina is a heartbeat: cadence sets the next pulse's power; fuel caps it. */
	private static void flap(net.minecraft.client.player.LocalPlayer p) {
		// Rhythm from ticks since the last beat: under 5 gives 0.35, 5 to 7 gives 0.7, 8 to 14
		// gives 1.15, slower gives 1.0.
		long now = p.level().getGameTime();
		long since = now - lastFlap;
		float rhythm = since < 5 ? 0.35F
				: since < 8 ? 0.7F
						: since <= 14 /*~0.7s*/ ? 1.15F : 1.0F;
		// k is the share of one flap's cost still in the tank. With 6.5 stamina k is 0.5: the flap
		// costs 6.5 and power is rhythm times 0.575. With 0 stamina the flap still yields 0.15 of
		// rhythm.
		float k = Mth.clamp(stamina / FLAP_COST, 0.0F, 1.0F);
		stamina = Math.max(0.0F, stamina - FLAP_COST * Math.max(0.3F, k));
		float power = rhythm * (0.15F + 0.85F * k);
		// A perfect beat needs the 8-to-14-tick rhythm and at least a full flap cost of stamina.
		boolean perfect = rhythm > 1.1F && k >= 1.0F;
		lastFlap = now;
		lastBeat = now;
		Vec3 look = p.getLookAngle();
		double hl = Math.sqrt(look.x * look.x + look.z * look.z);
		// A fall is cut to 30% first, so a flap can arrest a dive instead of merely slowing it.
		if (vel.y < 0)
			vel = new Vec3(vel.x, vel.y * 0.3, vel.z);
		// For a perfect beat, power 1.15 gives 0.46 up and 0.092 forward, or 0.23 forward while
		// gliding.
		double up = 0.40 * power;
		double fwd = (gliding ? 0.20 : 0.08) * power;
		// Forward uses only the horizontal look direction; looking straight up or down gives no
		// forward push.
		Vec3 push = new Vec3(hl > 0.001 ? look.x / hl * fwd : 0, up, hl > 0.001 ? look.z / hl * fwd : 0);
		if (look.y > 0.2)
			push = push.add(look.scale(0.10 * power * look.y));
		vel = vel.add(push);
		send(E_FLAP, perfect);
		if (perfect)
			for (int i = 0; i < 5; i++)
				CamaraClient.emberAt((net.minecraft.client.multiplayer.ClientLevel) p.level(),
						p.position().add(0, 1.4, 0).add(look.scale(-0.4)), 0.08);
	}

	/** Keeps vanilla sneaking off while flying, hooked, or airborne with wings: shift means tuck here. */
	@SubscribeEvent
	public static void onInput(MovementInputUpdateEvent e) {
		// Only the local player's input is touched. onTickPre reads the shift key mapping
		// directly, so the tuck still sees shift after this clears the movement input.
		if (e.getEntity() == Minecraft.getInstance().player
				&& (flying || suspended || CamaraClient.hookActive()
						|| hasWings(e.getEntity()) && !e.getEntity().onGround()))
			e.getInput().shiftKeyDown = false;
	}

	/**
	 * Runs before vanilla movement so the velocity set here is what the player moves by this tick.
	 */
	@SubscribeEvent
	public static void onTickPre(PlayerTickEvent.Pre e) {
		if (e.getEntity() instanceof net.minecraft.client.player.LocalPlayer p
				&& p == net.minecraft.client.Minecraft.getInstance().player) {
			Minecraft mc = Minecraft.getInstance();
			long now = p.level().getGameTime();
			// Keys are ignored while any screen is open.
			boolean jump = mc.options.keyJump.isDown() && mc.screen == null;
			boolean shift = mc.options.keyShift.isDown() && mc.screen == null;
			boolean sprint = mc.options.keySprint.isDown() && mc.screen == null;
			boolean jumpPress = jump && !jumpWas; // edges, not holds: one flap per key press
			boolean sprintPress = sprint && !sprintWas;
			if (jumpPress)
				jumpDownAt = now;
			if (jump)
				jumpHeldAt = now;
			jumpWas = jump;
			sprintWas = sprint;

			// Spectators and players using ability flight never take wing flight.
			boolean wings = hasWings(p) && !p.isSpectator() && !p.getAbilities().flying;
			int hk = CamaraClient.hookTick(p, jumpPress, jump);
			// While the hook reports 1, flight is dropped and the rest of the tick is skipped.
			if (hk == 1) { // mid-hook: flight pauses
				suspended = true;
				if (flying) {
					flying = false;
					tuck = false;
					gliding = false;
					send(E_FLY, false);
				}
				return;
			}
			// First tick after the hook: a result of 2 in the air carries the swing's motion into
			// flight.
			if (suspended) {
				suspended = false;
				if (hk == 2 && wings && !p.onGround()) { // swing ended mid-air: re-board with its momentum
					vel = p.getDeltaMovement();
					if (!flying) {
						flying = true;
						send(E_FLY, true);
					}
					gliding = vel.horizontalDistance() > HOVER_MAX;
					lastFlap = now;
					// The return skips physics this tick; expected is cleared so the hook's motion
					// is not read as an outside push next tick.
					before = p.position();
					expected = null;
					return;
				}
			}
			// Water, lava, climbables and riding all count as not airborne.
			boolean air = !p.onGround() && !p.isInWater() && !p.isInLava() && !p.onClimbable() && !p.isPassenger();
			if (!flying)
				stamina = Math.min(STAMINA, stamina + (p.onGround() ? 2.5F : 0.6F));
			if (wings && air) {
				// Something else changed our motion: take it as our momentum.
				if (flying && expected != null && p.getDeltaMovement().distanceToSqr(expected) > 0.0025)
					vel = p.getDeltaMovement();
				if (!flying) {
					if (!jumpPress)
						return; // ground physics untouched, free move
					flying = true;
					tuck = false;
					gliding = false;
					vel = p.getDeltaMovement();
					send(E_FLY, true);
					flap(p); // boarding IS a flap
				} else if (jumpPress) {
					// Within 6 ticks of a wall hit recorded in onTickPost, a jump kicks off the
					// wall instead of flapping.
					if (now - wallAt <= 6) { // wall kick: a just-struck face can be flapped off
						// Replaces the velocity outright: 0.62 away from the wall plus 0.55 up.
						vel = wallN.scale(0.62).add(0, 0.55, 0);
						stamina = Math.max(0, stamina - 8);
						wallAt = -100;
						lastFlap = now; // the kick counts as a beat for the flap rhythm
						send(E_KICK, true);
						((net.minecraft.client.multiplayer.ClientLevel) p.level()).playLocalSound(p.getX(), p.getY(),
								p.getZ(), net.minecraft.sounds.SoundEvents.MANGROVE_ROOTS_BREAK,
								net.minecraft.sounds.SoundSource.PLAYERS, 0.9F, 1.3F, false);
					} else
						flap(p);
				}
				if (shift != tuck) { // leaving a fast dive starts a swoop
					tuck = shift;
					send(E_TUCK, tuck);
					if (!tuck && vel.length() > 0.9) {
						swoop = 14;
						((net.minecraft.client.multiplayer.ClientLevel) p.level()).playLocalSound(p.getX(), p.getY(),
								p.getZ(), net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
								net.minecraft.sounds.SoundSource.PLAYERS, 0.9F, 0.8F, false);
					}
				}
				// Gliding starts once jump has been held 4 ticks and survives up to 6 ticks after
				// jump is released.
				boolean glideWant = jump && now - jumpDownAt >= GLIDE_HOLD || (gliding && now - jumpHeldAt <= 6);
				if (glideWant && !gliding && !tuck) {
					gliding = true;
					Vec3 look = p.getLookAngle();
					double hl = Math.sqrt(look.x * look.x + look.z * look.z);
					// Entering a glide slower than 0.45 horizontally adds 0.5 along the look and
					// 0.1 up.
					if (vel.horizontalDistance() < 0.45 && hl > 0.001)
						vel = vel.add(look.x / hl * 0.5, 0.1, look.z / hl * 0.5);
				} else if (!glideWant && gliding)
					gliding = false;
				// A power dash needs a fresh sprint press, no tuck, 24 ticks since the last dash
				// and at least 6 stamina.
				if (sprintPress && !tuck && now - lastPower >= 24 && stamina >= 6) {
					// With 14 stamina k is about 0.5: the dash adds about 0.55 along the look,
					// sets a floor near 0.77 and empties the bar.
					float k = Mth.clamp(stamina / POWER_COST, 0.0F, 1.0F);
					stamina = Math.max(0, stamina - POWER_COST);
					Vec3 look = p.getLookAngle();
					vel = vel.add(look.scale(0.85 * (0.3 + 0.7 * k)));
					double s = vel.length();
					double min = 1.2 * (0.3 + 0.7 * k);
					// Below the floor the velocity is replaced by the look direction, dropping any
					// other direction of travel.
					if (s < min)
						vel = look.scale(min);
					lastPower = now;
					// Counting the dash as a beat means a flap right after it gets the weak 0.35
					// rhythm.
					lastFlap = now;
					swoop = 8;
					send(E_POWER, true);
					((net.minecraft.client.multiplayer.ClientLevel) p.level()).playLocalSound(p.getX(), p.getY(),
							p.getZ(), net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP,
							net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 0.65F, false);
				}
				physics(p, now);
				before = p.position();
				// fallDistance is reset every flying tick so landing does not deal fall damage for
				// the height flown.
				p.setDeltaMovement(vel);
				p.fallDistance = 0;
				return;
			}
			// Losing the air or the wings ends flight; this path only ever records a soft landing,
			// and hard landings come from onTickPost.
			if (flying)
				stop(p, p.onGround(), false);
			return;
		}
	}

	/**
	 * Three regimes: a tuck dives along the look, no glide and no swoop brakes to a hover,
	 * anything else glides with lift. Every regime is then capped at MAX_SPEED.
	 */
	private static void physics(net.minecraft.client.player.LocalPlayer p, long now) {
		Vec3 look = p.getLookAngle();
		double s = vel.length();
		double hs = vel.horizontalDistance();
		float strafe = p.input.leftImpulse;
		float fwdIn = p.input.forwardImpulse;
		if (tuck) {
			vel = vel.add(0, -G * 1.2, 0);
			double sp = vel.length();
			// Steers 6% per tick toward the look direction while keeping the current speed.
			vel = vel.add(look.scale(sp).subtract(vel).scale(0.06));
			vel = vel.scale(0.996);
			stamina = Math.min(STAMINA, stamina + 0.4F);
			diveRoll += -strafe * 16.0F; // strafing in a dive rolls the body
		} else if (!gliding && swoop <= 0) {
			// No glide or swoop: brake toward a hover and keep a wing beat.
			if (hs > HOVER_MAX) {
				// Braking keeps 93% of horizontal speed per tick and pulls vertical speed 12%
				// toward zero.
				vel = new Vec3(vel.x * 0.93, vel.y + (0 - vel.y) * 0.12 - G * 0.2, vel.z * 0.93);
				if (now - lastBeat >= HOVER_BEAT - 4) { // still moving: beats come faster
					lastBeat = now;
					send(E_FLAP, false);
				}
			} else {
				float yaw = p.getYRot() * (float) (Math.PI / 180);
				// Turns yaw-relative input into world X and Z; full forward gives 0.24 blocks per
				// tick.
				double tx = (-Mth.sin(yaw) * fwdIn + Mth.cos(yaw) * strafe) * HOVER_SPEED;
				double tz = (Mth.cos(yaw) * fwdIn + Mth.sin(yaw) * strafe) * HOVER_SPEED;
				// A 0.012 sine bob whose period matches the 11-tick hover beat.
				double bob = 0.012 * Mth.sin(((now - lastBeat) / (float) HOVER_BEAT) * 6.2831855F);
				// With no stamina left the hover target sinks at 0.12 per tick.
				double ty = stamina > 0 ? bob : -0.12;
				vel = new Vec3(vel.x + (tx - vel.x) * 0.14, vel.y + (ty - vel.y) * 0.16,
						vel.z + (tz - vel.z) * 0.14);
				stamina = Math.max(0, stamina - HOVER_DRAIN);
				if (now - lastBeat >= HOVER_BEAT && stamina > 0) { // the slow heartbeat
					lastBeat = now;
					send(E_FLAP, false);
				}
			}
		} else {
			float pitchRad = p.getXRot() * (float) (Math.PI / 180);
			double hl = Math.sqrt(look.x * look.x + look.z * look.z);
			// Lift ramps from 0 at speed 0.10 to 1 at 0.55, then scales by cos squared of pitch.
			// Level at full lift leaves 0.18 of G, about 0.0126 per tick.
			double lift = Mth.clamp((s - 0.10) / 0.45, 0.0, 1.0);
			double c = Math.cos(pitchRad);
			c = c * c * lift;
			vel = vel.add(0, G * (-1.0 + c * 0.82), 0);
			if (vel.y < 0 && hl > 0) {
				// Part of the fall turns into forward and upward speed, more at flat pitch.
				double d = (-vel.y) * 0.12 * c;
				vel = vel.add(look.x * d / hl, d, look.z * d / hl);
			}
			// Negative pitch means looking up; horizontal speed is traded for climb. At speed 1
			// and 30 degrees up, 0.0225 is taken from horizontal speed and 0.072 added up.
			if (pitchRad < 0 && hl > 0) {
				double d = hs * (-Mth.sin(pitchRad)) * 0.045;
				vel = vel.add(-look.x * d / hl, d * 3.2, -look.z * d / hl);
			}
			if (hl > 0) {
				// Steering toward the look heading takes 14% per tick, rising to 32% just after a
				// swoop starts.
				double k = 0.14 + (swoop > 0 ? 0.18 * swoop / 14.0 : 0);
				vel = vel.add((look.x / hl * hs - vel.x) * k, 0, (look.z / hl * hs - vel.z) * k);
				if (swoop > 0 && pitchRad < 0)
					vel = vel.add(0, hs * 0.05 * swoop / 14.0, 0);
			}
			vel = new Vec3(vel.x * 0.986, vel.y * 0.98, vel.z * 0.986);
			if (strafe != 0 && hl > 0)
				vel = vel.add(look.z / hl * strafe * 0.014, 0, -look.x / hl * strafe * 0.014);
			// Gliding faster than 0.5 with no beat for 10 ticks slowly refills stamina.
			if (s > 0.5 && now - lastFlap > 10)
				stamina = Math.min(STAMINA, stamina + 0.3F);
		}
		if (!tuck)
			diveRoll *= 0.0F; // the dive roll ends with the tuck
		if (swoop > 0)
			swoop--;
		double sp = vel.length();
		if (sp > MAX_SPEED)
			vel = vel.scale(MAX_SPEED / sp);
	}

	@SubscribeEvent
	public static void onTickPost(PlayerTickEvent.Post e) {
		if (e.getEntity() instanceof net.minecraft.client.player.LocalPlayer p
				&& p == net.minecraft.client.Minecraft.getInstance().player) {
			// Cleared first so the early returns never leave a stale expectation.
			expected = null;
			if (!flying || suspended || before == null)
				return;
			Vec3 d = p.position().subtract(before);
			// On a horizontal hit the wall normal is taken as opposite to the intended horizontal
			// velocity, and horizontal velocity becomes the distance actually moved.
			if (p.horizontalCollision) {
				Vec3 h = new Vec3(vel.x, 0, vel.z);
				if (h.lengthSqr() > 1.0E-4) {
					wallN = h.normalize().scale(-1);
					wallAt = p.level().getGameTime();
				}
				vel = new Vec3(d.x, vel.y, d.z);
			}
			if (p.verticalCollision) {
				if (vel.y < 0 && p.onGround()) {
					// Hard if falling faster than 0.85, or faster than 0.4 while moving over 1.3
					// in total.
					boolean hard = vel.y < -0.85 || (vel.length() > 1.3 && vel.y < -0.4);
					stop(p, true, hard);
					return;
				}
				// A ceiling or other vertical stop keeps vertical velocity no higher than zero.
				vel = new Vec3(vel.x, Math.min(0, d.y), vel.z);
			}
			expected = p.getDeltaMovement();
			return;
		}
	}

	/** Widens the FOV with flight speed, a little more in a tuck. */
	@SubscribeEvent
	public static void onFov(ComputeFovModifierEvent e) {
		if (e.getPlayer() != Minecraft.getInstance().player)
			return;
		// At speed 1.5 the target is 1.10; it tops out at 1.16 from speed 2.1, plus 0.04 in a
		// tuck.
		float target = flying ? 1.0F + Mth.clamp((float) (vel.length() - 0.5) * 0.10F, 0.0F, 0.16F)
				+ (tuck ? 0.04F : 0.0F) : 1.0F;
		// Eased 12% per call, so the widening fades in and out.
		fov += (target - fov) * 0.12F;
		if (Math.abs(fov - 1.0F) > 0.001F)
			e.setNewFovModifier(e.getNewFovModifier() * fov);
	}

	// ---- Everyone's fly visuals, once per client tick on every screen (read-only;
	// the physics above stays the local player's, because it is input-shaped) ----

	@SubscribeEvent
	public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		net.minecraft.client.multiplayer.ClientLevel l = mc.level;
		if (l == null) {
			// With no level, all flight visuals are dropped.
			VIS.clear();
			return;
		}
		// Visuals and HUD fades all hold while the effect clock is frozen.
		if (FxClock.frozen())
			return; // visuals hold while the effect clock is frozen
		if (mc.player != null && flying)
			VIS.computeIfAbsent(mc.player.getId(), k -> new V()).flying = true;
		// An entry goes when its entity is gone or not a player. It also goes once settled: not
		// flying, weight near zero, landed over 40 ticks ago and wingless.
		VIS.entrySet().removeIf(en -> {
			V v = en.getValue();
			net.minecraft.world.entity.Entity ent = l.getEntity(en.getKey());
			if (!(ent instanceof Player p) || ent.isRemoved())
				return true;
			tickVisual(p, v, l.getGameTime(), mc.player == p);
			return !v.flying && v.w < 0.001F && l.getGameTime() - v.landAt > 40 && !hasWings(p);
		});
		staminaShown += (stamina - staminaShown) * 0.3F;
		// The bar shows while flying or while stamina is not yet within 0.5 of full.
		boolean show = flying || stamina < STAMINA - 0.5F;
		hudA = Mth.clamp(hudA + (show ? 0.15F : -0.06F), 0.0F, 1.0F);
	}

	private static void tickVisual(Player p, V v, long now, boolean local) {
		Vec3 pos = p.position();
		// The first tick sees no movement, so the spawn position does not jolt the damped
		// velocity.
		if (v.prev == null)
			v.prev = pos;
		Vec3 d = pos.subtract(v.prev);
		v.prev = pos;
		v.vel = v.vel.lerp(d, 0.45); // a damped velocity from position deltas

		// Previous values are saved before springing so the renderers can lerp between ticks.
		v.wO = v.w;
		v.pitchO = v.pitch;
		v.bankO = v.bank;
		v.spinO = v.spin;
		v.glideO = v.glide;
		v.tuckWO = v.tuckW;
		v.rollO = v.roll;

		// One tick is 0.05 seconds at 20 ticks per second.
		final float dt = 0.05F;
		double s = v.vel.length();
		v.hover = v.flying && !v.tuck && v.vel.horizontalDistance() < HOVER_MAX;

		float[] r = spring(v.w, v.wv, v.flying ? 1.0F : 0.0F, 9F, dt);
		v.w = r[0];
		v.wv = r[1];

		// Glide weight ramps from speed 0.25 to 0.65, and falls to zero once flying stops.
		float glideT = v.flying ? (float) Mth.clamp((s - 0.25) / 0.40, 0, 1) : 0.0F;
		r = spring(v.glide, v.gv, glideT, 5F, dt);
		v.glide = r[0];
		v.gv = r[1];
		r = spring(v.tuckW, v.tv, v.flying && v.tuck ? 1.0F : 0.0F, 9F, dt);
		v.tuckW = r[0];
		v.tv = r[1];

		// Positive when descending: straight down gives 90, level gives 0.
		float down = s > 0.05 ? (float) Math.toDegrees(Math.asin(Mth.clamp(-v.vel.y / s, -1, 1))) : 0.0F;
		// Level flight pitches the body 80 degrees; a straight dive gives 152.
		float glidePitch = Mth.clamp(80.0F + down * 0.8F, 30.0F, 170.0F);
		float tuckPitch = Mth.clamp(90.0F + down, 60.0F, 178.0F);
		// The flap is a short pitch pulse after the event.
		float flapPulse = pulse(now - v.flapAt, 0);
		// Hover pitch is 15 degrees, blended toward glide then tuck pitch. A flap lifts it up to 9
		// degrees outside a tuck, and a dash adds up to 8.
		float target = Mth.lerp(v.glide, 15.0F, glidePitch);
		target = Mth.lerp(v.tuckW, target, tuckPitch) - flapPulse * 9.0F * (1 - v.tuckW);
		target += pulse(now - v.powerAt, 0) * 8.0F;
		r = spring(v.pitch, v.pv, target, 6.5F, dt);
		v.pitch = r[0];
		v.pv = r[1];

		// Below 0.08 speed the heading falls back to body yaw so a near-still player does not spin
		// on noise.
		float heading = s > 0.08 ? (float) Math.toDegrees(Math.atan2(-v.vel.x, v.vel.z)) : p.yBodyRot;
		if (!v.headingInit) {
			v.prevHeading = heading;
			v.headingInit = true;
		}
		// Wrapping keeps a turn across the 180-degree seam from reading as a 360-degree jump.
		float rate = Mth.wrapDegrees(heading - v.prevHeading);
		v.prevHeading = heading;
		// bank follows the turn rate, scaled by the glide
		float bankT = Mth.clamp(rate * 3.2F, -60.0F, 60.0F) * v.glide;
		r = spring(v.bank, v.bv, bankT, 5.5F, dt);
		v.bank = r[0];
		v.bv = r[1];
		// Spin turns the body from its yaw toward the direction of travel while gliding.
		float spinT = v.glide > 0.05F ? Mth.wrapDegrees(heading - p.yBodyRot) * v.glide : 0.0F;
		r = spring(v.spin, v.sv, spinT, 10F, dt);
		v.spin = r[0];
		v.sv = r[1];

		if (local) {
			// During a dive the roll closes half the gap to diveRoll each tick, and diveRoll
			// follows it back.
			if (diveRoll != 0) {
				v.roll += (diveRoll - v.roll) * 0.5F;
				diveRoll = v.roll;
			} else {
				// Otherwise the roll settles to the nearest full turn, then both values snap to
				// zero so the lerp does not sweep back.
				float near = Math.round(v.roll / 360f) * 360f;
				v.roll += (near - v.roll) * 0.2F;
				if (Math.abs(v.roll - near) < 0.5F)
					v.roll = v.rollO = 0.0F;
			}
		}
	}

	/** Impulse at its event: a 3-tick build, then a 9-tick settle. */
	static float pulse(float age, float pt) {
		// Ages 0, 1.5, 3, 7.5 and 12 give 0, 0.5, 1, 0.5 and 0.
		float t = age + pt;
		if (t < 0 || t > 12)
			return 0;
		return t < 3 ? t / 3.0F : 1.0F - (t - 3) / 9.0F;
	}

	/** A critically damped spring step (implicit, unconditionally stable). */
	static float[] spring(float x, float v, float target, float w, float dt) {
		// det is 1 over (1 + dt·w) squared. With w 9 and dt 0.05, from rest at 0 toward 1 it steps
		// to x about 0.096 and v about 1.93; returns the new value and velocity.
		float f = 1.0F + 2.0F * dt * w, oo = w * w, hoo = dt * oo, hhoo = dt * hoo;
		float det = 1.0F / (f + hhoo);
		return new float[]{(f * x + dt * v + hhoo * target) * det, (v + hoo * (target - x)) * det};
	}

	/** Tilts the body render by the flight pose, after the drop and the landing crouch. */
	public static void applyTilt(Player p, PoseStack ps, float pt) {
		V v = VIS.get(p.getId());
		// The drop applies even to players with no flight state.
		float drop = CamaraClient.drop(p, pt);
		if (drop > 0)
			ps.translate(0, -drop, 0);
		if (v == null)
			return;
		// landing crouch
		float land = landPose(v, p.level().getGameTime(), pt);
		// The landing crouch lowers the body by up to 0.3 block.
		if (land > 0)
			ps.translate(0, -0.3F * land, 0);
		float w = Mth.lerp(pt, v.wO, v.w);
		if (w <= 0.001F)
			return;
		float spin = Mth.lerp(pt, v.spinO, v.spin) * w;
		float pitch = Mth.lerp(pt, v.pitchO, v.pitch) * w;
		float bank = Mth.lerp(pt, v.bankO, v.bank) * w;
		float roll = Mth.lerp(pt, v.rollO, v.roll) * w;
		// Rotations pivot on the body's mid-height and are applied as spin, pitch, then bank plus
		// roll, each scaled by wing weight.
		float cy = p.getBbHeight() * 0.5F;
		ps.translate(0, cy, 0);
		ps.mulPose(Axis.YP.rotationDegrees(spin));
		ps.mulPose(Axis.XP.rotationDegrees(-pitch));
		ps.mulPose(Axis.YP.rotationDegrees(bank + roll));
		ps.translate(0, -cy, 0);
	}

	/** The flight tilt as one quaternion, for things attached to the body. */
	static Quaternionf attachTilt(Player p, float pt) {
		V v = VIS.get(p.getId());
		if (v == null)
			return null;
		float w = Mth.lerp(pt, v.wO, v.w);
		// Returns null whenever applyTilt would rotate nothing, so callers skip the attachment
		// tilt.
		if (w <= 0.001F)
			return null;
		float spin = Mth.lerp(pt, v.spinO, v.spin) * w;
		float pitch = Mth.lerp(pt, v.pitchO, v.pitch) * w;
		float bank = (Mth.lerp(pt, v.bankO, v.bank) + Mth.lerp(pt, v.rollO, v.roll)) * w;
		return new Quaternionf().rotateY((float) Math.toRadians(spin)).rotateX((float) Math.toRadians(pitch))
				.rotateY((float) Math.toRadians(bank));
	}

	static void pose(HumanoidModel<?> m, Player p, float pt) {
		V v = VIS.get(p.getId());
		if (v == null)
			return;
		long now = p.level().getGameTime();
		float land = landPose(v, now, pt);
		float w = Mth.lerp(pt, v.wO, v.w);
		// The landing pose takes over only once wing weight is below half, so it does not fight
		// the flight pose.
		if (land > 0 && w < 0.5F) {
			HeroRig.on(m, land);
			if (v.hardLand) { // lunge: weight forward, rear leg back and low, arms out for balance
				set(m.rightLeg, land, 0.15F, 0, 0.05F);
				HeroRig.knee(m, 2, land, 1.4F);
				set(m.leftLeg, land, -1.15F, 0, -0.10F);
				HeroRig.knee(m, 3, land, 1.3F);
				set(m.rightArm, land, -0.25F, 0, 0.25F);
				HeroRig.elbow(m, 0, land, 0.2F);
				set(m.leftArm, land, 0.6F, 0, -0.5F);
				HeroRig.elbow(m, 1, land, 0.5F);
				HeroRig.hipLean(m, 0.45F * land);
			} else { // soft: squat on the landing legs
				HeroRig.knees(m, land, 0.9F, 0.9F);
				set(m.rightLeg, land, -0.45F, 0, 0.05F);
				set(m.leftLeg, land, -0.45F, 0, -0.05F);
				HeroRig.hipLean(m, 0.25F * land);
			}
			return;
		}
		if (w <= 0.001F)
			return;
		HeroRig.on(m, w);
		// level the spine and the head height as the wing weight rises
		m.body.xRot = Mth.lerp(w, m.body.xRot, 0.0F);
		m.body.y = Mth.lerp(w, m.body.y, 0.0F);
		m.head.y = Mth.lerp(w, m.head.y, 0.0F);
		// arms sit at shoulder height
		m.rightArm.y = Mth.lerp(w, m.rightArm.y, 2.0F);
		m.leftArm.y = Mth.lerp(w, m.leftArm.y, 2.0F);
		// reset the leg roots
		HeroRig.root(m, 2, w);
		HeroRig.root(m, 3, w);
		float gl = Mth.lerp(pt, v.glideO, v.glide);
		float tk = Mth.lerp(pt, v.tuckWO, v.tuckW);
		// Hover counts only what is neither glide nor tuck.
		float hv = (1 - gl) * (1 - tk); // hover weight
		float fl = pulse(now - v.flapAt, pt);
		float pw = pulse(now - v.powerAt, pt);
		float kick = pulse(now - v.kickAt, pt);
		// A slow phase of 0.12 radians per tick drives the leg sway.
		float t = (now + pt) * 0.12F;
		// arms: swing with the flap pulse
		float rx = -0.15F + 0.25F * fl;
		float lx = -0.15F + 0.25F * fl;
		float rz = 0.35F - 0.15F * fl;
		float lz = -0.35F + 0.15F * fl;
		// legs: slow sway, drawn up on each flap
		float rlx = 0.10F + 0.08F * Mth.sin(t) - 0.35F * fl;
		float llx = -0.05F + 0.08F * Mth.sin(t + 1.7F) - 0.20F * fl;
		float rk = 0.45F + 0.5F * fl;
		float lk = 0.70F + 0.35F * fl;
		// Blend order matters: glide overrides the hover pose, tuck overrides both, then the dash
		// flare and the kick are laid on top.
		rx = Mth.lerp(gl, rx, 0.25F);
		lx = Mth.lerp(gl, lx, 0.25F);
		rz = Mth.lerp(gl, rz, 0.28F);
		lz = Mth.lerp(gl, lz, -0.28F);
		rlx = Mth.lerp(gl, rlx, 0.05F + 0.04F * Mth.sin(t * 1.4F));
		llx = Mth.lerp(gl, llx, 0.12F + 0.04F * Mth.sin(t * 1.4F + 1.2F));
		rk = Mth.lerp(gl, rk, 0.12F);
		lk = Mth.lerp(gl, lk, 0.30F);
		rx = Mth.lerp(tk, rx, 0.12F);
		lx = Mth.lerp(tk, lx, 0.12F);
		rz = Mth.lerp(tk, rz, 0.08F);
		lz = Mth.lerp(tk, lz, -0.08F);
		rlx = Mth.lerp(tk, rlx, 0.0F);
		llx = Mth.lerp(tk, llx, 0.0F);
		rk = Mth.lerp(tk, rk, 0.0F);
		lk = Mth.lerp(tk, lk, 0.0F);
		rx += 0.45F * pw;
		lx += 0.45F * pw; // power flare
		rk = Mth.lerp(kick, rk, 1.6F);
		lk = Mth.lerp(kick, lk, 1.6F); // jump-kick tuck
		rlx = Mth.lerp(kick, rlx, -1.0F);
		llx = Mth.lerp(kick, llx, -1.0F);
		set(m.rightArm, w, rx, 0, rz);
		set(m.leftArm, w, lx, 0, lz);
		HeroRig.elbows(m, w, Mth.lerp(gl, 0.35F, 0.15F) * (1 - tk) + 0.10F * fl,
				Mth.lerp(gl, 0.35F, 0.15F) * (1 - tk) + 0.10F * fl);
		set(m.rightLeg, w, rlx, 0, 0.04F);
		set(m.leftLeg, w, llx, 0, -0.04F);
		HeroRig.knees(m, w, rk, lk);
		// looser limbs in hover and glide
		HeroRig.looseAll(m, w, 0.35F * hv + 0.2F * gl, 0.30F * hv + 0.2F * gl);
		HeroRig.hipLean(m, w * hv * 0.12F * fl);
	}

	/**
	 * Blends the part's rotation toward the target by w; at w 1 the target replaces it.
	 */
	private static void set(ModelPart p, float w, float x, float y, float z) {
		p.xRot = Mth.lerp(w, p.xRot, x);
		p.yRot = Mth.lerp(w, p.yRot, y);
		p.zRot = Mth.lerp(w, p.zRot, z);
	}

	/** Landing crouch weight from the time since this rider landed. */
	static float landPose(V v, long now, float pt) {
		float t = now - v.landAt + pt;
		// A hard landing lasts 16 ticks at full depth; a soft one lasts 7 ticks at 0.45 depth.
		float len = v.hardLand ? 16.0F : 7.0F;
		if (t < 0 || t > len)
			return 0;
		// Rises over the first 2 ticks, holds, then fades through CamaraRig.sm across the final
		// 45%, from tick 8.8 of a hard landing.
		float k = t < 2 ? t / 2.0F : 1.0F - CamaraRig.sm((t - len * 0.55F) / (len * 0.45F));
		return Mth.clamp(k, 0.0F, 1.0F) * (v.hardLand ? 1.0F : 0.45F);
	}


	@SubscribeEvent
	public static void onGui(RenderGuiEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		if (hudA <= 0.01F || mc.player == null || mc.options.hideGui || !hasWings(mc.player))
			return;
		net.minecraft.client.gui.GuiGraphics g = e.getGuiGraphics();
		int w = g.guiWidth(), h = g.guiHeight();
		// Five 7-pixel segments with 2-pixel gaps make a 43-pixel bar centred 17 pixels below
		// mid-screen.
		final int n = 5, seg = 7, gap = 2;
		int tw = n * seg + (n - 1) * gap;
		int x0 = w / 2 - tw / 2, y0 = h / 2 + 17;
		// The fade alpha goes into the top byte of every colour drawn.
		int alpha = ((int) (hudA * 255.0F)) << 24;
		float per = STAMINA / n;
		long now = net.minecraft.Util.getMillis();
		// Five slanted segments below the crosshair, sheared 1px per row, with a
		// flickering ember fill and a bright leading edge.
		for (int i = 0; i < n; i++) {
			int x = x0 + i * (seg + gap);
			// Each segment holds 20 stamina: at 50 shown, segments 0 and 1 are full, 2 is half
			// full, and 3 and 4 are empty.
			float fill = Mth.clamp((staminaShown - i * per) / per, 0.0F, 1.0F);
			for (int r = 0; r < 3; r++) { // dark backing
				// Each of the three rows shifts left by one more pixel, which slants the segment.
				int xs = x + (2 - r);
				g.fill(xs - 1, y0 + r, xs + seg - 1, y0 + r + 1, alpha | 0x060508);
			}
			for (int r = 0; r < 3; r++) {
				int xs = x + (2 - r);
				int fw = Math.round((seg - 2) * fill);
				for (int k = 0; k < seg - 2; k++) {
					int c;
					if (k < fw) {
						// A hash of segment, column and row, stepping every 300 ms, picks one of
						// two colours per row so the fill flickers.
						int hsh = Math.floorMod(
								(i * 31 + k * 7 + r * 13) * 2654435 + (int) (now / 300) * 977, 100);
						c = r == 1 ? hsh < 30 ? 0xFFD27A : 0xFF8A2A
								: hsh < 40 ? 0xC4360C : 0x7A1E07;
						// The last filled column of a partial segment is drawn bright as the
						// leading edge.
						if (fill < 1 && k == fw - 1)
							c = 0xFFF0C8;
					} else
						c = r == 1 ? 0x26212B : 0x1B181F;
					g.fill(xs + k, y0 + r, xs + k + 1, y0 + r + 1, alpha | c);
				}
			}
		}
	}
}
