/*
 * Drives the client side of a timed solar-flare event: it keeps a server-synced countdown and
 * turns it into a single effect age e. Every tick and frame, e drives sounds, particles, sky
 * cards, a moving wall of light, fog tint, camera shake, a screen wash and an on-screen timer.
 * onSync stores the two counters, onClientTick advances them locally along with a shared animation
 * clock, and age() converts them to e, where 0..REACT is the build-up and later values count time
 * since the burst. The wave front's distance from the player, derived from e by frontDist, is
 * shared by the particle, wall, fog, shake and wash code. Rendering takes one of three
 * stage-dependent paths, chosen by whether Iris shaders are active and whether shader transparency
 * is on, and Iris's API and pipeline are reached through reflection that is looked up once and
 * cached.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;

import net.mcreator.u.UMod;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * Güneş patlaması istemci efektleri: gök kartları, dalga duvarı, parçacıklar, sesler, ekran tonu ve sayaç.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class SolarFlareClient {
    // ===================== ZAMANLAMA =====================
    static final int REACT   = 600;  // patlamaya kadar hazırlık (tick)
    /**
     * The front arrives 100 ticks after the burst: frontDist gives 2 * (700 - 600) = 200 blocks at
     * the burst, so it closes 2 blocks per tick and reaches 0 at e = 700.
     */
    static final int ARRIVE_E = 700; // dalga cephesinin oyuncuya vardığı e
    static final int TAIL    = 300;
    static final float SPEED = 2.0f;
    private static final int WALL_IN = 95;
    private static final int WALL_OUT = 110;
    /**
     * Also serves as the reference radius: sky() scales its card and ring sizes by R / SKY_R, so
     * drawing at R = 230.4 makes everything 2.304 times larger and keeps the same angular size.
     */
    private static final float SKY_R = 100f;        // vanilla güneş/gök yarıçapı
    private static final float SUN_R = 11f;
    /**
     * Bounds how long the sun card, fog tint and the sinceLast branch of age() stay active after
     * the burst, so e tops out at REACT + SUN_END = 1000 on that branch.
     */
    private static final int SUN_END = 400;     // patlamadan sonra efektin sürdüğü tick

    // ===================== İSTEMCİ STATE =====================
    private static boolean synced;
    /** Patlamaya kalan tick. */
    private static int toBurst;
    /** Son patlamadan bu yana geçen tick. */
    private static int sinceLast = Integer.MAX_VALUE / 2;
    /**
     * Animation counter for texture painting, waves, shake and HUD pulses; it only advances on
     * unpaused, unfrozen ticks with a level and a player present.
     */
    private static int clock;

    /** Önceki tikteki e. */
    private static float lastE = -1;
    private static Vector3f waveSun;
    /**
     * Set before the reflective lookup so a failed lookup is not retried every frame; irisApi and
     * irisSpr then stay cached for later calls.
     */
    private static boolean sprChecked;
    private static Object irisApi;
    private static Method irisSpr;

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private SolarFlareClient() {
    }

    // ===================== SENKRON =====================

    /** Sunucudan gelen durum. */
    public static void onSync(int to, int since) {
        // Both values are in ticks; onClientTick counts them down and up locally between syncs, so
        // a later sync simply overwrites any drift.
        toBurst = to;
        sinceLast = since;
        // Until the first sync, age() returns -1 and every effect stays off; logging out clears
        // this flag again.
        synced = true;
    }

    /** Efekt yaşı: patlamaya kadar 0..REACT, sonra REACT..REACT+SUN_END. -1 = yok. */
    static float age(float pt) {
        // Before the burst, e = REACT - toBurst, so toBurst = 250 at pt = 0 gives e = 350. The
        // first branch also wins whenever toBurst has gone negative, letting e keep rising past
        // REACT. Otherwise, for example toBurst = 5000 and sinceLast = 120, e = 600 + 120 = 720
        // until sinceLast exceeds SUN_END.
        if (!synced) return -1;
        float to = toBurst - pt;
        if (to <= REACT) return REACT - to;
        float since = sinceLast + pt;
        if (since <= SUN_END) return REACT + since;
        return -1;
    }

    /** Overworld'de miyiz? */
    static boolean visible() {
        // Used as the gate for every visual and audio effect, so nothing runs in the Nether, the
        // End or with no level loaded.
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.dimension() == Level.OVERWORLD;
    }

    /** Iris'in güneş yolu dönme açısı. */
    static float sunPathRotation() {
        // With Iris shaders off this returns 0 at once, so the reflection below is never touched
        // on the vanilla path.
        if (!OpaqueDepth.irisShaders()) return 0; // reflection maliyeti vanilla yolunda atlanır
        if (!sprChecked) {
            sprChecked = true;
            try {
                // Looks up the Iris API singleton and its getter reflectively; any failure,
                // including a missing class, leaves irisSpr null and the rotation then stays 0.
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisSpr = api.getMethod("getSunPathRotation");
            } catch (Throwable t) { irisSpr = null; } // iris yok
        }
        if (irisSpr == null) return 0;
        // The reflective result is unboxed to float; any failure during the call also falls back
        // to 0 degrees.
        try { return (float) irisSpr.invoke(irisApi); } catch (Throwable t) { return 0; }
    }

    /** Güneş yörüngesinin göksel dönüşümü (MC'nin -90° + gün saati + Iris'in spr'i). */
    static org.joml.Matrix3f celestial(net.minecraft.client.multiplayer.ClientLevel level, float pt) {
        // JOML post-multiplies, so a vector is first turned by X (time of day times 2π), then by Z
        // (Iris sun-path tilt), then by Y (-90°). For example, time of day 0 keeps (0,1,0)
        // straight up, while .25 with no tilt turns it to (-1,0,0).
        return new org.joml.Matrix3f()
                .rotateY((float) Math.toRadians(-90))
                .rotateZ((float) Math.toRadians(sunPathRotation()))
                .rotateX(level.getTimeOfDay(pt) * (float) (2 * Math.PI));
    }

    /** Güneşin gökteki yönü (birim), dünya uzayında. */
    static Vector3f sunDir(net.minecraft.client.multiplayer.ClientLevel level, float pt) {
        // The celestial up axis is the sun position; sky() also takes the transformed X and Z axes
        // as e1 and e2 to span the plane around it.
        return celestial(level, pt).transform(new Vector3f(0, 1, 0));
    }

    /** Dalga ön cephesi için ışık yönü (sunDir). */
    static Vector3f waveSun(net.minecraft.client.multiplayer.ClientLevel level, float pt) { return sunDir(level, pt); }

    // ===================== İSTEMCİ TAMLAMASI =====================

    /** Dalga cephesinin oyuncuya uzaklığı (blok). */
    static float frontDist(float e) { return 2f * (ARRIVE_E - e); }

    /**
     * Smoothstep: clamps x into 0..1 between a and b and eases both ends, so smooth(0, 5, 2.5) =
     * .5 and anything past b returns 1.
     */
    private static float smooth(float a, float b, float x) {
        float t = Mth.clamp((x - a) / (b - a), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Client tick handler and the only place the synced counters and clock advance, which keeps
     * time consistent between the sounds, particles and texture painting it triggers.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Pausing or the frozen flag halts the whole timeline here, so counters do not drift from
        // the server while the game is stopped.
        if (FxClock.frozen() || mc.isPaused()) return;
        clock++;
        if (synced) {
            toBurst--;
            // sinceLast saturates at MAX_VALUE / 2, its initial "long ago" value, so it never
            // overflows into a negative that would reactivate age().
            if (sinceLast < Integer.MAX_VALUE / 2) sinceLast++;
        }
        float e = age(0);
        // With no active event, the wave direction and last age are dropped and the foliage state
        // is cleared, so a later event starts fresh.
        if (e < 0) {
            waveSun = null;
            lastE = -1;
            FlareFoliage.clear();
            return;
        }
        // e geriye sıçradıysa (yeni olay) yaprak animasyonunu sıfırla
        if (lastE >= 0 && e < lastE - 2) {
            FlareFoliage.clear();
            lastE = -1;
        }
        if (visible()) {
            // Runs before lastE is updated, because sounds() needs the previous and current e to
            // detect threshold crossings.
            sounds(lastE, e);          // lastE<0 = ilk tik
            FlareFoliage.tick(mc, e);
            paint(e);
            dust(mc, e);
        } else {
            FlareFoliage.clear();
        }
        // Stored only after an active tick; every early return above either resets it or leaves it
        // for the next comparison.
        lastE = e;
    }

    /**
     * Registers the flare sky shader and hands the loaded instance to FlareTextures.skyShader. If
     * loading throws IOException, the failure is only logged and that field is not assigned here.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // POSITION_TEX_COLOR matches the vertices tex() writes when particleFmt is false:
            // position, UV and colour.
            event.registerShader(
                    new net.minecraft.client.renderer.ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("u_", "flare_sky"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    sh -> net.mcreator.u.fx.client.FlareTextures.skyShader = sh);
        } catch (java.io.IOException ex) {
            UMod.LOGGER.warn("flare_sky shader yuklenemedi (bulut maskesi kapali)", ex);
        }
    }

    /**
     * ResourceManagerReloadListener runs resetSunSize on each resource reload, so the next
     * sunCoreFrac() call re-measures the possibly replaced sun texture.
     */
    @SubscribeEvent
    public static void onReloadListeners(RegisterClientReloadListenersEvent event) {
        // Kaynak paketi yeniden yüklendi: güneş boyutunu baştan ölç
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) rm -> resetSunSize());
    }

    /**
     * Clearing synced makes age() return -1, so every tick, render and HUD handler stops until the
     * next onSync.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        synced = false;
        waveSun = null;
        FlareFoliage.clear();
    }

    // ----- SES: e belirli eşikleri geçtiğinde çalınır -----

    private static boolean crossed(float from, float to, float at) { return from < at && to >= at; }

    /**
     * Uses crossed(from, to, at), which fires when from < at <= to, so each threshold plays once
     * as e passes it. On a first tick, from = to - 1 limits it to that one-tick window; joining at
     * e = 350.2 therefore replays neither the 150 nor the 300 rumble.
     */
    private static void sounds(float from, float to) {
        if (from < 0) from = to - 1;     // ilk tik: yalnızca bu tikte geçilen eşikler
        if (crossed(from, to, 1))
            play(SoundEvents.BEACON_AMBIENT, .5f, .9f);
        // Thunder rumbles at rising e; both pitch and volume climb with the index, from pitch .40
        // and volume .12 at 150 to pitch .52 and volume .42 at 580.
        int[] rumbles = {150, 300, 400, 470, 520, 555, 580};                       // artan uğultu
        for (int i = 0; i < rumbles.length; i++)
            if (crossed(from, to, rumbles[i]))
                play(SoundEvents.LIGHTNING_BOLT_THUNDER, .4f + .02f * i, .12f + .05f * i);
        // Fires at e = 560, 40 ticks before the burst.
        if (crossed(from, to, REACT - 40))
            play(SoundEvents.BEACON_DEACTIVATE, .5f, .8f);
        // Burst moment, e = 600: three layered sounds start on the same tick.
        if (crossed(from, to, REACT)) {                                             // patlama anı
            play(SoundEvents.GENERIC_EXPLODE.value(), .35f, .8f);
            play(SoundEvents.LIGHTNING_BOLT_THUNDER, .45f, 1f);
            play(SoundEvents.BEACON_ACTIVATE, .5f, 1f);
        }
        // Fires at e = 610, 10 ticks after the burst.
        if (crossed(from, to, REACT + 10))
            play(SoundEvents.PORTAL_TRIGGER, 1.15f, .45f);
        // Fires at e = 696, 4 ticks before frontDist reaches 0, which leads the front's arrival.
        if (crossed(from, to, ARRIVE_E - 4))                                        // dalga varışı
        {
            play(SoundEvents.BEACON_POWER_SELECT, .6f, 1f);
            play(SoundEvents.AMETHYST_BLOCK_RESONATE, .6f, 1f);
            play(SoundEvents.LIGHTNING_BOLT_THUNDER, 1.4f, .35f);
        }
    }

    /**
     * SimpleSoundInstance.forUI plays a non-positional sound, so every flare sound is heard at the
     * same level wherever the player stands. Arguments are passed as (sound, pitch, volume).
     */
    private static void play(net.minecraft.sounds.SoundEvent s, float pitch, float vol) {
        Minecraft.getInstance().getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(s, pitch, vol));
    }

    // ----- DOKU: kartları her tik boya -----

    private static void paint(float e) {
        // The windows match the render code: the sun is painted while e < 1000, rings for the
        // first 220 ticks after the burst, which covers the last wave (start 68 plus 150 life),
        // and the wall for e in 605..810, the same range as the wall flag in onRenderStage.
        float s = e - REACT;
        if (s < SUN_END) net.mcreator.u.fx.client.FlareTextures.paintSun(e, clock, corePx());
        if (s >= 0 && s < 220) net.mcreator.u.fx.client.FlareTextures.paintRing(clock);
        if (e >= REACT + 5 && e <= REACT + 210) net.mcreator.u.fx.client.FlareTextures.paintWall(clock);
    }

    // ----- PARÇACIK: dalga cephesi yakınında toz ve mum kıvılcımları -----

    private static void dust(Minecraft mc, float e) {
        // Particles spawn only while the front is within 26 blocks on either side. For example, at
        // e = 690, D = 20, so near = .23 and n = (int) (38 * .053) = 2; at D = 0 the full 38 are
        // spawned per tick.
        float D = frontDist(e);
        if (Math.abs(D) > 26) return;               // yalnızca cephe yakınken
        ClientLevel level = mc.level;
        Vector3f s = waveSun(level, 0);
        // u and v span the plane perpendicular to the light direction s, and the front is that
        // plane shifted D along s from the player's eye.
        Vector3f u = basisU(s);
        Vector3f v = new Vector3f(u).cross(s).normalize();
        Vec3 c = mc.player.getEyePosition();
        // The front moves toward -s as e grows, because D shrinks, so particles are pushed the
        // same way the wave travels.
        Vector3f travel = new Vector3f(s).negate(); // ışık yönünde akar
        DustParticleOptions orange = new DustParticleOptions(new Vector3f(1f, .55f, .15f), 1.4f);
        DustParticleOptions gold = new DustParticleOptions(new Vector3f(1f, .85f, .4f), 1.0f);
        float near = 1 - Math.abs(D) / 26;
        int n = (int) (38 * near * near);
        for (int i = 0; i < n; i++) {
            // Offsets: a spreads ±24 blocks along u, b runs from -5.6 to +10.4 along v (biased
            // upward in that frame), and d jitters ±1.5 around the front.
            float a = (RAND.nextFloat() - .5f) * 48;
            float b = (RAND.nextFloat() - .35f) * 16;
            float d = D + (RAND.nextFloat() - .5f) * 3;
            double x = c.x + s.x * d + u.x * a + v.x * b;
            double y = c.y + s.y * d + u.y * a + v.y * b;
            double z = c.z + s.z * d + u.z * a + v.z * b;
            // About 55% orange dust, 25% gold dust with a small fixed upward drift, and 20% wax
            // sparks moving five times faster than the orange dust.
            float r = RAND.nextFloat();
            if (r < .55f)
                level.addParticle(orange, x, y, z,
                        travel.x * .4, travel.y * .4, travel.z * .4);
            else if (r < .8f)
                level.addParticle(gold, x, y, z,
                        travel.x * .3, .02, travel.z * .3);
            else
                level.addParticle(ParticleTypes.WAX_ON, x, y, z, travel.x * 2, travel.y * 2, travel.z * 2);
        }
    }

    /**
     * A single client-side random source shared across ticks; it is used only by dust().
     */
    private static final net.minecraft.util.RandomSource RAND =
            net.minecraft.util.RandomSource.create();

    /** Işığa dik bir birim vektör. */
    static Vector3f basisU(Vector3f s) {
        // The cross product with world up is perpendicular to s. When s is within about 0.01 of
        // vertical that product nearly vanishes, so the fixed (0,0,1) is used instead, which is
        // still perpendicular to a vertical s.
        Vector3f u = new Vector3f(s).cross(0, 1, 0);
        if (u.lengthSquared() < 1e-4f) return new Vector3f(0, 0, 1);
        return u.normalize();
    }

    /**
     * Called once per render stage per frame. Work is dispatched by stage, so the same frame's
     * state, such as irisSkyOk, carries from earlier stages to later ones.
     */
    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage stage = event.getStage();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !visible()) return;
        // Partial tick goes through FxClock.pt before age(), so rendering uses the same adjusted
        // time base the tick side relies on.
        float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        float e = age(pt);
        if (e < 0) return;
        // Returning here skips all drawing during OpaqueDepth's shadow pass, so no flare geometry
        // is drawn in that pass.
        if (OpaqueDepth.shadowPass()) return; // gölge geçişinde çizme
        boolean wall = e >= REACT + 5 && e <= REACT + 210;
        // Distance at which the fallback sky cards are placed: at least 140, or 45% of the far
        // plane; a depthFar of 512 gives 230.4.
        float far = Math.max(140, mc.gameRenderer.getDepthFar() * 0.45f);
        org.joml.Matrix4f pose = event.getPoseStack().last().pose();

        // Foliage renders at AFTER_ENTITIES on both the Iris and the vanilla path, before either
        // branch returns.
        if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES)
            FlareFoliage.render(event, mc, e, pt);

        if (OpaqueDepth.irisShaders()) {
            // Iris: gök AFTER_SKY'da özel-gök aşamasında çizilir; olmazsa AFTER_WEATHER'da yedek yol
            if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
                // AFTER_SKY runs before AFTER_WEATHER in a frame, so this flag decides below, in
                // the same frame, whether the fallback sky must still be drawn.
                irisSkyOk = irisSky(event, mc, e, pt);
                return;
            }
            if (stage != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
            net.minecraft.client.renderer.MultiBufferSource.BufferSource buf =
                    IrisOverlay.world();
            // The fallback passes iris = true so sky() uses the masked sun and ring render types.
            if (!irisSkyOk) sky(buf, pose, mc.level, e, pt, far, true);
            if (wall) wall(buf, pose, mc, e, pt);
            buf.endBatch();
            return;
        }
        // Vanilla path: the sky cards are flushed right after queuing, sun, ring and then
        // PrismRenderTypes.LIGHT, before any later stage draws.
        if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            net.minecraft.client.renderer.MultiBufferSource.BufferSource buf =
                    mc.renderBuffers().bufferSource();
            sky(buf, pose, mc.level, e, pt, far, false);
            buf.endBatch(net.mcreator.u.fx.client.FlareTextures.sun());
            buf.endBatch(net.mcreator.u.fx.client.FlareTextures.ring());
            buf.endBatch(PrismRenderTypes.LIGHT);
        }
        if (!wall) return;
        // With shader transparency on, the wall is drawn directly at AFTER_ENTITIES and the
        // depth-capture path below is skipped.
        if (net.minecraft.client.Minecraft.useShaderTransparency()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                net.minecraft.client.renderer.MultiBufferSource.BufferSource buf =
                        mc.renderBuffers().bufferSource();
                wall(buf, pose, mc, e, pt);
                buf.endBatch(net.mcreator.u.fx.client.FlareTextures.wall());
            }
            return;
        }
        // Otherwise the wall needs two stages in order: OpaqueDepth.capture at
        // AFTER_BLOCK_ENTITIES, then drawing at AFTER_WEATHER only if OpaqueDepth.begin()
        // succeeds.
        if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            OpaqueDepth.capture();
            return;
        }
        if (stage != RenderLevelStageEvent.Stage.AFTER_WEATHER || !OpaqueDepth.begin()) return;
        try {
            net.minecraft.client.renderer.MultiBufferSource.BufferSource buf =
                    mc.renderBuffers().bufferSource();
            wall(buf, pose, mc, e, pt);
            buf.endBatch(net.mcreator.u.fx.client.FlareTextures.wall());
        } finally {
            // OpaqueDepth.end runs in finally so a failure while building or flushing the wall
            // cannot skip it after begin() succeeded.
            OpaqueDepth.end();
        }
    }

    // ===================== IRIS: ÖZEL-GÖK AŞAMASI =====================

    private static boolean irisSkyOk, phaseChecked;
    /**
     * Reflective handles into Iris's pipeline manager and rendering phase, filled once by
     * irisPipeline and reused every frame.
     */
    private static java.lang.reflect.Method getPipelineManager, getPipeline, getPhase, setPhase;
    private static Object customSkyPhase;
    private static final float IRIS_TINT_R = 1.0f;
    private static final float IRIS_TINT_G = 0.5f;
    private static final float IRIS_TINT_B = 0.16f;
    private static final float IRIS_GAIN = 0.55f;
    private static boolean particleFmt;

    /**
     * Iris'in CUSTOM_SKY aşamasına geçip güneş ve halkaları çizer, sonra eski aşamayı geri yükler.
     * Pipeline bulunamazsa false döner.
     */
    private static boolean irisSky(RenderLevelStageEvent event, Minecraft mc, float e, float pt) {
        // Returns false, so AFTER_WEATHER draws the fallback sky, when no pipeline is available or
        // the phase cannot be read or switched.
        Object pipe = irisPipeline();
        if (pipe == null) return false;
        Object old;
        try {
            old = getPhase.invoke(pipe);
            setPhase.invoke(pipe, customSkyPhase);
        } catch (Throwable t) {
            return false;
        }
        // modelview matrisi RenderSystem yığınına verilir, pose birim kalır
        Matrix4fStack vm = RenderSystem.getModelViewStack();
        vm.pushMatrix();
        vm.mul(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        try {
            net.minecraft.client.renderer.MultiBufferSource.BufferSource buf =
                    mc.renderBuffers().bufferSource();
            // Drawn at R = 100, exactly SKY_R, so scale is 1 and the card keeps vanilla's sky
            // size, with the unmasked sun and ring types.
            sky(buf, new Matrix4f(), mc.level, e, pt, 100f, false);
            buf.endBatch(net.mcreator.u.fx.client.FlareTextures.sun());
            buf.endBatch(net.mcreator.u.fx.client.FlareTextures.ring());
        } finally {
            // Restore order matters: pop and re-apply the model-view matrix, then put back the
            // phase saved before switching. Doing this in finally keeps Iris out of CUSTOM_SKY
            // even if drawing throws.
            vm.popMatrix();
            RenderSystem.applyModelViewMatrix();
            try { setPhase.invoke(pipe, old); } catch (Throwable ignored) {}
        }
        return true;
    }

    /**
     * Lazily resolves the Iris classes, the CUSTOM_SKY enum constant and the phase getter and
     * setter. phaseChecked is set first so a failure is logged once and not retried.
     */
    private static Object irisPipeline() {
        if (!phaseChecked) {
            phaseChecked = true;
            try {
                Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
                getPipelineManager = iris.getMethod("getPipelineManager");
                getPipeline = Class.forName("net.irisshaders.iris.pipeline.PipelineManager")
                        .getMethod("getPipelineNullable");
                Class<?> pipeC = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPipeline");
                Object ph = Enum.valueOf((Class) Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase"),
                        "CUSTOM_SKY");
                customSkyPhase = ph;
                getPhase = pipeC.getMethod("getPhase");
                // The setter is found using the enum constant's runtime class, matching the type
                // of the phase being passed in.
                setPhase = pipeC.getMethod("setPhase", ph.getClass());
            } catch (Throwable t) {
                getPipelineManager = null; // iris yok
                UMod.LOGGER.warn("Iris gok asamasi bulunamadi, gunes patlamasi yedek yolla cizilecek", t);
            }
        }
        if (getPipelineManager == null) return null;
        try {
            // Fetches the current pipeline each call, because it can change or be null; a null
            // result or any exception yields null.
            return getPipeline.invoke(getPipelineManager.invoke(null));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Writes a flat-coloured vertex with alpha clamped to 0..1; the UV and full-bright light are
     * added only when particleFmt is set.
     */
    private static void vtx(VertexConsumer vc, org.joml.Matrix4f pose, Vector3f p, float r, float g, float b, float a) {
        vc.addVertex(pose, p.x, p.y, p.z).setColor(r, g, b, Mth.clamp(a, 0, 1));
        if (particleFmt) vc.setUv(.5f, .5f).setLight(0xF000F0);
    }

    /** Dokulu gök vertexi; parçacık formatında sabit turuncu ton ve tam ışık. */
    private static void tex(VertexConsumer vc, org.joml.Matrix4f pose, Vector3f p, float u, float v, float k) {
        // k is clamped and used as vertex alpha, with white colour in the default format; in the
        // particle format it becomes an orange tint at 55% of that alpha.
        k = Mth.clamp(k, 0, 1);
        if (particleFmt)
            vc.addVertex(pose, p.x, p.y, p.z).setUv(u, v).setColor(1f, .5f, .16f, k * .55f);
        else
            vc.addVertex(pose, p.x, p.y, p.z).setUv(u, v).setColor(1f, 1f, 1f, k);
        if (particleFmt) vc.setLight(0xF000F0);
    }

    // ===================== İÇ GÖK =====================

    /** Gök yöneyi: güneş eksenine theta açı, psi azimut. */
    private static Vector3f skyDir(Vector3f sun, Vector3f e1, Vector3f e2, float theta, float psi, float R) {
        // Builds a point on a sphere of radius R: theta is the angle away from the sun and psi the
        // azimuth in the e1/e2 plane. For example, theta = 0 returns sun * R, and theta = 90° with
        // psi = 0 returns e1 * R.
        float st = Mth.sin(theta), ct = Mth.cos(theta), cp = Mth.cos(psi), sp = Mth.sin(psi);
        return new Vector3f(sun.x * ct + (e1.x * cp + e2.x * sp) * st,
                sun.y * ct + (e1.y * cp + e2.y * sp) * st,
                sun.z * ct + (e1.z * cp + e2.z * sp) * st).mul(R);
    }

    /** Güneş çekirdeğinin doku genişliğine oranı (önbellekli; -1 = ölçülmedi). */
    private static float sunCoreFrac = -1;

    /** Çekirdek oranını kaynak paketindeki sun.png'nin parlak bölgesinden ölçer. */
    static float sunCoreFrac() {
        // Any positive cached value is returned at once. Setting .5 before reading means a missing
        // texture or any read failure also caches .5 until resetSunSize.
        if (sunCoreFrac > 0) return sunCoreFrac;
        sunCoreFrac = .5f;
        try {
            java.util.Optional<net.minecraft.server.packs.resources.Resource> res = Minecraft.getInstance()
                    .getResourceManager().getResource(ResourceLocation.withDefaultNamespace("textures/environment/sun.png"));
            if (res.isPresent()) {
                try (java.io.InputStream in = res.get().open(); com.mojang.blaze3d.platform.NativeImage img =
                        com.mojang.blaze3d.platform.NativeImage.read(in)) {
                    int w = img.getWidth(), h = img.getHeight();
                    float max = 0;
                    float[] lum = new float[w * h];
                    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                        int c = img.getPixelRGBA(x, y);
                        // Luminance scaled by alpha, weighting the low, middle and high colour
                        // bytes by .30, .59 and .11, so transparent pixels count as dark.
                        float a = (c >>> 24) / 255f, l = a * (.30f * (c & 255) + .59f * ((c >> 8) & 255) + .11f * ((c >> 16) & 255)) / 255f;
                        lum[y * w + x] = l;
                        max = Math.max(max, l);
                    }
                    // The core half-size is the largest Chebyshev distance from the centre among
                    // pixels at 55% or more of peak brightness, plus half a pixel. For example, in
                    // a 32-wide texture whose brightest pixels reach x = 23, the half-size is 23 -
                    // 15.5 + .5 = 8, giving a fraction of 8 / 16 = .5.
                    float cx = (w - 1) / 2f, cy = (h - 1) / 2f, half = 0;
                    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
                        if (lum[y * w + x] >= max * .55f) half = Math.max(half, Math.max(Math.abs(x - cx), Math.abs(y - cy)) + .5f);
                    // Clamped to .10..1, so a tiny or fully dark core cannot shrink the sun card
                    // to nothing; if no pixel qualifies, .5 stays.
                    if (half > 0) sunCoreFrac = Mth.clamp(half / (w / 2f), .10f, 1f);
                }
            }
        } catch (Throwable ignored) {}
        return sunCoreFrac;
    }

    /** Kaynak paketi yeniden yüklendiğinde güneş boyutunu baştan ölç. */
    static void resetSunSize() { sunCoreFrac = -1; }

    /**
     * Core size in paint pixels: 30 sky units times the core fraction times the shader scale, then
     * times 256/240. A fraction of .5 without Iris gives 15 units, which becomes 16 pixels.
     */
    static float corePx() {
        float coreUnits = 30.0f * sunCoreFrac() * shaderSunScale();
        return coreUnits * 256f / 240f;
    }

    /**
     * Under Iris shaders the core is treated as 10% larger, in both the painted texture and the
     * ring start angle in sky().
     */
    private static float shaderSunScale() { return OpaqueDepth.irisShaders() ? 1.1f : 1.0f; }

    /** Gök katmanı: güneş kartı ve kare dalga halkaları. */
    private static void sky(net.minecraft.client.renderer.MultiBufferSource buf,
                            org.joml.Matrix4f pose, net.minecraft.client.multiplayer.ClientLevel level,
                            float e, float pt, float R, boolean iris) {
        // The same matrix gives the sun direction and the two axes e1 and e2 spanning its
        // perpendicular plane. The sun direction is also copied into FlareTextures.SUN_DIR before
        // anything is drawn.
        org.joml.Matrix3f m = celestial(level, pt);
        Vector3f sun = m.transform(new Vector3f(0, 1, 0));
        net.mcreator.u.fx.client.FlareTextures.SUN_DIR.set(sun);
        Vector3f e1 = m.transform(new Vector3f(1, 0, 0));
        Vector3f e2 = m.transform(new Vector3f(0, 0, 1));
        // Full rain multiplies the brightness by .4; clear weather leaves it at 1.
        float rain = 1f - level.getRainLevel(pt) * .6f;   // yağmurda söner
        float t = clock + pt, s = e - REACT;
        float scale = R / SKY_R;
        // 1) güneş kartı
        if (s < SUN_END) {
            // The card's half-width is 120 sky units scaled to R, so it covers a fixed angle
            // whatever distance it is drawn at.
            float half = 120 * scale;
            Vector3f c = new Vector3f(sun).mul(R);
            Vector3f a = new Vector3f(e1).mul(half);
            Vector3f b = new Vector3f(e2).mul(half);
            VertexConsumer vc = buf.getBuffer(iris ? net.mcreator.u.fx.client.FlareTextures.sunMasked()
                    : net.mcreator.u.fx.client.FlareTextures.sun());
            // Corners go in order (-a,-b), (+a,-b), (+a,+b), (-a,+b) with matching UVs 0..1,
            // forming one quad centred on the sun.
            tex(vc, pose, new Vector3f(c).sub(a).sub(b), 0, 0, rain);
            tex(vc, pose, new Vector3f(c).add(a).sub(b), 1, 0, rain);
            tex(vc, pose, new Vector3f(c).add(a).add(b), 1, 1, rain);
            tex(vc, pose, new Vector3f(c).sub(a).add(b), 0, 1, rain);
        }
        // 2) kare dalgalar: patlamadan sonra, çekirdek kenarından WAVE_MAX açısına kadar genişler
        if (s < 0) return;
        VertexConsumer vc = buf.getBuffer(iris ? net.mcreator.u.fx.client.FlareTextures.ringMasked()
                : net.mcreator.u.fx.client.FlareTextures.ring());
        // Angle of the core's edge seen from the camera; a fraction of .5 without Iris gives
        // atan(.15), about 8.5°, and each wave grows from there.
        float theta0 = (float) Math.atan(30.0f * sunCoreFrac() * shaderSunScale() / SKY_R);
        for (int i = 0; i < WAVE_START.length; i++) {
            float age = s - WAVE_START[i];
            // Each wave lives for 150 ticks after its start; outside that window it is skipped.
            if (age <= 0 || age >= WAVE_LIFE) continue;
            float x = age / WAVE_LIFE;
            // Ease-out growth from theta0 toward 125°: halfway through its life (x = .5), a wave
            // has covered 1 - .5^1.8, about 71%, of the distance.
            float theta = theta0 + (WAVE_MAX - theta0) * (1 - (float) Math.pow(1 - x, 1.8));
            // Later waves are dimmer (1, .88, .76, .64, .52). Each fades in over 5 ticks and out
            // over the last 28% of its life, and waves below .003 are skipped.
            float k = (1 - .12f * i) * smooth(0, 5, age) * (1 - smooth(.72f, 1, x)) * rain;
            if (k < .003f) continue;
            // The trailing band widens from 2° to 9° over the wave's life, while the leading edge
            // stays .6° ahead of theta.
            float back = (float) Math.toRadians(2 + 7 * x);
            float front = (float) Math.toRadians(.6);
            squareWave(vc, pose, sun, e1, e2, theta, back, front, k, R, i);
        }
    }

    /** Dalgaların başlama anları (patlamadan sonraki tick). */
    private static final int[] WAVE_START = {0, 14, 30, 48, 68};
    /**
     * Together with the last start of 68, this ends ring drawing at 218 ticks after the burst,
     * inside paint()'s 220-tick ring window.
     */
    private static final float WAVE_LIFE = 150;             // dalga ömrü (tick)
    private static final float WAVE_MAX = (float) Math.toRadians(125); // en büyük açı

    /** Kare dalga halkası: dört kenar, her kenar seg parça; her dalga farklı doku kayması alır. */
    private static void squareWave(VertexConsumer vc, org.joml.Matrix4f pose,
                                   Vector3f sun, Vector3f e1, Vector3f e2,
                                   float theta, float back, float front, float k, float R, int idx) {
        // 4 sides × 40 segments gives 160 quads per ring, each spanning 1/160 of the texture
        // width.
        int seg = 40;
        float shift = idx * .37f;
        for (int side = 0; side < 4; side++)
            for (int j = 0; j < seg; j++) {
                float t0 = (float) j / seg, t1 = (float) (j + 1) / seg;
                // Each side takes a quarter of the texture plus a per-wave shift of .37. u0 is
                // wrapped into 0..1 and u1 is set from u0 rather than wrapped on its own, so no
                // quad jumps from near 1 back to 0.
                float u0 = (side + t0) / 4 + shift, u1 = (side + t1) / 4 + shift;
                u0 -= (float) Math.floor(u0);
                u1 = u0 + .25f / seg;
                Vector3f o0 = sq(sun, e1, e2, side, t0, theta + front, R), o1 = sq(sun, e1, e2, side, t1, theta + front, R);
                // The inner edge is held at .005 rad or more, so early waves whose back band
                // exceeds theta still form a thin ring around the sun instead of crossing it.
                Vector3f i0 = sq(sun, e1, e2, side, t0, Math.max(.005f, theta - back), R), i1 = sq(sun, e1, e2, side, t1, Math.max(.005f, theta - back), R);
                tex(vc, pose, i0, u0, 1, k); tex(vc, pose, i1, u1, 1, k);
                tex(vc, pose, o1, u1, 0, k); tex(vc, pose, o0, u0, 0, k);
            }
    }

    /** Kare çerçevesi üzerindeki noktayı göğe yansıtır. */
    private static Vector3f sq(Vector3f sun, Vector3f e1, Vector3f e2, int side, float t, float theta, float R) {
        // Walks the perimeter of a square from -1 to 1 in both directions, counter-clockwise by
        // side, then maps the radius to an angle from the sun.
        float pu, pv;
        switch (side) {
            case 0 -> { pu = 1;      pv = -1 + 2 * t; }
            case 1 -> { pu = 1 - 2 * t;  pv = 1; }
            case 2 -> { pu = -1;     pv = 1 - 2 * t; }
            default -> { pu = -1 + 2*t; pv = -1; }
        }
        float len = Mth.sqrt(pu * pu + pv * pv);
        // Edge midpoints (radius 1) sit at theta, while corners (radius √2) sit at theta * 1.414,
        // which gives the square shape. The angle is capped at 179° so it never wraps through the
        // anti-sun point. For example, side 0 at t = 0 is corner (1,-1) with psi = -45°.
        float ang = Math.min((float) Math.toRadians(179), theta * len);
        float psi = (float) Math.atan2(pv, pu);
        return skyDir(sun, e1, e2, ang, psi, R);
    }


    private static float wobble(float psi, float t) {
        return (float) Math.toRadians(1.6 * Mth.sin(psi * 5 + t * .05f)
                + .9 * Mth.sin(psi * 11 - t * .08f));
    }

    private static void fill(VertexConsumer vc, org.joml.Matrix4f pose, Vector3f sun, Vector3f e1, Vector3f e2,
            float theta, float t, float a, float R) {
        int rings = 8, seg = 40;
        float inner = Math.max(.02f, theta - (float) Math.toRadians(11));
        for (int j = 0; j < rings; j++) {
            float th0 = inner * j / rings, th1 = inner * (j + 1) / rings;
            float a0 = a * (.6f + .4f * j / rings), a1 = a * (.6f + .4f * (j + 1) / rings);
            for (int i = 0; i < seg; i++) {
                float p0 = (float) (2 * Math.PI * i / seg), p1 = (float) (2 * Math.PI * (i + 1) / seg);
                vtx(vc, pose, skyDir(sun, e1, e2, th0, p0, R * 1.01f), 1f, .5f, .18f, a0);
                vtx(vc, pose, skyDir(sun, e1, e2, th0, p1, R * 1.01f), 1f, .5f, .18f, a0);
                vtx(vc, pose, skyDir(sun, e1, e2, th1, p1, R * 1.01f), 1f, .5f, .18f, a1);
                vtx(vc, pose, skyDir(sun, e1, e2, th1, p0, R * 1.01f), 1f, .5f, .18f, a1);
            }
        }
    }

    // ===================== DALGA DUVARI =====================

    private static void wall(net.minecraft.client.renderer.MultiBufferSource buf,
                             org.joml.Matrix4f pose,
                             Minecraft mc, float e, float pt) {
        // Draws the moving wall as five stacked layers. A fade multiplies them all: it rises over
        // e = 605..660 and falls over 740..810, matching the wall flag window in onRenderStage.
        ClientLevel level = mc.level;
        VertexConsumer vc = buf.getBuffer(net.mcreator.u.fx.client.FlareTextures.wall());
        Vector3f s = waveSun(level, pt);
        float D = frontDist(e);
        float fade = smooth(REACT + 5, REACT + 60, e)
                   * (1f - smooth(REACT + 140, REACT + 210, e));
        // Full rain multiplies the wall by .7.
        fade *= 1f - level.getRainLevel(pt) * .3f;     // yağmurda söner
        float rd = mc.gameRenderer.getRenderDistance();
        Vector3f u = basisU(s);
        Vector3f v = new Vector3f(u).cross(s).normalize();
        // cepheden geriye doğru sönen katmanlar
        float[] off = {0, 4, 8, 12, 16};
        float[] lum = {1f, .5f, .32f, .2f, .1f};
        for (int k = 0; k < off.length; k++)
            wallLayer(vc, pose, s, u, v, D + off[k], lum[k] * fade, k % 2, rd);
    }

    /** Işık yönüne dik düzlemde, cepheden d uzaklıkta bir duvar katmanı. */
    private static void wallLayer(VertexConsumer vc, org.joml.Matrix4f pose,
                                  Vector3f s, Vector3f u, Vector3f v, float d, float lum, float uShift, float rd) {
        // Skips layers too faint to see; otherwise builds a 16 × 6 grid spanning ±260 along u and
        // -50..150 along v, so each cell is 32.5 by about 33.3 units.
        if (lum < .003f) return;
        int cols = 16, rows = 6;
        float A = 260, B0 = -50, B1 = 150;
        for (int i = 0; i < cols; i++)
            for (int j = 0; j < rows; j++) {
                float a0 = -A + 2 * A * i / cols, a1 = -A + 2 * A * (i + 1) / cols;
                float b0 = B0 + (B1 - B0) * j / rows, b1 = B0 + (B1 - B0) * (j + 1) / rows;
                wallVtx(vc, pose, s, u, v, d, a0, b0, lum, uShift, rd, A, B0, B1);
                wallVtx(vc, pose, s, u, v, d, a1, b0, lum, uShift, rd, A, B0, B1);
                wallVtx(vc, pose, s, u, v, d, a1, b1, lum, uShift, rd, A, B0, B1);
                wallVtx(vc, pose, s, u, v, d, a0, b1, lum, uShift, rd, A, B0, B1);
            }
    }

    /**
     * Places a vertex at s·d + u·a + v·b relative to the camera, fading it by distance and height.
     * Its alpha drops near the camera (3..16), toward the render distance (.75..1.05 of rd) and
     * along the bottom 20 units of the wall.
     */
    private static void wallVtx(VertexConsumer vc, org.joml.Matrix4f pose,
                                Vector3f s, Vector3f u, Vector3f v, float d, float a, float b, float lum,
                                float uShift, float rd, float A, float B0, float B1) {
        // q depends on d, so every vertex sits on the plane offset d along s.
        Vector3f q = new Vector3f(s).mul(d).add(new Vector3f(u).mul(a)).add(new Vector3f(v).mul(b));
        float len = q.length();
        // kameraya çok yakında, görüş mesafesi sınırında ve alt kenarda söner
        float k = lum * smooth(3, 16, len)
                 * (1 - smooth(rd * .75f, rd * 1.05f, len))
                 * smooth(B0, B0 + 20, b);
        // U maps a from -A..A to 0..1, mirrored for odd layers, so a = 0 gives .5. V is 1 at the
        // bottom edge and 0 at the top.
        tex(vc, pose, q, uShift > 0 ? 1 - (a + A) / (2 * A) : (a + A) / (2 * A),
                1 - (b - B0) / (B1 - B0), k);
    }

    // ===================== SİS RENGİ =====================

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // Fog is tinted only after the burst. A base of .12 eases in over 120 ticks, and a peak of
        // up to .35 around the front is stronger once the front has passed (D < 0). For example,
        // at e = 700: about .111 + .35 * .6 = .32, with no fade yet.
        if (!visible()) return;
        float e = age((float) event.getPartialTick());
        if (e < REACT) return;
        float s = e - REACT;
        float k = .12f * smooth(0, 120, s);
        float D = frontDist(e);
        k += .35f * (float) Math.exp(-Math.abs(D) / 25) * (D < 0 ? 1f : .6f); // cephe yakınında güçlenir
        // The whole tint fades out between 120 and SUN_END ticks after the burst, blending the fog
        // toward (1, .55, .25).
        k *= 1f - smooth(120, SUN_END, s);
        if (k <= .001f) return;
        event.setRed(Mth.lerp(k, event.getRed(), 1f));
        event.setGreen(Mth.lerp(k, event.getGreen(), .55f));
        event.setBlue(Mth.lerp(k, event.getBlue(), .25f));
    }

    // ===================== KAMERA SARSINTISI =====================

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // The camera shakes only while e is in 660..740, when the front is within 80 blocks on
        // either side.
        if (!visible()) return;
        float e = age((float) event.getPartialTick());
        if (e < REACT + 60 || e > REACT + 140) return;
        float D = frontDist(e);
        // Amplitude falls off with a 9-block scale: 1.1 degrees of roll at D = 0 and about .40 at
        // D = 9. Pitch gets 40% of the roll amplitude at a different frequency.
        float amp = 1.1f * (float) Math.exp(-Math.abs(D) / 9);
        float t = clock + (float) event.getPartialTick();
        event.setRoll(event.getRoll() + amp * Mth.sin(t * 1.9f));
        event.setPitch(event.getPitch() + amp * .4f * Mth.sin(t * 2.6f + 1));
    }

    // ===================== EKRAN =====================

    @SubscribeEvent
    public static void onGuiLayers(RegisterGuiLayersEvent event) {
        // The orange wash sits above the vanilla camera overlays; the countdown box is registered
        // above every layer so nothing covers it.
        event.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("u_", "solar_flare_wash"),
                SolarFlareClient::renderWash);
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("u_", "solar_flare_timer"),
                SolarFlareClient::renderTimer);
    }

    /** Ekran tonu: cephe geçerken turuncu örtü, patlama anında güneşe bakana parlama. */
    private static void renderWash(GuiGraphics g, DeltaTracker delta) {
        // Combines two overlays. The wash, .5 * exp(-|D|/5) within 40 blocks of the front, is
        // followed by an afterglow of .12 decaying with a 50-tick scale once the front has passed.
        // The flash lasts the first 50 ticks after the burst.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !visible()) return;
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float e = age(pt);
        if (e < REACT) return;
        float wash = 0, flash = 0;
        float D = frontDist(e);
        if (Math.abs(D) < 40) wash = .5f * (float) Math.exp(-Math.abs(D) / 5);
        float sAfter = e - ARRIVE_E;
        if (sAfter > 0) wash += .12f * (float) Math.exp(-sAfter / 50);
        float s = e - REACT;
        if (s < 50) {
            Vector3f sun = sunDir(mc.level, pt);
            Vec3 look = mc.player.getViewVector(pt);
            // Flash strength grows with the square of how directly the player looks at the sun,
            // only while the sun is above -.1. For example, facing = 1 at 7 ticks after the burst
            // gives .4 / e, about .147.
            float facing = (float) Math.max(0, look.x * sun.x + look.y * sun.y + look.z * sun.z);
            if (sun.y > -.1f) flash = .4f * facing * facing * (float) Math.exp(-s / 7);
        }
        int w = g.guiWidth(), h = g.guiHeight();
        if (wash <= .004f && flash <= .004f) return;
        // Pending GUI draws are flushed before turning depth writes off, so only the overlays
        // below are drawn without depth. The second flush and the finally restore this before
        // other layers draw.
        g.flush();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        try {
            if (wash > .004f) {
                int a = (int) (Mth.clamp(wash, 0, 1) * 255);
                int edge = (int) (Mth.clamp(wash * 1.6f, 0, 1) * 255);
                // A flat orange fill at the wash alpha, plus gradients from the top and bottom
                // thirds that go from edge alpha to fully transparent toward the middle.
                g.fill(0, 0, w, h, a << 24 | 0xFF8A3A);
                g.fillGradient(0, 0, w, h / 3, edge << 24 | 0xFFB060, 0xFFB060);
                g.fillGradient(0, h - h / 3, w, h, 0xFF7020, edge << 24 | 0xFF7020);
            }
            if (flash > .004f)
                g.fill(0, 0, w, h, (int) (Mth.clamp(flash, 0, 1) * 255) << 24 | 0xFFF0D0);
            g.flush();
        } finally {
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        }
    }

    /** Sağ alt köşede geri sayım kutusu. */
    private static void renderTimer(GuiGraphics g, DeltaTracker delta) {
        // Shown whenever synced and the HUD is visible, even between events. It uses age(0) to
        // pick the phase, so the displayed phase only changes on tick boundaries.
        Minecraft mc = Minecraft.getInstance();
        if (!synced || mc.player == null || mc.options.hideGui) return;
        float e = age(0);
        Font font = mc.font;
        float t = clock + delta.getGameTimeDeltaPartialTick(false);
        float pulse = .5f + .5f * Mth.sin(t * .35f);
        int phase;                                   // 1=patlamaya geri sayım  2=dalga yolda  0=bekleme
        long ticks;
        int col;
        if (e >= 0 && e < REACT) {
            // Phase 1 counts the ticks left to the burst, and the colour pulses between amber and
            // red-orange.
            phase = 1; ticks = toBurst;
            col = lerpColor(0xFFFFB040, 0xFFFF4A20, pulse);
        } else if (e >= REACT && e < ARRIVE_E) {
            // Phase 2 counts the ticks until the front arrives; for example, e = 650 shows 50.
            phase = 2; ticks = (long) (ARRIVE_E - e);
            col = lerpColor(0xFFFFD080, 0xFFFF7A28, pulse);
        } else {
            // Any other state falls back to toBurst, and Math.max below stops a negative count
            // from being shown.
            phase = 0; ticks = toBurst;
            col = 0xFFFFC860;
        }
        String time = net.mcreator.u.flare.SolarFlare.format(Math.max(0, ticks));
        int w = g.guiWidth(), h = g.guiHeight();
        int tw = font.width(time);
        // The box is 19 pixels for the icon and padding plus the text width plus 4. It is anchored
        // to the right edge and sits 4 pixels above the bottom, with the text right-aligned 4
        // pixels in.
        int boxW = 19 + tw + 4, boxH = 15;
        int x1 = w, y1 = h - 4, x0 = x1 - boxW, y0 = y1 - boxH;
        g.fill(x0, y0, x1, y1, 0x70000000);            // yarı saydam arka plan
        g.fill(x0, y0, x0 + 1, y1, col & 0x00FFFFFF | 0xA0000000); // sol kenar çizgisi
        int ix = x0 + 4, iy = y0 + 2;
        if (phase == 2) waveIcon(g, ix, iy, col, t);
        else sunIcon(g, ix, iy, col, phase == 1, t);
        g.drawString(font, time, x1 - 4 - tw, y0 + 4, col, true);
    }

    /**
     * Fills a w × h rectangle at (x, y); all the icon art is built from these calls.
     */
    private static void px(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.fill(x, y, x + w, y + h, c);
    }

    /** Piksel güneş ikonu; geri sayımda titrer, ışınları parlar ve etrafında bir kıvılcım döner. */
    private static void sunIcon(GuiGraphics g, int x, int y, int col, boolean react, float t) {
        // The icon is about 11 pixels square around (x + 5, y + 5). During the countdown the body
        // jitters sideways by one pixel on some frames, and the ray colour pulses toward white.
        int c = col | 0xFF000000;
        int hot = 0xFFFFF0C0;
        int jx = 0, jy = 0;                                     // titreme kayması
        if (react && (int) (t * 1.7f) % 5 == 0)
            jx = (int) t % 2 == 0 ? 1 : 0;
        int ray = react ? 0xFF000000 | lerpColor(col, 0xFFFFFF, .5f + .5f * Mth.sin(t * .9f)) & 0xFFFFFF : c;
        px(g, x + 5 + jx, y, 1, 2, ray); px(g, x + 5 + jx, y + 9, 1, 2, ray);   // dört ışın kolu
        px(g, x, y + 5 + jy, 2, 1, ray); px(g, x + 9, y + 5 + jy, 2, 1, ray);
        px(g, x + 1, y + 1, 1, 1, ray); px(g, x + 9, y + 1, 1, 1, ray);         // köşeler
        px(g, x + 1, y + 9, 1, 1, ray); px(g, x + 9, y + 9, 1, 1, ray);
        px(g, x + 3 + jx, y + 3, 5, 5, c);             // gövde
        px(g, x + 4 + jx, y + 4, 3, 3, hot);           // sıcak çekirdek
        if (react) {
            // During the countdown a white spark steps every 3 ticks through four spots: right,
            // left, top, then bottom.
            int k = (int) (t / 3f) % 4;
            int fx = k == 0 ? 8 : k == 1 ? 2 : k == 2 ? 5 : 5;
            int fy = k == 0 ? 5 : k == 1 ? 5 : k == 2 ? 2 : 8;
            px(g, x + fx + jx, y + fy, 1, 1, 0xFFFFFFFF);
        }
    }

    /** Dalga ikonu: sıcak çekirdek ve dışa doğru sönerek büyüyen iki kare halka. */
    private static void waveIcon(GuiGraphics g, int x, int y, int col, float t) {
        // Two square rings run half a cycle apart; each grows from radius 2 to 5 over 12.5 ticks
        // while its alpha falls from full to zero.
        int c = col | 0xFF000000;
        px(g, x + 4, y + 4, 3, 3, 0xFFFFF0C0);
        for (int i = 0; i < 2; i++) {
            float f = (t * .08f + i * .5f) % 1f;
            int r = 2 + (int) (f * 4);
            int a = (int) ((1 - f) * 255) << 24 | c & 0x00FFFFFF;
            // tek piksel kalınlığında kare çerçeve
            int x0 = x + 5 - r, y0 = y + 5 - r, s = 2 * r + 1;
            // Draws the top and bottom rows, then the left and right columns without their end
            // pixels, so corners are not filled twice.
            px(g, x0, y0, s, 1, a); px(g, x0, y0 + s - 1, s, 1, a);
            px(g, x0, y0 + 1, 1, s - 2, a); px(g, x0 + s - 1, y0 + 1, 1, s - 2, a);
        }
    }

    /**
     * Blends each 8-bit RGB channel linearly and forces full alpha. For example,
     * lerpColor(0xFFFFB040, 0xFFFF4A20, .5) gives 0xFFFF7D30.
     */
    private static int lerpColor(int a, int b, float t) {
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        return 0xFF000000
                | (int) Mth.lerp(t, ar, br) << 16
                | (int) Mth.lerp(t, ag, bg) << 8
                | (int) Mth.lerp(t, ab, bb);
    }

    static net.minecraft.client.Camera camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera();
    }
}
