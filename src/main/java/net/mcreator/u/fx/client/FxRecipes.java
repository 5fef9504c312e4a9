package net.mcreator.u.fx.client;

import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Composed effects, recipe-level: "this is what a dash looks like", "this is what a sword hit
 * looks like". Each method is a short sequence of particle primitives built with {@link Fx} and
 * {@link FxParticle}.
 *
 * <p>Style: shock rings, ribbons, dust plumes - soft and ethereal, never chunky. Effects that touch
 * the ground read the actual block below so dust matches the floor.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class FxRecipes {
    private FxRecipes() {}

    // --- Palette ----------------------------------------------------------------------------------
    // Float colour layout: {r, g, b}.

    public static final float[] AIR        = {0.93f, 0.94f, 0.96f};
    public static final float[] AIR_DARK   = {0.70f, 0.72f, 0.76f};
    public static final float[] STEEL      = {0.90f, 0.93f, 0.97f};
    public static final float[] STEEL_DARK = {0.58f, 0.62f, 0.68f};
    public static final float[] SPARK      = {1.00f, 0.84f, 0.48f};
    public static final float[] SPARK_END  = {1.00f, 0.45f, 0.15f};

    /** Minimum light level (of 15) for recipe effects, so they never go fully dark. */
    public static final int MIN_LIGHT = 5;

    /** Higher light floor for steel highlights. */
    public static final int STEEL_LIGHT = 8;

    private static final int ARC_SUBSTEPS = 3;

    // --- Auto level-of-detail ----------------------------------------------------------------------
    // Recipe effects thin out with distance instead of hard-culling: dense close up, fading away at range.

    /** Detail multiplier for an effect anchored at (x, z); 0 or less means the effect is skipped. */
    public static float lod(double x, double z) { return Fx.density(x, z, 24.0, 96.0); }

    // --- Shared ground-probe helpers ---------------------------------------------------------------

    /**
     * Walks down from just below (x, y, z) looking for the nearest block with a collision shape and
     * returns it, or null if none is found within {@code depth} blocks. Stops on fluid - no dust on
     * water. {@code out} is left at the position of the found block.
     */
    public static BlockState groundBelow(ClientLevel level, double x, double y, double z, int depth,
                                         BlockPos.MutableBlockPos out) {
        // The probe starts 0.2 below y, and the position floors to a block. Callers pass y + 0.3,
        // so feet at 64.0 probe block 64 first and then 63 with depth 2. Depth 0 returns null at
        // once.
        out.set(x, y - 0.2, z);
        for (int i = 0; i < depth; i++) {
            BlockState s = level.getBlockState(out);
            // Collision is tested before fluid, so a block with both a collision shape and a
            // fluid, such as a waterlogged one, still counts as ground.
            if (!s.getCollisionShape(level, out).isEmpty()) return s;
            if (!s.getFluidState().isEmpty()) return null;
            out.move(0, -1, 0);
        }
        return null;
    }

    /**
     * A brightened, washed-out dust colour derived from the colour of the given ground block.
     */
    public static float[] dustColor(ClientLevel level, BlockPos pos, BlockState state) {
        float[] g = Fx.groundColor(level, pos, state);
        // Maps each channel 0..1 onto about 0.25..0.80. For example 0.4 becomes 0.47. The slightly
        // lower offsets for g and b warm the tint.
        float r = g[0] * 0.55f + 0.25f;
        float gg = g[1] * 0.55f + 0.24f;
        float b = g[2] * 0.55f + 0.23f;
        return new float[] {r, gg, b};
    }

    /** A random unit vector (uniform on the sphere). */
    private static Vec3 randomUnit(RandomSource r) {
        // Uniform height on [-1, 1] with a uniform azimuth gives points uniform on the sphere, not
        // bunched at the poles.
        double u = r.nextDouble() * 2.0 - 1.0;
        double a = r.nextDouble() * Math.PI * 2.0;
        double s = Math.sqrt(1.0 - u * u);
        return new Vec3(s * Math.cos(a), u, s * Math.sin(a));
    }

    private static Vec3 norm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // Below 1e-6 this returns the Vec3.ZERO constant itself rather than a new vector, and
        // callers rely on that by testing with ==.
        return l < 1e-6 ? Vec3.ZERO : new Vec3(x / l, y / l, z / l);
    }

    /** A horizontal unit vector perpendicular to dir (dir x up, flattened); +X if dir is vertical. */
    public static Vec3 rightOf(Vec3 dir) {
        Vec3 h = norm(dir.x, 0, dir.z);
        // The identity test works only because norm returns the shared Vec3.ZERO constant for
        // near-zero input, so a purely vertical dir falls back to +X.
        return h == Vec3.ZERO ? new Vec3(1, 0, 0) : new Vec3(-h.z, 0, h.x);
    }

    /** Multiplicative jitter of +/- amount; keeps groups of particles from looking uniform. */
    private static float jitter(RandomSource r, float base, float amount) {
        // The multiplier lies in [1 - amount, 1 + amount); with amount 0.3 a base of 0.40 gives
        // 0.28..0.52.
        return base * (1f - amount + r.nextFloat() * amount * 2f);
    }

    // --- Impacts -----------------------------------------------------------------------------------

    /**
     * Two shock rings flaring out from a contact point, for a solid hit. power 0..1. The rings lie in
     * the plane perpendicular to (dx, dy, dz); with a zero direction they face the camera.
     */
    public static void impact(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, float power) {
        // impact checks detail itself, so wallSlam can call it before its own check.
        if (lod(x, z) <= 0f) return;
        Vec3 d = norm(dx, dy, dz);
        // Ring sizing: power 0 gives end size 0.55 and life 6, power 1 gives 1.0 and life 8. The
        // cast truncates, so power 0.4 adds no life, while wallSlam's 1.4 gives 1.18 and life 8.
        shockRing(level, x, y, z, d, 0.10f, 0.55f + 0.45f * power, 6 + (int) (2 * power), 0.85f, 0);
        // The second ring is wider, fainter and starts one tick later, so the two read as a double
        // shock.
        shockRing(level, x, y, z, d, 0.10f, 0.9f + 0.6f * power, 8 + (int) (2 * power), 0.40f, 1);
    }

    /**
     * A shock ring: a flat soft ring flaring out from a contact point, lying in the plane
     * perpendicular to {@code d}, in the {@link #AIR} colour.
     */
    public static FxParticle shockRing(ClientLevel level, double x, double y, double z, Vec3 d,
                                       float s0, float s1, int life, float alpha, int delay) {
        return shockRing(level, x, y, z, d, s0, s1, life, alpha, delay, AIR);
    }

    /** As above, with an explicit colour. */
    public static FxParticle shockRing(ClientLevel level, double x, double y, double z, Vec3 d,
                                       float s0, float s1, int life, float alpha, int delay,
                                       float[] color) {
        FxParticle p = Fx.ring(level, x, y, z).blend(FxParticle.Blend.SOFT);
        // Identity comparison: only the Vec3.ZERO constant returned by norm selects the
        // camera-facing billboard; any other zero-length vector would reach the cross products
        // below.
        if (d == Vec3.ZERO) {
            p.shape(FxParticle.Shape.BILLBOARD);
        } else {
            // Two axes spanning the plane perpendicular to d.
            Vec3 helper = Math.abs(d.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 u = d.cross(helper).normalize();
            // d is unit and u is unit and perpendicular to d, so d x u is also unit and (u, d x u)
            // is an orthonormal basis of the ring plane.
            p.oriented(u, d.cross(u), 1.0f);
        }
        return p.size(s0, s1)
                .life(life)
                .delay(delay)
                .dissolveFrom(0.6f)
                .intensity(alpha)
                .fade(0f, 0.75f)
                .color(color[0], color[1], color[2])
                .minLight(MIN_LIGHT)
                .spawn();
    }

    /**
     * Dust kicking up at the feet on touching the ground: soft plumes, small grains, a few
     * tumbling block fragments. Probes below for the material; no-op over air/fluid.
     */
    public static void groundImpact(ClientLevel level, double x, double y, double z, float power) {
        float lod = lod(x, z);
        if (lod <= 0f) return;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState ground = groundBelow(level, x, y + 0.3, z, 2, p);
        if (ground == null) return;
        float[] dust = dustColor(level, p, ground);
        // Top face of the found block, which groundBelow left in p; this is the top face only for
        // full-height blocks.
        double gy = p.getY() + 1.0;
        RandomSource r = level.random;

        // Soft dust plumes: grow, drift, fade.
        int n = Fx.count(level, (4 + 5 * power) * lod);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double v = (0.06 + r.nextDouble() * 0.10) * (0.6 + 0.4 * power);
            float s = jitter(r, 0.30f + 0.20f * power, 0.3f);
            float k = 0.92f + r.nextFloat() * 0.14f;
            Fx.puff(level, x + Math.cos(a) * 0.3, gy + 0.15, z + Math.sin(a) * 0.3)
                    .velocity(Math.cos(a) * v, 0.01, Math.sin(a) * v)
                    .physics(0.88, 0.0)
                    .size(s, s * 1.7f)
                    .life(16 + r.nextInt(11))
                    .color(dust[0] * k, dust[1] * k, dust[2] * k)
                    .minLight(MIN_LIGHT)
                    .spawn();
        }

        // Airborne grains.
        n = Fx.count(level, (4 + 4 * power) * lod);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double v = 0.05 + r.nextDouble() * 0.12;
            float k = 0.6f + r.nextFloat() * 0.35f;
            Fx.grain(level, x, gy + 0.10, z)
                    .velocity(Math.cos(a) * v, 0.12 + r.nextDouble() * 0.18 * power, Math.sin(a) * v)
                    .physics(0.97, 0.05)
                    .size(0.035f, 0.035f)
                    .life(14 + r.nextInt(10))
                    .color(dust[0] * k, dust[1] * k, dust[2] * k)
                    .minLight(MIN_LIGHT)
                    .spawn();
        }

        // A few tumbling fragments of the floor itself - block particles with collisions.
        n = Fx.count(level, (1 + 2.5f * power) * lod);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double v = 0.05 + r.nextDouble() * 0.10;
            float s = 0.035f + r.nextFloat() * 0.040f;
            Fx.block(level, x, gy + 0.10, z, ground, 0.25f)
                    .velocity(Math.cos(a) * v, 0.18 + r.nextDouble() * 0.15, Math.sin(a) * v)
                    .physics(0.98, 0.06)
                    .size(s, s)
                    .life(30 + r.nextInt(20))
                    .collide()
                    .spawn();
        }
    }

    /**
     * Skid / braking dust: a kicked-up cloud streaming behind horizontal motion at contact point
     * (x,z). dx/dz is the motion direction; dust is kicked opposite to it. power scales count.
     */
    public static void dustKick(ClientLevel level, double x, double y, double z, double dx, double dz, float power) {
        float lod = lod(x, z);
        if (lod <= 0f) return;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState ground = groundBelow(level, x, y + 0.3, z, 2, p);
        if (ground == null) return;
        float[] dust = dustColor(level, p, ground);
        double gy = p.getY() + 1.0;
        Vec3 back = norm(-dx, 0, -dz);
        // back rotated 90 degrees about Y. With zero motion both back and side are zero, so the
        // dust only rises in place with no backward or lateral push.
        Vec3 side = new Vec3(-back.z, 0, back.x);
        RandomSource r = level.random;

        // Soft plumes: thrown backward along the skid, spread laterally.
        int n = Fx.count(level, (3 + 5 * power) * lod);
        for (int i = 0; i < n; i++) {
            double v = (0.06 + r.nextDouble() * 0.14) * (0.6 + 0.4 * power);
            double sj = (r.nextDouble() - 0.5) * 0.12;
            float s = jitter(r, 0.25f + 0.15f * power, 0.3f);
            float k = 0.92f + r.nextFloat() * 0.14f;
            // Spawn spread is three times the lateral velocity jitter: up to 0.18 sideways against
            // 0.06 of sideways speed.
            Fx.puff(level, x + side.x * sj * 3, gy + 0.15, z + side.z * sj * 3)
                    .velocity(back.x * v + side.x * sj, 0.015, back.z * v + side.z * sj)
                    .physics(0.88, 0.0)
                    .size(s, s * 1.6f)
                    .life(14 + r.nextInt(9))
                    .color(dust[0] * k, dust[1] * k, dust[2] * k)
                    .minLight(MIN_LIGHT)
                    .spawn();
        }

        // Grains kicked backward - the visible spray trail.
        n = Fx.count(level, (4 + 6 * power) * lod);
        for (int i = 0; i < n; i++) {
            double v = 0.10 + r.nextDouble() * 0.15;
            double sj = (r.nextDouble() - 0.5) * 0.15;
            float k = 0.6f + r.nextFloat() * 0.35f;
            Fx.grain(level, x, gy + 0.10, z)
                    .velocity(back.x * v + side.x * sj, 0.12 + r.nextDouble() * 0.15, back.z * v + side.z * sj)
                    .physics(0.97, 0.05)
                    .size(0.035f, 0.035f)
                    .life(12 + r.nextInt(10))
                    .color(dust[0] * k, dust[1] * k, dust[2] * k)
                    .minLight(MIN_LIGHT)
                    .spawn();
        }

        // A few debris fragments of the actual floor - block particles with collisions.
        n = Fx.count(level, (0.5f + 1.5f * power) * lod);
        for (int i = 0; i < n; i++) {
            float s = 0.03f + r.nextFloat() * 0.035f;
            Fx.block(level, x, gy + 0.10, z, ground, 0.25f)
                    .velocity(back.x * 0.12, 0.20 + r.nextDouble() * 0.10, back.z * 0.12)
                    .physics(0.98, 0.06)
                    .size(s, s)
                    .life(30 + r.nextInt(20))
                    .collide()
                    .spawn();
        }
    }

    /** Wall slam at a contact point; (dx,dy,dz) points into the wall. Adds wall fragments and dust. */
    public static void wallSlam(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        // Reuse the contact rings, angled back out of the wall.
        impact(level, x, y, z, -dx, -dy + 0.3, -dz, 1.4f);
        float lod = lod(x, z);
        if (lod <= 0f) return;
        Vec3 d = norm(dx, dy, dz);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState wall = null;
        // Samples every 0.3 blocks along d, up to 1.8, and stops at the first block with a
        // collision shape. p is left at that block for dustColor. A zero d probes only the contact
        // block.
        for (double t = 0.3; t <= 1.8 && wall == null; t += 0.3) {
            p.set(x + d.x * t, y + d.y * t, z + d.z * t);
            BlockState s = level.getBlockState(p);
            if (!s.getCollisionShape(level, p).isEmpty()) wall = s;
        }
        if (wall == null) return;

        float[] dust = dustColor(level, p, wall);
        RandomSource r = level.random;
        // A spray of wall fragments flung off the contact - block particles with collisions.
        int n = Fx.count(level, 10 * lod);
        for (int i = 0; i < n; i++) {
            // Velocity is a random 0.12 scatter, plus 0.25..0.40 back out of the wall, plus a 0.12
            // lift.
            Vec3 v = randomUnit(r).scale(0.12).add(d.scale(-0.25 - r.nextDouble() * 0.15)).add(0, 0.12, 0);
            float s = 0.05f + r.nextFloat() * 0.10f;
            Fx.block(level, x + d.x * 0.4, y, z + d.z * 0.4, wall, s > 0.1f ? 0.5f : 0.25f)
                    .velocity(v.x, v.y, v.z)
                    .physics(0.98, 0.05)
                    .size(s, s)
                    .life(40 + r.nextInt(25))
                    .collide()
                    .spawn();
        }
        // A puff of wall-colored dust at the slam point.
        n = Fx.count(level, 7 * lod);
        for (int i = 0; i < n; i++) {
            Vec3 v = randomUnit(r).scale(0.05).add(d.scale(-0.1));
            float s = jitter(r, 0.40f, 0.3f);
            Fx.puff(level, x + d.x * 0.4, y, z + d.z * 0.4)
                    .velocity(v.x, v.y, v.z)
                    .physics(0.90, 0.0)
                    .size(s, s * 1.7f)
                    .life(18 + r.nextInt(10))
                    .color(dust[0], dust[1], dust[2])
                    .minLight(MIN_LIGHT)
                    .spawn();
        }
    }

    // --- Slash weapon VFX builders ----------------------------------------------------------------------
    // One core builder ({@link #slashArc}) and one composite ({@link #slashHit}).

    /**
     * The core slash arc: a thin ribbon swept around a live center in the plane spanned by
     * (u, v), from a0 to a0+sweep over {@code ticks} ticks, then lingering for a brief dissolve.
     * {@link #slashHit} randomizes the plane per hit. Returns the spawned particle.
     */
    public static FxParticle slashArc(ClientLevel level, Supplier<Vec3> center, Vec3 u, Vec3 v,
                                      double radius, double a0, double sweep, int ticks,
                                      float width, float alpha, float[] c0, float[] c1) {
        Vec3 c = center.get();
        Vec3 start = c.add(u.scale(Math.cos(a0) * radius)).add(v.scale(Math.sin(a0) * radius));
        // The trail size follows the three sub-steps per sweep tick, plus two; ticks 2 gives 8.
        FxParticle p = Fx.ribbon(level, start.x, start.y, start.z, 3 * ticks + 2);
        // The motion callback reads q.angle as the previous sweep angle, so it must start at a0
        // before the first tick runs.
        p.angle = a0;
        // Per-tick angular step; for slashHit 2.6 / 2 = 1.3 rad, so the head goes -1.3, 0, 1.3.
        // With ticks 0 the step is infinite, but the sweep branch never runs.
        double step = sweep / ticks;
        p.motion(q -> {
            // Follow the live center every tick.
            Vec3 cc = center.get();
            // q.flag counts completed sweep ticks. Once it reaches ticks the angle is frozen and
            // the ribbon only tracks the centre while it dissolves, for the remaining 6 ticks of
            // life.
            if (q.flag < ticks) {
                // Sample the sweep between ticks so it reads as a smooth stroke, not a flipbook.
                double prev = q.angle;
                // s = 1 and 2 add points at one and two thirds of the step; the third sample is
                // the head placed at the full step below.
                for (int s = 1; s < 3; s++) {
                    double a = prev + step * s / 3.0;
                    Vec3 pt = cc.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
                    q.trailPoint(pt.x, pt.y, pt.z);
                }
                q.angle = prev + step;
                q.flag++;
            }
            // Runs every tick, during and after the sweep, so the head keeps following a moving
            // centre.
            Vec3 pt = cc.add(u.scale(Math.cos(q.angle) * radius)).add(v.scale(Math.sin(q.angle) * radius));
            q.place(pt.x, pt.y, pt.z);
        });
        p.settle();
        return p.blend(FxParticle.Blend.SOFT)
                .size(width, width * 0.8f)
                .life(ticks + 6)
                .dissolveFrom(1f)
                .intensity(alpha)
                .fade(0f, 0.55f)
                .color(c0[0], c0[1], c0[2], c1[0], c1[1], c1[2])
                .minLight(STEEL_LIGHT)
                .spawn();
    }

    /**
     * On-hit flash for slash attacks: a short steel slash arc at a random tilt plus a small
     * contact impact, at a contact point + approach direction.
     */
    public static void slashHit(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        if (lod(x, z) <= 0f) return;
        RandomSource r = level.random;

        Vec3 d = norm(dx, dy, dz);
        // A zero approach falls back to +Z so the arc still has a plane. The impact below still
        // gets the raw direction, so its rings turn to billboards.
        if (d == Vec3.ZERO) d = new Vec3(0, 0, 1);
        Vec3 right = rightOf(d);
        // Tilt is within +/-0.7 rad. right is horizontal and unit, so up stays unit length.
        double tilt = (r.nextDouble() - 0.5) * 1.4;
        Vec3 up = new Vec3(0, Math.cos(tilt), 0).add(right.scale(Math.sin(tilt)));

        Vec3 c = new Vec3(x, y, z);
        // Radius 0.95 and a sweep from -1.3 to +1.3 rad, drawn over 2 ticks and alive for 8.
        slashArc(level, () -> c, right, up, 0.95, -1.3, 2.6, 2, 0.06f, 0.8f, STEEL, AIR);
        impact(level, x, y, z, dx, dy, dz, 0.4f);
    }

    // --- Sparks & gusts ----------------------------------------------------------------------------

    /** Hard-contact sparks flying off the contact point, biased along (dx,dy,dz). */
    public static void sparks(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, int count) {
        float lod = lod(x, z);
        if (lod <= 0f) return;
        RandomSource r = level.random;
        Vec3 d = norm(dx, dy, dz);
        int n = Fx.count(level, count * lod);
        for (int i = 0; i < n; i++) {
            Vec3 v = randomUnit(r).add(d.scale(0.8)).normalize().scale(0.25 + r.nextDouble() * 0.35);
            Fx.streak(level, x, y, z)
                    .velocity(v.x, v.y + 0.05, v.z)
                    .physics(0.9, 0.045)
                    .size(0.03f, 0.02f)
                    .stretch(2.5f, 1f)
                    .life(5 + r.nextInt(5))
                    .color(SPARK[0], SPARK[1], SPARK[2], SPARK_END[0], SPARK_END[1], SPARK_END[2])
                    .fade(0f, 0.4f)
                    .spawn();
        }
    }

    /**
     * A wind burst: soft ribbons spiralling outward and up, plus ground dust via
     * {@link #groundImpact}. power 0..1.
     */
    public static void windBurst(ClientLevel level, double x, double y, double z, float power) {
        float lod = lod(x, z);
        if (lod <= 0f) return;
        RandomSource r = level.random;
        int n = Fx.count(level, (4 + 5 * power) * lod);
        // One spin direction per burst, so every ribbon in it spirals the same way.
        double dirSign = r.nextBoolean() ? 1 : -1;
        for (int i = 0; i < n; i++) {
            double a0 = r.nextDouble() * Math.PI * 2;
            double h = 0.10 + r.nextDouble() * 0.5;
            double grow = (0.18 + r.nextDouble() * 0.12) * (0.6 + 0.4 * power);
            FxParticle p = Fx.ribbon(level, x, y + h, z, 8);
            p.angle = a0;
            p.radiusAdd = 0.2;
            p.radiusAddVel = grow;
            p.motion(q -> {
                q.angle += 0.22 * dirSign;
                q.radiusAdd += q.radiusAddVel;
                // Growth is added before it decays by 0.88 per tick, so the extra radius
                // approaches grow / 0.12. At the maximum grow of 0.30 that is about 2.5 blocks
                // beyond the starting 0.2.
                q.radiusAddVel *= 0.88;
                q.place(x + Math.cos(q.angle) * q.radiusAdd,
                        y + h + q.age() * 0.01,
                        z + Math.sin(q.angle) * q.radiusAdd);
            });
            // The initial position matches the motion's starting radius of 0.2, so the first frame
            // does not appear at the centre.
            p.place(x + Math.cos(a0) * 0.2, y + h, z + Math.sin(a0) * 0.2);
            p.settle();
            float w = jitter(r, 0.03f + 0.015f * power, 0.3f);
            p.blend(FxParticle.Blend.SOFT)
                    .size(w, w * 0.7f)
                    .life(14 + r.nextInt(7))
                    .dissolveFrom(1f)
                    .intensity(0.55f)
                    .fade(0.1f, 0.6f)
                    .color(AIR[0], AIR[1], AIR[2], AIR_DARK[0], AIR_DARK[1], AIR_DARK[2])
                    .minLight(MIN_LIGHT)
                    .spawn();
        }
        // Ground dust scales with power from 0.4 to 0.8. groundImpact does its own probe, so there
        // is no dust over air or fluid.
        groundImpact(level, x, y, z, 0.4f + 0.4f * power);
    }

    // --- Ambient recipes ---------------------------------------------------------------------------

    public static float clamp01(float v) { return Mth.clamp(v, 0f, 1f); }

    /**
     * A full-body shimmer: faint motes over the entity's height. hiding=true starts them inside the
     * body and lets them drift outward and up; false starts them in a shell around the body and
     * draws them inward.
     */
    public static void shimmer(ClientLevel level, Entity e, boolean hiding) {
        double x = e.getX(), y = e.getY(), z = e.getZ(), h = e.getBbHeight(), w = e.getBbWidth();
        float lod = lod(x, z);
        if (lod <= 0f) return;
        RandomSource r = level.random;
        int n = Fx.count(level, 24 * lod);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double py = y + r.nextDouble() * h;
            double ca = Math.cos(a);
            double sa = Math.sin(a);
            // The inner start radius scales with entity width, but the outer shell is a fixed
            // 0.8..1.2 blocks whatever the width.
            double rad = hiding ? r.nextDouble() * w * 0.6 // start inside the body
                    : 0.8 + r.nextDouble() * 0.4;          // start in a shell around it

            // A negative speed pulls the motes inward toward the body; a positive one pushes them
            // out.
            double v = hiding ? 0.02 + r.nextDouble() * 0.03 : -(0.05 + r.nextDouble() * 0.03);

            float size = 0.022f + r.nextFloat() * 0.018f;
            float k = 0.9f + r.nextFloat() * 0.1f;
            Fx.pixel(level, x + ca * rad, py, z + sa * rad)
                    .blend(FxParticle.Blend.SOFT)
                    .velocity(ca * v, hiding ? 0.012 : 0.0, sa * v)
                    .physics(0.92, 0.0)
                    .size(size, size * 0.6f)
                    .life(12 + r.nextInt(10))
                    .intensity(0.55f)
                    .fade(0.15f, 0.7f)
                    .color(0.86f * k, 0.88f * k, 0.92f * k)
                    .minLight(MIN_LIGHT)
                    .spawn();
        }
    }

    /**
     * Speed lines streaming back past a moving entity, opposite to its last-tick motion. Nothing is
     * spawned below a minimum speed; count scales the number of lines.
     */
    public static void speedLines(ClientLevel level, Entity e, float count, float[] c0) {
        // Displacement since the previous tick, in blocks per tick, from the stored old position.
        double dx = e.getX() - e.xo, dy = e.getY() - e.yo, dz = e.getZ() - e.zo;
        double sp = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Besides gating slow movement, this keeps sp at least 0.12, so the divisions in the
        // velocity below cannot divide by zero. At 20 ticks per second this is about 2.4 blocks
        // per second.
        if (sp < 0.12) return;
        RandomSource r = level.random;
        int n = Fx.count(level, count * lod(e.getX(), e.getZ()));
        for (int i = 0; i < n; i++) {
            double ox = (r.nextDouble() - 0.5) * e.getBbWidth() * 1.4;
            double oz = (r.nextDouble() - 0.5) * e.getBbWidth() * 1.4;
            double oy = r.nextDouble() * e.getBbHeight();
            Fx.streak(level, e.getX() + ox, e.getY() + oy, e.getZ() + oz)
                    .blend(FxParticle.Blend.SOFT)
                    .dissolveFrom(1f)
                    .intensity(0.55f)
                    .fade(0.1f, 0.5f)
                    .velocity(-dx / sp * 0.25, -dy / sp * 0.25, -dz / sp * 0.25)
                    .physics(0.8, 0.0)
                    .size(0.025f, 0.018f)
                    .stretch(4f, 1f)
                    .life(5 + r.nextInt(3))
                    .color(c0[0], c0[1], c0[2], AIR_DARK[0], AIR_DARK[1], AIR_DARK[2])
                    .minLight(MIN_LIGHT)
                    .spawn();
        }
    }

}
