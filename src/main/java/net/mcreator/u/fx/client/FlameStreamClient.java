package net.mcreator.u.fx.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * One {@link Stream} per player firing a flame stream. Per tick it anchors the fire to the player's current
 * view, handles water, and feeds the particle/sound pipeline in {@link FireFx}.
 */
@OnlyIn(Dist.CLIENT)
public final class FlameStreamClient {

	private static final float FLAMES_PER_TICK = 9.0f;      // base flame emission rate before LOD and output scale
	private static final double FLAME_SPEED = 0.95;          // blocks/tick a fresh flame leaves the hand at
	private static final double FLAME_SPREAD = 0.055;        // per-axis jitter (blocks/tick) for the flowing cone
	private static final double INHERIT = 0.8;                // share of player velocity passed to each flame
	static final double FP_SKIP = 0.55;             // first-person skip distance ahead of the hand
	// arm raise: drawn up fast, lowered a little slower
	private static final float RAISE_IN = 0.34f;
	private static final float RAISE_OUT = 0.25f;
	// power builds to full over ~2 ticks and bleeds off in ~3 when the stream ends
	private static final float OUTPUT_IN = 0.50f;
	private static final float OUTPUT_OUT = 0.34f;
	private static final int PREDICT_TIMEOUT = 20;  // key held this long with no server confirmation -> it was dropped
	private static final int HEARTBEAT_TICKS = 4;    // how often the client re-proves its still holding the key
	private static final int LIGHT_HAND = 14;       // emissive light level at the hand
	private static final int LIGHT_END = 12;        // emissive light level near the streak's end
	private static final float ROAR_VOLUME = 0.95f;           // volume of the looping roar
	private static final float ROAR_PITCH = 0.62f;            // pitched down for a deep roar
	private static final float CRACKLE_VOLUME = 1.3f;
	private static final float CRACKLE_PITCH = 1.0f;

	private FlameStreamClient() {
	}

	/** Entity id -> stream, pruned each tick. */
	private static final Map<Integer, Stream> STREAMS = new HashMap<>();
	private static ClientLevel lastLevel;
	private static KeyMapping[] holdKeys;

	/** The client-side state of one player's active flame stream. */
	public static final class Stream implements FireFx.Bodies {
		final int id;
		final int seed;
		int age;              // ticks since the stream was created or revived
		int sinceSync;        // ticks since the last server broadcast; runs long -> the server stopped being heard
		int missing;          // consecutive ticks the player entity was absent (death / dimension change)
		int fireTicks;        // ticks since the first flame; drives the streak's advance
		int key = -1;         // index into the hold keys (-1 unknown)
		boolean confirmed;    // true once the server itself broadcast this stream (START observed)
		boolean ending;      // the stream is over - fade out
		boolean localRelease; // the local watcher saw its key let go (drives the re-press cycle)
		boolean releaseSent;  // the release message was sent
		boolean snuffed;        // exhale puff already fired for this release
		int heartbeat;
		float raise;          // 0 resting to 1 aiming
		float prevRaise;
		float output;         // the jet's strength, 0 to 1
		float prevOutput;
		double aimDist = 7.5; // distance to what the crosshair hits, up to 7.5
		@Nullable Vec3 hitPos; // forward burn point this tick, or null when nothing is ahead
		@Nullable Vec3 hitNormal;
		boolean hitWater;
		boolean underwater;
		List<AABB> bodies = List.of(); // bounding boxes of living entities in the streak
		FlameLoopSound roar;
		FlameLoopSound crackle;
		int nextCrackle;

		Stream(final int id) {
			this.id = id;
			// The seed depends only on the entity id, so a revived or rebuilt stream keeps the
			// same seed.
			this.seed = id * 31 + 7;
		}

		@Override
		public List<AABB> bodies() {
			return this.bodies;
		}

		public float raise(final float pt) {
			return Mth.lerp(pt, this.prevRaise, this.raise);
		}

		public float output(final float pt) {
			return Mth.lerp(pt, this.prevOutput, this.output);
		}

		public int seed() {
			return this.seed;
		}

		public boolean underwater() {
			return this.underwater;
		}
	}

	public static @Nullable Stream get(final int entityId) {
		return STREAMS.get(entityId);
	}

