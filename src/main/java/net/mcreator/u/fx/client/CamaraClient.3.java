package net.mcreator.u.fx.client;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraClient {

    private static final Map<Integer, Growth> GROWTHS = new LinkedHashMap<>();
    private static final RandomSource RND = RandomSource.create();

    static final class Wings extends Growth {
        final int owner;
        final boolean passive;

        /** per-membrane sign, steer k, flap phase */
        final int[] sg = new int[6], kk = new int[6];
        final float[] ph = new float[6];

        /* folding */
        float closeAt = -1;
        float spread = 0, spreadV;
        float sweep, sweepV;

        float flapA, flapV; // spring: a fast flare kick that settles like a damped stroke

        float lastA = -1; // last render age, -1 before the first frame
        long lastFlapEv = -1;

        boolean firing;
        final float bornAge;

        Wings(int id, Vec3 p, Vec3 d, ClientLevel level) {
            super(id, p, d);
            // The direction vector carries settings rather than a direction: x rounds to the
            // owner's entity id, y above 0.5 marks passive wings, and z above 0.5 pre-ages the
            // fade-in.
            owner = (int) Math.round(d.x);
            passive = d.y > 0.5;
            // At -18 the 18-tick fade-in in presence is already complete at age 0.
            bornAge = d.z > 0.5 ? -18 : 0; // skips the fade-in
            int i = 0;
            // Indices 0-2 are the +1 side and 3-5 the -1 side, with k 0, 1, 2 on each, so 0 and 3
            // are the longest membranes.
            for (int s : new int[]{ 1, -1 })
                for (int k = 0; k < 3; k++) {
                    sg[i] = s;
                    kk[i] = k;
                    ph[i] = r.nextFloat() * 6;
                    var st = new CamaraRig.Strand(r, (new int[]{ 10, 9, 7 })[k], 0.24f, 0.2f - 0.02f * k, 0.035f, 0);
                    if (passive) { // limp membrane - heavy, swaying, weak float-back
                        st.k0 = 2600;
                        st.k1 = 34;
                        st.damp = 0.32f;
                        st.kink = 0.1f;
                        st.curl = 0;
                    }
                    strands.add(st);
                    i++;
                }
        }

        @Override void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
            // For example, 25 gives c = 2 with flip true. Codes 0, 1, 9 and 10 stay below this
            // range.
            if (st >= 20) { // 20 + dir*2 + flip
                int c = (st - 20) / 2;
                CamaraWingFlight.remote(owner, c, (st - 20) % 2 == 1);
                return;
            }
            if (st == 9) { firing = true; return; }
            if (st == 10) { firing = false; return; }
            // Only the first close state counts, so a repeated 0 or 1 does not restart the
            // fold-away. closeAt is stored as age in ticks since born.
            if ((st == 1 || st == 0) && closeAt < 0)
                closeAt = level.getGameTime() - born;
        }

        float presence(float a) {
            float open = CamaraRig.sm((a - bornAge) / 18.0f);
            // Eases in over 18 ticks after bornAge and out over 14 ticks after closeAt.
            return closeAt < 0 ? open : open * (1 - CamaraRig.sm((a - closeAt) / 14.0f));
        }

        /* scratch */
        private final Vector3f ST = new Vector3f(), D0 = new Vector3f(), T1 = new Vector3f(), PV = new Vector3f();
        private final Vector3f BX = new Vector3f(), BY = new Vector3f(), BZ = new Vector3f();

        @Override boolean update(ClientLevel level, float a, float pt) {
            Entity e = level.getEntity(owner);
            if (e == null || e.isRemoved()) return false;
            // Non-passive wings close themselves after 128 ticks of age. Passive wings wait for a
            // close state.
            if (!passive && closeAt < 0 && a > 128.0f)
                closeAt = a;
            if (closeAt >= 0 && a - closeAt > 11.0f) return false;

            // Eases in over 8 ticks and out over 10, so the wings are fully shut one tick before
            // update returns false at closeAt + 11.
            float open = CamaraRig.sm((a - bornAge) / 8.0f) * (closeAt < 0 ? 1 : 1 - CamaraRig.sm((a - closeAt) / 10.0f));
            float t = a / 20f;

            Vec3 back = passive ? GroundIdleFx.backWorld(owner, BX, BY, BZ) : null;
            if (back != null) {
                ox = back.x; oy = back.y; oz = back.z;
                fx = 0; fz = 1;
            } else ownerFrame(this, e, pt);

            float fold = 0, swp = 0, up0 = 0, glideK = 0, flutter = 0, bankL = 0;
            CamaraWingFlight.V fv = passive ? CamaraWingFlight.vis(owner) : null;
            if (passive) {
                // dt is in seconds. The first frame assumes one 20 Hz tick, and the 0.1 cap keeps
                // a stalled frame from throwing the springs.
                float dt = lastA < 0 ? 0.05f : Mth.clamp((a - lastA) / 20f, 0, 0.1f);
                lastA = a;
                // flight weight, glide and tuck, interpolated - full tuck collapses into the body
                float fly = fv == null ? 0 : Mth.lerp(pt, fv.wO, fv.w);
                float gl = fv == null ? 0 : Mth.lerp(pt, fv.glideO, fv.glide);
                float tk = fv == null ? 0 : Mth.lerp(pt, fv.tuckWO, fv.tuckW);
                double speed = fv == null ? 0 : fv.vel.length();
                // Firing forces a full spread with no sweep. A full tuck leaves only a tenth of
                // the flight spread.
                float spT = firing ? 1 : fly * (1 - tk * 0.9f);
                float swT = firing ? 0 : Math.max(tk * 1.15f, fly * gl * 0.22f);
                float[] r = CamaraWingFlight.spring(spread, spreadV, spT, 6.0f, dt);
                spread = r[0]; spreadV = r[1];
                r = CamaraWingFlight.spring(sweep, sweepV, swT, 6.5f, dt);
                sweep = r[0]; sweepV = r[1];
                // every flap event kicks the stroke, once
                if (fv != null) {
                    long ev = Math.max(fv.flapAt, Math.max(fv.powerAt, fv.kickAt));
                    // Each event is taken once and only within 2 ticks, so an old event seen late
                    // gives no kick. Negative values mean no event yet.
                    if (ev != lastFlapEv && ev >= 0 && level.getGameTime() - ev <= 2) {
                        lastFlapEv = ev;
                        // The kick is negative (a flare), in units per second: power 15, perfect
                        // 12.5, hover 7.5, otherwise 10.
                        flapV -= ev == fv.powerAt ? 0.75f * 20 : fv.perfect ? 0.625f * 20 : fv.hover ? 0.375f * 20 : 0.5f * 20;
                    }
                }
                if (dt > 0) {
                    // For example, dt = 0.1 runs 10 steps of 0.01. The spring (stiffness 55,
                    // damping 5.5) is underdamped at about 0.37 of critical, so the stroke rings a
                    // few times before settling.
                    int n = Math.max(1, (int) Math.ceil(dt / 0.01f)); // 100Hz substeps - a long dt must not blow the spring up
                    float h = dt / n;
                    for (int k = 0; k < n; k++) {
                        flapV += (-55f * flapA - 5.5f * flapV) * h;
                        flapA += flapV * h;
                    }
                }
                fold = 1 - spread;
                swp = sweep;
                glideK = fly * gl * (1 - tk);
                up0 = fly * (1 - gl) * (1 - tk);
                flutter = (float) Mth.clamp((speed - 0.6) / 1.2, 0, 1) * fly; // flight only
                bankL = fv == null ? 0 : Mth.lerp(pt, fv.bankO, fv.bank) * Mth.DEG_TO_RAD * fly; // fades out with flight
            }
            // Captured as finals so the segment lambda can read them. Active wings never flap.
            final float fk0 = fold, sw0 = swp, fa = passive ? flapA : 0, up = up0, gk = glideK, flu = flutter, bk = bankL;
            for (int i = 0; i < 6; i++) {
                int s = sg[i], k = kk[i];
                float p = ph[i];
                var st = strands.get(i);
                int nn = st.n;
                T1.set(0.5f * s, 1, -0.35f).normalize(); // target direction, up and back
                if (back != null) ST.set(0.12f * s, 0, -0.02f); // shallow root on the upper back
                else ST.set(0.15f * s, 1.38f, -0.22f); // shoulder blades
                CamaraRig.fk(st.p, nn, st.L, ST, D0.set(0.9f * s, 0.35f - 0.15f * k, -0.3f), (q, d) -> {
                    // the root segment takes the full turn, later segments a tenth
                    float rootK = q == 0 ? 1 : 0.1f;
                    CamaraRig.steer(d, T1, (0.09f + 0.02f * k) * (1 - 0.6f * fk0));
                    CamaraRig.rot(d, 0, 0, 1, s * (0.07f * Mth.sin(t * 1.6f - q * 0.5f + p) * (1 - 0.5f * sw0) + (1 - open) * 0.9f + (q >= nn - 3 ? 0.15f : 0))); // sway + closing droop
                    CamaraRig.rot(d, 0, 1, 0, 0.05f * Mth.sin(t * 0.9f - q * 0.4f + p));
                    if (fk0 > 0.001f) {
                        CamaraRig.rot(d, 0, 1, 0, s * fk0 * (q == 0 ? 1.2f : 0.1f)); // fold
                        CamaraRig.rot(d, 0, 0, 1, -s * fk0 * (q == 0 ? 0.5f : 0.05f));
                    }
                    if (up > 0.001f) CamaraRig.rot(d, 0, 0, 1, s * up * 0.32f * rootK); // lift while flying, not gliding
                    if (gk > 0.001f) { // glide - root dips, the rest ripples
                        CamaraRig.rot(d, 0, 0, 1, s * gk * (q == 0 ? -0.18f : 0.03f * Mth.sin(t * 5 - q * 0.7f + p)));
                        CamaraRig.rot(d, 0, 1, 0, -s * gk * 0.12f * rootK);
                    }
                    CamaraRig.rot(d, 0, 0, 1, s * fa * (q == 0 ? 1.0f : 0.06f)); // flap stroke, mostly at the root
                    // Only the negative (flare) half of the stroke turns the root backward.
                    CamaraRig.rot(d, 0, 1, 0, -s * Math.min(0, fa) * 0.3f * rootK); // flare only
                    CamaraRig.rot(d, 0, 0, 1, -bk * 0.35f * rootK); // bank
                    if (sw0 > 0.001f) CamaraRig.rot(d, 0, 1, 0, s * sw0 * (q == 0 ? 1.05f : 0.06f)); // sweep
                    // The float cast keeps q / nn from truncating to 0. The tip segment gets the
                    // full flutter.
                    if (flu > 0.001f) CamaraRig.rot(d, 0, 0, 1, flu * 0.09f * Mth.sin(t * 19 + q * 1.3f + p) * ((float) q / nn)); // flutter at speed, growing toward the tip
                });
                if (back != null) // ground: map owner-local points onto the back basis
                    for (int q = 0; q <= nn; q++) {
                        Vector3f v = st.p[q];
                        // Re-expressed in the back basis: x along BX, y along BY, z along BZ.
                        PV.set(BX).mul(v.x).fma(v.y, BY).fma(v.z, BZ);
                        v.set(PV);
                    }
                st.g = open;
            }
            if (passive && back == null && e instanceof Player pl) {
                Quaternionf q = CamaraWingFlight.attachTilt(pl, pt); // the whole wing pitches with the body
                if (q != null) {
                    // Tilts about half the bounding-box height, so the wings pitch around the
                    // body's middle rather than its feet.
                    float cy = pl.getBbHeight() * 0.5f;
                    for (var st : strands) for (int k = 0; k <= st.n; k++) {
                        Vector3f v = st.p[k];
                        PV.set(v.x, v.y - cy, v.z).rotate(q);
                        v.set(PV.x, PV.y + cy, PV.z);
                    }
                }
            }
            glowK = 1.2f;

            return true;
        }

        long lastFlapSound = -100;

        @Override void tick(ClientLevel level, int a) {
            // A tip ember on roughly 1 in 3 ticks for passive wings and 1 in 2 for active ones,
            // only from membranes more than half grown.
            if (RND.nextInt(passive ? 3 : 2) == 0) {
                var s = strands.get(RND.nextInt(strands.size()));
                if (s.g > 0.5f) ember(level, world(s.tip(new Vector3f())), 0.02);
            }
            if (!passive) return;
            var fv = CamaraWingFlight.vis(owner);
            var e = level.getEntity(owner);
            if (fv != null && e != null) {
                long now = level.getGameTime();
                long ev = Math.max(fv.flapAt, Math.max(fv.powerAt, fv.kickAt));
                // lastFlapSound starts at -100 so the first event plays. The strict > and the
                // 1-tick window give one sound per event.
                if (ev > lastFlapSound && now - ev <= 1) { // one shot per flap event
                    lastFlapSound = ev;
                    boolean pw = ev == fv.powerAt;
                    level.playLocalSound(e.getX(), e.getY() + 1.4, e.getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS,
                            pw ? 1f : fv.hover ? 0.3f : 0.55f, (pw ? 0.75f : 1.3f) + RND.nextFloat() * 0.15f, false);
                    for (int i = 0; i < (fv.hover ? 2 : 6); i++) { // ash and embers shaken off the tips
                        var s = strands.get(RND.nextInt(strands.size()));
                        if (s.g > 0.5f) {
                            Vec3 tp = world(s.tip(new Vector3f()));
                            if (i % 2 == 0) ash(level, tp, -0.08);
                            else ember(level, tp, -0.05);
                        }
                    }
                    double gy = groundY(level, e.getX(), e.getY(), e.getZ());
                    // The ground smoke ring only appears within 3 blocks of ground below the
                    // owner.
                    if (e.getY() - gy < 3) // low: downdraft smoke ring on the ground
                        for (int i = 0; i < (fv.hover ? 5 : 10); i++) {
                            // Points are evenly spaced around the ring, each pushed up to one
                            // radian further by random jitter.
                            double an = i / (fv.hover ? 5.0 : 10) * Math.PI * 2 + RND.nextDouble();
                            smoke(level, new Vec3(e.getX() + Math.cos(an) * 1.2, gy + 0.1, e.getZ() + Math.sin(an) * 1.2),
                                    0.6f);
                        }
                }
                // Strands 0 and 3 are the longest membrane on each side.
                if (fv.flying && fv.vel.length() > 0.9) // trailing embers from two tips at speed
                    for (int i = 0; i < 2; i++) {
                        var s = strands.get(i == 0 ? 0 : 3);
                        if (s.g > 0.5f) ember(level, world(s.tip(new Vector3f())), 0);
                    }
            }
        }
    }

    /* ============================== API ============================== */

    /**
     * Presence of the passive wings worn by the entity, 0 when it wears none.
     */
    public static float veins(int entityId, float pt) {
        var level = Minecraft.getInstance().level;
        // With several matches, the LinkedHashMap order returns the earliest inserted passive
        // wings.
        if (level == null || GROWTHS.isEmpty()) return 0;
        for (var g : GROWTHS.values())
            if (g instanceof Wings w && w.passive && w.owner == entityId)
                return w.presence(w.age(level, pt));
        return 0;
    }

    static void emberAt(ClientLevel l, Vec3 at, double vy) { ember(l, at, vy); }

    static void ashAt(ClientLevel l, Vec3 at, double up) { ash(l, at, up); }

    static void hitBurstAt(ClientLevel l, Vec3 at, Vec3 dir, float power) { hitBurst(l, at, dir, power); }

    static final Map<Integer, Vec3> HOOK_AIM = new HashMap<>(); // aim point per hook

    static Hook localHook; // the local player's active rope

    /* rope swing tuning */
    private static final double SW_GRAVITY = 0.075;
    private static final double SW_DRAG = 0.995;
    private static final double SW_IN_BOTTOM = 0.024;
    private static final double SW_IN_TOP = 0.006;
    private static final double SW_MAX = 3.0;
    private static final double SW_MIN_ROPE = 1.0;
    private static final double SW_TAKE_UP = 0.45;
    private static final double SW_CLEARANCE = 1.1;
    private static final double SW_CLEARANCE_RATE = 0.1;
    private static final double SW_REEL = 0.28;
    private static final double SW_REDIRECT_KEEP = 0.85;
    private static final double SW_REDIRECT_MIN_LOSS = 0.08;
    private static final double SW_REDIRECT_VBLEED = 0.25;
    private static final double SW_PUMP_DEPTH = 0.9;
    private static final double SW_PUMP_RATE = 0.07;
    private static final double SW_PUMP_SPEEDUP = 1.025;
    private static final double SW_CATCH_MIN_OUT = 0.22;
    private static final double SW_CATCH_FRAC = 0.05;
    private static final double SW_CATCH_DECAY = 0.55;
    private static final double SW_DIVE_MIN_FALL = 0.7;
    private static final double SW_DIVE_KEEP = 0.95;
    private static final double SW_STEER_BOTTOM = 3.2;
    private static final double SW_STEER_TOP = 1.0;
    private static final double SW_REL_UP = 0.2;
    private static final double SW_REL_UP_GAIN = 0.16;
    private static final double SW_REL_FWD = 0.1;
    private static final double SW_REL_FWD_GAIN = 0.12;
    private static final double SW_PERFECT_UP = 0.12;
    private static final double SW_PERFECT_FWD = 0.18;
    private static final double SW_KICK_PUSH = 0.62;
    private static final double SW_KICK_UP = 0.18;
    private static final double SW_KICK_KEEP = 1.05;
}
