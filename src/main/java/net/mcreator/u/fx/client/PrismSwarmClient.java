package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.client.ReplayCompat;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.procedures.PrismSwarmProcedure;
import net.mcreator.u.procedures.PrismVolleyProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the Prismatic Swarm.
 *
 * <h4>Phase one — the throw.</h4>
 * The caster holds up one palm (first person through the hand render, third person through
 * the reported palm or the {@link PrismVolleyProcedure#palmTop} frame) while motes trickle
 * inward and a single crystal grows on it. At the crush ({@link PrismSwarmClient#onCrush})
 * the crystal releases: a bloom, a pop of motes, a camera shake for the caster.
 *
 * <h4>Phase two — the eighteen.</h4>
 * From the crush on, {@link #COUNT} prisms are drawn with the shared {@link PrismShardClient}
 * geometry and a speed wake. Each prism animates locally from its broadcast
 * {@link PrismSwarmProcedure.Mot}, blend-corrected whenever a state packet arrives, using the
 * procedure's own step functions.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class PrismSwarmClient {
	private PrismSwarmClient() {}

	// the cast age at which the crush happens
	private static final int CRUSH = 14;
	// ticks the phase-one crystal takes to grow to full size
	private static final int FORM = 9;
	// how many prisms the one cast bursts into
	private static final int COUNT = 18;
	// prism size (blocks) after the crush
	private static final float SIZE = 0.62f;
	// size of the phase-one crystal on the palm
	private static final float CRYSTAL = 1.25f;
	// ticks the phase-one crystal is squeezed before the crush
	private static final int SQUEEZE = 3;
	// target-switch blend: the shown point slides onto the new course over this many ticks —
	// a retarget reads as a bend, not a teleport.
	private static final int CORR_TICKS = 4;
	// ticks a prism takes to fade out
	private static final int FADE_TICKS = 10;
	// length of the speed wake (trailing recorded positions)
	private static final int TRAIL_N = 12;
	// extra crystal length at peak speed
	private static final float STRETCH = 0.4f;
	// trail length: a base stem plus a share of the speed, capped
	private static final double TRAIL_BASE = 0.7d;
	private static final double TRAIL_PER_SPEED = 1.5d;
	private static final double TRAIL_MAX = 4.6d;

	// arm hold: raise over RAISE ticks, start lowering LOWER_AT ticks after the crush, over LOWER ticks
	private static final float RAISE = 4.0f;
	private static final float LOWER_AT = 3.0f;
	private static final float LOWER = 7.0f;

	// per-cast light stream key base (7500000 + castId)
	private static final int LIGHT_STREAM = 7500000;
	private static final int LIGHT = 9;

	private static final float[] HOT = PrismShardClient.HOT;
	private static final float[] GOLD = PrismShardClient.GOLD;

	// shard motion states, as carried in the state packets
	private static final int ORBIT = 0;
	private static final int DIVE = 1;
	private static final int LOOP = 2;
	private static final int FINALE = 3;
	private static final int OUT = 4;

	// first-person arm pose: raised (hand up) and lowered pivot/direction.
	private static final Vector3f FP_PIVOT = new Vector3f(0.34f, -0.5f, -0.26f);
	private static final Vector3f FP_DIR = new Vector3f(-0.1f, 0.14f, -1.0f).normalize();
	private static final Vector3f FP_PIVOT_DOWN = new Vector3f(0.44f, -1.05f, -0.2f);
	private static final Vector3f FP_DIR_DOWN = new Vector3f(0.05f, -1.0f, -0.35f).normalize();

	/** One prism. Created at the crush with the velocity from {@link PrismSwarmProcedure#burstVel},
	 *  so the first state packet is a correction, not a reveal. */
	private static final class Sh {
		final int idx;
		final int seed0; // per-crystal seed for edge and halo flicker
		final PrismSwarmProcedure.Mot m;
		int target = -1;
		int seed;
		/**
		 * A shard starts with its correction already spent, so corrK gives 0 and the raw position
		 * is shown.
		 */
		int corrAge = CORR_TICKS;
		int fade = -1;
		Vec3 prev, prevVel, corr = Vec3.ZERO;
		// drawn roll, started from the shard index
		float spin, prevSpin;
		// set once the fade completes
		boolean gone;
		final ArrayDeque<Vec3> trail = new ArrayDeque<>();

		Sh(int idx, Vec3 pos, Vec3 vel) {
			this.idx = idx;
			seed0 = idx * 193 + 41;
			m = new PrismSwarmProcedure.Mot(pos, vel);
			prev = pos;
			prevVel = vel;
			spin = prevSpin = idx * 0.9f;
		}
	}

	/**
	 * One cast, keyed by its id. age counts from the start, and t counts only after the crush.
	 */
	private static final class Sw {
		final int id;
		final int owner; // caster's entity id
		int age = -1;
		int t = -1; // motion clock — phase two only
		int endAge = -1;
		boolean crushed;
		boolean finale;
		int finaleTarget = -1;
		Vec3 finalePoint;
		Vec3 center, lastCenter;
		// third-person palm reported through palm(), and its offset from the caster's position
		Vec3 tpPalm, tpRel;
		// the caster's first-person palm, written by onRenderHand and read by palmNow
		Vec3 fpPalm;
		/**
		 * Starting far in the past means no report counts as recent until palm() is called.
		 */
		int tpFrame = -100;
		final List<Sh> shards = new ArrayList<>();

		Sw(int id, int owner) {
			this.id = id;
			this.owner = owner;
		}
	}

	/** Additive pulse at a point (flare / bloom). */
	static final class Bloom {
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

	private static final Map<Integer, Sw> SWARMS = new HashMap<>();
	private static final List<Bloom> BLOOMS = new ArrayList<>();
	private static net.minecraft.client.multiplayer.ClientLevel lastLevel;
	private static int frame;

	/** The throw begins. Nothing to render yet: the trickle alone shows the moment. */
	public static void onStart(int id, int owner) {
		// Restarting an id drops the earlier cast and its light first.
		Sw old = SWARMS.remove(id);
		if (old != null)
			clearLight(old);
		Sw sw = new Sw(id, owner);
		sw.age = 0;
		SWARMS.put(id, sw);
	}

	/** THE CRUSH: the {@link #COUNT} prisms burst from the caster's palm (or the server's palm
	 *  position if none is known here), each flying its {@link PrismSwarmProcedure#burstVel}. */
	public static void onCrush(int id, int owner, Vec3 palmServer) {
		net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		Sw sw = SWARMS.get(id);
		// A crush with no prior start still creates the cast, so the prisms appear.
		if (sw == null)
			SWARMS.put(id, sw = new Sw(id, owner));
		sw.crushed = true;
		// The age jumps to the crush age, so the arm timing lines up with the crush even if ticks
		// were missed.
		sw.age = CRUSH;
		sw.t = 0;
		Entity o = level.getEntity(owner);
		Vec3 palm = palmNow(sw, o, 1f);
		if (palm == null)
			palm = palmServer;
		// the burst starts just above the palm
		palm = palm.add(0, 0.18, 0);
		// The list is cleared so a repeated crush cannot double the shards. List position must
		// equal the index that onState decodes.
		sw.shards.clear();
		for (int i = 0; i < COUNT; i++)
			sw.shards.add(new Sh(i, palm, PrismSwarmProcedure.burstVel(id, i)));
		if (o != null)
			sw.center = sw.lastCenter = PrismSwarmProcedure.center(o);
		BLOOMS.add(new Bloom(palm, 1.1f, 7));
		RandomSource r = level.random;
		for (int i = 0; i < 26; i++) {
			Vec3 v = rnd(r, 1d).normalize().scale(0.12 + r.nextDouble() * 0.22);
			PrismShardClient.mote(level, palm.add(v.scale(0.4)), v, 0.035f + r.nextFloat() * 0.03f, 12 + r.nextInt(10));
		}
		if (ReplayCompat.isLocal(owner))
			FlightClient.shake(0.22f, 5);
	}

	/** A shard's new course from the server. {@code code} packs cast id (12 bits), shard index
	 *  (5 bits), motion state (3 bits) and aim seed (4 bits). */
	public static void onState(int code, int target, Vec3 pos, Vec3 vel) {
		// Layout, high to low: cast id in bits 12–23, shard index in 7–11, motion state in 4–6,
		// aim seed in 0–3. For example, id 3, index 5, DIVE (1), seed 10 pack to 12954 and unpack
		// back to the same four values.
		int id = (code >> 12) & 0xFFF;
		int idx = (code >> 7) & 0x1F;
		int state = (code >> 4) & 0x7;
		int seed = code & 0xF;
		Sw sw = SWARMS.get(id);
		// Shards exist only after the crush, so a state packet that arrives before it finds an
		// empty list and is dropped.
		if (sw == null || idx >= sw.shards.size())
			return;
		Sh s = sw.shards.get(idx);
		// A fading or finished shard keeps its last course. A late retarget must not pull it back
		// into flight.
		if (s.gone || s.fade >= 0)
			return;
		// the point currently shown, so the new course blends in from there
		Vec3 shown = s.m.pos.add(s.corr.scale(corrK(s, 1f)));
		s.m.pos = pos;
		s.m.vel = vel;
		s.m.speed = vel.length();
		s.m.state = state;
		s.m.stateAge = 0;
		s.m.armed = false;
		// prev is set one velocity step behind, so the render lerp from prev to pos runs along the
		// new course rather than from the stale position.
		s.prev = pos.subtract(vel);
		s.prevVel = vel;
		// The gap between the shown point and the new position is carried as an offset and eased
		// to zero by corrK, so the shard bends onto its new course.
		s.corr = shown.subtract(pos);
		// 36 is 6 blocks squared. A gap larger than that is dropped and the shard jumps.
		if (s.corr.lengthSqr() > 36) // too far off to blend: snap
			s.corr = Vec3.ZERO;
		s.corrAge = 0;
		s.target = target;
		s.seed = seed;
	}

	/** A prism hit something: a bloom and a spray of motes along its velocity. */
	public static void onHit(int id, Vec3 pos, Vec3 vel, boolean fin) {
		net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		RandomSource r = level.random;
		BLOOMS.add(new Bloom(pos, fin ? 0.9f : 0.5f, fin ? 6 : 4));
		Vec3 d = vel.lengthSqr() > 1.0E-6 ? vel.normalize() : new Vec3(0, 1, 0);
		int n = fin ? 9 : 4;
		for (int i = 0; i < n; i++) {
			Vec3 v = d.scale(0.08 + r.nextDouble() * 0.14).add(rnd(r, 0.07));
			PrismShardClient.mote(level, pos, v, 0.03f + r.nextFloat() * 0.025f, 8 + r.nextInt(7));
		}
	}

	/** The whole cast locks onto one target. */
	public static void onFinale(int id, int target, Vec3 point) {
		Sw sw = SWARMS.get(id);
		if (sw == null)
			return;
		sw.finale = true;
		sw.finaleTarget = target;
		sw.finalePoint = point;
	}

	/** The retirement. A crushed cast dissolves its crystals. */
	public static void onEnd(int id, int reason) {
		Sw sw = SWARMS.get(id);
		if (sw == null)
			return;
		if (sw.crushed && !sw.shards.isEmpty()) {
			sw.endAge = 0;
			for (Sh s : sw.shards)
				if (!s.gone && s.fade < 0)
					s.fade = -1 - (s.idx % 6); // a slow ripple, not one instant flash
		} else {
			clearLight(sw);
			// A cast ended before its crush has nothing to dissolve, so it is removed at once.
			SWARMS.remove(id);
		}
	}

	public static void clear() {
		// release the light streams while the level is still at hand
		net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
		// Lights are released before the map is emptied, because the ids are needed to find their
		// streams.
		if (level != null)
			for (Sw sw : SWARMS.values())
				FireLight.clearStream(level, LIGHT_STREAM + sw.id);
		SWARMS.clear();
		BLOOMS.clear();
	}

	private static void clearLight(Sw sw) {
		net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
		if (level != null)
			FireLight.clearStream(level, LIGHT_STREAM + sw.id);
	}

	// ---------- simulation ----------

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		net.minecraft.client.multiplayer.ClientLevel level = mc.level;
		// This check runs before the null and pause gate, so leaving a level (level becoming null)
		// also drops every swarm and bloom.
		if (level != lastLevel) { // level changed: the old swarms are stale
			SWARMS.clear();
			BLOOMS.clear();
			lastLevel = level;
		}
		if (level == null || mc.isPaused() || FxClock.frozen())
			return;
		// Blooms age and expire even when no swarm is left, which lets the last impact pulses
		// finish.
		BLOOMS.removeIf(b -> ++b.age >= b.life);
		if (SWARMS.isEmpty())
			return;

		Iterator<Sw> it = SWARMS.values().iterator();
		while (it.hasNext()) {
			Sw sw = it.next();
			if (tick(level, sw)) {
				FireLight.clearStream(level, LIGHT_STREAM + sw.id);
				it.remove();
			}
		}
	}

	private static boolean tick(net.minecraft.client.multiplayer.ClientLevel level, Sw sw) {
		sw.age++;
		Entity owner = level.getEntity(sw.owner);
		RandomSource r = level.random;

		if (!sw.crushed) {
			// PHASE ONE — the held pose. Motes trickle inward to the palm.
			if (sw.age > CRUSH + 40 || owner == null)
				return true; // the crush never came: dissolve unseen
			Vec3 palm = palmNow(sw, owner, 1f);
			// The inward trickle runs only until the crush age. After that the held pose waits
			// without motes.
			if (palm != null && sw.age <= CRUSH) {
				int n = 2;
				for (int i = 0; i < n; i++) {
					Vec3 off = rnd(r, 1d).normalize().scale(0.7 + r.nextDouble() * 0.6);
					PrismShardClient.mote(level, palm.add(off), off.scale(-0.13), 0.025f + r.nextFloat() * 0.02f, 9);
				}
			}
			return false;
		}

		if (sw.endAge >= 0)
			sw.endAge++;
		sw.t++;
		if (owner != null) {
			// On the first phase-two tick center is unset, so lastCenter equals center and the
			// carried velocity cVel starts at zero.
			sw.lastCenter = sw.center != null ? sw.center : PrismSwarmProcedure.center(owner);
			sw.center = PrismSwarmProcedure.center(owner);
		}
		// center stays null only if the caster was never found, either at the crush or since. With
		// nothing to orbit, the swarm is dropped.
		if (sw.center == null)
			return true;
		Vec3 cVel = sw.center.subtract(sw.lastCenter);

		boolean any = false;
		for (Sh s : sw.shards) {
			if (s.gone)
				continue;
			any = true;
			s.prev = s.m.pos;
			s.prevVel = s.m.vel;
			s.prevSpin = s.spin;
			if (s.corrAge < CORR_TICKS)
				s.corrAge++;

			// fade encodes the shard's end state. -1 means flying, below -1 means a staggered
			// wait, and 0 to FADE_TICKS-1 means fading. Reaching FADE_TICKS sets gone.
			if (s.fade < -1) {
				s.fade++; // dispersal lull — the crystal still holds its last course
			} else if (s.fade == -1 && sw.endAge >= 0) {
				s.fade = 0;
				Vec3 p = s.m.pos;
				BLOOMS.add(new Bloom(p, 0.4f, 6));
				for (int i = 0; i < 4; i++)
					PrismShardClient.mote(level, p, rnd(r, 0.04).add(0, 0.02, 0), 0.03f, 14 + r.nextInt(8));
			} else if (s.fade >= 0 && ++s.fade >= FADE_TICKS) {
				s.gone = true;
				continue;
			}

			step(level, sw, s, cVel);
			// the drawn spin ticks on speed, with a base roll at rest
			s.spin += 0.22f + (float) s.m.speed * 0.14f;

			// the continuous shown pose (blend-corrected) records the wake.
			s.trail.addLast(s.m.pos.add(s.corr.scale(corrK(s, 1f))));
			while (s.trail.size() > TRAIL_N)
				s.trail.removeFirst();

			// one faint speed puff behind a fast shard
			if (s.m.speed > 1.2 && r.nextInt(5) == 0)
				PrismShardClient.mote(level, s.m.pos.subtract(s.m.vel.scale(0.5)), s.m.vel.scale(0.05), 0.025f, 8);
		}

		// the light sits at the swarm's center while it lives, and goes out once it disperses
		if (any && sw.endAge < 0)
			FireLight.set(level, (LIGHT_STREAM + sw.id) * 4, sw.center, LIGHT);
		else
			FireLight.clearStream(level, LIGHT_STREAM + sw.id);
		// The swarm is removed once every shard is gone, or 22 ticks after the end. That covers
		// the longest path: a five-tick wait, one tick to start and ten ticks of fade.
		return !any || sw.endAge > FADE_TICKS + 12;
	}

	// ---------- motion (the step functions are shared with the server procedure) ----------

	private static void step(net.minecraft.client.multiplayer.ClientLevel level, Sw sw, Sh s, Vec3 cVel) {
		PrismSwarmProcedure.Mot m = s.m;
		switch (m.state) {
			case ORBIT -> PrismSwarmProcedure.stepOrbit(level, m, s.idx, sw.center, cVel, sw.t + 1);
			case DIVE -> {
				Entity t = s.target >= 0 ? level.getEntity(s.target) : null;
				if (t == null) { // target gone: coast straight on
					// With no target the shard steers at a point four velocity steps ahead, which
					// keeps its heading.
					PrismSwarmProcedure.stepSteer(level, m, m.pos.add(m.vel.scale(4)), 2.3, 0.3, 0.32, true);
					return;
				}
				Vec3 aim = PrismSwarmProcedure.aimPoint(t, s.seed, s.idx);
				PrismSwarmProcedure.stepSteer(level, m, aim, 2.3, 0.3, 0.32, true);
				if (PrismSwarmProcedure.passed(m, aim)) {
					m.state = LOOP;
					m.stateAge = 0;
					m.armed = false;
				}
			}
			case LOOP -> {
				Entity t = s.target >= 0 ? level.getEntity(s.target) : null;
				Vec3 aim = t != null ? t.getBoundingBox().getCenter() : sw.center;
				PrismSwarmProcedure.stepSteer(level, m, aim, 0.85, 0.22, 0.24, false);
			}
			case FINALE -> {
				Entity t = s.target >= 0 ? level.getEntity(s.target) : null;
				Vec3 aim = t != null ? PrismSwarmProcedure.aimPoint(t, s.seed, s.idx)
						: sw.finalePoint != null ? sw.finalePoint : m.pos.add(m.vel);
				PrismSwarmProcedure.stepSteer(level, m, aim, 3.1, 0.35, 0.6, true);
				if (PrismSwarmProcedure.passed(m, aim)) {
					m.state = OUT;
					m.stateAge = 0;
					m.armed = false;
				}
			}
			case OUT -> {
				PrismSwarmProcedure.move(level, m);
				m.stateAge++;
				// The s.fade < 0 guard makes the bloom and motes fire only once, even though OUT
				// keeps stepping while the shard fades.
				if (m.stateAge >= 6 && s.fade < 0) { // fade out six ticks after the pass, with a bloom
					s.fade = 0;
					BLOOMS.add(new Bloom(m.pos, 0.55f, 6));
					RandomSource r = level.random;
					for (int i = 0; i < 5; i++)
						PrismShardClient.mote(level, m.pos, m.vel.scale(0.04).add(rnd(r, 0.05)), 0.03f, 12 + r.nextInt(8));
				}
			}
			default -> {
			}
		}
	}

	// ---------- blend + palm tracking ----------

	/** Remaining share of a shard's course correction, smoothstepped out over {@link #CORR_TICKS}. */
	private static float corrK(Sh s, float pt) {
		// Smoothstep of elapsed correction time. corrAge 0 gives a share of 1, corrAge 2 gives
		// 0.5, and CORR_TICKS or more gives 0. A new shard starts with corrAge at CORR_TICKS, so
		// it shows no offset.
		float k = Mth.clamp((s.corrAge + pt) / CORR_TICKS, 0f, 1f);
		return 1f - k * k * (3f - 2f * k);
	}

	private static boolean firstPerson(Entity p) {
		Minecraft mc = Minecraft.getInstance();
		return p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()
				&& !FlightFirstPersonArms.drawingSelf() && !FlightFirstPersonArms.bodyShown();
	}

	private static boolean right(Entity p) {
		return !(p instanceof Player pl) || pl.getMainArm() == HumanoidArm.RIGHT;
	}

	/** Where the palm is, this frame. First person reads the rendered hand; third person a
	 *  recently reported palm, else the {@link PrismVolleyProcedure#palmTop} frame. */
	private static Vec3 palmNow(Sw sw, Entity p, float pt) {
		if (p == null)
			return null;
		// fpPalm is written by onRenderHand every frame the hand is drawn. It is only trusted
		// while the view is first person.
		if (firstPerson(p) && sw.fpPalm != null)
			return sw.fpPalm;
		// A third-person report counts for three render frames. It is stored relative to the
		// caster's position, so it follows the interpolated player between reports.
		if (sw.tpPalm != null && frame - sw.tpFrame <= 3)
			return p.getPosition(pt).add(sw.tpRel);
		if (p instanceof Player pl) {
			float body = Mth.rotLerp(pt, pl.yBodyRotO, pl.yBodyRot);
			float head = Mth.rotLerp(pt, pl.yHeadRotO, pl.yHeadRot);
			return PrismVolleyProcedure.palmTop(pl.getPosition(pt), body, head, pl.getViewXRot(pt), pl.isCrouching(),
					right(pl));
		}
		return p.getPosition(pt).add(0, 1.3, 0);
	}

	/** Whether this player has an uncrushed cast that still wants palm reports. */
	public static boolean wantsPalm(int playerId) {
		for (Sw sw : SWARMS.values())
			if (sw.owner == playerId && !sw.crushed)
				return true;
		return false;
	}

	/** Stores the reported third-person palm for the player's uncrushed casts. */
	public static void palm(int playerId, Vec3 world, Vec3 rel) {
		for (Sw sw : SWARMS.values())
			if (sw.owner == playerId && !sw.crushed) {
				sw.tpPalm = world;
				sw.tpRel = rel;
				sw.tpFrame = frame;
			}
	}

	// ---------- draw ----------

	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		// the frame counter must advance outside the empty gate, or palm()'s recency check
		// never accepts the position it just stored.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
			frame++;
			return;
		}
		if (SWARMS.isEmpty() && BLOOMS.isEmpty())
			return;
		PrismStage.run(event, PrismSwarmClient::drawStage);
	}

	/** Draws the phase-one crystals (third person), the prisms with their wakes, and the
	 *  blooms, through the shared geometry of {@link PrismShardClient}. */
	private static void drawStage(RenderLevelStageEvent event) {
		Minecraft mc = Minecraft.getInstance();
		net.minecraft.client.multiplayer.ClientLevel level = mc.level;
		if (level == null)
			return;
		float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));

		Camera camera = event.getCamera();
		Vec3 cam = camera.getPosition();
		Vector3f leftV = camera.getLeftVector();
		Vector3f upV = camera.getUpVector();
		Vector3f camRight = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
		Vector3f camUp = new Vector3f(upV.x(), upV.y(), upV.z());
		Matrix4f pose = event.getPoseStack().last().pose();
		MultiBufferSource.BufferSource buffers = IrisOverlay.world();
		// game ticks, wrapped to keep float precision
		float time = level.getGameTime() % 100000L + pt;

		// ---- collect the geometry first, then draw in fixed passes: glass, edges + wakes, halos + blooms.

		List<PrismShardClient.Geo> geos = new ArrayList<>();
		List<Integer> seeds = new ArrayList<>();
		List<Float> glows = new ArrayList<>();
		List<Sh> trailed = new ArrayList<>();
		List<Vec3> heads = new ArrayList<>();

		for (Sw sw : SWARMS.values()) {
			if (!sw.crushed) {
				Entity o = level.getEntity(sw.owner);
				if (o != null && !firstPerson(o)) {
					Vec3 palm = palmNow(sw, o, pt);
					PrismShardClient.Geo g = crystal(sw, palm, new Vec3(0, 1, 0), cam, pt, time);
					if (g != null) {
						geos.add(g);
						// The same seed is used for the first-person crystal, so both views
						// flicker alike.
						seeds.add(sw.id * 31);
						glows.add(0.5f);
					}
				}
				continue;
			}
			for (Sh s : sw.shards) {
				if (s.gone)
					continue;
				Vec3 p = s.prev.lerp(s.m.pos, pt).add(s.corr.scale(corrK(s, pt)));
				// Shards beyond 128 blocks from the camera are not drawn, and they leave no wake
				// that frame.
				if (p.distanceToSqr(cam) > 128.0 * 128.0)
					continue;
				Vec3 v = s.prevVel.lerp(s.m.vel, pt);
				Vec3 dir = v.lengthSqr() > 1.0E-5 ? v.normalize() : new Vec3(0, 1, 0);
				float sk = speedK(v.length());
				float fk = s.fade >= 0 ? Mth.clamp((s.fade + pt) / FADE_TICKS, 0f, 1f) : 0f;
				// the crystal stretches with speed and swells slightly as it fades
				float scale = SIZE * (1f + 0.2f * fk);
				float st = 1f + STRETCH * sk;
				// shift the tip forward so the stretched body stays about the point
				Vec3 tip = p.add(dir.scale(0.63f * scale * (0.5f + 0.5f * (st - 1f))));
				PrismShardClient.Geo g = PrismShardClient.geoAt(tip, dir, Mth.lerp(pt, s.prevSpin, s.spin), scale,
						1f - fk, 0.85f + 0.5f * sk, cam);
				if (g == null)
					continue;
				stretch(g, st);
				geos.add(g);
				seeds.add(s.seed0);
				glows.add(0.36f + 0.28f * sk);
				if (fk <= 0f) { // a fading crystal takes no wake
					trailed.add(s);
					// The wake begins 0.3 of the half-length behind p, so it starts at the
					// crystal's body, not its centre.
					heads.add(p.subtract(dir.scale(0.63f * scale * 0.3))); // trail starts at the body
				}
			}
		}

		if (!geos.isEmpty()) {
			VertexConsumer glass = buffers.getBuffer(PrismRenderTypes.glass());
			for (var g : geos)
				PrismShardClient.drawGlass(glass, pose, g);
			// Each pass is flushed before the next begins, so glass lies under edges and wakes,
			// which lie under halos and blooms.
			buffers.endBatch(PrismRenderTypes.glass());
		}

		VertexConsumer light = buffers.getBuffer(PrismRenderTypes.light());
		for (int i = 0; i < geos.size(); i++)
			PrismShardClient.drawEdges(light, pose, geos.get(i), false, seeds.get(i), time);
		for (int i = 0; i < trailed.size(); i++)
			drawTrail(light, pose, trailed.get(i), heads.get(i), cam, pt);
		buffers.endBatch(PrismRenderTypes.light());

		VertexConsumer glow = buffers.getBuffer(PrismRenderTypes.soft());
		for (int i = 0; i < geos.size(); i++)
			PrismShardClient.drawHalo(glow, pose, geos.get(i), glows.get(i), seeds.get(i), time, camRight, camUp);

		// ---- impact / dispersal pulses: additive, camera-facing, a gold glow around a hot core.
		for (Bloom b : BLOOMS) {
			float k = 1f - (b.age + pt) / b.life;
			if (k <= 0f)
				continue;
			Vec3 c = b.pos.subtract(cam);
			Vector3f cv = new Vector3f((float) c.x, (float) c.y, (float) c.z);
			// Alpha falls with the square of remaining life, and near() scales it by distance from
			// the camera.
			float a = k * k * PrismShardClient.near(cv.length());
			float sz = b.size * (0.6f + 0.6f * (1f - k));
			FlameHands.softGlow(glow, pose, cv, camRight, camUp, sz, GOLD[0] * a * 0.7f, GOLD[1] * a * 0.65f,
					GOLD[2] * a * 0.5f);
			FlameHands.softGlow(glow, pose, cv, camRight, camUp, sz * 0.32f, HOT[0] * a, HOT[1] * a, HOT[2] * a);
		}

		buffers.endBatch(PrismRenderTypes.soft());
	}

	/** 0 at rest, 1 at peak speed (~2.3 blocks/tick). The one curve the crystal stretches on. */
	static float speedK(double speed) {
		// Speed 0.45 maps to 0 and 2.3 maps to 1. For example, 1.375 gives 0.5. Values outside
		// that range are clamped.
		return Mth.clamp((float) ((speed - 0.45) / 1.85), 0f, 1f);
	}

	/** Stretch a crystal along its flight axis by {@code k}, narrowing it sideways by 1/√k,
	 *  so it elongates instead of fattening. */
	static void stretch(PrismShardClient.Geo g, float k) {
		// Values at or near 1 would only add float error, so they are skipped.
		if (k <= 1.001f)
			return;
		// Length times k and width times 1/√k keep length × width² constant. For example, k = 1.4
		// gives a width factor of about 0.845.
		float w = 1f / (float) Math.sqrt(k);
		g.tail = stretched(g, g.tail, k, w);
		for (int i = 0; i < 4; i++) {
			g.sh[i] = stretched(g, g.sh[i], k, w);
			g.wa[i] = stretched(g, g.wa[i], k, w);
		}
	}

	private static Vector3f stretched(PrismShardClient.Geo g, Vector3f p, float k, float w) {
		Vector3f d = new Vector3f(p).sub(g.tip);
		float ax = d.dot(g.f);
		// The axial part of each vertex is scaled by k and the lateral part by w, both measured
		// from the tip, so the tip itself never moves.
		Vector3f lat = new Vector3f(d).sub(new Vector3f(g.f).mul(ax));
		return new Vector3f(g.tip).add(new Vector3f(g.f).mul(ax * k)).add(lat.mul(w));
	}

	/** The phase-one crystal on the palm: grows in, then is squeezed and shaken before the crush. */
	private static PrismShardClient.Geo crystal(Sw sw, Vec3 base, Vec3 up, Vec3 cam, float pt, float time) {
		if (base == null)
			return null;
		float t = sw.age + pt;
		float grow = Mth.clamp(t / FORM, 0f, 1f);
		// Ease-out: the crystal grows fast at first and settles into full size at FORM.
		grow = 1f - (1f - grow) * (1f - grow); // ease-out
		// The squeeze runs from age 11 to 14 and shrinks the crystal by up to 32%.
		float sq = Mth.clamp((t - (CRUSH - SQUEEZE)) / SQUEEZE, 0f, 1f); // the squeeze before the crush
		// The crystal starts at 15% of full size, which is about 0.19 blocks at age 0.
		float scale = CRYSTAL * (0.15f + 0.85f * grow) * (1f - 0.32f * sq * sq);
		if (scale <= 0.01f)
			return null;
		// a faint tremble once formed, stronger in the squeeze
		float shake = (t > FORM ? 0.008f : 0f) + 0.025f * sq;
		Vec3 jit = new Vec3(Mth.sin(time * 3.1f) * shake, 0, Mth.cos(time * 2.7f) * shake);
		Vec3 dir = up.add(0.05 * Mth.sin(time * 0.2f), 0, 0.05 * Mth.cos(time * 0.17f)).normalize();
		Vec3 tip = base.add(jit).add(dir.scale(0.63f * scale + 0.02));
		return PrismShardClient.geoAt(tip, dir, time * (0.18f + 0.5f * sq), scale, 1f, 1f + 0.9f * sq, cam);
	}

	/** THE WAKE: a tapering gold ribbon with a hot core, following the recorded positions back
	 *  from the body. Its length grows with speed up to {@link #TRAIL_MAX}. */
	private static void drawTrail(VertexConsumer vc, Matrix4f pose, Sh s, Vec3 head, Vec3 cam, float pt) {
		if (s.trail.size() < 2)
			return;
		Vec3 v = s.prevVel.lerp(s.m.vel, pt);
		double speed = v.length();
		float sk = speedK(speed);
		// Speed 1 gives a 2.2-block wake. Any speed above 2.6 hits the 4.6 cap.
		double maxLen = Math.min(TRAIL_MAX, TRAIL_BASE + speed * TRAIL_PER_SPEED);
		// direction of travel
		Vec3 dir = speed > 1.0E-4 ? v.scale(1d / speed) : new Vec3(0, 1, 0);

		// march the trailing points (newest→oldest) out to the wanted length — including a
		// partial segment that lands exactly on it, so the tail thins to a POINT.
		List<Vec3> pts = new ArrayList<>(TRAIL_N + 1);
		pts.add(head);
		double total = 0;
		Vec3 last = head;
		Iterator<Vec3> it = s.trail.descendingIterator();
		boolean first = true;
		while (it.hasNext() && total < maxLen) {
			Vec3 p = it.next();
			// The newest recorded point can sit level with or ahead of the head. Skipping it keeps
			// the ribbon from folding forward.
			if (first) { // drop a point that is not behind the head — never reverse the ribbon
				first = false;
				if (p.subtract(head).dot(dir) > -0.001)
					continue;
			}
			double d = p.distanceTo(last);
			if (d < 1.0E-3)
				continue;
			// The last segment is cut at exactly maxLen, so the taper reaches zero width at the
			// tail.
			if (total + d > maxLen) {
				p = last.add(p.subtract(last).scale((maxLen - total) / d));
				d = maxLen - total;
			}
			pts.add(p);
			total += d;
			last = p;
		}
		// Slow or fresh shards whose wake comes to under 0.05 blocks draw nothing.
		if (pts.size() < 2 || total < 0.05)
			return;

		float wBase = 0.05859f * (0.75f + 0.55f * sk);
		float aBase = 0.28f + 0.42f * sk;
		double run = 0;
		for (int i = 0; i < pts.size() - 1; i++) {
			Vec3 a = pts.get(i), b = pts.get(i + 1);
			double seg = a.distanceTo(b);
			// These are fractions of the total length at each segment end. Width tapers linearly
			// and alpha quadratically toward the tail.
			float k0 = (float) (run / total), k1 = (float) ((run + seg) / total);
			run += seg;
			Vector3f pa = new Vector3f((float) (a.x - cam.x), (float) (a.y - cam.y), (float) (a.z - cam.z));
			Vector3f pb = new Vector3f((float) (b.x - cam.x), (float) (b.y - cam.y), (float) (b.z - cam.z));
			float near = PrismShardClient.near(pa.length());
			float w0 = wBase * (1f - k0), w1 = wBase * (1f - k1);
			float a0 = aBase * (1f - k0) * (1f - k0) * near, a1 = aBase * (1f - k1) * (1f - k1) * near;
			PrismShardClient.softBand(vc, pose, pa, pb, w0, w1, GOLD, a0, a1);
			PrismShardClient.softBand(vc, pose, pa, pb, w0 * 0.22f, w1 * 0.22f, HOT, a0 * 1.3f, a1 * 1.3f);
		}
	}

	// ---------- third person ----------

	private static float smooth(float x) {
		x = Mth.clamp(x, 0f, 1f);
		return x * x * (3f - 2f * x);
	}

	/** The arm hold weight: raise in, then drop out after the crush. */
	private static float raise(float t) {
		float w = smooth(t / RAISE);
		// The arm rises over ticks 0–4 and lowers between CRUSH + 3 = 17 and 24, where the weight
		// reaches 0.
		return w * (1f - smooth((t - CRUSH - LOWER_AT) / LOWER));
	}

	/** 1 while the palm is turned up, easing to 0 (the squeeze) just before the crush. */
	private static float palmUp(float t) {
		// The palm turns down over ticks 11 to 13.5, ending just before the crush at 14.
		return 1f - smooth((t - (CRUSH - 3)) / 2.5f);
	}

	private static Sw castOf(int owner) {
		for (Sw sw : SWARMS.values())
			if (sw.owner == owner && sw.age < CRUSH + 11)
				return sw;
		return null;
	}

	/** Poses the casting arm of the third-person model, blended in by the hold weight. */
	public static void apply(HumanoidModel<?> m, Player player, float pt) {
		if (SWARMS.isEmpty())
			return;
		Sw sw = castOf(player.getId());
		if (sw == null)
			return;
		pt = FxClock.pt(pt);
		// The arm model runs one tick behind the cast clock. onRenderHand uses age directly.
		float t = sw.age - 1 + pt; // 0 on the cast start tick
		float w = raise(t);
		if (w <= 0f)
			return;

		boolean right = right(player);
		ModelPart arm = right ? m.rightArm : m.leftArm;
		float body = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
		float head = Mth.rotLerp(pt, player.yHeadRotO, player.yHeadRot);
		float yawRel = Mth.wrapDegrees(head - body) * Mth.DEG_TO_RAD;
		float pitch = player.getViewXRot(pt) * Mth.DEG_TO_RAD;

		// the arm is held out in front, following the look direction
		float xa = -1.0707964f + Mth.clamp(pitch, -1.2f, 1.2f) * 0.25f;
		float pu = palmUp(t); // 1 palm up → 0 squeezed
		float noLean = 1f - pu;
		xa += 0.22f * noLean; // the arm dips as the palm closes
		float ya = Mth.clamp(yawRel, -1.3f, 1.3f) * 0.75f + (right ? 0.2f : -0.2f) * (1f - 0.6f * noLean);
		// The pose is built as a quaternion from yaw, pitch and palm turn, so the turn happens
		// about the arm's own axis.
		Quaternionf q = new Quaternionf().rotationY(ya).rotateX(xa).rotateY((right ? 1.5707964f : -1.5707964f) * pu);

		Matrix3f mt = new Matrix3f().set(q);
		// The quaternion is turned back into the three angles the model part takes. The clamp
		// keeps asin from returning NaN when rounding lands just past ±1.
		float x = (float) Math.atan2(mt.m12, mt.m22);
		float y = (float) Math.asin(Mth.clamp(-mt.m02, -1f, 1f));
		float z = (float) Math.atan2(mt.m01, mt.m00);
		// The angles are blended from the pose the model already has, so the hold eases in and out
		// without a snap.
		arm.xRot = Mth.lerp(w, arm.xRot, x);
		arm.yRot = Mth.lerp(w, arm.yRot, y);
		arm.zRot = Mth.lerp(w, arm.zRot, z);
		HeroRig.on(m, w);
		int limb = right ? 0 : 1;
		HeroRig.elbow(m, limb, w, 0.85f + 0.5f * noLean);
		HeroRig.loose(m, limb, w, 0f);
	}

	// ---------- first person: the raised hand and its crystal ----------

	@SubscribeEvent
	public static void onRenderHand(RenderHandEvent event) {
		if (SWARMS.isEmpty() || event.getHand() != InteractionHand.MAIN_HAND)
			return;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer p = mc.player;
		if (p == null)
			return;
		Sw sw = castOf(p.getId());
		if (sw == null)
			return;
		float pt = FxClock.pt(event.getPartialTick());
		float t = sw.age + pt;
		float w = raise(t);
		if (w <= 0f)
			return;
		// The vanilla main-hand render is cancelled, so only this posed arm is drawn while the
		// hold weight is above zero.
		event.setCanceled(true);

		boolean right = right(p);
		float sx = right ? 1f : -1f;
		// blend from the lowered pose to the raised one; the squeeze pulls the hand in and tilts it up
		float pu = palmUp(t); // 1 palm up → 0 squeezed
		float noLean = 1f - pu;
		Vector3f hi = new Vector3f(FP_PIVOT.x * sx * (1f - 0.25f * noLean), FP_PIVOT.y - 0.03f * noLean,
				FP_PIVOT.z + 0.08f * noLean);
		Vector3f pivot = new Vector3f(FP_PIVOT_DOWN.x * sx, FP_PIVOT_DOWN.y, FP_PIVOT_DOWN.z).lerp(hi, w);
		Vector3f dHi = new Vector3f(FP_DIR.x * sx, FP_DIR.y + 0.1f * noLean, FP_DIR.z).normalize();
		Vector3f dir = new Vector3f(FP_DIR_DOWN.x * sx, FP_DIR_DOWN.y, FP_DIR_DOWN.z).lerp(dHi, w).normalize();

		Quaternionf q = new Quaternionf().rotationTo(0, 0, -1, -dir.x, -dir.y, dir.z)
				.mul(new Quaternionf().rotationX(-1.5707964f))
				.mul(new Quaternionf().rotationY(1.5707964f * sx * w * pu));
		PoseStack ps = event.getPoseStack();
		MultiBufferSource buffers = event.getMultiBufferSource();

		// ---- the arm ----
		ps.pushPose();
		ps.translate(pivot.x, pivot.y, pivot.z);
		ps.mulPose(Axis.ZP.rotation(Mth.PI));
		ps.mulPose(q);
		FlameHands.renderArmItem(ps, buffers, event.getPackedLight(), p, !right);
		ps.popPose();

		// the top of the palm in hand space
		Vector3f top = new Matrix4f().translate(pivot).rotateZ(Mth.PI).rotate(q)
				.transformPosition(sx * 0.1125f, 0.5625f, 0, new Vector3f());
		// the hand is drawn in scaled view space — carry the anchor through the SAME scale.
		float hs = FlameHands.handScale();
		Vector3f view = new Vector3f(top.x * hs, top.y * hs, top.z);
		Quaternionf camRot = new Quaternionf().rotationYXZ(Mth.PI - p.getViewYRot(pt) * Mth.DEG_TO_RAD,
				-p.getViewXRot(pt) * Mth.DEG_TO_RAD, 0);
		camRot.transform(view);
		net.minecraft.world.phys.Vec3 eye = p.getEyePosition(pt);
		// This is written before the crushed check, so at the crush palmNow still has the
		// first-person palm to burst from.
		sw.fpPalm = eye.add(view.x, view.y, view.z); // the world-space palm palmNow reads

		// ---- phase one: the crystal on the palm, drawn in hand space ----
		if (sw.crushed)
			return;
		ClientLevel level = mc.level;
		float time = (level != null ? level.getGameTime() % 100000L : 0L) + pt;
		PrismShardClient.Geo g = crystal(sw, new Vec3(top.x, top.y, top.z), new Vec3(0, 1, 0), Vec3.ZERO, pt,
				time); // the camera is at the origin in hand space
		if (g == null)
			return;
		Matrix4f hp = ps.last().pose();
		MultiBufferSource fxSrc = IrisOverlay.hand(buffers);
		VertexConsumer glass = fxSrc.getBuffer(PrismRenderTypes.glass());
		PrismShardClient.drawGlass(glass, hp, g);
		end(fxSrc, PrismRenderTypes.glass());
		VertexConsumer light = fxSrc.getBuffer(PrismRenderTypes.light());
		PrismShardClient.drawEdges(light, hp, g, false, sw.id * 31, time);
		end(fxSrc, PrismRenderTypes.light());
		VertexConsumer glow = fxSrc.getBuffer(PrismRenderTypes.soft());
		PrismShardClient.drawHalo(glow, hp, g, 0.5f, sw.id * 31, time, new Vector3f(1, 0, 0), new Vector3f(0, 1, 0));
		end(fxSrc, PrismRenderTypes.soft());
	}

	/**
	 * Only a BufferSource can be flushed here. Any other source is left for its owner to flush.
	 */
	private static void end(MultiBufferSource buffers, RenderType type) {
		if (buffers instanceof MultiBufferSource.BufferSource bs)
			bs.endBatch(type);
	}

	private static Vec3 rnd(RandomSource r, double s) {
		return new Vec3((r.nextDouble() - 0.5) * 2 * s, (r.nextDouble() - 0.5) * 2 * s,
				(r.nextDouble() - 0.5) * 2 * s);
	}
}
