package net.mcreator.u.fx.client;

import java.util.List;
import java.util.Optional;

import net.mcreator.u.procedures.InfernoTorrentProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Producers — call-sites say WHAT happens (stream, ignition, explosion…), not HOW it looks.
 * Effects that simulate a flame get a {@code Bodies} context so solid geometry bends it.
 */
@OnlyIn(Dist.CLIENT)
public final class FireFx {

    /**
     * Static producers only; every method draws randomness from the level's RandomSource, so
     * nothing here keeps per-call state.
     */
    private FireFx() {}

    /** Geometry the flame simulates against. */
    public interface Bodies {
        List<AABB> bodies();
    }

    // Palette — bright hot yellow-white tips over a ramp to yellow-orange, red, deep crimson.
    public static final float[] EMBER_HOT = {1.0f, 0.88f, 0.50f};
    public static final float[] EMBER = {1.0f, 0.56f, 0.16f};
    public static final float[] EMBER_DEEP = {0.78f, 0.18f, 0.05f};
    public static final float[] HEAT = {1.0f, 0.50f, 0.14f};
    // Dark coal smoke: near-neutral black, just a touch of brown.
    public static final float[] SMOKE = {0.17f, 0.155f, 0.15f};
    public static final float[] SMOKE_THIN = {0.36f, 0.34f, 0.33f};
    public static final float[] STEAM = {0.93f, 0.94f, 0.96f};
    /** Warm tint multiplied over the flame sprite itself — biases its white body toward yellow-orange. */
    public static final float[] COOL_TINT = {1.0f, 0.86f, 0.78f};
    public static final int SMOKE_LIGHT = 9; // minimum light level smoke renders at

    // Shared flame motion tuning.
    private static final double BUOYANCY = 0.011;
    private static final double TURBULENCE = 0.018;
    private static final float SMOKE_CHANCE = 0.18f;

    /**
     * The streaming/scattered flame presentation.
     *
     * <p>Each mote keeps its stream heading in {@code hx/hy/hz}; {@code flag} marks a mote that
     * has already been deflected off a wall.</p>
     */
    public static FxParticle streamFlame(ClientLevel level, Vec3 pos, Vec3 vel, float lead, float scale, Bodies ctx) {
        RandomSource r = level.random;
        float s0 = (0.045f + r.nextFloat() * 0.025f) * scale;
        float s1 = (0.34f + r.nextFloat() * 0.14f) * scale;

        FxParticle p = Fx.flame(level, pos.x, pos.y, pos.z)
                .velocity(vel.x, vel.y, vel.z).physics(0.86, 0.0)
                .size(s0, s1).life(15 + r.nextInt(6))
                // Velocity carries the streaming; only SWIRL is allowed off-axis.
                .color(1, 1, 1, COOL_TINT[0], COOL_TINT[1], COOL_TINT[2])
                .slideCollide(0.10f);
        // The 0.05 floor keeps the heading division below and the slow ratio in flameMotion from
        // dividing by zero when a mote is launched at rest.
        p.speed = Math.max(0.05, vel.length());
        p.angle = r.nextDouble() * Math.PI * 2;   // swirl orbit phase
        p.aux = r.nextDouble() * Math.PI * 2;     // perpendicular-axis phase
        p.omega = 0.35 + r.nextDouble() * 0.30;
        // A zero launch velocity leaves a zero heading, so the relax step in flameMotion never
        // fires for that mote.
        p.hx = vel.x / p.speed; p.hy = vel.y / p.speed; p.hz = vel.z / p.speed; // stream heading

        p.motion(q -> flameMotion(level, q, ctx, true));
        return p.prime(lead).spawn();
    }

