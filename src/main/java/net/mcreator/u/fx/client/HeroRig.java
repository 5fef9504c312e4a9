package net.mcreator.u.fx.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.network.UModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rig degli hero: confronta la posa impostata sul modello con lo snapshot vanilla del frame, la insegue con molle
 * smorzate per ogni membro (più corpo e testa), aggiunge giunti deboli (gomiti/ginocchia) e un piccolo movimento
 * secondario guidato dall'inerzia del giocatore, poi fonde il risultato con la posa vanilla.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class HeroRig {

    /** Indici membro, coerenti con {@link LimbJoints}. */
    public static final int RA = 0, LA = 1, RL = 2, LL = 3;
    /** Direzioni di piega per il gomito (π) e il ginocchio (0). */
    public static final float ELBOW = (float) Math.PI, KNEE = 0.0f;
    /** Direzioni di piega verso l'interno. */
    public static final float IN_R = (float) (Math.PI / 2), IN_L = (float) (-Math.PI / 2);

    private HeroRig() {}

    // ── buffer per modello, riutilizzati a ogni frame ──
    private static final class Frame {
        Player player;
        boolean hero, captured;
        float act;                                     // peso della posa attiva 0..1
        final float[] jx = new float[4], jz = new float[4];     // intenzioni giunto debole
        final float[] loose = new float[4];             // morbidezza 0..1 scelta dalla posa (0 rigido)
        final float[] stiff = {1f, 1f, 1f, 1f};         // scala locale della velocità di risposta
        /**
         * Vanilla x, y, z rotation per limb, three slots each.
         */
        final float[] vang = new float[12];
        final float[] vpos = new float[8];              // y,z vanilla per membro
        final float[] vbody = new float[5];             // rot corpo x,y,z poi y corpo, y testa
    }

    private static final Map<HumanoidModel<?>, Frame> FRAMES = new IdentityHashMap<>();

    // ── stato a molla persistente (uno per giocatore) ──
    private static final class State {
        final float[] ang = new float[12], vang = new float[12];
        final float[] bx = new float[4], bz = new float[4];   // bias deboli correnti
        final float[] vbx = new float[4], vbz = new float[4]; // velocità dei bias
        final float[] pos = new float[8], vpos = new float[8];   // y,z per membro
        final float[] body = new float[5], vbody = new float[5]; // rot corpo x,y,z poi y corpo, y testa
        final float[] fade = new float[4];              // fusione posa↔vanilla per membro
        float bodyFade;                                  // fusione corpo/testa/posizioni↔vanilla
        boolean active;
        /**
         * frame −1 never equals the counter at its first use, so the first call always integrates.
         */
        long frame = -1, nanos;                          // integrazione a tempo reale, una volta per frame
        /** Posizione precedente del giocatore, per la velocità per-tick. */
        net.minecraft.world.phys.Vec3 prev;
        /** Velocità/accelerazione smussate del giocatore, nel frame del mondo (per {@link #physics}). */
        final org.joml.Vector3f vel = new org.joml.Vector3f(), acc = new org.joml.Vector3f();
        float prevYaw, yawRate;
        boolean physInit;
    }

    /**
     * Keyed by entity id, so the state survives across models and frames.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static long frameNo;                        // contatore dei frame di render

    // ── sintonia ──
    /** Frequenza molla braccia (rad/s). */
    private static final float ARM_OMEGA = 26f;
    /** Frequenza molla gambe (rad/s). */
    private static final float LEG_OMEGA = 20f;
    /** Frequenza molla corpo/testa e posizioni (rad/s). */
    private static final float BODY_OMEGA = 18f;
    private static final float ZETA = 0.82f;         // smorzamento un filino sotto-smorzato
    /** Scala di frequenza e smorzamento per i membri sciolti. */
    private static final float LOOSE_OMEGA = 0.70f, LOOSE_ZETA = 0.66f;
    /** Passo di integrazione fisso (1/240s) della molla. */
    private static final float SUB = 1f / 240f;
    private static final float FADE_IN = 9f, FADE_OUT = 2.2f;
    private static final float K_ACC = 3.2f;         // accelerazione → spinta
    private static final float K_DRAG = 0.22f;       // velocità → trascinamento
    private static final float K_YAW = 0.005f;       // giro del corpo → spinta centrifuga sulle braccia
    private static final float MAX_ARM = 0.45f, MAX_LEG = 0.22f;   // limiti di deviazione braccia/gambe

    /** {@code true} se il personaggio attivo del giocatore è uno degli hero gestiti. */
    public static boolean wants(Player p) {
        String c;
        try { c = ((UModVariables.PlayerVariables) p.getData(UModVariables.PLAYER_VARIABLES)).ActiveCharacter; }
        catch (RuntimeException ex) { return false; }
        return "ANASTASIA".equals(c) || "REDOLANTMAN".equals(c) || "HELIOSERA".equals(c)
                || "BOLTBINDER".equals(c) || "CAMARA".equals(c);
    }

    /** Inizia il frame del modello: azzera le intenzioni e salva lo snapshot vanilla se è un hero. */
    public static void begin(HumanoidModel<?> m, Player p, float ageInTicks) {
        // Keyed by model instance, with one Frame reused per model. begin must run before
        // on/joint/loose/stiff, which do nothing without a Frame.
        Frame f = FRAMES.computeIfAbsent(m, k -> new Frame());
        f.player = p;
        // A zero or negative age never counts as hero, so no snapshot is taken and end does
        // nothing.
        f.hero = ageInTicks > 0f && wants(p);
        f.captured = f.hero;
        f.act = 0f;
        for (int i = 0; i < 4; i++) { f.jx[i] = 0f; f.jz[i] = 0f; f.loose[i] = 0f; f.stiff[i] = 1f; }
        if (f.hero) { readAngles(m, f.vang); readPos(m, f.vpos); readBody(m, f.vbody); }
    }

    /**
     * Aggiunge {@code d} alla {@link ModelPart#xRot xRot} del {@code body} ruotando attorno alle anche, e aggiorna gli
     * offset di testa e braccia che ne dipendono.
     */
    public static void hipLean(HumanoidModel<?> m, float d) {
        if (Math.abs(d) < 1e-4f) return;
        m.body.xRot += d;
        // The pivot swings on a radius of 12 about the hips. Example: r = 0 gives ch = sh = 0, and
        // r = π/2 gives ch = 12 and sh = −12.
        float r = m.body.xRot, ch = 12f - 12f * net.minecraft.util.Mth.cos(r), sh = -12f * net.minecraft.util.Mth.sin(r);
        // Computed before body.z is overwritten, so the arms shift by the same z the body moved
        // and keep their own offset.
        float dz = sh - m.body.z;
        m.body.y = ch; m.body.z = sh; m.head.y = ch; m.head.z = sh;
        // The arm pivots stay 2 units down the rotated torso from its top.
        m.rightArm.y = ch + 2f * net.minecraft.util.Mth.cos(r); m.leftArm.y = ch + 2f * net.minecraft.util.Mth.cos(r);
        m.rightArm.z += dz + 2f * net.minecraft.util.Mth.sin(r); m.leftArm.z += dz + 2f * net.minecraft.util.Mth.sin(r);
    }

    /** Attiva il rig per il modello corrente con peso {@code w}; vince il peso più alto del frame. */
    public static void on(HumanoidModel<?> m, float w) {
        Frame f = FRAMES.get(m); if (f != null) f.act = Math.max(f.act, net.minecraft.util.Mth.clamp(w, 0f, 1f));
    }

    /**
     * Piega un giunto debole di {@code limb} verso {@code bend} nella direzione {@code dir}, fuso con peso {@code w}
     * sull'intenzione già presente nel frame.
     */
    public static void joint(HumanoidModel<?> m, int limb, float w, float bend, float dir) {
        Frame f = FRAMES.get(m);
        if (f == null || w <= 0f) return;
        w = Math.min(1f, w);
        // The bend is kept as a vector (sin dir, cos dir) so that blending two intentions also
        // blends their directions. Example: bend 1 with dir π gives jx ≈ 0 and jz = −1.
        f.jx[limb] = net.minecraft.util.Mth.lerp(w, f.jx[limb], bend * net.minecraft.util.Mth.sin(dir));
        f.jz[limb] = net.minecraft.util.Mth.lerp(w, f.jz[limb], bend * net.minecraft.util.Mth.cos(dir));
    }

    /** La piega corrente di {@code limb} (|jx,jz|) o 0. */
    public static float bendOf(HumanoidModel<?> m, int limb) {
        Frame f = FRAMES.get(m); return f == null ? 0f : net.minecraft.util.Mth.sqrt(f.jx[limb] * f.jx[limb] + f.jz[limb] * f.jz[limb]);
    }

    /** Piega il gomito di {@code limb} di {@code bend} nella direzione {@link #ELBOW}, con peso {@code a}. */
    public static void elbow(HumanoidModel<?> m, int limb, float a, float bend) {
        joint(m, limb, a, bend, ELBOW);
    }

    /** Piega il ginocchio di {@code limb} di {@code bend} nella direzione {@link #KNEE}. */
    public static void knee(HumanoidModel<?> m, int limb, float a, float bend) {
        joint(m, limb, a, bend, KNEE);
    }

    /** Comodo: piega i gomiti di {@link #RA} ({@code r}) e {@link #LA} ({@code l}) con peso {@code a}. */
    public static void elbows(HumanoidModel<?> m, float a, float r, float l) { elbow(m, RA, a, r); elbow(m, LA, a, l); }

    /** Comodo: piega le ginocchia di {@link #RL} ({@code r}) e {@link #LL} ({@code l}) con peso {@code a}. */
    public static void knees(HumanoidModel<?> m, float a, float r, float l) { knee(m, RL, a, r); knee(m, LL, a, l); }

    /** Gomito con piega ruotata verso l'interno: {@code in}=0 piega normale, {@code in}=1 piena piega interna. */
    public static void elbowIn(HumanoidModel<?> m, int limb, float a, float bend, float in) {
        // 4.712389 is 3π/2. It points the same way as IN_L, but it lies on the same side of π, so
        // lerping from π turns a quarter circle instead of three quarters.
        float side = limb == RA ? IN_R : 4.712389f;
        joint(m, limb, a, bend, net.minecraft.util.Mth.lerp(in, (float) Math.PI, side));
    }

    /** Imposta quanto il movimento inerziale guida {@code limb} (0 rigido, 1 sciolto), con peso {@code a}. */
    public static void loose(HumanoidModel<?> m, int limb, float a, float l) {
        Frame f = FRAMES.get(m);
        if (f != null && a > 0f) f.loose[limb] = net.minecraft.util.Mth.lerp(Math.min(1f, a), f.loose[limb], l);
    }

    /** Morbidezza di braccia ({@code arms}) e gambe ({@code legs}) in una volta. */
    public static void looseAll(HumanoidModel<?> m, float a, float arms, float legs) {
        loose(m, RA, a, arms); loose(m, LA, a, arms); loose(m, RL, a, legs); loose(m, LL, a, legs);
    }

    /** Scala locale della velocità di risposta di {@code limb} (1 standard; &lt;1 più lento; &gt;1 più pronto). */
    public static void stiff(HumanoidModel<?> m, int limb, float a, float s) {
        Frame f = FRAMES.get(m);
        if (f != null && a > 0f) f.stiff[limb] = net.minecraft.util.Mth.lerp(Math.min(1f, a), f.stiff[limb], s);
    }

    /** Scala la risposta di tutti e quattro gli arti in una volta. */
    public static void stiffAll(HumanoidModel<?> m, float a, float s) {
        for (int i = 0; i < 4; i++) stiff(m, i, a, s);
    }

    /** Postura raccolta: corpo flesso, braccia alzate e addotte con gomiti piegati verso l'interno. */
    public static void tuckCurl(HumanoidModel<?> m, float a) {
        if (a <= 0f) return;
        a = Math.min(1f, a);
        m.body.xRot = net.minecraft.util.Mth.lerp(a, m.body.xRot, 0.4f);
        m.body.y = net.minecraft.util.Mth.lerp(a, m.body.y, 2.5f); m.head.y = net.minecraft.util.Mth.lerp(a, m.head.y, 2.5f);
        m.rightArm.y = net.minecraft.util.Mth.lerp(a, m.rightArm.y, 4.5f); m.leftArm.y = net.minecraft.util.Mth.lerp(a, m.leftArm.y, 4.5f);
        m.rightArm.xRot = net.minecraft.util.Mth.lerp(a, m.rightArm.xRot, -0.6f); m.rightArm.yRot = net.minecraft.util.Mth.lerp(a, m.rightArm.yRot, 0f); m.rightArm.zRot = net.minecraft.util.Mth.lerp(a, m.rightArm.zRot, -0.35f);
        m.leftArm.xRot = net.minecraft.util.Mth.lerp(a, m.leftArm.xRot, -0.6f); m.leftArm.yRot = net.minecraft.util.Mth.lerp(a, m.leftArm.yRot, 0f); m.leftArm.zRot = net.minecraft.util.Mth.lerp(a, m.leftArm.zRot, 0.35f);
        elbowIn(m, RA, a, 0.2f, 0.6f); elbowIn(m, LA, a, 0.2f, 0.6f);   // gli avambracci si piegano verso l'interno
        loose(m, RA, a, 0f); loose(m, LA, a, 0f);                       // niente movimento inerziale sulle braccia
    }

    /** Riporta il pivot di {@code limb} alla radice: braccia {@code y=2+body.y}; gambe {@code y=12}, {@code z=0.1}. */
    public static void root(HumanoidModel<?> m, int limb, float a) {
        if (a <= 0f) return;
        a = Math.min(1f, a);
        ModelPart p = part(m, limb);
        if (limb == RL || limb == LL) { p.y = net.minecraft.util.Mth.lerp(a, p.y, 12f); p.z = net.minecraft.util.Mth.lerp(a, p.z, 0.1f); }
        else p.y = net.minecraft.util.Mth.lerp(a, p.y, 2f + m.body.y);
    }

    /**
     * Riporta il pivot di {@code limb} a {@code (rootY, rootZ)} (o al pivot vanilla, se più vicino) orientando il
     * segmento verso la posizione che aveva, e ricava la piega residua come giunto debole.
     */
    public static void attach(HumanoidModel<?> m, int limb, float rootY, float rootZ) {
        ModelPart part = part(m, limb);
        Frame fr = FRAMES.get(m);
        if (fr != null && fr.captured) {
            float vy = fr.vpos[limb * 2], vz = fr.vpos[limb * 2 + 1];
            float ds = Math.abs(part.y - rootY) + Math.abs(part.z - rootZ);
            float dv = Math.abs(part.y - vy) + Math.abs(part.z - vz);
            // Uses whichever root, the requested one or the vanilla snapshot, is closer by |Δy| +
            // |Δz|.
            if (dv < ds) { rootY = vy; rootZ = vz; }
        }
        Quaternionf q0 = new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot);
        Vector3f d = q0.transform(new Vector3f(0, 1, 0));
        Vector3f off = new Vector3f(0, part.y - rootY, part.z - rootZ);
        float dist = off.length();
        // Ramps from 0 at dist 0.5 to 1 at dist 2.5. Example: dist 1.5 gives x 0.5 and s 0.5.
        float s = smooth((dist - 0.5f) / 2f);
        if (s <= 1e-4f) return;
        // s > 0 implies dist > 0.5, so dividing by dist cannot hit zero. The lerp blends the
        // current segment direction toward the root-to-pivot direction.
        Vector3f u = new Vector3f(d).lerp(new Vector3f(off).div(dist), s);
        // Nearly opposite directions cancel in the lerp and leave no usable axis, so the part is
        // left untouched.
        if (u.length() < 0.25f) return;
        u.normalize();
        boolean leg = limb == RL || limb == LL;
        // u.y >= 0.5 keeps the leg within 60° of straight down (+y). The horizontal part is
        // rescaled to √0.75, so 0.5² + 0.75 = 1 and u stays unit length.
        if (leg && u.y < 0.5f) {                          // le gambe non salgono oltre 60° dalla verticale
            float h = net.minecraft.util.Mth.sqrt(Math.max(1e-6f, u.x * u.x + u.z * u.z));
            float k = net.minecraft.util.Mth.sqrt(0.75f) / h;
            u.set(u.x * k, 0.5f, u.z * k);
        }
        Quaternionf q1 = new Quaternionf().rotationTo(d, u).mul(q0);
        // Expresses the old direction d in the new local frame. Its angle from local +y becomes
        // the bend, and its azimuth becomes the bend direction, so the joint keeps the extremity
        // where it was.
        Vector3f v = new Quaternionf(q1).conjugate().transform(new Vector3f(d));
        float bend = (float) Math.acos(net.minecraft.util.Mth.clamp(v.y, -1f, 1f));
        float dir = (float) net.minecraft.util.Mth.atan2(v.x, v.z);
        // Picks the Euler branch nearest the current angles so the part does not flip to an
        // equivalent but distant triple.
        float[] e = nearest(euler(q1), part.xRot, part.yRot, part.zRot);
        part.xRot = e[0]; part.yRot = e[1]; part.zRot = e[2];
        part.y = net.minecraft.util.Mth.lerp(s, part.y, rootY);
        part.z = net.minecraft.util.Mth.lerp(s, part.z, rootZ);
        joint(m, limb, s, bend, dir);
    }

    private static ModelPart part(HumanoidModel<?> m, int limb) {
        return switch (limb) { case RA -> m.rightArm; case LA -> m.leftArm; case RL -> m.rightLeg; default -> m.leftLeg; };
    }

    private static void readAngles(HumanoidModel<?> m, float[] o) {
        for (int i = 0; i < 4; i++) { ModelPart p = part(m, i); o[i * 3] = p.xRot; o[i * 3 + 1] = p.yRot; o[i * 3 + 2] = p.zRot; }
    }

    private static void readPos(HumanoidModel<?> m, float[] o) {
        for (int i = 0; i < 4; i++) { ModelPart p = part(m, i); o[i * 2] = p.y; o[i * 2 + 1] = p.z; }
    }

    /** Rot corpo + Y del corpo + Y della testa. */
    private static void readBody(HumanoidModel<?> m, float[] o) {
        o[0] = m.body.xRot; o[1] = m.body.yRot; o[2] = m.body.zRot; o[3] = m.body.y; o[4] = m.head.y;
    }

    /**
     * Conclude il rig hero: confronta la posa delle braccia/gambe con lo snapshot vanilla, insegue gli angoli con una
     * molla per ogni membro, e fonde tra vanilla e il risultato.
     */
    public static void end(HumanoidModel<?> m, Player p, float pt) {
        Frame f = FRAMES.get(m);
        // The frame must belong to the same player given to begin; otherwise the snapshot is for
        // someone else.
        if (f == null || !f.hero || f.player != p) return;
        if (!f.captured) return;
        State s = STATES.get(p.getId());
        boolean posing = f.act > 0f;
        // With no pose weight and no active state, the model keeps the pose set this frame.
        if (!posing && (s == null || !s.active)) return;
        if (s == null) { s = new State(); STATES.put(p.getId(), s); }

        // ── 1. membri posati: mossi rispetto allo snapshot vanilla, o con giunto debole / morbidezza ──
        pt = FxClock.pt(pt);
        float[] tang = new float[12], tpos = new float[8], tbody = new float[5];
        readAngles(m, tang); readPos(m, tpos); readBody(m, tbody);
        boolean[] posed = new boolean[4];
        for (int i = 0; i < 4; i++) {
            float dAng = Math.abs(wrap(tang[i*3] - f.vang[i*3])) + Math.abs(wrap(tang[i*3+1] - f.vang[i*3+1])) + Math.abs(wrap(tang[i*3+2] - f.vang[i*3+2]));
            float dPos = Math.abs(tpos[i*2] - f.vpos[i*2]) + Math.abs(tpos[i*2+1] - f.vpos[i*2+1]);
            // A limb is posed only while the pose weight is above 0 and the limb moved past the
            // thresholds from the vanilla snapshot, or carries a weak joint intention or
            // looseness.
            posed[i] = posing && (dAng > 0.004f || dPos > 0.01f || Math.abs(f.jx[i]) + Math.abs(f.jz[i]) > 0.001f || f.loose[i] > 0f);
        }

        // Seeds the springs from the vanilla snapshot so the first active frame starts without a
        // jump.
        if (!s.active) {                                  // primo frame attivo: parte dallo snapshot vanilla
            System.arraycopy(f.vang, 0, s.ang, 0, 12);
            System.arraycopy(f.vpos, 0, s.pos, 0, 8);
            System.arraycopy(f.vbody, 0, s.body, 0, 5);
            java.util.Arrays.fill(s.vang, 0f); java.util.Arrays.fill(s.vpos, 0f); java.util.Arrays.fill(s.vbody, 0f);
            for (int i = 0; i < 4; i++) { s.bx[i] = s.bz[i] = s.vbx[i] = s.vbz[i] = 0f; s.fade[i] = 0f; }
            s.bodyFade = 0f;
            s.active = true;
            s.nanos = 0L;
        }

        // bersagli sul ramo euleriano più vicino allo stato della molla, più la deviazione inerziale
        for (int i = 0; i < 4; i++) {
            float[] e = nearest(new Vector3f(tang[i*3], tang[i*3+1], tang[i*3+2]),
                s.ang[i*3], s.ang[i*3+1], s.ang[i*3+2]);
            // Inertia is added only after onPlayerTick has seeded the velocity and acceleration.
            if (f.loose[i] * f.act > 0.001f && s.physInit) e = physics(s, p, i, f.loose[i] * f.act, e, pt);
            // Brings each target within ±π of the spring angle so the spring never goes the long
            // way round.
            tang[i*3] = s.ang[i*3] + wrap(e[0] - s.ang[i*3]);
            tang[i*3+1] = s.ang[i*3+1] + wrap(e[1] - s.ang[i*3+1]);
            tang[i*3+2] = s.ang[i*3+2] + wrap(e[2] - s.ang[i*3+2]);
        }

        // ── 2. integra una volta per frame di render (o dopo 3 ms), a tempo reale ──
        long now = System.nanoTime();
        // Integrates at most once per render frame, even if the same model ends several times in
        // it, and again only after 3 ms. The first step has dt 0, and a stall is capped at 50 ms
        // so the springs cannot blow up.
        if (s.frame != frameNo || now - s.nanos > 3_000_000L) {
            s.frame = frameNo;
            float dt = s.nanos == 0L ? 0f : net.minecraft.util.Mth.clamp((now - s.nanos) / 1e9f, 0f, 0.05f);
            s.nanos = now;
            if (FxClock.frozen()) dt = 0f;                    // orologio fermo → molle ferme
            for (int i = 0; i < 4; i++) {
                boolean leg = i >= RL;
                float l = Math.min(1f, f.loose[i] * f.act);
                // Example: an arm with stiff 1 and full looseness gives 26 × 0.70 = 18.2 rad/s.
                float om = (leg ? LEG_OMEGA : ARM_OMEGA) * f.stiff[i] * net.minecraft.util.Mth.lerp(l, 1f, LOOSE_OMEGA);
                float ze = net.minecraft.util.Mth.lerp(l, ZETA, LOOSE_ZETA);
                s.fade[i] = approach(s.fade[i], posed[i] ? 1f : 0f, dt * (posed[i] ? FADE_IN : FADE_OUT));
                // Once faded out, the spring snaps to the target with zero velocity, so a new pose
                // starts with no leftover motion.
                if (s.fade[i] <= 0f && !posed[i]) {
                    // membro tornato a vanilla: la molla riparte dal bersaglio
                    for (int k = 0; k < 3; k++) { s.ang[i*3+k] = tang[i*3+k]; s.vang[i*3+k] = 0f; }
                    s.bx[i] = s.bz[i] = s.vbx[i] = s.vbz[i] = 0f;
                } else {
                    // Velocities are capped at ±40 rad/s after each step.
                    for (int k = 0; k < 3; k++) { int c = i*3+k; float[] r = spring(s.ang[c], s.vang[c], tang[c], om, ze, dt); s.ang[c] = r[0]; s.vang[c] = net.minecraft.util.Mth.clamp(r[1], -40f, 40f); }
                    // The weak-joint target is scaled by the pose weight, so it eases out along
                    // with the pose.
                    float[] r; r = spring(s.bx[i], s.vbx[i], f.jx[i] * f.act, om, ze, dt); s.bx[i] = r[0]; s.vbx[i] = r[1];
                              r = spring(s.bz[i], s.vbz[i], f.jz[i] * f.act, om, ze, dt); s.bz[i] = r[0]; s.vbz[i] = r[1];
                }
            }
            s.bodyFade = approach(s.bodyFade, posing ? 1f : 0f, dt * (posing ? FADE_IN : FADE_OUT));
            for (int i = 0; i < 8; i++) { float[] r = spring(s.pos[i], s.vpos[i], tpos[i], BODY_OMEGA, ZETA, dt); s.pos[i] = r[0]; s.vpos[i] = r[1]; }
            for (int i = 0; i < 5; i++) {
                // Indices 3 and 4 are body and head Y positions, not angles, so they are not
                // wrapped.
                float tg = i < 3 ? s.body[i] + wrap(tbody[i] - s.body[i]) : tbody[i];   // angoli sul ramo più vicino
                float[] r = spring(s.body[i], s.vbody[i], tg, BODY_OMEGA, ZETA, dt);
                s.body[i] = r[0]; s.vbody[i] = r[1];
            }

            // riavvolge gli angoli accumulati oltre ±4π, spostando il bersaglio di pari passo
            for (int z = 0; z < 12; z++) { if (Math.abs(s.ang[z]) > 4f * (float) Math.PI) { float w = wrap(s.ang[z]); tang[z] += w - s.ang[z]; s.ang[z] = w; } }

            // si spegne quando posa e tutte le fusioni sono tornate a vanilla
            boolean over = !posing && s.bodyFade <= 0f; for (int i = 0; i < 4 && over; i++) over = s.fade[i] <= 0f;
            // Returns before writing anything, leaving the model as it was set this frame.
            if (over) { s.active = false; return; }
        }

        // ── 3. applica corpo e testa ──
        float bf = smooth(s.bodyFade);
        // The difference is wrapped so the blend with vanilla takes the short way round.
        m.body.xRot = f.vbody[0] + wrap(s.body[0] - f.vbody[0]) * bf;
        m.body.yRot = f.vbody[1] + wrap(s.body[1] - f.vbody[1]) * bf;
        m.body.zRot = f.vbody[2] + wrap(s.body[2] - f.vbody[2]) * bf;
        m.body.y = net.minecraft.util.Mth.lerp(bf, f.vbody[3], s.body[3]);
        m.head.y = net.minecraft.util.Mth.lerp(bf, f.vbody[4], s.body[4]);

        // ── applica i membri: angoli fusi con vanilla, posizioni e giunti deboli ──
        for (int i = 0; i < 4; i++) {
            ModelPart pa = part(m, i);
            float fi = smooth(s.fade[i]);
            // At full fade the spring angles are written as they are. The nearest() remap is
            // needed only when lerping against vanilla.
            if (fi >= 0.999f) {
                pa.xRot = s.ang[i*3]; pa.yRot = s.ang[i*3+1]; pa.zRot = s.ang[i*3+2];
            } else {
                // Moves the spring angles onto the branch closest to the vanilla snapshot so the
                // lerp does not sweep through an extra turn.
                float[] o = nearest(new Vector3f(s.ang[i*3], s.ang[i*3+1], s.ang[i*3+2]), f.vang[i*3], f.vang[i*3+1], f.vang[i*3+2]);
                pa.xRot = net.minecraft.util.Mth.lerp(fi, f.vang[i*3], o[0]);
                pa.yRot = net.minecraft.util.Mth.lerp(fi, f.vang[i*3+1], o[1]);
                pa.zRot = net.minecraft.util.Mth.lerp(fi, f.vang[i*3+2], o[2]);
            }
            pa.y = net.minecraft.util.Mth.lerp(bf, f.vpos[i*2], s.pos[i*2]);
            pa.z = net.minecraft.util.Mth.lerp(bf, f.vpos[i*2+1], s.pos[i*2+1]);
            float bx = s.bx[i] * fi, bz = s.bz[i] * fi;
            float b = net.minecraft.util.Mth.sqrt(bx * bx + bz * bz);
            // Bends under 0.01 are skipped, and the bend passed on is capped at 2.7 rad.
            if (b > 0.01f) LimbJoints.set(m, i, Math.min(b, 2.7f), (float) net.minecraft.util.Mth.atan2(bx, bz));
        }
        float by = m.body.yRot;
        // Keeps the shoulders 5 units either side of the body as it turns. At yRot 0 this gives −5
        // and +5.
        m.rightArm.x = -net.minecraft.util.Mth.cos(by) * 5f;
        m.leftArm.x = net.minecraft.util.Mth.cos(by) * 5f;
        // Copied last so the hat follows the head after head.y was blended.
        m.hat.copyFrom(m.head);
    }

    /**
     * Gli angoli euleri {@code atto} portati vicino a {@code (rx,ry,rz)}: sceglie tra la terna stessa e quella
     * equivalente {@code (x+π, π−y, z+π)}, la seconda solo se più vicina di almeno 0.05.
     */
    private static float[] nearest(Vector3f atto, float rx, float ry, float rz) {
        float[] a = { rx + wrap(atto.x - rx), ry + wrap(atto.y - ry), rz + wrap(atto.z - rz) };
        float[] b = { rx + wrap(atto.x + (float) Math.PI - rx), ry + wrap((float) Math.PI - atto.y - ry), rz + wrap(atto.z + (float) Math.PI - rz) };
        float da = Math.abs(a[0] - rx) + Math.abs(a[1] - ry) + Math.abs(a[2] - rz);
        float db = Math.abs(b[0] - rx) + Math.abs(b[1] - ry) + Math.abs(b[2] - rz);
        // The 0.05 margin is hysteresis, so near-ties keep the direct triple instead of
        // alternating between the two branches frame to frame.
        return db < da - 0.05f ? b : a;
    }

    /** Angoli euleri (x,y,z) di {@code q}, nella convenzione di {@code rotationZYX}. */
    private static Vector3f euler(Quaternionf q) {
        Matrix3f m = new Matrix3f().set(q);
        return new Vector3f((float) Math.atan2(m.m12, m.m22),
                (float) Math.asin(net.minecraft.util.Mth.clamp(-m.m02, -1f, 1f)),
                (float) Math.atan2(m.m01, m.m00));
    }

    /**
     * Wraps to about ±π by going through degrees.
     */
    private static float wrap(float a) { return net.minecraft.util.Mth.wrapDegrees(a * (180f / (float) Math.PI)) * ((float) Math.PI / 180f); }
    private static float approach(float v, float to, float st) { return v < to ? Math.min(to, v + st) : Math.max(to, v - st); }

    /** Rampa smoothstep su {@code x} limitato a 0..1. */
    private static float smooth(float x) {
        x = net.minecraft.util.Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /**
     * Devia il segmento di {@code limb} secondo l'inerzia del giocatore: accelerazione e velocità (trascinamento)
     * nel frame del modello, più la spinta centrifuga del giro del corpo sulle braccia. Deviazione limitata a
     * {@link #MAX_ARM}/{@link #MAX_LEG}, scalata per {@code loose}.
     */
    private static float[] physics(State s, Player p, int limb, float loose, float[] e, float pt) {
        float yaw = net.minecraft.util.Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
        Vector3f acc = toModel(p, s.acc, yaw), vel = toModel(p, s.vel, yaw);
        Quaternionf q = new Quaternionf().rotationZYX(e[2], e[1], e[0]);
        Vector3f d = q.transform(new Vector3f(0, 1, 0));                   // direzione del segmento nel frame di modello
        Vector3f push = new Vector3f(acc).mul(-K_ACC);                     // l'inerzia spinge contro l'accelerazione
        float spd = vel.length();
        if (spd > 1e-3f) push.add(new Vector3f(vel).mul(-K_DRAG * Math.min(spd, 1f) / spd));   // trascinamento limitato
        boolean leg = limb >= RL;
        if (!leg) {
            Vector3f r = new Vector3f(d).mul(10f).add(limb == RA ? -5f : 5f, -6f, 0f);   // leva dal centro del corpo alla mano
            push.add(new Vector3f(0, s.yawRate, 0).cross(r).mul(K_YAW));    // spinta centrifuga del giro
        } else {
            push.x = 0f;            // le gambe oscillano solo avanti/indietro
        }
        // Only the part of the push perpendicular to the segment can rotate it, so the parallel
        // part is removed.
        push.sub(new Vector3f(d).mul(push.dot(d)));                         // solo la componente ⟂ al segmento
        // Example: a push of length 0.5 on a fully loose arm is capped at 0.45 rad.
        float mag = Math.min(leg ? MAX_LEG : MAX_ARM, push.length() * loose);
        if (mag < 1e-4f) return e;
        Vector3f axis = new Vector3f(d).cross(push);
        // A push parallel to the segment leaves no rotation axis.
        if (axis.lengthSquared() < 1e-10f) return e;
        axis.normalize();
        q.premul(new Quaternionf().rotationAxis(mag, axis));
        return nearest(euler(q), e[0], e[1], e[2]);
    }

    /** Vettore dal frame del mondo al frame del modello del corpo (yaw del corpo, poi x,y negati), con la correzione di volo. */
    private static Vector3f toModel(Player p, Vector3f world, float yaw) {
        // Rotates world vectors by the interpolated body yaw into model space, where x and y are
        // negated.
        Vector3f e = new Quaternionf().rotationY((180f - yaw) * ((float) Math.PI / 180f)).conjugate().transform(new Vector3f(world));
        Vector3f mv = new Vector3f(-e.x, -e.y, e.z);
        Quaternionf fix = FlightClient.armCorrection(p);
        if (fix != null) fix.transform(mv);
        return mv;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        Player p = e.getEntity();
        if (!p.level().isClientSide) return;
        State s = STATES.get(p.getId());
        if (s == null) return;
        // velocità/accelerazione dal Δpos per tick, filtrate
        net.minecraft.world.phys.Vec3 pos = p.position();
        // The first tick only records position and yaw, so no false velocity comes from the
        // previous prev.
        if (!s.physInit || s.prev == null) { s.prev = pos; s.prevYaw = p.yBodyRot; s.vel.zero(); s.acc.zero(); s.yawRate = 0f; s.physInit = true; return; }
        Vector3f v = new Vector3f((float) (pos.x - s.prev.x), (float) (pos.y - s.prev.y), (float) (pos.z - s.prev.z));
        // More than 4 blocks in one tick (16 squared) is treated as a jump in position rather than
        // motion.
        if (v.lengthSquared() > 16f) v.zero();                  // teletrasporto: ignora il salto
        // Velocity is smoothed with factor 0.4. Acceleration is the change in smoothed velocity,
        // smoothed again with 0.3 and capped at 0.3.
        Vector3f vf = new Vector3f(s.vel).lerp(v, 0.4f), af = new Vector3f(vf).sub(s.vel);
        s.acc.lerp(af, 0.3f); if (s.acc.length() > 0.3f) s.acc.normalize(0.3f);
        s.vel.set(vf);
        // Yaw rate is in degrees per tick, clamped to ±30 before smoothing, so a snap turn gives a
        // bounded push.
        s.yawRate = net.minecraft.util.Mth.lerp(0.35f, s.yawRate, net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(p.yBodyRot - s.prevYaw), -30f, 30f));
        s.prevYaw = p.yBodyRot; s.prev = pos;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        // Leaving the world drops all springs and per-model buffers.
        if (mc.level == null) { STATES.clear(); FRAMES.clear(); return; }
        // Every 200 game ticks, drops states of entity ids no longer present in the level.
        if (mc.level.getGameTime() % 200L == 0L) STATES.keySet().removeIf(id -> mc.level.getEntity(id) == null);
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre e) {
        // A fresh render pass: the bends of the last pass are dropped before the pose set-up sets new ones.
        LimbJoints.begin((HumanoidModel<?>) e.getRenderer().getModel(),
                ((net.minecraft.client.player.AbstractClientPlayer) e.getEntity()).getSkin().model() == net.minecraft.client.resources.PlayerSkin.Model.SLIM);
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post e) {
        // Runs after every player render so joint changes set in end do not carry over to the next
        // use of the model.
        LimbJoints.restore((HumanoidModel<?>) e.getRenderer().getModel());
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre e) {
        // end compares against this counter to integrate only once per frame.
        frameNo++;
    }

    /** Molla smorzata integrata a passi fissi di al più {@link #SUB}; restituisce {posizione, velocità}. */
    private static float[] spring(float x, float v, float target, float omega, float zeta, float dt) {
        // A zero or frozen dt leaves position and velocity unchanged.
        if (dt <= 0f) return new float[]{x, v};
        // Semi-implicit Euler: velocity is updated first and then moves x. Example: dt 0.05 gives
        // 12 steps of about 4.2 ms, and dt 1/60 gives 4 steps.
        int n = Math.max(1, (int) Math.ceil(dt / SUB));
        float h = dt / n;
        for (int k = 0; k < n; k++) {
            v += (omega * omega * (target - x) - 2f * zeta * omega * v) * h;
            x += v * h;
        }
        // The returned velocity is clamped to ±400.
        return new float[]{x, net.minecraft.util.Mth.clamp(v, -400f, 400f)};
    }
}