	/** The shared arm-raise for any player's stream (0 resting to 1 aiming), interpolated for render. */
	public static float armRaise(final Player player, final float pt) {
		final Stream s = STREAMS.get(player.getId());
		return s == null ? 0.0f : s.raise(pt);
	}

	/**
	 * The world point this player's aim meets - the end of the flame streak, at least 2.5 blocks out.
	 */
	public static Vec3 aimPoint(final Player player, final float pt) {
		final Stream s = STREAMS.get(player.getId());
		// With no stream the full 7.5 is assumed; the 2.5 floor stops the point collapsing onto
		// the eye at a near wall.
		final double d = s == null ? 7.5 : s.aimDist;
		return player.getEyePosition(pt).add(player.getViewVector(pt).scale(Math.max(2.5, d)));
	}

	/**
	 * Local watcher, on a hold key press, before the packet reaches the server: start the stream
	 * optimistically. {@link #onStart} confirms, {@link #PREDICT_TIMEOUT} absorbs a dropped packet.
	 */
	public static void predictStart(final Player player, final int key) {
		Stream s = STREAMS.get(player.getId());
		if (s == null) {
			s = new Stream(player.getId());
			STREAMS.put(player.getId(), s);
		} else {
			// Unlike onStart, a local press also clears localRelease, so broadcasts for the new
			// hold are accepted again.
			if (s.ending || s.localRelease) {
				revive(s);
			}
		}
		s.key = key;
	}

	/** Server broadcast a stream opening. */
	public static void onStart(final int entityId, final int key) {
		Stream s = STREAMS.get(entityId);
		if (s == null) {
			s = new Stream(entityId);
			STREAMS.put(entityId, s);
		} else {
			// A broadcast arriving after the local release belongs to the hold that already ended,
			// so it must not restart the stream.
			if (s.localRelease) {
				return; // the local key was already released
			}
			if (s.ending) {
				revive(s);
			}
		}
		s.confirmed = true;
		s.sinceSync = 0;
		s.key = key;
	}

	/**
	 * Server broadcast that a stream is still active. An unknown stream is rebuilt here at full raise.
	 */
	public static void onSync(final int entityId, final int key) {
		Stream s = STREAMS.get(entityId);
		if (s == null) {
			s = new Stream(entityId);
			// prevRaise is set too, so render interpolation does not sweep the arms up from 0.
			s.prevRaise = s.raise = 1.0f;
			// On the next tick age becomes 4 and raise is already 1, so output runs 0.5 then 1.0
			// with no arm-raise delay.
			s.age = 3; // Already mature: it's a rebuild, not a fresh ignition, so the output beam starts firing
			STREAMS.put(entityId, s);
		} else if (s.localRelease) {
			return;
		} else if (s.ending) {
			revive(s);
		}
		s.confirmed = true;
		s.sinceSync = 0;
		s.key = key;
	}

	public static void onEnd(final int entityId) {
		final Stream s = STREAMS.get(entityId);
		if (s != null) {
			s.ending = true;
		}
	}

	/** Flip a draining stream back to firing (the key was pressed again mid-release). */
	private static void revive(final Stream s) {
		// Fading loops are stopped rather than reused, so a re-press does not inherit a source
		// that would stop itself while ending.
		stopSounds(s);
		s.roar = null;
		s.crackle = null;
		s.fireTicks = 0;
		s.ending = false;
		s.localRelease = false;
		s.releaseSent = false;
		s.snuffed = false;
		// A revived stream must be confirmed again within PREDICT_TIMEOUT ticks of this reset age,
		// or it ends.
		s.confirmed = false;
		// Capping age at 2 makes the output wait for the `age > 2` gate again: the next tick
		// raises age to 3, so a revived stream with its arms up resumes power one tick later.
		s.age = Math.min(s.age, 2);
		s.sinceSync = 0;
	}

	/** World unloaded: drop every stream and free its sources and lights. */
	public static void clear() {
		for (final Stream s : STREAMS.values()) {
			stopSounds(s);
		}
		STREAMS.clear();
		FireLight.clearAll(lastLevel);
		lastLevel = null;
	}