    /**
     * The flame integrator both flame producers share, so the surface-burn rim gets the same
     * heading/deflection/swirl physics the stream has.
     */
    static void flameMotion(ClientLevel level, FxParticle q, Bodies ctx, boolean smokes) {
        final RandomSource r = level.random;

        // Speed is measured before any push this tick, so slow reflects what the previous tick
        // left.
        double sp = Math.sqrt(q.vx() * q.vx() + q.vy() * q.vy() + q.vz() * q.vz());
        // slow is 0 at launch speed and 1 at rest. With speed 0.5 and current 0.25, slow is 0.5,
        // so buoyancy is 0.011 * (0.2 + 0.4) = 0.0066.
        double slow = 1.0 - Math.min(1.0, sp / q.speed);
        double a = q.age() * q.omega + q.angle;
        // Turbulence grows as the mote slows: 0.0045 at launch speed, 0.0225 at rest, so a spent
        // tongue curls while a fast one stays straight.
        double turb = TURBULENCE * (0.25 + slow);
        q.push(Math.sin(a) * turb,
                BUOYANCY * (0.2 + 0.8 * slow) + Math.sin(a * 0.7 + q.aux) * turb * 0.4,
                Math.cos(a * 1.3 + q.aux) * turb);

        // deflected tongues relax back onto the stream instead of flying away forever
        if (q.wrap > 0) {
            q.wrap++;
            // wrap starts at 1 and is incremented first, so the pull runs on 12 ticks (wrap
            // 2..13). A heading whose squared length is 0.5 or less, such as a zero one, is
            // skipped.
            if (q.wrap < 14 && q.hx * q.hx + q.hy * q.hy + q.hz * q.hz > 0.5) {
                double spd = Math.sqrt(q.vx() * q.vx() + q.vy() * q.vy() + q.vz() * q.vz());
                // The vertical pull is weaker than the horizontal one so buoyancy can still lift a
                // wrapped tongue.
                q.push((q.hx * spd - q.vx()) * 0.22,
                        (q.hy * spd - q.vy()) * 0.10,
                        (q.hz * spd - q.vz()) * 0.22);
            }
        }

        // live collision against the bodies — pushed out or clipped to the face, then wrapped around it
        if (ctx != null && !ctx.bodies().isEmpty()) {
            Vec3 from = new Vec3(q.px(), q.py(), q.pz());
            Vec3 to = from.add(q.vx(), q.vy(), q.vz());
            for (AABB bb : ctx.bodies()) {
                Vec3 contact = null, n = null;
                // A mote already inside a box is pushed out to its surface. Otherwise only a box
                // crossed by this tick's step counts.
                if (bb.contains(from)) {
                    Vec3[] out = InfernoTorrentProcedure.pushOut(bb, from);
                    contact = out[0]; n = out[1];
                } else {
                    java.util.Optional<Vec3> c = bb.clip(from, to);
                    if (c.isPresent()) { contact = c.get(); n = InfernoTorrentProcedure.faceNormal(bb, contact); }
                }
                if (contact == null) continue;
                Vec3 v = InfernoTorrentProcedure.wrapAround(
                        new Vec3(q.vx(), q.vy(), q.vz()), contact, n, bb, r);
                // The 0.03 offset along the normal leaves the mote just outside the box, so next
                // tick it is not treated as inside again.
                Vec3 at = contact.add(n.scale(0.03));
                q.setPos(at.x, at.y, at.z);
                q.setVel(v.x, v.y, v.z);
                q.drag = 0.90;
                // Sparks only on the first contact of a mote, so a tongue that keeps grazing
                // bodies does not spray embers every tick.
                if (q.wrap == 0 && r.nextFloat() < 0.15f) {
                    ember(level, at, n.scale(0.06)
                            .add((r.nextDouble() - 0.5) * 0.08, 0.08 + r.nextDouble() * 0.06, (r.nextDouble() - 0.5) * 0.08));
                }
                q.wrap = 1; // this tongue now flows around the body instead of stacking on the face
                // Only the first body hit in list order is handled per tick.
                break;
            }
        }

        // Velocity is captured before integrate, because the impact speed below must be the speed
        // the mote had before it hit.
        double vx = q.vx(), vy = q.vy(), vz = q.vz();
        q.integrate();
        if (q.blocked != 0 && q.flag != 1) {
            // A tongue that ends up against a block is spun along the wall by part of its impact speed.
            double hit = Math.sqrt(vx * vx + vy * vy + vz * vz) * 0.55;
            double ang = r.nextDouble() * Math.PI * 2;
            double c = Math.cos(ang) * hit, s = Math.sin(ang) * hit;
            // Bit 2 overwrites vertical velocity: a falling mote gets 0.02 of lift, a rising one
            // -0.01. The other branches add no push along the axis their bit tests.
            if ((q.blocked & 2) != 0) q.setVel(q.vx() + c, vy < 0 ? 0.02 : -0.01, q.vz() + s);
            else if ((q.blocked & 1) != 0) q.push(0, Math.abs(s) * 0.6 + 0.02, c);
            else q.push(c, Math.abs(s) * 0.6 + 0.02, 0);
            q.drag = 0.78;
            // surfaceBurn motes start with flag 1, so they never take this branch.
            q.flag = 1; // one deflection per mote
            if (r.nextFloat() < 0.12f) {
                ember(level, new Vec3(q.px(), q.py(), q.pz()), new Vec3(c * 0.8, 0.08 + r.nextDouble() * 0.08, s * 0.8));
            }
        }
        // fire and water don't share a voxel
        if ((q.age() & 1) == 0 && level.getFluidState(BlockPos.containing(q.px(), q.py(), q.pz())).is(FluidTags.WATER)) {
            steam(level, new Vec3(q.px(), q.py() + 0.2, q.pz()), 0.7f);
            q.remove();
            return;
        }
        // shrink tongues close to the camera so they don't fill the screen
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dc = Math.sqrt((cam.x - q.px()) * (cam.x - q.px())
                + (cam.y - q.py()) * (cam.y - q.py())
                + (cam.z - q.pz()) * (cam.z - q.pz()));
        // Example: at 0.3 blocks from the camera the factor clamps to 0.2, at 1.1 it is 0.5, and
        // from 1.9 on it is 1.0.
        q.sizeMul = (float) Mth.clamp((dc - 0.3) / 1.6, 0.2, 1.0);
        // a dying in-stream mote sometimes leaves a smoke puff behind
        if (smokes && q.age() >= q.life() && r.nextFloat() < SMOKE_CHANCE) {
            Vec3 step = q.lastStep();
            Vec3 dropAt = new Vec3(q.px(), q.py() + 0.1, q.pz());
            smoke(level, dropAt, step.scale(0.4), 1.0f);
        }
    }

