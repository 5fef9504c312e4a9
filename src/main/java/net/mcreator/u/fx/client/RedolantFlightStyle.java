/*
 * Plays the client-side sounds and particles for one flight style through the FlightStyle
 * callbacks: tick runs the continuous effects, and takeoff, land, boost, afterburn, dive, relaunch
 * and roll fire one-shot bursts. State is shared through a Data object stored on the Visual's
 * style slot, which holds two looping wind sounds: tick starts the airspeed wind loop,
 * afterburn(true) starts the boom loop, and afterburn(false) or stop marks them done. Sounds are
 * played before the Fx.ready() check, so they still play when particle effects are unavailable;
 * every particle spawn sits behind that check.
 */
package net.mcreator.u.fx.client;

import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.flight.client.FlightClient.Visual;
import net.mcreator.u.flight.client.FlightStyle;
import net.mcreator.u.flight.client.RedolantAnim;
import net.mcreator.u.fx.client.FxParticle.Blend;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client sounds and particles for the Redolant flight style: wind loops, ground and water wash,
 * wall dust, cloud vapor, and the afterburner shock rings.
 */
@OnlyIn(Dist.CLIENT)
public final class RedolantFlightStyle implements FlightStyle {

    /** Per-flight loop sounds kept on the visual. */
    private static final class Data {
        /**
         * Airspeed wind loop, created by wind() and recreated whenever the previous one has
         * stopped.
         */
        SearingLanceClient.LoopSound wind;
        /**
         * Constant afterburner loop, started by afterburn(true) and marked done by
         * afterburn(false) or stop.
         */
        SearingLanceClient.LoopSound boomWind;
    }

    /** Vapor colour, fading from the first triple to the second. */
    private static final float[] VAPOR = {0.93F, 0.95F, 0.97F};
    /**
     * VAPOR is also used as the wash colour over water and as the tint of vapor shock rings.
     */
    private static final float[] VAPOR_END = {0.78F, 0.8F, 0.84F};

    /**
     * Lazily attaches a Data to the visual; if the style slot holds any other object, it is
     * replaced with a fresh Data.
     */
    private static Data data(FlightClient.Visual v) {
        if (v.styleData() instanceof Data d) return d;
        Data d = new Data();
        v.styleData(d);
        return d;
    }

    /**
     * Middle of the player's bounding box, used as the origin for rings, vapor and wall direction.
     */
    private static Vec3 center(Player p) {
        return p.position().add(0, p.getBbHeight() * 0.5, 0);
    }

    private static void sound(ClientLevel level, Player p, SoundEvent s, float vol, float pitch) {
        // Plays one block above the feet on the players channel, with no distance delay (last
        // argument false).
        level.playLocalSound(p.getX(), p.getY() + 1.0, p.getZ(), s, SoundSource.PLAYERS, vol, pitch, false);
    }

    private static Vec3 travelDir(Player p, Visual v) {
        // A squared length above 1e-3 means a speed above about 0.032 per tick; below that the
        // look vector is used, so a near-zero motion is never normalized.
        return v.motion.lengthSqr() > 1.0e-3 ? v.motion.normalize() : p.getLookAngle();
    }

    private static void vapor(ClientLevel level, Vec3 at, Vec3 vel, float size, int life, float alpha) {
        // Puffs grow from size to 2.2 times size and shift from VAPOR to VAPOR_END over their
        // life.
        Fx.puff(level, at.x, at.y, at.z).blend(Blend.SOFT)
                .velocity(vel.x, vel.y, vel.z).physics(0.86, 0)
                .size(size, size * 2.2f).life(life).dissolveFrom(0.5f).intensity(alpha)
                .fade(0.05f, 0.6f).color(VAPOR[0], VAPOR[1], VAPOR[2], VAPOR_END[0], VAPOR_END[1], VAPOR_END[2])
                .minLight(5).spawn();
    }

