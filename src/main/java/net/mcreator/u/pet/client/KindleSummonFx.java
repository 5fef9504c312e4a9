/*
 * Keeps per-player stomp records on the client and turns each into an arm or leg pose and into
 * particle and scorch effects over time. onStomp stores a record keyed by player id, with a travel
 * length and a variant unpacked from one code. stompPose reads that record every frame to give
 * pose weights, while tick walks all records, spawns effects at set ages and removes records once
 * they expire. Variant 0 is the foot stomp handled inline; other variants take their hit tick from
 * KindleProcedure.HIT and go through variantPose and tickVariant. Every ground effect is placed
 * through surface, which drops a point onto the ground below it.
 */
package net.mcreator.u.pet.client;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.u.fx.client.FireFx;
import net.mcreator.u.fx.client.FlameFormClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side effects for the Kindle summon: the stomp crack trail with its
 * impact scorch, and the variant gestures (arcing spark, ground slam, push).
 */
@OnlyIn(Dist.CLIENT)
public final class KindleSummonFx {

    private KindleSummonFx() {
    }

    /**
     * start is the game tick of the stomp, travel is how many ticks the effect takes to go from
     * foot to spot, lastProgress is the crack fraction already drawn, and spark is the last drawn
     * position of a moving spark.
     */
    private static final class Stomp {
        long start;
        Vec3 foot;
        Vec3 spot;
        int travel;
        int variant;
        int playerId;
        double lastProgress;
        Vec3 spark;
    }

    /**
     * One entry per player, in a plain HashMap shared by every method here; a new stomp replaces
     * that player's old entry and restarts its timing.
     */
    private static final Map<Integer, Stomp> STOMPS = new HashMap<>();

    public static void onStomp(int playerId, Vec3 foot, Vec3 spot, int code) {
        // The thousands hold the variant and the remainder holds the travel, so a code of 2012
        // gives travel 12 and variant 2.
        int travel = code % 1000;
        int variant = code / 1000;
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded level there is no clock to time against, so nothing is recorded.
        if (level == null)
            return;
        Stomp s = new Stomp();
        s.start = level.getGameTime();
        s.foot = foot;
        s.spot = spot;
        // Travel is a divisor in tick, crack and variantPose, so it is kept at least 1.
        s.travel = Math.max(1, travel);
        s.variant = variant;
        s.playerId = playerId;
        STOMPS.put(playerId, s);
    }

    /** [raise, settle, variant], or null once the pose is over. */
    @Nullable
    public static float[] stompPose(int playerId, float pt) {
        Stomp s = STOMPS.get(playerId);
        ClientLevel level = Minecraft.getInstance().level;
        if (s == null || level == null)
            return null;
        // Fractional ticks since the stomp; adding the partial tick lets the pose move smoothly
        // between game ticks.
        float t = level.getGameTime() - s.start + pt;
        if (s.variant != 0)
            return variantPose(s, t);
        float hit = 6;
        float raise;
        if (t < hit) {
            // Dividing by hit-1 makes the wind-up finish at t=5, so the foot stays fully raised
            // for the last tick before the strike; at t=2.5, x=0.5 and raise=0.5.
            float x = Mth.clamp(t / (hit - 1), 0, 1);
            raise = x * x * (3 - 2 * x); // eased wind-up
        } else {
            // Raise falls linearly to zero within 0.8 ticks of the strike, for example 0.5 at
            // t=6.4.
            raise = Math.max(0, 1 - (t - hit) / 0.8F); // drop past the strike
        }
        // Settle ramps in over half a tick and then decays by exp(-0.25 per tick), so at t=10 it
        // is about 0.37.
        float settle = t < hit ? 0 : (float) Math.exp(-(t - hit) * .25F) * Mth.clamp((t - hit) * 2, 0, 1);
        // The pose ends 16 ticks after the hit, while tick keeps the record for its effects until
        // hit+travel+30.
        if (t > hit + 16)
            return null;
        return new float[] { raise, settle, 0 };
    }