    /** Individual glowing spark. */
    public static FxParticle ember(ClientLevel level, Vec3 pos, Vec3 vel) {
        RandomSource r = level.random;
        float s = 0.018f + r.nextFloat() * 0.018f;
        FxParticle p = Fx.pixel(level, pos.x, pos.y, pos.z)
                .velocity(vel.x, vel.y, vel.z).physics(0.94, -0.003)
                .size(s, s * 0.7f).life(22 + r.nextInt(20)).twinkle(0.35f)
                .fade(0.0f, 0.35f)
                .color(EMBER_HOT[0], EMBER_HOT[1], EMBER_HOT[2], EMBER_DEEP[0], EMBER_DEEP[1], EMBER_DEEP[2])
                .slideCollide(0.04f);
        p.angle = r.nextDouble() * Math.PI * 2;
        p.omega = 0.25 + r.nextDouble() * 0.30;
        // Embers only sway and integrate; they skip body collision and water checks.
        p.motion(q -> {
            double a = q.age() * q.omega + q.angle;
            q.push(Math.sin(a) * 0.006, 0, Math.cos(a * 1.2) * 0.006);
            q.integrate();
        });
        return p.spawn();
    }

    /**
     * Dissolving smoke puff that drifts with the inherited velocity; {@code dissolveFrom} breaks
     * it up near the end of its life.
     */
    public static FxParticle smoke(ClientLevel level, Vec3 pos, Vec3 inherit, float scale) {
        RandomSource r = level.random;
        float s = (0.14f + r.nextFloat() * 0.08f) * scale;
        // k darkens or lightens only the start colour, 0.85..1.15 of SMOKE.
        float k = 0.85f + r.nextFloat() * 0.3f; // individual tone variation inside the billow
        return Fx.puff(level, pos.x, pos.y, pos.z).blend(FxParticle.Blend.SOFT)
                .velocity(inherit.x + (r.nextDouble() - 0.5) * 0.02,
                        inherit.y + 0.035 + r.nextDouble() * 0.02,
                        inherit.z + (r.nextDouble() - 0.5) * 0.02)
                .physics(0.93, -0.0025)
                .size(s, s * 3.2f)
                .life(28 + r.nextInt(16)).dissolveFrom(0.45f).intensity(0.5f)
                .fade(0.08f, 0.45f)
                .color(SMOKE[0] * k, SMOKE[1] * k, SMOKE[2] * k, SMOKE_THIN[0], SMOKE_THIN[1], SMOKE_THIN[2])
                .minLight(SMOKE_LIGHT)
                .slideCollide(0.12f)
                .spawn();
    }

