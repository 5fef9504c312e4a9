package net.mcreator.u.fx.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.client.cloth.CapeCloth;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.procedures.BreakingNewsProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client half of the cast (see {@link BreakingNewsProcedure}): the clap pose,
 * the FOV kick, camera shake and the travelling shockwave particles.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class BreakingNewsClient {

    private BreakingNewsClient() {
    }

    private static final class Clap {
        int age;
        int windup = 10;
        int hitAt = -1;
        float power = 1.0F;
    }

    private static final class Wave {
        Vec3 origin;
        Vec3 dir;
        Vec3 u;
        Vec3 v;
        double power;
        double range;
        double d;
        int age;
    }

    private static final float HOLD = 5F;
    private static final float RECOVER = 10F;
    private static final float CLOSE = 2F;

    private static final Map<Integer, Clap> CLAPS = new HashMap<>();
    private static final List<Wave> WAVES = new ArrayList<>();

    public static void onStart(int id, int windup) {
        Clap c = new Clap();
        // A windup of at least 3 keeps open = windup - 2 at 1 or more, so the divisions in pose
        // and fovOffset never hit zero.
        c.windup = Math.max(3, windup);
        CLAPS.put(id, c);
    }

    public static void onWave(int id, Vec3 origin, Vec3 dir, float power) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // A near-zero direction cannot be normalized, so it falls back to +Z.
        Vec3 d = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : new Vec3(0, 0, 1);
        Clap c = CLAPS.get(id);
        // With no prior onStart the default windup of 10 applies, so age jumps to 10.
        if (c == null) CLAPS.put(id, c = new Clap());
        // The wave forces the clap past its windup, so pose and fovOffset switch to the post-hit
        // timeline even if onStart was late or never arrived.
        c.age = Math.max(c.age, c.windup);
        c.hitAt = c.age;
        c.power = power;

        if (mc.player != null) {
            // The local player is the caster here.
            if (mc.player.getId() == id) {
                // The caster: recoil against the clap direction, aberration,
                // shake and a pitch kick.
                FlightClient.impulse(d.scale(-(mc.player.onGround() ? 0.35 : 0.6) * Math.min(1.5F, power)));
                ImpactAberration.hit(Math.min(1F, 0.6F + 0.3F * power));
                FlightClient.shake(2.4F + 1.6F * power, 12);
                FlightClient.pitchKick(2.0F + 1.2F * power);
            } else {
                Vec3 rel = mc.player.getEyePosition().subtract(origin);
                double along = rel.dot(d);
                // Inside the cone means ahead of the origin and within the cone radius at that
                // depth, plus a 1-block margin.
                boolean inCone = along > 0 && rel.subtract(d.scale(along)).length() < BreakingNewsProcedure.radius(along) + 1.0;
                // Onlookers: shake falls off with distance, reaching 40 blocks
                // inside the cone and 22 outside it.
                float k = (float) Mth.clamp(1.0 - rel.length() / (inCone ? 40 : 22), 0, 1);
                if (k > 0) {
                    FlightClient.shake((1F + 2.4F * power) * k * k, 8 + Math.round(8 * k));
                    if (inCone) ImpactAberration.hit(0.7F * k);
                }
            }
        }
        // A brief gust on the caster's cape.
        CapeCloth.impulse(id, 0, -0.2F, -1F, 12F);

        Wave w = new Wave();
        w.origin = origin;
        w.dir = d;
        // The helper must not be near-parallel to d, or the cross product collapses. u, v and d
        // then form an orthonormal frame across the wave.
        Vec3 helper = Math.abs(d.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        w.u = d.cross(helper).normalize();
        w.v = d.cross(w.u).normalize();
        w.power = power;
        w.range = BreakingNewsProcedure.range(power);
        WAVES.add(w);

        // Clap timing and the wave record are kept even when particles are off. Only spawning is
        // gated here.
        if (!Fx.ready()) return;
        clapBurst(level, origin, d, power);
        frontShell(level, w);
        stepWave(level, w);
    }

    /** The burst at the clap point: two shock rings and a ring of puffs
     *  pushed outward and forward. */
    private static void clapBurst(ClientLevel level, Vec3 at, Vec3 d, float power) {
        // Tight bright ring at the origin...
        FxRecipes.shockRing(level, at.x, at.y, at.z, d, 0.15F,
                2.6F + 0.8F * power, 7, 0.8F, 0);
        // ...and a wider, fainter one slightly ahead.
        FxRecipes.shockRing(level, at.x + d.x * 0.6, at.y + d.y * 0.6, at.z + d.z * 0.6, d,
                0.2F, 4.0F + 1.2F * power, 9, 0.45F, 1);
        RandomSource r = level.random;
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 helper = Math.abs(d.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = d.cross(helper).normalize();
        Vec3 v = d.cross(u).normalize();
        int n = Fx.count(level, 14);
        for (int i = 0; i < n; i++) {
            // Puffs are evenly spaced around the ring, with up to 0.3 rad of jitter each.
            double a = (double) i / n * Math.PI * 2 + r.nextDouble() * 0.3;
            Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 from = at.add(d.scale(0.9)).add(out.scale(0.4));
            // Skip puffs right at the camera.
            if (from.distanceToSqr(cam) < 1.2) continue;
            Vec3 vel = out.scale(0.35 + r.nextDouble() * 0.2).add(d.scale(0.5));
            Fx.puff(level, from.x, from.y, from.z)
                    .velocity(vel.x, vel.y, vel.z)
                    .physics(0.8, 0).size(0.25F, 0.6F).life(8 + r.nextInt(4)).fade(0, 0.4F)
                    .intensity(0.35F).color(FxRecipes.AIR[0], FxRecipes.AIR[1], FxRecipes.AIR[2])
                    .minLight(5).spawn();
        }
    }

    /**
     * The shell at birth: rim puffs, a filling sheet and streaks, each flying
     * a ray and living just long enough to reach the first block in its way
     * or the end of the wave's range.
     */
    private static void frontShell(ClientLevel level, Wave w) {
        float lod = FxRecipes.lod(w.origin.x, w.origin.z);
        if (lod <= 0) return;
        RandomSource r = level.random;
        double spd = 2.4, tan = 0.4, r0 = 0.9;
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        float[] c = FxRecipes.AIR;
        int rim = Fx.count(level, 56 * lod), sheet = Fx.count(level, 44 * lod), lines = Fx.count(level, 30 * lod);
        for (int i = 0; i < rim + sheet + lines; i++) {
            boolean isRim = i < rim;
            boolean isLine = i >= rim + sheet;
            double a = isRim ? (i + r.nextDouble() * 0.5) / rim * Math.PI * 2
                    : r.nextDouble() * Math.PI * 2;
            // The square root of a uniform value gives even density over the disc's area. Rim
            // points sit at 0.92 to 1.02 of the edge.
            double t = isRim ? 0.92 + r.nextDouble() * 0.1 : Math.sqrt(r.nextDouble()) * 0.9;
            Vec3 side = w.u.scale(Math.cos(a) * t).add(w.v.scale(Math.sin(a) * t));
            // side is at most about unit length, scaled by tan = 0.4, so the shell's edge rays
            // open about 22 degrees off the axis.
            Vec3 ray = w.dir.add(side.scale(tan));
            Vec3 vel = ray.scale(spd);
            // Streaks start at staggered distances along their ray.
            double lead = isLine ? 1 + r.nextDouble() * 0.6 : 1;
            // Each particle starts r0 out from the axis and lead ticks of travel ahead of the
            // origin.
            Vec3 start = w.origin.add(side.scale(r0)).add(vel.scale(lead));
            if (start.distanceToSqr(cam) < 4) continue; // too close to the camera
            // The distance already covered by the lead is taken off the wave's range.
            double maxD = w.range - spd * lead;
            // ray has a unit component along dir, so this lands maxD further along the wave axis.
            Vec3 end = start.add(ray.normalize().scale(maxD * ray.length()));
            BlockHitResult hit = level.clip(new ClipContext(
                    start, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    CollisionContext.empty()));
            double travel = hit.getType() == HitResult.Type.BLOCK
                    ? hit.getLocation().distanceTo(start) : end.distanceTo(start);
            // Lifetime is the ticks needed to cover travel at this speed, plus one, never under 2.
            // Example: 12 blocks at 2.4 per tick gives 6.
            int life = Math.max(2, (int) Math.round(travel / vel.length()) + 1);
            double along = spd * lead;
            float grow = (float) (0.35 + tan * along * 0.12);
            if (isLine) {
                Fx.streak(level, start.x, start.y, start.z)
                        .blend(FxParticle.Blend.SOFT).dissolveFrom(1).intensity(0.5F)
                        .fade(0.1F, 0.5F)
                        .velocity(vel.x, vel.y, vel.z).physics(1.0, 0)
                        .size(0.035F, 0.02F).stretch(0.55F, 1.0F).life(life)
                        .color(c[0], c[1], c[2], FxRecipes.AIR_DARK[0], FxRecipes.AIR_DARK[1], FxRecipes.AIR_DARK[2])
                        .minLight(5).spawn();
                continue;
            }
            if (isRim) {
                // Rim: the brighter edge of the shell.
                Fx.puff(level, start.x, start.y, start.z)
                        .velocity(vel.x, vel.y, vel.z).physics(1.0, 0)
                        .size(grow, (float) (0.5 + tan * w.range * 0.14)).life(life).fade(0.08F, 0.45F)
                        .intensity((float) (0.5 + 0.1 * w.power)).color(c[0], c[1], c[2])
                        .minLight(5).spawn();
                continue;
            }
            // Sheet: large, faint puffs filling the disc.
            Fx.puff(level, start.x, start.y, start.z)
                    .velocity(vel.x, vel.y, vel.z).physics(1.0, 0)
                    .size(grow * 1.4F, (float) (0.8 + tan * w.range * 0.16)).life(life).fade(0.1F, 0.5F)
                    .intensity(0.16F).color(c[0], c[1], c[2])
                    .minLight(5).spawn();
        }
    }

    /** Advances the wave one step and spawns ground dust, grains, debris and
     *  water splashes across the newly covered slice [d0, d1]. */
    private static void stepWave(ClientLevel level, Wave w) {
        double d0 = w.d;
        // Each step covers at most 2.4 blocks. A range of 24 takes ten steps, counting the one at
        // birth.
        double d1 = Math.min(w.range, w.d + 2.4);
        w.d = d1;
        float lodC = FxRecipes.lod(w.origin.x + w.dir.x * d1, w.origin.z + w.dir.z * d1);
        if (lodC <= 0) return;
        // Ground kick scales from 1.0 at the origin to 0.45 at full range. Halfway out it is
        // 0.725.
        double fall = 1.0 - 0.55 * d1 / w.range; // weaker the further the wave has travelled
        double R = BreakingNewsProcedure.radius(d1);
        w.origin.add(w.dir.scale(d1));

        RandomSource r = level.random;
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 flat = new Vec3(w.dir.x, 0, w.dir.z);
        flat = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : Vec3.ZERO;
        BlockPos.MutableBlockPos gp = new BlockPos.MutableBlockPos();
        int n = Fx.count(level, (float) ((8 + R * 2.2) * lodC));
        for (int i = 0; i < n; i++) {
            // The square root spreads samples evenly over the cross-section's area.
            double t = Math.sqrt(r.nextDouble());
            double a = r.nextDouble() * Math.PI * 2;
            double dd = Mth.lerp(r.nextDouble(), d0, d1);
            double rr = BreakingNewsProcedure.radius(dd) * t;
            Vec3 p = w.origin.add(w.dir.scale(dd))
                    .add(w.u.scale(Math.cos(a) * rr)).add(w.v.scale(Math.sin(a) * rr));
            BlockPos bp = BlockPos.containing(p);
            // Points inside a block's collision shape spawn nothing.
            if (!level.getBlockState(bp).getCollisionShape(level, bp).isEmpty()) continue;
            // Water at the point or directly beneath counts as over water.
            if (level.getFluidState(bp).is(FluidTags.WATER)
                    || level.getFluidState(bp.below()).is(FluidTags.WATER)) {
                // Over water: splashes at the surface only.
                if (!level.getFluidState(bp.above()).isEmpty()) continue;
                for (int k = 0; k < 3; k++) {
                    level.addParticle(ParticleTypes.SPLASH, p.x + r.nextGaussian() * 0.3,
                            Math.floor(p.y) + 1, p.z + r.nextGaussian() * 0.3,
                            flat.x * 0.3, 0.3, flat.z * 0.3);
                }
                // The mist puff is skipped within 3 blocks of the camera.
                if (p.distanceToSqr(cam) > 9) {
                    Fx.puff(level, p.x, Math.floor(p.y) + 1.1, p.z)
                            .velocity(flat.x * 0.2, 0.06, flat.z * 0.2)
                            .physics(0.9, 0).size(0.4F, 1.0F).life(20).fade(0, 0.5F)
                            .intensity(0.35F).color(0.92F, 0.95F, 1.0F)
                            .minLight(5).spawn();
                }
                continue;
            }
            // gp is written by this call and read for the ground height. Null means no ground was
            // found, so nothing spawns.
            BlockState g = FxRecipes.groundBelow(level, p.x, p.y, p.z, 3, gp);
            if (g == null) continue;
            double top = gp.getY() + 1;
            Vec3 at = new Vec3(p.x, top + 0.1, p.z);
            float[] color = FxRecipes.dustColor(level, gp, g);
            // Outward direction: perpendicular to the travel axis, flattened
            // onto the ground plane.
            Vec3 rel = at.subtract(w.origin);
            // The axial part is removed, leaving the sideways offset from the wave's line.
            Vec3 radial = rel.subtract(w.dir.scale(rel.dot(w.dir)));
            radial = new Vec3(radial.x, 0, radial.z);
            radial = radial.lengthSqr() > 1.0E-4 ? radial.normalize() : Vec3.ZERO;
            double sp = (0.25 + r.nextDouble() * 0.25) * fall;
            if (r.nextFloat() < 0.6F) {
                float c = 0.6F + r.nextFloat() * 0.35F;
                Fx.grain(level, at.x, at.y, at.z)
                        .velocity(flat.x * sp * 1.5 + radial.x * 0.08, 0.15 + r.nextDouble() * 0.25,
                                flat.z * sp * 1.5 + radial.z * 0.08)
                        .physics(0.96, 0.05).size(0.04F, 0.04F).life(16 + r.nextInt(12))
                        .color(color[0] * c, color[1] * c, color[2] * c).minLight(5).spawn();
            }
            if (r.nextFloat() < 0.25F) {
                Fx.block(level, at.x, at.y, at.z, g, 0.25F)
                        .velocity(flat.x * sp * 1.2 + radial.x * 0.1, 0.2 + r.nextDouble() * 0.2,
                                flat.z * sp * 1.2 + radial.z * 0.1)
                        .physics(0.97, 0.06).size(0.06F, 0.06F).life(30 + r.nextInt(20)).collide().spawn();
            }
            // Grains and debris still spawn near the camera. Only the large dust cloud is skipped
            // within about 3.5 blocks.
            if (at.distanceToSqr(cam) < 12) continue;
            // Ground-colored dust cloud.
            float sz = (float) (0.5 + r.nextDouble() * 0.6);
            float c = 0.85F + r.nextFloat() * 0.15F;
            Fx.puff(level, at.x, at.y, at.z)
                    .velocity(flat.x * sp + radial.x * 0.06, 0.04 + r.nextDouble() * 0.05,
                            flat.z * sp + radial.z * 0.06)
                    .physics(0.9, 0).size(sz, sz * 2.2F).life(28 + r.nextInt(18)).fade(0, 0.55F)
                    .intensity(0.55F).color(color[0] * c, color[1] * c, color[2] * c)
                    .minLight(5).spawn();
        }
    }

    /**
     * A block broken by the wave: textured debris flying along the wave
     * direction, then a few dust puffs in the block's color.
     */
    public static void onBreach(Vec3 at, Vec3 dir, int stateId) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !Fx.ready()) return;
        BlockState state = Block.stateById(stateId);
        // An air state has no texture or dust color to show.
        if (state.isAir()) return;
        float lod = FxRecipes.lod(at.x, at.z);
        if (lod <= 0) return;
        RandomSource r = level.random;
        Vec3 d = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : new Vec3(0, 0, 1);
        int n1 = Fx.count(level, 7 * lod);
        for (int i = 0; i < n1; i++) {
            Vec3 v = d.scale(0.35 + r.nextDouble() * 0.45)
                    .add(r.nextGaussian() * 0.12, 0.05 + r.nextDouble() * 0.15, r.nextGaussian() * 0.12);
            // 30% are large chunks of 0.12 to 0.22. The rest are 0.04 to 0.10.
            float size = r.nextFloat() < 0.3F ? 0.12F + r.nextFloat() * 0.1F : 0.04F + r.nextFloat() * 0.06F;
            Fx.block(level, at.x, at.y, at.z, state, size > 0.1F ? 0.5F : 0.25F)
                    .velocity(v.x, v.y, v.z).physics(0.97, 0.05)
                    .size(size, size).life(40 + r.nextInt(30)).collide().spawn();
        }
        BlockPos bp = BlockPos.containing(at);
        float[] color = FxRecipes.dustColor(level, bp, state);
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        int n2 = Fx.count(level, 3 * lod);
        for (int i = 0; i < n2; i++) {
            Vec3 from = at.add(d.scale(0.6 + r.nextDouble()));
            if (from.distanceToSqr(cam) < 9) continue;
            Vec3 v = d.scale(0.2 + r.nextDouble() * 0.2)
                    .add(r.nextGaussian() * 0.05, 0.03, r.nextGaussian() * 0.05);
            float sz = 0.5F + r.nextFloat() * 0.5F;
            float c = 0.85F + r.nextFloat() * 0.15F;
            Fx.puff(level, from.x, from.y, from.z)
                    .velocity(v.x, v.y, v.z).physics(0.88, 0)
                    .size(sz, sz * 2.0F).life(26 + r.nextInt(14)).fade(0, 0.55F)
                    .intensity(0.6F).color(color[0] * c, color[1] * c, color[2] * c)
                    .minLight(5).spawn();
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // While the clock is frozen, nothing ages or is cleared.
        if (FxClock.frozen()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, all pending claps and waves are dropped.
        if (level == null) {
            CLAPS.clear();
            WAVES.clear();
            return;
        }
        // Clap and wave state stays frozen while paused.
        if (mc.isPaused()) return;
        Iterator<Clap> it = CLAPS.values().iterator();
        while (it.hasNext()) {
            Clap c = it.next();
            c.age++;
            // After a hit, a clap lives HOLD + RECOVER = 15 ticks. Without one, it expires 40
            // ticks past windup; a windup of 10 is gone at age 51.
            if ((c.hitAt >= 0 && c.age > c.hitAt + HOLD + RECOVER) || c.age > c.windup + 40) it.remove();
        }
        Iterator<Wave> wit = WAVES.iterator();
        while (wit.hasNext()) {
            Wave w = wit.next();
            // The birth step in onWave has already covered the first slice, so the first tick adds
            // none. Slices then advance 2.4 blocks per tick from age 2. While Fx is not ready the
            // wave still advances but spawns nothing.
            if (++w.age > 1) {
                if (Fx.ready()) stepWave(level, w);
                else w.d = Math.min(w.range, w.d + 2.4);
            }
            // d1 is clamped to range in stepWave, so d reaches range exactly and the wave is
            // dropped on that step.
            if (w.d >= w.range) wit.remove();
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // The kick applies only on top of the configured FOV, scaled by the player's FOV effect
        // setting.
        if (!event.usedConfiguredFov()) return;
        float extra = fovOffset((float) event.getPartialTick());
        if (extra != 0F) event.setFOV(event.getFOV() * (1 + extra * Minecraft.getInstance().options.fovEffectScale().get()));
    }

    /** FOV offset for the local player's clap: widens during the windup,
     *  snaps in on the hit, overshoots back out and eases to zero. Uses the
     *  same clock as {@link #pose}. */
    private static float fovOffset(float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0F;
        Clap c = CLAPS.get(mc.player.getId());
        if (c == null) return 0F;
        float t = c.age + pt;
        float out = 0.06F;
        // Before the hit, FOV widens up to +6% across the windup.
        if (c.hitAt < 0) return out * smooth(t / c.windup);
        float s = t - c.hitAt;
        float in = 0.1F + 0.03F * c.power, back = 0.07F + 0.02F * c.power;
        // Phases after the hit are 0 to 1 tick snapping in to -in, 1 to 4 easing out to back, and
        // 4 to 12 smoothing to zero. At power 1, in = 0.13 and back = 0.09.
        if (s < 1) return Mth.lerp(smooth(s), out, -in);
        if (s < 4F) return Mth.lerp(1 - (1 - (s - 1) / 3) * (1 - (s - 1) / 3), -in, back);
        if (s < 12F) return Mth.lerp(smooth((s - 4F) / 8F), back, 0F);
        return 0F;
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        // Smoothstep: 0 at 0, 1 at 1, with zero slope at both ends.
        return x * x * (3 - 2 * x);
    }

    /**
     * The clap pose as weights {spread, clap, shake}, shared by the model and
     * the first-person arm. Null when no clap is active.
     */
    public static float[] pose(int id, float pt) {
        Clap c = CLAPS.get(id);
        if (c == null) return null;
        float t = c.age + pt;
        float W = c.windup;
        // The arms spread until two ticks before the windup ends. Those two ticks are the close.
        float open = W - 2F;
        float spread, clap;
        if (t < open) {
            float x = Mth.clamp(t / open, 0, 1);
            spread = 1 - (1 - x) * (1 - x) * (1 - x);
            clap = 0F;
        } else if (c.hitAt < 0 && t < W + 1F) {
            float x = (t - open) / 2F; // fast close into the slam
            clap = x * x;
            spread = 1 - clap;
        } else {
            // s counts from the hit, or from the windup end while no hit has arrived, which holds
            // the full clap.
            float s = t - Math.max(W, c.hitAt < 0 ? W : c.hitAt);
            spread = 0F;
            clap = s < HOLD ? 1F : 1 - smooth((s - HOLD) / RECOVER);
        }
        clap = Mth.clamp(clap, 0, 1);
        // Returns null once both weights fade, so callers skip posing.
        if (spread <= 0.001F && clap <= 0.001F) return null;
        // Jitter that decays over four ticks after the hit.
        float shake = c.hitAt >= 0 ? Math.max(0, 1 - (t - c.hitAt) / 4F) : 0F;
        return new float[]{spread, clap, shake};
    }

    /**
     * Blends the clap pose into a humanoid model: arms from spread wide to
     * aimed along the head, a body lean, and a planted stance when on the
     * ground and not flying.
     */
    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        float[] w = pose(player.getId(), pt);
        if (w == null) return;
        float spread = w[0], clap = w[1];
        // e is how far the clap pose overrides the model's own animation.
        float e = Math.max(spread, clap);
        // Crossfade from the open pose to the aimed pose by clap weight.
        float mix = clap / Math.max(0.001F, spread + clap);
        float jit = 0.04F * w[2] * Mth.sin((player.tickCount + pt) * 3.3F);
        // Arm pitch follows the head, clamped to -3.0 to 0.2 rad.
        float aimX = Mth.clamp(-Mth.HALF_PI + m.head.xRot, -3.0F, 0.2F);
        float aimY = m.head.yRot;
        float openX = -1.7207963f;
        float openY = 2.0207963f;
        // Each arm stops 0.28 yaw short of the aim line, mirrored per side.
        float rx = Mth.lerp(mix, openX, aimX) + jit;
        float ryR = Mth.lerp(mix, openY, aimY - 0.28f);
        float ryL = Mth.lerp(mix, -openY, aimY + 0.28f);
        m.rightArm.xRot = Mth.lerp(e, m.rightArm.xRot, rx);
        m.rightArm.yRot = Mth.lerp(e, m.rightArm.yRot, ryR);
        m.rightArm.zRot = Mth.lerp(e, m.rightArm.zRot, 0.0f);
        m.leftArm.xRot = Mth.lerp(e, m.leftArm.xRot, rx);
        m.leftArm.yRot = Mth.lerp(e, m.leftArm.yRot, ryL);
        m.leftArm.zRot = Mth.lerp(e, m.leftArm.zRot, 0.0f);
        // Lean back while spreading, forward into the clap; added on top of
        // the existing body pitch.
        m.body.xRot += -0.14f * spread + 0.22f * clap;
        // Planted stance only on the ground and not flying.
        if (!FlightClient.isFlying(player) && player.onGround()) {
            m.rightLeg.zRot = Mth.lerp(e, m.rightLeg.zRot, 0.14f);
            m.leftLeg.zRot = Mth.lerp(e, m.leftLeg.zRot, -0.14f);
            m.rightLeg.xRot = Mth.lerp(e, m.rightLeg.xRot, 0.10f * clap);
            m.leftLeg.xRot = Mth.lerp(e, m.leftLeg.xRot, -0.20f * clap);
        }
        // Keep the hat layer in sync with the head.
        m.hat.copyFrom(m.head);
    }

    /**
     * First-person view of {@link #pose}: shoulder and fist positions in
     * camera-local space for one arm, {@code sx} selecting the side. The
     * clap draws the fists in toward the center and forward.
     */
    public static Vector3f[] fpArm(float[] w, float sx) {
        // Same crossfade as apply, so first person and the model move in step.
        float mix = w[1] / Math.max(0.001F, w[0] + w[1]);
        Vector3f shoulder = new Vector3f(0.70f * sx, -0.62f, 0.08f).lerp(new Vector3f(0.30f * sx, -0.50f, -0.28f), mix);
        Vector3f fist = new Vector3f(1.25f * sx, -0.50f, -0.45f).lerp(new Vector3f(0.05f * sx, -0.30f, -0.82f), mix);
        return new Vector3f[]{shoulder, fist};
    }
}
