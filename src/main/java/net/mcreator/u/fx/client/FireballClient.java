package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.u.procedures.CinderCometProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * All client-side visuals for the cinder comet fireball.
 *
 * <p>The owner's own throw is <b>predicted</b>: the left-arm wind-up starts locally right away, and
 * the {@code START} message then spawns the flying ball. Other viewers start the wind-up from
 * {@link #onThrow}.
 *
 * <p>In flight the ball is not drawn as one big sprite but as a pile of flame lobs — see
 * {@link #drawBall} — rendered with the additive render types of {@link FlameHands}.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class FireballClient {

	private FireballClient() {}

	// ===== ball appearance ===================================================

	private static final float BALL_RADIUS = 0.26f;
	private static final float CHARGED_GROWTH = 0.5f;
	/** Flame lobs orbiting each ball. */
	private static final int BALL_LICKS = 10;
	/** Ticks for one lick to grow from the core out to the full radius before regrowing at the core. */
	private static final float BALL_LICK_PERIOD = 3.2f;
	/** Trail flames spawned per tick, scaled by trail LOD. */
	private static final float TRAIL_FLAMES = 5f;
	private static final float TRAIL_FLAMES_CHARGED = 8f;

	/** Throw age (ticks) until which the left arm is held up before it lowers. */
	private static final float ARM_HOLD_UNTIL = 8f;

	private static final int LIGHT_BALL = 15;
	private static final int LIGHT_FLASH = 15;
	private static final int FLASH_TICKS = 6;

	// ===== per-ball state =====================================================

	/** A wind-up/throw staging animation: either a local prediction, or a viewer of someone's throw. */
	private static final class Throw {
		int age;
	}

	private static final class Ball {
		final int id;
		final int owner;
		final int seed;

		Vec3 pos, prevPos;
		/**
		 * Render-only separation from {@link #pos} (the fist the ball visually left, minus the launch
		 * point). It decays every tick, so the rendered ball moves smoothly from the hand into its
		 * flight path while the simulated position starts exactly at the launch point.
		 */
		Vec3 off = Vec3.ZERO, prevOff = Vec3.ZERO;
		Vec3 vel;
		int age;
		int stoppedTicks; // ticks since it stopped, for the timed blast
		boolean stopped;
		boolean charged;
		boolean dead;
		float grow, prevGrow; // 0..1 growth eased in over ~4 ticks so it doesn't pop
		BallSound sound;

		Ball(int id, int owner, Vec3 pos, Vec3 vel) {
			this.id = id;
			this.owner = owner;
			// Per-ball hash seed for the flame layout, e.g. id 2 gives 279.
			this.seed = id * 131 + 17;
			this.prevPos = this.pos = pos;
			this.vel = vel;
		}

		/** Where to render the ball for a given partial tick — interpolated, render-only offset included. */
		Vec3 renderPos(float pt) {
			return prevPos.add(prevOff).lerp(pos.add(off), pt);
		}

		float radius(float pt) {
			// The radius goes from 0.26 up to 0.39 when a charged ball is fully grown.
			return BALL_RADIUS * (1f + CHARGED_GROWTH * Mth.lerp(pt, prevGrow, grow));
		}
	}

	private static final Map<Integer, Throw> THROWS = new HashMap<>();
	private static final Map<Integer, Ball> BALLS = new HashMap<>();
	private static final Map<Integer, Integer> FLASHES = new HashMap<>(); // key -> ticks left

	// ===== the owner's own throw: predicted locally ==========================

	/** Next game tick the local player may start a predicted throw again; 0 before the first throw. */
	private static long localCooldownUntil;

	private static ClientLevel lastLevel;

	private static float throwTime(int playerId, float pt) {
		Throw t = THROWS.get(playerId);
		return t == null ? -1f : t.age + pt;
	}

	/**
	 * How raised the player's LEFT arm is (0 dropped .. 1 up), read by {@link FlameHands}: it rises
	 * over the 3-tick wind-up, stays up until {@link #ARM_HOLD_UNTIL}, then lowers over 5 ticks.
	 */
	public static float leftRaise(int playerId, float pt) {
		float throwTime = throwTime(playerId, pt);
		float windup = 3f;
		// Example: at throwTime 10 the arm is at 1 - smooth(2/5) = 1 - 0.352 = 0.648.
		if (throwTime < 0f || throwTime >= 13f) return 0f;
		if (throwTime < windup) return smooth(throwTime / windup);
		if (throwTime < ARM_HOLD_UNTIL) return 1f;
		return 1f - smooth((throwTime - ARM_HOLD_UNTIL) / 5f);
	}

	/**
	 * Extra arm extension for the throw lunge (negative drawn back .. 1 fully thrown forward): the
	 * hand draws back, punches out toward the release, then settles back to rest.
	 */
	public static float leftThrust(int playerId, float pt) {
		float t = throwTime(playerId, pt);
		float windup = 3f;
		if (t < 0f) return 0f;
		if (t < windup) return -0.3f * smooth(t / windup); // ready + draw-back
		if (t < windup + 1.5f) {
			// punch to full extension at release
			return Mth.lerp(smooth((t - windup) / 1.5f), -0.3f, 1f);
		}
		if (t < ARM_HOLD_UNTIL) {
			// hold the throw forward, easing off toward the end of the hold
			return Mth.lerp(smooth((t - windup - 1.5f) / (ARM_HOLD_UNTIL - windup - 1.5f)), 1f, 0.25f);
		}
		// At ARM_HOLD_UNTIL this is 0.25, and it reaches 0 at throw time 11.
		return 0.25f * (1f - smooth(Math.min(1f, (t - ARM_HOLD_UNTIL) / 3f))); // settle to rest
	}

	/**
	 * 0..1 fullness of the ball held in the palm (see {@link FlameHands}): ramps from 0.35 to full
	 * over the wind-up, then fades out within 0.6 ticks as the flying ball takes over.
	 */
	public static float palmBall(int playerId, float pt) {
		float t = throwTime(playerId, pt);
		float windup = 3f;
		if (t < 0f || t > windup + 0.6f) return 0f;
		if (t <= windup) return 0.35f + 0.65f * smooth(t / windup);
		// Linear fade from 1 at t = 3 to 0 at t = 3.6; for example, t = 3.3 gives 0.5.
		return 1f - (t - windup) / 0.6f;
	}

	/** Where an overhand throw aims: 12 blocks out along your crosshair from your eyes. */
	public static Vec3 armAim(Player p, float pt) {
		return p.getEyePosition(pt).add(p.getViewVector(pt).scale(12.0));
	}

	private static float smooth(float x) {
		x = Mth.clamp(x, 0, 1);
		// Smoothstep on the clamped input: 0 and 1 at the ends, with zero slope there, and
		// smooth(0.5) = 0.5.
		return x * x * (3 - 2 * x);
	}

	/**
	 * <b>Predicts your own throw</b>: start the local wind-up immediately, unless a throw is already
	 * running or the local cooldown hasn't passed.
	 */
	public static void predictThrow(Player player) {
		long gameTime = player.level().getGameTime();
		// A throw lasts 14 ticks and the cooldown is 14 game ticks, so a new prediction can't
		// start over one still running.
		if (gameTime < localCooldownUntil || THROWS.containsKey(player.getId()))
			return; // still throwing or in cooldown
		localCooldownUntil = gameTime + 14L;
		THROWS.put(player.getId(), new Throw());
	}

	/**
	 * Starts the throw animation for a player, without waiting for the {@link #onStart} message.
	 * A throw that is still early in its wind-up is left running.
	 */
	public static void onThrow(int playerId) {
		Throw t = THROWS.get(playerId);
		// A second call within the first 6 ticks keeps the running wind-up; from age 6 on, a fresh
		// throw replaces it.
		if (t != null && t.age < 6)
			return; // already winding up
		THROWS.put(playerId, new Throw());
	}

	/**
	 * Starts a flying ball. Also bursts the launch flames at the palm and begins its looping sizzle.
	 */
	public static void onStart(int ownerId, int id, Vec3 pos, Vec3 vel) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !Fx.ready())
			return;
		Ball ball = new Ball(id, ownerId, pos, vel);

		// Start the render where the owner's fist is: the gap to the launch point is kept as the
		// render-only `off`, while the simulated position is already the launch point.
		Entity owner = level.getEntity(ownerId);
		Vec3 hand = pos;
		if (owner instanceof Player p) {
			Minecraft mc = Minecraft.getInstance();
			boolean fp = p == mc.player && mc.options.getCameraType().isFirstPerson();
			// 4.0 is a squared distance, so the gap is bridged only within 2 blocks; beyond that
			// the ball renders from the launch point, but the launch flames still burst at the
			// hand.
			hand = FlameHands.fistWorld(p, fp, true);
			// Only bridge the gap when the hand is close to the launch point.
			if (hand.distanceToSqr(pos) < 4.0)
				ball.off = ball.prevOff = hand.subtract(pos);
		}

		BALLS.put(id, ball);
		RandomSource r = level.random;

		Vec3 dir = vel.normalize();
		for (int i = 0; i < 6; i++) {
			Vec3 v = dir.scale(0.15 + r.nextDouble() * 0.2)
					.add((r.nextDouble() - 0.5) * 0.14, (r.nextDouble() - 0.3) * 0.12, (r.nextDouble() - 0.5) * 0.14);
			FireFx.streamFlame(level, hand, v, r.nextFloat(), 0.7f, null).expireSoon(7 + r.nextInt(4));
		}
		FireFx.heat(level, hand, dir.scale(0.1), 0.8f, 0.45f, 5);
		level.playLocalSound(hand.x, hand.y, hand.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
				0.8f, 1.25f + r.nextFloat() * 0.15f, false);

		ball.sound = new BallSound(SoundEvents.FIRE_AMBIENT, ball, 1.1f, 1.35f);
		Minecraft.getInstance().getSoundManager().play(ball.sound);
	}

	public static void onCharge(int id) {
		ClientLevel level = Minecraft.getInstance().level;
		Ball ball = BALLS.get(id);
		if (ball == null || level == null)
			return;
		ball.charged = true;
		RandomSource r = level.random;
		Vec3 c = ball.pos.add(ball.off);
		// A burst of flames out of the ball's centre.
		for (int i = 0; i < 8; i++) {
			Vec3 v = randomUnit(r).scale(0.12 + r.nextDouble() * 0.1).add(ball.vel.scale(0.3));
			FireFx.streamFlame(level, c, v, r.nextFloat(), 1.0f, null).expireSoon(8 + r.nextInt(5));
		}
		FireFx.heat(level, c, ball.vel.scale(0.5), 1.4f, 0.6f, 6);
	}

	/**
	 * Blast: removes the ball, plays the explosion along the hit normal and adds a short light flash.
	 */
	public static void onBoom(int id, Vec3 pos, Vec3 normal, boolean charged) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !Fx.ready())
			return;
		kill(level, BALLS.remove(id));

		// A near-zero normal falls back to straight up, so the explosion always has a direction.
		FireFx.explosion(level, pos, normal.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : normal.normalize(),
				charged ? 1.5f : 1.0f);
		// The 3_000_000 base keeps flash keys apart from ball light keys, and clientTick divides
		// by 4 to get the stream back when the flash ends.
		int key = (3_000_000 + id) * 4;
		FireLight.set(level, key, pos.add(normal.scale(0.6)), LIGHT_FLASH);
		FLASHES.put(key, FLASH_TICKS);
	}

	public static void onFizzle(int id, Vec3 pos) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !Fx.ready())
			return;
		kill(level, BALLS.remove(id));
		FireFx.fizzle(level, pos);
	}

	private static void kill(ClientLevel level, Ball ball) {
		if (ball == null) return;
		ball.dead = true;
		// The ball's light is set under key (2_000_000 + id) * 4 but cleared by stream 2_000_000 +
		// id, so the two formulas must stay in step; flashes use the same times-4 scheme.
		FireLight.clearStream(level, 2_000_000 + ball.id);
	}

	/** Drop every throw/ball/flash (e.g. when the level changes). */
	public static void clear() {
		// Marking balls dead lets any sound still holding them fade out and stop.
		for (Ball b : BALLS.values())
			b.dead = true;
		BALLS.clear();
		THROWS.clear();
		FLASHES.clear();
	}

	// ===== tick ===============================================================

	public static void clientTick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// This check runs before the null and pause return, so leaving a level (level becomes
		// null) still drops every throw, ball and flash.
		if (level != lastLevel) {
			clear();
			lastLevel = level;
		}
		if (level == null || mc.isPaused() || !Fx.ready())
			return;

		// A throw is removed once its age passes 13, after 14 ticks, which matches leftRaise
		// reaching 0 at 13 and the 14-tick local cooldown.
		THROWS.values().removeIf(t -> ++t.age > 13); // throws are local - pause freezes them

		Iterator<Map.Entry<Integer, Integer>> fit = FLASHES.entrySet().iterator();
		while (fit.hasNext()) {
			Map.Entry<Integer, Integer> e = fit.next();
			// Counts down from FLASH_TICKS and clears at 1, so a flash set to 6 is lit for six
			// client ticks.
			if (e.getValue() <= 1) {
				FireLight.clearStream(level, e.getKey() / 4);
				fit.remove();
			} else {
				e.setValue(e.getValue() - 1);
			}
		}

		// kill leaves BALLS alone, so removal goes through the iterator here.
		Iterator<Ball> it = BALLS.values().iterator();
		while (it.hasNext()) {
			Ball b = it.next();
			if (tick(level, b)) {
				kill(level, b);
				it.remove();
			}
		}
	}

	/** Advances one ball by a tick; returns true when it should be removed. */
	private static boolean tick(ClientLevel level, Ball b) {
		b.prevPos = b.pos;
		b.prevOff = b.off;
		// The offset shrinks to 0.45 of itself each tick: a 1-block gap is about 0.09 blocks after
		// three ticks.
		b.off = b.off.scale(0.45); // the hand-to-ball gap closes fast
		b.prevGrow = b.grow;
		if (b.charged)
			b.grow = Math.min(1f, b.grow + 0.25f); // ~4 ticks to full size

		// Age keeps counting while stopped, so a ball that stops at age 53 or later reaches 66
		// before its 13th stopped tick and is removed without the local blast.
		if (++b.age > 65)
			return true; // expired

		if (b.stopped) {
			// Smoulder in place for a while, then blast locally.
			if (++b.stoppedTicks > 12) {
				FireFx.explosion(level, b.pos, new Vec3(0, 1, 0), b.charged ? 1.5f : 1.0f);
				return true;
			}
			return false;
		}

		// The velocity is stepped before the segment is built, so collision tests the path the
		// ball actually takes this tick.
		b.vel = CinderCometProcedure.stepVelocity(b.vel);
		Vec3 to = b.pos.add(b.vel);
		double r = b.charged ? 0.42 : 0.3;

		// --- block collision along the segment -------
		BlockHitResult bh = level.clip(new ClipContext(b.pos, to,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, CollisionContext.empty()));
		Vec3 stop = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation() : null;
		// The block hit is the baseline distance; an entity only wins if its hit point is nearer
		// to the ball.
		double best = stop == null ? Double.MAX_VALUE : stop.distanceToSqr(b.pos);

		// --- living entity along the swept segment (the shooter is never hit by their own ball) ------
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(b.pos, to).inflate(r + 0.5), e -> e.getId() != b.owner && e.isAlive())) {
			AABB bb = e.getBoundingBox().inflate(r);
			// Boxes are inflated by the ball's hit radius (0.3, or 0.42 charged). A ball already
			// inside a box stops where it is, at distance 0.
			Vec3 p = bb.contains(b.pos) ? b.pos : bb.clip(b.pos, to).orElse(null);
			if (p != null && p.distanceToSqr(b.pos) < best) {
				best = p.distanceToSqr(b.pos);
				stop = p;
			}
		}

		Vec3 prevRender = b.prevPos.add(b.prevOff);
		if (stop != null) {
			b.pos = stop; // sit on the face / inside the body until it blasts
			b.stopped = true;
		} else
			b.pos = to;

		// Trail along the rendered path, render-only offset included.
		trail(level, b, prevRender, b.pos.add(b.off));

		// Refresh the ball's light every other tick.
		if (b.age % 2 == 0)
			FireLight.set(level, (2_000_000 + b.id) * 4, b.pos, LIGHT_BALL);
		return false;
	}

	// ===== client-side particles =============================================

	/** The per-tick world flames: forward drift, small outward billow, embers and heat haze. */
	private static void trail(ClientLevel level, Ball b, Vec3 from, Vec3 to) {
		RandomSource r = level.random;
		float lod = FxRecipes.lod(to.x, to.z);
		// With no LOD budget there are no flames, embers or haze at all.
		if (lod <= 0f)
			return;

		float rad = b.radius(1f);
		int n = Fx.count(level, (b.charged ? TRAIL_FLAMES_CHARGED : TRAIL_FLAMES) * lod);
		// Each flame gets its own 1/n slice of the path; with n = 5, flame 2 lands between 0.4 and
		// 0.6 of the way.
		for (int i = 0; i < n; i++) {
			// Interpolate the previous→live path so a high-speed trail doesn't leave gaps.
			float f = (i + r.nextFloat()) / Math.max(1, n);
			Vec3 p = from.lerp(to, f).add(randomUnit(r).scale(rad * 0.45));
			// Small drift along the flight, a little random spread and a slight rise.
			Vec3 v = b.vel.scale(0.08).add(randomUnit(r).scale(0.03)).add(0, 0.015, 0);
			FxParticle fl = FireFx.streamFlame(level, p, v, 0f, 1.0f, null);
			fl.size(rad * (0.55f + r.nextFloat() * 0.25f), rad * (1.2f + r.nextFloat() * 0.5f));
			fl.expireSoon(8 + r.nextInt(6));
		}
		if (r.nextFloat() < 0.9f * lod)
			FireFx.ember(level, to, b.vel.scale(-0.05).add(randomUnit(r).scale(0.08)).add(0, 0.05, 0));
		if (r.nextFloat() < 0.6f * lod)
			FireFx.heat(level, to, b.vel.scale(0.3), rad * 3f, 0.18f, 5);
	}

	private static Vec3 randomUnit(RandomSource r) {
		// A uniform height and a uniform angle give a direction spread evenly over the unit
		// sphere.
		double u = r.nextDouble() * 2 - 1;
		double a = r.nextDouble() * Math.PI * 2;
		double s = Math.sqrt(1 - u * u);
		return new Vec3(s * Math.cos(a), u, s * Math.sin(a));
	}

	// ===== the flame ball ====================================================

	/** Looping fire sound that follows the ball and fades out once it is gone. */
	static final class BallSound extends AbstractTickableSoundInstance {
		private final Ball ball;
		private final float base;

		BallSound(SoundEvent sound, Ball ball, float volume, float pitch) {
			super(sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
			this.ball = ball;
			this.base = volume;
			this.volume = volume;
			this.pitch = pitch;
			this.looping = true;
			this.delay = 0;
			this.x = ball.pos.x;
			this.y = ball.pos.y;
			this.z = ball.pos.z;
		}

		@Override
		public void tick() {
			if (ball.dead) {
				// Each tick after death keeps 0.4 of the volume: from 1.1 it goes to 0.44, 0.18,
				// 0.07, 0.028, and stops on the fourth tick.
				volume *= 0.4f;
				if (volume < 0.03f)
					stop();
				return;
			}
			volume = base * (ball.charged ? 1.3f : 1f);
			// The sound follows the simulated position, not the render-only offset.
			x = ball.pos.x;
			y = ball.pos.y;
			z = ball.pos.z;
		}
	}

	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || BALLS.isEmpty() || !Fx.ready())
			return;
		Minecraft mc = Minecraft.getInstance();
		float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

		Camera camera = event.getCamera();
		Vec3 cam = camera.getPosition();
		// The negated left vector is the camera's right.
		Vector3f right = new Vector3f(-camera.getLeftVector().x(), -camera.getLeftVector().y(),
				-camera.getLeftVector().z());
		Vector3f up = new Vector3f(camera.getUpVector());
		Vector3f rise = new Vector3f(0, 1, 0);

		PoseStack ps = event.getPoseStack();
		Matrix4f pose = ps.last().pose();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		// The modulo keeps the float small enough that the partial tick still adds visible
		// fractions.
		float time = (mc.level != null ? mc.level.getGameTime() % 100_000L : 0L) + pt;

		for (Ball b : BALLS.values()) {
			Vec3 c = b.renderPos(pt).subtract(cam);
			// Balls more than 160 blocks from the camera are skipped.
			if (c.lengthSqr() > 160.0 * 160.0)
				continue;
			// c is already camera-relative, so the camera sits at the origin.
			drawBall(pose, buffers, new Vector3f((float) c.x, (float) c.y, (float) c.z),
					new Vector3f(), right, up, rise, b.radius(pt), time, b.seed, b.charged ? 1.3f : 1f);
		}

		buffers.endBatch(FlameHands.flameType());
		buffers.endBatch(FlameHands.glowType());
		buffers.endBatch(FlameHands.softType());
	}

	/**
	 * Draws a flame ball at an arbitrary camera-relative position: flame lobs that grow outward from
	 * the core in hash-chosen directions, a core flame, and a soft heat glow. {@code cam} is only used
	 * to bias the core flame toward the viewer so it stays visible from every angle.
	 */
	static void drawBall(Matrix4f pose, MultiBufferSource buffers, Vector3f c, Vector3f cam, Vector3f right,
			Vector3f up, Vector3f rise, float radius, float time, int seed, float heat) {
		if (!Fx.ready())
			return;
		VertexConsumer vc = buffers.getBuffer(FlameHands.flameType());
		// Each lick runs its own life cycle (phase offset k/N): it grows from the core outward and
		// rises, and every new life picks a fresh direction from the hash.
		for (int k = 0; k < BALL_LICKS; k++) {
			// The k / BALL_LICKS offset staggers the lives; with 10 licks, neighbours are 0.32
			// ticks apart.
			float cyc = time / BALL_LICK_PERIOD + (float) k / BALL_LICKS;
			int lap = Mth.floor(cyc);
			float ph = cyc - lap;
			int h = FlameHands.hash(seed, k, lap);
			// The low 10 hash bits pick the angle and the next 10 pick the height, giving an even
			// spread of directions.
			float th = ((h & 1023) / 1023f) * Mth.TWO_PI;
			float zz = ((h >> 10 & 1023) / 1023f) * 2f - 1f;
			float sq = Mth.sqrt(Math.max(0f, 1f - zz * zz));
			Vector3f dir = new Vector3f(sq * Mth.cos(th), zz, sq * Mth.sin(th));
			// A lick moves from 0.2 to 0.95 radius out and rises up to 0.7 radius.
			Vector3f p = dir.mul(radius * (0.20f + 0.75f * ph)).add(c).add(new Vector3f(rise).mul(radius * 0.7f * ph * ph));
			float size = radius * (0.50f + 0.55f * ph);
			// min keeps the frame at 7 even if ph * 8 rounds up to 8.
			int frame = Math.min(7, (int) (ph * 8f));
			// 15 << 20 | 15 << 4 is full sky and block light, so the flames ignore world darkness.
			FlameHands.billboard(vc, pose, p, right, up, size,
					Fx.flameSprite(h >> 8, frame), 1f, 15 << 20 | 15 << 4, (h >> 20 & 1) == 0);
		}
		// The core flame: one flame on the near side of the centre, always facing the viewer.
		Vector3f toCam = new Vector3f(cam).sub(c);
		// Skips normalising when the camera is at the centre, which would give no valid direction.
		if (toCam.lengthSquared() > 1.0E-6f)
			toCam.normalize(radius * 0.35f);
		FlameHands.billboard(vc, pose, new Vector3f(c).add(toCam), right, up, radius * 0.62f,
				Fx.flameSprite(seed, (int) (time * 0.9f) & 1), 1f, 15 << 20 | 15 << 4, ((int) (time * 0.45f) & 1) == 0);
		// The heat layer: a flickering soft glow in the fire palette.
		VertexConsumer glow = buffers.getBuffer(FlameHands.softType());
		// flick runs from 0.7 to 1.0, scaling the glow's size and strength together.
		float flick = 0.85f + 0.15f * Mth.sin(time * 2.1f + seed);
		float a = 0.50f * heat * flick;
		FlameHands.softGlow(glow, pose, c, right, up, radius * 3.2f * flick, FireFx.HEAT[0] * a, FireFx.HEAT[1] * a, FireFx.HEAT[2] * a);
	}
}