    /** Steam rising off doused fire — soft, bright, and short-lived. */
    public static void steam(ClientLevel level, Vec3 pos, float power) {
        RandomSource r = level.random;
        // The 0.3 bias lets a low-power or distant call still ask for some steam.
        int n = Fx.count(level, 1.5f * power * FxRecipes.lod(pos.x, pos.z) + 0.3f);
        for (int i = 0; i < n; i++) {
            // Puff size scales from 0.6x at zero power to 1.0x at power 1; power 0.7 gives 0.88x.
            float s = (0.12f + r.nextFloat() * 0.10f) * (0.6f + 0.4f * power);
            Fx.puff(level, pos.x + (r.nextDouble() - 0.5) * 0.3, pos.y,
                            pos.z + (r.nextDouble() - 0.5) * 0.3).blend(FxParticle.Blend.SOFT)
                    .velocity((r.nextDouble() - 0.5) * 0.05, 0.06 + r.nextDouble() * 0.05, (r.nextDouble() - 0.5) * 0.05)
                    .physics(0.9, -0.002).size(s, s * 3.0f).life(14 + r.nextInt(10))
                    .dissolveFrom(0.4f).intensity(0.5f).fade(0.1f, 0.55f)
                    .color(STEAM[0], STEAM[1], STEAM[2]).minLight(5).spawn();
        }
    }

    /** Bubbles escaping where a stream hits water. */
    public static void boil(ClientLevel level, Vec3 pos, Vec3 dir) {
        RandomSource r = level.random;
        for (int i = 0; i < 2; i++) {
            Fx.pixel(level, pos.x + (r.nextDouble() - 0.5) * 0.2, pos.y + (r.nextDouble() - 0.5) * 0.2,
                            pos.z + (r.nextDouble() - 0.5) * 0.2).blend(FxParticle.Blend.CUTOUT)
                    .velocity(dir.x * 0.12 + (r.nextDouble() - 0.5) * 0.04, 0.05 + r.nextDouble() * 0.05,
                            dir.z * 0.12 + (r.nextDouble() - 0.5) * 0.04)
                    .physics(0.9, -0.004).size(0.03f, 0.05f).life(14 + r.nextInt(12))
                    .color(0.82f, 0.90f, 0.97f).minLight(5).slideCollide(0.04f).spawn();
        }
    }

    /** A glowing haze that makes the flame read as incandescent — one big soft quad. */
    public static FxParticle heat(ClientLevel level, Vec3 pos, Vec3 vel, float size, float intensity, int life) {
        return Fx.glow(level, pos.x, pos.y, pos.z).velocity(vel.x, vel.y, vel.z).physics(0.86, 0.0)
                .size(size * 0.6f, size).life(life).intensity(intensity).fade(0.15f, 0.6f)
                .color(HEAT[0], HEAT[1], HEAT[2], EMBER_DEEP[0], EMBER_DEEP[1], EMBER_DEEP[2]).spawn();
    }

    /**
     * One frame of surface-burn presentation at a contact point.
     *
     * <p>These motes use the same integrator as the stream. The only extra is {@code flag=1},
     * which keeps them from being deflected off the wall they burn on.</p>
     */
    public static void surfaceBurn(ClientLevel level, Vec3 pos, Vec3 normal, float power, Bodies ctx) {
        RandomSource r = level.random;
        float lod = FxRecipes.lod(pos.x, pos.z);

        int n = Fx.count(level, 2.2f * power * lod);
        // Build a tangent frame so the tongues ring the seam rather than all leaning one way.
        Vec3 t1 = Math.abs(normal.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).cross(normal).normalize();
        Vec3 t2 = normal.cross(t1);

        for (int i = 0; i < n; i++) {
            // Tongues spawn on a disc up to 0.45 wide, 0.12 off the surface, pushed radially
            // outward.
            double a = r.nextDouble() * Math.PI * 2, rad = r.nextDouble() * 0.45;
            Vec3 p = pos.add(normal.scale(0.12)).add(t1.scale(Math.cos(a) * rad)).add(t2.scale(Math.sin(a) * rad));
            Vec3 v = normal.scale(0.03).add(t1.scale(Math.cos(a) * 0.05)).add(t2.scale(Math.sin(a) * 0.05))
                    .add(0, 0.03 + r.nextDouble() * 0.03, 0);
            float s = 0.10f + r.nextFloat() * 0.08f;
            FxParticle f = Fx.flame(level, p.x, p.y, p.z).velocity(v.x, v.y, v.z).physics(0.85, 0.0)
                    .size(s, s * 2.2f).life(9 + r.nextInt(6))
                    .color(1, 1, 1, COOL_TINT[0], COOL_TINT[1], COOL_TINT[2])
                    .slideCollide(0.08f);
            // A fixed reference speed of 0.08 sets how quickly flameMotion treats these motes as
            // slow and buoyant.
            f.speed = 0.08;
            f.angle = r.nextDouble() * Math.PI * 2;
            f.aux = r.nextDouble() * Math.PI * 2;
            f.omega = 0.5;
            f.flag = 1; // skips the wall deflection in flameMotion
            // The same integrator the stream uses, without the dying-mote smoke.
            f.motion(q -> flameMotion(level, q, ctx, false));
            f.spawn();
        }
        // The burning surface gives off a little smoke and the occasional spark.
        if (r.nextFloat() < 0.35f * power * lod) smoke(level, pos.add(normal.scale(0.30)).add(0, 0.2, 0), Vec3.ZERO, 1.1f);
        if (r.nextFloat() < 0.4f * power * lod) ember(level, pos.add(normal.scale(0.15)),
                normal.scale(0.08).add((r.nextDouble() - 0.5) * 0.12, 0.1 + r.nextDouble() * 0.1, (r.nextDouble() - 0.5) * 0.12));
    }