    /**
     * Clamped smoothstep: inputs below 0 give 0 and above 1 give 1, which lets the variant curves
     * use shifted inputs as ease-in and ease-out ramps.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    @Nullable
    private static float[] variantPose(Stomp s, float t) {
        // End is the tick at which the travel effect reaches the spot.
        float hit = net.mcreator.u.procedures.KindleProcedure.HIT[s.variant];
        float end = hit + s.travel;
        return switch (s.variant) {
            case 1 -> { // hand raised, flick at the hit, then lowered after the travel
                // The hand rises over the first 5 ticks and lowers over 7 ticks starting 2 ticks
                // after end; flick jumps to 1 at the hit and halves about every 1.4 ticks.
                float a = smooth(t / 5F) * (1 - smooth((t - end - 2) / 7F));
                float flick = t < hit ? 0 : (float) Math.exp(-(t - hit) * 0.5F);
                if (t > end + 10) yield null;
                yield new float[]{a, flick, s.variant};
            }
            case 2 -> { // held out through the travel, then lowered
                // Raised by the tick before the hit, held through the travel, then lowered between
                // end+12 and end+20.
                float a = smooth(t / (hit - 1)) * (1 - smooth((t - end - 12) / 8F));
                if (t > end + 21) yield null;
                yield new float[]{a, 0, s.variant};
            }
            case 3 -> { // draw back before the hit, push out, then fade
                // Negative values mean drawing back before the hit; after it the push reaches 1
                // within 1.5 ticks and fades out between hit+6 and hit+16.
                float a = t < hit ? -smooth(t / (hit - 1))
                        : Math.min(1, (t - hit) / 1.5F) * (1 - smooth((t - hit - 6) / 10F));
                // Follow is a half sine over the travel, peaking mid-way: with travel 10 it is 1
                // at hit+5.
                float follow = t < hit ? 0 : Mth.sin(Mth.clamp((t - hit) / s.travel, 0, 1) * (float) Math.PI);
                if (t > end + 8) yield null;
                yield new float[]{a, follow, s.variant};
            }
            // An unknown variant has no pose.
            default -> null;
        };
    }

    /**
     * Uses an explicit iterator so expired records can be removed during the loop without a
     * ConcurrentModificationException.
     */
    static void tick(ClientLevel level) {
        if (STOMPS.isEmpty())
            return;
        net.minecraft.util.RandomSource r = level.random;
        long now = level.getGameTime();
        var it = STOMPS.entrySet().iterator();
        while (it.hasNext()) {
            Stomp s = it.next().getValue();
            long age = now - s.start;
            // The fixed hit of 6 matches stompPose's foot stomp and is also used for the expiry of
            // every variant.
            int hit = 6;
            if (age > hit + s.travel + 30) {
                it.remove();
                continue;
            }
            if (s.variant != 0) {
                tickVariant(level, r, s, age);
                continue;
            }
            // Age is a whole tick count, so this one-shot impact happens only on the tick where
            // age is exactly 6.
            if (age == hit)
                impact(level, r, s.foot);
            if (age > hit && age <= hit + s.travel) {
                // Progress runs from 1/travel up to 1; with travel 4, ages 7 to 10 give 0.25, 0.5,
                // 0.75 and 1, and crack draws only the stretch since lastProgress.
                double p = (double) (age - hit) / s.travel;
                crack(level, r, s, s.lastProgress, p);
                s.lastProgress = p;
            }
            // the landed cinder keeps burning for a beat
            if (age >= hit + s.travel - 4 && age <= hit + s.travel + 2) {
                // Runs from 4 ticks before the crack reaches the spot to 2 ticks after, seven
                // ticks of three embers each plus smoke on about half of them.
                for (int i = 0; i < 3; i++) {
                    Vec3 q = s.spot.add((r.nextDouble() - .5) * .6, .02, (r.nextDouble() - .5) * .6);
                    FireFx.ember(level, q, new Vec3((r.nextDouble() - .5) * .04, .05 + r.nextDouble() * .06, (r.nextDouble() - .5) * .04));
                }
                if (r.nextFloat() < .5F)
                    FireFx.smoke(level, s.spot.add(0, .05, 0), Vec3.ZERO, .35F);
            }
        }
    }

    /**
     * Estimates the player's right hand from body yaw: at yaw 0, right is -x and forward is +z,
     * offset 0.36 right and either 1.55 up and 0.55 forward or 0.75 up and 0.35 forward; if the
     * entity is not loaded it falls back to 1.2 above the foot.
     */
    private static Vec3 hand(ClientLevel level, Stomp s, boolean raised) {
        net.minecraft.world.entity.Entity e = level.getEntity(s.playerId);
        if (e == null)
            return s.foot.add(0, 1.2, 0);
        float yaw = (e instanceof net.minecraft.world.entity.LivingEntity le ? le.yBodyRot : e.getYRot()) * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        return e.position().add(0, raised ? 1.55 : 0.75, 0).add(right.scale(0.36)).add(fwd.scale(raised ? 0.55 : 0.35));
    }

