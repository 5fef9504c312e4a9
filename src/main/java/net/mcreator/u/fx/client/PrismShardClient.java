package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.procedures.PrismRainProcedure;
import net.mcreator.u.procedures.PrismShardProcedure;
import net.mcreator.u.procedures.PrismVolleyProcedure;
import net.mcreator.u.procedures.PrismWebProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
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
 * The shared prism-shard renderer (palettes, motes, flashes, the four-sided crystal {@link Geo} with its glass,
 * edges and halo, light lines and soft bands) and the client of the plain shard bolts: Prism Shard throws
 * (lodge, recall), the Volley/Scatter/Orb bolt rail and the Prism Rain shards.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class PrismShardClient {
	private PrismShardClient() {
	}

	/** Colour ramp of every prism effect: white-hot tip, gold body, amber tail. */
	public static final float[] HOT = {1.0F, 0.96F, 0.78F};
	public static final float[] GOLD = {1.0F, 0.76F, 0.30F};
	public static final float[] AMBER = {0.90F, 0.45F, 0.10F};

	/** Crystal length per unit scale (tip to tail) and half width at the shoulder. */
	private static final float LEN = 0.63F, HW = 0.1125F, THICK = 0.3F;
	/** Seams along the length from the tip: shoulder, waist (with its width factor), halo centre. */
	private static final float SH_T = 0.3F, WA_T = 0.66F, WA_K = 0.42F, MID_T = 0.42F;
	/** Scale of a thrown shard: its tail sits 0.47 behind the tip, where the server puts its web node. */
	private static final float SHARD_SIZE = 0.47F / LEN;
	private static final float SPIN = 0.35F;

	private static final int FLY = 0, STUCK = 1, RETURN = 2;

	/** One shard bolt in flight, lodged or returning. */
	private static final class S {
		final int id, seed;
		int owner;
		final float size;
		final boolean rain;
		int phase = FLY, age, stuckAge, target = -1;
		Vec3 pos, prev, vel, dir;
		/** Body-local offset and axis while lodged in an entity. */
		Vec3 localOff, localDir;
		/** Launch offset from the drawn ring shard to the server rail, halved each tick. */
		Vec3 off = Vec3.ZERO, prevOff = Vec3.ZERO;
		float spin, prevSpin;

		S(int id, int owner, Vec3 pos, Vec3 vel, float size, boolean rain) {
			this.id = id;
			this.owner = owner;
			this.seed = id * 7 + 3;
			this.pos = this.prev = pos;
			this.vel = vel;
			this.dir = vel.lengthSqr() > 1.0E-8 ? vel.normalize() : new Vec3(0, -1, 0);
			this.size = size;
			this.rain = rain;
			this.spin = this.prevSpin = seed * 0.37F;
		}
	}

	private static final Map<Integer, S> SHARDS = new HashMap<>();
	private static final List<PrismSwarmClient.Bloom> FLASHES = new ArrayList<>();
	private static ClientLevel lastLevel;

	/** Crystal geometry relative to the camera: tip, shoulder and waist rings (four corners each), tail. */
	public static final class Geo {
		public Vector3f tip, tail, f, a1, a2;
		public Vector3f[] sh = new Vector3f[4], wa = new Vector3f[4];
		public float scale, alpha, glowK, dist;
	}

	// ---- packet hooks ----------------------------------------------------------------------

	/** A Prism Shard throw leaves the hand. */
	public static void onStart(int id, int owner, Vec3 pos, Vec3 vel) {
		if (Minecraft.getInstance().level == null)
			return;
		SHARDS.put(id, new S(id, owner, pos, vel, SHARD_SIZE, false));
		flash(pos, 0.22F, 3);
	}

	/** A Prism Rain shard leaves a hand. */
	public static void onRainFire(int id, int owner, Vec3 pos, Vec3 vel) {
		if (Minecraft.getInstance().level == null)
			return;
		SHARDS.put(id, new S(id, owner, pos, vel, PrismRainProcedure.SIZE * SHARD_SIZE, true));
	}

	/** A bolt of the shared rail (Volley, Scatter, Orb): {@code code} is the bolt id times 8 plus the piece count. */
	public static void onVolleyFire(int owner, Vec3 pos, Vec3 vel, int code) {
		if (Minecraft.getInstance().level == null)
			return;
		// The shard leaves where the volley ring or the scatter swing last drew it.
		PrismVolleyClient.Launch l = PrismVolleyClient.takeLaunch(owner);
		if (l == null)
			l = PrismScatterClient.takeLaunch(owner);
		float size = l != null ? l.size() : (float) PrismVolleyProcedure.scale(Math.max(1, code % 8)) * 0.8F;
		S s = new S(PrismVolleyProcedure.ID_BASE + code / 8, owner, pos, vel, size, false);
		if (l != null) {
			s.off = s.prevOff = l.tip().subtract(pos);
			s.spin = s.prevSpin = l.spin();
		}
		SHARDS.put(s.id, s);
	}

	/** A rail bolt struck an entity on its way. */
	public static void onVolleyHit(int id, Vec3 at) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		S s = SHARDS.get(id);
		flash(at, 0.3F, 4);
		burst(level, at, s != null ? s.dir.scale(-1) : Vec3.ZERO, 6);
	}

	/**
	 * A shard lodged: in an entity ({@code target >= 0}, offset and axis in its body frame) or in a block ({@code pos}
	 * and {@code dir} in the world). Also sent again when the host entity is gone and the shard drops.
	 */
	public static void onStick(int id, Vec3 pos, Vec3 dir, int target) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		S s = SHARDS.get(id);
		boolean rain = id > PrismRainProcedure.ID_BASE;
		if (s == null) {
			s = new S(id, -1, pos, dir, rain ? PrismRainProcedure.SIZE * SHARD_SIZE : SHARD_SIZE, rain);
			SHARDS.put(id, s);
		}
		boolean fresh = s.phase != STUCK;
		s.phase = STUCK;
		s.target = target;
		s.off = s.prevOff = Vec3.ZERO;
		if (target >= 0) {
			s.localOff = pos;
			s.localDir = dir;
		} else {
			s.pos = s.prev = pos;
			s.dir = dir.lengthSqr() > 1.0E-8 ? dir.normalize() : s.dir;
		}
		Vec3 at = world(level, s, 1F);
		if (fresh) {
			s.stuckAge = 0;
			flash(at, s.rain ? 0.14F : 0.26F, 4);
			burst(level, at, s.dir.scale(-1), s.rain ? 2 : 6);
		}
	}

	/** The owner recalled a lodged shard: it flies home to the owner's chest. */
	public static void onRecall(int id, Vec3 pos, int owner) {
		ClientLevel level = Minecraft.getInstance().level;
		S s = SHARDS.get(id);
		if (level == null || s == null)
			return;
		s.pos = s.prev = pos;
		s.owner = owner;
		s.phase = RETURN;
		s.age = 0;
		s.target = -1;
		flash(pos, 0.22F, 3);
	}

	/** A shard or bolt ended: 0 lodged time ran out, 1 back at the owner, 2 owner gone, 3 out of range, 4 wall. */
	public static void onEnd(int id, Vec3 pos, int reason) {
		ClientLevel level = Minecraft.getInstance().level;
		S s = SHARDS.remove(id);
		if (level == null || reason == 2)
			return;
		flash(pos, reason == 1 ? 0.18F : 0.28F, reason == 1 ? 3 : 4);
		burst(level, pos, s != null ? s.dir.scale(-1) : Vec3.ZERO, reason == 3 || s != null && s.rain ? 3 : 7);
	}

	/** The owner's lodged shards (plain and rain) as web nodes, on their tails, like the server's. */
	static void webNodes(ClientLevel level, int owner, float pt, List<PrismWebProcedure.Node> out) {
		for (S s : SHARDS.values()) {
			int life = s.rain ? PrismRainProcedure.STUCK_LIFE : PrismShardProcedure.STUCK_LIFE;
			if (s.owner != owner || s.phase != STUCK || s.stuckAge >= life - 10)
				continue;
			out.add(new PrismWebProcedure.Node(s.id, world(level, s, pt).subtract(s.dir.scale(LEN * s.size)), s.target,
					s.rain ? 2 : 3));
		}
	}

	// ---- shared effects ----------------------------------------------------------------------

	/** A small glowing prism mote: hot at birth, cooling to amber. */
	public static void mote(ClientLevel level, Vec3 pos, Vec3 vel, float size, int life) {
		if (!Fx.ready())
			return;
		Fx.glow(level, pos.x, pos.y, pos.z).velocity(vel.x, vel.y, vel.z).physics(0.9, 0.0).size(size, size * 0.3F)
				.life(life).color(HOT[0], HOT[1], HOT[2], AMBER[0], AMBER[1], AMBER[2]).emissive(true).spawn();
	}

	/** A short camera-facing bloom: a gold glow around a hot core. */
	public static void flash(Vec3 pos, float size, int life) {
		FLASHES.add(new PrismSwarmClient.Bloom(pos, size, life));
	}

	private static void burst(ClientLevel level, Vec3 at, Vec3 back, int n) {
		RandomSource r = level.random;
		for (int i = 0; i < n; i++) {
			Vec3 v = back.scale(0.04 + r.nextDouble() * 0.08).add((r.nextDouble() - 0.5) * 0.14,
					(r.nextDouble() - 0.5) * 0.14 + 0.02, (r.nextDouble() - 0.5) * 0.14);
			mote(level, at, v, 0.025F + r.nextFloat() * 0.03F, 6 + r.nextInt(6));
		}
	}

	// ---- geometry ------------------------------------------------------------------------------

	/** {@code p + d * k} as a new vector. */
	public static Vector3f add(Vector3f p, Vector3f d, float k) {
		return new Vector3f(p).add(d.x * k, d.y * k, d.z * k);
	}

	/** Fade for glows right in front of the camera: 0 at the eye, full from 2 blocks. */
	public static float near(float dist) {
		return Mth.clamp(dist / 2F, 0F, 1F);
	}

	/**
	 * Crystal with its tip at {@code tip}, pointing along {@code dir}, turned by {@code spin} about its axis; null
	 * when it would not show (no direction, no size or no alpha).
	 */
	public static Geo geoAt(Vec3 tip, Vec3 dir, float spin, float scale, float alpha, float glow, Vec3 cam) {
		Vector3f f = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
		if (alpha <= 0.01F || scale <= 0.001F || f.lengthSquared() < 1.0E-10F)
			return null;
		f.normalize();
		Geo g = new Geo();
		g.f = f;
		g.scale = scale;
		g.alpha = Math.min(1F, alpha);
		g.glowK = glow;
		g.tip = new Vector3f((float) (tip.x - cam.x), (float) (tip.y - cam.y), (float) (tip.z - cam.z));
		Vector3f ref = Math.abs(f.y) > 0.95F ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
		Vector3f s1 = new Vector3f(f).cross(ref).normalize();
		Vector3f s2 = new Vector3f(f).cross(s1).normalize();
		float c = Mth.cos(spin), sn = Mth.sin(spin);
		g.a1 = new Vector3f(s1).mul(c).add(new Vector3f(s2).mul(sn));
		g.a2 = new Vector3f(s2).mul(c).sub(new Vector3f(s1).mul(sn));
		float len = LEN * scale, hw = HW * scale;
		g.tail = add(g.tip, f, -len);
		Vector3f sh = add(g.tip, f, -len * SH_T), wa = add(g.tip, f, -len * WA_T);
		for (int i = 0; i < 4; i++) {
			// Corners go round: +a1 (wide), +a2 (thin), -a1, -a2.
			Vector3f side = i % 2 == 0 ? g.a1 : g.a2;
			float k = (i < 2 ? 1 : -1) * hw * (i % 2 == 0 ? 1F : THICK);
			g.sh[i] = add(sh, side, k);
			g.wa[i] = add(wa, side, k * WA_K);
		}
		g.dist = add(g.tip, f, -len * MID_T).length();
		return g;
	}

	/** Fresnel glass faces, coloured hot at the tip to amber at the tail. */
	public static void drawGlass(VertexConsumer vc, Matrix4f pose, Geo g) {
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			ZenithShardClient.face(vc, pose, g.alpha, g.tip, g.sh[i], g.sh[j], g.sh[j], 0, SH_T, SH_T, SH_T);
			ZenithShardClient.face(vc, pose, g.alpha, g.sh[i], g.wa[i], g.wa[j], g.sh[j], SH_T, WA_T, WA_T, SH_T);
			ZenithShardClient.face(vc, pose, g.alpha, g.wa[i], g.tail, g.tail, g.wa[j], WA_T, 1, 1, WA_T);
		}
	}

	/**
	 * Light edges: bright wide edges, faint thin ones, the shoulder ring and a hot core; a highlight sweeps along
	 * a resting crystal ({@code hot}: in flight, a brighter core and no sweep).
	 */
	public static void drawEdges(VertexConsumer vc, Matrix4f pose, Geo g, boolean hot, int seed, float time) {
		float w = Math.max(0.004F, g.dist * 0.0016F) * Math.max(0.6F, g.scale);
		float a = g.alpha * g.glowK;
		float sweep = hot ? Float.NaN : 1.3F - ((time + seed * 13) % 64F) / 64F * 1.6F;
		float[] edge = {1F, 0.84F, 0.42F};
		for (int i = 0; i < 4; i++) {
			float k = i % 2 == 0 ? 1F : 0.4F;
			line(vc, pose, g.tip, g.sh[i], 0, SH_T, w * (0.7F + 0.3F * k), edge, 0.95F * a * k, sweep);
			line(vc, pose, g.sh[i], g.wa[i], SH_T, WA_T, w * (0.7F + 0.3F * k), edge, 0.8F * a * k, sweep);
			line(vc, pose, g.wa[i], g.tail, WA_T, 1, w * (0.7F + 0.3F * k), edge, 0.6F * a * k, sweep);
			line(vc, pose, g.sh[i], g.sh[(i + 1) % 4], SH_T, SH_T, w * 0.6F, edge, 0.3F * a, sweep);
		}
		line(vc, pose, add(g.tip, g.f, -LEN * g.scale * 0.04F), add(g.tip, g.f, -LEN * g.scale * 0.9F), 0.04F, 0.9F,
				w * 1.6F, HOT, (hot ? 0.85F : 0.5F) * a, sweep);
	}

	/** Additive bloom round the crystal, long along its axis when seen side-on, and a hot glint at the tip. */
	public static void drawHalo(VertexConsumer vc, Matrix4f pose, Geo g, float size, int seed, float time,
			Vector3f right, Vector3f up) {
		Vector3f c = add(g.tip, g.f, -LEN * g.scale * MID_T);
		float dist = c.length();
		if (dist < 1.0E-3F)
			return;
		Vector3f view = new Vector3f(c).div(dist);
		Vector3f ax = new Vector3f(g.f).sub(new Vector3f(view).mul(g.f.dot(view)));
		float axLen = ax.length();
		Vector3f r = right, u = up;
		if (axLen >= 0.15F) {
			r = new Vector3f(ax).div(axLen);
			u = new Vector3f(view).cross(r).normalize();
		} else
			axLen = 0;
		float a = size * (0.9F + 0.1F * Mth.sin(time * 0.15F + seed)) * g.alpha * g.glowK * near(dist);
		float half = 0.45F * LEN * g.scale;
		FlameHands.softGlow(vc, pose, c, new Vector3f(r).mul(1 + 0.5F * Math.min(1F, axLen)), u, half,
				GOLD[0] * a, GOLD[1] * a * 0.9F, GOLD[2] * a * 0.7F);
		FlameHands.softGlow(vc, pose, g.tip, right, up, 0.17F * LEN * g.scale, HOT[0] * a, HOT[1] * a, HOT[2] * a);
	}

	/**
	 * A camera-facing light line from {@code a} to {@code b}; {@code ta}/{@code tb} place its ends along the crystal,
	 * where a {@code sweep} position (NaN: none) brightens it towards HOT.
	 */
	public static void line(VertexConsumer vc, Matrix4f pose, Vector3f a, Vector3f b, float ta, float tb, float width,
			float[] rgb, float alpha, float sweep) {
		Vector3f d = new Vector3f(b).sub(a);
		Vector3f side = d.cross(new Vector3f(a).add(b).mul(0.5F));
		if (alpha <= 0 || side.lengthSquared() < 1.0E-14F)
			return;
		side.normalize(width * 0.5F);
		float ka = swept(ta, sweep), kb = swept(tb, sweep);
		float[] ca = ka > 0 ? mix(rgb, ka) : rgb, cb = kb > 0 ? mix(rgb, kb) : rgb;
		lv(vc, pose, a.x - side.x, a.y - side.y, a.z - side.z, ca, alpha * (1 + 1.5F * ka));
		lv(vc, pose, a.x + side.x, a.y + side.y, a.z + side.z, ca, alpha * (1 + 1.5F * ka));
		lv(vc, pose, b.x + side.x, b.y + side.y, b.z + side.z, cb, alpha * (1 + 1.5F * kb));
		lv(vc, pose, b.x - side.x, b.y - side.y, b.z - side.z, cb, alpha * (1 + 1.5F * kb));
	}

	private static float swept(float t, float sweep) {
		return Float.isNaN(sweep) ? 0 : Math.max(0, 1 - Math.abs(t - sweep) / 0.18F);
	}

	private static float[] mix(float[] rgb, float k) {
		return new float[] {Mth.lerp(k, rgb[0], HOT[0]), Mth.lerp(k, rgb[1], HOT[1]), Mth.lerp(k, rgb[2], HOT[2])};
	}

	/** One position-colour vertex. */
	public static void lv(VertexConsumer vc, Matrix4f pose, float x, float y, float z, float[] rgb, float alpha) {
		vc.addVertex(pose, x, y, z).setColor(rgb[0], rgb[1], rgb[2], Mth.clamp(alpha, 0F, 1F));
	}

	/** A camera-facing band from {@code a} to {@code b}, bright along its middle and clear at its edges. */
	public static void softBand(VertexConsumer vc, Matrix4f pose, Vector3f a, Vector3f b, float w0, float w1,
			float[] rgb, float a0, float a1) {
		Vector3f side = new Vector3f(b).sub(a).cross(new Vector3f(a).add(b).mul(0.5F));
		if (side.lengthSquared() < 1.0E-14F || a0 <= 0 && a1 <= 0)
			return;
		side.normalize();
		for (int s = -1; s <= 1; s += 2) {
			lv(vc, pose, a.x + side.x * w0 * s, a.y + side.y * w0 * s, a.z + side.z * w0 * s, rgb, 0);
			lv(vc, pose, a.x, a.y, a.z, rgb, a0);
			lv(vc, pose, b.x, b.y, b.z, rgb, a1);
			lv(vc, pose, b.x + side.x * w1 * s, b.y + side.y * w1 * s, b.z + side.z * w1 * s, rgb, 0);
		}
	}

	// ---- tick -----------------------------------------------------------------------------------

	/** World tip of a shard at partial tick {@code pt}; a shard in an entity follows its body. */
	private static Vec3 world(ClientLevel level, S s, float pt) {
		if (s.phase == STUCK && s.target >= 0) {
			Entity e = level.getEntity(s.target);
			if (e != null) {
				float yaw = PrismShardProcedure.bodyYaw(e);
				s.dir = PrismShardProcedure.rot(s.localDir, -yaw);
				return e.getPosition(pt).add(PrismShardProcedure.rot(s.localOff, -yaw));
			}
		}
		return s.prev.lerp(s.pos, pt).add(s.prevOff.lerp(s.off, pt));
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level != lastLevel) {
			SHARDS.clear();
			FLASHES.clear();
			lastLevel = level;
		}
		if (level == null || mc.isPaused() || FxClock.frozen())
			return;
		FLASHES.removeIf(f -> ++f.age >= f.life);
		for (Iterator<S> it = SHARDS.values().iterator(); it.hasNext();) {
			S s = it.next();
			s.prevSpin = s.spin;
			s.prevOff = s.off;
			s.off = s.off.scale(0.5);
			s.age++;
			if (s.phase == STUCK) {
				s.stuckAge++;
				Vec3 p = world(level, s, 1F);
				s.prev = s.pos = p;
				continue;
			}
			s.prev = s.pos;
			s.spin += SPIN;
			if (s.phase == RETURN) {
				// Home on the owner as the server does: speeding up each tick, up to the cap.
				Entity o = level.getEntity(s.owner);
				if (o == null) {
					it.remove();
					continue;
				}
				Vec3 d = o.getBoundingBox().getCenter().subtract(s.pos);
				double sp = Math.min(PrismShardProcedure.RETURN_MAX,
						PrismShardProcedure.RETURN_START + PrismShardProcedure.RETURN_ACCEL * (s.age - 1));
				if (d.length() <= sp)
					continue;
				s.dir = d.normalize();
				s.vel = s.dir.scale(sp);
			}
			s.pos = s.pos.add(s.vel);
		}
	}

	// ---- render ---------------------------------------------------------------------------------

	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		if (SHARDS.isEmpty() && FLASHES.isEmpty())
			return;
		PrismStage.run(event, PrismShardClient::drawStage);
	}

	private static void drawStage(RenderLevelStageEvent event) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
		Camera camera = event.getCamera();
		Vec3 cam = camera.getPosition();
		Vector3f leftV = camera.getLeftVector(), upV = camera.getUpVector();
		Vector3f camRight = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
		Vector3f camUp = new Vector3f(upV.x(), upV.y(), upV.z());
		Matrix4f pose = event.getPoseStack().last().pose();
		var buffers = IrisOverlay.world();
		float time = (level.getGameTime() % 100_000L) + pt;

		List<Geo> geos = new ArrayList<>();
		List<S> drawn = new ArrayList<>();
		for (S s : SHARDS.values()) {
			Vec3 tip = world(level, s, pt);
			if (tip.distanceToSqr(cam) > 160 * 160)
				continue;
			Geo g = geoAt(tip, s.dir, Mth.lerp(pt, s.prevSpin, s.spin), s.size, 1F, s.phase == STUCK ? 1F : 1.3F, cam);
			if (g != null) {
				geos.add(g);
				drawn.add(s);
			}
		}
		if (!geos.isEmpty()) {
			VertexConsumer glass = buffers.getBuffer(PrismRenderTypes.glass());
			for (Geo g : geos)
				drawGlass(glass, pose, g);
			buffers.endBatch(PrismRenderTypes.glass());

			VertexConsumer light = buffers.getBuffer(PrismRenderTypes.light());
			for (int i = 0; i < geos.size(); i++) {
				Geo g = geos.get(i);
				S s = drawn.get(i);
				drawEdges(light, pose, g, s.phase != STUCK, s.seed, time);
				if (s.phase != STUCK) {
					// A streak behind the flying crystal, as long as one tick of travel.
					Vector3f back = add(g.tail, g.f, -(float) Math.min(3.0, s.vel.length()));
					softBand(light, pose, g.tail, back, 0.06F * s.size, 0, GOLD, 0.45F * near(g.dist), 0);
				}
			}
			buffers.endBatch(PrismRenderTypes.light());
		}

		VertexConsumer glow = buffers.getBuffer(PrismRenderTypes.soft());
		for (int i = 0; i < geos.size(); i++)
			drawHalo(glow, pose, geos.get(i), drawn.get(i).phase == STUCK ? 0.3F : 0.45F, drawn.get(i).seed, time,
					camRight, camUp);
		for (PrismSwarmClient.Bloom f : FLASHES) {
			float k = 1F - (f.age + pt) / f.life;
			if (k <= 0)
				continue;
			Vec3 c = f.pos.subtract(cam);
			Vector3f cv = new Vector3f((float) c.x, (float) c.y, (float) c.z);
			float a = k * k * near(cv.length());
			float sz = f.size * (0.6F + 0.6F * (1F - k));
			FlameHands.softGlow(glow, pose, cv, camRight, camUp, sz, GOLD[0] * a * 0.7F, GOLD[1] * a * 0.65F,
					GOLD[2] * a * 0.5F);
			FlameHands.softGlow(glow, pose, cv, camRight, camUp, sz * 0.32F, HOT[0] * a, HOT[1] * a, HOT[2] * a);
		}
		buffers.endBatch(PrismRenderTypes.soft());
	}
}