	public static void clientTick() {
		final Minecraft mc = Minecraft.getInstance();
		final ClientLevel level = mc.level;

		// Checked before the null and pause return, so a world change always drops streams and
		// their sounds.
		if (level != lastLevel) {
			for (final Stream s : STREAMS.values()) {
				stopSounds(s);
			}
			STREAMS.clear();
			FireLight.clearAll(null);
			lastLevel = level;
		}
		// While paused no stream advances, so ramps and timeouts freeze.
		if (level == null || mc.isPaused() || STREAMS.isEmpty() || !Fx.ready()) {
			return;
		}
		final Iterator<Stream> it = STREAMS.values().iterator();

		while (it.hasNext()) {
			final Stream s = it.next();

			if (tick(mc, level, s)) {
				stopSounds(s);
				FireLight.clearStream(level, s.id);
				// Removing through the iterator keeps the map walk valid while streams drop out.
				it.remove();
			}
		}
	}

	/**
	 * Advance one stream a client tick.
	 *
	 * @return true once the stream is marked ending and its fade-out has finished, or the player is gone
	 */
	private static boolean tick(final Minecraft mc, final ClientLevel level, final Stream s) {
		final Entity e = level.getEntity(s.id);

		if (!(e instanceof Player p) || !p.isAlive()) {
			// A missing entity is kept up to 40 ticks (2 s) in case it reappears; an entity that
			// is present but is not a living Player drops the stream at once.
			return ++s.missing > 40 || e != null;
		}
		s.missing = 0;
		s.age++;
		s.sinceSync++;
		final boolean local = p == mc.player;

		if (!s.ending) {
			if (!s.confirmed && s.age > PREDICT_TIMEOUT) {
				s.ending = true;
			}
			if (s.confirmed && s.sinceSync > 30) {
				s.ending = true; // no broadcast in 1.5s
			}
		}

		if (local && !s.ending) {
			watchKey(s);
		}

		// ----- arms draw up, then power builds; on ending power drains first, then the arms drop -----
		s.prevRaise = s.raise;
		s.prevOutput = s.output;

		// From full power the fade takes 3 ticks of output (0.66, 0.32, 0) and then 4 of raise, 7
		// ticks in all before removal.
		if (s.ending) {
			s.output = Math.max(0.0f, s.output - OUTPUT_OUT);
			// the arms only drop once the output has drained
			if (s.output <= 0.0f) {
				s.raise = Math.max(0.0f, s.raise - RAISE_OUT);
			}
		} else {
			// Clamped at 1, the arms reach full raise in 3 ticks (0.34, 0.68, 1.0).
			s.raise = Math.min(1.0f, s.raise + RAISE_IN);
			// output builds only once the arms are up
			if (s.raise >= 1.0f && s.age > 2) {
				s.output = Math.min(1.0f, s.output + OUTPUT_IN);
			}
		}
		// Emission stops as soon as the stream is ending; the draining output then only times the
		// arm drop and the loop fade.
		final boolean firing = s.output > 0.0f && !s.ending;

		// ----- anchor the fire to the player's current view; the line runs from the hand to where the
		// crosshair rests -----
		final Vec3 eye = p.getEyePosition();
		final Vec3 look = p.getViewVector(1.0F);

		final BlockHitResult aim = level.clip(new ClipContext(
				eye,
				eye.add(look.scale(7.5)),
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.WATER,
				p));
		// Fluid.WATER makes a water surface end the aim as well as a solid block.
		s.aimDist = aim.getType() == HitResult.Type.MISS ? 7.5 : aim.getLocation().distanceTo(eye);

		final boolean fp = local && mc.options.getCameraType().isFirstPerson();
		final Vec3 hand = FlameHands.fistWorld(p, fp);
		// The target is at least 2 blocks out, so a wall at the eye does not turn the direction
		// back across the hand.
		final Vec3 target = eye.add(look.scale(Math.max(2.0, s.aimDist)));
		Vec3 dir = target.subtract(hand);
		dir = dir.lengthSqr() < 1.0e-6 ? look : dir.normalize();

		s.underwater = level.getFluidState(BlockPos.containing(hand)).is(FluidTags.WATER)
			|| p.isEyeInFluid(FluidTags.WATER);

		// ----- streak end: first solid hit ahead, only kept once the streak's advancing front has reached it
		// so a wall doesn't pop flames far out of the hand -----
		final double front = Math.min(7.5, Math.max(0, s.fireTicks) * 1.1);
		final BlockHitResult sh = level.clip(new ClipContext(hand, hand.add(dir.scale(7.5)),
			ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, p));
		s.hitPos = null;
		s.hitWater = false;
		double reach = 7.5;

		if (sh.getType() == HitResult.Type.BLOCK) {
			// reach keeps the wall distance even when the hit is not yet accepted, so the body box
			// and end light still stop at the wall.
			reach = sh.getLocation().distanceTo(hand);

			if (reach <= front + 0.5) {
				s.hitPos = sh.getLocation();
				// hitNormal is not cleared with hitPos, so read it only when hitPos is non-null.
				s.hitNormal = Vec3.atLowerCornerOf(sh.getDirection().getNormal());
				s.hitWater = level.getFluidState(sh.getBlockPos()).is(FluidTags.WATER);
			}
		}

		// living bodies inside the streak - only collected once there's fire, and never while submerged
		if (s.fireTicks > 0 && !s.underwater) {
			final AABB box = new AABB(hand, hand.add(dir.scale(reach))).inflate(1.8);
			final List<AABB> list = new ArrayList<>();

			for (final LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, box,
					other -> other != p && other.isAlive())) {
				list.add(le.getBoundingBox().inflate(0.1));
			}
			s.bodies = list;
		} else {
			s.bodies = List.of();
		}

