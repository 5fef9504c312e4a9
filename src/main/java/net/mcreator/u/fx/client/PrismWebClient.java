/*
 * Draws, on the client only, glowing tethers along the edges of each owner's node web, plus
 * short-lived impact blooms. onState stamps an owner's last "on" game time. onHit spawns a bloom
 * and sparks and heats the nearest tether. Each client tick rebuilds every owner's edge set from
 * PrismWebProcedure.edges over the gathered nodes, adding new edges and fading out edges that are
 * no longer produced; ON, WEBS and BLOOMS are the state shared between tick and render. At render
 * time, node positions are re-gathered at the partial tick, tethers are drawn in one batch, and
 * soft glows for nodes, growth tips and blooms in a second batch.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.u.procedures.PrismWebProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The Prism tethers: a thin golden filament along each edge of the owner's node web. */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class PrismWebClient {

    private PrismWebClient() {
    }

    /**
     * Tick counts: edges grow over GROW ticks and fade over FADE ticks once dropped, and stay
     * brightened for HOT_TICKS after a hit; an owner is active only while its last "on" signal is
     * fewer than TIMEOUT ticks old.
     */
    private static final int GROW = 5;
    private static final int FADE = 6;
    private static final int HOT_TICKS = 6;
    private static final int TIMEOUT = 120;

    /**
     * Base widths, in blocks, of the gold halo and the hot core before distance scaling in
     * drawBeam.
     */
    private static final float GLOW_W = 0.10f;
    private static final float CORE_W = 0.022f;

    /** Travelling light bead speed (blocks per tick) and bead length. */
    private static final float PULSE_SPEED = 0.45f;
    private static final float PULSE_LEN = 0.9f;

    private static final float[] HOT = PrismShardClient.HOT;
    private static final float[] GOLD = PrismShardClient.GOLD;

    // ---- state ----------------------------------------------------------------------------

    private static final class E {
        /**
         * Node ids of the edge's two ends, as returned by PrismWebProcedure.edges.
         */
        final int a;
        final int b;
        final float phase;   // per-edge jitter and pulse offset
        /**
         * age counts ticks since creation and drives growth; dying is -1 while live and otherwise
         * counts fade ticks; hot counts down from HOT_TICKS after a hit.
         */
        int age;
        int dying = -1;
        int hot;
        /**
         * Tick-time end positions, kept when a node vanishes so a dying edge still fades out in
         * place and onHit can measure against it.
         */
        Vec3 lastA;
        Vec3 lastB;

        E(int a, int b) {
            this.a = a;
            this.b = b;
            // Hashes the ids into [0,1]; for a=3, b=5: 93+85=178, masked to 178, giving about
            // 0.174.
            this.phase = ((a * 31 + b * 17) & 1023) / 1023f;
        }
    }

    /**
     * A flash at a hit point that lives for life ticks; onClientTick advances its age.
     */
    private static final class Bloom {
        final Vec3 pos;
        final float size;
        final int life;
        int age;

        Bloom(Vec3 pos, float size, int life) {
            this.pos = pos;
            this.size = size;
            this.life = life;
        }
    }

    /**
     * Owner id to game time of its last "on" signal; owner to edge key to edge; live blooms.
     */
    private static final Map<Integer, Long> ON = new HashMap<>();
    private static final Map<Integer, Map<Long, E>> WEBS = new HashMap<>();
    private static final List<Bloom> BLOOMS = new ArrayList<>();

    /** Per-block core width floor, scaled by distance (Iris gets a slightly larger one). */
    private static final float MIN_PIX = 0.0007f;
    private static final float MIN_PIX_IRIS = 0.0008f;

    // ---- inbound --------------------------------------------------------------------------

    public static void onState(int owner, boolean on) {
        // Signals arriving with no level loaded are dropped; repeated "on" signals only refresh
        // the timestamp that TIMEOUT is measured from.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        if (on) {
            ON.put(owner, level.getGameTime());
        } else {
            ON.remove(owner);
        }
    }

    public static void onHit(int owner, Vec3 pos, Vec3 dir) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        BLOOMS.add(new Bloom(pos, 0.5f, 6));
        RandomSource r = level.random;
        // A near-zero direction falls back to +X, so normalize never divides by zero.
        Vec3 d = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(1, 0, 0);
        for (int i = 0; i < 7; i++) {
            Vec3 v = rnd(r, 0.12);
            // Random velocity in a ±0.12 cube with its component along the hit direction removed,
            // so sparks spread across the impact plane, plus a small upward drift.
            v = v.subtract(d.scale(v.dot(d))).add(0, 0.02, 0);
            PrismShardClient.mote(level, pos, v, 0.028f + r.nextFloat() * 0.025f, 7 + r.nextInt(7));
        }
        // brighten the struck tether (nearest one within a block)
        Map<Long, E> web = WEBS.get(owner);
        if (web == null) {
            return;
        }
        E best = null;
        // Squared distance, so only tethers within one block qualify; dying edges and edges
        // without recorded ends are skipped.
        double bestD = 1.0;
        for (E e : web.values()) {
            if (e.dying >= 0 || e.lastA == null || e.lastB == null) {
                continue;
            }
            double dd = segDist2(pos, e.lastA, e.lastB);
            if (dd < bestD) {
                bestD = dd;
                best = e;
            }
        }
        if (best != null) {
            // Resets the countdown, so repeated hits keep the tether at full heat.
            best.hot = HOT_TICKS;
        }
    }

    public static void clear() {
        ON.clear();
        WEBS.clear();
        BLOOMS.clear();
    }

    // ---- per tick -------------------------------------------------------------------------

    private static ClientLevel lastLevel;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Any level change, including unloading to null, drops all state so entries from the old
        // level never carry over.
        if (level != lastLevel) {
            clear();
            lastLevel = level;
        }
        // While paused or frozen nothing ages, so growth, fades and blooms hold still.
        if (level == null || mc.isPaused() || FxClock.frozen()) {
            return;
        }
        // Blooms age before the early return, so they finish even when there are no webs; removal
        // at age == life means a 6-tick bloom is drawn at ages 0 to 5.
        BLOOMS.removeIf(b -> ++b.age >= b.life);
        if (ON.isEmpty() && WEBS.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        // Union of both maps, so owners that went inactive still get their remaining edges faded
        // out.
        Set<Integer> owners = new HashSet<>(ON.keySet());
        owners.addAll(WEBS.keySet());
        for (int owner : owners) {
            Long seen = ON.get(owner);
            // Active needs a fresh signal and the owner entity present; a stale entry is removed,
            // while a fresh one whose entity is missing stays.
            boolean active = seen != null && (now - seen) < TIMEOUT && level.getEntity(owner) != null;
            if (seen != null && !active && now - seen >= TIMEOUT) {
                ON.remove(owner);
            }
            Map<Long, E> web = WEBS.computeIfAbsent(owner, k -> new HashMap<>());

            // Tick-time positions use partial tick 1; an inactive owner gathers no nodes, so every
            // edge falls out of keep and starts fading.
            List<PrismWebProcedure.Node> nodes = active ? gather(level, owner, 1f) : List.of();
            Set<Long> keep = new HashSet<>();
            if (active && nodes.size() >= 2) {
                for (int[] p : PrismWebProcedure.edges(level, nodes)) {
                    long k = PrismWebProcedure.key(p[0], p[1]);
                    keep.add(k);
                    E e = web.get(k);
                    // An edge that was fading but reappears is replaced, so it regrows from zero
                    // rather than resuming.
                    if (e == null || e.dying >= 0) {
                        web.put(k, new E(p[0], p[1]));
                    }
                }
            }
            Map<Integer, Vec3> at = new HashMap<>();
            for (PrismWebProcedure.Node n : nodes) {
                at.put(n.id(), n.pos());
            }
            Iterator<E> it = web.values().iterator();
            while (it.hasNext()) {
                E e = it.next();
                long k = PrismWebProcedure.key(e.a, e.b);
                // A dropped edge starts at 0 and is bumped to 1 in the same tick; it is removed
                // once the count passes FADE, after six fading ticks.
                if (e.dying < 0 && !keep.contains(k)) {
                    e.dying = 0;
                }
                if (e.dying >= 0) {
                    if (++e.dying > FADE) {
                        it.remove();
                    }
                    continue;
                }
                e.age++;
                if (e.hot > 0) {
                    e.hot--;
                }
                // Only live edges refresh their ends; a missing node leaves the last known
                // position.
                Vec3 pa = at.get(e.a);
                Vec3 pb = at.get(e.b);
                if (pa != null) {
                    e.lastA = pa;
                }
                if (pb != null) {
                    e.lastB = pb;
                }
            }
            // An owner's entry goes only after all its edges have faded and it is inactive.
            if (web.isEmpty() && !active) {
                WEBS.remove(owner);
            }
        }
    }

    /**
     * Sorting by id gives edges the same node order whichever source appended first.
     */
    private static List<PrismWebProcedure.Node> gather(ClientLevel level, int owner, float pt) {
        List<PrismWebProcedure.Node> out = new ArrayList<>();
        PrismShardClient.webNodes(level, owner, pt, out);
        ZenithShardClient.webNodes(owner, pt, out);
        out.sort(Comparator.comparingInt(PrismWebProcedure.Node::id));
        return out;
    }

    // ---- render ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (WEBS.isEmpty() && BLOOMS.isEmpty()) {
            return;
        }
        PrismStage.run(event, PrismWebClient::drawStage);
    }

    private static void drawStage(RenderLevelStageEvent event) {
        if (PrismStage.depthPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        float pt = FxClock.pt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Vector3f leftV = camera.getLeftVector();
        Vector3f upV = camera.getUpVector();
        // Camera right is the negated left vector; with up it orients the camera-facing glow
        // quads.
        Vector3f camRight = new Vector3f(-leftV.x(), -leftV.y(), -leftV.z());
        Vector3f camUp = new Vector3f(upV.x(), upV.y(), upV.z());
        Matrix4f pose = event.getPoseStack().last().pose();

        MultiBufferSource.BufferSource buffers = IrisOverlay.world();
        // Game time wraps at 100000 before the partial tick is added, keeping the float small
        // enough for smooth shimmer and bead motion.
        float time = (level.getGameTime() % 100000L) + pt;

        // gather edges (lerped endpoints) + endpoint brightness
        List<Vec3[]> segs = new ArrayList<>(); // {a, end, b} (end = growth tip)
        List<float[]> info = new ArrayList<>(); // {alpha, hot, grow, phase}
        // Endpoint to the strongest fade of any edge touching it, so a shared node gets a single
        // glow.
        Map<Vec3, Float> ends = new HashMap<>();
        for (Map.Entry<Integer, Map<Long, E>> ow : WEBS.entrySet()) {
            if (ow.getValue().isEmpty()) {
                continue;
            }
            Map<Integer, Vec3> at = new HashMap<>();
            for (PrismWebProcedure.Node n : gather(level, ow.getKey(), pt)) {
                at.put(n.id(), n.pos());
            }
            for (E e : ow.getValue().values()) {
                // Live edges use positions interpolated at this frame's partial tick; dying edges,
                // or edges whose node is gone, use the last tick position.
                Vec3 a = e.dying < 0 && at.containsKey(e.a) ? at.get(e.a) : e.lastA;
                Vec3 b = e.dying < 0 && at.containsKey(e.b) ? at.get(e.b) : e.lastB;
                // 16384 is 128 squared; an edge is culled only when both ends are more than 128
                // blocks from the camera.
                if (a == null || b == null || a.distanceToSqr(cam) > 16384 && b.distanceToSqr(cam) > 16384) {
                    continue;
                }
                // Smoothstep growth: age 2 at partial tick 0.5 gives 2.5/5 = 0.5, which maps to
                // 0.5; a dying edge keeps the growth it reached, without the partial tick.
                float grow = smooth((e.age + (e.dying < 0 ? pt : 0f)) / (float) GROW);
                // Dying 3 at partial tick 0 gives 1 - 3/6 = 0.5; at dying 6 fade reaches 0 and the
                // edge is skipped.
                float fade = e.dying >= 0 ? 1f - Mth.clamp((e.dying + pt) / (float) FADE, 0f, 1f) : 1f;
                if (fade <= 0f || grow <= 0f) {
                    continue;
                }
                // Heat boost falls linearly toward 1; right after a hit (hot 6, partial tick 0) it
                // is 1 + 1.4 = 2.4.
                float hot = e.hot > 0 ? 1f + 1.4f * ((e.hot - pt) / HOT_TICKS) : 1f;
                float shimmer = 0.88f + 0.12f * Mth.sin(time * 0.23f + e.phase * 40f);
                // The drawn segment runs from a to the growth tip, so new tethers extend from a
                // toward b.
                Vec3 end = a.lerp(b, grow);
                segs.add(new Vec3[]{a, end, b});
                info.add(new float[]{fade * shimmer, hot, grow, e.phase});
                ends.merge(a, fade, Math::max);
                // The far end glows only once the tether has reached it.
                if (grow >= 1f) {
                    ends.merge(b, fade, Math::max);
                }
            }
        }

        // the tethers themselves, in their own batch
        if (!segs.isEmpty()) {
            VertexConsumer light = buffers.getBuffer(PrismRenderTypes.light());
            for (int i = 0; i < segs.size(); i++) {
                drawBeam(light, pose, segs.get(i), info.get(i), cam, time);
            }
            // Flushed before the soft glows so the tethers form their own batch.
            buffers.endBatch(PrismRenderTypes.light());
        }

        // nodes + growth tips (additive soft glows)
        VertexConsumer glow = buffers.getBuffer(PrismRenderTypes.soft());
        for (Map.Entry<Vec3, Float> en : ends.entrySet()) {
            Vec3 c = en.getKey().subtract(cam);
            Vector3f cv = new Vector3f((float) c.x, (float) c.y, (float) c.z);
            // Each node gets an outer gold glow of size 0.20 and a hotter centre of 0.06, scaled
            // by fade, near-distance falloff and a slight flicker keyed on the x offset.
            float a = 0.3f * en.getValue() * PrismShardClient.near(cv.length())
                    * (0.9f + 0.1f * Mth.sin(time * 0.3f + cv.x));
            FlameHands.softGlow(glow, pose, cv, camRight, camUp, 0.20f,
                    GOLD[0] * a, GOLD[1] * a * 0.9f, GOLD[2] * a * 0.7f);
            FlameHands.softGlow(glow, pose, cv, camRight, camUp, 0.06f,
                    HOT[0] * a * 1.6f, HOT[1] * a * 1.6f, HOT[2] * a * 1.6f);
        }
        for (int i = 0; i < segs.size(); i++) {
            float grow = info.get(i)[2];
            // Growth tips exist only while the tether is still extending.
            if (grow >= 1f) {
                continue;
            }
            Vec3 c = segs.get(i)[1].subtract(cam);
            Vector3f cv = new Vector3f((float) c.x, (float) c.y, (float) c.z);
            float a = 0.6f * info.get(i)[0] * PrismShardClient.near(cv.length());
            FlameHands.softGlow(glow, pose, cv, camRight, camUp, 0.14f, HOT[0] * a, HOT[1] * a, HOT[2] * a);
        }
        for (Bloom b : BLOOMS) {
            // k falls from 1 toward 0 over the bloom's life; brightness goes as k squared, while
            // size grows from 0.6 to 1.2 times the base.
            float k = 1f - (b.age + pt) / (float) b.life;
            if (k <= 0f) {
                continue;
            }
            Vec3 c = b.pos.subtract(cam);
            Vector3f cv = new Vector3f((float) c.x, (float) c.y, (float) c.z);
            float a = k * k * PrismShardClient.near(cv.length());
            float sz = b.size * (0.6f + 0.6f * (1f - k));
            FlameHands.softGlow(glow, pose, cv, camRight, camUp, sz,
                    GOLD[0] * a * 0.7f, GOLD[1] * a * 0.65f, GOLD[2] * a * 0.5f);
            FlameHands.softGlow(glow, pose, cv, camRight, camUp, sz * 0.3f, HOT[0] * a, HOT[1] * a, HOT[2] * a);
        }
        buffers.endBatch(PrismRenderTypes.soft());
    }

    /** One tether: a gold halo (vanilla only), a hot core and two travelling light beads. */
    private static void drawBeam(VertexConsumer vc, Matrix4f pose, Vec3[] seg, float[] inf,
                                 Vec3 cam, float time) {
        Vec3 a = seg[0];
        Vec3 end = seg[1];
        float alpha = inf[0];
        float hot = inf[1];
        float phase = inf[3];
        Vector3f pa = rel(a, cam);
        Vector3f pe = rel(end, cam);
        float nearA = PrismShardClient.near(pa.length());
        float nearE = PrismShardClient.near(pe.length());
        // The halo widens with heat: 0.085 when cold, 0.12 at heat 2.4.
        float gw = GLOW_W * (0.85f + 0.25f * (hot - 1f));

        // Iris draws a thinner core and no gold halo
        boolean iris = OpaqueDepth.irisShaders();
        float mp = iris ? MIN_PIX_IRIS : MIN_PIX;
        float cw = iris ? 0.0121f : CORE_W;
        // Widths never fall below a per-block floor; without Iris the core stays at 0.022 up to
        // about 31 blocks, then grows with distance.
        float cA = Math.max(cw, pa.length() * mp);
        float cE = Math.max(cw, pe.length() * mp);
        // core brightness eases off as the width is clamped up with distance
        float kA = CORE_W / cA;
        // At 63 blocks without Iris the width is about 0.044, so k is 0.5 and the core factor is
        // 0.45 + 0.55*0.5 = 0.725; with Iris near the camera k exceeds 1 and is capped.
        float kE = CORE_W / cE;

        if (!iris) {
            // the golden halo, additive
            float gA = Math.max(gw, cA * 2.2f);
            // The halo is at least 2.2 times the core, so it still frames a widened core.
            float gE = Math.max(gw, cE * 2.2f);
            PrismShardClient.softBand(vc, pose, pa, pe, gA, gE, GOLD,
                    0.20f * alpha * hot * nearA,
                    0.20f * alpha * hot * nearE);
        }
        // focal core
        PrismShardClient.softBand(vc, pose, pa, pe, cA, cE, HOT,
                0.85f * alpha * nearA * (0.45f + 0.55f * Math.min(1f, kA)),
                0.85f * alpha * nearE * (0.45f + 0.55f * Math.min(1f, kE)));

        double len = a.distanceTo(end);
        // Grown segments shorter than 0.3 blocks get no beads.
        if (len < 0.3) {
            return;
        }
        Vec3 u = end.subtract(a).scale(1.0 / len);
        // two travelling light beads; very short segments skip them
        double full = a.distanceTo(seg[2]);
        for (int k = 0; k < 2; k++) {
            // s runs from -0.45 to full+0.45 and wraps, with the two beads half an edge apart.
            // With full 4, len 4, phase 0 and time*0.45 = 10: bead 0 gives s = -0.25, clipped to
            // 0..0.2; bead 1 gives 12 % 4.9 = 2.2, so s = 1.75 and the span is 1.3..2.2.
            double s = (time * PULSE_SPEED + phase * full + k * full * 0.5) % (full + PULSE_LEN)
                    - PULSE_LEN * 0.5f;
            double s0 = Math.max(0.0, s - PULSE_LEN * 0.5f);
            double s1 = Math.min(len, s + PULSE_LEN * 0.5f);
            if (s1 <= s0) {
                continue;
            }
            // The bead centre, clamped inside the visible span; brightness peaks here and tapers
            // to zero at both ends.
            double m = Mth.clamp(s, s0, s1);
            Vector3f p0 = rel(a.add(u.scale(s0)), cam);
            Vector3f pm = rel(a.add(u.scale(m)), cam);
            Vector3f p1 = rel(a.add(u.scale(s1)), cam);
            float pa2 = 0.75f * alpha * PrismShardClient.near(pm.length());
            // bead width grows with distance, with a floor
            float pw = OpaqueDepth.irisShaders()
                    ? Math.max(0.025f, pm.length() * 0.0008f * 1.3f)
                    : Math.max(0.05f, pm.length() * 0.0007f * 1.3f);
            // Two bands ramp from 0 at each end up to pa2 at the centre; without Iris the 0.05
            // width floor holds out to about 55 blocks.
            PrismShardClient.softBand(vc, pose, p0, pm, pw, pw, HOT, 0f, pa2);
            PrismShardClient.softBand(vc, pose, pm, p1, pw, pw, HOT, pa2, 0f);
        }
    }

    // ---- helpers --------------------------------------------------------------------------

    private static Vector3f rel(Vec3 p, Vec3 cam) {
        // Camera-relative floats keep precision far from the world origin.
        return new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z));
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep: 0.2 gives 0.04*2.6 = 0.104, and 0.5 gives 0.5.
        return x * x * (3f - 2f * x);
    }

    private static double segDist2(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double l2 = ab.lengthSqr();
        // Projects p onto the segment, clamped to its ends; a near-zero segment uses a. For
        // a=(0,0,0), b=(2,0,0), p=(1,0.5,0): t = 0.5, result 0.25.
        double t = l2 < 1e-8 ? 0 : Mth.clamp(p.subtract(a).dot(ab) / l2, 0, 1);
        return p.distanceToSqr(a.add(ab.scale(t)));
    }

    private static Vec3 rnd(RandomSource r, double s) {
        // Each component is uniform in [-s, s).
        return new Vec3((r.nextDouble() - 0.5) * 2 * s, (r.nextDouble() - 0.5) * 2 * s,
                (r.nextDouble() - 0.5) * 2 * s);
    }
}
