/*
 * Drives the client-side fire visuals and sounds for one flight style, called through the
 * FlightStyle hooks with a per-player Visual. Each tick emits jet flames from the hands and feet,
 * split by how much each limb is in use, a ground scorch while hovering, and the looping roar.
 * During a fast afterburn it also emits foot jets and a smoke trail filled in from the previous
 * tick's point. Per-visual state lives in a Data object lazily attached to the Visual and reached
 * only through data(). One-shot events play their sound first and spawn particles only once
 * Fx.ready() is true; stop marks both loops done and clears the trail.
 */
package net.mcreator.u.fx.client;

import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.flight.client.FlightStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Anastasia's flight fire.
 *
 * <ul>
 *   <li><b>Jet flames</b> from both hands, and from the feet as limb use rises; the streams
 *       follow the limb model when available.</li>
 *   <li><b>Hover</b> — a ground scorch below the player.</li>
 *   <li><b>Afterburn</b> — flame jets from both feet and a slow-fading smoke trail.</li>
 *   <li><b>Fire roar</b> while flying: the vanilla flying-elytra sound, looped, volume and
 *       pitch following speed.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class AnastasiaFlightStyle implements FlightStyle {

    /** Trail smoke lifetime in ticks (base plus random spread). */
    private static final int TRAIL_LIFE = 220;
    /**
     * Exclusive bound for the random extra life, so trail puffs live 220 to 279 ticks.
     */
    private static final int TRAIL_LIFE_SPREAD = 60;
    /**
     * Largest spacing in blocks between trail puffs; a 2.0 block gap since the last tick gives
     * ceil(2.0 / 0.45) = 5 puffs.
     */
    private static final double TRAIL_STEP = 0.45;

    /**
     * Per-visual state stored in the Visual's styleData slot; every field starts null or zero
     * until first used.
     */
    private static final class Data {
        /**
         * Elytra-sound loop created by roar; replaced only after it reports stopped.
         */
        SearingLanceClient.LoopSound roar;
        /**
         * Fire-ambient loop that runs while the afterburn is on; marked done when it turns off or
         * on stop.
         */
        SearingLanceClient.LoopSound burnRoar;

        /** Per-visual seed. */
        int seed;

        /** Previous trail sample (for sub-step fill). */
        Vec3 trail;
    }

    /**
     * Returns the Data already attached to the visual, or creates and attaches a new one, so tick,
     * roar, afterburn and stop all share one object per visual; any styleData of another type is
     * replaced.
     */
    private static Data data(FlightClient.Visual v) {
        if (v.styleData() instanceof Data d) return d;
        Data fresh = new Data();
        // Seed is taken from the visual's identity hash, so each visual gets its own value.
        fresh.seed = v.hashCode();
        v.styleData(fresh);
        return fresh;
    }

    @Override
    public void tick(ClientLevel level, Player p, FlightClient.Visual v) {
        // Returning here also skips the roar and the trail reset, so no loop sound is started for
        // this tick until Fx is ready.
        if (!Fx.ready()) return;
        RandomSource r = level.random;
        // Level-of-detail factor that scales every particle count and ember chance below.
        float lod = FxRecipes.lod(p.getX(), p.getZ());
        boolean off = v.flamesOff();
        // Swirl applies only while an emote is running (age not negative) and its variant is 0.
        boolean swirl = v.emoteAge >= 0 && v.emoteVariant == 0;

        /// Jet flames from the hands; foot thrust takes over as limb use rises.
        for (int side = 0; side < 2 && !off; side++) {
            // Side 0 is the right limb, side 1 the left. Above 0.03 use the foot jet starts; above
            // 0.97 the hand jet is skipped entirely. In between, the hand amount is scaled by (1 -
            // use) and the foot by use; for example use 0.4 at fast 0 and lod 1 gives 7 × 0.6 =
            // 4.2 for the hand and 7 × 0.4 = 2.8 for the foot.
            float use = side == 0 ? v.useR : v.useL;
            if (use > 0.03f) footThrust(level, p, v, side == 1, use, r, lod);
            if (use > 0.97f) continue;
            /// Thruster exit: the arm model's fist if available,
            /// else derived from the body pose.
            Vec3[] h = hand(p, v, side == 1);
            Vec3 fist = h[0];
            // At fast 0 the arm axis is weighted 0.35 and a 0.65 downward push is added, so the
            // jet points mostly down; at fast 1 the downward term is zero and the jet follows the
            // arm axis alone.
            Vec3 dir = h[1].scale(0.35 + 0.65 * v.fast)
                    .add(0, -(1 - v.fast) * 0.65, 0).normalize();
            // The amount passed to Fx.count is fractional and grows with speed, from 7 at fast 0
            // to 12 at fast 1 before lod and use scaling.
            int n = Fx.count(level, (7 + 5 * v.fast) * lod * (1 - use));
            Vec3 carry = v.motion;
            /// The exit point is held one motion-step BEHIND the hand and the
            /// spawn velocity carries the motion, so the stream moves with the
            /// player and its start stays at the hand.
            Vec3 origin = fist.subtract(carry);
            for (int i = 0; i < n; i++) {
                // About 30% of flames are "big": slower (0.22 to 0.34), with tighter spread,
                // larger scale and a longer life than the small ones.
                boolean big = r.nextFloat() < 0.3f;
                double speed = big ? 0.22 + r.nextDouble() * 0.12 : 0.28 + r.nextDouble() * 0.22;
                double spread = big ? 0.05 : 0.09;
                Vec3 vel = dir.scale(speed).add(
                        (r.nextDouble() - 0.5) * spread, (r.nextDouble() - 0.5) * spread,
                        (r.nextDouble() - 0.5) * spread).add(carry);
                if (swirl) {
                    Vec3 rad = fist.subtract(p.position()).multiply(1, 0, 1);
                    // The length guard avoids normalizing a zero vector when the fist sits
                    // directly above or below the player's position.
                    if (rad.lengthSqr() > 1.0E-4) {
                        // Adds 0.28 of tangential speed around the vertical axis through the
                        // player, turning one way or the other by the sign of emoteDir, plus 0.10
                        // outward along the radius.
                        vel = vel.add(new Vec3(-rad.z, 0, rad.x).normalize().scale(0.28 * v.emoteDir))
                                .add(rad.normalize().scale(0.10));
                    }
                }
                float scale = big ? 1.0f + r.nextFloat() * 0.45f : 0.45f + r.nextFloat() * 0.3f;
                FxParticle f = FireFx.streamFlame(level,
                        origin.add(carry.scale(r.nextDouble())), vel, 0, scale, null);
                // Extra drag is applied only at high speed.
                if (v.fast > 0.5f) f.drag = 0.93;
                f.size((big ? 0.16f : 0.11f) * scale, (big ? 0.50f : 0.36f) * scale);
                // Lifetimes are 14 to 19 ticks for big flames and 10 to 15 for small ones.
                f.expireSoon((big ? 14 : 10) + r.nextInt(6));
            }
            /// Occasional ember at the fist.
            if (r.nextFloat() < 0.12f * lod) FireFx.ember(level, fist,
                    dir.scale(0.15).add((r.nextDouble() - 0.5) * 0.1, 0.05, (r.nextDouble() - 0.5) * 0.1));
        }

        /// Hover heat: a scorch on the ground below.
        if (v.hover > 0.4f && v.age % 3 == 0) {
            Vec3 from = p.position().add(0, 0.2, 0);
            BlockHitResult hit = level.clip(new ClipContext(from,
                    from.add(0, -3.2, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
            if (hit.getType() == HitResult.Type.BLOCK) {
                // The ray starts 0.2 above the feet and reaches 3.2 down, so dist ranges from 0 to
                // 3.2.
                double dist = from.y - hit.getLocation().y;
                // Power falls linearly with height. Standing on flat ground, dist 0.2 gives (1 -
                // 0.0625) × 0.7 ≈ 0.66; a power of 0.05 is reached near dist 2.97, and anything
                // farther is skipped below.
                float power = (float) Mth.clamp(1.0 - dist / 3.2, 0.0, 1.0) * 0.7f;
                if (power > 0.05f)
                    FireFx.surfaceBurn(level, hit.getLocation(), new Vec3(0, 1, 0), power, null);
            }
        }

        /// Fire roar while flying.
        roar(p, v);

        /// Afterburn flames and smoke trail while burning fast; otherwise the trail resets.
        Data d = data(v);
        // When the afterburn is off or slow, the stored trail point is cleared so the next burn
        // does not draw a bridge from a stale point.
        if (v.burn && v.fast > 0.5f) afterburnTick(level, p, v, d, r, lod);
        else d.trail = null;
    }

    /// Jet flame from a foot, scaled by limb use. The exit follows the leg
    /// model when available, else a point beside the body.
    private static void footThrust(ClientLevel level, Player p, FlightClient.Visual v,
            boolean left, float use, RandomSource r, float lod) {
        Vec3 foot;
        Vec3 along;
        // Uses the leg model pair when present, index 0 as the base and index 1 as the foot end; a
        // near-zero leg length falls back to straight down.
        Vec3[] leg = FlameFormClient.legWorld(p, left);
        if (leg != null) {
            foot = leg[1];
            Vec3 dd = leg[1].subtract(leg[0]);
            along = dd.lengthSqr() > 1.0E-6 ? dd.normalize() : new Vec3(0, -1, 0);
        } else {
            // Without a leg model, the foot is placed at ground level, 0.12 blocks to either side
            // along the body yaw; the left side uses the negated offset.
            double yaw = Math.toRadians(p.yBodyRot);
            Vec3 rightH = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            foot = p.position().add(rightH.scale(left ? -0.12 : 0.12));
            along = new Vec3(0, -1, 0);
        }
        Vec3 dir = along.scale(0.35 + 0.65 * v.fast)
                .add(0, -(1 - v.fast) * 0.65, 0).normalize();
        Vec3 carry = v.motion;
        Vec3 origin = foot.subtract(carry); // as with the hands: one motion-step back
        // Same hand-jet formula, but scaled by use instead of (1 - use), so the foot jet grows as
        // the hand jet shrinks.
        int n = Fx.count(level, (7 + 5 * v.fast) * lod * use);
        for (int i = 0; i < n; i++) {
            boolean big = r.nextFloat() < 0.3f;
            double speed = big ? 0.22 + r.nextDouble() * 0.12 : 0.28 + r.nextDouble() * 0.22;
            double spread = big ? 0.05 : 0.09;
            Vec3 vel = dir.scale(speed).add(
                    (r.nextDouble() - 0.5) * spread, (r.nextDouble() - 0.5) * spread,
                    (r.nextDouble() - 0.5) * spread).add(carry);
            float scale = big ? 1.0f + r.nextFloat() * 0.45f : 0.45f + r.nextFloat() * 0.3f;
            FxParticle f = FireFx.streamFlame(level,
                    origin.add(carry.scale(r.nextDouble())), vel, 0, scale, null);
            if (v.fast > 0.5f) f.drag = 0.93;
            f.size((big ? 0.16f : 0.11f) * scale, (big ? 0.50f : 0.36f) * scale);
            f.expireSoon((big ? 14 : 10) + r.nextInt(6));
        }
        // The ember chance is also scaled by use, so an idle foot rarely sparks.
        if (r.nextFloat() < 0.12f * lod * use)
            FireFx.ember(level, foot, dir.scale(0.15)
                    .add((r.nextDouble() - 0.5) * 0.1, 0.05, (r.nextDouble() - 0.5) * 0.1));
    }

    /**
     * Emits flame jets from both feet and then the smoke trail, updating d.trail for the next
     * tick.
     */
    private static void afterburnTick(ClientLevel level, Player p, FlightClient.Visual v,
            Data d, RandomSource r, float lod) {
        /// Flame jets from both feet.
        Vec3 carry = v.motion;
        Vec3 mid = null;
        for (int side = 0; side < 2; side++) {
            Vec3 foot;
            Vec3 dir;
            Vec3[] leg = FlameFormClient.legWorld(p, side == 1);
            if (leg != null) {
                foot = leg[1];
                Vec3 dd = leg[1].subtract(leg[0]);
                // A degenerate leg direction falls back to pointing opposite the look direction,
                // not down as in footThrust.
                dir = dd.lengthSqr() > 1.0E-6 ? dd.normalize() : p.getLookAngle().scale(-1);
            } else {
                // This fallback uses head yaw (getYRot), while footThrust uses body yaw.
                double yaw = Math.toRadians(p.getYRot());
                Vec3 rightH = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
                dir = p.getLookAngle().scale(-1); // jets point aft
                // The fallback foot sits at mid-body height, 0.95 blocks aft, 0.12 to either side.
                foot = p.position().add(0, p.getBbHeight() * 0.5, 0)
                        .add(dir.scale(0.95)).add(rightH.scale(side == 0 ? 0.12 : -0.12));
            }
            // After side 0, mid is that foot; lerping halfway to the side 1 foot leaves the exact
            // midpoint between the two.
            mid = mid == null ? foot : mid.lerp(foot, 0.5);
            Vec3 origin = foot.subtract(carry);
            // Six flames per foot per tick before lod, with no speed scaling, and drag is always
            // applied.
            int n = Fx.count(level, 6 * lod);
            for (int i = 0; i < n; i++) {
                boolean big = r.nextFloat() < 0.35f;
                Vec3 vel = dir.scale(0.3 + r.nextDouble() * 0.25).add(
                        (r.nextDouble() - 0.5) * 0.08, (r.nextDouble() - 0.5) * 0.08,
                        (r.nextDouble() - 0.5) * 0.08).add(carry);
                float scale = big ? 1.0f + r.nextFloat() * 0.5f : 0.5f + r.nextFloat() * 0.3f;
                FxParticle f = FireFx.streamFlame(level,
                        origin.add(carry.scale(r.nextDouble())), vel, 0, scale, null);
                f.size((big ? 0.16f : 0.11f) * scale, (big ? 0.55f : 0.38f) * scale);
                f.drag = 0.93;
                f.expireSoon((big ? 14 : 10) + r.nextInt(6));
            }
        }
        /// Smoke trail from the midpoint between the feet, filled in sub-steps.
        Vec3 at = mid;
        // On the first tick of a burn (trail null), from equals at, so len is 0 and a single puff
        // is placed.
        Vec3 from = d.trail == null ? at : d.trail;
        double len = at.distanceTo(from);
        // A jump of more than 12 blocks, such as a teleport, restarts the trail at the current
        // point instead of drawing a long line.
        if (len > 12) {
            from = at;
            len = 0;
        }
        // At least one step; i starts at 1 so the previous tick's point, already puffed, is not
        // repeated and the last puff lands exactly at the current point.
        int steps = Math.max(1, (int) Math.ceil(len / TRAIL_STEP));
        for (int i = 1; i <= steps; i++)
            trailPuff(level, from.lerp(at, (double) i / steps), r);
        // Stores the current midpoint as the start for the next tick's fill.
        d.trail = at;
    }

    private static void trailPuff(ClientLevel level, Vec3 pos, RandomSource r) {
        // Puff width is 0.22 to 0.32, and k dims or brightens the colour between 0.8 and 1.05.
        float s = 0.22f + r.nextFloat() * 0.1f;
        float k = 0.8f + r.nextFloat() * 0.25f;
        double x = pos.x + (r.nextDouble() - 0.5) * 0.12;
        double y = pos.y + (r.nextDouble() - 0.5) * 0.12;
        double z = pos.z + (r.nextDouble() - 0.5) * 0.12;
        double vx = (r.nextDouble() - 0.5) * 0.006;
        double vy = 0.002 + r.nextDouble() * 0.003; // slow, steady rise
        double vz = (r.nextDouble() - 0.5) * 0.006;
        // 220 to 279 ticks; both layers share this value so they vanish together.
        int life = TRAIL_LIFE + r.nextInt(TRAIL_LIFE_SPREAD);
        /// Two vertically stretched layers: a soft translucent puff and a
        /// slightly smaller cutout core.
        Fx.puff(level, x, y, z).blend(FxParticle.Blend.SOFT)
                .velocity(vx, vy, vz).physics(0.97, -0.00015)
                .size(s, s * 5.0f).life(life).dissolveFrom(0.7f)
                .intensity(0.85f).fade(0.03f, 0.3f)
                .color(0.07f * k, 0.062f * k, 0.058f * k, 0.16f, 0.15f, 0.145f)
                .minLight(5).fluidView(2).spawn();
        // The core uses the same position, velocity, physics and life as the soft layer, so the
        // two stay aligned as they drift.
        Fx.puff(level, x, y, z).blend(FxParticle.Blend.CUTOUT)
                .velocity(vx, vy, vz).physics(0.97, -0.00015)
                .size(s * 0.9f, s * 4.4f).life(life).dissolveFrom(0.55f)
                .fade(0, 0).color(0.07f * k, 0.062f * k, 0.058f * k, 0.16f, 0.15f, 0.145f)
                .minLight(5).fluidView(1).spawn();
    }

    @Override
    public void afterburn(ClientLevel level, Player p, FlightClient.Visual v, boolean on) {
        Data d = data(v);
        // Turning off clears the trail, marks the fire loop done and plays a hiss; no particles
        // are spawned.
        if (!on) {
            d.trail = null;
            if (d.burnRoar != null) d.burnRoar.done = true;
            level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.35f, 1.4f, false);
            return;
        }
        /// Ignition sounds.
        level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1f, 0.55f, false);
        level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.35f, 1.6f, false);
        /// Continuous fire loop at the player while the afterburn lasts.
        if (d.burnRoar == null || d.burnRoar.isStopped()) {
            // The position supplier yields null once the player is dead, no longer flying or no
            // longer burning; volume and pitch stay fixed at 0.9 and 0.7.
            d.burnRoar = new SearingLanceClient.LoopSound(SoundEvents.FIRE_AMBIENT,
                    () -> p.isAlive() && v.flying && v.burn ? p.position().add(0, 1, 0) : null,
                    () -> 0.9f, () -> 0.7f);
            Minecraft.getInstance().getSoundManager().play(d.burnRoar);
        }
        // The sounds above play even when Fx is not ready; only the visual burst is skipped.
        if (!Fx.ready()) return;
        Vec3 back = p.getLookAngle().scale(-1);
        // Burst centre is mid-body height, 0.9 blocks aft along the look direction.
        Vec3 c = p.position().add(0, p.getBbHeight() * 0.5, 0).add(back.scale(0.9));
        FireFx.explosion(level, c, back, 0.7f);
        FxRecipes.shockRing(level, c.x, c.y, c.z, back, 0.3f, 3f, 9, 0.55f, 0);
        RandomSource r = level.random;
        // Twelve puffs are scattered up to 1.5 blocks further aft, each jittered by up to ±0.6 on
        // every axis.
        for (int i = 0; i < 12; i++) {
            trailPuff(level, c.add(back.scale(r.nextDouble() * 1.5))
                    .add((r.nextDouble() - 0.5) * 1.2,
                            (r.nextDouble() - 0.5) * 1.2,
                            (r.nextDouble() - 0.5) * 1.2), r);
        }
    }

    /// Vanilla's flying-elytra sound, looped while airborne and not diving,
    /// its volume and pitch following the motion.
    private void roar(Player p, FlightClient.Visual v) {
        Data d = data(v);
        // At most one live roar loop exists per visual, since tick calls this every frame.
        if (d.roar != null && !d.roar.isStopped()) return; // still playing
        // The position supplier yields null while diving, after death or once not flying.
        d.roar = new SearingLanceClient.LoopSound(SoundEvents.ELYTRA_FLYING,
                () -> p.isAlive() && v.flying && !v.dive ? p.position().add(0, 1, 0) : null,
                () -> {
                    // Volume rises from 0.10 to 0.60 as motion length goes from 0 to 3; a speed of
                    // 1.5 gives s 0.5 and volume 0.35.
                    float s = (float) Mth.clamp(v.motion.length() / 3.0, 0.0, 1.0);
                    return 0.10f + 0.50f * s;
                },
                () -> {
                    // Pitch rises from 0.45 to 0.75 on the same scale; a speed of 1.5 gives 0.60,
                    // and any speed of 3 or more saturates.
                    float s = (float) Mth.clamp(v.motion.length() / 3.0, 0.0, 1.0);
                    return 0.45f + 0.30f * s;
                });
        Minecraft.getInstance().getSoundManager().play(d.roar);
    }

    @Override
    public void takeoff(ClientLevel level, Player p, FlightClient.Visual v) {
        level.playLocalSound(p.getX(), p.getY() + 0.5, p.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8f, 0.75f, false);
        if (!Fx.ready()) return;
        // Lights an ignition burst at each fist, pointing down with no inherited velocity.
        for (int side = 0; side < 2; side++)
            FireFx.ignition(level, hand(p, v, side == 1)[0], new Vec3(0, -1, 0), Vec3.ZERO, 0.8f, null);
        /// Scorch and shock ring on the ground below.
        Vec3 from = p.position().add(0, 0.2, 0);
        // Ground is searched only 2.5 blocks below, closer than the 3.2 used for hover.
        BlockHitResult hit = level.clip(new ClipContext(from,
                from.add(0, -2.5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        if (hit.getType() == HitResult.Type.BLOCK) {
            // Three full-power scorches are stacked on the same point.
            for (int i = 0; i < 3; i++)
                FireFx.surfaceBurn(level, hit.getLocation(), new Vec3(0, 1, 0), 1f, null);
            FxRecipes.shockRing(level, hit.getLocation().x, hit.getLocation().y + 0.05,
                    hit.getLocation().z, new Vec3(0, 1, 0), 0.2f, 1.6f, 8, 0.4f, 0);
        }
    }

    @Override
    public void land(ClientLevel level, Player p, FlightClient.Visual v, boolean hard) {
        level.playLocalSound(p.getX(), p.getY(), p.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.35f, 1.3f, false);
        if (!Fx.ready()) return;
        Vec3 feet = p.position().add(0, 0.02, 0);
        // Only a hard landing adds the impacts, rings and scattered scorches; every landing gets
        // the two scorches and smoke below.
        if (hard) {
            Vec3 up = new Vec3(0, 1, 0);
            /// Hard touchdown: ground impacts, shock rings and a ring of
            /// scorches with some smoke.
            FxRecipes.groundImpact(level, feet.x, feet.y, feet.z, 2.2f);
            FxRecipes.groundImpact(level, feet.x, feet.y, feet.z, 1.6f);
            FxRecipes.shockRing(level, feet.x, feet.y + 0.05, feet.z, up, 0.3f, 3.6f, 10, 0.6f, 0);
            FxRecipes.shockRing(level, feet.x, feet.y + 0.05, feet.z, up, 0.3f, 5.2f, 13, 0.4f, 2);
            for (int i = 0; i < 4; i++)
                FireFx.surfaceBurn(level, feet, up, 1f, null);
            RandomSource r = level.random;
            for (int i = 0; i < 10; i++) {
                // Ten scorches are spread evenly at 36° steps, each jittered by up to 0.4 rad, at
                // a radius of 1.2 to 2.1 blocks; every second one (five in all) also puffs smoke
                // drifting outward.
                double a = i / 10.0 * Math.PI * 2 + r.nextDouble() * 0.4;
                double rad = 1.2 + r.nextDouble() * 0.9;
                Vec3 at = feet.add(Math.cos(a) * rad, 0, Math.sin(a) * rad);
                FireFx.surfaceBurn(level, at, up, 0.9f, null);
                if (i % 2 == 0) FireFx.smoke(level, at.add(0, 0.25, 0),
                        new Vec3(Math.cos(a) * 0.06, 0.03, Math.sin(a) * 0.06), 1.3f);
            }
            level.playLocalSound(p.getX(), p.getY(), p.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1, 0.6f, false);
        }
        for (int i = 0; i < 2; i++)
            FireFx.surfaceBurn(level, feet, new Vec3(0, 1, 0), 0.8f, null);
        FireFx.smoke(level, feet.add(0, 0.2, 0), new Vec3(0, 0.02, 0), 0.8f);
    }

    @Override
    public void boost(ClientLevel level, Player p, FlightClient.Visual v) {
        level.playLocalSound(p.getX(), p.getY() + 0.5, p.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6f, 0.95f, false);
        if (!Fx.ready()) return;
        for (int side = 0; side < 2; side++)
            FireFx.ignition(level, hand(p, v, side == 1)[0], new Vec3(0, -1, 0), v.motion.scale(0.3), 0.7f, null);
        /// Scorch the ground below.
        Vec3 from = p.position().add(0, 0.2, 0);
        // Ground is searched 3 blocks below; a miss skips the scorch.
        BlockHitResult hit = level.clip(new ClipContext(from,
                from.add(0, -3, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        if (hit.getType() == HitResult.Type.BLOCK)
            FireFx.surfaceBurn(level, hit.getLocation(), new Vec3(0, 1, 0), 0.8f, null);
    }

    @Override
    public void dive(ClientLevel level, Player p, FlightClient.Visual v) {
        level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.3f, 1.6f, false);
        if (!Fx.ready()) return;
        for (int side = 0; side < 2; side++) {
            Vec3[] h = hand(p, v, side == 1);
            // Snuffs each hand's flame along that hand's jet direction.
            FireFx.snuff(level, h[0], h[1]);
        }
    }

    @Override
    public void relaunch(ClientLevel level, Player p, FlightClient.Visual v) {
        level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.9f, 0.7f, false);
        if (!Fx.ready()) return;
        Vec3 back = p.getLookAngle().scale(-1);
        for (int side = 0; side < 2; side++)
            FireFx.ignition(level, hand(p, v, side == 1)[0], back, Vec3.ZERO, 0.9f, null);
    }

    @Override
    public void roll(ClientLevel level, Player p, FlightClient.Visual v) {
        level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6f, 1.25f, false);
        if (!Fx.ready()) return;
        double yaw = Math.toRadians(p.getYRot());
        // A horizontal side vector from head yaw, scaled by -rollDir, so the sign of rollDir picks
        // the side the bursts point to; a rollDir of 0 gives a zero direction.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)).scale(-v.rollDir);
        for (int side = 0; side < 2; side++)
            FireFx.ignition(level, hand(p, v, side == 1)[0], right, v.motion.scale(0.3), 0.7f, null);
    }

    @Override
    public void stop(FlightClient.Visual v) {
        // Ends both loops and drops the trail point; the Data stays attached to the visual for
        // reuse.
        Data d = data(v);
        if (d.roar != null) d.roar.done = true;
        if (d.burnRoar != null) d.burnRoar.done = true;
        d.trail = null;
    }

    /**
     * Hand exit point + direction. With the arm model available, the fist is
     * the arm's tip and the direction follows the arm axis. Otherwise it is
     * derived from the body pose, blended from the standing pose toward the
     * streamlined pose by speed.
     */
    static Vec3[] hand(Player p, FlightClient.Visual v, boolean left) {
        // With the arm model, index 0 is the arm base and index 1 the tip; a near-zero arm length
        // falls back to straight down.
        Vec3[] arm = FlameFormClient.armWorld(p, left);
        if (arm != null) {
            Vec3 d = arm[1].subtract(arm[0]);
            return new Vec3[] {arm[1],
                    d.lengthSqr() > 1.0E-6 ? d.normalize() : new Vec3(0, -1, 0)};
        }
        /// Resting hand: at the player's side, pointing down.
        Quaternionf rot = new Quaternionf().rotationY((float) Math.toRadians(180 - p.yBodyRot));
        float sx = left ? -1 : 1;
        // The resting fist sits 0.36 to the side and 0.64 above the feet.
        var rel = new Vector3f(0.36f * sx, 0.64f, -0.04f);
        rot.transform(rel);
        Vec3 standFist = p.position().add(rel.x, rel.y, rel.z);
        // The resting direction is mostly down, tilted slightly outward and forward in proportion
        // to glide.
        var out = new Vector3f(0.12f * sx, -1, 0.20f * v.glide);
        rot.transform(out);
        Vec3 standDir = new Vec3(out.x, out.y, out.z).normalize();

        /// Streamlined pose: fists behind the body center at the sides, thrust aft.
        Vec3 look = p.getLookAngle();
        var side = new Vector3f(0.30f * sx, 0, 0);
        rot.transform(side);
        // The streamlined fist sits at mid-body height, 0.55 blocks behind along the look
        // direction and 0.30 to the side.
        Vec3 fastFist = p.position().add(0, p.getBbHeight() * 0.5, 0)
                .subtract(look.scale(0.55)).add(side.x, side.y, side.z);
        Vec3 fastDir = look.scale(-1);

        float k = v.fast;
        // Blends by fast: at 0.5 the fist is halfway between the two poses. The direction is
        // renormalized because lerping two unit vectors yields a shorter one.
        return new Vec3[] {standFist.lerp(fastFist, k),
                standDir.lerp(fastDir, k).normalize()};
    }
}