		// ----- emission -----
		final RandomSource r = level.random;
		// local player: its own motion; remote players: the per-tick position delta
		final Vec3 srcVel = local ? p.getDeltaMovement()
			: new Vec3(p.getX() - p.xo, p.getY() - p.yo, p.getZ() - p.zo);
		final Vec3 inherit = srcVel.scale(INHERIT);
		// lod 0 skips every particle, but the hiss, extinguish and loop sounds still play.
		final float lod = local ? 1.0f : FxRecipes.lod(p.getX(), p.getZ());

		if (firing) {
			// Incremented before emit, so emit sees 1 only on the first firing tick and plays
			// ignition once; revive resets it to replay.
			s.fireTicks++;

			if (s.underwater) {
				// under water the jet only boils, steams and hisses
				if (lod > 0.0f) {
					FireFx.boil(level, hand, dir);

					if (s.age % 3 == 0) {
						FireFx.steam(level, new Vec3(hand.x, surfaceAbove(level, hand), hand.z), 0.6f);
					}
				}

				if (s.age % 8 == 0) {
					level.playLocalSound(hand.x, hand.y, hand.z, SoundEvents.FIRE_EXTINGUISH,
						SoundSource.PLAYERS, 0.45f, 0.8f + r.nextFloat() * 0.3f, false);
				}
			} else {
				if (lod > 0.0f) {
					emit(level, s, p, hand, dir, inherit, fp, lod, r);
				}
			}
		}

		// once on ending, if fire was lit: one short exhale puff and hiss
		if (s.ending && !s.snuffed && s.fireTicks > 0) {
			s.snuffed = true;

			if (!s.underwater && lod > 0.0f) {
				FireFx.snuff(level, hand, dir);
			}
			level.playLocalSound(hand.x, hand.y, hand.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS,
				0.3f, 1.7f + r.nextFloat() * 0.2f, false);
		}

		// ----- looping voices: the roar and the crackle start with the jet and fade out with it -----
		final boolean audible = firing && !s.underwater;

		// Both loops are created together but only the roar is checked; a revive nulls them so
		// fresh loops start.
		if (audible && (s.roar == null || s.roar.isStopped())) {
			s.roar = new FlameLoopSound(SoundEvents.ELYTRA_FLYING, s, p, ROAR_VOLUME, ROAR_PITCH);
			s.crackle = new FlameLoopSound(SoundEvents.FIRE_AMBIENT, s, p, CRACKLE_VOLUME, CRACKLE_PITCH);
			mc.getSoundManager().play(s.roar);
			mc.getSoundManager().play(s.crackle);
		}

		// ----- dynamic light: at the hand, and at the streak's end
		if (firing && !s.underwater) {
			// Lights are refreshed only every other tick; this stream uses slots s.id * 4 and s.id
			// * 4 + 1.
			if (s.age % 2 == 0) {
				FireLight.set(level, s.id * 4, hand, LIGHT_HAND);
				// the end light sits just off a solid surface that was hit, otherwise along the advancing streak
				final Vec3 end = s.hitPos != null && !s.hitWater ? s.hitPos.add(s.hitNormal.scale(0.5))
					: hand.add(dir.scale(Math.min(reach, front) * 0.75));
				FireLight.set(level, s.id * 4 + 1, end, LIGHT_END);
			}
		} else if (!firing) {
			FireLight.clearStream(level, s.id);
		}