    /**
     * Unlike tick's expiry, this uses the variant's own hit tick from KindleProcedure.HIT.
     */
    private static void tickVariant(ClientLevel level, net.minecraft.util.RandomSource r, Stomp s, long age) {
        int hit = net.mcreator.u.procedures.KindleProcedure.HIT[s.variant];
        long end = hit + s.travel;
        switch (s.variant) {
            case 1: { // a spark leaves the raised hand and arcs down to the spot
                if (age == hit) {
                    Vec3 h = hand(level, s, true);
                    // Storing the start point gives trail a previous position to draw from on the
                    // first travel tick.
                    s.spark = h;
                    for (int i = 0; i < 8; i++)
                        FireFx.ember(level, h, new Vec3((r.nextDouble() - .5) * .08, r.nextDouble() * .06, (r.nextDouble() - .5) * .08));
                }
                if (age > hit && age <= end && s.spark != null) {
                    double p = (double) (age - hit) / s.travel;
                    Vec3 from = hand(level, s, true);
                    // The hand is re-read each tick so the arc follows a moving player;
                    // sin(pi*p)*0.7 lifts the spark 0.7 above the straight line at mid-travel and
                    // back to it at the end.
                    Vec3 at = from.lerp(s.spot, p).add(0, Math.sin(p * Math.PI) * 0.7, 0);
                    trail(level, r, s.spark, at, 0.7F);
                    s.spark = at;
                }
                break;
            }
            case 2: { // ground slam: scorch trail to the spot, ring of flames there
                // The palm lands 35% of the way from foot to spot.
                Vec3 palm = s.foot.lerp(s.spot, 0.35);
                if (age == hit) { // scorch where the palm lands + cinders bursting out
                    // Surface only searches downward from the point, so the probe starts 0.6
                    // higher to find ground a little above the palm.
                    Vec3 g = surface(level, palm.add(0, 0.6, 0));
                    if (g != null) {
                        net.mcreator.u.fx.client.FlameFormClient.addScorch(level, g.x, g.y, g.z, r.nextFloat() * 360, 1.4F);
                        for (int i = 0; i < 8; i++)
                            FireFx.ember(level, g.add(0, .05, 0), new Vec3((r.nextDouble() - .5) * .08, .06 + r.nextDouble() * .06, (r.nextDouble() - .5) * .08));
                    }
                }
                if (age > hit && age <= end) { // scorch trail running to the spot
                    double p = (double) (age - hit) / s.travel;
                    Vec3 at = palm.lerp(s.spot, p).add(0, 0.6, 0);
                    Vec3 g = surface(level, at);
                    if (g != null) {
                        net.mcreator.u.fx.client.FlameFormClient.addScorch(level, g.x, g.y, g.z, r.nextFloat() * 360, 1.0F);
                        smallFlame(level, r, g, 0.9F);
                    }
                }
                // The ring is fed for three ticks, end-1 to end+1, but its scorches are laid only
                // at end so they appear once.
                if (age >= end - 1 && age <= end + 1) { // single shockwave ring of heat
                    for (int i = 0; i < 10; i++) {
                        // Ten points 36 degrees apart at radius 0.6, each scorch turned to its own
                        // angle.
                        double ang = (i / 10.0) * Math.PI * 2;
                        Vec3 q = s.spot.add(Math.cos(ang) * 0.6, 0.6, Math.sin(ang) * 0.6);
                        Vec3 g = surface(level, q);
                        if (g != null) {
                            if (age == end)
                                net.mcreator.u.fx.client.FlameFormClient.addScorch(level, g.x, g.y, g.z, (float) Math.toDegrees(ang), 0.9F);
                            smallFlame(level, r, g, 1.2F);
                        }
                    }
                }
                break;
            }
            case 3: { // push: a spark arcs from the lowered hand to the spot and bursts
                if (age == hit)
                    s.spark = hand(level, s, false);
                if (age > hit && age <= end && s.spark != null) {
                    double p = (double) (age - hit) / s.travel;
                    Vec3 from = hand(level, s, false);
                    // Aimed 0.4 above the spot with a 2.4 arc peak, a much higher lob than variant
                    // 1.
                    Vec3 at = from.lerp(s.spot.add(0, 0.4, 0), p).add(0, Math.sin(p * Math.PI) * 2.4, 0);
                    trail(level, r, s.spark, at, 1.0F);
                    s.spark = at;
                }
                // At end p is 1, so the spark sits at the target point and the burst goes off
                // there.
                if (age == end && s.spark != null) {
                    for (int i = 0; i < 16; i++) {
                        double ang = r.nextDouble() * Math.PI * 2;
                        FireFx.ember(level, s.spark, new Vec3(Math.cos(ang) * .12, .05 + r.nextDouble() * .1, Math.sin(ang) * .12));
                    }
                    FireFx.smoke(level, s.spark, Vec3.ZERO, .45F);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills the gap between two spark positions with three points at 1/3, 2/3 and the end,
     * skipping from because the previous tick already drew it; flames and embers drift against the
     * motion.
     */
    private static void trail(ClientLevel level, net.minecraft.util.RandomSource r, Vec3 from, Vec3 to, float size) {
        Vec3 d = to.subtract(from);
        int n = 3;
        for (int i = 0; i < n; i++) {
            Vec3 p = from.add(d.scale((i + 1.0) / n));
            if (net.mcreator.u.fx.client.Fx.ready())
                net.mcreator.u.fx.client.Fx.flame(level, p.x, p.y, p.z)
                        .velocity(-d.x * .05, .01, -d.z * .05).physics(.85, -0.002)
                        .size(0.03F * size, 0.1F * size).life(5 + r.nextInt(3))
                        .color(1, 1, 1, FireFx.COOL_TINT[0], FireFx.COOL_TINT[1], FireFx.COOL_TINT[2]).spawn();
            if (r.nextFloat() < .6F)
                FireFx.ember(level, p, d.scale(-.08).add((r.nextDouble() - .5) * .03, .01, (r.nextDouble() - .5) * .03));
        }
    }

    /**
     * Nothing is spawned when Fx is not ready, and the ember only follows a spawned flame.
     */
    private static void smallFlame(ClientLevel level, net.minecraft.util.RandomSource r, Vec3 g, float size) {
        if (!net.mcreator.u.fx.client.Fx.ready())
            return;
        net.mcreator.u.fx.client.Fx.flame(level, g.x + (r.nextDouble() - .5) * .1, g.y + .02, g.z + (r.nextDouble() - .5) * .1)
                .velocity(0, .03, 0).physics(.88, -0.002)
                .size(0.025F * size, (0.09F + r.nextFloat() * 0.05F) * size).life(7 + r.nextInt(4))
                .color(1, 1, 1, FireFx.COOL_TINT[0], FireFx.COOL_TINT[1], FireFx.COOL_TINT[2]).spawn();
        if (r.nextFloat() < .4F)
            FireFx.ember(level, g.add(0, .05, 0), new Vec3((r.nextDouble() - .5) * .03, .05 + r.nextDouble() * .05, (r.nextDouble() - .5) * .03));
    }

    /**
     * Nothing is drawn when no ground is found below the foot.
     */
    private static void impact(ClientLevel level, net.minecraft.util.RandomSource r, Vec3 foot) {
        Vec3 g = surface(level, foot);
        if (g == null)
            return;
        // Takes the block just under the surface point, so the dust matches the block being
        // struck.
        BlockState st = level.getBlockState(net.minecraft.core.BlockPos.containing(g.x, g.y - .5, g.z));
        // scorch at the impact with six smaller ones around it
        FlameFormClient.addScorch(level, g.x, g.y, g.z, r.nextFloat() * 360, 2.2F);
        for (int i = 0; i < 6; i++) {
            // Six scorches about 60 degrees apart with up to 20 degrees of jitter, 0.4 to 0.7
            // blocks out, each probed from 0.5 higher.
            float ang = i * 60 + r.nextFloat() * 20;
            Vec3 d = Vec3.directionFromRotation(0, ang);
            Vec3 q = surface(level, g.add(d.scale(0.4 + r.nextDouble() * 0.3)).add(0, .5, 0));
            if (q != null)
                FlameFormClient.addScorch(level, q.x, q.y, q.z, ang, 1.1F);
        }
        // 22 random directions give block dust when the struck block is not air, and every even
        // index also adds an ember, so 11 embers.
        for (int i = 0; i < 22; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            if (!st.isAir())
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, st),
                        g.x + d.x * 0.3, g.y + .05, g.z + d.z * 0.3,
                        d.x * .25, .12 + r.nextDouble() * .15, d.z * .25);
            if (i % 2 == 0)
                FireFx.ember(level, g.add(d.scale(0.2)).add(0, .05, 0),
                        d.scale(0.1 + r.nextDouble() * 0.08).add(0, 0.08 + r.nextDouble() * 0.08, 0));
        }
        // ring of flames spreading out from the impact
        if (net.mcreator.u.fx.client.Fx.ready()) {
            for (int i = 0; i < 10; i++) {
                double ang = (i / 10.0) * Math.PI * 2;
                Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                net.mcreator.u.fx.client.Fx.flame(level, g.x + d.x * 0.35, g.y + .05, g.z + d.z * 0.35)
                        .velocity(d.x * .06, .03, d.z * .06).physics(.86, -0.002)
                        .size(0.03F, 0.12F).life(8 + r.nextInt(4))
                        .color(1, 1, 1, FireFx.COOL_TINT[0], FireFx.COOL_TINT[1], FireFx.COOL_TINT[2]).spawn();
            }
            FireFx.smoke(level, g.add(0, .1, 0), Vec3.ZERO, .6F);
        }
    }

    private static void crack(ClientLevel level, net.minecraft.util.RandomSource r, Stomp s, double from, double to) {
        // Only horizontal direction counts; a foot and spot at the same x and z leave nothing to
        // draw.
        Vec3 dir = s.spot.subtract(s.foot).multiply(1, 0, 1);
        double len = dir.length();
        if (len < 1e-3)
            return;
        // Unit vector perpendicular to the crack, used to push points sideways.
        Vec3 side = new Vec3(-dir.z / len, 0, dir.x / len);
        // One step per 0.28 blocks of new length: with len 5 and progress 0.25 to 0.5, 1.25/0.28
        // rounds up to 5 steps.
        int steps = Math.max(1, (int) Math.ceil((to - from) * len / 0.28));
        for (int i = 1; i <= steps; i++) {
            // Starting at i=1 skips the from point, which the previous call already drew.
            double p = Mth.lerp(i / (double) steps, from, to);
            // The sine part depends only on position along the crack and the start tick, so
            // consecutive calls continue one winding line with a 0.12 sway, plus up to 0.03 of
            // random jitter.
            double wob = Math.sin(p * len * 3.1 + s.start) * 0.12 + (r.nextDouble() - .5) * 0.06;
            Vec3 at = s.foot.lerp(s.spot, p).add(side.scale(wob)).add(0, 1.0, 0);
            Vec3 g = surface(level, at);
            if (g == null)
                continue;
            // Scorches are turned to the crack direction minus 90 degrees with up to 20 degrees of
            // jitter, sized 0.9 to 1.3.
            FlameFormClient.addScorch(level, g.x, g.y, g.z,
                    (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90 + (r.nextFloat() - .5F) * 40, 0.9F + r.nextFloat() * 0.4F);
            if (r.nextFloat() < 0.7F)
                FireFx.ember(level, g.add(0, .03, 0), new Vec3((r.nextDouble() - .5) * .05, .06 + r.nextDouble() * .08, (r.nextDouble() - .5) * .05));
            if (net.mcreator.u.fx.client.Fx.ready() && r.nextFloat() < 0.45F)
                net.mcreator.u.fx.client.Fx.flame(level, g.x, g.y + .02, g.z).velocity(0, .025, 0).physics(.88, -0.002)
                        .size(0.02F, 0.08F + r.nextFloat() * 0.04F).life(6 + r.nextInt(4))
                        .color(1, 1, 1, FireFx.COOL_TINT[0], FireFx.COOL_TINT[1], FireFx.COOL_TINT[2]).spawn();
            BlockState st = level.getBlockState(net.minecraft.core.BlockPos.containing(g.x, g.y - .5, g.z));
            if (!st.isAir() && r.nextFloat() < 0.5F)
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, st),
                        g.x, g.y + .05, g.z, 0, .1 + r.nextDouble() * .08, 0);
        }
    }

    /** First solid, non-fluid surface at or below the point, searching up to five blocks down. */
    @Nullable
    private static Vec3 surface(ClientLevel level, Vec3 at) {
        net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.containing(at);
        for (int i = 0; i < 5; i++) {
            BlockState st = level.getBlockState(p);
            net.minecraft.world.phys.shapes.VoxelShape shape = st.getCollisionShape(level, p);
            if (!shape.isEmpty() && st.getFluidState().isEmpty()) {
                double top = p.getY() + shape.max(net.minecraft.core.Direction.Axis.Y);
                // A top more than 0.6 above the point, such as a wall the point is inside, is
                // skipped and the search moves down, returning the point's x and z with y on the
                // found top.
                if (top <= at.y + 0.6)
                    return new Vec3(at.x, top, at.z);
            }
            p = p.below();
        }
        return null;
    }
}
