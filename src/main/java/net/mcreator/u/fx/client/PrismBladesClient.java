/*
 * Mirrors server-side prism blade state on the client and turns it into arm poses, blade meshes,
 * swing trails, hit blooms, lights and particles, while also turning the local player's attack and
 * use keys into hold messages for the server. Server callbacks (onState, onSwing, onGuard, onHit)
 * create or update Blade records keyed by entity id and queue Bloom glows. The client tick ages
 * every counter, ends the forming phase, drops blades whose player is gone, sends input and emits
 * lights and motes at the world positions the renderers last cached. Rendering reads those
 * counters plus the partial tick: pose() and apply() bend the arms, and the first-person handlers
 * and BladeLayer build blade geometry, store root and tip in world space with the current frame
 * number, and record trail samples while slashing. The tick-based clock and the per-frame counter
 * advanced at AFTER_SKY are shared by all of these; fresh() only trusts positions drawn within the
 * last three frames.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.u.client.ReplayCompat;
import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.procedures.PrismBladesProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the prism blades: state mirrored from the server, arm poses
 * in first and third person, the blade bodies, swing trails and hit blooms,
 * and the local guard/attack input.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class PrismBladesClient {

    /**
     * All state and handlers are static, so no instance is ever made.
     */
    private PrismBladesClient() {}

    /**
     * Blade length in arm-model units, measured from ROOT_Y along the arm; with full growth and no
     * extension the tip sits at y = 0.5 + 0.6 = 1.1.
     */
    private static final float LENGTH = 0.6f;
    private static final float ROOT_Y = 0.5f;
    // Edge thickness relative to the half width.
    private static final float THICK = 0.30f;

    // Cross-section stations along the blade and their half widths.
    private static final float[] U  = {0f, 0.07f, 0.16f, 0.40f, 0.68f, 0.86f, 1f};
    /**
     * Half widths paired index by index with U; build loops over U.length and reads HW[j], so both
     * arrays must stay the same length. The final 0 collapses every corner of the last station
     * onto one tip point.
     */
    private static final float[] HW = {0.042f, 0.070f, 0.060f, 0.076f, 0.070f, 0.046f, 0f};

    /**
     * Colour triplet handed to PrismShardClient.line for every edge line of the blade body.
     */
    private static final float[] EDGE  = {1.00f, 0.84f, 0.42f};
    // Swing trail: life in ticks and sample cap.
    private static final float TRAIL_LIFE = 4.5f;
    /**
     * sample() drops the oldest entries once more than 48 are held, and drawTrail drops any older
     * than TRAIL_LIFE, whichever comes first.
     */
    private static final int TRAIL_MAX = 48;

    // Light level of the blades' dynamic light.
    private static final int LIGHT = 6;

    // Ticks per idle highlight sweep along the blade.
    private static final float SWEEP_PERIOD = 64f;
    /**
     * Ticks for guardK to blend fully in or out; with 3, a guard reaches smooth(1) = 1 three ticks
     * after it starts.
     */
    private static final int GUARD_BLEND = 3;
    /**
     * Ticks over which armWeight rises from 0 to 1 at the start of forming.
     */
    private static final int ARM_IN = 6;
    /**
     * armWeight falls over the last 5 ticks of dismissing: with DISMISSING_TICKS 9 it starts
     * falling at age 4 and reaches 0 at age 9.
     */
    private static final int ARM_OUT = 5;
    /**
     * After 12 ticks the client tick promotes a forming blade to ACTIVE and growth() reaches 1.
     */
    private static final int FORMING_TICKS = 12;
    /**
     * growth() shrinks from 1 to 0 over these 9 ticks; the tick removes the blade only once age
     * passes 15.
     */
    private static final int DISMISSING_TICKS = 9;

    private static final float GUARD_LEN = 0.40f;
    private static final float GUARD_WIDE = 0.30f;

    // Third-person key directions.
    private static final Vector3f IDLE_D  = new Vector3f(0.22f, -0.55f, 0.80f);
    /**
     * Key vectors need not be unit length: pose() normalizes the direction and re-orthogonalizes
     * and normalizes the edge axis before use.
     */
    private static final Vector3f IDLE_B  = new Vector3f(1.00f, 0.15f, 0.00f);
    /**
     * Direction the non-striking arm is pulled toward during single strikes, up to a 60% blend.
     */
    private static final Vector3f PULL_D   = new Vector3f(0.30f, -0.65f, 0.45f);
    private static final Vector3f GUARD_D = new Vector3f(-0.50f, 0.62f, 0.60f);
    /**
     * Edge axis during guard; pose() applies guard only in first person.
     */
    private static final Vector3f GUARD_B = new Vector3f(0.00f, 0.15f, 1.00f);
    private static final Vector3f PARRY_D = new Vector3f(0.60f, 0.40f, 0.70f);

    /**
     * Start and end blade directions of strikes 0 and 1; the slash phase moves between them along
     * a great circle.
     */
    private static final Vector3f SLASH_S = new Vector3f(0.92f, 0.12f, 0.38f);
    private static final Vector3f SLASH_E = new Vector3f(-0.75f, -0.10f, 0.65f);
    // Third strike: crossing slash.
    private static final Vector3f X_S = new Vector3f(0.55f, 0.80f, 0.25f);
    /**
     * End direction of strike 2, the cross strike in which both arms take part.
     */
    private static final Vector3f X_E = new Vector3f(-0.45f, -0.50f, 0.75f);

    // First-person key directions.
    private static final Vector3f FP_IDLE_D  = new Vector3f(-0.10f, 0.16f, 1.00f);
    /**
     * First-person idle edge axis; all first-person keys are defined for the right arm and
     * mirrored on x for the left.
     */
    private static final Vector3f FP_IDLE_B  = new Vector3f(0.55f, 0.85f, 0.00f);
    private static final Vector3f FP_GUARD_D = new Vector3f(-0.42f, 0.50f, 0.76f);
    private static final Vector3f FP_PARRY_D = new Vector3f(0.55f, 0.25f, 0.80f);
    /**
     * First-person slash start and end; the sweep axis is their normalized cross product.
     */
    private static final Vector3f FP_SLASH_S = new Vector3f(0.90f, 0.28f, 0.35f);
    private static final Vector3f FP_SLASH_E = new Vector3f(-0.78f, 0.10f, 0.62f);
    private static final Vector3f FP_X_S = new Vector3f(0.45f, 0.85f, 0.30f);
    private static final Vector3f FP_X_E = new Vector3f(-0.50f, -0.30f, 0.80f);
    // First-person hand pivots.
    private static final Vector3f FP_P_IDLE  = new Vector3f(0.46f, -0.64f, -0.12f);
    /**
     * Hand pivot during wind-up, slash and recovery.
     */
    private static final Vector3f FP_P_SWING = new Vector3f(0.42f, -0.54f, -0.16f);
    /**
     * Hand pivot while guarding, blended in by guardK.
     */
    private static final Vector3f FP_P_GUARD = new Vector3f(0.36f, -0.70f, -0.08f);
    /**
     * Lowered pivot used when the arm weight is 0; pose() lerps from here toward the computed
     * pivot by w.
     */
    private static final Vector3f FP_P_LOW   = new Vector3f(0.50f, -1.15f, -0.10f);

    // Blade phases.
    private static final int FORMING = 1, ACTIVE = 2, DISMISSING = 3;

    /** Per-arm render state: last third-person arm transform, blade root/tip
     *  in world space and the swing trail samples. */
    private static final class Arm {
        /**
         * Arm matrix stored by BladeLayer each render; frame numbers start at -100 so fresh()
         * stays false until a first draw.
         */
        Matrix4f tp;
        long tpFrame = -100, drawFrame = -100;
        /**
         * World-space blade ends cached by whichever renderer built the blade last; null until the
         * first build, which fresh() checks.
         */
        Vec3 root, tip;
        /**
         * Each sample holds the mid point at 45% of the blade, the tip and the clock time it was
         * taken.
         */
        final ArrayDeque<float[]> trail = new ArrayDeque<>(); // {mx,my,mz,tx,ty,tz,t}
    }

    /**
     * One entry per player with blades out; BLADES keys it by the raw entity id, while seed holds
     * id * 53 + 11 to vary highlight timing and halo per player.
     */
    private static final class Blade {
        final int seed;
        /**
         * age counts ticks in the current phase and is reset to 0 on every phase change.
         */
        int phase, age;
        /**
         * step is -1 when no swing runs, else the strike index 0, 1 or 2; swingAge counts ticks
         * since that swing began.
         */
        int step = -1, swingAge;
        boolean guard;
        /**
         * Starting at 99 puts every blend at rest: guardK with guard false gives 1 - smooth(33) =
         * 0, and parryK and blockedK return 0 past 7 and 4 ticks.
         */
        int guardAge = 99, guardOff = 99, parryAge = 99, blockedAge = 99;
        /**
         * Index 0 is the right arm and 1 the left, matching the i == 0 checks in every loop.
         */
        final Arm[] arms = {new Arm(), new Arm()};
        Blade(int seed) { this.seed = seed * 53 + 11; }
    }

    /** Short-lived glow at a hit or parry point. */
    private static final class Bloom {
        /**
         * World position of the glow; drawStage subtracts the camera position from it per frame.
         */
        final Vec3 pos;
        final float size;
        /**
         * The client tick removes the bloom once age reaches life, so a life of 5 shows for 5
         * ticks.
         */
        final int life;
        int age;
        /**
         * Sizes scale the soft glow quads; age starts at 0 and only the tick advances it.
         */
        Bloom(Vec3 pos, float size, int life) { this.pos = pos; this.size = size; this.life = life; }
    }

    /**
     * Keyed by entity id, matching both the server messages and player.getId() lookups in the
     * renderers.
     */
    private static final Map<Integer, Blade> BLADES = new HashMap<>();
    private static final List<Bloom> BLOOMS = new ArrayList<>();
    /**
     * Compared every tick; any change, including to null, wipes all blade state.
     */
    private static ClientLevel lastLevel;
    // Ticks (paused with the game or a frozen FxClock) and rendered frames.
    private static long clock, frame;

    // ---- Local guard/attack input ----
    private static boolean guardDown, guardOk, guardSent;
    /**
     * guardBeat counts ticks since the last guard message; attackHold counts ticks the attack key
     * has been held.
     */
    private static int guardBeat, attackHold;

    // ---- State updates from the server ----

    public static void onState(int seed, int state) {
        // State codes: 0 removes the blade and clears its light stream, 1 starts a fresh forming
        // blade, 2 starts dismissing, and anything else creates an ACTIVE blade only if none is
        // known yet.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Blade b = BLADES.get(seed);
        switch (state) {
            case 0 -> {
                // Removal only happens when a blade exists, so a repeated 0 does nothing.
                if (b != null) { BLADES.remove(seed); FireLight.clearStream(level, stream(seed)); }
            }
            // A 1 always replaces any existing blade, resetting all counters, trails and cached
            // positions.
            case 1 -> { var n = new Blade(seed); n.phase = FORMING; BLADES.put(seed, n); }
            case 2 -> {
                if (b != null && b.phase != DISMISSING) {
                    // Repeats of 2 are ignored once dismissing, so age is not restarted. The swing
                    // is dropped, and an active guard is switched off with guardOff 0 so it blends
                    // out rather than snapping.
                    b.phase = DISMISSING; b.age = 0; b.step = -1;
                    if (b.guard) { b.guard = false; b.guardOff = 0; }
                }
            }
            // An existing blade keeps its phase and counters here; only a missing one is created,
            // already grown.
            default -> { if (b == null) { var n = new Blade(seed); n.phase = ACTIVE; BLADES.put(seed, n); } }
        }
    }

    /**
     * The strike index becomes step and swingAge restarts; unknown entity ids are ignored.
     */
    public static void onSwing(int seed, int strike) {
        Blade b = BLADES.get(seed);
        if (b == null) return;
        // pose() reads step and swingAge for the swing timeline, and the tick resets step to -1
        // once swingAge exceeds PrismBladesProcedure.length(step).
        b.step = strike; b.swingAge = 0;
    }

    /**
     * Events: 0 guard off, 1 guard on, 2 parry, anything else a blocked hit with a small recoil
     * and burst.
     */
    public static void onGuard(int seed, int event, Vec3 pos, Vec3 dir) {
        ClientLevel level = Minecraft.getInstance().level;
        Blade b = BLADES.get(seed);
        if (level == null || b == null) return;
        switch (event) {
            // Guard flags flip only on a change, so a repeated on or off event does not restart
            // the 3-tick blend.
            case 0 -> { if (b.guard) { b.guard = false; b.guardOff = 0; } }
            case 1 -> { if (!b.guard) { b.guard = true; b.guardAge = 0; } }
            case 2 -> {
                b.parryAge = 0;
                BLOOMS.add(new Bloom(pos, 0.8f, 8));
                // A near-zero direction falls back to +Z so the shock ring always has an axis to
                // face.
                Vec3 d = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.normalize();
                if (Fx.ready()) FxRecipes.shockRing(level, pos.x, pos.y, pos.z, d, 0.06f, 0.95f, 7, 0.55f, 0, PrismShardClient.GOLD);
                burst(level, pos, d, 18, 0.20);
            }
            default -> { // blocked hit
                b.blockedAge = 0;
                BLOOMS.add(new Bloom(pos, 0.34f, 5));
                // Here a near-zero direction becomes Vec3.ZERO instead, leaving only the random
                // spread in burst().
                burst(level, pos, dir.lengthSqr() < 1.0E-6 ? Vec3.ZERO : dir.normalize(), 7, 0.10);
            }
        }
    }

    /**
     * strike 2 is the cross strike: bigger, longer bloom, a shock ring and a larger burst; other
     * strikes get a smaller bloom and burst only.
     */
    public static void onHit(Vec3 pos, Vec3 dir, int strike) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        boolean x = strike == 2;
        BLOOMS.add(new Bloom(pos, x ? 0.6f : 0.38f, x ? 7 : 5));
        // Zero direction becomes Vec3.ZERO so burst() gives a purely random spread.
        Vec3 d = dir.lengthSqr() < 1.0E-6 ? Vec3.ZERO : dir.normalize();
        if (x && Fx.ready()) FxRecipes.shockRing(level, pos.x, pos.y, pos.z, d, 0.05f, 0.7f, 6, 0.5f, 0, PrismShardClient.GOLD);
        burst(level, pos, d, x ? 16 : 9, x ? 0.22 : 0.16);
    }

    /**
     * Spawns n motes at random offsets within ±0.05 of the point; the early return skips all of
     * them, not just some.
     */
    private static void burst(ClientLevel level, Vec3 at, Vec3 dir, int n, double sp) {
        if (!Fx.ready()) return;
        RandomSource r = level.random;
        for (int i = 0; i < n; i++) {
            // Velocity is 30–100% of sp along dir, plus jitter up to ±0.6·sp per axis, plus 0.015
            // upward. With sp = 0.16 the along-dir part is 0.048–0.16.
            Vec3 v = dir.scale(sp * (0.3 + r.nextDouble() * 0.7)).add(rnd(r, sp * 0.6)).add(0, 0.015, 0);
            // Motes are 0.025–0.055 in size and live 6–12 ticks.
            PrismShardClient.mote(level, at.add(rnd(r, 0.05)), v, 0.025f + r.nextFloat() * 0.03f, 6 + r.nextInt(7));
        }
    }

    /** FireLight stream base for one blade entity. */
    private static int stream(int seed) { return 7_300_000 + seed; }

    // ---- Client tick: input, blooms, lights and idle particles ----

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs once per client tick after the game's own tick logic.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Clearing here keeps blades and blooms from one world out of the next. guardSent is reset
        // without sending a release message.
        if (level != lastLevel) { BLADES.clear(); BLOOMS.clear(); guardSent = false; guardDown = false; lastLevel = level; }
        // Paused or frozen ticks skip the clock increment and all aging, so every animation driven
        // by clock and the counters holds still.
        if (level == null || mc.isPaused() || FxClock.frozen()) return;
        // clock plus the partial tick forms the now value used by trail sampling, sweeps and
        // halos.
        clock++;

        // Input is handled before the counters advance, and before the early return when no blades
        // exist, so a release message can still go out.
        input(mc);
        for (var it = BLOOMS.iterator(); it.hasNext();) {
            Bloom f = it.next();
            // Pre-increment: a bloom with life 5 is removed on the fifth tick after creation.
            if (++f.age >= f.life) it.remove();
        }

        if (BLADES.isEmpty()) return;
        boolean fx = Fx.ready();
        RandomSource r = level.random;
        for (var it = BLADES.entrySet().iterator(); it.hasNext();) {
            var en = it.next();
            Blade b = en.getValue();
            Entity e = level.getEntity(en.getKey());
            // All blend counters climb without limit; the blend functions clamp, so large values
            // simply mean at rest.
            b.age++; b.guardAge++; b.guardOff++; b.parryAge++; b.blockedAge++;
            // Ends the swing once its tick count passes the procedure's length for that strike.
            if (b.step >= 0 && ++b.swingAge > PrismBladesProcedure.length(b.step)) b.step = -1;
            if (b.phase == FORMING && b.age >= FORMING_TICKS) {
                b.phase = ACTIVE; b.age = 0;
                // Only arms drawn in the last three frames get a tip bloom, since tip is otherwise
                // stale or null.
                for (Arm a : b.arms) if (fresh(a)) BLOOMS.add(new Bloom(a.tip, 0.22f, 4));
            }
            // Removes blades whose entity is missing or no longer a player, and dismissing blades
            // 6 ticks after they finished shrinking (age 16 with DISMISSING_TICKS 9).
            if (!(e instanceof Player) || (b.phase == DISMISSING && b.age > 15)) {
                FireLight.clearStream(level, stream(en.getKey()));
                it.remove(); continue;
            }
            // Growth at the end of the tick (pt = 1), used to keep forming motes on the grown
            // part.
            float g = growth(b, 1f);
            for (int i = 0; i < 2; i++) {
                Arm a = b.arms[i];
                // Light and motes need a recent root and tip; a blade not drawn lately (for
                // example off screen) emits neither.
                if (!fresh(a)) continue;
                Vec3 mid = a.root.lerp(a.tip, 0.5);
                // Each arm gets its own light key, refreshed every other tick at the blade
                // midpoint.
                if (b.age % 2 == 0) FireLight.set(level, stream(en.getKey()) * 4 + i, mid, LIGHT);
                if (!fx) continue;
                if (b.phase == FORMING) {
                    // Motes drawn in from around the blade onto its grown part.
                    for (int k = 0; k < 2; k++) {
                        Vec3 target = a.root.lerp(a.tip, r.nextDouble() * g);
                        // Each mote starts 0.30–0.45 from its target in a random direction and
                        // moves 15% of that gap per tick toward it.
                        Vec3 from = target.add(rnd(r, 1.0).normalize().scale(0.30 + r.nextDouble() * 0.15));
                        PrismShardClient.mote(level, from, target.subtract(from).scale(0.15), 0.020f + r.nextFloat() * 0.018f, 5 + r.nextInt(3));
                    }
                } else if (b.phase == DISMISSING) {
                    for (int k = 0; k < 3; k++) {
                        Vec3 at = a.root.lerp(a.tip, r.nextDouble());
                        // Dismissing motes drift toward the root at 12% of their distance from it,
                        // with a little jitter.
                        PrismShardClient.mote(level, at, a.root.subtract(at).scale(0.12).add(rnd(r, 0.015)), 0.022f + r.nextFloat() * 0.02f, 5 + r.nextInt(4));
                    }
                } else if (r.nextFloat() < 0.07f) {
                    // When active, each drawn arm has a 7% chance per tick of one small drifting
                    // mote somewhere between 25% and 95% along the blade.
                    PrismShardClient.mote(level, a.root.lerp(a.tip, 0.25 + r.nextDouble() * 0.7), rnd(r, 0.006), 0.015f + r.nextFloat() * 0.012f, 6 + r.nextInt(5));
                }
            }
        }
    }

    private static boolean fresh(Arm a) {
        // Positions count as current for up to 3 frames after drawFrame; frame only advances at
        // AFTER_SKY.
        return a.root != null && frame - a.drawFrame <= 3;
    }

    private static boolean onBlock(Minecraft mc) {
        // True when the crosshair's hit result is a block, used to leave mining and block use to
        // vanilla.
        return mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK;
    }

    private static void input(Minecraft mc) {
        LocalPlayer p = mc.player;
        Blade b = p == null ? null : BLADES.get(p.getId());
        // Input acts only for an ACTIVE blade of the local player with no screen open and no
        // replay running.
        boolean can = b != null && b.phase == ACTIVE && mc.screen == null && !ReplayCompat.inReplay();

        // Guard: held use key, unless the press started on a block; resent every 4 ticks while held.
        boolean down = can && mc.options.keyUse.isDown();
        // guardOk is decided only on the press edge, so a press that starts on a block never
        // guards until the key is released and pressed again.
        if (down && !guardDown) guardOk = !onBlock(mc);
        guardDown = down;
        if (down && guardOk) {
            // Sends at once, then on every 4th tick while held: a 10-tick hold sends on ticks 1, 5
            // and 9.
            if (!guardSent || ++guardBeat >= 4) { guardBeat = 0; guardSent = true; SkillHoldMessage.send(SkillHoldMessage.PRISM_BLADES_GUARD, true); }
        } else if (guardSent) {
            // A single release message goes out when the key is let go or guarding stops being
            // allowed.
            guardSent = false; SkillHoldMessage.send(SkillHoldMessage.PRISM_BLADES_GUARD, false);
        }

        // Held attack repeats a swing every 5 ticks.
        if (can && mc.options.keyAttack.isDown() && !onBlock(mc)) {
            // Pre-increment sends on ticks 5, 10, 15 of a hold; the first swing comes from
            // onInteraction, which resets attackHold to 0.
            if (++attackHold % 5 == 0) SkillHoldMessage.send(SkillHoldMessage.PRISM_BLADES_SWING, true);
        } else {
            // Any gap in the hold restarts the 5-tick count.
            attackHold = 0;
        }
    }

    /** Takes over attack/use clicks while the blades are out, except where a
     *  block under the crosshair should keep them. */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || ReplayCompat.inReplay()) return;
        Blade b = BLADES.get(p.getId());
        // Forming blades still swallow clicks, but only an ACTIVE blade sends a swing.
        if (b == null || b.phase == DISMISSING) return;
        if (event.isAttack()) {
            // A block under the crosshair keeps left click for vanilla so blocks can still be
            // broken.
            if (onBlock(mc)) return;
            event.setCanceled(true);
            // Turns off the vanilla arm swing animation so it does not fight the blade pose.
            event.setSwingHand(false);
            // Restarts the held-repeat count from this click so the next repeat comes 5 ticks
            // later.
            attackHold = 0;
            if (b.phase == ACTIVE) SkillHoldMessage.send(SkillHoldMessage.PRISM_BLADES_SWING, true);
        } else if (event.isUseItem()) {
            // A block owns right click unless the guard is already held.
            if (onBlock(mc) && !(guardDown && guardOk)) return;
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    // ---- Motion ----

    private static final class Pose {
        /**
         * d is the blade direction and bk the edge axis, both unit length once pose() finishes;
         * pivot is the first-person hand position.
         */
        final Vector3f d = new Vector3f();
        final Vector3f bk = new Vector3f();
        final Vector3f pivot = new Vector3f();
        /**
         * w is the arm's blend toward the blade pose, act the strength of guard, parry or swing,
         * and slashing marks the slash and early recovery window.
         */
        float w, act;
        boolean slashing;
    }

    private static float clamp01(float v) { return Mth.clamp(v, 0f, 1f); }

    /**
     * Smoothstep on the clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float k) { k = clamp01(k); return k * k * (3f - 2f * k); }

    /**
     * Quadratic ease-out: 0.5 gives 0.75, so motion is fast at the start.
     */
    private static float easeOut(float k) { k = clamp01(k); return 1f - (1f - k) * (1f - k); }

    /** Normalized linear blend: a = mix(a, b, k). */
    private static void nlerp(Vector3f a, Vector3f b, float k) {
        // Both ends are normalized first, so input lengths do not bias the blend.
        Vector3f bn = new Vector3f(b).normalize();
        Vector3f r = new Vector3f(a).normalize().lerp(bn, k);
        // Opposite vectors blended near halfway cancel to nearly zero; the result then snaps to b
        // instead of normalizing noise.
        if (r.lengthSquared() < 1.0E-6f) r.set(bn);
        a.set(r.normalize());
    }

    /** Great-circle blend of unit vectors (constant angular speed on the slash). */
    private static Vector3f slerp(Vector3f a, Vector3f b, float k) {
        // Works on normalized copies, so a and b are left unchanged and a new vector is returned.
        Vector3f an = new Vector3f(a).normalize();
        Vector3f bn = new Vector3f(b).normalize();
        float th = (float) Math.acos(Mth.clamp(an.dot(bn), -1f, 1f));
        // Below about 0.001 rad sin(th) is too small to divide by, so a plain normalized lerp is
        // used.
        if (th < 1.0E-3f) return an.lerp(bn, k).normalize();
        float s = Mth.sin(th);
        return an.mul(Mth.sin((1f - k) * th) / s).add(bn.mul(Mth.sin(k * th) / s));
    }

    /**
     * Forming uses a cubic ease-out: at age 6 of 12, k = 0.5 and growth is 1 - 0.125 = 0.875.
     * Dismissing uses 1 - k², so age 4.5 of 9 gives 0.75.
     */
    private static float growth(Blade b, float pt) {
        if (b.phase == FORMING) { float k = clamp01((b.age + pt) / FORMING_TICKS); return 1f - (1f - k) * (1f - k) * (1f - k); }
        if (b.phase == DISMISSING) { float k = clamp01((b.age + pt) / DISMISSING_TICKS); return 1f - k * k; }
        return 1f;
    }

    /** Arm blend (0 = normal pose, 1 = blade pose): fades in during forming,
     *  out near the end of dismissing. */
    private static float armWeight(Blade b, float pt) {
        // Forming reaches full weight at age 6 (ARM_IN).
        if (b.phase == FORMING) return smooth((b.age + pt) / ARM_IN);
        // Before age 4 of dismissing the argument is negative and clamps to 0, so the weight stays
        // 1 until the last 5 ticks.
        if (b.phase == DISMISSING) return 1f - smooth((b.age + pt - (DISMISSING_TICKS - ARM_OUT)) / ARM_OUT);
        return 1f;
    }

    /** Arm raise during forming and dismissing. */
    private static float gesture(Blade b, float pt) {
        // A sine hump over the phase: 0 at its start and end, peaking at 1 midway (age 6 while
        // forming).
        if (b.phase == FORMING) return Mth.sin(Mth.PI * clamp01((b.age + pt) / FORMING_TICKS));
        if (b.phase == DISMISSING) return Mth.sin(Mth.PI * clamp01((b.age + pt) / DISMISSING_TICKS));
        return 0f;
    }

    private static float guardK(Blade b, float pt) {
        // Switching off starts from guardOff 0, where the value is still 1, so it falls smoothly
        // from the full guard.
        return b.guard ? smooth((b.guardAge + pt) / GUARD_BLEND)
                       : 1f - smooth((b.guardOff + pt) / GUARD_BLEND);
    }

    private static float parryK(Blade b, float pt) {
        // Rises with ease-out over 1.5 ticks, then falls with smoothstep over 5.5 ticks, giving 0
        // from tick 7; t = 0.75 gives easeOut(0.5) = 0.75.
        float t = b.parryAge + pt;
        if (t >= 7f) return 0f;
        return t < 1.5f ? easeOut(t / 1.5f) : 1f - smooth((t - 1.5f) / 5.5f);
    }

    /** Brief recoil after a blocked hit. */
    private static float blockedK(Blade b, float pt) {
        float t = b.blockedAge + pt;
        // A sine pulse over 4 ticks that peaks at 1 at t = 2.
        return t < 4f ? Mth.sin(Mth.PI * t / 4f) : 0f;
    }

    /** Blade direction, edge axis and hand pivot for one arm. */
    private static Pose pose(Blade b, Player p, boolean right, boolean fp, float pt) {
        // A new Pose is built on every call; build() and BladeLayer also call this with fp false
        // just to read slashing.
        Pose o = new Pose();
        // True when this arm is the player's main arm; single strikes choose their arm from it.
        boolean isMain = right == (p.getMainArm() == HumanoidArm.RIGHT);

        Vector3f d = o.d.set(fp ? FP_IDLE_D : IDLE_D).normalize();
        Vector3f bk = o.bk.set(fp ? FP_IDLE_B : IDLE_B);
        Vector3f pv = o.pivot.set(FP_P_IDLE);
        float act = 0f;

        // ---- guard / parry / blocked (first person only) ----
        float g = fp ? guardK(b, pt) : 0f;
        if (g > 0f) {
            nlerp(d, FP_GUARD_D, g);
            nlerp(bk, GUARD_B, g);
            pv.lerp(FP_P_GUARD, g);
            act = g;
        }
        float pa = fp ? parryK(b, pt) : 0f;
        if (pa > 0f) {
            nlerp(d, FP_PARRY_D, pa);
            act = Math.max(act, pa);
        }
        float bl = fp ? blockedK(b, pt) : 0f;
        if (bl > 0f) {
            // A blocked hit tips the blade down and back and nudges the pivot toward +z, scaled by
            // the pulse.
            d.add(0, -0.12f * bl, -0.12f * bl).normalize();
            pv.add(0f, 0f, 0.07f * bl);
        }

        // ---- attack: wind-up, slash, recovery; the arm not striking pulls in ----
        if (b.step >= 0) {
            boolean x = b.step == 2;
            boolean part = x || (b.step == 0) == isMain;
            // Time on the swing timeline; the left blade starts 0.6 tick late on the cross strike.
            float t = b.swingAge + pt - (x && !right ? 0.6f : 0f); // left blade trails on the cross strike
            int wind = x ? 4 : 2;
            int slash = x ? 2 : 2;
            // Timelines: a single strike is 2 + 2 + 3 = 7 ticks, the cross strike 4 + 2 + 5 = 11
            // ticks.
            int rec = x ? 5 : 3;
            if (part) {
                Vector3f s = new Vector3f(x ? (fp ? FP_X_S : X_S) : (fp ? FP_SLASH_S : SLASH_S)).normalize();
                Vector3f e = new Vector3f(x ? (fp ? FP_X_E : X_E) : (fp ? FP_SLASH_E : SLASH_E)).normalize();
                Vector3f ax = new Vector3f(s).cross(e).normalize();
                // Forces a consistent sign for the sweep axis used as the edge. For SLASH_S ×
                // SLASH_E the y part is 0.38·(-0.75) - 0.92·0.65 ≈ -0.88, so it is negated.
                if (x ? ax.x < 0f : ax.y < 0f) ax.negate();
                if (t < wind) {
                    // Wind-up eases from the idle or guard pose toward the slash start direction.
                    float k = easeOut(t / wind);
                    nlerp(d, s, k);
                    nlerp(bk, ax, k);
                    pv.lerp(FP_P_SWING, k);
                    act = Math.max(act, k);
                } else if (t < wind + slash) {
                    // Constant angular speed from start to end, with smoothstep easing on the
                    // timeline.
                    float k = smooth((t - wind) / slash);
                    d.set(slerp(s, e, k));
                    bk.set(ax);
                    pv.set(FP_P_SWING);
                    act = 1f;
                    o.slashing = true;
                } else {
                    // Recovery blends from the slash end back to the pose computed before this
                    // block; dPrev still holds it because this branch has not touched d yet.
                    float k = smooth((t - wind - slash) / rec);
                    Vector3f dPrev = new Vector3f(d), bPrev = new Vector3f(bk), pPrev = new Vector3f(pv);
                    d.set(e);
                    nlerp(d, dPrev, k);
                    bk.set(ax);
                    nlerp(bk, bPrev, k);
                    pv.set(FP_P_SWING).lerp(pPrev, k);
                    act = Math.max(act, 1f - k);
                    // Trail and highlight keep running through the first 30% of recovery.
                    o.slashing = k < 0.3f;
                }
            } else if (!x) {
                // The idle arm leans toward PULL_D by up to 60% along a sine over the whole swing.
                float k = Mth.sin(Mth.PI * clamp01(t / (wind + slash + rec)));
                nlerp(d, PULL_D, 0.6f * k);
            }
        }

        // Make the edge axis perpendicular to the blade direction.
        bk.sub(new Vector3f(d).mul(bk.dot(d)));
        // When bk is nearly parallel to d, a world axis is used instead: up, or forward when d
        // itself points mostly up or down.
        if (bk.lengthSquared() < 1.0E-5f)
            bk.set(Math.abs(d.y) > 0.9f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0))
              .sub(new Vector3f(d).mul(d.y));
        bk.normalize();
        // Keys are right-arm values; the left arm mirrors direction, edge and pivot across x.
        if (!right) { d.x = -d.x; bk.x = -bk.x; pv.x = -pv.x; }

        // At idle with no action and no gesture both act and gesture are 0, so w is 0 and the arm
        // keeps its normal pose; armWeight caps w during forming and dismissing.
        o.w = Math.min(armWeight(b, pt), Math.max(act, gesture(b, pt)));
        o.act = act;
        // At w = 0 the first-person hand sits at the mirrored low pivot; at w = 1 it is exactly
        // the computed pivot.
        if (fp) pv.set(new Vector3f(right ? FP_P_LOW.x : -FP_P_LOW.x, FP_P_LOW.y, FP_P_LOW.z).lerp(new Vector3f(pv), o.w));
        return o;
    }

    /** Arm rotation: +Y = -blade direction, +X = edge axis (mirrored on the left). */
    private static Matrix3f armMatrix(Vector3f d, Vector3f bk, boolean right) {
        // Arm +Y points against the blade direction, so the blade runs along the arm's -Y.
        Vector3f y = new Vector3f(d).normalize().negate();
        // The left arm negates the edge axis so the mirrored model arm still gets a right-handed
        // basis.
        Vector3f x = right ? new Vector3f(bk) : new Vector3f(bk).negate();
        x.sub(new Vector3f(y).mul(x.dot(y)));
        // Falls back to +X if the edge axis cancels out against y.
        if (x.lengthSquared() < 1.0E-6f) x.set(1f, 0f, 0f);
        x.normalize();
        // x × y completes a right-handed basis; the nine-argument JOML constructor fills columns,
        // so x, y and z become the matrix's columns.
        Vector3f z = new Vector3f(x).cross(y).normalize();
        return new Matrix3f(x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z);
    }

    /** Rotates v by pitch about X, then by yaw about Y. */
    private static void aim(Vector3f v, float yaw, float pitch) {
        // Positive pitch turns +Z toward -Y: with pitch π/2, (0,0,1) becomes (0,-1,0).
        float cp = Mth.cos(pitch), sp = Mth.sin(pitch);
        float y = v.y * cp - v.z * sp, z = v.y * sp + v.z * cp;
        float cy = Mth.cos(yaw), sy = Mth.sin(yaw);
        float x = v.x * cy + z * sy, zz = -v.x * sy + z * cy;
        v.set(x, y, zz);
    }

    /** Third-person arm pose: blends the model's arms toward the blade pose,
     *  turned with the head, then applies the guard brace. */
    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        Blade b = BLADES.get(player.getId());
        if (b == null) return;
        pt = FxClock.pt(pt);
        // Body and head yaw interpolated to the partial tick, in degrees.
        float body = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
        float head = Mth.rotLerp(pt, player.yHeadRotO, player.yHeadRot);
        // Head yaw relative to the body, wrapped, converted to radians and limited to ±1.2.
        float yawRel = Mth.clamp(Mth.wrapDegrees(head - body) * Mth.DEG_TO_RAD, -1.2f, 1.2f);
        float pitch = Mth.clamp(player.getViewXRot(pt) * Mth.DEG_TO_RAD, -1.3f, 1.3f);
        for (int i = 0; i < 2; i++) {
            boolean right = i == 0;
            Pose o = pose(b, player, right, false, pt);
            // Arms at zero weight are left exactly as the model posed them.
            if (o.w <= 0f) continue;
            // The blade follows the head more while acting: yaw factor 0.5 at rest up to 1.0,
            // pitch factor 0.25 up to 0.70.
            float yaw = yawRel * (0.5f + 0.5f * o.act);
            float pitchK = pitch * (0.25f + 0.45f * o.act);
            aim(o.d, yaw, pitchK);
            aim(o.bk, yaw, pitchK);
            Matrix3f mt = armMatrix(o.d, o.bk, right);
            // Splits mt into the X, Y and Z angles that ModelPart composes in Z·Y·X order.
            float x = (float) Math.atan2(mt.m12, mt.m22);
            float y = (float) Math.asin(Mth.clamp(-mt.m02, -1f, 1f));
            float z = (float) Math.atan2(mt.m01, mt.m00);
            float w = o.w;
            ModelPart arm = right ? m.rightArm : m.leftArm;
            // Each angle moves toward the blade pose by w along the shortest way, so a weight of
            // 0.5 lands halfway.
            arm.xRot = lerpAngle(w, arm.xRot, x);
            arm.yRot = lerpAngle(w, arm.yRot, y);
            arm.zRot = lerpAngle(w, arm.zRot, z);
            int limb = right ? 0 : 1;
            HeroRig.on(m, w);
            HeroRig.elbow(m, limb, w, Mth.lerp(o.act, 0.22f, 0.08f));
            HeroRig.stiff(m, limb, w, 1f + 0.7f * o.act);
            HeroRig.loose(m, limb, w, 0f);
        }
        // The guard brace runs after both arms and blends over them with its own weight.
        applyGuard(m, b, yawRel, pitch, pt);
    }

    /** Angle blend along the shortest way, in radians. */
    private static float lerpAngle(float k, float a, float b) {
        // The difference is wrapped in degrees to ±180 then converted back. With a = 3.0 and b =
        // -3.0 the raw gap of -6 rad wraps to about +0.283 rad.
        return a + Mth.wrapDegrees((b - a) * (180f / Mth.PI)) * Mth.DEG_TO_RAD * k;
    }

    // ---- Third-person guard brace ----
    // {xRot, yRot, zRot, elbow bend, elbow twist} per arm.

    private static final float[] GUARD_R = { -0.404f, -0.585f, 0.177f, 2.118f, 3.001f };
    private static final float[] GUARD_L = { -0.333f, 0.38f, -0.07f, 2.093f, -2.845f };
    /**
     * Parry offsets: PARRY_UP adds to x rotation, PARRY_OUT swings z outward with the arm's side
     * sign, and PARRY_BEND is the elbow bend target.
     */
    private static final float PARRY_UP  = -0.55f, PARRY_OUT = 0.95f, PARRY_BEND = 1.05f;

    // Set while the arm is re-rendered from onRenderArm.
    private static boolean inArm;

    private static void applyGuard(HumanoidModel<?> m, Blade b, float yawRel, float pitch, float pt) {
        // Guard fades with armWeight so it leaves during dismissing, while a parry flash uses its
        // own weight.
        float g = guardK(b, pt) * armWeight(b, pt);
        float pa = parryK(b, pt);
        // The stronger of guard and parry decides how far the arms move to the brace.
        float w = Math.max(g, pa);
        if (w <= 0f) return;
        float bl = blockedK(b, pt);
        HeroRig.on(m, w);
        for (int i = 0; i < 2; i++) {
            boolean right = i == 0;
            float[] q = right ? GUARD_R : GUARD_L;
            float side = right ? 1f : -1f;
            // X rotation follows 55% of the view pitch, rises with a parry and recoils slightly
            // with a blocked hit.
            float x = q[0] + pitch * 0.55f + PARRY_UP * pa + 0.14f * bl;
            float y = q[1] + 0.60f * yawRel;
            float z = q[2] + side * PARRY_OUT * pa;
            // Elbow bend moves from the guard value to PARRY_BEND as the parry rises, plus a
            // little bend on a block.
            float bend = Mth.lerp(pa, q[3], PARRY_BEND) + 0.12f * bl;
            ModelPart arm = right ? m.rightArm : m.leftArm;
            arm.xRot = lerpAngle(w, arm.xRot, x);
            arm.yRot = lerpAngle(w, arm.yRot, y);
            arm.zRot = lerpAngle(w, arm.zRot, z);
            int limb = right ? 0 : 1;
            HeroRig.joint(m, limb, w, bend, q[4]);
            HeroRig.stiff(m, limb, w, 1.5f + 0.6f * pa);
            HeroRig.loose(m, limb, w, 0f);
        }
    }

    // ---- Blade body ----

    private static final class Drawn {
        /**
         * s[j] holds four corners of station j: +thickness, +width, -thickness and -width, already
         * transformed by the arm matrix.
         */
        final Vector3f[][] s = new Vector3f[U.length][4];
        Vector3f root, tip;
        /**
         * sweep is the highlight position passed to line drawing, or NaN when there is none.
         */
        float alpha, grow, sweep;
        boolean forming;
        /**
         * seed varies the halo and the highlight phase between blades and between the two arms.
         */
        int seed;
    }

    private static boolean slim(Player p) {
        // Slim skins have narrower arms, so build() places the blade closer to the arm axis.
        return p instanceof AbstractClientPlayer acp && acp.getSkin().model() == PlayerSkin.Model.SLIM;
    }

    /** Builds one blade's body through the arm transform m; {@code ext}
     *  lengthens and widens it. Returns null while it is too small to draw. */
    private static Drawn build(Blade b, Player p, boolean right, Matrix4f m, float now, float pt, float alphaK) {
        // Plain build with no guard or parry extension.
        return build(b, p, right, m, now, pt, alphaK, 0f);
    }

    /**
     * Coordinates are in arm-model space before m: y runs down the arm, x across it, z front to
     * back.
     */
    private static Drawn build(Blade b, Player p, boolean right, Matrix4f m, float now, float pt, float alphaK, float ext) {
        float g = growth(b, pt);
        float len = LENGTH * (1f + 0.4f * ext);
        // Under 2% growth nothing is drawn, which also ends the blade at the close of dismissing.
        if (g < 0.02f) return null;

        boolean slim = slim(p);
        // Sign applied to every x offset so the left and right blades mirror each other.
        float out = right ? -1 : 1;
        // For a wide right arm, axis = -1/16 = -0.0625 and back = -0.0625 - 2/16 = -0.1875.
        float axis = out * (slim ? 0.5f : 1f) / 16f;
        float back = axis + out * (slim ? 1.5f : 2f) / 16f;
        // Width grows from 35% to 100% with growth; full extension adds a further 30%.
        float wk = (0.35f + 0.65f * g) * (1f + 0.3f * ext);

        Drawn d = new Drawn();
        for (int j = 0; j < U.length; j++) {
            float u = U[j];
            // Stations spread along the grown length; u = 1, g = 1 and no extension gives y = 1.1.
            float y = ROOT_Y + u * len * g;
            // Past the hand the blade centre shifts from the back toward the arm axis.
            float past = (y - 0.75f) / Math.max(0.001f, ROOT_Y + len - 0.75f);
            // At most a 70% shift. For a wide right arm the start is -0.2125 and the target
            // -0.0925, so the tip centre sits at about -0.1285.
            float cx = Mth.lerp(smooth(past) * 0.7f, back + out * 0.025f, axis + out * 0.03f);
            float hw = HW[j] * wk;
            float ht = hw * THICK;
            // A diamond cross-section: the thickness corners lie along x and the width corners
            // along z.
            d.s[j][0] = m.transformPosition(cx + ht, y, 0f, new Vector3f());
            d.s[j][1] = m.transformPosition(cx,      y, hw, new Vector3f());
            d.s[j][2] = m.transformPosition(cx - ht, y, 0f, new Vector3f());
            d.s[j][3] = m.transformPosition(cx,      y, -hw, new Vector3f());
        }
        d.root = m.transformPosition(back + out * 0.025f, ROOT_Y, 0f, new Vector3f());
        // Taken from the last station; its half width is 0, so all four corners there are the same
        // point.
        d.tip = new Vector3f(d.s[U.length - 1][0]);
        d.grow = g;
        d.forming = b.phase == FORMING;
        // During dismissing alpha drops to 30% of alphaK by the end of the phase.
        d.alpha = alphaK * (b.phase == DISMISSING ? 1f - 0.7f * clamp01((b.age + pt) / DISMISSING_TICKS) : 1f);
        // The left blade's seed is shifted by 17 so its highlight loop does not line up with the
        // right one.
        d.seed = b.seed + (right ? 0 : 17);

        // Highlight sweep: follows the slash while slashing, otherwise loops slowly while active.
        if (b.step >= 0 && pose(b, p, right, false, pt).slashing) {
            d.sweep = 1.3f - 1.8f * clamp01((b.swingAge + pt - 1f) / 3f);
        } else if (b.phase == ACTIVE) {
            // Idle loop position in [0, 1) over 64 ticks, offset per seed, mapped to a sweep from
            // 1.35 down to -0.55.
            float u = ((now + d.seed * 7f) % SWEEP_PERIOD) / SWEEP_PERIOD;
            d.sweep = 1.35f - u * 1.9f;
        } else {
            d.sweep = Float.NaN;
        }
        return d;
    }

    private static Vector3f at(Drawn d, float u) {
        // Points on the straight root–tip line, not on the curved centre of the stations.
        return new Vector3f(d.root).lerp(d.tip, u);
    }

    private static void drawGlass(VertexConsumer vc, Matrix4f pose, Drawn d) {
        // Six segments of four side quads each; t = 1 - U, so the root end has t = 1 and the tip t
        // = 0.
        for (int j = 0; j < U.length - 1; j++) {
            float t0 = 1f - U[j], t1 = 1f - U[j + 1];
            for (int k = 0; k < 4; k++) {
                int kk = (k + 1) % 4;
                face(vc, pose, d, d.s[j][k], d.s[j + 1][k], d.s[j + 1][kk], d.s[j][kk], t0, t1, t1, t0);
            }
        }
    }

    private static void face(VertexConsumer vc, Matrix4f pose, Drawn d,
                             Vector3f c0, Vector3f c1, Vector3f c2, Vector3f c3,
                             float t0, float t1, float t2, float t3) {
        // Normal falls back through the quad's other corners when one is degenerate.
        Vector3f n = new Vector3f(c1).sub(c0).cross(new Vector3f(c3).sub(c0));
        // Collapsing corners, such as those near the tip, can zero a cross product; the other
        // corner pairs are tried, and a fully degenerate quad is skipped.
        if (n.lengthSquared() < 1.0E-12f) n = new Vector3f(c2).sub(c0).cross(new Vector3f(c3).sub(c0));
        if (n.lengthSquared() < 1.0E-12f) n = new Vector3f(c1).sub(c0).cross(new Vector3f(c2).sub(c0));
        if (n.lengthSquared() < 1.0E-12f) return;
        n.normalize();
        // Fresnel: faces seen edge-on are brighter and more opaque.
        Vector3f view = new Vector3f(c0).add(c1).add(c2).add(c3).mul(0.25f);
        if (view.lengthSquared() < 1.0E-8f) return;
        view.normalize();
        // 0 when the face looks straight at the viewer, 1 when seen edge-on; alpha then runs from
        // 0.15 to 0.65.
        float fres = 1f - Math.abs(n.dot(view));
        float shade = 0.78f + 0.22f * Math.max(0f, n.y()) + 0.12f * fres;
        float alpha = (0.15f + 0.50f * fres * fres) * d.alpha;
        vertex(vc, pose, c0, t0, shade, alpha);
        vertex(vc, pose, c1, t1, shade, alpha);
        vertex(vc, pose, c2, t2, shade, alpha);
        vertex(vc, pose, c3, t3, shade, alpha);
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, Vector3f p, float t, float shade, float alpha) {
        // Colour runs hot → gold → amber with t.
        float[] hot = PrismShardClient.HOT, gold = PrismShardClient.GOLD, amber = PrismShardClient.AMBER;
        float r, g, bl;
        // t below 0.3 blends HOT to GOLD, above it GOLD to AMBER; t = 0.65 sits halfway between
        // gold and amber.
        if (t < 0.3f) { float k = t / 0.3f; r = Mth.lerp(k, hot[0], gold[0]); g = Mth.lerp(k, hot[1], gold[1]); bl = Mth.lerp(k, hot[2], gold[2]); }
        else { float k = (t - 0.3f) / 0.7f; r = Mth.lerp(k, gold[0], amber[0]); g = Mth.lerp(k, gold[1], amber[1]); bl = Mth.lerp(k, gold[2], amber[2]); }
        // Colour is shaded then clamped per channel so bright faces cannot exceed 1.
        vc.addVertex(pose, p.x, p.y, p.z).setColor(Mth.clamp(r * shade, 0f, 1f), Mth.clamp(g * shade, 0f, 1f), Mth.clamp(bl * shade, 0f, 1f), Mth.clamp(alpha, 0f, 1f));
    }

    private static void drawEdges(VertexConsumer vc, Matrix4f pose, Drawn d) {
        float dist = at(d, 0.5f).length();
        // Line width grows with distance so edges stay visible: at least 0.004, and 0.008 at 5
        // blocks.
        float w = Math.max(0.004f, dist * 0.0016f);
        float a = d.alpha;
        // Bright side edges, faint face seams, a cross line near the root and a hot centre line.
        for (int k = 1; k <= 3; k += 2)
            for (int j = 0; j < U.length - 1; j++)
                PrismShardClient.line(vc, pose, d.s[j][k], d.s[j + 1][k], 1f - U[j], 1f - U[j + 1], w, EDGE, 0.95f * a, d.sweep);
        // Corners 0 and 2 are the thickness ridges, drawn thinner and fainter than the width
        // edges.
        for (int k = 0; k <= 2; k += 2)
            for (int j = 0; j < U.length - 1; j++)
                PrismShardClient.line(vc, pose, d.s[j][k], d.s[j + 1][k], 1f - U[j], 1f - U[j + 1], w * 0.8f, EDGE, 0.36f * a, d.sweep);
        // Crosses the blade at the second station from one width corner to the other.
        PrismShardClient.line(vc, pose, d.s[1][1], d.s[1][3], 1f - U[1], 1f - U[1], w * 0.7f, EDGE, 0.32f * a, d.sweep);
        // Runs from 6% to 94% along the blade, with t given reversed so the hot colour ends match
        // the body.
        PrismShardClient.line(vc, pose, at(d, 0.06f), at(d, 0.94f), 0.94f, 0.06f, w * 1.5f, PrismShardClient.HOT, 0.5f * a, d.sweep);
    }

    private static void drawHalo(VertexConsumer vc, Matrix4f pose, Drawn d, float now,
                                 Vector3f camRight, Vector3f camUp) {
        PrismShardClient.Geo g = new PrismShardClient.Geo();
        // The halo spans from 20% along the blade to the tip, with f its unit direction.
        g.tip = new Vector3f(d.tip);
        g.tail = at(d, 0.20f);
        g.f = new Vector3f(g.tip).sub(g.tail);
        float len = g.f.length();
        // A blade of near-zero length gets no halo, which also keeps the division by len safe.
        if (len < 1.0E-4f) return;
        g.f.div(len);
        g.scale = len * 0.5f / 0.26459998f;
        g.alpha = d.alpha;
        g.glowK = 1f;
        PrismShardClient.drawHalo(vc, pose, g, 0.20f, d.seed, now, camRight, camUp);
        // Tip glow while forming, fading as the blade grows.
        if (d.forming) {
            // The tip glow starts full and fades out as growth reaches 1.
            float k = 1f - d.grow;
            float a = 0.55f * k * PrismShardClient.near(d.tip.length());
            float[] hot = PrismShardClient.HOT;
            FlameHands.softGlow(vc, pose, d.tip, camRight, camUp, 0.16f, hot[0] * a, hot[1] * a, hot[2] * a);
        }
    }

    // ---- Draw order: glass → edge lines → halo ----

    private static void drawBlades(MultiBufferSource buffers, Matrix4f pose, List<Drawn> list, float now,
                                   Vector3f camRight, Vector3f camUp) {
        if (list.isEmpty()) return;
        // Each render type is batched and flushed before the next, so glass goes down before edges
        // and halo draw over it.
        VertexConsumer glass = buffers.getBuffer(PrismRenderTypes.glass());
        for (Drawn d : list) drawGlass(glass, pose, d);
        end(buffers, PrismRenderTypes.glass());

        VertexConsumer light = buffers.getBuffer(PrismRenderTypes.light());
        for (Drawn d : list) drawEdges(light, pose, d);
        end(buffers, PrismRenderTypes.light());

        VertexConsumer glow = buffers.getBuffer(PrismRenderTypes.soft());
        for (Drawn d : list) drawHalo(glow, pose, d, now, camRight, camUp);
        end(buffers, PrismRenderTypes.soft());
    }

    private static void end(MultiBufferSource buffers, RenderType type) {
        // Only a BufferSource can flush a single type; other buffer sources are left to flush
        // themselves.
        if (buffers instanceof MultiBufferSource.BufferSource bs) bs.endBatch(type);
    }

    // ---- Swing trail (additive) ----

    /** Adds one trail sample for an arm, at most one per time value. */
    private static void sample(Arm a, Vec3 mid, Vec3 tip, float now) {
        // One sample per now value: a second render at the same time is ignored, so several draws
        // per frame add one point.
        ArrayDeque<float[]> t = a.trail;
        float[] last = t.peekLast();
        // Times within 0.001 count as the same sample.
        if (last != null && Math.abs(last[6] - now) < 0.001f) return;
        t.addLast(new float[]{(float) mid.x, (float) mid.y, (float) mid.z,
                (float) tip.x, (float) tip.y, (float) tip.z, now});
        while (t.size() > TRAIL_MAX) t.pollFirst();
    }

    private static void drawTrail(VertexConsumer vc, Matrix4f pose, Arm a, Vec3 cam, float now) {
        ArrayDeque<float[]> t = a.trail;
        while (!t.isEmpty() && now - t.peekFirst()[6] > TRAIL_LIFE) t.pollFirst();
        // A quad needs two samples, so one or none draws nothing.
        if (t.size() < 2) return;
        float[] gold = PrismShardClient.GOLD, hot = PrismShardClient.HOT;
        float[] prev = null;
        for (float[] s : t) {
            if (prev != null) {
                // Each end fades by its own sample's age.
                float fa = trailFade(now - prev[6]);
                float fb = trailFade(now - s[6]);
                Vector3f in0 = rel(prev, 0, cam), out0 = rel(prev, 3, cam);
                Vector3f in1 = rel(s, 0, cam), out1 = rel(s, 3, cam);
                float nk = PrismShardClient.near(out0.length());
                fa *= nk; fb *= nk;
                // Outer gold band with a hot inner ribbon near the tip.
                PrismShardClient.lv(vc, pose, in0.x, in0.y, in0.z, gold, 0f);
                PrismShardClient.lv(vc, pose, out0.x, out0.y, out0.z, gold, 0.45f * fa);
                PrismShardClient.lv(vc, pose, out1.x, out1.y, out1.z, gold, 0.45f * fb);
                PrismShardClient.lv(vc, pose, in1.x, in1.y, in1.z, gold, 0f);
                // Hot ribbon from 84% of the way to the tip out to the tip.
                Vector3f r0 = new Vector3f(in0).lerp(out0, 0.84f);
                Vector3f r1 = new Vector3f(in1).lerp(out1, 0.84f);
                PrismShardClient.lv(vc, pose, r0.x, r0.y, r0.z, hot, 0f);
                PrismShardClient.lv(vc, pose, out0.x, out0.y, out0.z, hot, 0.7f * fa);
                PrismShardClient.lv(vc, pose, out1.x, out1.y, out1.z, hot, 0.7f * fb);
                PrismShardClient.lv(vc, pose, r1.x, r1.y, r1.z, hot, 0f);
            }
            prev = s;
        }
    }

    private static float trailFade(float age) {
        // Quadratic fade over TRAIL_LIFE: age 2.25 gives k = 0.5 and a fade of 0.25.
        float k = 1f - clamp01(age / TRAIL_LIFE);
        return k * k;
    }

    private static Vector3f rel(float[] s, int o, Vec3 cam) {
        // Offset 0 reads the mid point and 3 the tip, both returned relative to the camera.
        return new Vector3f((float) (s[o] - cam.x), (float) (s[o + 1] - cam.y), (float) (s[o + 2] - cam.z));
    }

    // ---- First person ----

    private static boolean firstPerson(Player p) {
        Minecraft mc = Minecraft.getInstance();
        // True only when this player is the camera in a first-person view and neither
        // FlightFirstPersonArms check holds; BladeLayer then skips the blade.
        return p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()
                && !FlightFirstPersonArms.drawingSelf() && !FlightFirstPersonArms.bodyShown();
    }

    /** AFTER_SKY advances the frame counter; other stages draw trails and blooms. */
    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // frame advances once per rendered frame here; drawFrame and fresh() depend on it, and
        // this stage draws nothing.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) { frame++; return; }
        if (BLADES.isEmpty() && BLOOMS.isEmpty()) return;
        // Skipped entirely when there are no blades and no blooms.
        PrismStage.run(event, PrismBladesClient::drawStage);
    }

    private static void drawStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // now is the shared tick clock plus the partial tick, the same time base sample() stores
        // in trails.
        float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        float now = clock + pt;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Vector3f leftV = camera.getLeftVector(), upV = camera.getUpVector();
        // Camera right is the negated left vector; both vectors face billboards toward the camera.
        Vector3f camRight = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
        Vector3f camUp = new Vector3f(upV.x(), upV.y(), upV.z());
        Matrix4f pose = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = IrisOverlay.world();

        VertexConsumer light = buffers.getBuffer(PrismRenderTypes.light());
        // Trails draw for every arm, including ones not built this frame, so a finished swing
        // still fades out.
        for (Blade b : BLADES.values())
            for (Arm a : b.arms) drawTrail(light, pose, a, cam, now);
        end(buffers, PrismRenderTypes.light());

        // One-shot blooms from hits and parries.
        if (!BLOOMS.isEmpty()) {
            VertexConsumer glow = buffers.getBuffer(PrismRenderTypes.soft());
            float[] gold = PrismShardClient.GOLD, hot = PrismShardClient.HOT;
            for (Bloom f : BLOOMS) {
                // k falls from 1 to 0 over the bloom's life, and the glow grows from 0.8 to 1.4
                // times its size as it fades.
                float k = 1f - (f.age + pt) / f.life;
                if (k <= 0f) continue;
                Vec3 c = f.pos.subtract(cam);
                Vector3f cv = new Vector3f((float) c.x, (float) c.y, (float) c.z);
                float a = 0.55f * k * PrismShardClient.near(cv.length());
                FlameHands.softGlow(glow, pose, cv, camRight, camUp, f.size * (0.8f + 0.6f * (1f - k)), gold[0] * a, gold[1] * a * 0.9f, gold[2] * a * 0.7f);
                // A small hot core at 30% of the size sits over the wider gold glow.
                FlameHands.softGlow(glow, pose, cv, camRight, camUp, f.size * 0.3f, hot[0] * a, hot[1] * a, hot[2] * a);
            }
            end(buffers, PrismRenderTypes.soft());
        }
    }

    /**
     * Lowest priority lets other hand handlers run first; this one then replaces the vanilla hand.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        Blade b = BLADES.get(p.getId());
        if (b == null) return;
        float pt = FxClock.pt(event.getPartialTick());
        // Vanilla hands are cancelled only when at least one arm leans into the blade pose;
        // otherwise onRenderArm adds blades to the vanilla arm.
        if (pose(b, p, true, true, pt).w <= 0f && pose(b, p, false, true, pt).w <= 0f) return;
        event.setCanceled(true);
        // The event fires for both hands; everything is drawn once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        float now = clock + pt;
        PoseStack ps = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        float hs = FlameHands.handScale();
        // Rotation from view space to world space, used by toWorld to place cached positions.
        Quaternionf camRot = new Quaternionf().rotationYXZ(Mth.PI - p.getViewYRot(pt) * Mth.DEG_TO_RAD, -p.getViewXRot(pt) * Mth.DEG_TO_RAD, 0f);
        Vec3 eye = p.getEyePosition(pt);
        List<Drawn> drawn = new ArrayList<>();
        // Guarding dims the first-person blades by up to 30%.
        float alphaK = 1f - 0.30f * guardK(b, pt);

        for (int i = 0; i < 2; i++) {
            boolean right = i == 0;
            Pose o = pose(b, p, right, true, pt);

            // Arm rotation from the pose, as a quaternion for the pose stack and matrix below.
            Quaternionf q = armMatrix(o.d, o.bk, right).getNormalizedRotation(new Quaternionf());
            ps.pushPose();
            ps.translate(o.pivot.x, o.pivot.y, o.pivot.z);
            ps.mulPose(Axis.ZP.rotation(Mth.PI));
            ps.mulPose(q);
            FlameHands.renderArmItem(ps, buffers, event.getPackedLight(), p, !right);
            ps.popPose();

            // Same transform as the pose stack above: pivot · RotZ(π) · q.
            Matrix4f m = new Matrix4f().translate(o.pivot).rotateZ(Mth.PI).rotate(q);
            Drawn d = build(b, p, right, m, now, pt, alphaK);
            if (d == null) continue;
            drawn.add(d);
            Arm a = b.arms[i];
            // World-space ends feed the tick's light and motes and the trail.
            a.root = toWorld(d.root, camRot, hs, eye);
            a.tip = toWorld(d.tip, camRot, hs, eye);
            a.drawFrame = frame;
            // Trail samples only during the slashing window, using the point 45% along the blade
            // as the inner edge.
            if (b.step >= 0 && o.slashing)
                sample(a, toWorld(at(d, 0.45f), camRot, hs, eye), a.tip, now);
        }

        // The hand view is aligned with the screen, so fixed +X and +Y serve as billboard axes.
        drawBlades(IrisOverlay.hand(buffers), ps.last().pose(), drawn, now,
                new Vector3f(1f, 0f, 0f), new Vector3f(0f, 1f, 0f));
    }

    /** Vanilla first-person arm rendering: redraws the arm and adds the blade to it. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderArm(RenderArmEvent event) {
        // Set while this method re-renders the arm itself, so that render is not handled again.
        if (inArm) return;
        AbstractClientPlayer p = event.getPlayer();
        Blade b = BLADES.get(p.getId());
        // Only players with blades and a PlayerRenderer are handled; others keep the vanilla arm.
        if (b == null || !(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer renderer)) return;
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        PoseStack ps = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        // If another handler already cancelled the arm it is not redrawn here, but the blade is
        // still built and its positions cached.
        if (!event.isCanceled()) {
            event.setCanceled(true);
            inArm = true;
            try {
                if (right) renderer.renderRightHand(ps, buffers, event.getPackedLight(), p);
                else renderer.renderLeftHand(ps, buffers, event.getPackedLight(), p);
            } finally {
                inArm = false;
            }
        }
        ModelPart arm = right ? renderer.getModel().rightArm : renderer.getModel().leftArm;
        // A fresh stack copying the current pose, moved through the arm part, gives the arm's
        // matrix without touching the caller's stack.
        PoseStack t = new PoseStack();
        t.last().pose().set(ps.last().pose());
        arm.translateAndRotate(t);
        float pt = FxClock.pt(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        float now = clock + pt;
        // The blade is built straight in this view space, so it is drawn with an identity matrix.
        Drawn d = build(b, p, right, new Matrix4f(t.last().pose()), now, pt, 1f);
        if (d == null) return;
        Minecraft mc = Minecraft.getInstance();
        Quaternionf camRot = new Quaternionf().rotationYXZ(Mth.PI - p.getViewYRot(pt) * Mth.DEG_TO_RAD, -p.getViewXRot(pt) * Mth.DEG_TO_RAD, 0f);
        float hs = FlameHands.handScale();
        Vec3 eye = p.getEyePosition(pt);
        Arm a = b.arms[right ? 0 : 1];
        // Positions are cached even when nothing is drawn below, keeping lights and motes going.
        a.root = toWorld(d.root, camRot, hs, eye);
        a.tip = toWorld(d.tip, camRot, hs, eye);
        a.drawFrame = frame;
        // Drawing happens only while the camera is in first person.
        if (mc.options.getCameraType().isFirstPerson())
            drawBlades(IrisOverlay.hand(buffers), new Matrix4f(), List.of(d), now,
                    new Vector3f(1f, 0f, 0f), new Vector3f(0f, 1f, 0f));
    }

    // ---- Third person ----

    /** Hand-space point to world space through the view rotation and hand scale. */
    private static Vec3 toWorld(Vector3f v, Quaternionf camRot, float hs, Vec3 eye) {
        // x and y are scaled by the hand scale, z is not; the result is rotated and then offset
        // from the eye.
        Vector3f w = camRot.transform(new Vector3f(v.x * hs, v.y * hs, v.z));
        return eye.add(w.x, w.y, w.z);
    }

    private static Vec3 rnd(RandomSource r, double s) {
        // Uniform random offset in a cube of ±s on each axis.
        return new Vec3((r.nextDouble() - 0.5) * 2 * s, (r.nextDouble() - 0.5) * 2 * s, (r.nextDouble() - 0.5) * 2 * s);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Adds the layer to the renderer of every player skin type.
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer r)
                r.addLayer(new BladeLayer(r));
        }
    }

    public static final class BladeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        BladeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

        @Override
        public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer p,
                           float limbSwing, float swingAmount, float pt, float age, float yaw, float pitch) {
            // Renders for any player with blades, not just the local one.
            Blade b = BLADES.get(p.getId());
            if (b == null) return;
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vec3 body = p.getPosition(pt);
            for (int i = 0; i < 2; i++) {
                ModelPart arm = i == 0 ? getParentModel().rightArm : getParentModel().leftArm;
                ps.pushPose();
                arm.translateAndRotate(ps);
                // Matrix of the lower arm, stored below as the blade transform.
                LimbJoints.lowerTransform((HumanoidModel<?>) getParentModel(), arm, ps);
                Matrix4f m = new Matrix4f(ps.last().pose());
                ps.popPose();
                // Hand point 0.6 down the arm; the pose stack is camera-relative, so cam + hand is
                // its world position.
                Vector3f hand = m.transformPosition(0f, 0.6f, 0f, new Vector3f());
                // Skip when the hand ends up more than 3 blocks from the body.
                if (cam.add(hand.x, hand.y, hand.z).distanceToSqr(body.add(0, 1, 0)) > 9.0) return;
                b.arms[i].tp = m;
                b.arms[i].tpFrame = frame;
            }

            Minecraft mc = Minecraft.getInstance();
            // Arm matrices were already stored above, so shadow passes, invisible players and
            // first-person self views still update tp without drawing.
            if (OpaqueDepth.shadowPass() || p.isInvisible() || PrismBladesClient.firstPerson(p)) return;

            float t = FxClock.pt(pt);
            float now = clock + t;
            Camera camera = mc.gameRenderer.getMainCamera();
            Vector3f leftV = camera.getLeftVector(), upV = camera.getUpVector();
            Vector3f camRight = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
            Vector3f camUp = new Vector3f(upV.x(), upV.y(), upV.z());

            List<Drawn> drawn = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                Arm a = b.arms[i];
                // Guard and parry extend the blades.
                Drawn d = build(b, p, i == 0, a.tp, now, t, 1f, Math.max(guardK(b, t) * armWeight(b, t), 0.6f * parryK(b, t)));
                if (d == null) continue;
                drawn.add(d);
                // Built positions are camera-relative, so adding the camera position gives world
                // space.
                a.root = cam.add(d.root.x, d.root.y, d.root.z);
                a.tip = cam.add(d.tip.x, d.tip.y, d.tip.z);
                a.drawFrame = frame;
                // Trail samples are taken only in the slashing window of this arm's third-person
                // pose.
                if (b.step >= 0 && pose(b, p, i == 0, false, t).slashing) {
                    Vector3f mid = at(d, 0.45f);
                    sample(a, cam.add(mid.x, mid.y, mid.z), a.tip, now);
                }
            }
            MultiBufferSource out = IrisOverlay.layer(buffers);
            drawBlades(out, new Matrix4f(), drawn, now, camRight, camUp);
            // When IrisOverlay supplies its own buffer source, it is flushed here; the caller's
            // buffers are left alone.
            if (out instanceof MultiBufferSource.BufferSource bs && out != buffers) bs.endBatch();
        }
    }
}