		return s.ending && s.output <= 0.0f && s.raise <= 0.0f;
	}

	/**
	 * Emit this tick's flames and the matching world interactions. Distant effects are thinned via {@code lod}.
	 */
	private static void emit(final ClientLevel level, final Stream s, final Player p, final Vec3 hand,
							 final Vec3 dir, final Vec3 inherit, final boolean fp, final float lod,
							 final RandomSource r) {
		final float out = s.output;

		if (s.fireTicks == 1) {
			FireFx.ignition(level, fp ? hand.add(dir.scale(FP_SKIP)) : hand, dir, inherit, fp ? 0.8f : 1.0f, s);
			level.playLocalSound(hand.x, hand.y, hand.z, SoundEvents.FIRECHARGE_USE,
				SoundSource.PLAYERS, 0.9f, 0.85f + r.nextFloat() * 0.15f, false);
			level.playLocalSound(hand.x, hand.y, hand.z, SoundEvents.FLINTANDSTEEL_USE,
				SoundSource.PLAYERS, 0.7f, 0.8f + r.nextFloat() * 0.2f, false);
		}
		// in first person the cone starts past the camera so flames don't smear a white sheet over the hand
		final Vec3 start = fp ? hand.add(dir.scale(FP_SKIP)) : hand;

		// the burst is built from a perpendicular basis so the cone opens symmetric instead of braiding around one axis
		final Vec3 side = FxRecipes.rightOf(dir);
		final Vec3 up = side.cross(dir).normalize();
		// first-person flames are shrunk so they read as a streak from the hand, not a face-filling sheet
		final float scale = fp ? 0.85f : 1.0f;
		// At lod 1 this asks for 9 flames at full output and 9 * 0.7 = 6.3 at output 0.5.
		final int n = Fx.count(level, FLAMES_PER_TICK * lod * (0.4f + 0.6f * out));

		for (int i = 0; i < n; i++) {
			// lead spreads the flames across the tick
			final float lead = (i + r.nextFloat()) / Math.max(1, n);
			// At full output speed ranges over 0.855 to 1.045 blocks/tick.
			final double sp = FLAME_SPEED * (0.9 + r.nextDouble() * 0.2) * (0.6 + 0.4 * out);
			final double ga = r.nextGaussian() * FLAME_SPREAD;
			final double gb = r.nextGaussian() * FLAME_SPREAD;
			final Vec3 v = dir.scale(sp).add(side.scale(ga)).add(up.scale(gb)).add(inherit);
			// the nozzle itself seeds a narrow core column so the jet breathes fire from birth, not cloud
			final Vec3 pos = start.add(side.scale(r.nextGaussian() * 0.02)).add(up.scale(r.nextGaussian() * 0.02));
			FireFx.streamFlame(level, pos, v, lead, scale, s);
		}

		// an occasional ember along the streak, pushed forward with a little random spit
		if (r.nextFloat() < 1.3f * lod) {
			final double t = 0.15 + r.nextDouble() * 0.6;
			// The ember sits 15% to 75% of the way to the streak's current front.
			final Vec3 pos = start.add(dir.scale(t * Math.min(7.5, s.fireTicks * 1.1)));
			FireFx.ember(level, pos, dir.scale(0.25 + r.nextDouble() * 0.2)
				.add((r.nextDouble() - 0.5) * 0.12, 0.04 + r.nextDouble() * 0.08,
					(r.nextDouble() - 0.5) * 0.12));
		}

		// heat at the hand, third person only so it stays out of the player's face
		if (!fp) {
			FireFx.heat(level, hand.add(dir.scale(0.2)), dir.scale(0.05), 0.45f, 0.28f + r.nextFloat() * 0.08f, 3);
		}

		// heat shimmer carried along with the flames
		if (r.nextFloat() < 0.8f * lod) {
			FireFx.heat(level, start.add(dir.scale(0.3)), dir.scale(0.6).add(inherit), 0.9f, 0.16f, 9);
		}

		// at the hit point: water steams, solid surfaces burn and crackle
		if (s.hitPos != null) {
			if (s.hitWater) {
				FireFx.steam(level, s.hitPos.add(0, 0.15, 0), 1.0f);

				if (s.age % 6 == 0) {
					level.playLocalSound(s.hitPos.x, s.hitPos.y, s.hitPos.z, SoundEvents.FIRE_EXTINGUISH,
						SoundSource.BLOCKS, 0.5f, 0.9f + r.nextFloat() * 0.4f, false);
				}
			} else {
				FireFx.surfaceBurn(level, s.hitPos, s.hitNormal, out, s);

				// nextCrackle starts at 0, so the first surface hit crackles at once, then every
				// 10 to 21 ticks.
				if (s.age >= s.nextCrackle) {
					s.nextCrackle = s.age + 10 + r.nextInt(12);
					level.playLocalSound(s.hitPos.x, s.hitPos.y, s.hitPos.z, SoundEvents.FIRE_AMBIENT,
						SoundSource.BLOCKS, 0.8f, 0.8f + r.nextFloat() * 0.4f, false);
				}
			}
		}
	}

	/** Surface of the contiguous water column above {@code pos}, searched at most 12 blocks up. */
	private static double surfaceAbove(final ClientLevel level, final Vec3 pos) {
		final BlockPos.MutableBlockPos m = BlockPos.containing(pos).mutable();

		// Bounded at 12 steps; if the start is not in water this returns the hand's own block Y
		// plus 0.05.
		for (int i = 0; i < 12 && level.getFluidState(m).is(FluidTags.WATER); i++) {
			m.move(0, 1, 0);
		}
		return m.getY() + 0.05;
	}

	/** Local hold-to-fire watch: heartbeat while the watched key is down, release notify once, force-end after the grace. */
	private static void watchKey(final Stream s) {
		// Built on first use; a stream's key indexes this order.
		if (FlameStreamClient.holdKeys == null) {
			FlameStreamClient.holdKeys = new KeyMapping[] {
				UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL,
				UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI
			};
		}

		// the stream's key, while still held, keeps it alive
		final boolean held = !s.localRelease && s.key >= 0 && s.key < FlameStreamClient.holdKeys.length
			&& FlameStreamClient.holdKeys[s.key].isDown();

		if (held) {
			if (++s.heartbeat >= HEARTBEAT_TICKS) {
				s.heartbeat = 0;
				SkillHoldMessage.send((byte) 1, true);
			}
		} else {
			// The release message goes out only once per hold; revive clears releaseSent for the
			// next press.
			if (!s.releaseSent) {
				s.releaseSent = true;
				s.localRelease = true; // ignore further start/sync broadcasts until the key is pressed again
				SkillHoldMessage.send((byte) 1, false);
			}

			// A stream shorter than 8 ticks keeps running after release (the message is already
			// sent), so even a tap shows a short burst.
			if (s.age >= 8) {
				s.ending = true;
			}
		}
	}

	private static void stopSounds(final Stream s) {
		if (s.roar != null) {
			s.roar.kill();
		}

		if (s.crackle != null) {
			s.crackle.kill();
		}
	}

	/** Looping flame voice that rides the player and fades its own gain in step with the jet's output. */
	static final class FlameLoopSound extends AbstractTickableSoundInstance {
		private final Stream stream;
		private final Player player;
		private final float base;

		FlameLoopSound(final SoundEvent sound, final Stream stream, final Player player, final float volume,
					   final float pitch) {
			// canStartSilent plus a 0.01 start volume lets the loop begin nearly silent and ease
			// in.
			super(sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
			this.stream = stream;
			this.player = player;
			this.base = volume;
			this.pitch = pitch;
			this.volume = 0.01f;
			this.looping = true;
			this.delay = 0;
			this.x = player.getX();
			this.y = player.getEyeY() - 0.3;
			this.z = player.getZ();
		}

		void kill() {
			stop();
		}

		@Override
		public boolean canStartSilent() {
			return true;
		}

		@Override
		public void tick() {
			if (player.isRemoved()) {
				stop();
				return;
			}

			// underwater the source mutes but keeps ticking, so the roar fades back in on surfacing
			final float target = stream.underwater ? 0.0f : base * stream.output;
			// Volume moves halfway to target each tick: from 0.01 toward 0.95 it goes 0.48, then
			// 0.715.
			volume += (target - volume) * 0.5f;
			x = player.getX();
			y = player.getEyeY() - 0.3;
			z = player.getZ();

			// The loop stops itself only once ending and nearly silent, so the roar trails the jet
			// rather than cutting off.
			if (stream.ending && volume < 0.02f) {
				stop();
			}
		}
	}
}
