/*
 * Client-side visuals for the Koz pet entity. At mod setup it registers the model layers and the
 * renderer. On each client tick it finds Koz within 48 blocks of the camera and runs tickKoz on
 * each one. tickKoz drives a dynamic light, then spawns flames sampled from the entity's emitter
 * matrices, then adds action, icon, mood, footprint, idle and death effects. Three static
 * collections are shared across ticks: LIT holds ids that currently have a light, BOLTS holds spit
 * bolts steered on the client, and HEAPS holds ember piles. All three are emptied whenever the
 * client level object changes.
 */
package net.mcreator.u.pet.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.mcreator.u.fx.client.FireFx;
import net.mcreator.u.fx.client.FireLight;
import net.mcreator.u.fx.client.FlameFormClient;
import net.mcreator.u.fx.client.Fx;
import net.mcreator.u.fx.client.FxClock;
import net.mcreator.u.fx.client.FxParticle;
import net.mcreator.u.pet.KozEntity;
import net.mcreator.u.pet.KozRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client for {@link KozEntity}: renderer registration, Fx flames, dynamic light. */
public final class KozClient {
    /**
     * Static-only holder; the nested classes carry the event handlers.
     */
    private KozClient() {}

    /**
     * Mod-bus, client-only subscriber, so these handlers run during loading rather than per tick.
     */
    @EventBusSubscriber(modid = "u_", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
            // The layer keys come from KozRenderer, so the renderer and these definitions must use
            // the same LAYER and FACE_LAYER constants.
            e.registerLayerDefinition(KozRenderer.LAYER, KozModelLayer::create);
            e.registerLayerDefinition(KozRenderer.FACE_LAYER, KozFaceModelLayer::create);
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            // KOZ is read with get() here, at renderer registration, where the entity type is
            // expected to be registered already.
            e.registerEntityRenderer(KozRegistry.KOZ.get(), KozRenderer::new);
        }
    }

    /** Koz that last frame had a live dynamic-light stream (id set). */
    private static final Set<Integer> LIT = new HashSet<>();
    /**
     * The level the static collections belong to. It is compared by identity each tick, so any new
     * ClientLevel instance wipes LIT, BOLTS and HEAPS.
     */
    private static ClientLevel litLevel;

    /** A spit bolt (pos/vel are client-side, steered at the target id). */
    private static final class Bolt {
        /**
         * World position, advanced by vel once per tickBolts call.
         */
        Vec3 pos;
        /**
         * Per-tick displacement; it starts at length 0.8 and is blended toward the target each
         * tick.
         */
        Vec3 vel;
        /**
         * Entity id, looked up again each tick, so a despawned target simply stops steering the
         * bolt.
         */
        int targetId;
        /**
         * Ticks since launch; the bolt is dropped once this passes 30.
         */
        int age;
    }

    /**
     * Filled by action 33 in actionFx and drained by tickBolts.
     */
    private static final List<Bolt> BOLTS = new ArrayList<>();

    /** One death pile (pos + birth game-time; decays after {@link #HEAP_LIFE}). */
    private record Heap(Vec3 pos, long born) {}

    /**
     * Filled on the first death tick or by action 29; tickHeaps removes entries by game-time age.
     */
    private static final List<Heap> HEAPS = new ArrayList<>();
    /**
     * Measured as a game-time difference, so at 20 ticks per second a pile lasts about six seconds
     * whether or not it is ticked.
     */
    private static final long HEAP_LIFE = 120L; // ticks of dying embers + glow

    /**
     * No bus is given, so this class listens on the game bus and runs after every client tick.
     */
    @EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
    public static final class Ticks {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            // This return comes before the level check, so a level change while frozen is noticed
            // on the first unfrozen tick.
            if (FxClock.frozen()) return; // effects clock frozen; nothing advances
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level != litLevel) { // level swap (rejoin/dim) — world resets, drop our slots
                LIT.clear();
                BOLTS.clear();
                HEAPS.clear();
                litLevel = level;
            }
            // This comes after the swap check, so leaving a world still clears the collections
            // even though nothing else runs with a null level.
            if (level == null || mc.isPaused()) return;
            // The camera position, not the player position, is the centre for the range cut below.
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();

            // Ids handled this tick; any id left in LIT that is not in this set loses its light
            // below.
            Set<Integer> seen = new HashSet<>();
            for (Entity en : level.entitiesForRendering()) {
                // 48 * 48 = 2304 compares against squared distance, so the cut is 48 blocks. Koz
                // beyond that get neither light nor particles.
                if (!(en instanceof KozEntity p) || p.distanceToSqr(cam) > 48 * 48) continue;
                seen.add(p.getId());
                tickKoz(level, p);
            }
            // A Koz that walked out of range or unloaded since the last tick has its light stream
            // cleared and its id dropped in one pass.
            LIT.removeIf(id -> {
                if (!seen.contains(id)) {
                    FireLight.clearStream(level, LIGHT_STREAM_BASE + id);
                    return true;
                }
                return false;
            });
            // When Fx is not ready, bolts and heaps freeze in their lists. Heap age still follows
            // game time, so a heap can expire without ever being drawn.
            if (Fx.ready()) {
                tickBolts(level);
                tickHeaps(level);
            }
            // Runs on every unpaused tick, whether or not Fx is ready.
            KindleSummonFx.tick(level);
        }
    }

    /**
     * Added to an entity id to form that Koz's light stream key.
     */
    private static final int LIGHT_STREAM_BASE = 7_300_000;

    /**
     * Per-Koz tick. It reads sleep (s) and pet (p) as blend weights, so s = 0 gives the awake
     * value of each Mth.lerp and s = 1 gives the asleep value. Worked light values: awake at scale
     * 1 gives 11 * min(1, 1.3) = 11; asleep at scale 0.5 gives 7 * 0.8 = 5.6, which rounds to 6.
     */
    private static void tickKoz(ClientLevel level, KozEntity koz) {
        RandomSource r = level.random;
        float s = koz.sleep, p = koz.pet;
        float awake = 1 - s;
        float scale = koz.renderScale(0);
        int a = koz.getAction();

        // Hearth-light, scaled with size and dimmed in sleep. The slot is reserved
        // per entity id (× 4).
        int light = scale < 0.05f ? 0 : Math.round(Mth.lerp(s, 11.0f, 7.0f)
                * Math.min(1f, scale + 0.3f));
        // When light is 0 the position passed is null. The intensity argument is still clamped to
        // at least 1.
        FireLight.set(level, (LIGHT_STREAM_BASE + koz.getId()) * 4,
                light > 0 ? koz.position().add(0, 0.5, 0) : null, Math.max(1, light));
        // The id is recorded even when the light is 0, so the stream gets cleared once the Koz
        // leaves range.
        LIT.add(koz.getId());
        // The light is updated even when Fx is not ready; only the particle work is skipped.
        if (!Fx.ready()) return;

        Vec3 vel = koz.getDeltaMovement();

        // Fires with 50% chance per tick. The return skips every later effect, including death
        // embers and heap creation.
        if (koz.isInWaterOrBubble()) { // submerged: steam only
            if (r.nextFloat() < 0.5f) FireFx.steam(level, koz.position().add(0, 0.6, 0), 0.6f);
            return;
        }

        // === the feature flames (only while the emitter matrices are fresh) ===
        boolean fresh = level.getGameTime() - koz.emitStamp <= 3;
        // A dying Koz (deathTime > 0) gets no body flames, only the death embers further down.
        if (fresh && scale > 0.05f && koz.deathTime == 0) {
            // Heat raises the rate; moods and some actions scale it further.
            float mult = 1.0f + 0.12f * koz.getHeat();
            if (koz.mood(4)) mult *= 1.4f;
            if (koz.mood(1) || koz.mood(2)) mult *= 0.6f;
            if (a == 28) mult *= 2.2f;
            if (a == 3 || a == 21) mult *= 1.35f;
            // Awake with run 0, mult 1 and scale 1 this gives 14 flames per tick. run = 1 gives
            // 19. Fully asleep gives 4 before mult and scale.
            int n = Math.round(Mth.lerp(s, 14.0f + 5.0f * koz.run, 4.0f) * mult * scale);
            // DATA is a flat array of 8 floats per emitter: the matrix index, a position in model
            // pixels (divided by 16 below), a normal, and a base size. total is the number of
            // emitters.
            int total = KozEmitters.DATA.length / 8;
            Vector3f pos = new Vector3f(), nrm = new Vector3f();
            for (int i = 0; i < n; i++) {
                // Picks a random emitter; e is the offset of its first float.
                int e = r.nextInt(total) * 8;
                Matrix4f m = koz.emitMats[(int) KozEmitters.DATA[e]];
                // A missing matrix skips this draw without a retry, so fewer than n flames may
                // spawn.
                if (m == null) continue;
                m.transformPosition(KozEmitters.DATA[e + 1] / 16f, KozEmitters.DATA[e + 2] / 16f,
                        KozEmitters.DATA[e + 3] / 16f, pos);
                m.transformDirection(KozEmitters.DATA[e + 4], KozEmitters.DATA[e + 5], KozEmitters.DATA[e + 6], nrm);
                // Normalising only above a tiny length avoids turning a zero normal into NaN.
                if (nrm.lengthSquared() > 1e-6f) nrm.normalize();
                // The matrix output is an offset from the entity position, not a world coordinate.
                Vec3 pp = koz.position().add(pos.x, pos.y, pos.z);
                // multi-scale sizes: mostly small, some medium, a few large
                float x = r.nextFloat();
                // About 62% of flames are small (0.45–0.85), 31% medium (0.95–1.4) and 7% large
                // (1.6–2.3).
                float var = x < 0.62f ? 0.45f + r.nextFloat() * 0.4f
                        : (x < 0.93f ? 0.95f + r.nextFloat() * 0.45f : 1.6f + r.nextFloat() * 0.7f);
                if (a == 28) var *= 1.3f;
                // Sleep shrinks the flame to 70% of its awake size at s = 1.
                float size = KozEmitters.DATA[e + 7] * var * Mth.lerp(s, 1.0f, 0.7f);
                body(level, r, pp, new Vec3(nrm.x, nrm.y, nrm.z), vel, size);
            }
        }

        // Body yaw in radians. local() uses it for offsets, while actionFx aims its fwd vector by
        // head yaw instead.
        float yaw = koz.yBodyRot * Mth.DEG_TO_RAD;

        // === action theatrics ===
        actionFx(level, r, koz, yaw, vel);

        // === status-icon pings spawn as it pops ===
        iconFx(level, r, koz);

        // === mood auras ===
        moodFx(level, r, koz, yaw);

        // === scorch foot marks with the gait ===
        pawScorch(level, koz, yaw);

        // === idle embers ===
        if (scale > 0.5f && r.nextFloat() < 0.07f * (0.4f + 0.6f * awake)) {
            // Chance per tick is 0.07 * (0.4 + 0.6 * awake): 7% when awake, 2.8% when asleep. Both
            // scale and height shrink toward sleep.
            Vec3 pp = local(koz, yaw, (r.nextFloat() - 0.5f) * 6.0f, Mth.lerp(s, 10.0f, 6.0f),
                    (r.nextFloat() - 0.3f) * 6.0f);
            FireFx.ember(level, pp, vel.scale(0.5).add((r.nextDouble() - 0.5) * 0.02,
                    0.03 + r.nextDouble() * 0.03, (r.nextDouble() - 0.5) * 0.02));
        }
        // Petting embers begin above p = 0.3. At p = 1 the chance is 45% per tick.
        if (p > 0.3f && r.nextFloat() < 0.45f * p) {
            Vec3 pp = local(koz, yaw, (r.nextFloat() - 0.5f) * 7.0f,
                    11.0f + r.nextFloat() * 3.0f, -5.0f + (r.nextFloat() - 0.5f) * 4.0f);
            FireFx.ember(level, pp, new Vec3((r.nextDouble() - 0.5) * 0.05, 0.05 + r.nextDouble() * 0.04,
                    (r.nextDouble() - 0.5) * 0.05));
        }

        // === death: embers spill as it wilts ===
        if (koz.deathTime > 0) {
            for (int i = 0; i < 4; i++) {
                Vec3 pp = koz.position().add((r.nextDouble() - 0.5) * 0.5,
                        r.nextDouble() * 0.5, (r.nextDouble() - 0.5) * 0.5);
                FireFx.ember(level, pp, new Vec3((r.nextDouble() - 0.5) * 0.06,
                        0.02 + r.nextDouble() * 0.05, (r.nextDouble() - 0.5) * 0.06));
            }
            // A heap is added only on the tick where deathTime is exactly 1. It appears only if
            // tickKoz ran for this Koz on that tick (in range and not submerged).
            if (koz.deathTime == 1)
                HEAPS.add(new Heap(koz.position(), level.getGameTime())); // and the pile is left
        }
    }

    /** Mouth point (from emitter matrix 1 while fresh, else a body-space fallback). */
    private static Vec3 mouth(KozEntity koz, float yaw) {
        Matrix4f m = koz.emitMats[1];
        // Uses the same 3-tick freshness rule as the body flames in tickKoz.
        if (m != null && koz.level().getGameTime() - koz.emitStamp <= 3) {
            Vector3f pp = m.transformPosition(0, 0.5f/16f, -0.525f, new Vector3f());
            return koz.position().add(pp.x, pp.y, pp.z);
        }
        return local(koz, yaw, 0, 9.5f, -11.5f);
    }

    /**
     * Converts a yaw in radians to a unit horizontal vector. Yaw 0 gives (0, 0, 1), i.e. +Z.
     */
    private static Vec3 forward(float yaw) {
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    /** Per-action flame theatrics. */
    private static void actionFx(ClientLevel level, RandomSource r, KozEntity koz, float yaw, Vec3 vel) {
        int a = koz.getAction();
        // Most cases test age against exact values, so each such burst fires only on the tick the
        // age matches.
        int age = koz.actionAge;
        // Aimed effects follow the head, while local() offsets follow body yaw.
        Vec3 fwd = forward(koz.getYHeadRot() * Mth.DEG_TO_RAD);
        switch (a) {
            case 1 -> { // periodic sniffing whuffs
                // Age 0 matches too, so the first sniff plays at once, then every 9 ticks.
                if (age % 9 == 0)
                    sound(level, koz, SoundEvents.FOX_SNIFF, 0.35f, 1.5f + r.nextFloat() * 0.3f);
            }
            case 2 -> { // a short fire-snort, a fizzing breath cone
                if (age == 10) {
                    // d points forward and 0.2 down without normalising, so its length is about
                    // 1.02.
                    Vec3 nose = mouth(koz, yaw), d = fwd.add(0, -0.2, 0);
                    for (int i = 0; i < 12; i++)
                        FireFx.ember(level, nose, d.scale(0.08 + r.nextDouble() * 0.08)
                                .add((r.nextDouble() - 0.5) * 0.08, r.nextDouble() * 0.05,
                                        (r.nextDouble() - 0.5) * 0.08));
                    for (int i = 0; i < 4; i++)
                        body(level, r, nose, d, d.scale(0.12), 0.9f + r.nextFloat() * 0.6f);
                    FireFx.smoke(level, nose, d.scale(0.05), 0.4f);
                    sound(level, koz, SoundEvents.FOX_SNIFF, 0.7f, 1.7f);
                }
            }
            case 7 -> {
                // Six embers at the feet, once, at age 25.
                if (age == 25) puff(level, r, koz.position(), 6);
            }
            case 8 -> { // embers thrown outward around the body
                if (age > 4 && age < 22)
                    for (int i = 0; i < 2; i++) {
                        Vec3 pp = local(koz, yaw, (r.nextFloat() - 0.5f) * 10, 7 + r.nextFloat() * 4,
                                (r.nextFloat() - 0.5f) * 10);
                        // Horizontal direction from the body centre out to the spawn point. The
                        // length guard avoids normalising a near-zero vector.
                        Vec3 out = new Vec3(pp.x - koz.getX(), 0, pp.z - koz.getZ());
                        if (out.lengthSqr() > 1e-5) out = out.normalize();
                        FireFx.ember(level, pp, out.scale(0.1 + r.nextDouble() * 0.06).add(0, 0.05, 0));
                    }
            }
            case 13 -> { // claws dig the floor
                BlockPos below = koz.blockPosition().below();
                // A snow layer sits in the entity's own block, so it is used instead of the block
                // below.
                BlockState st = level.getBlockState(koz.blockPosition()).is(Blocks.SNOW)
                        ? level.getBlockState(koz.blockPosition()) : level.getBlockState(below);
                if (!st.isAir() && r.nextFloat() < 0.8f) {
                    Vec3 pp = local(koz, yaw, (r.nextFloat() - 0.5f) * 3.0f, 1.0f, -4.0f);
                    Vec3 back = fwd.scale(-0.12 - r.nextDouble() * 0.08);
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, st),
                            pp.x, pp.y, pp.z, back.x, 0.15 + r.nextDouble() * 0.1, back.z);
                }
                // Every 6th tick plays the hit sound of whatever block was chosen.
                if (age % 6 == 0 && !st.isAir())
                    sound(level, koz, st.getSoundType().getHitSound(), 0.3f, 1.4f);
            }
            case 15 -> { // slow drift of embers around the body
                if (r.nextFloat() < 0.2f)
                    FireFx.ember(level, local(koz, yaw, (r.nextFloat() - 0.5f) * 14,
                            6 + r.nextFloat() * 10, (r.nextFloat() - 0.5f) * 14), new Vec3(0, 0.04, 0));
            }
            case 18 -> {
                if (age == 1) puff(level, r, koz.position().add(0, 0.3, 0), 8);
            }
            case 19 -> { // weak nose puffs
                if (age % 12 == 0) FireFx.smoke(level, mouth(koz, yaw), fwd.scale(0.03), 0.35f);
            }
            case 26 -> { // flames rise from the ground into the form
                // Non-zero spawn variants are handled by formVariantFx. The break leaves this case
                // so the default ground eruption does not also run.
                if (koz.getSpawnVariant() != 0) { formVariantFx(level, r, koz, age); break; }
                Vec3 c = koz.position();
                BlockState st = level.getBlockState(koz.blockPosition().below());
                // At age 0: one large scorch, plus five marks 72° apart with up to 25° of jitter,
                // 0.45 blocks out.
                if (age == 0) {
                    // lingering scorch ring + radial marks
                    FlameFormClient.addScorch(level, c.x, c.y, c.z, r.nextFloat() * 360f, 2.4f);
                    for (int i = 0; i < 5; i++) {
                        float ang = i * 72f + r.nextFloat() * 25f;
                        Vec3 d = Vec3.directionFromRotation(0, ang);
                        FlameFormClient.addScorch(level, c.x + d.x * 0.45, c.y, c.z + d.z * 0.45, ang, 1.2f);
                    }
                }
                // Ages 0–4 spawn one set per tick and ages 5–25 three, giving 5 + 21 * 3 = 68 sets
                // per run.
                if (age < 26) {
                    // eruption: one particle per tick at first, then three
                    int n = age < 5 ? 1 : 3;
                    for (int i = 0; i < n; i++) {
                        double ang = r.nextDouble() * Math.PI * 2, rad = r.nextDouble() * 0.35;
                        Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                        if (!st.isAir()) // ground blocks curl up alongside
                            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, st),
                                    c.x + d.x * rad, c.y + 0.05, c.z + d.z * rad,
                                    d.x * 0.12, 0.2 + r.nextDouble() * 0.2, d.z * 0.12);
                        flame(level, r, c.add(d.scale(0.2 + rad)).add(0, 0.03, 0),
                                new Vec3(d.x * 0.02, 0.03 + r.nextDouble() * 0.03, d.z * 0.02),
                                0.7f + r.nextFloat() * 0.8f, 7);
                        if (r.nextFloat() < 0.6f)
                            FireFx.ember(level, c.add(d.scale(rad)).add(0, 0.05, 0),
                                    new Vec3(d.x * 0.06, 0.08 + r.nextDouble() * 0.1, d.z * 0.06));
                    }
                    // The break sound plays at ages 0, 5, 10, 15, 20 and 25 when there is ground.
                    if (age % 5 == 0 && !st.isAir())
                        sound(level, koz, st.getSoundType().getBreakSound(), 0.5f, 0.9f + r.nextFloat() * 0.2f);
                }
                if (age == 6 || age == 16) FireFx.smoke(level, c.add(0, 0.1, 0), Vec3.ZERO, 0.5f);
                // The closing puff comes two ticks after the eruption window ends.
                if (age == 28) puff(level, r, c.add(0, 0.35, 0), 12);
            }
            case 27 -> { // embers homing on the owner's hand (client-side)
                // Runs only when the owner resolves to a LivingEntity on the client. It then
                // spawns six homing embers every tick of the action.
                if (koz.getOwner() instanceof LivingEntity o)
                    for (int i = 0; i < 6; i++) {
                        Vec3 p = koz.position().add((r.nextDouble() - 0.5) * 0.4,
                                0.15 + r.nextDouble() * 0.45, (r.nextDouble() - 0.5) * 0.4);
                        homingEmber(level, r, p, o);
                    }
            }
            case 29 -> { // burst, leaving an ember pile
                if (age == 0) {
                    FireFx.explosion(level, koz.position().add(0, 0.35, 0), new Vec3(0, 1, 0), 1.1f);
                    // Age 0 gives a single explosion and one heap, which is ticked later by
                    // tickHeaps.
                    HEAPS.add(new Heap(koz.position(), level.getGameTime()));
                }
            }
            case 30 -> { // fiery snap-jaw arc
                if (age == 6) {
                    Vec3 c = koz.position().add(0, 0.4, 0).add(fwd.scale(0.55));
                    // side is fwd turned 90° in the horizontal plane. i from -3 to 3 places 7
                    // flames 0.09 apart, with the centre one highest (+0.1) and each step out 0.03
                    // lower.
                    Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
                    for (int i = -3; i <= 3; i++) {
                        Vec3 p = c.add(side.scale(i * 0.09)).add(0, -Math.abs(i) * 0.03 + 0.1, 0);
                        flame(level, r, p, fwd.scale(0.05).add(side.scale(-i * 0.01)), 0.9f, 7);
                    }
                    sound(level, koz, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.7f);
                }
            }
            case 31 -> { // full flame ring at the impact window
                if (age == 9) {
                    for (int i = 0; i < 18; i++) {
                        // Eighteen flames 20° apart on a radius of 0.5.
                        double ang = i / 18.0 * Math.PI * 2;
                        Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                        flame(level, r, koz.position().add(0, 0.25, 0).add(d.scale(0.5)),
                                d.scale(0.12), 0.9f, 8);
                    }
                    sound(level, koz, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.3f);
                }
            }
            case 32 -> { // flame trail while airborne
                // Ages 7 through 19, only while airborne, with two flames per tick pushed against
                // the direction of motion.
                if (age > 6 && age < 20 && !koz.onGround())
                    for (int i = 0; i < 2; i++)
                        flame(level, r, koz.position().add(0, 0.3, 0), vel.scale(-0.2), 1.0f, 8);
            }
            case 33 -> { // launch a bolt at each spit frame; steered client-side
                // One bolt is made per matching entry in SPIT_FRAMES. With no target found, it
                // aims 6 blocks ahead of the head.
                for (int f : KozEntity.SPIT_FRAMES) if (age == f) {
                    Bolt b = new Bolt();
                    b.pos = mouth(koz, yaw);
                    b.targetId = koz.getTargetId();
                    Entity t = level.getEntity(b.targetId);
                    Vec3 aim = t != null ? t.position().add(0, t.getBbHeight() * 0.5, 0)
                            : b.pos.add(fwd.scale(6));
                    // Launch speed is 0.8 blocks per tick; tickBolts keeps steering toward that
                    // speed.
                    b.vel = aim.subtract(b.pos).normalize().scale(0.8);
                    BOLTS.add(b);
                    puff(level, r, b.pos, 3);
                }
            }
            case 34 -> { // held flame stream from the mouth toward the target
                // Ages 5 through 24 inclusive, three stream flames each, 60 in all. It aims at 40%
                // of the target's height, or straight ahead when there is no target.
                if (age >= 5 && age <= 24) {
                    Vec3 m = mouth(koz, yaw);
                    Entity t = level.getEntity(koz.getTargetId());
                    Vec3 dir = t != null
                            ? t.position().add(0, t.getBbHeight() * 0.4, 0).subtract(m).normalize() : fwd;
                    for (int i = 0; i < 3; i++) {
                        Vec3 v = dir.scale(0.45 + r.nextDouble() * 0.2)
                                .add((r.nextDouble() - 0.5) * 0.12, (r.nextDouble() - 0.5) * 0.08,
                                        (r.nextDouble() - 0.5) * 0.12);
                        FireFx.streamFlame(level, m, v, r.nextFloat(), 0.45f + r.nextFloat() * 0.2f, null);
                    }
                }
            }
            case 35 -> { // outward flame ring burst
                if (age == 10) {
                    // Twenty-eight flames about 12.9° apart, slightly lifted and pushed outward.
                    for (int i = 0; i < 28; i++) {
                        double ang = i / 28.0 * Math.PI * 2;
                        Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                        flame(level, r, koz.position().add(0, 0.2 + r.nextDouble() * 0.3, 0).add(d.scale(0.4)),
                                d.scale(0.2).add(0, 0.03, 0), 1.3f, 10);
                    }
                    puff(level, r, koz.position().add(0, 0.3, 0), 12);
                }
            }
            case 40 -> { // little kick-dust at the paws
                if (age == 10) {
                    puff(level, r, koz.position(), 6);
                    BlockState st = level.getBlockState(koz.blockPosition().below());
                    // Eight block particles of the floor block, only when the block is not air.
                    if (!st.isAir())
                        for (int i = 0; i < 8; i++)
                            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, st),
                                    koz.getX(), koz.getY() + 0.1, koz.getZ(),
                                    (r.nextDouble() - 0.5) * 0.2, 0.1, (r.nextDouble() - 0.5) * 0.2);
                }
            }
            case 41 -> { // an ember bobbing in front of the body
                // Spawns once at age 1. The ember's own motion callback ends it early if the
                // action changes.
                if (age == 1) baitEmber(level, r, koz);
            }
            case 42 -> { // nose puff
                if (age == 1) {
                    Vec3 m = mouth(koz, yaw);
                    puff(level, r, m, 5);
                }
            }
            case 44 -> { // coal crumbs while eating, then a flare
                // Crumbs fall at ages 0, 5, … 35, eight in total.
                if (age < 36 && age % 5 == 0) {
                    Vec3 m = mouth(koz, yaw);
                    level.addParticle(new ItemParticleOption(ParticleTypes.ITEM,
                            new ItemStack(Items.COAL)), m.x, m.y, m.z,
                            (r.nextDouble() - 0.5) * 0.08, 0.1, (r.nextDouble() - 0.5) * 0.08);
                }
                if (age == 12) { // the gulp: an upward flame blossom
                    for (int i = 0; i < 18; i++) {
                        double ang = r.nextDouble() * Math.PI * 2;
                        flame(level, r, koz.position().add(Math.cos(ang) * 0.2, 0.3 + r.nextDouble() * 0.4,
                                        Math.sin(ang) * 0.2),
                                new Vec3(Math.cos(ang) * 0.04, 0.06, Math.sin(ang) * 0.04),
                                1.2f + r.nextFloat() * 0.6f, 9);
                    }
                }
                // The closing smoke comes after the crumbs and the age-12 flare.
                if (age == 44) FireFx.smoke(level, mouth(koz, yaw), fwd.scale(0.04).add(0, 0.03, 0), 0.5f);
            }
            default -> {
            }
        }
    }

    /** Spawn-variant effects for action 26. */
    private static void formVariantFx(ClientLevel level, RandomSource r, KozEntity koz, int age) {
        Vec3 c = koz.position();
        switch (koz.getSpawnVariant()) {
            case 1 -> { // flames spiral inward around the body
                if (age < 22) {
                    // k falls from 1 at age 0 to about 0.045 at age 21, so the radius shrinks from
                    // 0.75 to about 0.27.
                    float k = 1f - age / 22f; // spiral radius shrinks over time
                    for (int i = 0; i < 4; i++) {
                        // The spiral turns 0.55 rad per tick, with four arms 90° apart and a
                        // little jitter.
                        double ang = age * 0.55 + i * Math.PI / 2 + r.nextDouble() * 0.3;
                        double rad = 0.25 + 0.5 * k;
                        // The height spread grows as k falls: 0.3 at age 0, about 0.59 by age 21.
                        Vec3 p = c.add(Math.cos(ang) * rad, 0.05 + r.nextDouble() * 0.6 * (1 - k * 0.5f),
                                Math.sin(ang) * rad);
                        // Tangent to the circle with a small upward lean, scaled to a speed near
                        // 0.07.
                        Vec3 tang = new Vec3(-Math.sin(ang), 0.25, Math.cos(ang)).scale(0.07);
                        flame(level, r, p, tang, 0.8f + r.nextFloat() * 0.6f, 7);
                        if (r.nextFloat() < 0.5f) FireFx.ember(level, p,
                                c.add(0, 0.35, 0).subtract(p).scale(0.08)); // pulled back to center
                    }
                    if (age == 0) FlameFormClient.addScorch(level, c.x, c.y, c.z, r.nextFloat() * 360f, 2f);
                }
                if (age == 20) puff(level, r, c.add(0, 0.35, 0), 14);
            }
            case 2 -> { // a ring of low flames plus a central column
                if (age < 24) {
                    for (int i = 0; i < 5; i++) {
                        double ang = r.nextDouble() * Math.PI * 2;
                        Vec3 p = c.add(Math.cos(ang) * 0.6, 0.03, Math.sin(ang) * 0.6);
                        flame(level, r, p, new Vec3(0, 0.03, 0), 0.9f + r.nextFloat() * 0.6f, 8);
                    }
                    // The central column runs only for ages 0–15, with a 70% chance per tick.
                    if (age < 16 && r.nextFloat() < 0.7f)
                        flame(level, r, c.add((r.nextDouble() - 0.5) * 0.3, 0.05, (r.nextDouble() - 0.5) * 0.3),
                                new Vec3(0, 0.06, 0), 1.3f, 9);
                }
                if (age == 18) puff(level, r, c.add(0, 0.3, 0), 10);
            }
            case 3 -> { // ring burst in the air, trail while falling, puff on landing
                if (age == 0) {
                    for (int i = 0; i < 20; i++) {
                        double ang = i / 20.0 * Math.PI * 2;
                        Vec3 d = new Vec3(Math.cos(ang), 0.2, Math.sin(ang));
                        flame(level, r, c.add(0, 0.5, 0), d.scale(0.16), 1.1f, 8);
                    }
                    puff(level, r, c.add(0, 0.5, 0), 14);
                    FireFx.smoke(level, c.add(0, 0.6, 0), Vec3.ZERO, 0.5f);
                }
                // The falling trail lasts until age 13 while airborne, pushed opposite to the
                // current motion.
                if (age < 14 && !koz.onGround())
                    flame(level, r, c.add(0, 0.3, 0), koz.getDeltaMovement().scale(-0.3), 1.0f, 7); // trail
                // Within ages 7–17, age % 20 == 13 matches only age 13. The result is one landing
                // puff, if grounded then and actW[26] is above 0.5.
                if (koz.onGround() && age > 6 && age < 18 && koz.actW[26] > 0.5f) { // impact spray
                    if (age % 20 == 13) puff(level, r, c, 6);
                }
            }
            default -> { }
        }
    }

    /** Approximate world position of the owner's right hand. */
    private static Vec3 ownerHand(LivingEntity o) {
        float yaw = o.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        return o.position().add(0, o.getBbHeight() * 0.58, 0)
                .add(forward(yaw).scale(0.3)).add(right.scale(0.33));
    }

    /**
     * An ember seeking the owner's hand — client-side only:
     * blends its velocity toward the hand each tick and removes itself on
     * arrival, or when the owner is no longer alive.
     */
    private static void homingEmber(ClientLevel level, RandomSource r, Vec3 p, LivingEntity o) {
        Vec3 hand = ownerHand(o);
        // Starts with a slow 0.05 push toward the hand, plus a random scatter and a 0.04–0.09
        // upward kick.
        Vec3 v0 = hand.subtract(p).normalize().scale(0.05)
                .add((r.nextDouble() - 0.5) * 0.08, 0.04 + r.nextDouble() * 0.05,
                        (r.nextDouble() - 0.5) * 0.08);
        FxParticle q = FireFx.ember(level, p, v0);
        q.life(60); // even a fully escaped orbit expires
        // Cruise speed is chosen once per ember, between 0.16 and 0.24, and captured by the
        // callback.
        double speed = 0.16 + r.nextDouble() * 0.08;
        // The callback sets velocity and then calls integrate() itself to move the particle; each
        // return that comes before integrate leaves the particle unmoved that call.
        q.motion(e -> {
            if (!o.isAlive()) { e.remove(); return; }
            Vec3 h = ownerHand(o);
            Vec3 to = h.subtract(e.px(), e.py(), e.pz());
            double d = to.length();
            if (d < 0.14) { e.remove(); return; } // reached the hand — spark gone
            // Blend weight per call: clamped to 0.15 at age 0, about 0.17 at age 1, reaching the
            // 0.45 cap by age 3.
            double k = Mth.clamp(e.age() / 6.0, 0.15, 0.45); // launch slow, gather speed
            // Near the hand the wanted step equals the remaining distance. For example, at d = 0.2
            // with speed 0.2, want lands exactly on the hand.
            double sp = Math.min(speed, d); // slow down into the hand (no overshoot)
            Vec3 want = to.scale(sp / d);
            e.setVel(Mth.lerp(k, e.vx(), want.x), Mth.lerp(k, e.vy(), want.y),
                    Mth.lerp(k, e.vz(), want.z));
            // If the blended speed would cover the remaining distance within 0.02, the ember is
            // removed before moving. Example: d = 0.3 with speed 0.29 removes it.
            if (d <= Math.sqrt(e.vx() * e.vx() + e.vy() * e.vy() + e.vz() * e.vz()) + 0.02) {
                e.remove(); // arrives this tick — don't park on top of the target
                return;
            }
            e.integrate();
        });
    }

    /**
     * An ember that bobs in front of the body while action 41 runs, then
     * flicks upward and drifts off.
     */
    private static void baitEmber(ClientLevel level, RandomSource r, KozEntity koz) {
        float yaw = koz.yBodyRot * Mth.DEG_TO_RAD;
        // The bait point is 0.5 blocks in front of the body and 0.95 up.
        Vec3 bait = koz.position().add(forward(yaw).scale(0.5)).add(0, 0.95, 0);
        FxParticle q = FireFx.ember(level, bait, Vec3.ZERO);
        q.life(66);
        // Random phase so several bait embers do not bob in step.
        double ph = r.nextDouble() * 10; // each ember its own bob
        // While bobbing, velocity corrects the ember toward a point glued to the body.
        q.motion(e -> {
            int ag = e.age();
            // Removed if the Koz dies, or if action 41 ends before age 22. From age 22 on it
            // outlives the action.
            if (!koz.isAlive() || (koz.getAction() != 41 && ag < 22)) {
                e.remove();
                return;
            }
            // Ages 0–22 follow the body. Ages 23–24 get the flick. After that velocity is no
            // longer set here, so the ember keeps drifting from the flick.
            if (ag < 23) {
                float by = koz.yBodyRot * Mth.DEG_TO_RAD;
                Vec3 c = koz.position().add(forward(by).scale(0.5)).add(0, 0.95, 0);
                // The phase advances 0.2 rad per tick. The offsets swing ±0.28 on world X, ±0.1 on
                // Y at double rate and ±0.12 on Z at 0.7 rate; they are not rotated with the body.
                double tt = ag * 0.2 + ph;
                Vec3 want = c.add(Math.sin(tt) * 0.28, Math.sin(tt * 2) * 0.1, Math.cos(tt * 0.7) * 0.12);
                // Each tick closes 35% of the gap to the wanted point, so the ember trails the
                // moving target smoothly.
                e.setVel((want.x - e.px()) * 0.35, (want.y - e.py()) * 0.35, (want.z - e.pz()) * 0.35);
            } else if (ag < 25) { // the flick upward
                // A fresh random sideways drift is drawn at age 23 and again at 24.
                e.setVel((r.nextDouble() - 0.5) * 0.1, 0.22, (r.nextDouble() - 0.5) * 0.1);
            }
            e.integrate();
        });
    }

    /** The modeIcon pop: a soft orbit of embers as it appears, then fading wisps. */
    private static void iconFx(ClientLevel level, RandomSource r, KozEntity koz) {
        // Runs only while the entity's icon countdown is positive.
        if (koz.modeIconTicks <= 0) return;
        double y = koz.getY() + koz.getBbHeight() + 0.42;
        // Age is counted from 70, so modeIconTicks = 70 gives age 0.
        int age = 70 - koz.modeIconTicks;
        // Four embers while modeIconTicks is 67–70, three while it is 1–11. In between, one ember
        // with a 35% chance per tick.
        int n = age < 4 ? 4 : (koz.modeIconTicks < 12 ? 3 : (r.nextFloat() < 0.35f ? 1 : 0));
        for (int i = 0; i < n; i++) {
            double ang = r.nextDouble() * Math.PI * 2, rad = 0.12 + r.nextDouble() * 0.18;
            // The ring has radius 0.12–0.3 around the entity axis, 0.42 above its bounding box,
            // with ±0.15 height jitter.
            Vec3 p = new Vec3(koz.getX() + Math.cos(ang) * rad, y + (r.nextDouble() - 0.5) * 0.3,
                    koz.getZ() + Math.sin(ang) * rad);
            FireFx.ember(level, p, new Vec3(Math.cos(ang) * 0.02, 0.02 + r.nextDouble() * 0.03,
                    Math.sin(ang) * 0.02));
        }
    }

    /** Mood auras. */
    private static void moodFx(ClientLevel level, RandomSource r, KozEntity koz, float yaw) {
        // Mood 1 puts steam above the body with a 25% chance per tick.
        if (koz.mood(1) && r.nextFloat() < 0.25f)
            FireFx.steam(level, local(koz, yaw, (r.nextFloat() - 0.5f) * 8,
                    10 + r.nextFloat() * 4, (r.nextFloat() - 0.5f) * 8), 0.25f);
        // Mood 2 gives a sigh every 40 ticks, but only while sleep is below 0.5.
        if (koz.mood(2) && koz.tickCount % 40 == 0 && koz.sleep < 0.5f)
            FireFx.steam(level, mouth(koz, yaw), 0.2f); // the sighs
        // The snow check uses the entity's own block, where a snow layer sits.
        if (koz.walkAnimation.speed() > 0.1f) { // walking through snow steams
            BlockState st = level.getBlockState(koz.blockPosition());
            if (st.is(Blocks.SNOW) && r.nextFloat() < 0.3f)
                FireFx.steam(level, koz.position().add(0, 0.1, 0), 0.25f);
        }
    }

    /**
     * One faint scorch mark per leg-pair swing, at each paw's ground point,
     * on solid blocks level with the feet only. Step alternation is tracked
     * by the sign of the walk phase.
     */
    private static void pawScorch(ClientLevel level, KozEntity koz, float yaw) {
        // Marks only when grounded, at 90% or more of full scale, and moving.
        if (!koz.onGround() || koz.renderScale(0) < 0.9f
                || koz.walkAnimation.speed() < 0.05f) return;
        // sin(phase * 0.95) changes sign twice per gait cycle. stepSign on the entity stores the
        // last sign, so each flip stamps exactly one pair.
        int sign = Mth.sin(koz.walkAnimation.position() * 0.95f) >= 0 ? 1 : -1;
        if (sign == koz.stepSign) return; // same paw group
        koz.stepSign = sign;
        // With local() axes, positive bx is the body's right and negative bz is forward. So {3,
        // -2.5} is front-right and {-4, 3.5} is back-left; the other set mirrors them.
        float[][] paws = sign > 0 ? new float[][]{{3f, -2.5f}, {-4f, 3.5f}} // cross pairs swing together
                : new float[][]{{-3f, -2.5f}, {4f, 3.5f}};
        for (float[] pw : paws) {
            Vec3 p = local(koz, yaw, pw[0], 0, pw[1]);
            // Samples the block 0.05 below the feet under each paw point.
            BlockPos bp = BlockPos.containing(p.x, koz.getY() - 0.05, p.z);
            BlockState st = level.getBlockState(bp);
            // Skips air and any block holding fluid.
            if (st.isAir() || !st.getFluidState().isEmpty()) continue;
            VoxelShape shape = st.getCollisionShape(level, bp);
            if (shape.isEmpty()) continue;
            // The top is the highest point of the collision shape, so a bottom slab gives
            // bp.getY() + 0.5.
            double top = bp.getY() + shape.max(Direction.Axis.Y);
            // Example: feet at y 64.0 on a slab whose top is 63.5 gives a gap of 0.5, so no mark.
            if (Math.abs(top - koz.getY()) > 0.08) continue; // slabs/steps/snow edge out here
            // The rotation is body yaw in degrees; the scorch size is 0.6.
            FlameFormClient.addScorch(level, p.x, top, p.z, koz.yBodyRot, 0.6f);
        }
    }

    /** Bolts home in on the target, leave a flame trail, and puff on hit, wall or timeout. */
    private static void tickBolts(ClientLevel level) {
        RandomSource r = level.random;
        Iterator<Bolt> it = BOLTS.iterator();
        while (it.hasNext()) {
            Bolt b = it.next();
            // Age is raised before the timeout check, so a bolt that never hits is removed on its
            // 31st tick.
            b.age++;
            Entity t = level.getEntity(b.targetId);
            // Steers only toward a live target; otherwise it flies straight on.
            if (t != null && t.isAlive()) {
                Vec3 want = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(b.pos)
                        .normalize().scale(0.8);
                // Moves 15% toward the wanted velocity per tick. During a turn the speed can dip
                // below 0.8, because it blends two vectors.
                b.vel = b.vel.lerp(want, 0.15); // homing without snapping
            }
            Vec3 from = b.pos;
            b.pos = b.pos.add(b.vel);
            // Flames sit at 0, 1/3 and 2/3 of this tick's step, filling the gap between bolt
            // positions.
            for (int i = 0; i < 3; i++) { // traveling stream: flames sampled along this tick's path
                Vec3 p = from.add(b.vel.scale(i / 3.0));
                flame(level, r, p, b.vel.scale(-0.05), 0.8f + r.nextFloat() * 0.4f, 6);
            }
            if (r.nextFloat() < 0.5f) FireFx.ember(level, b.pos, b.vel.scale(-0.1));
            // Tests only the new position against the target box grown by 0.3.
            boolean hit = t != null && t.getBoundingBox().inflate(0.3).contains(b.pos);
            // Any block with a non-empty collision shape at the bolt's block counts as a wall,
            // even if the point is outside that shape within the block.
            boolean wall = !level.getBlockState(BlockPos.containing(b.pos))
                    .getCollisionShape(level, BlockPos.containing(b.pos)).isEmpty();
            if (hit || wall || b.age > 30) {
                // Seven embers on a hit, four on a wall or timeout.
                puff(level, r, b.pos, hit ? 7 : 4);
                it.remove();
            }
        }
    }

    /**
     * Death piles: embers and small flames rise from the pile, fading over
     * its life, with smoke as it cools.
     */
    private static void tickHeaps(ClientLevel level) {
        RandomSource r = level.random;
        long now = level.getGameTime();
        Iterator<Heap> it = HEAPS.iterator();
        while (it.hasNext()) {
            Heap h = it.next();
            long age = now - h.born();
            // Age 120 still ticks; the heap is removed at 121.
            if (age > HEAP_LIFE) { it.remove(); continue; }
            // k falls linearly from 1 to 0. At age 60, k = 0.5: a 40% chance of a spawn, and
            // within that a 25% chance of a flame.
            float k = 1 - age / (float) HEAP_LIFE;
            if (r.nextFloat() < 0.8f * k) {
                double ang = r.nextDouble() * Math.PI * 2, rad = r.nextDouble() * 0.45;
                Vec3 p = h.pos().add(Math.cos(ang) * rad, 0.03, Math.sin(ang) * rad);
                if (r.nextFloat() < 0.5f * k) // the warm remains: small flames
                    flame(level, r, p, new Vec3(0, 0.01, 0), 0.35f + 0.5f * k * r.nextFloat(), 6);
                FireFx.ember(level, p, new Vec3((r.nextDouble() - 0.5) * 0.02,
                        0.02 + r.nextDouble() * 0.03 * k, (r.nextDouble() - 0.5) * 0.02));
            }
            // Smoke starts after 72 ticks (60% of the life), with a 15% chance per tick.
            if (age > HEAP_LIFE * 0.6 && r.nextFloat() < 0.15f) // ashes cooling
                FireFx.smoke(level, h.pos().add((r.nextDouble() - 0.5) * 0.4, 0.1,
                        (r.nextDouble() - 0.5) * 0.4), Vec3.ZERO, 0.3f);
            // Plays only on the tick where age is exactly 1, so a heap not ticked at that moment
            // stays silent.
            if (age == 1) level.playLocalSound(h.pos().x, h.pos().y, h.pos().z,
                    SoundEvents.FIRE_AMBIENT, SoundSource.NEUTRAL, 0.8f, 1.3f, false);
        }
    }

    /**
     * Spawns n embers scattered in a 0.3 by 0.2 by 0.3 box above the point, drifting upward.
     */
    private static void puff(ClientLevel level, RandomSource r, Vec3 at, int n) {
        for (int i = 0; i < n; i++)
            FireFx.ember(level, at.add((r.nextDouble() - 0.5) * 0.3, r.nextDouble() * 0.2,
                            (r.nextDouble() - 0.5) * 0.3),
                    new Vec3((r.nextDouble() - 0.5) * 0.12, 0.04 + r.nextDouble() * 0.08,
                            (r.nextDouble() - 0.5) * 0.12));
    }

    /**
     * Plays at the entity's feet in the neutral category, without distance delay.
     */
    private static void sound(ClientLevel level, KozEntity koz, SoundEvent s, float vol, float pitch) {
        level.playLocalSound(koz.getX(), koz.getY(), koz.getZ(), s, SoundSource.NEUTRAL, vol, pitch, false);
    }

    /** Body-space offset (model pixels, rotated by yaw) to world position. */
    private static Vec3 local(KozEntity koz, float yaw, float bx, float by, float bz) {
        double s = Mth.sin(yaw), c = Mth.cos(yaw);
        double rx = -c, rz = -s, fx = -s, fz = c;
        double k = 0.045f;
        return new Vec3(koz.getX() + (rx * bx + fx * -bz) * k, koz.getY() + by * k,
                koz.getZ() + (rz * bx + fz * -bz) * k);
    }

    /** One flame particle with the cool tint. */
    private static void flame(ClientLevel level, RandomSource r, Vec3 p, Vec3 v, float size, int life) {
        // Shrinks flames to 72% of the nominal size, as in body().
        float k = 0.72f;
        // Adds a small 0.01 upward bias to the given velocity, and randomly lengthens life by 0–3
        // ticks.
        Fx.flame(level, p.x, p.y, p.z)
                .velocity(v.x, v.y + 0.01, v.z)
                .physics(0.88, -0.0025)
                .size(0.025f * size * k, 0.10f * size * k)
                .life(life + r.nextInt(4))
                .color(1f, 1f, 1f, FireFx.COOL_TINT[0], FireFx.COOL_TINT[1], FireFx.COOL_TINT[2])
                .spawn();
    }

    /** Body flame drifting outward along the surface normal, inheriting the body's motion. */
    private static void body(ClientLevel level, RandomSource r, Vec3 p, Vec3 n, Vec3 inherit, float size) {
        // Shares the same 0.72 size factor as flame().
        float k = 0.72f;
        // Start and end sizes are randomised separately, then scaled by size and k.
        float s0 = (0.022f + r.nextFloat() * 0.012f) * size * k, s1 = (0.085f + r.nextFloat() * 0.05f) * size * k;
        double out = 0.006 + r.nextDouble() * 0.006; // slow settle
        // Spawns 0.02 out along the normal. It keeps 75% of the body's horizontal motion so flames
        // stay with a moving Koz; vertical motion is not inherited.
        FxParticle q = Fx.flame(level, p.x + n.x * 0.02, p.y + n.y * 0.02,
                        p.z + n.z * 0.02)
                .velocity(inherit.x * 0.75 + n.x * out + (r.nextDouble() - 0.5) * 0.006,
                        0.014 + r.nextDouble() * 0.016 + Math.max(0, n.y) * 0.006,
                        inherit.z * 0.75 + n.z * out + (r.nextDouble() - 0.5) * 0.006)
                .physics(0.88, -0.0028)
                .size(s0, s1)
                .life((int) (6 + r.nextInt(5) + size * 2.5f))
                .color(1f, 1f, 1f, FireFx.COOL_TINT[0], FireFx.COOL_TINT[1], FireFx.COOL_TINT[2]);
        q.spawn();
    }
}
