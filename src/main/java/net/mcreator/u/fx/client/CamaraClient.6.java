package net.mcreator.u.fx.client;

import java.util.ArrayList;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

@net.neoforged.api.distmarker.OnlyIn(net.neoforged.api.distmarker.Dist.CLIENT)
@net.neoforged.fml.common.EventBusSubscriber(modid = "u_", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class CamaraClient {

    private static final RandomSource RND = RandomSource.create();

    // ── vínculos ─────────────────────────────────────────────────────────────

    record Link(int slot, int entityId, Vec3 at, long time, net.minecraft.world.entity.Entity entity) {}

    // ── bestia: núcleo compartido + lanzas que buscan al objetivo ───────────

    static final class BeastG extends Growth {
        final CamaraRig.Beast beast;
        final CamaraRig.BeastParams P = new CamaraRig.BeastParams();
        final java.util.Map<Link, CamaraRig.Strand> lances = new java.util.HashMap<>();
        final java.util.Map<Link, Vector3f> lastT = new java.util.HashMap<>();
        float lockAt = -1, strikeAt = -1, endAt = -1;
        final Vector3f[] poly = CamaraRig.arr(39);
        final BlockState gstate;

        BeastG(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
            super(id, pos, dir);
            face(dir);
            beast = new CamaraRig.Beast(id);
            strands.addAll(beast.body);
            strands.addAll(beast.ground);
            gstate = groundState(level, pos);
        }

        @Override
        void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
            float now = level.getGameTime() - born;
            if (st == 5) lockAt = now;
            else if (st == 6) strikeAt = now;
            else if (st == 0 && endAt < 0) endAt = now;
        }

        private final Vector3f S = new Vector3f();
        private final Vector3f TG = new Vector3f();
        private final Vector3f HV = new Vector3f();
        private final Vector3f C1 = new Vector3f();
        private final Vector3f E2 = new Vector3f();

        @Override
        boolean update(ClientLevel level, float a, float pt) {
            // Without an end state the effect ends on its own after 140 ticks (7 s). endAt is set
            // only once, so a later end state cannot restart the fade.
            if (endAt < 0 && a > 140) endAt = a;
            float u = a / 20f;

            if (endAt < 0) {
                // Phases are in seconds (u = ticks / 20). Roots ramp over 0.05–0.65 s, the body
                // rises from 0.35 s, and unfurling runs 0.60–1.80 s.
                P.roots = CamaraRig.sm((u - 0.05f) / 0.60f);
                P.rise = CamaraRig.easeOutBack((u - 0.35f) / 0.85f);
                P.unfurl = CamaraRig.sm((u - 0.60f) / 1.20f);
                // The eye stays shut until 1.25 s, opens over 0.12 s, then overshoots. At u = 1.37
                // the factor is 1.9, and by u = 1.62 it has decayed to about 1.33.
                P.eye = u < 1.25f ? 0f
                        : CamaraRig.clamp01((u - 1.25f) / 0.12f) * (1f + 0.9f * (float) Math.exp(-Math.max(0f, u - 1.37f) * 4f));
            } else {
                // The fade runs in reverse order: eye (0.25 s), unfurl (0.6 s), rise from 0.2 s,
                // roots from 0.7 s to 1.3 s. All of it finishes before the 1.45 s cutoff.
                float u2 = (a - endAt) / 20f;
                if (u2 > 1.45f) return false;
                P.eye = 1f - CamaraRig.sm(u2 / 0.25f);
                P.unfurl = 1f - CamaraRig.sm(u2 / 0.60f);
                P.rise = 1f - (float) Math.pow(CamaraRig.clamp01((u2 - 0.2f) / 0.80f), 3);
                P.roots = 1f - CamaraRig.sm((u2 - 0.7f) / 0.6f);
            }
            if (lockAt >= 0) {
                float rt = (a - lockAt) / 20f;
                P.back = CamaraRig.env(rt, 0f, 0.35f, 0.38f, 0.5f);
                P.thr = CamaraRig.env(rt, 0.4f, 0.55f, 1.25f, 1.8f);
            }
            P.spread = P.thr;
            P.ember = (0.3f + 0.7f * CamaraRig.clamp01(P.rise)) * (1f + P.thr * 0.9f);
            P.lookY = 0.25f * Mth.sin(u * 0.4f);

            beast.update(u, P);
            for (CamaraRig.Strand gs : beast.ground) snap(gs);
            glowK = P.ember * (0.85f + 0.25f * Mth.sin(u * 2.3f));

            // lanzas que se disparan al objetivo
            for (Link lk : links) {
                // One strand per distinct link, compared by record value. It is appended to
                // strands once and stays there.
                CamaraRig.Strand s = lances.computeIfAbsent(lk, k -> {
                    CamaraRig.Strand n = new CamaraRig.Strand(r, 30, 0.50f, 0.26f, 0.06f, 0);
                    n.kink = 0.07f;
                    n.k1 = 45f;
                    strands.add(n);
                    return n;
                });
                net.minecraft.world.entity.Entity e = level.getEntity(lk.entityId());
                // tg is the map's own vector and local() writes into it. If the entity is missing
                // or removed, the lance keeps aiming at the last known position, which starts at
                // the link's point.
                Vector3f tg = lastT.computeIfAbsent(lk, k -> local(lk.at().x, lk.at().y, lk.at().z, new Vector3f()));
                float eh = 1.8f;
                if (e != null && !e.isRemoved()) {
                    local(Mth.lerp(pt, e.xo, e.getX()), Mth.lerp(pt, e.yo, e.getY()), Mth.lerp(pt, e.zo, e.getZ()), tg);
                    eh = e.getBbHeight();
                }
                beast.headM.transformPosition(S.set(CamaraRig.CROWN_TOP));
                // The hover point sits eh + 3.2 above the target. It wobbles slightly,
                // phase-shifted by slot, so several lances don't overlap.
                HV.set(tg).add(0.15f * Mth.sin(u * 2f + lk.slot()), eh + 3.2f, 0.15f * Mth.cos(u * 1.7f + lk.slot()));
                float dist = S.distance(HV);
                // The control point is lifted 5 plus 15% of the span, so longer reaches arc
                // higher.
                C1.set(S).add(HV).mul(0.5f).add(0, 5f + dist * 0.15f, 0f);
                // Points 0–25 form a quadratic Bézier from the crown to the hover point. Point 25
                // equals HV.
                for (int p = 0; p < 26; p++) {
                    float v = p / 25f, iv = 1 - v;
                    poly[p].set(iv * iv * S.x + 2 * iv * v * C1.x + v * v * HV.x, iv * iv * S.y + 2 * iv * v * C1.y + v * v * HV.y, iv * iv * S.z + 2 * iv * v * C1.z + v * v * HV.z);
                }
                // k goes from 0 to 1 over 4 ticks after the strike. The particle burst in tick()
                // fires at that same 4-tick mark.
                float k = strikeAt < 0 ? 0f : CamaraRig.sm((a - strikeAt) / 4f);
                E2.set(HV).add(0, -1f, 0).lerp(TG.set(tg).add(0, eh * 0.5f - 0.2f, 0), k);
                // The tail starts at v = 1/13 rather than 0, so point 26 does not duplicate point
                // 25. It runs to E2, which drops from 1 below HV to the target's mid-height.
                for (int p = 26; p < 39; p++) {
                    float v = (p - 25) / 13f;
                    poly[p].set(HV).lerp(E2, v);
                }
                // The 0.05 floor keeps segment length positive when the path collapses to a point.
                s.L = Math.max(0.05f, CamaraRig.polyLen(poly, 39) / s.n);
                CamaraRig.resample(poly, 39, s.n, s.L, s.p);
                // Lances grow over 16 ticks, each slot starting 1.2 ticks after the previous one.
                float grow = CamaraRig.sm((a - lockAt - lk.slot() * 1.2f) / 16f);
                s.g = endAt < 0 ? grow : grow * (1f - CamaraRig.sm((a - endAt) / 8f));
            }
            return true;
        }

        @Override
        void draw(CamaraRig.Ctx ctx) {
            super.draw(ctx);
            if (beast.bodyVisible()) CamaraRig.drawHead(ctx, beast.headM, P.eye, P.ember);
        }

        @Override
        void tick(ClientLevel level, int a) {
            // Dirt is sprayed only during the first 30 ticks and never once ending. The sqrt
            // spreads points evenly over the 2.2-radius disc instead of bunching them at the
            // centre.
            if (a < 30 && endAt < 0)
                for (int i = 0; i < 5; i++) {
                    // Particles draw from RND, not r, so they never consume r.
                    float rr = 2.2f * Mth.sqrt(RND.nextFloat()), an = RND.nextFloat() * 6.2831855f;
                    dirt(level, pos.add(Mth.cos(an) * rr, 0.05, Mth.sin(an) * rr), gstate, 0.15, 0.4);
                }
            ashFall(level, pos, 16f, 7f + P.thr * 10f + (strikeAt >= 0 && a - strikeAt < 20 ? 8f : 0f), 0.12f);
            if (a % 2 == 0) groundSmoke(level, pos, 9f);
            int n = 2 + (int) (P.thr * 6f);
            for (int i = 0; i < n; i++) {
                Vec3 p = randomPoint();
                if (p != null && p.y > pos.y + 0.05) ember(level, p, 0.04);
            }
            if (strikeAt >= 0 && a - strikeAt == 4)
                for (Link lk : links) {
                    net.minecraft.world.entity.Entity e = level.getEntity(lk.entityId());
                    if (e != null)
                        for (int i = 0; i < 10; i++)
                            ember(level, e.position().add((RND.nextDouble() - 0.5) * 0.8, RND.nextDouble() * e.getBbHeight(), (RND.nextDouble() - 0.5) * 0.8), 0.12);
                }
        }
    }

    // ── bosque ruinoso: árboles con ramas que se retuercen ──────────────────
    // Cada árbol es un tronco animado con torsión suave y tres ramas que
    // crecen hacia arriba con un giro sutil sobre el eje vertical.

    static final class Forest extends Growth {
        final float R;
        final java.util.List<float[]> trees = new ArrayList<>();
        final java.util.List<CamaraRig.Strand[]> treeStr = new ArrayList<>();
        final java.util.Map<Link, CamaraRig.Strand[]> cages = new java.util.HashMap<>();
        final java.util.Map<Link, float[]> cageDim = new java.util.HashMap<>();
        float burnAt = -1, collapseAt = -1, endAt = -1;
        final Vector3f[] poly = CamaraRig.arr(31);
        final BlockState gstate;

        Forest(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
            super(id, pos, dir);
            // dir.x is used as the grove radius, with a minimum of 2.
            R = (float) Math.max(2.0, dir.x);
            gstate = groundState(level, pos);
            for (int i = 0; i < 26; i++) {
                float rr = R * Mth.sqrt(r.nextFloat()), an = r.nextFloat() * 6.2831855f;
                float x = Mth.cos(an) * rr, z = Mth.sin(an) * rr;
                float gy = (float) (groundY(level, pos.x + x, pos.y, pos.z + z) - pos.y);
                // { x, y0, z, h, leanX, leanZ, grow0, phase }
                float h = 3.5f + r.nextFloat() * 3f, la = r.nextFloat() * 6.2831855f, lm = 0.4f + r.nextFloat() * 0.8f;
                float[] d = {x, gy, z, h, Mth.cos(la) * lm, Mth.sin(la) * lm, r.nextFloat() * 16f, r.nextFloat() * 6f};
                trees.add(d);
                // genTree at t = 0 fills poly only to size the trunk. For example, h = 3.5 spans
                // at least 4.3 in height, giving about 13 segments of 0.33.
                genTree(d, 0f);
                CamaraRig.Strand[] st = new CamaraRig.Strand[4];
                st[0] = new CamaraRig.Strand(r, Math.max(6, Math.round(CamaraRig.polyLen(poly, 31) / 0.33f)), 0.33f, 0.55f, 0.12f, 0);
                strands.add(st[0]);
                for (int b = 1; b < 4; b++) {
                    st[b] = new CamaraRig.Strand(r, 5 + r.nextInt(3), 0.26f, 0.20f, 0.04f, b == 2 ? 1 : 0);
                    strands.add(st[b]);
                }
                treeStr.add(st);
            }
        }

        // Árbol = eje con torsión e inclinación creciente hacia la copa.
        private void genTree(float[] d, float t) {
            for (int k = 0; k < 31; k++) {
                float s = k / 30f, y = d[1] - 0.8f + s * (d[3] + 0.8f), lean = s * s;
                poly[k].set(
                        d[0] + d[4] * lean + 0.12f * Mth.sin(s * 7f + d[7] + t * 0.8f),
                        y,
                        d[2] + d[5] * lean + 0.12f * Mth.cos(s * 6f + d[7] + t * 0.7f));
            }
        }

        @Override
        void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
            float now = level.getGameTime() - born;
            if (st == 7) burnAt = now;
            else if (st == 8) collapseAt = now;
            else if (st == 0 && endAt < 0) { endAt = now; if (collapseAt < 0) collapseAt = now; }
        }

        private final Vector3f D0 = new Vector3f();
        private final Vector3f UP = new Vector3f();
        private final Vector3f SPOT = new Vector3f();

        @Override
        boolean update(ClientLevel level, float a, float pt) {
            float t = a / 20f;
            // The collapse starts by itself at 155 ticks. It takes 25 ticks, and false is returned
            // 27 ticks after it starts.
            if (collapseAt < 0 && a > 155) collapseAt = a;
            float col = collapseAt < 0 ? 0f : CamaraRig.sm((a - collapseAt) / 25f);
            if (collapseAt >= 0 && a - collapseAt > 27) return false;
            float burn = burnAt < 0 ? 0f : CamaraRig.sm((a - burnAt) / 20f);
            glowK = (1f + 2.2f * burn) * (0.85f + 0.25f * Mth.sin(t * 2.3f + burn * 3f));

            for (int i = 0; i < trees.size(); i++) {
                float[] d = trees.get(i);
                CamaraRig.Strand[] st = treeStr.get(i);
                // Each tree starts after its own delay d[6] (0–16 ticks) and grows over 8 ticks.
                // The collapse scales it back to 0.
                float g = CamaraRig.sm((a - d[6]) / 8f) * (1f - col);
                genTree(d, t);
                // During the collapse trunks sink up to 2.5 blocks; cages sink 2.0.
                for (int k = 0; k < 31; k++) poly[k].y -= col * 2.5f;
                CamaraRig.resample(poly, 31, st[0].n, st[0].L, st[0].p);
                st[0].g = g;
                for (int b = 1; b < 4; b++) {
                    CamaraRig.Strand s = st[b];
                    // Branches attach at 60%, 75% and 90% of the trunk, e.g. j = 7, 9, 11 for n =
                    // 13. The min keeps j + 1 a valid index.
                    int j = Math.min(st[0].n - 1, (int) (st[0].n * (0.45f + b * 0.15f)));
                    float ang = d[7] + b * 2.1f;
                    D0.set(st[0].p[j + 1]).sub(st[0].p[j]).normalize().add(Mth.cos(ang) * 0.9f, 0.1f, Mth.sin(ang) * 0.9f);
                    UP.set(Mth.cos(ang) * 0.4f, 1f, Mth.sin(ang) * 0.4f).normalize();
                    final float ph = d[7] + b;
                    CamaraRig.fk(s.p, s.n, s.L, st[0].p[j], D0, (q, dd) -> {
                        CamaraRig.steer(dd, UP, 0.15f);
                        // oscilación de las ramas alrededor del eje vertical
                        CamaraRig.rot(dd, 0, 1, 0, 0.08f * Mth.sin(t * 1.2f + q + ph));
                    });
                    // A branch starts only once trunk growth passes its attachment point. It then
                    // completes over the next 3 trunk segments.
                    s.g = CamaraRig.clamp01((g * st[0].n - j) / 3f);
                }
            }

            // jaulas sobre las entidades vinculadas
            for (Link lk : links) {
                CamaraRig.Strand[] cs = cages.computeIfAbsent(lk, k -> {
                    CamaraRig.Strand[] arr = new CamaraRig.Strand[7];
                    for (int q = 0; q < 7; q++) {
                        arr[q] = new CamaraRig.Strand(r, 12, 0.30f, 0.20f, 0.07f, 0);
                        arr[q].kink = 0.10f;
                        strands.add(arr[q]);
                    }
                    return arr;
                });
                float[] dim = cageDim.computeIfAbsent(lk, k -> {
                    // Width and height are read once, on first sight, and cached. They fall back
                    // to 0.6 × 1.8 when no entity is found.
                    net.minecraft.world.entity.Entity e = lk.entity() != null ? lk.entity() : level.getEntity(lk.entityId());
                    return e != null ? new float[] {e.getBbWidth(), e.getBbHeight()} : new float[] {0.6f, 1.8f};
                });
                local(lk.at().x, lk.at().y, lk.at().z, SPOT);
                // Cages grow over 8 ticks from the link's time, measured on the same born-relative
                // clock as a.
                float lg = CamaraRig.sm((a - (lk.time() - born)) / 8f) * (1f - col);
                // For example, width 0.6 gives a base radius of 1.0, and height 1.8 gives a top of
                // 2.4.
                float rr = dim[0] * 0.5f + 0.7f, top = dim[1] + 0.6f;
                for (int q = 0; q < 7; q++) {
                    CamaraRig.Strand s = cs[q];
                    float th = q * 6.2831855f / 7f + 0.3f;
                    float bx = SPOT.x + Mth.cos(th) * rr, bz = SPOT.z + Mth.sin(th) * rr, by = SPOT.y - 0.5f;
                    float cx = SPOT.x + Mth.cos(th) * rr * 1.15f, cy = SPOT.y + top * 0.85f, cz = SPOT.z + Mth.sin(th) * rr * 1.15f;
                    // The tip is rotated 2.4 rad from the base angle, so the seven bars twist as
                    // they meet above the entity.
                    float ex = SPOT.x + Mth.cos(th + 2.4f) * 0.12f, ey = SPOT.y + top, ez = SPOT.z + Mth.sin(th + 2.4f) * 0.12f;
                    // Only the first 20 of the 31 poly points are used here.
                    for (int k = 0; k < 20; k++) {
                        float v = k / 19f, iv = 1 - v;
                        poly[k].set(iv * iv * bx + 2 * iv * v * cx + v * v * ex, iv * iv * by + 2 * iv * v * cy + v * v * ey - col * 2.0f, iv * iv * bz + 2 * iv * v * cz + v * v * ez);
                    }
                    s.L = Math.max(0.05f, CamaraRig.polyLen(poly, 20) / s.n);
                    CamaraRig.resample(poly, 20, s.n, s.L, s.p);
                    s.g = lg;
                }
            }
            return true;
        }

        @Override
        void tick(ClientLevel level, int a) {
            if (a < 24)
                for (int i = 0; i < 8; i++) {
                    float rr = R * Mth.sqrt(RND.nextFloat()), an = RND.nextFloat() * 6.2831855f;
                    dirt(level, pos.add(Mth.cos(an) * rr, 0.05, Mth.sin(an) * rr), gstate, 0.15, 0.4);
                }
            // Heavy fire and ash run only between burn and collapse.
            boolean burning = burnAt >= 0 && collapseAt < 0;
            ashFall(level, pos, R + 6f, burning ? 16f : 7f, burning ? 0.30f : 0.08f);
            if (a % 2 == 0) groundSmoke(level, pos, R + 2f);
            int n = burning ? 6 : 2;
            for (int i = 0; i < n; i++) {
                Vec3 p = randomPoint();
                if (p == null) continue;
                if (burning && RND.nextInt(2) == 0) {
                    flame(level, p, 0.12f + RND.nextFloat() * 0.10f);
                    ash(level, p, 0.04);
                    if (RND.nextInt(3) == 0) smoke(level, p.add(0, 0.2, 0), 0.25f);
                } else ember(level, p, 0.03);
            }
            // This one-off burst fires on the tick after the collapse starts.
            if (collapseAt >= 0 && a == (int) collapseAt + 1) {
                for (int i = 0; i < 80; i++) {
                    Vec3 p = randomPoint();
                    if (p == null) continue;
                    if (RND.nextInt(3) == 0) smoke(level, p, 0.4f + RND.nextFloat() * 0.3f);
                    else flame(level, p, 0.15f + RND.nextFloat() * 0.12f);
                    ash(level, p, 0.08);
                }
                for (int i = 0; i < 12; i++) flash(level, pos.add((RND.nextDouble() - 0.5) * R, 0.5, (RND.nextDouble() - 0.5) * R), 0.6f);
            }
        }
    }

    // ── proyectil: posición, posición previa y velocidad ────────────────────

    static final class Shot {
        double x, y, z, px, py, pz, vx, vy, vz;
        int age;

        Shot(Vec3 p, Vec3 v) {
            // The previous position starts equal to the current one, so the first interpolation
            // does not jump.
            x = px = p.x;
            y = py = p.y;
            z = pz = p.z;
            vx = v.x;
            vy = v.y;
            vz = v.z;
        }
    }
}