    /** A licked, wrapping burst — short-lived flame gouts, a hot core and a few embers. */
    public static void ignition(ClientLevel level, Vec3 pos, Vec3 dir, Vec3 inherit, float scale, Bodies ctx) {
        RandomSource r = level.random;
        // Flame gouts thrown along dir; the bodies deflect them and wrap them around.
        for (int i = 0; i < 7; i++) {
            Vec3 v = dir.scale(0.25 + r.nextDouble() * 0.35)
                    .add((r.nextDouble() - 0.5) * 0.22, (r.nextDouble() - 0.3) * 0.18, (r.nextDouble() - 0.5) * 0.22)
                    .add(inherit);
            // A random lead per gout staggers how far each is primed, so the seven do not move in
            // lockstep.
            FxParticle f = streamFlame(level, pos, v, r.nextFloat(), 0.8f * scale, ctx);
            f.expireSoon(8 + r.nextInt(5)); // launched — dies in bounded time
        }
        heat(level, pos.add(dir.scale(0.3)), dir.scale(0.10), 0.9f * scale, 0.5f, 6);
        for (int i = 0; i < 4; i++) {
            ember(level, pos, dir.scale(0.2 + r.nextDouble() * 0.2)
                    .add((r.nextDouble() - 0.5) * 0.2, 0.05 + r.nextDouble() * 0.12, (r.nextDouble() - 0.5) * 0.2));
        }
    }

