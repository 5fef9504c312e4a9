package net.mcreator.u.heliosera.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.client.cloth.CapeWear;
import net.mcreator.u.display.client.ClothBox;
import net.mcreator.u.display.client.MannequinDummy;
import net.mcreator.u.fx.client.LimbJoints;
import net.mcreator.u.heliosera.HelioseraCapeEvents;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Per-wearer cloth simulation for the Heliosera cape: three particle chains (gravity / wind /
 * storm gusts + bend, width and collision constraints) lofted into a Catmull-Rom mesh with
 * pleats and a travelling wave, plus wetness, burn and particle effects.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class HelioseraCapeCloth {
    public static final int SEGMENTS = 14;
    public static final int CHAINS = 3;

    private static final float LENGTH = 22f;
    private static final float TOP_W = 8.8f, BOTTOM_W = 22f;
    private static final float SEG = LENGTH / SEGMENTS;
    private static final float ROOT_Y = 0.1f, ROOT_Z = 2.3f, BACK_Z = 2.3f, ARM_RADIUS = 2.6f, THICK = 0.22f;
    private static final float GRAVITY = 1.9642856f;
    private static final float HEM_WEIGHT = 0.3f;  // extra gravity toward the hem
    private static final float WIND_K = 0.38f, WIND_MAX = 21.607141f;
    private static final float LIFT = 0.35f;
    private static final float RETAIN = 0.6f;      // displacement kept per tick
    // Share of the wearer's rotation since the last tick that the cloth follows directly.
    private static final float ROT_INERTIA = 0.6f;
    private static final float VEL_SMOOTH = 0.35f; // smoothing of the wearer's velocity
    private static final float MAX_BEND = (float) Math.toRadians(28); // bend limit of the centre chain
    private static final float EDGE_BEND = (float) Math.toRadians(34); // bend limit of the side chains
    private static final float ROOT_BEND = (float) Math.toRadians(80); // bend limit of the first link
    private static final float LATERAL_STIFF = 0.3f; // stiffness of the width constraint between chains
    private static final float EDGE_PHASE = 0.9f;  // sway phase offset of the side chains
    private static final float EDGE_BILLOW = 0.2f;
    private static final float PUSH_SCALE = 0.45f; // impulse power -> push
    private static final float PUSH_DECAY = 0.55f; // push kept per tick

    private static final Map<Integer, HelioseraCapeCloth> CAPES = new HashMap<>();
    private static int tickCounter;

    private HelioseraCapeCloth(long seed) {
        wear = new CapeWear(seed);
        for (int c = 0; c < CHAINS; c++) for (int i = 0; i <= SEGMENTS; i++) {
            // Chains start hanging straight from their roots, one SEG apart.
            p[c][i] = root(c).add(0, i * SEG, 0);
            prev[c][i] = new Vector3f(p[c][i]);
            disp[c][i] = new Vector3f();
        }
        arms[0] = limb(-5f, 2f, 0f); arms[1] = limb(5f, 2f, 0f);
        legs[0] = limb(-1.9f, 12f, 0.1f); legs[1] = limb(1.9f, 12f, 0.1f);
        // The head and frame arrays start all zero. This gives them pivot 0 and an identity
        // rotation, so box tests before the first render read a valid matrix.
        for (float[] f : new float[][]{frameArms[0], frameArms[1], frameLegs[0], frameLegs[1], head, frameHead})
            System.arraycopy(limb(f[0], f[1], f[2]), 0, f, 0, LIMB);
    }

    // ===== Public API =====

    public static HelioseraCapeCloth get(Entity e) {
        // The key is the entity id. The seed comes from the UUID, so a recreated sim for the same
        // wearer gets the same seed.
        return CAPES.computeIfAbsent(e.getId(), id -> new HelioseraCapeCloth(e.getUUID().getLeastSignificantBits() ^ 0x5deece66dL));
    }

    /** Pushes one wearer's cape in the given direction. */
    public static void impulse(int entityId, float x, float y, float z, float power) {
        HelioseraCapeCloth c = CAPES.get(entityId);
        if (c == null) return;
        Vector3f d = new Vector3f(x, y, z);
        // Zero-length directions are ignored. Pushes for wearers with no sim are dropped, and
        // repeated pushes add up.
        if (d.lengthSquared() > 1.0e-6f) c.push.add(d.normalize().mul(power * PUSH_SCALE));
    }

    // ===== Ticking =====

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && !mc.isPaused()) tickAll(mc.level);
        // This still runs when paused or with no level, so sims of vanished wearers get dropped.
        if (++tickCounter % 200 == 0) cleanup(System.nanoTime());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    // Iris API, looked up by reflection so the mod runs without Iris.
    private static Object irisApi;
    private static Method irisShadowPass;
    private static boolean irisChecked;

    private static boolean isShadowPass() {
        if (!irisChecked) {
            // The flag is set before the lookup, so a failed lookup is never retried and the check
            // then always returns false.
            irisChecked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisShadowPass = api.getMethod("isRenderingShadowPass");
            } catch (Throwable ignored) {
                irisApi = null;
            }
        }
        if (irisApi == null) return false;
        try { return (boolean) irisShadowPass.invoke(irisApi); } catch (Throwable t) { return false; }
    }

    /** Ticks every cape sim whose wearer is found in the level. */
    static void tickAll(ClientLevel level) {
        for (Map.Entry<Integer, HelioseraCapeCloth> e : CAPES.entrySet()) {
            Entity ent = MannequinDummy.find(level, e.getKey());
            if (ent != null) e.getValue().tick(ent);
        }
    }

    /** Drops sims whose wearer hasn't been rendered for 10 seconds. */
    static void cleanup(long now) {
        Iterator<HelioseraCapeCloth> it = CAPES.values().iterator();
        while (it.hasNext()) {
            HelioseraCapeCloth c = it.next();
            // Wear is closed before removal. The iterator's remove avoids changing the map while
            // looping over it.
            if (now - c.lastSeenNanos > 10_000_000_000L) { c.wear.close(); it.remove(); }
        }
    }

    static void clear() { CAPES.values().forEach(c -> c.wear.close()); CAPES.clear(); }

    // ===== Particle sim state =====

    private final Vector3f[][] p = new Vector3f[CHAINS][SEGMENTS + 1]; // hanging-space positions
    private final Vector3f[][] prev = new Vector3f[CHAINS][SEGMENTS + 1];
    private final Vector3f[][] disp = new Vector3f[CHAINS][SEGMENTS + 1]; // last tick's displacement (carried velocity)
    private final Vector3f velSmooth = new Vector3f();
    private final Vector3f push = new Vector3f();

    // The wearer's body frame, captured in render().
    private final Matrix3f rot = new Matrix3f();
    private Matrix3f rotLastTick;
    private boolean hasRot;
    private float breeze = 0.3f;
    /**
     * Layout: 0–2 pivot, 3–5 Euler deltas, 6–14 rotation matrix, 15 bend angle, 16 bend direction.
     */
    private static final int LIMB = 17;      // limb snapshot: pivot, euler angles, 3x3 rotation, bend, bend direction
    private final float[][] arms = new float[2][LIMB];
    private final float[][] legs = new float[2][LIMB];
    private final float[][] frameArms = new float[2][LIMB], frameLegs = new float[2][LIMB]; // current model frame (mesh pose)
    private final float[] head = new float[LIMB], frameHead = new float[LIMB]; // frameHead = current frame's pose
    private float waveSpeed; // smoothed wind speed: 0 = calm air, fabric hangs still

    // ===== Environment and wear state =====

    private int age;
    long lastSeenNanos = System.nanoTime();
    private final CapeWear wear;
    private final Vector3f originOff = new Vector3f();
    private float modelScale = 0.9375f;
    private boolean hasOrigin;
    private final float[][] water = new float[CHAINS][SEGMENTS + 1]; // smoothed submerge factor (0 dry .. 1 under)
    private final boolean[] submergedPx = new boolean[16 * 24];      // texture pixels under water this tick
    private final Map<Long, Float> fluidCache = new HashMap<>();
    private float heat;
    private float storm; // weather-driven gust amplitude
    private boolean burning, wasBurning, swimming;
    private final RandomSource fxRnd = RandomSource.create();

    /** Extra back clearance (model px) of the body collider. */
    public float backExtra;
    /** Extra arm collider margin (model px). */
    public float armExtra;
    public boolean belt;   // a belt is worn: the fabric rests on it instead of clipping through
    public boolean hoodUp; // hood raised: the folded-down hood is not drawn

    // ===== Particle sim =====

    // Belt collider band (model px).
    private static final float BELT_Y0 = 9.3f, BELT_Y1 = 12.4f, BELT_Z = 3.4f;

    // Mesh grid: COLS columns across the cape, ROWS = SEGMENTS * SUB rows along it.
    private static final float SLEEVE = 0.25f;
    private static final int COLS = 13, SUB = 2, ROWS = SEGMENTS * SUB;
    /** The cape texture size (px) the mesh UVs are written against. */
    private static final float TEX = 32f;
    // Size (px) of one cape face on the texture.
    private static final float SIDE_W = 16f, SIDE_H = 24f;

    private static Vector3f root(int c) {
        return new Vector3f((c - 1) * TOP_W * 0.5f, ROOT_Y, ROOT_Z);
    }

    private static float halfWidth(int i) {
        float t = i / (float) SEGMENTS;
        return Mth.lerp((float) Math.sqrt(t), TOP_W, BOTTOM_W) * 0.5f;
    }

    private void tick(Entity e) {
        age++;
        // prev is synced before the hasRot check. Until render() has captured a frame, p equals
        // prev, so frame interpolation shows no motion.
        for (int c = 0; c < CHAINS; c++) for (int i = 0; i <= SEGMENTS; i++) prev[c][i].set(p[c][i]);
        if (!hasRot) return;

        // World -> wearer-local frame.
        Matrix3f toLocal = new Matrix3f(rot).transpose();
        environment(e);
        Vector3f g = toLocal.transform(new Vector3f(0, -1, 0)).normalize();
        // The velocity is scaled by 16 into model px per tick. Anything over 64 px (4 blocks) per
        // tick is dropped as a jump.
        Vector3f v = toLocal.transform(ClothBox.velocity(e)).mul(16f);
        if (v.lengthSquared() > 64f * 64f) v.zero();                 // ignore teleport-sized jumps
        // Exponential smoothing: a steady velocity is about 73% reached after 3 ticks.
        velSmooth.add(new Vector3f(v).sub(velSmooth).mul(VEL_SMOOTH));
        // Relative wind opposes the smoothed movement.
        Vector3f wind = new Vector3f(velSmooth).mul(-WIND_K);
        float wl = wind.length();
        if (wl > WIND_MAX) { wind.mul(WIND_MAX / wl); wl = WIND_MAX; }

        waveSpeed += (wl - waveSpeed) * 0.2f;
        // Wearer rotation since the last tick, in local space: the cloth partly follows it.
        Matrix3f dR = rotLastTick == null ? null : new Matrix3f(toLocal).mul(rotLastTick);
        rotLastTick = new Matrix3f(rot);
        float t = age;
        Vector3f center = root(1), tmp = new Vector3f(), gust = new Vector3f();
        // Storm gust direction slowly circles with the game time; strength wobbles.
        if (storm > 0.001f) {
            double a = e.level().getGameTime() * 0.0007;
            // The gust factor swings between 0.2 and 1.2 times storm · GRAVITY.
            float k = storm * GRAVITY * (0.7f + 0.5f * Mth.sin(t * 0.11f) * Mth.sin(t * 0.043f + 1f));
            gust = toLocal.transform(new Vector3f((float) Math.cos(a), 0.08f, (float) Math.sin(a)).mul(k));
        }
        float stormBreeze = 1f + 0.8f * storm;
        for (int c = 0; c < CHAINS; c++) {
            int edge = c - 1; // -1 left, 0 center, +1 right
            float ph = edge * EDGE_PHASE;
            for (int i = 1; i <= SEGMENTS; i++) {
                float s = i / (float) SEGMENTS;
                Vector3f q = p[c][i];
                if (dR != null) {
                    Vector3f rel = new Vector3f(q).sub(center);
                    dR.transform(rel).add(center);
                    // Each point moves 60% of the way to where the turn would carry it about the
                    // centre root. The cloth follows body turns without snapping to them.
                    q.lerp(rel, ROT_INERTIA);
                }
                // Wet fabric is heavier and catches less wind.
                float wk = wear.rowWet[Math.min(23, Math.round(s * 23f))];
                // Under water: more drag, almost no gravity, no air forces.
                float sub = water[c][i];
                float air = (1f - 0.5f * wk) * (1f - sub);
                // Velocity kept per tick: 0.6 dry, 0.48 soaked, and 0.72 fully under water.
                Vector3f d = new Vector3f(disp[c][i]).mul(Mth.lerp(sub, RETAIN * (1f - 0.2f * wk), 0.72f));
                // Gravity rises to 1.35× when soaked and falls to 0.06× under water.
                d.add(tmp.set(g).mul(GRAVITY * (1f + HEM_WEIGHT * s) * Mth.lerp(sub, 1f + 0.35f * wk, 0.06f)));
                d.add(tmp.set(wind).mul((0.5f + 0.5f * s) * (1f - 0.3f * wk) * (1f - 0.4f * sub)));
                // Lift from the wind speed.
                d.z += 0.35f * wl * s * air;
                // Breeze sway.
                d.z += (0.35f + 0.25f * Mth.sin(t * 0.21f + ph)) * GRAVITY * breeze * stormBreeze * air * s * (1f + 0.2f * Math.abs(edge));
                d.x += Mth.sin(t * 0.13f + ph * 0.5f) * 0.18f * GRAVITY * breeze * stormBreeze * air * s;
                if (storm > 0.001f) d.add(tmp.set(gust).mul(s * (0.4f + 0.6f * s) * (1f - 0.3f * wk) * (1f - sub)));
                // Under water: slow current drift, step length capped.
                if (sub > 0f) {
                    d.z += sub * s * GRAVITY * 0.2f * Mth.sin(t * 0.07f + i * 0.45f + ph);
                    d.x += sub * s * GRAVITY * 0.14f * Mth.sin(t * 0.05f + i * 0.3f + ph * 0.7f);
                    // The step cap falls from 10·SEG (≈ 15.7 px) toward 0.7·SEG (≈ 1.1 px) as the
                    // point sinks.
                    float dl = d.length(), cap = SEG * Mth.lerp(sub, 10f, 0.7f);
                    if (dl > cap) d.mul(cap / dl);
                }
                // Impulse push, weaker near the root.
                d.add(tmp.set(push).mul(0.3f + 0.7f * s));
                // The loops start at i = 1, so the root point is never moved by forces.
                q.add(d);
            }
        }
        // The push fades by 0.55 per tick, leaving about 9% after 4 ticks.
        push.mul(PUSH_DECAY);

        // The order matters here: constraints, then the ClothBox clamp, and only then disp.
        // Computing disp from the final positions carries the constraint corrections into next
        // tick's velocity.
        constrain();
        ClothBox.clamp(e, p, rot, originOff, modelScale);
        for (int c = 0; c < CHAINS; c++)
            for (int i = 0; i <= SEGMENTS; i++) disp[c][i].set(p[c][i]).sub(prev[c][i]);
        effects(e);
    }

    // ===== FX helpers: sim points <-> world, per-pixel positions, water tests =====

    /** Sim point (model px, wearer-local) -> approximate world position. */
    private Vec3 toWorld(Entity e, Vector3f q) {
        Vector3f w = rot.transform(new Vector3f(q).mul(modelScale / 16f));
        return new Vec3(e.getX() + originOff.x + w.x, e.getY() + originOff.y + w.y, e.getZ() + originOff.z + w.z);
    }

    /** Position of a texture pixel on the chain grid. */
    private Vector3f pixelLocal(int cx, int cy) {
        // Texture row to segment: cy = 23 gives f ≈ 13.71, so i = 13 and t ≈ 0.71.
        float f = (cy + 0.5f) / SIDE_H * SEGMENTS;
        int i = Math.min((int) f, SEGMENTS - 1);
        float t = f - i;
        float u = ((cx + 0.5f) / SIDE_W) * 2f - 1f;
        // These are quadratic weights through the three chains: u = −1, 0, +1 picks chain 0, 1, 2
        // alone. Example: cx = 0 gives u = −0.9375.
        float w0 = u * (u - 1f) * 0.5f, w1 = 1f - u * u, w2 = u * (u + 1f) * 0.5f;
        Vector3f r = new Vector3f(p[0][i]).lerp(p[0][i + 1], t).mul(w0);
        r.add(new Vector3f(p[1][i]).lerp(p[1][i + 1], t).mul(w1));
        return r.add(new Vector3f(p[2][i]).lerp(p[2][i + 1], t).mul(w2));
    }

    private boolean inWater(Level level, Vec3 w) {
        BlockPos bp = BlockPos.containing(w);
        Float h = fluidCache.get(bp.asLong());
        if (h == null) {
            FluidState fs = level.getFluidState(bp);
            h = fs.is(FluidTags.WATER) ? fs.getHeight(level, bp) : -1f;
            fluidCache.put(bp.asLong(), h);
        }
        // The cache holds one entry per block: the water height, or −1 for no water. The point
        // counts as submerged when its height inside the block is below the fluid surface.
        return h >= 0 && w.y - bp.getY() < h;
    }

    /** Per-tick environment: submersion, weather, storm, heat and drying, fed to the wear state. */
    private void environment(Entity e) {
        if (!hasOrigin) return;
        Level level = e.level();
        // The cache only lives for one tick, since fluids and positions change.
        fluidCache.clear();
        boolean anySub = false;
        BlockPos feet = e.blockPosition();
        boolean wet = e.isInWater() || level.getFluidState(feet).is(FluidTags.WATER)
                || level.getFluidState(feet.below()).is(FluidTags.WATER);
        // Water is only sampled when the feet or the block below them are in water. Otherwise the
        // submerge factors decay by 0.7 per tick and snap to 0 below 0.01.
        if (!wet) {
            for (int c = 0; c < CHAINS; c++)
                for (int i = 0; i <= SEGMENTS; i++)
                    water[c][i] = water[c][i] < 0.01f ? 0f : water[c][i] * 0.7f;
            Arrays.fill(submergedPx, false);
        } else {
            for (int c = 0; c < CHAINS; c++)
                for (int i = 0; i <= SEGMENTS; i++) {
                    float target = inWater(level, toWorld(e, p[c][i])) ? 1f : 0f;
                    water[c][i] += (target - water[c][i]) * 0.3f;
                }
            // 16 × 24 = 384 pixel tests per tick. Many share a block, which is what the cache
            // saves.
            for (int cy = 0; cy < 24; cy++) for (int cx = 0; cx < 16; cx++) {
                boolean sb = inWater(level, toWorld(e, pixelLocal(cx, cy)));
                submergedPx[cx + cy * 16] = sb;
                anySub |= sb;
            }
        }
        BlockPos head = BlockPos.containing(e.getX(), e.getEyeY() + 0.3, e.getZ());
        boolean sky = level.canSeeSky(head);
        boolean rain = level.isRainingAt(head);
        boolean snowing = !rain && sky && level.isRaining()
                && level.getBiome(head).value().getPrecipitationAt(head) == Biome.Precipitation.SNOW;
        // Storm gusts only under open sky: full in thunder, weaker in rain.
        float stormTarget = !sky ? 0f : level.isThundering() ? 1f : level.isRaining() ? 0.35f : 0f;
        storm += (stormTarget - storm) * 0.02f;
        // Snapping to 0 lets the storm > 0.001 checks in tick() switch off fully.
        if (stormTarget == 0f && storm < 0.002f) storm = 0f;
        // Heat is sampled only every 10 ticks.
        if (age % 10 == 0) heat = HelioseraCapeEvents.heatNear(level, e);
        wasBurning = burning;
        burning = e.isOnFire() || e.isInLava();
        // Drying rate: wind, nearby heat, fire and hot climates speed it up.
        float dry = 1f + Math.min(waveSpeed / WIND_MAX, 1f) * 1.5f + heat * 10f + (burning ? 10f : 0f);
        if (level.dimensionType().ultraWarm()) dry *= 5f;
        else if (level.getBiome(feet).value().getBaseTemperature() > 1f) dry *= 2.5f;
        // Thunder counts as 1.5; otherwise the current rain level is used.
        float rainK = level.isThundering() ? 1.5f : level.getRainLevel(1f);
        wear.tick(rain, rainK, snowing, submergedPx, anySub, dry, burning);
    }

    /** Particle effects: drips, steam, smoke after extinguishing, embers. */
    private void effects(Entity e) {
        if (!hasOrigin) return;
        Level level = e.level();
        RandomSource r = fxRnd;
        if (wear.avgWet > 0.05f) { // drips from the hem, not from holes or submerged pixels
            for (int k = 0; k < 2; k++) {
                // Drip candidates come from the three bottom texture rows, 21..23.
                int cx = r.nextInt(16), cy = 23 - r.nextInt(3);
                int pi = cx + cy * 16;
                if (!submergedPx[pi] && !wear.isHole(cx, cy) && r.nextFloat() < 0.12f * wear.wet[pi]) {
                    Vec3 w = toWorld(e, pixelLocal(cx, cy));
                    level.addParticle(ParticleTypes.FALLING_WATER, w.x, w.y - 0.03, w.z, 0, 0, 0);
                }
            }
        }
        if (wear.avgWet > 0.12f && (heat > 0.2f || burning) && r.nextFloat() < 0.5f) {
            Vec3 w = toWorld(e, pixelLocal(r.nextInt(16), r.nextInt(24)));
            level.addParticle(ParticleTypes.WHITE_SMOKE, w.x, w.y, w.z, 0, 0.03, 0);
        }
        if (wasBurning && !burning && wear.hasDamage()) {
            for (int k = 0; k < 8; k++) {
                int pi = wear.randomFront(r);
                // With no front pixel available, the smoke comes from a random hem pixel instead.
                Vec3 w = toWorld(e, pi < 0 ? pixelLocal(r.nextInt(16), 23) : pixelLocal(pi % 16, pi / 16));
                level.addParticle(ParticleTypes.WHITE_SMOKE, w.x, w.y, w.z,
                        (r.nextFloat() - 0.5f) * 0.04, 0.06, (r.nextFloat() - 0.5f) * 0.04);
            }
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

    /** Wetness of the top band. */
    public float topWetness() { return wear.topWet(); }

    /**
     * Relaxes the constraints over several passes: link length, bend limits, width between the
     * chains, body collision, then link length again.
     */
    private void constrain() {
        Vector3f dir = new Vector3f(), ref = new Vector3f(), tmp = new Vector3f();
        for (int it = 0; it < 3; it++) {
            for (int c = 0; c < CHAINS; c++) {
                float lim = c == 1 ? MAX_BEND : EDGE_BEND;
                for (int i = 1; i <= SEGMENTS; i++) {
                    Vector3f a = p[c][i - 1];
                    dir.set(p[c][i]).sub(a);
                    if (dir.lengthSquared() < 1e-8f) dir.set(0, 1, 0);
                    dir.normalize();
                    // Reference direction: the previous link, or straight down (slightly back) at the root.
                    if (i >= 2) ref.set(a).sub(p[c][i - 2]).normalize(); else ref.set(0, 1, 0.08f).normalize();
                    float l = i >= 2 ? lim : ROOT_BEND;
                    float ang = (float) Math.acos(Mth.clamp(dir.dot(ref), -1f, 1f));
                    if (ang > l && ang > 1e-4f) {
                        // Slerp from ref toward dir, stopping at the bend limit.
                        float so = Mth.sin(ang), k = l / ang;
                        float w1 = Mth.sin((1f - k) * ang) / so, w2 = Mth.sin(k * ang) / so;
                        dir.set(ref.x * w1 + dir.x * w2, ref.y * w1 + dir.y * w2, ref.z * w1 + dir.z * w2).normalize();
                    }
                    p[c][i].set(a).add(dir.mul(SEG));
                }
            }
            for (int i = 1; i <= SEGMENTS; i++) { // distance between neighbouring chains = half the cloth width
                float hw = halfWidth(i);
                for (int k = 0; k < 2; k++) {
                    // The centre chain moves half as far as an edge chain.
                    int a = k, b = k + 1;
                    Vector3f pa = p[a][i], pb = p[b][i];
                    tmp.set(pb).sub(pa);
                    float dl = tmp.length();
                    if (dl > 1e-6f) {
                        // Neighbouring chains should sit hw apart, since the edges are at ±hw from
                        // the centre. Each pass closes 30% of the gap. Example at i = 7: t = 0.5,
                        // √t ≈ 0.707, lerp gives ≈ 18.1 px, so hw ≈ 9.07.
                        float corr = (dl - hw) / dl * LATERAL_STIFF;
                        tmp.mul(corr);
                        // With k = 0 only pb is the centre chain; with k = 1 only pa is. The
                        // centre chain gets half the correction, so pulls from both edges roughly
                        // balance on it.
                        pa.add(a == 1 ? tmp.x * 0.5f : tmp.x, a == 1 ? tmp.y * 0.5f : tmp.y, a == 1 ? tmp.z * 0.5f : tmp.z);
                        pb.sub(b == 1 ? tmp.x * 0.5f : tmp.x, b == 1 ? tmp.y * 0.5f : tmp.y, b == 1 ? tmp.z * 0.5f : tmp.z);
                    }
                }
                // Keep the centre chain near the middle; the allowed sideways drift grows toward the hem.
                float s = i / (float) SEGMENTS;
                // Allowed drift grows from 0.6 px at the root to 8.6 px at the hem.
                float side = 0.6f + 8f * s * s;
                p[1][i].x = Mth.clamp(p[1][i].x, -side, side);
            }
            // Collision can stretch links, so the link length pass below runs again after it.
            for (int c = 0; c < CHAINS; c++) for (int i = 1; i <= SEGMENTS; i++) collide(p[c][i], i / (float) SEGMENTS);
            for (int c = 0; c < CHAINS; c++) for (int i = 1; i <= SEGMENTS; i++) {
                Vector3f a = p[c][i - 1];
                dir.set(p[c][i]).sub(a);
                if (dir.lengthSquared() > 1e-8f) p[c][i].set(a).add(dir.normalize().mul(SEG));
            }
        }
    }

    /** Body collision in model space: torso, belt, head (or swimming head), legs and arms. */
    private void collide(Vector3f q, float s) {
        // Clearance grows with the pleat depth and wave amplitude so the mesh stays off the body.
        float in = inward(s);
        // Torso box in model px, where y grows downward. The clearance adds the inward reach so
        // that pleats and wave stay outside the body too.
        if (q.y > -1f && q.y < 12.6f && Math.abs(q.x) < 4.6f && q.z < BACK_Z + backExtra + in)
            q.z = BACK_Z + backExtra + in;
        if (belt && q.y > BELT_Y0 && q.y < BELT_Y1 && Math.abs(q.x) < 5.3f && q.z < BELT_Z + in)
            q.z = BELT_Z + in;
        if (swimming) pushOutHead(q, head, 0.3f, 0.6f);
        else if (q.y < -1f && q.y > -9f && Math.abs(q.x) < 4.6f && q.z < 4.3f)
            q.z = 4.3f;
        for (float[] leg : legs) pushOutLeg(q, leg, 0.65f + in);
        for (float[] arm : arms) pushOutArm(q, arm, 0.65f + armExtra + in);
    }

    /** Head box, widened by `side` and extended backward by `back`. */
    private static void pushOutHead(Vector3f q, float[] h, float back, float side) {
        pushOutBox(q, h, -4f - side, -9f, -4f - side, 4f + side, -1f, 4f + back);
    }

    /** Arm box; a bent arm is split into an upper and a lower box. */
    private static void pushOutArm(Vector3f q, float[] arm, float margin) {
        // A negative pivot x marks the right-hand arm. Its 4 px box then spans x −3..1, the other
        // arm's −1..3.
        float x0 = arm[0] < 0f ? -3f : -1f;
        // A bend under 0.01 counts as straight: one 12 px box. Otherwise the box is split 4 px
        // from the top, at the elbow.
        if (arm[15] < 0.01f) {
            pushOutBox(q, arm, x0 - margin, -2f - margin, -2f - margin, x0 + 4f + margin, 10f + margin, 2f + margin);
            return;
        }
        float hx = x0 + 2f; // elbow hinge at the arm's centre line
        pushOutBox(q, arm, x0 - margin, -2f - margin, -2f - margin, x0 + 4f + margin, 4f + margin, 2f + margin);
        pushOutBox(q, lowerPart(arm, hx, 4f), -2f - margin, -margin, -2f - margin, 2f + margin, 6f + margin, 2f + margin);
    }

    /** Leg box; a bent leg is split into an upper and a lower box at the knee. */
    private static void pushOutLeg(Vector3f q, float[] leg, float margin) {
        if (leg[15] < 0.01f) { pushOutBox(q, leg, -2f - margin, -margin, -2f - margin, 2f + margin, 12f + margin, 2f + margin); return; }
        pushOutBox(q, leg, -2f - margin, -margin, -2f - margin, 2f + margin, 6f + margin, 2f + margin);
        pushOutBox(q, lowerPart(leg, 0f, 6f), -2f - margin, -margin, -2f - margin, 2f + margin, 6f + margin, 2f + margin);
    }

    /** Snapshot of the lower limb part: pivot at the hinge, rotation bent by the captured bend. */
    private static float[] lowerPart(float[] part, float hx, float hy) {
        Matrix3f r = new Matrix3f(part[6], part[7], part[8], part[9], part[10], part[11], part[12], part[13], part[14]);
        float d = part[16];
        Matrix3f rb = new Matrix3f(r).mul(new Matrix3f().rotation(part[15], Mth.cos(d), 0f, -Mth.sin(d)));
        Vector3f h = r.transform(new Vector3f(hx, hy, 0f)).add(part[0], part[1], part[2]);
        // The nine matrix values go out in the same m00, m01, m02… order that pushOutBox reads
        // them back through the Matrix3f constructor, so the round trip keeps the same matrix. The
        // Euler and bend slots are zero, so the lower part is handled as a straight box.
        return new float[]{h.x, h.y, h.z, 0, 0, 0, rb.m00(), rb.m01(), rb.m02(), rb.m10(), rb.m11(), rb.m12(), rb.m20(), rb.m21(), rb.m22(), 0, 0};
    }

    /** Elbow/knee bend capture (bend angle + bend direction) for one limb. */
    private static void captureBend(float[] out, HumanoidModel<?> model, int limb) {
        out[15] = LimbJoints.bend(model, limb);
        out[16] = LimbJoints.dir(model, limb);
    }

    /** If the point is inside the rotated box, pushes it backward (+z) until it leaves the box. */
    private static void pushOutBox(Vector3f q, float[] part, float x0, float y0, float z0, float x1, float y1, float z1) {
        Matrix3f R = new Matrix3f(part[6], part[7], part[8], part[9], part[10], part[11], part[12], part[13], part[14]);
        Matrix3f Rt = new Matrix3f(R).transpose();
        Vector3f l = Rt.transform(new Vector3f(q).sub(part[0], part[1], part[2]));
        // A point on or outside any face is left alone. Only points strictly inside the box are
        // moved.
        if (l.x <= x0 || l.x >= x1 || l.y <= y0 || l.y >= y1 || l.z <= z0 || l.z >= z1) return;
        // The way out is always along the body's +z axis, expressed in box coordinates. t is the
        // distance to the exit face along that axis, capped at 16 px, so a point is never pulled
        // forward through the body.
        Vector3f d = Rt.transform(new Vector3f(0, 0, 1));
        float t = 16f;
        if (Math.abs(d.x) > 1e-4f) t = Math.min(t, ((d.x > 0 ? x1 : x0) - l.x) / d.x);
        if (Math.abs(d.y) > 1e-4f) t = Math.min(t, ((d.y > 0 ? y1 : y0) - l.y) / d.y);
        if (Math.abs(d.z) > 1e-4f) t = Math.min(t, ((d.z > 0 ? z1 : z0) - l.z) / d.z);
        q.z += Math.max(t, 0f);
    }

    // ===== Pleats and wave =====

    /** How far the mesh reaches toward the body at height s (pleat depth + wave). */
    private float inward(float s) {
        // Example at the hem: pleat 0.5, with the wave adding 0.2 in still air up to 1.36 with
        // strong breeze and full wind.
        return pleatDepth(s) + waveAmp() * s;
    }

    /** Static pleat depth, deeper toward the hem. */
    private static float pleatDepth(float s) {
        return 0.1f + 0.4f * s;
    }

    /** Wave amplitude from the breeze and the wind speed. */
    private float waveAmp() {
        return 0.2f + 0.3f * Mth.clamp(breeze, 0f, 1.2f) + 0.8f * Mth.clamp(waveSpeed / WIND_MAX, 0f, 1f);
    }

    // ===== Curved mesh =====

    public void render(HumanoidModel<?> model, PoseStack poseStack, MultiBufferSource buffers,
                       ResourceLocation baseTexture, int light, Entity entity, float partialTick,
                       float breeze, float burn, List<Integer> tears, float itemWet) {
        lastSeenNanos = System.nanoTime();
        swimming = entity.isVisuallySwimming() && entity.isInWater();
        poseStack.pushPose();
        model.body.translateAndRotate(poseStack);
        Matrix4f m = poseStack.last().pose();
        // Only the main world pass (not shadow passes, not far-off copies) feeds the sim.
        if (!isShadowPass() && isWorldPass(m, entity, partialTick)) {
            Matrix3f r = new Matrix3f();
            m.get3x3(r);
            // Scale is read from the length of the first basis column. The rot columns are
            // normalised separately below, so rot carries only direction.
            modelScale = r.getColumn(0, new Vector3f()).length();
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vector3f o = m.transformPosition(0, 0, 0, new Vector3f());
            Vec3 ep = entity.getPosition(partialTick);
            // World-space offset from the entity's position to the body pivot. toWorld adds it to
            // the entity position.
            originOff.set((float) (cam.x + o.x - ep.x), (float) (cam.y + o.y - ep.y), (float) (cam.z + o.z - ep.z));
            hasOrigin = true;
            Vector3f c0 = r.getColumn(0, new Vector3f()).normalize();
            Vector3f c1 = r.getColumn(1, new Vector3f()).normalize();
            Vector3f c2 = r.getColumn(2, new Vector3f()).normalize();
            rot.setColumn(0, c0).setColumn(1, c1).setColumn(2, c2);
            // The first capture clears rotLastTick, so tick() does not compute a turn against an
            // old frame.
            if (!hasRot) rotLastTick = null;
            hasRot = true;
            captureArm(arms[0], model.rightArm, model.body); captureBend(arms[0], model, 0);
            captureArm(arms[1], model.leftArm, model.body); captureBend(arms[1], model, 1);
            captureArm(legs[0], model.rightLeg, model.body); captureBend(legs[0], model, 2);
            captureArm(legs[1], model.leftLeg, model.body); captureBend(legs[1], model, 3);
            captureArm(head, model.head, model.body);
            this.breeze = breeze;
        }
        // The mesh always follows the pose of the model it is drawn with.
        captureArm(frameArms[0], model.rightArm, model.body); captureBend(frameArms[0], model, 0);
        captureArm(frameArms[1], model.leftArm, model.body); captureBend(frameArms[1], model, 1);
        captureArm(frameLegs[0], model.rightLeg, model.body); captureBend(frameLegs[0], model, 2);
        captureArm(frameLegs[1], model.leftLeg, model.body); captureBend(frameLegs[1], model, 3);
        captureArm(frameHead, model.head, model.body);
        // Wave time uses the entity tick plus partialTick, so it advances smoothly between ticks.
        buildMesh(partialTick, entity.tickCount + partialTick);
        wear.setDamage(burn, tears, itemWet);
        // setDamage runs first so the texture reflects this frame's burn, tears and wetness.
        ResourceLocation tex = wear.texture(baseTexture, "heliosera_cape_" + entity.getId()); // dynamic texture per wearer
        draw(poseStack.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(tex)), light, true);
        // Ember glow layer, drawn at full brightness.
        if (wear.emberGlow > 0f && wear.glowTexture() != null)
            draw(poseStack.last(), buffers.getBuffer(RenderType.eyes(wear.glowTexture())), LightTexture.FULL_BRIGHT, false);
        poseStack.popPose();
    }

    private static float[] limb(float x, float y, float z) {
        return new float[]{x, y, z, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0};
    }

    /** Snapshot of a model part relative to the body: pivot, euler deltas and rotation matrix. */
    private static void captureArm(float[] out, ModelPart arm, ModelPart body) {
        Matrix3f rbT = new Matrix3f().rotationZYX(body.zRot, body.yRot, body.xRot).transpose();
        Vector3f d = rbT.transform(new Vector3f(arm.x - body.x, arm.y - body.y, arm.z - body.z));
        Matrix3f rel = new Matrix3f(rbT).mul(new Matrix3f().rotationZYX(arm.zRot, arm.yRot, arm.xRot));
        out[0] = d.x; out[1] = d.y; out[2] = d.z;
        out[3] = arm.xRot - body.xRot; out[4] = arm.yRot - body.yRot; out[5] = arm.zRot - body.zRot;
        out[6] = rel.m00(); out[7] = rel.m01(); out[8] = rel.m02();
        out[9] = rel.m10(); out[10] = rel.m11(); out[11] = rel.m12();
        out[12] = rel.m20(); out[13] = rel.m21(); out[14] = rel.m22();
    }

    /** True when the pose matrix places the body within 4 blocks of the entity's world position. */
    private static boolean isWorldPass(Matrix4f m, Entity entity, float pt) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vector3f o = m.transformPosition(0, 0, 0, new Vector3f());
        Vec3 e = entity.getPosition(pt);
        double dx = cam.x + o.x - e.x, dy = cam.y + o.y - e.y, dz = cam.z + o.z - e.z;
        return dx * dx + dy * dy + dz * dz < 16.0;
    }

    private final Vector3f[][] mesh = new Vector3f[ROWS + 1][COLS];
    private final Vector3f[][] meshN = new Vector3f[ROWS + 1][COLS];

    /** Catmull-Rom spline point between p1 and p2. */
    private static Vector3f catmull(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, float t) {
        float t2 = t * t, t3 = t2 * t;
        return new Vector3f(
                0.5f * (2f * p1.x + (-p0.x + p2.x) * t + (2f * p0.x - 5f * p1.x + 4f * p2.x - p3.x) * t2 + (-p0.x + 3f * p1.x - 3f * p2.x + p3.x) * t3),
                0.5f * (2f * p1.y + (-p0.y + p2.y) * t + (2f * p0.y - 5f * p1.y + 4f * p2.y - p3.y) * t2 + (-p0.y + 3f * p1.y - 3f * p2.y + p3.y) * t3),
                0.5f * (2f * p1.z + (-p0.z + p2.z) * t + (2f * p0.z - 5f * p1.z + 4f * p2.z - p3.z) * t2 + (-p0.z + 3f * p1.z - 3f * p2.z + p3.z) * t3));
    }

    /** One chain, interpolated to the frame and subdivided into SUB*SEGMENTS segments by Catmull-Rom (endpoints mirrored). */
    private Vector3f[] fineChain(int c, float pt) {
        Vector3f[] sp = new Vector3f[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) sp[i] = new Vector3f(prev[c][i]).lerp(p[c][i], pt);
        // The root is pinned to its fixed anchor whatever the interpolated point says.
        sp[0].set(root(c)); // pinned root
        Vector3f[] fine = new Vector3f[ROWS + 1];
        for (int r = 0; r <= ROWS; r++) {
            // The last row r = 28 gives r / SUB = 14. It is clamped to segment 13 with t = 1,
            // which lands exactly on the hem point.
            int i = Math.min(r / SUB, SEGMENTS - 1);
            float t = r / (float) SUB - i;
            Vector3f p1 = sp[i], p2 = sp[i + 1];
            // Missing end neighbours are mirrored: p0 = 2·p1 − p2 and p3 = 2·p2 − p1. This keeps
            // the spline from overshooting at the top and hem.
            Vector3f p0 = i == 0 ? new Vector3f(p1).mul(2f).sub(p2) : sp[i - 1];
            Vector3f p3 = i + 2 > SEGMENTS ? new Vector3f(p2).mul(2f).sub(p1) : sp[i + 2];
            fine[r] = catmull(p0, p1, p2, p3, t);
        }
        // Catmull-Rom passes through p1 at t = 0 anyway. This restates the pin after rounding.
        fine[0].set(root(c));
        return fine;
    }

    /**
     * Lofts the three splined chains into the mesh grid, adds pleats and the travelling wave along
     * the surface normal, pushes the vertices out of the current pose's limbs, then computes normals.
     */
    private void buildMesh(float pt, float time) {
        Vector3f[] fr = fineChain(0, pt), fm = fineChain(1, pt), fl = fineChain(2, pt);
        float amp = waveAmp() * 0.6f;
        // Faster wind makes the wave travel faster.
        float speedK = Mth.clamp(waveSpeed / WIND_MAX, 0f, 1f);
        float omega = 0.18f + 0.3f * speedK;
        for (int r = 0; r <= ROWS; r++) {
            float s = r / (float) ROWS;
            Vector3f tan = new Vector3f(fm[Math.min(r + 1, ROWS)]).sub(fm[Math.max(r - 1, 0)]);
            if (tan.lengthSquared() < 1e-6f) tan.set(0, 1, 0);
            tan.normalize();
            Vector3f lat = new Vector3f(fl[r]).sub(fr[r]);
            if (lat.lengthSquared() < 1e-6f) lat.set(1, 0, 0);
            lat.normalize();
            // Cross of the lateral and along-cape directions, with fallbacks when either
            // degenerates.
            Vector3f nrm = new Vector3f(lat).cross(tan); // row normal: direction of pleats and wave
            if (nrm.lengthSquared() < 1e-6f) nrm.set(0, 0, 1);
            nrm.normalize();
            float depth = pleatDepth(s);
            float row = r / (float) SUB; // row in segment units for the wave phase
            for (int c = 0; c < COLS; c++) {
                float u = (c / (float) (COLS - 1)) * 2f - 1f; // -1 left edge, 0 centre, +1 right edge
                float w0 = u * (u - 1f) * 0.5f, w1 = 1f - u * u, w2 = u * (u + 1f) * 0.5f;
                Vector3f q = new Vector3f(fr[r]).mul(w0).add(new Vector3f(fm[r]).mul(w1)).add(new Vector3f(fl[r]).mul(w2));
                float au = Math.abs(u);
                // The cosine gives two full pleats across the width.
                float pleat = depth * Mth.cos(u * 3.14159265f * 2f + 0.35f);
                // Travelling wave, growing toward the hem and the edges.
                float wave = amp * s * (0.7f + 0.5f * au) * Mth.sin(time * omega - row * 0.75f + u * 1.1f - au * 0.8f);
                q.add(new Vector3f(nrm).mul(pleat + wave));
                // Collision against the current frame's pose, after the wave.
                for (float[] leg : frameLegs) pushOutLeg(q, leg, 0.82f);
                for (float[] arm : frameArms) pushOutArm(q, arm, 0.82f + armExtra);
                // With the inner face drawn THICK behind along the normal, 3.62 = BELT_Z + THICK
                // keeps that face at about BELT_Z.
                if (belt && q.y > BELT_Y0 && q.y < BELT_Y1 && Math.abs(q.x) < 5.3f && q.z < 3.6200001f)
                    q.z = 3.6200001f;
                if (swimming) pushOutHead(q, frameHead, 0.92f, 0.7f);
                mesh[r][c] = q;
            }
        }
        // Per-vertex normals from central differences.
        for (int r = 0; r <= ROWS; r++) for (int c = 0; c < COLS; c++) {
            // Indices are clamped at the borders, so edge vertices use one-sided differences.
            Vector3f l = mesh[r][Math.max(c - 1, 0)], rr = mesh[r][Math.min(c + 1, COLS - 1)];
            Vector3f up = mesh[Math.max(r - 1, 0)][c], dn = mesh[Math.min(r + 1, ROWS)][c];
            Vector3f cr = new Vector3f(rr).sub(l).cross(new Vector3f(dn).sub(up));
            meshN[r][c] = cr.lengthSquared() > 1e-8f ? cr.normalize() : new Vector3f(0, 0, 1);
        }
    }

    /** Draws both faces of the strip, optionally the edges and the folded-down hood. */
    private void draw(PoseStack.Pose pose, VertexConsumer vc, int light, boolean edges) {
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS - 1; c++) {
                int[][] q = {{r, c}, {r, c + 1}, {r + 1, c + 1}, {r + 1, c}};
                // The reversed corner order flips the winding for the outer face. u runs 0.5→0
                // here and 0.5→1 on the inner face, and v covers 0..0.75.
                for (int k = 0; k < 4; k++) { // outer face: left texture half, u mirrored
                    int[] v = q[3 - k];
                    float u = (1f - v[1] / (float) (COLS - 1)) * SIDE_W / TEX;
                    vertex(pose, vc, light, mesh[v[0]][v[1]], meshN[v[0]][v[1]], THICK, u, (v[0] / (float) ROWS) * SIDE_H / TEX, 1f);
                }
                for (int k = 0; k < 4; k++) { // inner face: right texture half
                    int[] v = q[k];
                    float u = (SIDE_W + v[1] / (float) (COLS - 1) * SIDE_W) / TEX;
                    vertex(pose, vc, light, mesh[v[0]][v[1]], meshN[v[0]][v[1]], -THICK, u, (v[0] / (float) ROWS) * SIDE_H / TEX, -1f);
                }
            }
        }
        if (!edges) return;
        // Side edges, skipped where the texture has holes.
        for (int r = 0; r < ROWS; r++) {
            // Grid row to texture row 0..23, so the edge is skipped beside a hole in pixel column
            // 0 or 15.
            int cy = (int) ((r + 0.5f) / ROWS * SIDE_H);
            if (!wear.isHole(0, cy)) edge(pose, vc, light, r, 0, r + 1, 0);
            if (!wear.isHole(15, cy)) edge(pose, vc, light, r + 1, COLS - 1, r, COLS - 1);
        }
        // Hem (skipped over holes) and top edge.
        for (int c = 0; c < COLS - 1; c++) {
            if (!wear.isHole((int) ((c + 0.5f) / (COLS - 1) * 16f), 23))
                edge(pose, vc, light, ROWS, c, ROWS, c + 1);
            edge(pose, vc, light, 0, c + 1, 0, c);
        }
        if (!hoodUp) drawHood(pose, vc, light);
    }

    private Vector3f meshAt(Vector3f[][] a, int r, float u) {
        float f = (u + 1f) * 0.5f * (COLS - 1);
        // The column is clamped to COLS − 2 so that c + 1 stays in range. u = 1 gives c = 11 with
        // t = 1.
        int c = Mth.clamp((int) f, 0, COLS - 2);
        return new Vector3f(a[r][c]).lerp(a[r][c + 1], f - c);
    }

    /** Folded-down hood: a dome raised off the top rows of the cape. */
    private void drawHood(PoseStack.Pose pose, VertexConsumer vc, int light) {
        final int HOOD_R = 8, HOOD_C = 8;
        final float HOOD_W = 0.78f, HOOD_H = 1.5f;
        Vector3f[][] hp = new Vector3f[HOOD_R + 1][HOOD_C + 1];
        Vector3f[][] base = new Vector3f[HOOD_R + 1][HOOD_C + 1];
        Vector3f[][] hn = new Vector3f[HOOD_R + 1][HOOD_C + 1];
        for (int r = 0; r <= HOOD_R; r++) {
            float t = r / (float) HOOD_R;
            // Half-width 0.78 at the top row falling to 0 at the hood tip.
            float hw = HOOD_W * Mth.sqrt(Math.max(0f, 1f - (float) Math.pow(t, 2.2))); // hood half-width, narrowing toward the tip
            for (int c = 0; c <= HOOD_C; c++) {
                float x = (c / (float) HOOD_C * 2f - 1f);
                float u = x * hw;
                Vector3f n = meshAt(meshN, r, u);
                if (n.lengthSquared() < 1e-6f) n.set(0, 0, 1);
                n.normalize();
                hn[r][c] = n;
                Vector3f p = meshAt(mesh, r, u);
                // The bulge peaks mid-hood and is 0 at the tip, where sin(π) = 0.
                float bulge = HOOD_H * Mth.sqrt(Math.max(0f, 1f - x * x))
                        * Mth.sin(Mth.PI * (0.18f + 0.82f * t));
                base[r][c] = new Vector3f(n).mul(THICK).add(p); // on the outer cloth surface
                hp[r][c] = new Vector3f(n).mul(0.42000002f + bulge).add(p);
            }
        }
        for (int r = 0; r < HOOD_R; r++) for (int c = 0; c < HOOD_C; c++) {
            Vector3f a = hp[r][c], b = hp[r][c + 1], cc = hp[r + 1][c + 1], d = hp[r + 1][c];
            Vector3f n = new Vector3f(d).sub(a).cross(new Vector3f(b).sub(a));
            if (n.dot(hn[r][c]) < 0f) n.negate(); // face outward like the cloth
            if (n.lengthSquared() < 1e-8f) n.set(hn[r][c]);
            n.normalize();
            float u0 = (SIDE_W * 2f - c / (float) HOOD_C * SIDE_W) / TEX, u1 = (SIDE_W * 2f - (c + 1) / (float) HOOD_C * SIDE_W) / TEX;
            float v0 = (SIDE_H + r) / TEX, v1 = (SIDE_H + 1 + r) / TEX;
            vertex(pose, vc, light, a, n, 0f, u0, v0, 1f);
            vertex(pose, vc, light, b, n, 0f, u1, v0, 1f);
            vertex(pose, vc, light, cc, n, 0f, u1, v1, 1f);
            vertex(pose, vc, light, d, n, 0f, u0, v1, 1f);
        }
        // Strip joining the hood base to the top row, with a single texel colour.
        float ku = 0.5125f;
        float kv = 0.984375f;
        Vector3f up = new Vector3f(mesh[0][COLS / 2]).sub(mesh[SUB][COLS / 2]);
        if (up.lengthSquared() < 1e-6f) up.set(0, -1, 0);
        up.normalize();
        for (int c = 0; c < HOOD_C; c++) {
            vertex(pose, vc, light, base[0][c], up, 0f, ku, kv, 1f);
            vertex(pose, vc, light, base[0][c + 1], up, 0f, ku, kv, 1f);
            vertex(pose, vc, light, hp[0][c + 1], up, 0f, ku, kv, 1f);
            vertex(pose, vc, light, hp[0][c], up, 0f, ku, kv, 1f);
        }
    }

    /** Edge quad between two grid vertices, spanning the cloth thickness. */
    private void edge(PoseStack.Pose pose, VertexConsumer vc, int light, int r0, int c0, int r1, int c1) {
        float v = 0.828125f;
        float u0 = 0.03125f;
        float u1 = 0.09375f;
        vertex(pose, vc, light, mesh[r0][c0], meshN[r0][c0], THICK, u0, v, 0f);
        vertex(pose, vc, light, mesh[r1][c1], meshN[r1][c1], THICK, u1, v, 0f);
        vertex(pose, vc, light, mesh[r1][c1], meshN[r1][c1], -THICK, u1, v, 0f);
        vertex(pose, vc, light, mesh[r0][c0], meshN[r0][c0], -THICK, u0, v, 0f);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int light,
                               Vector3f p, Vector3f nl, float off, float u, float v, float nSign) {
        // Model px to the pose's block units.
        float x = (p.x + nl.x * off) / 16f;
        float y = (p.y + nl.y * off) / 16f;
        float z = (p.z + nl.z * off) / 16f;
        // Edge quads pass nSign 0 and keep the normal. The faces pass ±1.
        float s = nSign == 0f ? 1f : nSign; // 0 = edge quads: keep the normal as is
        vc.addVertex(pose, x, y, z).setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, nl.x * s, nl.y * s, nl.z * s);
    }
}
