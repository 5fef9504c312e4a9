/*
 * Spawns client-side particle effects for liquid being parted, closing again, jetting back up and
 * spraying sideways, in water and lava versions. Each public entry point reads the client level
 * and returns at once when there is no level, Fx is not ready, or FxRecipes.lod gives zero or less
 * for the spot; that lod then scales every particle count. Most calls take an int code whose
 * thousands digit holds mode bits (1 lava, 2 cavity) and whose remainder holds a strength in
 * hundredths. Droplets share one motion that drops them back into the liquid, and surfaceAbove
 * finds the liquid top so cavity and spray effects appear at the surface.
 */
package net.mcreator.u.fx.client;

import net.mcreator.u.procedures.LiquidDisplace;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side liquid-parting visuals: the thrown droplets, rebound, rising plume and rim
 * rings on a burst; the closing ring on a merge; the resurging jet; the lateral spray.
 */
public final class LiquidFxClient {
    /**
     * Never instantiated; all behaviour is static.
     */
    private LiquidFxClient() {
    }

    // Palettes
    private static final float[] WATER = {0.60f, 0.74f, 0.92f};
    private static final float[] FOAM = {0.93f, 0.96f, 1.0f};
    private static final float[] MIST = {0.86f, 0.90f, 0.95f};
    private static final float[] LAVA_HOT = {1.0f, 0.62f, 0.18f};
    private static final float[] LAVA_DEEP = {0.86f, 0.24f, 0.05f};
    private static final float[] CRUST = {0.22f, 0.11f, 0.08f};
    private static final float[] SMOKE = {0.30f, 0.28f, 0.28f};
    /**
     * Passed as the axis to every shockRing call here, so the rings are laid around the vertical.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** Free fall that pops once it falls back below a liquid surface. */
    private static FxParticle.Motion drop(boolean lava) {
        // Integrates first, then tests for liquid only while moving down, so droplets still rising
        // out of the liquid are not removed on their first ticks inside it.
        return p -> {
            p.integrate();
            if (p.vy() >= 0) return;
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) return;
            Vec3 c = p.getBoundingBox().getCenter();
            BlockPos bp = BlockPos.containing(c);
            FluidState fs = level.getFluidState(bp);
            // The centre is inside the liquid when its height above the block floor is at most the
            // fluid height: with block y 64 and fluid height 0.875, a centre at 64.7 pops and one
            // at 64.9 keeps falling.
            if (fs.isEmpty() || c.y - bp.getY() > fs.getHeight(level, bp)) return; // keep falling
            // About 35% of pops add a vanilla mote (smoke for lava, splash for water) at the
            // liquid top.
            if (level.random.nextFloat() < 0.35f) // occasional impact mote
                level.addParticle(lava ? ParticleTypes.SMOKE : ParticleTypes.SPLASH,
                        c.x, bp.getY() + fs.getHeight(level, bp) + 0.02, c.z, 0, 0, 0);
            // Removal happens whether or not a mote was added.
            p.remove();
        };
    }

    /**
     * Returns an unspawned grain; callers chain velocity, physics and life and then call spawn.
     * Lava takes the hot colour dimmed by a factor in [0.8, 1.0) and glows; water is foam 45% of
     * the time, else water blue.
     */
    private static FxParticle droplet(ClientLevel level, Vec3 at, boolean lava, float size) {
        net.minecraft.util.RandomSource r = level.random;
        FxParticle p;
        if (lava) {
            float k = 0.8f + r.nextFloat() * 0.2f;
            p = Fx.grain(level, at.x, at.y, at.z)
                    .color(LAVA_HOT[0] * k, LAVA_HOT[1] * k, LAVA_HOT[2] * k, LAVA_DEEP[0], LAVA_DEEP[1], LAVA_DEEP[2])
                    .emissive(true);
        } else {
            float[] c = r.nextFloat() < 0.45f ? FOAM : WATER;
            p = Fx.grain(level, at.x, at.y, at.z).color(c[0], c[1], c[2]).minLight(5);
        }
        // Height is set to 85% of the width.
        return p.size(size, size * 0.85f).motion(drop(lava));
    }

    public static void onBurst(Vec3 c, Vec3 dir, int code) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !Fx.ready()) return;
        float lod = FxRecipes.lod(c.x, c.z);
        if (lod <= 0) return;
        // Decoding example: code 2150 gives mode 2 (water cavity) and k 1.5; code 1075 gives mode
        // 1 (lava) and k 0.75.
        int mode = code / 1000;
        float k = (code % 1000) / 100f;
        boolean lava = (mode & 1) != 0;
        boolean cav = (mode & 2) != 0;
        net.minecraft.util.RandomSource r = level.random;
        // Cavity bursts use the hollow's own effects and skip all rim effects below.
        if (cav) {
            cavityBurst(level, c, k, lava, lod);
            return;
        }
        double R = LiquidDisplace.radius(k, lava);
        // Lava throws 45% as many droplets at 55% of the speed of water.
        float amount = lava ? 0.45f : 1f;
        float speed = lava ? 0.55f : 1f;
        // Left unnormalized, so a steeper fall direction gives a smaller sideways nudge.
        Vec3 dh = new Vec3(dir.x, 0, dir.z);

        // 1) Droplets thrown up and out from around the rim, nudged along the fall
        //    direction's horizontal part.
        int n = Fx.count(level, (24f + 40f * k) * amount * lod);
        // Requested count is (24 + 40k) * amount * lod, e.g. 64 for water at k 1 and full lod,
        // passed through Fx.count.
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Spawn ring spans 0.7R to 1.05R from the centre.
            double rr = R * (0.7 + r.nextDouble() * 0.35);
            double out = (0.10 + r.nextDouble() * 0.16) * speed * (0.7 + 0.5 * k);
            double up = (0.32 + r.nextDouble() * 0.30) * speed * (0.75 + 0.45 * k);
            Vec3 at = c.add(Math.cos(a) * rr, 0.05, Math.sin(a) * rr);
            float s = lava ? 0.08f + r.nextFloat() * 0.07f : 0.04f + r.nextFloat() * 0.05f;
            droplet(level, at, lava, s)
                    .velocity(Math.cos(a) * out + dh.x * 0.08, up, Math.sin(a) * out + dh.z * 0.08)
                    .physics(lava ? 0.94 : 0.985, lava ? 0.055 : 0.045)
                    .life(lava ? 26 + r.nextInt(10) : 34 + r.nextInt(14))
                    .spawn();
        }
        // 2) The rebound: droplets thrown back up along the reflected direction.
        Vec3 refl = new Vec3(dir.x, Math.abs(dir.y) + 0.6, dir.z).normalize();
        // refl keeps dir's horizontal part but makes the vertical part |dir.y| + 0.6, so even a
        // level or downward dir rebounds upward.
        n = Fx.count(level, (10f + 18f * k) * amount * lod);
        for (int i = 0; i < n; i++) {
            // Random jitter is added before normalizing, then the length is set to 0.35 to 0.7
            // times speed.
            Vec3 v = refl.add((r.nextDouble() - 0.5) * 0.7, r.nextDouble() * 0.4,
                    (r.nextDouble() - 0.5) * 0.7).normalize()
                    .scale((0.35 + r.nextDouble() * 0.35) * speed);
            float s = lava ? 0.07f + r.nextFloat() * 0.05f : 0.035f + r.nextFloat() * 0.04f;
            droplet(level, c.add(0, 0.1, 0), lava, s)
                    .velocity(v.x, v.y, v.z)
                    .physics(lava ? 0.93 : 0.98, lava ? 0.06 : 0.045)
                    .life(30 + r.nextInt(12))
                    .spawn();
        }
        // 3) The rising plume: mist (water) or smoke (lava) puffs above the hole.
        n = Fx.count(level, (6f + 8f * k) * lod);
        // Plume count is not reduced for lava, unlike the droplets.
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double rr = R * r.nextDouble();
            // Puff size grows with k: water at k 1 ranges from 0.5 to 1.3.
            float s = (lava ? 0.45f : 0.5f) + r.nextFloat() * 0.4f * (1 + k);
            float[] col = lava ? SMOKE : MIST;
            Fx.puff(level, c.x + Math.cos(a) * rr, c.y + 0.3 + r.nextDouble() * 0.6, c.z + Math.sin(a) * rr)
                    .velocity(Math.cos(a) * 0.04, (lava ? 0.05 : 0.03) + r.nextDouble() * 0.04, Math.sin(a) * 0.04)
                    .physics(0.9, lava ? -0.004 : 0.00)
                    .size(s * 0.6f, s * 1.6f).life(lava ? 40 + r.nextInt(20) : 18 + r.nextInt(10))
                    .color(col[0], col[1], col[2]).minLight(5).spawn();
        }
        // 4) Vanilla flecks: lava drips over the hole, or splashes thrown out from the rim.
        if (lava) {
            // Comparing an int with a float makes this run ceil(6 * lod) times, e.g. 3 at lod 0.4.
            for (int i = 0; i < 6 * lod; i++)
                level.addParticle(ParticleTypes.LAVA, c.x + (r.nextDouble() - 0.5) * R, c.y + 0.1,
                        c.z + (r.nextDouble() - 0.5) * R, 0, 0, 0);
        } else {
            // Runs ceil(18 * lod) times; each splash starts on the rim and is pushed outward along
            // its angle.
            for (int i = 0; i < 18 * lod; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                level.addParticle(ParticleTypes.SPLASH, c.x + Math.cos(a) * R, c.y + 0.05,
                        c.z + Math.sin(a) * R, Math.cos(a) * 0.2, 0.3, Math.sin(a) * 0.2);
            }
        }
        // 5) The rim rings: staggered white foam rings for water, a glowing ring followed by
        //    a delayed crust ring for lava.
        if (lava) {
            // Glowing deep ring first; the crust ring below passes 6 where this one passes 0, the
            // delay named in the section comment.
            FxRecipes.shockRing(level, c.x, c.y + 0.04, c.z, UP, (float) R * 1.1f, (float) R * 2.0f,
                    18, 0.7f, 0, LAVA_DEEP);
            FxRecipes.shockRing(level, c.x, c.y + 0.04, c.z, UP, (float) R * 1.0f, (float) R * 1.6f,
                    22, 0.5f, 6, CRUST);
        } else {
            // Four staggered foam rings: for i from 0 to 3 the spans widen up to R*1.6 to R*4.7,
            // durations grow by 4 ticks, the fifth argument falls from 0.55 to 0.25 and delays
            // step 0, 4, 8, 12.
            for (int i = 0; i < 4; i++)
                FxRecipes.shockRing(level, c.x, c.y + 0.03, c.z, UP, (float) R * (1.0f + 0.2f * i),
                        (float) R * (2.6f + 0.7f * i), 14 + 4 * i, 0.55f - 0.1f * i, i * 4, FOAM);
        }
    }

    /**
     * Spawns particles over the hollow's shell, then a spray at the liquid surface above it.
     */
    private static void cavityBurst(ClientLevel level, Vec3 c, float k, boolean lava, float lod) {
        net.minecraft.util.RandomSource r = level.random;
        double R = LiquidDisplace.cavityRadius(k, lava);
        int n = Fx.count(level, (30f + 30f * k) * (lava ? 0.4f : 1f) * lod);
        for (int i = 0; i < n; i++) { // bubbles/embers on the hollow's shell, drifting outward
            // Normalized Gaussian samples give evenly spread directions over the sphere.
            Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize();
            // Shell thickness runs from 0.8R to 1.1R.
            Vec3 at = c.add(d.scale(R * (0.8 + r.nextDouble() * 0.3)));
            // Drift is outward plus a constant 0.05 upward.
            Vec3 v = d.scale(lava ? 0.05 : 0.15).add(0, 0.05, 0);
            level.addParticle(lava ? ParticleTypes.LAVA : ParticleTypes.BUBBLE, at.x, at.y, at.z,
                    v.x, v.y, v.z);
        }
        // Searches up to ceil(R) + 2 blocks; no spray when the centre is not in liquid or no top
        // is found in range.
        Vec3 surf = surfaceAbove(level, c, (int) Math.ceil(R) + 2);
        // Builds the code onSpray expects: round(min(1.5, 0.5 + k) * 100), plus 1000 for lava; k
        // 0.4 water gives 90 and k 2 lava gives 1150.
        if (surf != null) onSpray(surf, UP, Math.round(Math.min(1.5f, 0.5f + k) * 100) + (lava ? 1000 : 0));
    }

    /**
     * Takes the mode bits already unpacked, with radius R and the duration in ticks.
     */
    public static void onClose(Vec3 c, float R, int ticks, float k, int mode) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !Fx.ready()) return;
        float lod = FxRecipes.lod(c.x, c.z);
        if (lod <= 0) return;
        boolean lava = (mode & 1) != 0;
        boolean cav = (mode & 2) != 0;
        net.minecraft.util.RandomSource r = level.random;
        if (cav) { // the converging hollow: foam puffs spawned on a radius shrinking to 0 (water only)
            // Every two ticks the radius shrinks linearly: at t = ticks / 2 the puffs sit R/2 out,
            // delayed by t.
            for (int t = 0; t < ticks; t += 2) {
                for (int i = 0; i < 2 * lod; i++) {
                    Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize()
                            .scale(R * (1 - (double) t / ticks));
                    Vec3 at = c.add(d);
                    // Horizontal velocity points back toward the centre.
                    if (!lava) Fx.puff(level, at.x, at.y, at.z).velocity(-d.x * 0.03, 0.06, -d.z * 0.03)
                            .physics(0.95, -0.01).size(0.08f, 0.12f).life(14).delay(t)
                            .color(FOAM[0], FOAM[1], FOAM[2]).minLight(5).spawn();
                }
            }
            return;
        }
        float[] rc = lava ? CRUST : FOAM;
        // A single ring contracting from 2R down to 0.3 over the whole duration.
        FxRecipes.shockRing(level, c.x, c.y + 0.05, c.z, UP, R * 2.0f, 0.3f, ticks,
                lava ? 0.6f : 0.5f, 0, rc); // the closing wall of liquid/crust
        // The edge collapsing inward on a timeline: spokes from rim to center.
        int step = lava ? 4 : 2;
        // Lava steps every 4 ticks and water every 2, so lava gets half as many spokes.
        for (int t = 0; t < ticks; t += step) {
            // Exponent sets the easing: at halfway, water has closed to 0.445R and lava only to
            // 0.621R.
            double rr = R * (1 - Math.pow((double) t / ticks, lava ? 1.4 : 0.85));
            int m = Fx.count(level, (lava ? 3f : 5f) * lod);
            for (int i = 0; i < m; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double x = c.x + Math.cos(a) * rr, z = c.z + Math.sin(a) * rr;
                if (lava) Fx.puff(level, x, c.y + 0.05, z).velocity(-Math.cos(a) * 0.02, 0.01, -Math.sin(a) * 0.02)
                        .physics(0.9, 0.0).size(0.18f, 0.26f).life(18).delay(t)
                        .color(CRUST[0], CRUST[1], CRUST[2]).spawn();
                else Fx.puff(level, x, c.y + 0.05, z).velocity(-Math.cos(a) * 0.06, 0.04 + r.nextDouble() * 0.05,
                                -Math.sin(a) * 0.06).physics(0.9, 0.01).size(0.12f, 0.22f)
                        .life(12).delay(t).color(FOAM[0], FOAM[1], FOAM[2]).minLight(5).spawn();
            }
        }
    }

    /**
     * Decodes code exactly as onBurst does.
     */
    public static void onJet(Vec3 c, int code) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !Fx.ready()) return;
        float lod = FxRecipes.lod(c.x, c.z);
        if (lod <= 0) return;
        int mode = code / 1000;
        float k = (code % 1000) / 100f;
        boolean lava = (mode & 1) != 0;
        boolean cav = (mode & 2) != 0;
        net.minecraft.util.RandomSource r = level.random;
        // Cavity jets emerge at the liquid top up to 6 blocks above c; when none is found, nothing
        // is shown.
        Vec3 top = cav ? surfaceAbove(level, c, 6) : c;
        if (top == null) return;
        if (lava) {
            // A few heavy drops leaping up, with a smoke puff over them.
            int n = Fx.count(level, (3f + 3f * k) * lod);
            for (int i = 0; i < n; i++)
                droplet(level, top.add(0, 0.1, 0), true, 0.12f + r.nextFloat() * 0.06f)
                        .velocity((r.nextDouble() - 0.5) * 0.08, 0.12 + r.nextDouble() * 0.12,
                                (r.nextDouble() - 0.5) * 0.08)
                        .physics(0.92, 0.05).life(24).spawn();
            Fx.puff(level, top.x, top.y + 0.3, top.z).velocity(0, 0.04, 0).physics(0.92, -0.004)
                    .size(0.4f, 1.0f).life(36).color(SMOKE[0], SMOKE[1], SMOKE[2]).spawn();
            level.addParticle(ParticleTypes.LAVA, top.x, top.y + 0.1, top.z, 0, 0, 0);
        } else {
            // Water column: (12 + 16k) * lod droplets spread over 0.3 blocks and shot upward
            // faster as k grows.
            int n = Fx.count(level, (12f + 16f * k) * lod);
            for (int i = 0; i < n; i++) { // fountain column + an arriving ring
                float s = 0.04f + r.nextFloat() * 0.04f;
                droplet(level, top.add((r.nextDouble() - 0.5) * 0.3, 0.1, (r.nextDouble() - 0.5) * 0.3),
                        false, s)
                        .velocity((r.nextDouble() - 0.5) * 0.06, (0.35 + r.nextDouble() * 0.30) * (0.7 + 0.4 * k),
                                (r.nextDouble() - 0.5) * 0.06)
                        .physics(0.985, 0.045).life(36).spawn();
            }
            // Arrival ring's outer size is 1.8 + k.
            FxRecipes.shockRing(level, top.x, top.y + 0.03, top.z, UP, 0.4f, 1.8f + k, 14,
                    0.5f, 0, FOAM);
        }
    }

    /** Lateral spray at the surface: a rooster-tail (water) / hot slab (lava), aimed along dir. */
    public static void onSpray(Vec3 at, Vec3 dir, int code) {
        // onSpray has no cavity bit: any code of 1000 or more is lava and the remainder / 100 is
        // the strength s.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !Fx.ready()) return;
        float lod = FxRecipes.lod(at.x, at.z);
        if (lod <= 0) return;
        boolean lava = code >= 1000;
        float s = (code % 1000) / 100f;
        net.minecraft.util.RandomSource r = level.random;
        // Probing 0.3 below means a point resting on the surface still starts inside the liquid
        // block.
        Vec3 surf = surfaceAbove(level, at.add(0, -0.3, 0), 3); // snap to the liquid surface if there is one
        Vec3 c = surf != null ? surf : at;
        Vec3 dh = new Vec3(dir.x, 0, dir.z);
        // A near-vertical dir, such as UP from cavityBurst, leaves no horizontal aim, so the spray
        // only rises with jitter.
        dh = dh.lengthSqr() > 1e-4 ? dh.normalize() : Vec3.ZERO;
        float amount = lava ? 0.45f : 1f, speed = lava ? 0.55f : 1f;
        int n = Fx.count(level, (8f + 14f * s) * amount * lod);
        for (int i = 0; i < n; i++) {
            // At s 0.5 water, vertical speed lies between 0.2 and 0.475 before the random side
            // jitter.
            Vec3 v = dh.scale(0.15 + r.nextDouble() * 0.2)
                    .add((r.nextDouble() - 0.5) * 0.2, 0.2 + r.nextDouble() * 0.25 * (0.6 + s),
                            (r.nextDouble() - 0.5) * 0.2)
                    .scale(speed);
            // Lava drops are a fixed 0.08; water drops vary from 0.035 to 0.07.
            droplet(level, c.add(0, 0.08, 0), lava, lava ? 0.08f : 0.035f + r.nextFloat() * 0.035f)
                    .velocity(v.x, v.y, v.z)
                    .physics(lava ? 0.93 : 0.98, lava ? 0.06 : 0.045).life(26 + r.nextInt(10))
                    .spawn();
        }
        if (!lava) { // the rooster-tail smear + an arrival ring
            // Runs ceil(6 * lod) times, each splash pushed along the aim direction.
            for (int i = 0; i < 6 * lod; i++)
                level.addParticle(ParticleTypes.SPLASH, c.x + (r.nextDouble() - 0.5) * 0.6, c.y + 0.05,
                        c.z + (r.nextDouble() - 0.5) * 0.6, dh.x * 0.2, 0.2, dh.z * 0.2);
            FxRecipes.shockRing(level, c.x, c.y + 0.03, c.z, UP, 0.3f, 1.2f + s, 12,
                    0.45f, 0, FOAM);
        } else { // the hot slab arriving: a glowing ring
            level.addParticle(ParticleTypes.LAVA, c.x, c.y + 0.1, c.z, 0, 0, 0);
            FxRecipes.shockRing(level, c.x, c.y + 0.04, c.z, UP, 0.3f, 0.7f + 0.4f * s, 16,
                    0.5f, 0, LAVA_DEEP);
        }
    }

    /** The fluid surface at/above p (within up steps), for fountain mouths sitting in the liquid. */
    private static Vec3 surfaceAbove(ClientLevel level, Vec3 p, int up) {
        // Climbs block by block until the one above has no fluid, then returns the fluid height in
        // the top block. From fluid at y 60 and 61 with air at 62, it returns 61 plus that height;
        // it returns null if the start has no fluid or the top is not reached within up steps.
        BlockPos bp = BlockPos.containing(p);
        FluidState fs = level.getFluidState(bp);
        if (fs.isEmpty()) return null;
        for (int i = 0; i < up; i++) {
            if (level.getFluidState(bp.above()).isEmpty())
                return new Vec3(p.x, bp.getY() + level.getFluidState(bp).getHeight(level, bp), p.z);
            bp = bp.above();
        }
        return null;
    }

    /**
     * True for any fluid in the water or lava tags.
     */
    static boolean isLiquid(ClientLevel level, BlockPos p) {
        FluidState fs = level.getFluidState(p);
        return fs.is(FluidTags.WATER) || fs.is(FluidTags.LAVA);
    }
}
