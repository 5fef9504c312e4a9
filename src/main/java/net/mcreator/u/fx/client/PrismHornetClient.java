/*
 * Mirrors server-driven prism hornets on the client and draws them. Packet handlers (onStart,
 * onState, onHit, onEnd) create or update per-hornet records in HS and queue blooms and particle
 * motes. The client tick snapshots each record's previous pose, advances it with the same motion
 * procedures the server uses, appends a trail sample and refreshes its dynamic light. Records
 * finishing their fade are then dropped. The render stage interpolates each hornet between ticks
 * and draws it in three batches: glass bodies, then edges and trails, then halos and blooms. A
 * change of client level discards all records and blooms.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.client.ReplayCompat;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.procedures.PrismHornetProcedure;
import net.mcreator.u.procedures.PrismSwarmProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client mirror of the prism hornet: follows server state packets, steps the motion locally
 * between them, and renders the glass body, edges, halo, trail ribbon and blooms.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class PrismHornetClient {
	private PrismHornetClient() {
	}

	private static final float SIZE = 0.78f;
	// Motion states, matching PrismHornetProcedure.
	private static final int FLY = 0, DIVE = 1, LOOP = 2, OUT = 3;
	// Ticks over which a server correction is blended out.
	private static final int CORR_TICKS = 4;
	/**
	 * Ticks a hornet keeps drawing once fading starts; tick() removes it when fade reaches this
	 * value, while the render grows it up to 1.2x and fades it out.
	 */
	private static final int FADE_TICKS = 10;
	/**
	 * Maximum trail samples kept, one per tick; drawTrail also cuts the ribbon by length.
	 */
	private static final int TRAIL_N = 14;
	// Render-only forward stretch at full speed.
	private static final float STRETCH = 0.45f;
	/**
	 * Trail length is TRAIL_BASE + speed * TRAIL_PER_SPEED, capped at TRAIL_MAX: speed 1.5 gives
	 * 0.9 + 2.7 = 3.6, speed 3 gives 6.3 and is cut to 5.6.
	 */
	private static final double TRAIL_BASE = 0.90, TRAIL_PER_SPEED = 1.80, TRAIL_MAX = 5.60;
	// Dynamic light stream id base and light level.
	private static final int LIGHT_STREAM = 7_600_000, LIGHT = 10;

	private static final float[] HOT = PrismShardClient.HOT;
	private static final float[] GOLD = PrismShardClient.GOLD;

	/**
	 * Per-hornet client record; m is the motion state passed to the shared swarm procedures. fade
	 * is -1 while live and counts up from 0 once the hornet is ending.
	 */
	private static final class H {
		final int id, owner, seed0;
		final PrismSwarmProcedure.Mot m;
		int target = -1, seed, passes, hits;
		int corrAge = CORR_TICKS, fade = -1;
		boolean chain;

		// Previous tick pose, for interpolation.
		Vec3 prev, prevVel;

		Vec3 corr = Vec3.ZERO;
		float spin, prevSpin;
		final ArrayDeque<Vec3> trail = new ArrayDeque<>();

		H(int id, int owner, Vec3 pos, Vec3 vel) {
			this.id = id;
			this.owner = owner;
			// Fixed for the hornet's lifetime, unlike seed which each state packet replaces, so
			// edge and halo patterns in the render stay steady.
			seed0 = id * 193 + 41;
			m = new PrismSwarmProcedure.Mot(pos, vel);
			m.state = FLY;
			prev = pos;
			prevVel = vel;
		}
	}

	/**
	 * Short-lived glow; the tick increments age and removes the bloom when age reaches life.
	 */
	private static final class Bloom {
		final Vec3 pos;
		final float size;
		final int life;
		int age;

		Bloom(Vec3 pos, float size, int life) {
			this.pos = pos;
			this.size = size;
			this.life = life;
		}
	}

	/**
	 * Keyed by the hornet id carried in every packet; lastLevel detects a level change in the
	 * tick.
	 */
	private static final Map<Integer, H> HS = new HashMap<>();
	private static final List<Bloom> BLOOMS = new ArrayList<>();
	private static ClientLevel lastLevel;

	/**
	 * Registers a hornet, replacing any record with the same id, and bursts six motes along its
	 * launch direction, or +Z when the velocity is near zero.
	 */
	public static void onStart(int id, int owner, Vec3 pos, Vec3 vel) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		H h = new H(id, owner, pos, vel);
		HS.put(id, h);
		// Start bloom at the launch point.
		BLOOMS.add(new Bloom(pos, 0.45f, 5));
		RandomSource r = level.random;
		Vec3 d = vel.lengthSqr() > 1.0e-6 ? vel.normalize() : new Vec3(0, 0, 1);
		for (int i = 0; i < 6; i++)
			PrismShardClient.mote(level, pos, d.scale(0.06 + r.nextDouble() * 0.10).add(rnd(r, 0.05)),
					0.03f + r.nextFloat() * 0.02f, 8 + r.nextInt(6));
	}

	/**
	 * Applies an authoritative server state. The previously shown position is kept as a
	 * correction offset that blends out over CORR_TICKS.
	 */
	public static void onState(int code, int target, Vec3 pos, Vec3 vel) {
		// code packs id, passes, chain flag, state and seed.
		int id = code >> 12 & 0xFFF, passes = code >> 8 & 0xF, state = code >> 4 & 0x7, seed = code & 0xF;
		// Bit 7 holds the chain flag between the 4-bit passes and 3-bit state fields; id 3, passes
		// 2, chain set, state LOOP (2), seed 5 packs to 12965.
		boolean chain = (code >> 7 & 1) != 0;
		H h = HS.get(id);
		// A hornet first seen through a state packet gets owner -1.
		if (h == null) {
			// State for a hornet this client never saw start.
			ClientLevel level = Minecraft.getInstance().level;
			if (level == null)
				return;
			h = new H(id, -1, pos, vel);
			HS.put(id, h);
		}
		// Once fading, later state packets are ignored so the ending hornet is not pulled back
		// into flight.
		if (h.fade >= 0)
			return; // already fading
		// Where the hornet is drawn at the end of the current tick: position plus the remaining
		// correction at partial tick 1.
		Vec3 shown = h.m.pos.add(h.corr.scale(corrK(h, 1.0f)));
		h.m.pos = pos;
		h.m.vel = vel;
		h.m.speed = vel.length();

		h.m.state = state;
		h.m.stateAge = 0; // stateAge isn't broadcast, advance local and reset here
		h.m.armed = false;
		// Setting prev one velocity step back lets the next frames interpolate along the new
		// motion; the jump from the old position is covered by corr instead.
		h.prev = pos.subtract(vel);
		h.prevVel = vel;

		// The offset from the new position back to the shown one is added in render and faded by
		// corrK, so the hornet slides over CORR_TICKS; jumps over 6 blocks (36 squared) snap.
		h.corr = shown.subtract(pos);
		if (h.corr.lengthSqr() > 36)
			h.corr = Vec3.ZERO;
		h.corrAge = 0;
		h.target = target;
		h.seed = seed;
		h.passes = passes;
		h.chain = chain;
	}

	/**
	 * n is the running hit count; n >= 8 is the final hit with a larger bloom, 18 motes, a shock
	 * ring and a shake for the local owner. For n = 4 the bloom is 0.76 wide, lives 5 ticks, with
	 * 8 forward motes.
	 */
	public static void onHit(int id, Vec3 pos, Vec3 vel, int n) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		H h = HS.get(id);
		if (h != null)
			h.hits = n;
		boolean fin = n >= 8;
		RandomSource r = level.random;
		Vec3 d = vel.lengthSqr() > 1.0e-6 ? vel.normalize() : new Vec3(0, 1, 0);
		BLOOMS.add(new Bloom(pos, fin ? 1.30f : 0.60f + 0.04f * n, fin ? 8 : 5));
		int k = fin ? 18 : 6 + n / 2;
		for (int i = 0; i < k; i++) {
			Vec3 v = d.scale((0.08 + r.nextDouble() * (fin ? 0.22 : 0.15))).add(rnd(r, fin ? 0.12 : 0.07));
			PrismShardClient.mote(level, pos, v, 0.03f + r.nextFloat() * 0.03f, 8 + r.nextInt(fin ? 12 : 7));
		}
		// A few motes also spray back against the travel direction.
		for (int i = 0; i < (fin ? 6 : 2); i++)
			PrismShardClient.mote(level, pos, d.scale(-0.05 - r.nextDouble() * 0.06).add(rnd(r, 0.05)), 0.03f,
					6 + r.nextInt(5));
		if (fin) {
			FxRecipes.shockRing(level, pos.x, pos.y, pos.z, d, 0.05f, 0.75f, 7, 0.55f, 0, GOLD);
			if (h != null && ReplayCompat.isLocal(h.owner))
				FlightClient.shake(0.18f, 4);
		}
	}

	/**
	 * Reason 1 is an impact that snaps and freezes the hornet; any other reason fades it where it
	 * is shown. Both put it in OUT.
	 */
	public static void onEnd(int id, Vec3 pos, Vec3 vel, int reason) {
		ClientLevel level = Minecraft.getInstance().level;
		H h = HS.get(id);
		if (level == null)
			return;
		RandomSource r = level.random;
		// Reason 1 is an impact: snap to the reported point. Otherwise end where it is shown.
		Vec3 at = h != null ? h.m.pos.add(h.corr.scale(corrK(h, 1.0f))) : pos;
		if (reason == 1) {
			at = pos;
			Vec3 d = vel.lengthSqr() > 1.0e-6 ? vel.normalize() : new Vec3(0, 1, 0);
			BLOOMS.add(new Bloom(at, 0.80f, 6));
			for (int i = 0; i < 16; i++)
				PrismShardClient.mote(level, at, d.scale(-0.05 - r.nextDouble() * 0.15).add(rnd(r, 0.12)),
						0.03f + r.nextFloat() * 0.035f, 8 + r.nextInt(10));
			chips(level, at, d);
			if (h != null) {
				h.m.pos = at;
				h.m.vel = Vec3.ZERO;
				// Starting fade at 8 leaves only two ticks before removal at FADE_TICKS.
				h.fade = 8;
			}
		} else {
			// A non-impact end for a hornet that is already fading adds no second burst.
			if (h != null && h.fade >= 0)
				return;
			BLOOMS.add(new Bloom(at, 0.50f, 6));
			for (int i = 0; i < 8; i++)
				PrismShardClient.mote(level, at, rnd(r, 0.05).add(0, 0.02, 0), 0.03f, 14 + r.nextInt(10));
			if (h != null && h.fade < 0)
				h.fade = 0;
		}
		if (h == null)
			return;
		// stateAge 6 means step's OUT branch finds the fade already running and adds no extra
		// bloom.
		h.m.state = OUT;
		h.m.stateAge = 6;
	}

	/**
	 * Light streams are cleared before the records go, since otherwise only tick removal clears
	 * them.
	 */
	public static void clear() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null)
			for (H h : HS.values())
				FireLight.clearStream(level, LIGHT_STREAM + h.id);
		HS.clear();
		BLOOMS.clear();
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// Runs before the pause check, so a level change, including to no level, drops every
		// hornet and bloom even while paused.
		if (level != lastLevel) { HS.clear(); BLOOMS.clear(); lastLevel = level; }
		if (level == null || mc.isPaused() || FxClock.frozen())
			return;
		// Blooms age only while the game runs and go once age reaches life.
		BLOOMS.removeIf(b -> ++b.age >= b.life);
		if (HS.isEmpty())
			return;
		Iterator<H> it = HS.values().iterator();
		while (it.hasNext()) {
			H h = it.next();
			// Removing through the iterator keeps the map walk valid; the light stream is cleared
			// first.
			if (tick(level, h)) {
				FireLight.clearStream(level, LIGHT_STREAM + h.id);
				it.remove();
			}
		}
	}

	/**
	 * Returns true when the record should be removed. prev, prevVel and prevSpin are captured
	 * before stepping so the render lerps from last tick to this one.
	 */
	private static boolean tick(ClientLevel level, H h) {
		h.prev = h.m.pos;
		h.prevVel = h.m.vel;
		h.prevSpin = h.spin;
		if (h.corrAge < CORR_TICKS)
			h.corrAge++;
		if (h.fade >= 0 && ++h.fade >= FADE_TICKS)
			return true;
		// onState resets stateAge on every packet, so this cap counts ticks since the last state
		// change.
		if (h.m.stateAge > 400)
			return true; // safety cap

		step(level, h);
		// Spin rate rises with speed: at speed 2 it advances 0.54 per tick.
		h.spin += 0.24f + (float) h.m.speed * 0.15f;
		// Trail fed with the same pose the head is drawn at, including the fading correction, so
		// the tapering ribbon meets the glyph without a seam.
		h.trail.addLast(h.m.pos.add(h.corr.scale(corrK(h, 1.0f))));
		while (h.trail.size() > TRAIL_N)
			h.trail.removeFirst();

		RandomSource r = level.random;
		// At speeds over 1.2, about one tick in three drops a mote half a tick behind.
		if (h.fade < 0 && h.m.speed > 1.2 && r.nextInt(3) == 0)
			PrismShardClient.mote(level, h.m.pos.subtract(h.m.vel.scale(0.5)), h.m.vel.scale(0.05), 0.028f, 8);
		// Live hornets refresh their dynamic light each tick; fading ones clear their stream.
		if (h.fade < 0)
			FireLight.set(level, (LIGHT_STREAM + h.id) * 4, h.m.pos, LIGHT);
		else
			FireLight.clearStream(level, LIGHT_STREAM + h.id);
		return false;
	}

	/**
	 * Local mirror of the server's motion step, run between state packets.
	 */
	private static void step(ClientLevel level, H h) {
		// Motion changes here last only until the next state packet overwrites them.
		PrismSwarmProcedure.Mot m = h.m;
		switch (m.state) {
		case FLY -> {
			Vec3 b = PrismHornetProcedure.fly(level, m);
			// fly returns a bounce point, or null; fading hornets skip the bounce effect.
			if (b != null && h.fade < 0)
				bounce(level, b, m.vel);
		}
		case DIVE -> {
			// Without a live target the hornet steers at a point four velocity steps ahead.
			Entity t = h.target >= 0 ? level.getEntity(h.target) : null;
			if (t == null) {
				PrismSwarmProcedure.stepSteer(level, m, m.pos.add(m.vel.scale(4)), 2.5, 0.35, 0.55, true);
			} else {
				Vec3 aim = PrismSwarmProcedure.aimPoint(t, h.seed, h.hits);
				PrismSwarmProcedure.stepSteer(level, m, aim, 2.5, 0.35, 0.55, true);
				// Passing the aim point switches to LOOP locally, counts a pass and clears chain,
				// as the server would.
				if (PrismSwarmProcedure.passed(m, aim)) {
					m.state = LOOP;
					m.stateAge = 0;
					m.armed = false;
					h.passes++;
					h.chain = false;
				}
			}
		}
		case LOOP -> {
			Entity t = h.target >= 0 ? level.getEntity(h.target) : null;
			// The loop goal depends on seed, passes and chain; steering is gentler than in DIVE.
			Vec3 aim = t != null ? PrismHornetProcedure.loopGoal(t, h.seed, h.passes, h.chain)
					: m.pos.add(m.vel.scale(4));
			PrismSwarmProcedure.stepSteer(level, m, aim, 1.05, 0.30, 0.34, false);
		}
		case OUT -> {
			// Velocity decays by 0.82 each tick, to about 0.30 of its start after six ticks, when
			// the fade begins with a bloom.
			m.vel = m.vel.scale(0.82);
			PrismSwarmProcedure.move(level, m);
			m.stateAge++;
			m.speed = m.vel.length();
			if (m.stateAge >= 6 && h.fade < 0) {
				h.fade = 0;
				BLOOMS.add(new Bloom(m.pos, 0.55f, 6));
				RandomSource r = level.random;
				for (int i = 0; i < 6; i++)
					PrismShardClient.mote(level, m.pos, m.vel.scale(0.04).add(rnd(r, 0.05)), 0.03f,
							12 + r.nextInt(8));
			}
		}
		default -> {
		}
		}
	}

	private static void bounce(ClientLevel level, Vec3 at, Vec3 v) {
		RandomSource r = level.random;
		Vec3 d = v.lengthSqr() > 1.0e-6 ? v.normalize() : new Vec3(0, 1, 0);
		BLOOMS.add(new Bloom(at, 0.55f, 5));
		for (int i = 0; i < 9; i++)
			PrismShardClient.mote(level, at, d.scale(0.05 + r.nextDouble() * 0.14).add(rnd(r, 0.09)),
					0.03f + r.nextFloat() * 0.03f, 7 + r.nextInt(8));
		chips(level, at, d.scale(-1));
	}

	/**
	 * Chips appear only if the block 0.1 along dir is solid; they spawn 0.1 back from the point
	 * and fly against dir with a slight upward push.
	 */
	private static void chips(ClientLevel level, Vec3 at, Vec3 dir) {
		if (!Fx.ready())
			return;
		BlockState st = level.getBlockState(BlockPos.containing(at.add(dir.scale(0.1))));
		if (st.isAir())
			return;
		RandomSource r = level.random;
		for (int i = 0; i < 4; i++) {
			Vec3 v = dir.scale(-(0.08 + r.nextDouble() * 0.1)).add(rnd(r, 0.07)).add(0, 0.06, 0);
			Vec3 p = at.subtract(dir.scale(0.1));
			Fx.chip(level, p.x, p.y, p.z, st).subRegion(0.25f).size(0.05f, 0.04f)
					.velocity(v.x, v.y, v.z).physics(0.94, 0.05).life(12 + r.nextInt(10)).collide().spawn();
		}
	}

	/**
	 * Share of the correction still applied: 1 at corrAge + pt = 0, 0 at CORR_TICKS, eased by
	 * smoothstep. corrAge 2, pt 0 gives k 0.5 and 0.5 remaining; corrAge 1 gives 0.84.
	 */
	private static float corrK(H h, float pt) {
		float k = Mth.clamp((h.corrAge + pt) / CORR_TICKS, 0f, 1f);
		return 1f - k * k * (3f - 2f * k);
	}

	// === render ===========================================================

	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		if (HS.isEmpty() && BLOOMS.isEmpty())
			return;
		PrismStage.run(event, PrismHornetClient::drawStage);
	}

	/**
	 * Each batch is ended before the next starts: glass bodies, then edges and trails, then halos
	 * and blooms. geos, drawn and heads stay parallel by index.
	 */
	private static void drawStage(RenderLevelStageEvent event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null)
			return;
		float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
		Camera camera = event.getCamera();
		Vec3 cam = camera.getPosition();
		// Screen axes for billboards (left vector flipped to right).
		Vector3f leftV = camera.getLeftVector(), upV = camera.getUpVector();
		Vector3f camRight = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z()), camUp = new Vector3f(upV.x(), upV.y(),
				upV.z());
		Matrix4f pose = event.getPoseStack().last().pose();
		MultiBufferSource.BufferSource buffers = IrisOverlay.world();
		// Wrapping game time keeps the float precise enough for animation.
		float time = (level.getGameTime() % 100_000L) + pt;

		List<PrismShardClient.Geo> geos = new ArrayList<>();
		List<H> drawn = new ArrayList<>();
		List<Vec3> heads = new ArrayList<>();
		for (H h : HS.values()) {
			// Interpolated position plus the fading correction; hornets over 160 blocks away are
			// skipped.
			Vec3 p = h.prev.lerp(h.m.pos, pt).add(h.corr.scale(corrK(h, pt)));
			if (p.distanceToSqr(cam) > 160 * 160)
				continue;
			Vec3 v = h.prevVel.lerp(h.m.vel, pt);
			Vec3 dir = v.lengthSqr() > 1.0e-5 ? v.normalize() : new Vec3(0, 1, 0);
			float sk = PrismSwarmClient.speedK(v.length());
			// fk runs 0 to 1 over the fade; it enlarges the body and its opacity argument is 1 -
			// fk.
			float fk = h.fade >= 0 ? Mth.clamp((h.fade + pt) / FADE_TICKS, 0f, 1f) : 0f;
			float scale = SIZE * (1f + 0.2f * fk);
			float st = 1f + STRETCH * sk;
			// Shift the tip forward so the stretched body stays ahead of the position.
			Vec3 tip = p.add(dir.scale(0.63f * scale * (0.5f + 0.5f * (st - 1f))));
			PrismShardClient.Geo g = PrismShardClient.geoAt(tip, dir, Mth.lerp(pt, h.prevSpin, h.spin), scale,
					1f - fk, 0.9f + 0.55f * sk, cam);
			if (g == null)
				continue;
			PrismSwarmClient.stretch(g, st);
			geos.add(g);
			drawn.add(h);
			// Fading hornets get a null head, so no trail; otherwise the trail starts 0.3 of the
			// body offset behind the drawn position.
			heads.add(fk <= 0 ? p.subtract(dir.scale(0.63f * scale * 0.3)) : null);
		}

		if (!geos.isEmpty()) {
			VertexConsumer glass = buffers.getBuffer(PrismRenderTypes.glass());
			for (PrismShardClient.Geo g : geos)
				PrismShardClient.drawGlass(glass, pose, g);
			buffers.endBatch(PrismRenderTypes.glass());
		}

		VertexConsumer light = buffers.getBuffer(PrismRenderTypes.light());
		for (int i = 0; i < geos.size(); i++) {
			PrismShardClient.drawEdges(light, pose, geos.get(i), false, drawn.get(i).seed0, time);
			if (heads.get(i) != null)
				drawTrail(light, pose, drawn.get(i), heads.get(i), cam, pt);
		}
		buffers.endBatch(PrismRenderTypes.light());

		VertexConsumer glow = buffers.getBuffer(PrismRenderTypes.soft());
		for (int i = 0; i < geos.size(); i++) {
			H h = drawn.get(i);
			float sk = PrismSwarmClient.speedK(h.prevVel.lerp(h.m.vel, pt).length());
			PrismShardClient.drawHalo(glow, pose, geos.get(i), 0.42f + 0.30f * sk, h.seed0, time, camRight, camUp);
		}
		// k falls from 1 to 0 over the bloom's life; size grows to 1.2x while opacity falls as k
		// squared, with a smaller hot core inside.
		for (Bloom b : BLOOMS) {
			float k = 1f - (b.age + pt) / b.life;
			if (k <= 0)
				continue;
			Vec3 c = b.pos.subtract(cam);
			Vector3f cv = new Vector3f((float) c.x, (float) c.y, (float) c.z);
			float a = k * k * PrismShardClient.near(cv.length());
			float sz = b.size * (0.60f + 0.60f * (1f - k));
			FlameHands.softGlow(glow, pose, cv, camRight, camUp, sz, GOLD[0] * a * 0.7f, GOLD[1] * a * 0.65f,
					GOLD[2] * a * 0.5f);
			FlameHands.softGlow(glow, pose, cv, camRight, camUp, sz * 0.32f, HOT[0] * a, HOT[1] * a, HOT[2] * a);
		}
		buffers.endBatch(PrismRenderTypes.soft());
	}

	/** Tapered ribbon through the trail history, running back from the head. */
	private static void drawTrail(VertexConsumer vc, Matrix4f pose, H h, Vec3 head, Vec3 cam, float pt) {
		// Needs two samples to form a segment.
		if (h.trail.size() < 2)
			return;
		Vec3 v = h.prevVel.lerp(h.m.vel, pt);
		double speed = v.length();
		float sk = PrismSwarmClient.speedK(speed);
		double maxLen = Math.min(TRAIL_MAX, TRAIL_BASE + speed * TRAIL_PER_SPEED);
		Vec3 dir = speed > 1.0e-4 ? v.scale(1 / speed) : new Vec3(0, 1, 0);
		// Walk back from the head through the history, capped at maxLen.
		List<Vec3> pts = new ArrayList<>(TRAIL_N + 1);
		pts.add(head);
		double total = 0;
		Vec3 last = head;
		var it = h.trail.descendingIterator();
		boolean first = true;
		// Walks from newest to oldest sample until the covered length reaches maxLen.
		while (it.hasNext() && total < maxLen) {
			Vec3 p = it.next();
			if (first) {
				first = false;
				// Skip the newest sample if it is not behind the head.
				if (p.subtract(head).dot(dir) > -1e-3)
					continue;
			}
			double d = p.distanceTo(last);
			// Near-duplicate samples would make zero-length segments and are skipped.
			if (d < 1e-3)
				continue;
			if (total + d > maxLen) {
				// The last segment is clipped to reach maxLen exactly: with 3.0 covered, maxLen
				// 3.6 and a 1.0 segment, the point lands 0.6 along it.
				p = last.add(p.subtract(last).scale((maxLen - total) / d));
				d = maxLen - total;
			}
			pts.add(p);
			total += d;
			last = p;
		}
		// A ribbon shorter than 0.05 draws nothing.
		if (pts.size() < 2 || total < 0.05)
			return;
		// Width scales from 0.75x to 1.35x of the base with speed, opacity from 0.32 to 0.77.
		float wBase = 0.07897499f * (0.75f + 0.6f * sk);
		float aBase = 0.32f + 0.45f * sk;
		double run = 0;
		for (int i = 0; i < pts.size() - 1; i++) {
			Vec3 a = pts.get(i), b = pts.get(i + 1);
			double seg = a.distanceTo(b);
			// Taper over the length actually covered, not over the sample count.
			float k0 = (float) (run / total), k1 = (float) ((run + seg) / total);
			run += seg;
			Vector3f pa = new Vector3f((float) (a.x - cam.x), (float) (a.y - cam.y), (float) (a.z - cam.z));
			Vector3f pb = new Vector3f((float) (b.x - cam.x), (float) (b.y - cam.y), (float) (b.z - cam.z));
			float nearK = PrismShardClient.near(pa.length());
			// Width tapers linearly, alpha quadratically, toward the tail.
			float w0 = wBase * (1 - k0), w1 = wBase * (1 - k1);
			float al0 = aBase * (1 - k0) * (1 - k0) * nearK, al1 = aBase * (1 - k1) * (1 - k1) * nearK;
			PrismShardClient.softBand(vc, pose, pa, pb, w0, w1, GOLD, al0, al1);
			// A narrow hot core at 22% width and 1.3x opacity runs inside the gold band.
			PrismShardClient.softBand(vc, pose, pa, pb, w0 * 0.22f, w1 * 0.22f, HOT, al0 * 1.3f, al1 * 1.3f);
		}
	}

	/**
	 * Uniform random offset within a cube of half-width s.
	 */
	private static Vec3 rnd(RandomSource r, double s) {
		return new Vec3((r.nextDouble() - 0.5) * 2 * s, (r.nextDouble() - 0.5) * 2 * s,
				(r.nextDouble() - 0.5) * 2 * s);
	}
}
