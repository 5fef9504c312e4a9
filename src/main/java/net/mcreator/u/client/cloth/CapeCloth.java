package net.mcreator.u.client.cloth;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.redolant.CapeWearEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Simulated cloth cape.
 *
 * <p>The panel is {@link #CHAINS} chains of {@link #SEGMENTS} segments hanging
 * from the body. The chains are simulated once per tick in body-local texel
 * space (gravity, wind, weather, water and collision with the limbs) and
 * rendered every frame as a smoothed, double-sided mesh.
 */
public final class CapeCloth {

	// ---- geometry (texels; the entity model renders at 1/16 block per px) ----
	public static final int SEGMENTS = 14;   // rows (top→bottom); the grid is subdivided 2× smooth
	public static final int CHAINS = 3;      // 0 = edge, 1 = middle, 2 = edge
	private static final float LENGTH = 22f;
	private static final float TOP_W = 8.8f;     // attachment spread
	private static final float BOTTOM_W = 17.0f; // hem spread
	private static final float SEG = LENGTH / SEGMENTS;
	private static final float ROOT_Y = 0.1f;
	/** Attach behind the shoulder point so the cape hangs off the back. */
	private static final float ROOT_Z = 2.3f;
	private static final float BACK_Z = 2.3f;
	private static final float ARM_RADIUS = 2.6f;
	/** Fabric thickness (px). */
	private static final float THICK = 0.22f;

	// ---- physics tuning ----
	private static final float GRAVITY = 1.9642856f;        // per tick, in texels
	private static final float HEM_WEIGHT = 0.3f;           // extra pull toward gravity, growing to the hem
	private static final float WIND_K = 0.38f;              // fraction of the smoothed velocity used as wind
	private static final float WIND_MAX = 21.607141f;       // max wind accel
	private static final float LIFT = 0.35f;                // wind lifts the cloth backward by this fraction
	private static final float RETAIN = 0.60f;              // fraction of last tick's motion kept
	private static final float ROT_INERTIA = 0.60f;         // fraction of rigid rotation transmitted as carry
	private static final float VEL_SMOOTH = 0.35f;          // velocity smoothing per tick (anti jitter)
	private static final float MAX_BEND = (float) Math.toRadians(28.0); // middle-chain stiffness
	private static final float EDGE_BEND = (float) Math.toRadians(34.0);// edge chains
	private static final float ROOT_BEND = (float) Math.toRadians(80.0);// keeps the top segment near the collar
	private static final float LATERAL_STIFF = 0.30f;       // chain-chain spring
	/** Sway phase offset between neighbouring chains. */
	private static final float EDGE_PHASE = 0.9f;
	private static final float EDGE_BILLOW = 0.20f;
	private static final float PUSH_SCALE = 0.45f;          // external impulse scale
	private static final float PUSH_DECAY = 0.55f;

	// ---- registry ----
	private static final Map<Integer, CapeCloth> CAPES = new HashMap<>();

	public static CapeCloth get(Entity e) {
		// The wear seed comes from the UUID, so a cape recreated for the same entity gets the same
		// seed.
		return CAPES.computeIfAbsent(e.getId(),
				id -> new CapeCloth(e.getUUID().getLeastSignificantBits() ^ 0x5DEECE66DL));
	}

	/** Adds a decaying push to an entity's cape. */
	public static void impulse(int entityId, float x, float y, float z, float power) {
		CapeCloth c = CAPES.get(entityId);
		if (c == null) return;
		Vector3f d = new Vector3f(x, y, z);
		// Near-zero directions are ignored, so only the direction and `power` set the push.
		if (d.lengthSquared() > 1e-6f) c.push.add(d.normalize().mul(power * PUSH_SCALE));
	}

	/** Tick every simulation (call once per client tick). */
	static void tickAll(ClientLevel level) {
		// Entries whose entity is not loaded are skipped but stay until `cleanup`.
		for (var e : CAPES.entrySet()) {
			Entity ent = level.getEntity(e.getKey());
			if (ent != null) e.getValue().tick(ent);
		}
	}

	/** Drop caches for entities not seen recently. */
	static void cleanup(long now) {
		Iterator<CapeCloth> it = CAPES.values().iterator();
		while (it.hasNext()) {
			CapeCloth c = it.next();
			// 10 seconds in nanoseconds since the last render. `wear` is closed before the entry
			// is removed.
			if (now - c.lastSeenNanos > 10_000_000_000L) { c.wear.close(); it.remove(); }
		}
	}

	static void clear() {
		CAPES.values().forEach(c -> c.wear.close());
		CAPES.clear();
	}

	// =====================================================================
	// instance
	// =====================================================================

	/** Chain points [chain][row] in body-local texels. */
	private final Vector3f[][] p = new Vector3f[CHAINS][SEGMENTS + 1];
	private final Vector3f[][] prev = new Vector3f[CHAINS][SEGMENTS + 1];
	/** Per-tick motion of each point, carried into the next tick. */
	private final Vector3f[][] disp = new Vector3f[CHAINS][SEGMENTS + 1];
	private final Vector3f velSmooth = new Vector3f();
	private final Vector3f push = new Vector3f();
	/** Last body rotation: columns are body +X/+Y/+Z in world. */
	private final Matrix3f rot = new Matrix3f();
	private Matrix3f rotLastTick;
	private boolean hasRot;
	private float breeze = 0.3f;
	/** Limb record length: offset[3], Euler angles[3], relative rotation[9]. */
	private static final int LIMB = 15;
	private final float[][] arms = new float[2][LIMB];
	/** Leg transforms relative to the body. */
	private final float[][] legs = new float[2][LIMB];
	/** Frame-latest limb transforms for the mesh; `arms`/`legs` keep the values latched with `rot`. */
	private final float[][] frameArms = new float[2][LIMB];
	private final float[][] frameLegs = new float[2][LIMB];
	private final float[] head = new float[LIMB];
	private final float[] frameHead = new float[LIMB];
	/** Smoothed wind speed, drives the wave amplitude. */
	private float waveSpeed;
	/** Ticks simulated. */
	private int age;
	long lastSeenNanos = System.nanoTime();
	private final CapeWear wear;
	/** World-space offset of the body origin from the entity position. */
	private final Vector3f originOff = new Vector3f();
	private float modelScale = 15 / 16f;
	private boolean hasOrigin;
	private final float[][] water = new float[CHAINS][SEGMENTS + 1];
	private final boolean[] submergedPx = new boolean[16 * 24];
	private final Map<Long, Float> fluidCache = new HashMap<>();
	private float heat;
	private float storm;
	private boolean burning, wasBurning, swimming;
	private final RandomSource fxRnd = RandomSource.create();
	public float backExtra;
	public float armExtra;
	public boolean belt;
	private static final float BELT_Y0 = 9.3f;
	private static final float BELT_Y1 = 12.4f;
	private static final float BELT_Z = 3.4f;
	private static final float SLEEVE = 0.25f;
	private static final int COLS = 13;
	private static final int SUB = 2;
	private static final int ROWS = 28;
	private static final float TEX = 32f;
	private static final float SIDE_W = 16f;
	private static final float SIDE_H = 24f;

	private CapeCloth(long seed) {
		this.wear = new CapeWear(seed);
		for (int c = 0; c < CHAINS; c++)
			for (int i = 0; i <= SEGMENTS; i++) {
				p[c][i] = root(c).add(0, i * SEG, 0);
				prev[c][i] = new Vector3f(p[c][i]);
				disp[c][i] = new Vector3f();
			}
		arms[0] = limb(-5, 2, 0);
		legs[0] = limb(-1.9f, 12, 0.1f);
		legs[1] = limb(1.9f, 12, 0.1f);
		arms[1] = limb(5, 2, 0);
		// These arrays start all zero, so each becomes an identity-rotation record at the body
		// origin.
		for (float[] f : new float[][]{frameArms[0], frameArms[1], frameLegs[0], frameLegs[1], head, frameHead})
			System.arraycopy(limb(f[0], f[1], f[2]), 0, f, 0, LIMB);
	}

	private static Vector3f root(int c) {
		// Edge chains start at x = ∓4.4 and the middle chain at 0.
		return new Vector3f((c - 1) * TOP_W * 0.5f, ROOT_Y, ROOT_Z);
	}

	/** Half-width of the panel at row i, widening toward the hem. */
	private static float halfWidth(int i) {
		float s = i / (float) SEGMENTS;
		// The square root widens the panel fast near the collar. For example i=7: sqrt(0.5)=0.707
		// gives 8.8+0.707·8.2 = 14.6, so the half-width is 7.3.
		return Mth.lerp((float) Math.sqrt(s), TOP_W, BOTTOM_W) * 0.5f;
	}

	// =====================================================================
	// per-tick physics
	// =====================================================================

	private void tick(Entity e) {
		age++;
		for (int c = 0; c < CHAINS; c++)
			for (int i = 0; i <= SEGMENTS; i++)
				prev[c][i].set(p[c][i]);
		// `prev` is already synced above. Until the first pose is latched the cloth stays frozen,
		// and the render interpolation shows no motion.
		if (!hasRot) return; // can't express anything until we've seen a frame's pose

		// `rot` has normalized columns, so its transpose serves as its inverse.
		Matrix3f toLocal = new Matrix3f(rot).transpose();
		environment(e);
		Vector3f g = toLocal.transform(new Vector3f(0, -1, 0)).normalize();
		Vector3f v = toLocal.transform(new Vector3f(
				(float) (e.getX() - e.xo), (float) (e.getY() - e.yo), (float) (e.getZ() - e.zo))).mul(16f);
		// Above 64 texels (4 blocks) per tick the move is treated as a teleport and not as wind.
		if (v.lengthSquared() > 64f * 64f) v.zero(); // teleport
		velSmooth.add(new Vector3f(v).sub(velSmooth).mul(VEL_SMOOTH));
		Vector3f wind = new Vector3f(velSmooth).mul(-WIND_K);
		float wl = wind.length();
		if (wl > WIND_MAX) { wind.mul(WIND_MAX / wl); wl = WIND_MAX; }
		waveSpeed += (wl - waveSpeed) * 0.2f;

		// dR = rotᵀ · rotLastTick maps last tick's body-local frame into this tick's. It is null
		// on the first tick after a pose is latched, so no carry is applied then.
		Matrix3f dR = rotLastTick == null ? null : new Matrix3f(toLocal).mul(rotLastTick);
		rotLastTick = new Matrix3f(rot);

		final float t = age;
		Vector3f center = root(1);
		Vector3f tmp = new Vector3f(), gust = new Vector3f();
		if (storm > 1e-3f) {
			// slowly turning sky gust with a pulsing strength
			double a = e.level().getGameTime() * 0.0007;
			// Gust strength pulses between 0.2 and 1.2 times storm·GRAVITY.
			float k = storm * GRAVITY * (0.7f + 0.5f * Mth.sin(t * 0.11f) * Mth.sin(t * 0.043f + 1));
			gust = toLocal.transform(new Vector3f((float) Math.cos(a), 0.08f, (float) Math.sin(a)).mul(k));
		}
		float stormBreeze = 1f + 0.8f * storm;
		for (int c = 0; c < CHAINS; c++) {
			int edge = c - 1;
			float ph = edge * EDGE_PHASE;
			for (int i = 1; i <= SEGMENTS; i++) {
				float s = i / (float) SEGMENTS;
				Vector3f q = p[c][i];
				if (dR != null) { // rigid carry: rotate each point around the collar by the body's turn
					Vector3f rel = new Vector3f(q).sub(center);
					dR.transform(rel).add(center);
					// Only ROT_INERTIA of the rigid rotation is applied; the rest lags behind as
					// swing.
					q.lerp(rel, ROT_INERTIA);
				}
				// Maps the row onto the 24 wetness rows. For example i=7: s=0.5 and
				// round(11.5)=12.
				float wk = wear.rowWet[Math.min(23, Math.round(s * 23))];
				float sub = water[c][i];
				float air = (1f - 0.5f * wk) * (1f - sub);
				// Retention blends from the dry value (RETAIN, lowered when wet) toward 0.72 under
				// water.
				Vector3f d = new Vector3f(disp[c][i]).mul(Mth.lerp(sub, RETAIN * (1f - 0.2f * wk), 0.72f));
				d.add(tmp.set(g).mul(GRAVITY * (1f + HEM_WEIGHT * s) * Mth.lerp(sub, 1f + 0.35f * wk, 0.06f)));
				d.add(tmp.set(wind).mul((0.5f + 0.5f * s) * (1f - 0.3f * wk) * (1f - 0.4f * sub)));
				d.z += LIFT * wl * s * air;
				d.z += (0.35f + 0.25f * Mth.sin(t * 0.21f + ph)) * GRAVITY * breeze * stormBreeze * air * s * (1f + 0.2f * Math.abs(edge));
				d.x += Mth.sin(t * 0.13f + ph * 0.5f) * 0.18f * GRAVITY * breeze * stormBreeze * air * s;
				if (storm > 1e-3f) d.add(tmp.set(gust).mul(s * (0.4f + 0.6f * s) * (1f - 0.3f * wk) * (1f - sub)));
				if (sub > 0f) { // buoyant flutter underwater
					d.z += sub * s * GRAVITY * 0.20f * Mth.sin(t * 0.07f + i * 0.45f + ph);
					d.x += sub * s * GRAVITY * 0.14f * Mth.sin(t * 0.05f + i * 0.3f + ph * 0.7f);
					// The step cap shrinks with submersion. For example dry edge (sub near 0)
					// gives about 10·SEG ≈ 15.7 texels, and fully under water gives 0.7·SEG ≈ 1.1.
					float dl = d.length(), cap = SEG * Mth.lerp(sub, 10f, 0.7f);
					if (dl > cap) d.mul(cap / dl);
				}
				d.add(tmp.set(push).mul(0.3f + 0.7f * s));
				q.add(d);
			}
		}
		// The push falls to 55% each tick.
		push.mul(PUSH_DECAY);
		constrain();
		for (int c = 0; c < CHAINS; c++)
			for (int i = 0; i <= SEGMENTS; i++)
				disp[c][i].set(p[c][i]).sub(prev[c][i]);
		effects(e);
	}

	private Vec3 toWorld(Entity e, Vector3f q) {
		Vector3f w = rot.transform(new Vector3f(q).mul(modelScale / 16f));
		return new Vec3(e.getX() + originOff.x + w.x, e.getY() + originOff.y + w.y, e.getZ() + originOff.z + w.z);
	}

	/** Body-local cloth point for texel (cx,cy). */
	private Vector3f pixelLocal(int cx, int cy) {
		// Maps the 24 texture rows onto 14 segments. For example cy=23 gives f=13.71, so i=13 and
		// t=0.71. The `min` keeps `i + 1` within SEGMENTS.
		float f = (cy + 0.5f) / SIDE_H * SEGMENTS;
		int i = Math.min((int) f, SEGMENTS - 1);
		float t = f - i;
		// Quadratic Lagrange weights through the chains at u=-1, 0, 1; they always sum to 1. For
		// example cx=0 gives u=-0.9375, so texel centres never reach the edge chains exactly.
		float u = (cx + 0.5f) / SIDE_W * 2 - 1, w0 = u * (u - 1) * 0.5f, w1 = 1 - u * u, w2 = u * (u + 1) * 0.5f;
		Vector3f r = new Vector3f(p[0][i]).lerp(p[0][i + 1], t).mul(w0);
		r.add(new Vector3f(p[1][i]).lerp(p[1][i + 1], t).mul(w1));
		return r.add(new Vector3f(p[2][i]).lerp(p[2][i + 1], t).mul(w2));
	}

	/** Whether a world point lies below the water surface of its block (cached per block). */
	private boolean inWater(Level level, Vec3 w) {
		BlockPos bp = BlockPos.containing(w);
		Float h = fluidCache.get(bp.asLong());
		if (h == null) {
			FluidState fs = level.getFluidState(bp);
			h = fs.is(FluidTags.WATER) ? fs.getHeight(level, bp) : -1f;
			fluidCache.put(bp.asLong(), h);
		}
		// Non-water blocks are cached as -1, so they never count as submerged. Height is compared
		// within the block.
		return h >= 0 && w.y - bp.getY() < h;
	}

	private void environment(Entity e) {
		if (!hasOrigin) return;
		Level level = e.level();
		// Cleared every tick so fluid changes are picked up; the cache only dedupes lookups within
		// one tick.
		fluidCache.clear();
		boolean anySub = false;
		BlockPos feet = e.blockPosition();
		// Per-point and per-texel fluid sampling runs only when water is at or just below the
		// feet.
		if (e.isInWater() || level.getFluidState(feet).is(FluidTags.WATER) || level.getFluidState(feet.below()).is(FluidTags.WATER)) {
			for (int c = 0; c < CHAINS; c++)
				for (int i = 0; i <= SEGMENTS; i++) {
					float target = inWater(level, toWorld(e, p[c][i])) ? 1f : 0f;
					water[c][i] += (target - water[c][i]) * 0.3f;
				}
			for (int cy = 0; cy < SIDE_H; cy++)
				for (int cx = 0; cx < SIDE_W; cx++) {
					boolean sb = inWater(level, toWorld(e, pixelLocal(cx, cy)));
					// The index is cx + cy·16, matching the 16×24 `submergedPx` layout that `wear`
					// and `effects` read.
					submergedPx[cx + cy * 16] = sb;
					anySub |= sb;
				}
		} else { // dry: let the water levels fade out quickly (no submerged pixels can exist)
			for (int c = 0; c < CHAINS; c++)
				for (int i = 0; i <= SEGMENTS; i++)
					water[c][i] = water[c][i] < 0.01f ? 0f : water[c][i] * 0.7f;
			Arrays.fill(submergedPx, false);
		}
		BlockPos head = BlockPos.containing(e.getX(), e.getEyeY() + 0.3, e.getZ());
		boolean sky = level.canSeeSky(head);
		boolean rain = level.isRainingAt(head);
		boolean snowing = !rain && sky && level.isRaining() && level.getBiome(head).value().getPrecipitationAt(head) == Biome.Precipitation.SNOW;
		float stormTarget = !sky ? 0f : level.isThundering() ? 1f : level.isRaining() ? 0.35f : 0f;
		storm += (stormTarget - storm) * 0.02f;
		// Snaps the eased value to zero once the sky is calm.
		if (stormTarget == 0f && storm < 0.002f) storm = 0f;
		// Heat is resampled every 10 ticks.
		if (age % 10 == 0) heat = CapeWearEvents.heatNear(level, e);
		wasBurning = burning;
		burning = e.isOnFire() || e.isInLava();
		// For example heat 0 at full wind, not burning, gives 2.5. A hot biome doubles it once
		// more by 2.5 to 6.25, and ultra-warm dimensions multiply by 5.
		float dry = 1f + Math.min(waveSpeed / WIND_MAX, 1f) * 1.5f + heat * 10f + (burning ? 10f : 0f);
		if (level.dimensionType().ultraWarm()) dry *= 5f;
		else if (level.getBiome(feet).value().getBaseTemperature() > 1f) dry *= 2.5f; // hot biome
		float rainK = level.isThundering() ? 1.5f : level.getRainLevel(1f); // heavier thunderstorms
		wear.tick(rain, rainK, snowing, submergedPx, anySub, dry, burning);
	}

	/** Spawns the wear state's particles (drips, steam, smoke, flames) in the world. */
	private void effects(Entity e) {
		if (!hasOrigin) return;
		Level level = e.level();
		RandomSource r = fxRnd;
		if (wear.avgWet > 0.05f)
			for (int k = 0; k < 2; k++) {
				// Drips come only from the bottom three texel rows (21..23).
				int cx = r.nextInt(16), cy = 23 - r.nextInt(3);
				int pi = cx + cy * 16;
				if (!submergedPx[pi] && !wear.isHole(cx, cy) && r.nextFloat() < 0.12f * wear.wet[pi]) {
					Vec3 w = toWorld(e, pixelLocal(cx, cy));
					level.addParticle(ParticleTypes.FALLING_WATER, w.x, w.y - 0.03, w.z, 0, 0, 0);
				}
			}
		if (wear.avgWet > 0.12f && (heat > 0.2f || burning) && r.nextFloat() < 0.5f) {
			Vec3 w = toWorld(e, pixelLocal(r.nextInt(16), r.nextInt(24)));
			level.addParticle(ParticleTypes.WHITE_SMOKE, w.x, w.y, w.z, 0, 0.03, 0);
		}
		if (wasBurning && !burning && wear.hasDamage())
			for (int k = 0; k < 8; k++) { // final smoke-out
				int pi = wear.randomFront(r);
				// A negative index means no front position is available, so the smoke falls back
				// to a random hem texel.
				Vec3 w = toWorld(e, pi < 0 ? pixelLocal(r.nextInt(16), 23)
						: pixelLocal(pi % 16, pi / 16));
				level.addParticle(ParticleTypes.WHITE_SMOKE, w.x, w.y, w.z,
						(r.nextFloat() - 0.5f) * 0.04, 0.06, (r.nextFloat() - 0.5f) * 0.04);
			}
		if (wear.emberGlow > 0.05f) {
			int pi = wear.randomFront(r);
			if (pi >= 0) {
				Vec3 w = toWorld(e, pixelLocal(pi % 16, pi / 16));
				if (r.nextFloat() < 0.5f * wear.emberGlow)
					level.addParticle(ParticleTypes.SMOKE, w.x, w.y, w.z, 0, 0.02, 0);
				if (burning && r.nextFloat() < 0.18f)
					level.addParticle(ParticleTypes.SMALL_FLAME, w.x, w.y, w.z,
							(r.nextFloat() - 0.5f) * 0.02, 0.015, (r.nextFloat() - 0.5f) * 0.02);
			}
		}
	}

	/** Wetness of the top of the cape. */
	public float topWetness() {
		return wear.topWet();
	}

	private void constrain() {
		Vector3f dir = new Vector3f(), ref = new Vector3f(), tmp = new Vector3f();
		final float d1 = SEG; // keep all constraint passes at rest spacing
		for (int it = 0; it < 3; it++) {
			// distance + bending projection along each chain
			for (int c = 0; c < CHAINS; c++) {
				float lim = c == 1 ? MAX_BEND : EDGE_BEND;
				for (int i = 1; i <= SEGMENTS; i++) {
					Vector3f a = p[c][i - 1];
					dir.set(p[c][i]).sub(a);
					// A degenerate segment falls back to straight down so `normalize` has a
					// direction.
					if (dir.lengthSquared() < 1e-8f) dir.set(0, 1, 0);
					dir.normalize();
					if (i >= 2) ref.set(a).sub(p[c][i - 2]).normalize();
					else ref.set(0, 1f, 0.08f).normalize();
					float l = i >= 2 ? lim : ROOT_BEND;
					float ang = (float) Math.acos(Mth.clamp(dir.dot(ref), -1f, 1f));
					// Bend limit: slerp from the parent direction `ref` toward `dir`, stopping at
					// angle `l`. With k = l/ang the weights sin((1-k)·ang)/sin(ang) and
					// sin(k·ang)/sin(ang) put the result exactly `l` from `ref`. The `ang > 1e-4`
					// guard avoids dividing by sin(0).
					if (ang > l && ang > 1e-4f) {
						float so = Mth.sin(ang), k = l / ang;
						float w1 = Mth.sin((1 - k) * ang) / so, w2 = Mth.sin(k * ang) / so;
						dir.set(ref.x * w1 + dir.x * w2, ref.y * w1 + dir.y * w2, ref.z * w1 + dir.z * w2).normalize();
					}
					// Each point is placed exactly `d1` from its parent, working top-down. Row 0
					// is never written, so the roots stay pinned.
					p[c][i].set(a).add(dir.mul(d1));
				}
			}
			// lateral chain-chain springs toward the panel's half-width
			for (int i = 1; i <= SEGMENTS; i++) {
				float hw = halfWidth(i);
				for (int a = 0; a < CHAINS - 1; a++) {
					int b = a + 1;
					Vector3f pa = p[a][i], pb = p[b][i];
					tmp.set(pb).sub(pa);
					float dl = tmp.length();
					if (dl > 1e-6f) {
						// The target gap is `halfWidth`, edge to middle. A positive factor means
						// too far apart: `pa` moves toward `pb` and `pb` toward `pa`.
						tmp.mul((dl - hw) / dl * LATERAL_STIFF);
						// The middle chain (index 1) sits in two springs, so it takes half the
						// correction in each. The edge chains take the full step. `a == 1` is the
						// pair (1,2) and `b == 1` is the pair (0,1).
						pa.add(a == 1 ? tmp.x * 0.5f : tmp.x, a == 1 ? tmp.y * 0.5f : tmp.y, a == 1 ? tmp.z * 0.5f : tmp.z);
						pb.sub(b == 1 ? tmp.x * 0.5f : tmp.x, b == 1 ? tmp.y * 0.5f : tmp.y, b == 1 ? tmp.z * 0.5f : tmp.z);
					}
				}
				// keep the middle chain within a side range that widens toward the hem
				float s = i / (float) SEGMENTS;
				// For example i=1 gives about ±0.64 texels, and the hem (s=1) gives ±8.6.
				float side = 0.6f + 8f * s * s;
				p[1][i].x = Mth.clamp(p[1][i].x, -side, side);
			}
			for (int c = 0; c < CHAINS; c++)
				for (int i = 1; i <= SEGMENTS; i++) collide(p[c][i], i / (float) SEGMENTS);
			// re-pin distance after positional projections
			for (int c = 0; c < CHAINS; c++)
				for (int i = 1; i <= SEGMENTS; i++) {
					Vector3f a = p[c][i - 1];
					dir.set(p[c][i]).sub(a);
					// Runs last in each iteration, so segment lengths end at exactly SEG. A
					// collision push-out can be partly undone here.
					if (dir.lengthSquared() > 1e-8f) p[c][i].set(a).add(dir.normalize().mul(d1));
				}
		}
	}

	private void collide(Vector3f q, float s) {
		float in = inward(s);
		// torso: keep the cloth behind the back surface (plus backExtra)
		if (q.y > -1f && q.y < 12.6f && Math.abs(q.x) < 4.6f && q.z < BACK_Z + backExtra + in) q.z = BACK_Z + backExtra + in;
		// belt: keep the cloth behind it
		if (belt && q.y > BELT_Y0 && q.y < BELT_Y1 && Math.abs(q.x) < 5.3f && q.z < BELT_Z + in) q.z = BELT_Z + in;
		// head: pushed out of its box while swimming
		if (swimming) pushOutHead(q, head, 0.30f, 0.6f);
		// otherwise keep the cloth behind the region above the body
		else if (q.y < -1f && q.y > -9f && Math.abs(q.x) < 4.6f && q.z < 4.3f) q.z = 4.3f;
		// legs and arms push the cloth back out of their boxes
		for (float[] leg : legs) pushOutLeg(q, leg, 0.65f + in);
		for (float[] arm : arms) pushOutArm(q, arm, 0.65f + armExtra + in);
	}

	/** Pushes a point out of the head box. */
	private static void pushOutHead(Vector3f q, float[] h, float back, float side) {
		pushOutBox(q, h, -4 - side, -9, -4 - side, 4 + side, -1, 4 + back);
	}

	private static void pushOutArm(Vector3f q, float[] arm, float margin) {
		// The arm box's x range differs by side: right arm -3..1, left arm -1..3, before the
		// margin.
		float x0 = arm[0] < 0 ? -3 : -1; // box offset depends on which side the arm is on
		pushOutBox(q, arm, x0 - margin, -2 - margin, -2 - margin, x0 + 4 + margin, 10 + margin, 2 + margin);
	}

	/** Pushes a point out of a leg box. */
	private static void pushOutLeg(Vector3f q, float[] leg, float margin) {
		pushOutBox(q, leg, -2 - margin, -margin, -2 - margin, 2 + margin, 12 + margin, 2 + margin);
	}

	/** Push-out a box held by `part` ({offset, ..., rot[9] column-major}) along body +z. */
	private static void pushOutBox(Vector3f q, float[] part, float x0, float y0, float z0, float x1, float y1, float z1) {
		// Entries 6..14 are the rotation stored by `captureArm` as m00..m22. JOML's constructor
		// reads them column by column, so they rebuild the same matrix.
		Matrix3f R = new Matrix3f(part[6], part[7], part[8], part[9], part[10], part[11], part[12], part[13], part[14]);
		Matrix3f Rt = new Matrix3f(R).transpose();
		Vector3f l = Rt.transform(new Vector3f(q).sub(part[0], part[1], part[2]));
		if (l.x <= x0 || l.x >= x1 || l.y <= y0 || l.y >= y1 || l.z <= z0 || l.z >= z1) return;
		// Escape is only along body +z, backward. `t` is the distance to the exit face along that
		// ray, capped at 16 texels. A negative `t` is clamped, so a point is never pulled forward.
		Vector3f d = Rt.transform(new Vector3f(0, 0, 1)); // body +z expressed in the box's frame
		float t = 16f;
		if (Math.abs(d.x) > 1e-4f) t = Math.min(t, ((d.x > 0 ? x1 : x0) - l.x) / d.x);
		if (Math.abs(d.y) > 1e-4f) t = Math.min(t, ((d.y > 0 ? y1 : y0) - l.y) / d.y);
		if (Math.abs(d.z) > 1e-4f) t = Math.min(t, ((d.z > 0 ? z1 : z0) - l.z) / d.z);
		q.z += Math.max(t, 0f);
	}

	/** Surface inset at normalized height s, shared by collision and rendering. */
	private float inward(float s) {
		// Collision uses the same inset as the rendered surface, so the pleats and waves don't
		// clip into the body.
		return pleatDepth(s) + waveAmp() * s;
	}

	/** Pleat depth (px) at normalized height s. */
	private static float pleatDepth(float s) {
		return 0.1f + 0.4f * s;
	}

	/** Animated billow amplitude (px): idle flutter + wind-driven swing. */
	private float waveAmp() {
		// Ranges from 0.2 at rest to 1.36 with full breeze and wind.
		return 0.2f + 0.3f * Mth.clamp(breeze, 0, 1.2f) + 0.8f * Mth.clamp(waveSpeed / WIND_MAX, 0, 1);
	}

	// =====================================================================
	// rendering
	// =====================================================================

	public void render(HumanoidModel<?> model, PoseStack poseStack, MultiBufferSource buffers, ResourceLocation baseTexture,
					   int light, Entity entity, float partialTick, float breeze, float burn, List<Integer> tears, float itemWet) {
		lastSeenNanos = System.nanoTime();
		swimming = entity.isVisuallySwimming() && entity.isInWater();
		// Parent to the body part so rotation + sneak follow the vanilla pose.
		poseStack.pushPose();
		model.body.translateAndRotate(poseStack);

		Matrix4f m = poseStack.last().pose();
		// Only the main world render, outside the shadow pass, may latch pose, scale and origin.
		// GUI and inventory renders use other matrices and would corrupt the physics frame.
		if (!ClothManager.isShadowPass() && isWorldPass(m, entity, partialTick)) {
			Matrix3f r = new Matrix3f();
			// Column length is world units per model pixel. Body scaling ends up in `modelScale`
			// and `rot` keeps only direction.
			m.get3x3(r); // world coords per model px along each body axis
			modelScale = r.getColumn(0, new Vector3f()).length();
			Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
			Vector3f o = m.transformPosition(0, 0, 0, new Vector3f());
			Vec3 ep = entity.getPosition(partialTick);
			// Offset of the body origin from the interpolated entity position. The pose matrix is
			// camera-relative, so the camera position is added back.
			originOff.set((float) (cam.x + o.x - ep.x), (float) (cam.y + o.y - ep.y), (float) (cam.z + o.z - ep.z));
			hasOrigin = true;
			// latch the pose the tick's physics will see
			Vector3f c0 = r.getColumn(0, new Vector3f()).normalize(), c1 = r.getColumn(1, new Vector3f()).normalize(), c2 = r.getColumn(2, new Vector3f()).normalize();
			rot.setColumn(0, c0).setColumn(1, c1).setColumn(2, c2);
			// On the first latched pose, drop the stale last-tick rotation. Otherwise `tick` would
			// see a spurious rotation between unrelated poses.
			if (!hasRot) rotLastTick = null;
			hasRot = true;
			captureArm(arms[0], model.rightArm, model.body);
			captureArm(arms[1], model.leftArm, model.body);
			captureArm(legs[0], model.rightLeg, model.body);
			captureArm(legs[1], model.leftLeg, model.body);
			captureArm(head, model.head, model.body);
			this.breeze = breeze;
		}
		// display transforms update every frame
		captureArm(frameArms[0], model.rightArm, model.body);
		captureArm(frameArms[1], model.leftArm, model.body);
		captureArm(frameLegs[0], model.rightLeg, model.body);
		captureArm(frameLegs[1], model.leftLeg, model.body);
		captureArm(frameHead, model.head, model.body);

		// mesh and wear update every frame
		buildMesh(partialTick, entity.tickCount + partialTick);
		wear.setDamage(burn, tears, itemWet);
		ResourceLocation tex = wear.texture(baseTexture, "cape_" + entity.getId());
		// cutout without culling: both sides of the sheet are drawn
		draw(poseStack.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(tex)), light, true);
		if (wear.emberGlow > 0f && wear.glowTexture() != null)
			draw(poseStack.last(), buffers.getBuffer(RenderType.eyes(wear.glowTexture())), LightTexture.FULL_BRIGHT, false);
		poseStack.popPose();
	}

	/** Limb record at an offset with zero angles and identity rotation. */
	private static float[] limb(float x, float y, float z) {
		return new float[]{x, y, z, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1};
	}

	/** Latch a limb's offset, Euler angles and rotation in body space. */
	private static void captureArm(float[] out, ModelPart arm, ModelPart body) {
		Matrix3f rbT = new Matrix3f().rotationZYX(body.zRot, body.yRot, body.xRot).transpose();
		Vector3f d = rbT.transform(new Vector3f(arm.x - body.x, arm.y - body.y, arm.z - body.z));
		// rotation relative to the body
		Matrix3f rel = new Matrix3f(rbT).mul(new Matrix3f().rotationZYX(arm.zRot, arm.yRot, arm.xRot));
		out[0] = d.x;
		out[1] = d.y;
		out[2] = d.z;
		out[3] = arm.xRot - body.xRot;
		out[4] = arm.yRot - body.yRot;
		out[5] = arm.zRot - body.zRot;
		out[6] = rel.m00();
		out[7] = rel.m01();
		out[8] = rel.m02();
		out[9] = rel.m10();
		out[10] = rel.m11();
		out[11] = rel.m12();
		out[12] = rel.m20();
		out[13] = rel.m21();
		out[14] = rel.m22();
	}

	/** Is this the entity's own model coming from the main world pass (not inventory/GUI)? */
	private static boolean isWorldPass(Matrix4f m, Entity entity, float pt) {
		Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		Vector3f o = m.transformPosition(0, 0, 0, new Vector3f());
		Vec3 e = entity.getPosition(pt);
		double dx = cam.x + o.x - e.x, dy = cam.y + o.y - e.y, dz = cam.z + o.z - e.z;
		// True when the model origin lies within 4 blocks of the entity (16 is the squared
		// distance).
		return dx * dx + dy * dy + dz * dz < 16.0;
	}

	private final Vector3f[][] mesh = new Vector3f[ROWS + 1][COLS];
	private final Vector3f[][] meshN = new Vector3f[ROWS + 1][COLS];

	/** Uniform Catmull-Rom. */
	private static Vector3f catmull(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, float t) {
		float t2 = t * t, t3 = t2 * t;
		return new Vector3f(
				0.5f * (2 * p1.x + (-p0.x + p2.x) * t + (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2 + (-p0.x + 3 * p1.x - 3 * p2.x + p3.x) * t3),
				0.5f * (2 * p1.y + (-p0.y + p2.y) * t + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2 + (-p0.y + 3 * p1.y - 3 * p2.y + p3.y) * t3),
				0.5f * (2 * p1.z + (-p0.z + p2.z) * t + (2 * p0.z - 5 * p1.z + 4 * p2.z - p3.z) * t2 + (-p0.z + 3 * p1.z - 3 * p2.z + p3.z) * t3));
	}

	private Vector3f[] fineChain(int c, float pt) {
		Vector3f[] sp = new Vector3f[SEGMENTS + 1];
		for (int i = 0; i <= SEGMENTS; i++) sp[i] = new Vector3f(prev[c][i]).lerp(p[c][i], pt);
		// Interpolated row 0 is replaced by the fixed root, so the collar never lags.
		sp[0].set(root(c));
		Vector3f[] fine = new Vector3f[ROWS + 1];
		for (int r = 0; r <= ROWS; r++) {
			// For r=28 this gives i=min(14,13)=13 and t=1.0, so the last sample lands on the hem
			// point.
			int i = Math.min(r / SUB, SEGMENTS - 1);
			float t = r / (float) SUB - i;
			Vector3f p1 = sp[i], p2 = sp[i + 1];
			// Missing end neighbours are reflected through the end point (2·p1−p2), so the spline
			// has no overshoot at the collar or hem.
			Vector3f p0 = i == 0 ? new Vector3f(p1).mul(2).sub(p2) : sp[i - 1];
			Vector3f p3 = i + 2 > SEGMENTS ? new Vector3f(p2).mul(2).sub(p1) : sp[i + 2];
			fine[r] = catmull(p0, p1, p2, p3, t);
		}
		fine[0].set(root(c)); // keep the top pinned to the collar
		return fine;
	}

	private void buildMesh(float pt, float time) {
		Vector3f[] fr = fineChain(0, pt), fm = fineChain(1, pt), fl = fineChain(2, pt);
		float amp = waveAmp() * 0.6f; // texel units
		float speedK = Mth.clamp(waveSpeed / WIND_MAX, 0, 1);
		float omega = 0.18f + 0.3f * speedK;
		for (int r = 0; r <= ROWS; r++) {
			float s = r / (float) ROWS;
			// surface normal: span (left→right) × tangent (down the middle)
			Vector3f tan = new Vector3f(fm[Math.min(r + 1, ROWS)]).sub(fm[Math.max(r - 1, 0)]);
			if (tan.lengthSquared() < 1e-6f) tan.set(0, 1, 0);
			tan.normalize();
			Vector3f lat = new Vector3f(fl[r]).sub(fr[r]);
			if (lat.lengthSquared() < 1e-6f) lat.set(1, 0, 0);
			lat.normalize();
			Vector3f nrm = new Vector3f(lat).cross(tan);
			if (nrm.lengthSquared() < 1e-6f) nrm.set(0, 0, 1);
			nrm.normalize();
			float depth = pleatDepth(s);
			float row = r / (float) SUB; // travelling wave carried by the rendered surface
			for (int c = 0; c < COLS; c++) {
				// Here u spans -1..1 exactly: column 0 lies on the right chain, column 6 on the
				// middle and column 12 on the left.
				float u = c / (float) (COLS - 1) * 2 - 1, w0 = u * (u - 1) * 0.5f, w1 = 1 - u * u, w2 = u * (u + 1) * 0.5f;
				Vector3f q = new Vector3f(fr[r]).mul(w0).add(new Vector3f(fm[r]).mul(w1)).add(new Vector3f(fl[r]).mul(w2));
				float au = Math.abs(u);
				// pleat profile + travelling wave that grows toward the edges
				float pleat = depth * Mth.cos(u * (float) Math.PI * 2 + 0.35f);
				float wave = amp * s * (0.7f + 0.5f * au) * Mth.sin(time * omega - row * 0.75f + u * 1.1f - au * 0.8f);
				q.add(new Vector3f(nrm).mul(pleat + wave));
				// keep the surface out of the legs and arms
				for (float[] leg : frameLegs) pushOutLeg(q, leg, 0.82f);
				for (float[] arm : frameArms) pushOutArm(q, arm, 0.82f + armExtra);
				if (belt && q.y > BELT_Y0 && q.y < BELT_Y1 && Math.abs(q.x) < 5.3f && q.z < BELT_Z + 0.22f) q.z = BELT_Z + 0.22f;
				if (swimming) pushOutHead(q, frameHead, 0.92f, 0.7f);
				mesh[r][c] = q;
			}
		}
		// smooth normals across the quad grid
		for (int r = 0; r <= ROWS; r++)
			for (int c = 0; c < COLS; c++) {
				Vector3f l = mesh[r][Math.max(c - 1, 0)], rr = mesh[r][Math.min(c + 1, COLS - 1)];
				Vector3f up = mesh[Math.max(r - 1, 0)][c], dn = mesh[Math.min(r + 1, ROWS)][c];
				Vector3f cr = new Vector3f(rr).sub(l).cross(new Vector3f(dn).sub(up));
				meshN[r][c] = cr.lengthSquared() > 1e-8f ? cr.normalize() : new Vector3f(0, 0, 1);
			}
	}

	private void draw(PoseStack.Pose pose, VertexConsumer vc, int light, boolean edges) {
		// Front and back faces for every grid quad; the sides, hem and collar get rim quads.
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLS - 1; c++) {
				int[][] q = {{r, c}, {r, c + 1}, {r + 1, c + 1}, {r + 1, c}};
				for (int k = 0; k < 4; k++) { // front: mirrored image columns
					int[] v = q[3 - k];
					// The texture is 32 texels wide. The front maps columns mirrored onto u 0.5→0,
					// and the back onto u 0.5→1. Both map rows onto v 0..24/32.
					vertex(pose, vc, light, mesh[v[0]][v[1]], meshN[v[0]][v[1]], THICK, (1 - v[1] / 12f) * 16f / 32f, v[0] / 28f * 24 / 32f, 1);
				}
				for (int k = 0; k < 4; k++) { // back: native columns
					int[] v = q[k];
					vertex(pose, vc, light, mesh[v[0]][v[1]], meshN[v[0]][v[1]], -THICK, (16f + v[1] / 12f * 16f) / 32f, v[0] / 28f * 24 / 32f, -1);
				}
			}
		if (!edges) return; // the glow pass skips the rims
		for (int r = 0; r < ROWS; r++) {
			// Maps a mesh row to its texel row for hole checks. For example r=27 gives
			// (27.5/28)·24 = 23.6, so cy is 23.
			int cy = (int) ((r + 0.5f) / ROWS * SIDE_H);
			if (!wear.isHole(0, cy)) edge(pose, vc, light, r, 0, r + 1, 0);
			// Endpoints are swapped on the right side, so its rim faces outward like the left.
			if (!wear.isHole(15, cy)) edge(pose, vc, light, r + 1, COLS - 1, r, COLS - 1);
		}
		for (int c = 0; c < COLS - 1; c++) {
			if (!wear.isHole((int) ((c + 0.5f) / (COLS - 1) * SIDE_W), 23))
				edge(pose, vc, light, ROWS, c, ROWS, c + 1);
			// The collar rim is drawn regardless of holes.
			edge(pose, vc, light, 0, c + 1, 0, c);
		}
	}

	/** Rim quad between two neighbouring surface points, spanning the cloth's thickness. */
	private void edge(PoseStack.Pose pose, VertexConsumer vc, int light, int r0, int c0, int r1, int c1) {
		float v = (24 + 2.5f) / 32f, u0 = 1 / 32f, u1 = 3 / 32f;
		vertex(pose, vc, light, mesh[r0][c0], meshN[r0][c0], THICK, u0, v, 0);
		vertex(pose, vc, light, mesh[r1][c1], meshN[r1][c1], THICK, u1, v, 0);
		vertex(pose, vc, light, mesh[r1][c1], meshN[r1][c1], -THICK, u1, v, 0);
		vertex(pose, vc, light, mesh[r0][c0], meshN[r0][c0], -THICK, u0, v, 0);
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int light, Vector3f p, Vector3f nl, float off, float u, float v, float nSign) {
		// Texels become model units at 1/16; `off` moves the vertex to one face of the sheet.
		float x = (p.x + nl.x * off) / 16f, y = (p.y + nl.y * off) / 16f, z = (p.z + nl.z * off) / 16f;
		// Rim vertices pass nSign 0 and keep the surface normal unflipped.
		float s = nSign == 0 ? 1 : nSign;
		vc.addVertex(pose, x, y, z).setColor(0xFFFFFFFF).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
				.setNormal(pose, nl.x * s, nl.y * s, nl.z * s);
	}
}