    /** Fireball burst with a rising column, sparks, embers, smoke and a shock ring. */
    public static void explosion(ClientLevel level, Vec3 pos, Vec3 n, float power) {
        RandomSource r = level.random;
        float lod = FxRecipes.lod(pos.x, pos.z);
        // Out of LOD range nothing is drawn at all.
        if (lod <= 0) return;

        heat(level, pos, Vec3.ZERO, 2.6f * power, 0.9f, 5);
        heat(level, pos.add(n.scale(0.4)), Vec3.ZERO, 1.7f * power, 0.6f, 11);

        int count = Fx.count(level, 26f * power * lod);
        for (int i = 0; i < count; i++) {
            Vec3 d = unit(r);
            // Presentation is HEMISPHERIC: directions pointing into the surface are mirrored out of it.
            double dn = d.dot(n);
            // Reflection d - 2(d·n)n assumes n is unit length. Example: d = (0,-1,0) with n =
            // (0,1,0) becomes (0,1,0).
            if (dn < 0) d = d.subtract(n.scale(2 * dn));
            Vec3 v = d.scale((0.22 + r.nextDouble() * 0.30) * power).add(0, 0.04, 0);
            FxParticle f = streamFlame(level, pos.add(d.scale(0.15)), v, r.nextFloat(), 1.0f, null);
            // Overrides the size streamFlame picked, scaling the blast by power instead of the
            // random stream sizes.
            f.size(0.16f * power, (0.50f + r.nextFloat() * 0.25f) * power);
            f.expireSoon(12 + r.nextInt(8)); // the blast front is gone fast
            f.drag = 0.80; // detonation energy bleeds off quickly
        }
        // Rising column — the surviving fire lifts as it dissipates.
        int rise = Fx.count(level, 8f * power * lod);
        for (int i = 0; i < rise; i++) {
            Vec3 v = new Vec3((r.nextDouble() - 0.5) * 0.08, 0.12 + r.nextDouble() * 0.12, (r.nextDouble() - 0.5) * 0.08)
                    .scale(power);
            FxParticle f = streamFlame(level, pos.add(n.scale(0.3)), v, r.nextFloat(), 1.0f, null);
            f.size(0.22f * power, 0.7f * power);
            f.expireSoon(18 + r.nextInt(8));
        }

        // Sparks — the white-hot fragments that streak before they cool to red.
        int sparks = Fx.count(level, 18f * power * lod);
        for (int i = 0; i < sparks; i++) {
            Vec3 d = unit(r);
            if (d.dot(n) < 0) d = d.subtract(n.scale(2 * d.dot(n)));
            Vec3 v = d.scale(0.30 + r.nextDouble() * 0.35).add(0, 0.12, 0).scale(power);
            Fx.streak(level, pos.x, pos.y, pos.z).velocity(v.x, v.y, v.z).physics(0.95, 0.03)
                    .size(0.03f, 0.02f).stretch(2.5f, 1.0f).life(12 + r.nextInt(14))
                    .fade(0.0f, 0.4f)
                    .color(EMBER_HOT[0], EMBER_HOT[1], EMBER_HOT[2], EMBER_DEEP[0], EMBER_DEEP[1], EMBER_DEEP[2])
                    .slideCollide(0.04f).spawn();
        }
        // Ground embers.
        for (int i = 0; i < Fx.count(level, 8f * power * lod); i++) {
            ember(level, pos.add(n.scale(0.2)), unit(r).scale(0.12).add(0, 0.10 + r.nextDouble() * 0.10, 0));
        }
        // Smoke, delayed a few ticks so it billows after the flash.
        for (int i = 0; i < Fx.count(level, 8f * power * lod); i++) {
            // Adding n before normalizing biases smoke outward from the surface.
            Vec3 d = unit(r).add(n).normalize();
            smoke(level, pos.add(d.scale(0.4 * power)), d.scale(0.04).add(0, 0.02, 0), 1.5f * power)
                    .delay(3 + r.nextInt(6));
        }

        // Expanding shock ring, plus a ground impact on upward-facing surfaces.
        FxRecipes.shockRing(level, pos.x, pos.y, pos.z, n, 0.2f, 2.4f * power, 9, 0.55f, 0);
        // Only surfaces whose normal points mostly up, y above 0.5, get the ground impact.
        if (n.y > 0.5) {
            FxRecipes.groundImpact(level, pos.x, pos.y - 0.1, pos.z, 0.7f * power);
        }
    }

    /** A neutralized / misfired stream — steam plus a few embers, no impact. */
    public static void fizzle(ClientLevel level, Vec3 pos) {
        RandomSource r = level.random;
        for (int i = 0; i < 4; i++) {
            steam(level, pos.add((r.nextDouble() - 0.5) * 0.6, 0.2 + r.nextDouble() * 0.3, (r.nextDouble() - 0.5) * 0.6), 1.3f);
        }
        for (int i = 0; i < 5; i++) {
            ember(level, pos.add(0, 0.2, 0), unit(r).scale(0.1).add(0, 0.1, 0));
        }
    }

    /**
     * Uniform direction on the unit sphere: u is the uniform height, and s is the ring radius at
     * that height.
     */
    private static Vec3 unit(RandomSource r) {
        double u = r.nextDouble() * 2 - 1;
        double a = r.nextDouble() * Math.PI * 2;
        double s = Math.sqrt(1 - u * u);
        return new Vec3(s * Math.cos(a), u, s * Math.sin(a));
    }

    /** Chosen extinguish — a few puffs of smoke and one ember, nothing more. */
    public static void snuff(ClientLevel level, Vec3 pos, Vec3 dir) {
        RandomSource r = level.random;
        for (int i = 0; i < 3; i++) {
            // Puffs step 0.15, 0.27 and 0.39 along dir, growing from 0.55..0.75 in scale.
            smoke(level, pos.add(dir.scale(0.15 + i * 0.12)), dir.scale(0.03).add(0, 0.01, 0), 0.55f + r.nextFloat() * 0.2f);
        }
        ember(level, pos, dir.scale(0.08).add(0, 0.08, 0));
    }
}