    @Override
    public void tick(ClientLevel level, Player p, Visual v) {
        // Runs before the Fx.ready() check so the wind loop keeps playing even when particles are
        // off.
        wind(p, v);
        if (!Fx.ready()) return;

        var r = level.random;
        double speed = v.motion.length();

        // Ground wash while hovering.
        if (v.hover > .5f && v.age % 4 == 0) {
            Vec3 from = p.position().add(0, .1, 0);
            // Casts 3.5 blocks down from 0.1 above the feet and also stops on fluid, so hovering
            // over water produces splashes instead of dust.
            BlockHitResult hit = level.clip(new ClipContext(from, from.add(0, -3.5, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 at = hit.getLocation();
                // Strength falls linearly with height: ground 1 block below the start gives 1 -
                // 1/3.5 ≈ 0.71, and 3.5 blocks or more gives 0.
                float power = (float) Mth.clamp(1 - (from.y - at.y) / 3.5, 0, 1);
                boolean water = !level.getFluidState(hit.getBlockPos()).isEmpty();
                int n = Fx.count(level, 3 * power * FxRecipes.lod(at.x, at.z));
                // Over water the vapor colour stands in for dust; the colour array is only read in
                // the non-water branch.
                float[] dust = water ? VAPOR : FxRecipes.dustColor(level, hit.getBlockPos(), level.getBlockState(hit.getBlockPos()));
                for (int i = 0; i < n; i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double rad = .4 + r.nextDouble() * .5;
                    // The outward speed's random part is scaled by power, so the wash spreads
                    // faster close to the ground.
                    double sp = .03 + r.nextDouble() * .03 * power;
                    if (water) {
                        level.addParticle(ParticleTypes.SPLASH, at.x + Math.cos(a) * rad, at.y + .05,
                                at.z + Math.sin(a) * rad, Math.cos(a) * .05, .05, Math.sin(a) * .05);
                    } else {
                        float s = .12f + r.nextFloat() * .1f;
                        Fx.puff(level, at.x + Math.cos(a) * rad, at.y + .06, at.z + Math.sin(a) * rad)
                                .blend(Blend.SOFT).velocity(Math.cos(a) * sp, .004, Math.sin(a) * sp)
                                .physics(.9, 0).size(s, s * 1.8f).life(16 + r.nextInt(10))
                                .intensity(.35f * power).fade(.2f, .6f)
                                .color(dust[0], dust[1], dust[2]).minLight(5).spawn();
                    }
                }
            }
        }

        // Fast low flight: spray over fluids, dust over solid ground.
        if (v.fast > .5f && speed > .9 && v.age % 2 == 0) {
            Vec3 from = center(p);
            BlockHitResult hit = level.clip(new ClipContext(from, from.add(0, -5.5, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 at = hit.getLocation();
                // Height and speed factors multiply: 2 blocks of clearance at speed 1.2 gives (1 -
                // 2/5.5) × clamp(0.5) ≈ 0.64 × 0.5 ≈ 0.32.
                float power = (float) (Mth.clamp(1 - (from.y - at.y) / 5.5, 0, 1) * Mth.clamp(speed / 2.4, .3, 1));
                FluidState fluid = level.getFluidState(hit.getBlockPos());
                if (!fluid.isEmpty()) {
                    int n = Fx.count(level, 10 * power);
                    for (int i = 0; i < n; i++)
                        level.addParticle(ParticleTypes.SPLASH,
                                at.x + (r.nextDouble() - .5) * 1.2, at.y + .1, at.z + (r.nextDouble() - .5) * 1.2,
                                -v.motion.x * .2, .25, -v.motion.z * .2);
                    // Above 0.25 power a vapor puff is added over the spray; the 0.32 example
                    // qualifies.
                    if (power > .25f) {
                        vapor(level, at.add(0, .3, 0), new Vec3(-v.motion.x * .08, .03, -v.motion.z * .08),
                                .35f + power * .3f, 16 + r.nextInt(8), .4f * power);
                    }
                } else if (power > .08f) {
                    FxRecipes.dustKick(level, at.x, at.y, at.z, v.motion.x, v.motion.z, power);
                }
            }
        }

        // Wall contact dust; the contact point comes from the animation state.
        Vec3 wall = RedolantAnim.wallDust(v);
        if (wall != null) {
            float pw = RedolantAnim.wallDustPower(v);
            // Unit vector from the body centre toward the wall contact point.
            Vec3 into = wall.subtract(center(p)).normalize();
            // Samples the block 0.1 past the contact point so the dust colour comes from the wall
            // itself, not from the air cell in front of it.
            BlockPos bp = BlockPos.containing(wall.add(into.scale(.1)));
            float[] dust = FxRecipes.dustColor(level, bp, level.getBlockState(bp));
            int n = Fx.count(level, 3 * pw);
            for (int i = 0; i < n; i++) {
                // Puffs start 0.15 out from the wall and are jittered up to ±0.4 on each axis.
                Vec3 at = wall.subtract(into.scale(.15))
                        .add((r.nextDouble() - .5) * .8, (r.nextDouble() - .5) * .8, (r.nextDouble() - .5) * .8);
                // Drift is opposite the flight motion plus a small push away from the wall.
                Vec3 vel = v.motion.scale(-.12).subtract(into.scale(.04));
                float sz = .18f + r.nextFloat() * .14f;
                Fx.puff(level, at.x, at.y, at.z).blend(Blend.SOFT)
                        .velocity(vel.x, vel.y, vel.z).physics(.88, 0)
                        .size(sz, sz * 2.0f).life(14 + r.nextInt(8)).intensity(.45f * pw)
                        .fade(.1f, .6f).color(dust[0], dust[1], dust[2]).minLight(5).spawn();
            }
        }

        // Touching the water surface.
        Vec3 water = RedolantAnim.waterTouch(v);
        if (water != null) {
            // Requests six splashes per tick while the animation reports a water touch; Fx.count
            // decides the final number.
            int n = Fx.count(level, 6);
            for (int i = 0; i < n; i++)
                level.addParticle(ParticleTypes.SPLASH, water.x + (r.nextDouble() - .5) * .4, water.y + .05,
                        water.z + (r.nextDouble() - .5) * .4, -v.motion.x * .15, .18 + r.nextDouble() * .1, -v.motion.z * .15);
            // Vapor is added only on even ticks, halving its rate against the splashes.
            if (v.age % 2 == 0)
                vapor(level, water.add(0, .15, 0), v.motion.scale(-.05).add(0, .02, 0), .25f, 14 + r.nextInt(6), .3f);
        }

        // Vapor when flying fast near cloud height.
        float cloudY = level.effects().getCloudHeight();
        // Skipped when the cloud height is NaN; otherwise it needs fast mode, a speed above 1.5
        // and a height within 3.5 blocks of the cloud layer.
        if (!Float.isNaN(cloudY) && v.fast > .5f && speed > 1.5 && Math.abs(p.getY() - cloudY) < 3.5) {
            Vec3 c = center(p);
            // Two puffs per tick, each placed back along the last motion by a random fraction and
            // jittered ±0.4, so they trail the player.
            for (int i = 0; i < 2; i++)
                vapor(level, c.subtract(v.motion.scale(r.nextDouble()))
                                .add((r.nextDouble() - .5) * .8, (r.nextDouble() - .5) * .8, (r.nextDouble() - .5) * .8),
                        v.motion.scale(-.04), .3f + r.nextFloat() * .2f, 20 + r.nextInt(10), .35f);
        }

        // Afterburner: wingtip vapor streaks, speed lines and a periodic shock ring.
        if (v.burn && v.fast > .5f) {
            Vec3 dir = travelDir(p, v);
            Vec3 c = center(p);
            Vec3 side = FxRecipes.rightOf(dir);
            // s takes -1 and 1: one streak per wingtip, 0.35 to each side and 0.3 ahead of centre,
            // each spawned with 80% chance.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 sh = c.add(side.scale(.35 * s)).add(dir.scale(.3));
                if (r.nextFloat() < .8f)
                    vapor(level, sh.subtract(v.motion.scale(r.nextDouble())), dir.scale(-.15),
                            .07f + r.nextFloat() * .05f, 8 + r.nextInt(5), .35f);
            }
            FxRecipes.speedLines(level, p, 2f, FxRecipes.AIR);
            // Every 12 ticks a ring spawns 1.4 blocks behind centre, facing the travel direction.
            if (v.age % 12 == 0)
                FxRecipes.shockRing(level, c.x - dir.x * 1.4, c.y - dir.y * 1.4, c.z - dir.z * 1.4, dir,
                        .6f, 1.5f, 6, .22f, 0, VAPOR);
        }
    }

    /** Keeps the airspeed-driven wind loop playing. */
    private void wind(Player p, Visual v) {
        Data d = data(v);
        // Returns early while a loop is still running, so only one wind loop exists per visual.
        if (d.wind != null && !d.wind.isStopped()) return;
        // The position supplier returns null once the player is dead or no longer flying.
        d.wind = new SearingLanceClient.LoopSound(SoundEvents.ELYTRA_FLYING,
                () -> p.isAlive() && v.flying ? p.position().add(0, 1, 0) : null,
                () -> {
                    // Volume rises with the square of airspeed relative to sprint speed: half
                    // sprint speed gives 0.02 + 0.6 × 0.25 = 0.17, and full speed or more caps at
                    // 0.62.
                    float s = (float) Mth.clamp(v.motion.length() / FlightClient.sprintSpeed("redolant"), 0, 1);
                    return 0.02f + 0.6f * s * s;
                },
                () -> 0.5f + 0.35f * (float) Mth.clamp(v.motion.length() / FlightClient.sprintSpeed("redolant"), 0, 1));
        Minecraft.getInstance().getSoundManager().play(d.wind);
    }

    @Override
    public void takeoff(ClientLevel level, Player p, Visual v) {
        // Variant 0 is the quiet takeoff; every other variant gets the full burst.
        boolean calm = v.takeoffVariant == 0;

        if (calm) {
            sound(level, p, SoundEvents.BREEZE_WHIRL, .25f, 1.5f);
            if (Fx.ready()) FxRecipes.groundImpact(level, p.getX(), p.getY(), p.getZ(), .12f);
            return;
        }

        sound(level, p, SoundEvents.WIND_CHARGE_BURST.value(), .8f, .7f);
        sound(level, p, SoundEvents.BREEZE_JUMP, .7f, .75f);
        if (!Fx.ready()) return;
        Vec3 up = new Vec3(0, 1, 0);
        FxRecipes.groundImpact(level, p.getX(), p.getY(), p.getZ(), 1f);
        // A wide ground-level ring followed by a smaller vapor-tinted ring at chest height.
        FxRecipes.shockRing(level, p.getX(), p.getY() + .05, p.getZ(), up, .3f, 2.6f, 9, .45f, 0);
        FxRecipes.shockRing(level, p.getX(), p.getY() + .9, p.getZ(), up, .4f, 1.6f, 7, .3f, 1, VAPOR);
    }

    @Override
    public void land(ClientLevel level, Player p, Visual v, boolean hard) {
        // A soft landing gets a quiet sound and a small impact; the hard path layers two impacts
        // and two rings.
        if (!hard) {
            sound(level, p, SoundEvents.BREEZE_LAND, .35f, 1.2f);
            if (Fx.ready()) FxRecipes.groundImpact(level, p.getX(), p.getY(), p.getZ(), .2f);
            return;
        }

        sound(level, p, SoundEvents.WIND_CHARGE_BURST.value(), 1f, .5f);
        if (!Fx.ready()) return;
        Vec3 feet = p.position().add(0, .02, 0);
        Vec3 up = new Vec3(0, 1, 0);

        FxRecipes.groundImpact(level, feet.x, feet.y, feet.z, 2.4f);
        FxRecipes.groundImpact(level, feet.x, feet.y, feet.z, 1.6f);
        FxRecipes.shockRing(level, feet.x, feet.y + .05, feet.z, up, .3f, 3.8f, 10, .6f, 0);
        FxRecipes.shockRing(level, feet.x, feet.y + .05, feet.z, up, .3f, 5.6f, 14, .4f, 2);
        // Eight dust kicks at 45° steps on a 1.2-block circle, each given a direction pointing
        // back toward the feet.
        for (int i = 0; i < 8; i++) {
            double a = i / 8.0 * Math.PI * 2;
            FxRecipes.dustKick(level, feet.x + Math.cos(a) * 1.2, feet.y, feet.z + Math.sin(a) * 1.2,
                    -Math.cos(a), -Math.sin(a), .9f);
        }
    }

    @Override
    public void boost(ClientLevel level, Player p, Visual v) {
        sound(level, p, SoundEvents.BREEZE_JUMP, .75f, .9f);
        sound(level, p, SoundEvents.WIND_CHARGE_BURST.value(), .45f, 1.1f);
        if (!Fx.ready()) return;

        // While sprinting the ring follows the look direction; otherwise it follows travel.
        Vec3 dir = v.sprint ? p.getLookAngle() : travelDir(p, v);
        // The ring is centred 0.4 blocks behind the body, against the chosen direction.
        Vec3 c = center(p).subtract(dir.scale(.4));
        FxRecipes.shockRing(level, c.x, c.y, c.z, dir, .3f, 2.2f, 8, .5f, 0);

        Vec3 u = FxRecipes.rightOf(dir);
        // u and w span the plane perpendicular to dir, so the 12 puffs form an even ring at 30°
        // steps.
        Vec3 w = dir.cross(u).normalize();
        RandomSource r = level.random;
        for (int i = 0; i < 12; i++) {
            double a = i / 12.0 * Math.PI * 2;
            Vec3 out = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
            vapor(level, c.add(out.scale(.5)),
                    out.scale(.12 + r.nextDouble() * .06).subtract(dir.scale(.05)),
                    .12f + r.nextFloat() * .06f, 9 + r.nextInt(5), .4f);
        }
    }

    @Override
    public void afterburn(ClientLevel level, Player p, Visual v, boolean on) {
        Data d = data(v);

        if (!on) {
            // Only the boom loop is ended here; the airspeed wind loop keeps running.
            if (d.boomWind != null) d.boomWind.done = true;
            sound(level, p, SoundEvents.BREEZE_WHIRL, .35f, .6f);
            return;
        }

        // Sonic boom.
        sound(level, p, SoundEvents.WIND_CHARGE_BURST.value(), 1.5f, .45f);
        sound(level, p, SoundEvents.TRIDENT_THUNDER.value(), .45f, 1.9f);
        sound(level, p, SoundEvents.GENERIC_EXPLODE.value(), .4f, 1.8f);

        // A new boom loop starts only if none is playing, so repeated afterburn(true) calls do not
        // stack loops.
        if (d.boomWind == null || d.boomWind.isStopped()) {
            d.boomWind = new SearingLanceClient.LoopSound(SoundEvents.ELYTRA_FLYING,
                    () -> p.isAlive() && v.flying && v.burn ? p.position().add(0, 1, 0) : null, () -> 0.5f, () -> 0.95f);
            Minecraft.getInstance().getSoundManager().play(d.boomWind);
        }
        if (!Fx.ready()) return;

        // Shock rings along the look direction.
        Vec3 dir = p.getLookAngle();
        Vec3 c = center(p);
        FxRecipes.shockRing(level, c.x, c.y, c.z, dir, .5f, 5.0f, 9, .6f, 0, VAPOR);
        // The second, larger ring sits one block behind the first along the look direction.
        FxRecipes.shockRing(level, c.x - dir.x, c.y - dir.y, c.z - dir.z, dir, 1.0f, 7.5f, 13, .35f, 2);

        // Vapor cone behind the player.
        Vec3 u = FxRecipes.rightOf(dir);
        Vec3 w = dir.cross(u).normalize();
        RandomSource r = level.random;
        int n = Fx.count(level, 36);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double back = r.nextDouble() * 2.2;
            // The cone widens with distance: back 0 gives radius 0.45, and back 2.2 gives about
            // 1.66.
            double rad = .45 + back * .55;
            Vec3 out = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
            // Subtracting back - 0.4 places puffs from 0.4 ahead of centre to 1.8 behind it.
            Vec3 at = c.subtract(dir.scale(back - .4)).add(out.scale(rad));
            vapor(level, at, out.scale(.05).add(v.motion.scale(.35)),
                    .16f + r.nextFloat() * .12f, 10 + r.nextInt(8), .55f);
        }
    }

    @Override
    public void dive(ClientLevel level, Player p, Visual v) {
        sound(level, p, SoundEvents.PHANTOM_FLAP, .5f, .7f);
    }

    @Override
    public void relaunch(ClientLevel level, Player p, Visual v) {
        // Relaunch reuses the boost burst unchanged.
        boost(level, p, v);
    }

    @Override
    public void roll(ClientLevel level, Player p, Visual v) {
        // A small roll gets a higher pitch and half the speed-line amount of a full roll.
        sound(level, p, SoundEvents.PLAYER_ATTACK_SWEEP, .45f, v.rollSmall ? 1.1f : .65f);
        if (!Fx.ready()) return;
        FxRecipes.speedLines(level, p, v.rollSmall ? 3f : 6f, FxRecipes.AIR);
    }

    @Override
    public void stop(Visual v) {
        // data(v) creates an empty Data if none exists, so both loops are null-checked before
        // being marked done.
        Data d = data(v);
        if (d.wind != null) d.wind.done = true;
        if (d.boomWind != null) d.boomWind.done = true;
    }
}
