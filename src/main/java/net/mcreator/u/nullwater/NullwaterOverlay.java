/*
 * Draws a teal liquid mass that creeps in from the screen edges into an ARGB pixel array, with its
 * extent scaled by an intensity value v. render rebuilds the seeded tendril layout whenever the
 * size changes. It then rasterises rim bands, tendrils and drops into a shared byte mask, and
 * colours each pixel from how far it lies from open space. tick runs on a fixed step: it moves the
 * drops and spawns new ones at tendril tips or along the top rim. tick does nothing until render
 * has recorded a size.
 */
package net.mcreator.u.nullwater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Pixel overlay of nullwater: a mass creeping in from the screen rim, with
 * tendrils growing inward and drops forming and falling from the top.
 */
public final class NullwaterOverlay {

    public static final int W = 192;

    /**
     * ARGB colours, from darkest (OUTLINE, DEEP) to brightest (SHEEN); render chooses one by how
     * exposed a mask pixel is.
     */
    private static final int OUTLINE = 0xF0031416;
    private static final int DEEP    = 0xF0062220;
    private static final int BODY    = 0xEC104642;
    private static final int MID     = 0xEA1A5A52;
    private static final int EDGE    = 0xEA2E8676;
    private static final int SHEEN   = 0xF0A6ECDC;
    private static final int DROP_TRAIL = 0x7A3E9A88;

    private static final class Tendril {
        /**
         * ax/ay is the anchor just outside an edge, dir the heading in radians, w0 the base
         * radius, lmax the full length; the remaining fields drive growth timing and wave motion.
         */
        float ax, ay, dir, w0, lmax, delay, k, speed, amp, phase, sway, swayPhase, curve;
        /**
         * Each entry is {position along trunk as a fraction, angle offset in radians, length
         * fraction, wobble phase}.
         */
        final List<float[]> branches = new ArrayList<>();
        boolean top;
    }
    private static final List<Tendril> TENDRILS = new ArrayList<>();
    /**
     * Size the tendrils were built for; -1 until the first render, which tick checks before
     * touching drops.
     */
    private static int builtW = -1, builtH = -1;

    private static final class Drop {
        /**
         * prevY keeps the previous tick's position so render can interpolate; form is the tick
         * count at which a hanging drop lets go.
         */
        float x, y, prevY, vy;
        float size;
        int age;
        int form;
        boolean falling;
    }
    private static final List<Drop> DROPS = new ArrayList<>();
    private static final RandomSource RNG = RandomSource.create();

    private NullwaterOverlay() {}

    /**
     * Integer mixing hash; the low 16 bits are scaled to a float in [0, 1].
     */
    private static float hash(int i) {
        int h = i * 0x27d4eb2d;
        h ^= h >>> 15;
        h *= 0x165667b1;
        h ^= h >>> 13;
        return ((h & 0xffff) / 65535f);
    }

    /**
     * 1D value noise: hashed values at the two surrounding integers, blended with a smoothstep
     * weight, so the result stays in [0, 1] and is continuous.
     */
    private static float noise(float x) {
        int i = Mth.floor(x);
        float t = x - i;
        t = t * t * (3f - 2f * t);
        return Mth.lerp(t, hash(i), hash(i + 1));
    }

    private static void build(int w, int h) {
        builtW = w;
        builtH = h;
        TENDRILS.clear();
        // A fixed seed gives the same tendril layout every time a given size is built.
        RandomSource r = RandomSource.create(13013L);
        addEdge(r, w, h, 0, 9);
        addEdge(r, w, h, 1, 8);
        addEdge(r, w, h, 2, 5);
        addEdge(r, w, h, 3, 5);
    }

    private static void addEdge(RandomSource r, int w, int h, int edge, int count) {
        for (int i = 0; i < count; i++) {
            // Splits the edge into count slots and jitters each anchor within the middle 60% of
            // its slot, e.g. i=0, count=5 gives p between 0.04 and 0.16.
            float p = (i + 0.2f + 0.6f * r.nextFloat()) / count;
            var t = new Tendril();
            float base;
            switch (edge) {
                case 0 -> { t.ax = p * w; t.ay = -1f; base = (float) Math.PI / 2f; }
                case 1 -> { t.ax = p * w; t.ay = h + 1f; base = -(float) Math.PI / 2f; }
                case 2 -> { t.ax = -1f; t.ay = p * h; base = 0f; }
                default -> { t.ax = w + 1f; t.ay = p * h; base = (float) Math.PI; }
            }
            t.top = edge == 0;
            float toCenter = (float) Math.atan2(h * 0.5f - t.ay, w * 0.5f - t.ax);
            // The angle to the centre minus the inward base, wrapped through wrapDegrees into
            // ±180°, so that 35% of it bends the heading toward the centre without turning the
            // long way round.
            float diff = Mth.wrapDegrees(((toCenter - base) * (180f / (float) Math.PI))) * ((float) Math.PI / 180f);
            t.dir = base + diff * 0.35f + (r.nextFloat() - 0.5f) * 0.5f;
            // Anchors within 18% of either end of an edge get tendrils 1.35x wider and longer,
            // which thickens the corners.
            float corner = Math.min(p, 1f - p);
            float big = corner < 0.18f ? 1.35f : 1f;
            t.w0 = (2.6f + r.nextFloat() * 1.6f) * big;
            t.lmax = h * (0.14f + r.nextFloat() * 0.20f) * big;
            t.delay = r.nextFloat() * 0.3f;
            t.k = 0.18f + r.nextFloat() * 0.18f;
            t.speed = 0.06f + r.nextFloat() * 0.07f;
            t.amp = 0.7f + r.nextFloat() * 1.1f;
            t.phase = r.nextFloat() * 6.2831853f;
            t.sway = 1.5f + r.nextFloat() * 3f;
            t.swayPhase = r.nextFloat() * 6.2831853f;
            t.curve = (r.nextFloat() - 0.5f) * 0.012f;
            // Roughly 3 in 10 tendrils get one side branch.
            int nb = r.nextInt(10) < 3 ? 1 : 0;
            for (int b = 0; b < nb; b++)
                t.branches.add(new float[]{0.30f + r.nextFloat() * 0.40f,
                        (r.nextBoolean() ? 1f : -1f) * (0.5f + r.nextFloat() * 0.5f),
                        0.35f + r.nextFloat() * 0.35f, r.nextFloat() * 6.2831853f});
            TENDRILS.add(t);
        }
    }

    /**
     * Call once per fixed step; v is intensity, time the animation clock shared with render.
     */
    public static void tick(float v, float time) {
        if (builtW < 0) return;
        int w = builtW, h = builtH;
        // Iterates backwards so remove(i) does not skip the next drop.
        for (int i = DROPS.size() - 1; i >= 0; i--) {
            var d = DROPS.get(i);
            d.prevY = d.y;
            d.age++;
            if (!d.falling) {
                if (d.age >= d.form) {
                    d.falling = true;
                    d.vy = 0.05f;
                }
            } else {
                // Gravity of 0.075 per tick, capped at 2.4; starting from 0.05, the cap is reached
                // after about 32 ticks.
                d.vy = Math.min(2.4f, d.vy + 0.075f);
                d.y += d.vy;
            }
            // Drops are removed once 4 px below the bottom; when intensity fades to 0.02 or less,
            // drops that are still forming vanish as well.
            if (d.y > h + 4 || (v <= 0.02f && !d.falling)) DROPS.remove(i);
        }
        // No spawning below v 0.30, or once 15 drops exist.
        if (v < 0.30f || DROPS.size() > 14) return;
        // Spawn chance per tick is 7% times v, e.g. 3.5% at v 0.5.
        if (RNG.nextFloat() > 0.07f * v) return;
        var d = new Drop();
        if (RNG.nextFloat() < 0.5f) {
            // Edge 0 always gets 9 tendrils, so this list is never empty.
            var tops = TENDRILS.stream().filter(t -> t.top).toList();
            var t = tops.get(RNG.nextInt(tops.size()));
            float len = length(t, v, time);
            // A tip shorter than 4 px produces no drop this tick.
            if (len < 4f) return;
            var p = point(t, len, len, time);
            d.x = p[0];
            d.y = p[1] + 0.5f;
        } else {
            d.x = RNG.nextFloat() * w;
            d.y = rimTop(d.x, v, time) - 0.3f;
        }
        d.prevY = d.y;
        d.size = 1.3f + RNG.nextFloat() * 0.8f;
        // Drops hang for 20 to 54 ticks before falling.
        d.form = 20 + RNG.nextInt(35);
        DROPS.add(d);
    }

    /**
     * Thickness of the top band at column x. Within 16% of either end, a squared corner ramp adds
     * up to 7v, e.g. x = 0 adds 7v on top of the v*(1.4..5.4) noise band.
     */
    private static float rimTop(float x, float v, float time) {
        float u = x / builtW;
        float corner = Math.max(0f, 0.16f - Math.min(u, 1f - u)) / 0.16f;
        return v * (2.2f + 2.4f * noise(x * 0.08f + time * 0.012f)
                + 0.8f * Mth.sin(x * 0.21f + time * 0.06f))
                + corner * corner * 7f * v;
    }
    private static float rimBottom(float x, float v, float time) {
        float u = x / builtW;
        float corner = Math.max(0f, 0.16f - Math.min(u, 1f - u)) / 0.16f;
        return v * (1.8f + 2.2f * noise(x * 0.08f + 37f - time * 0.011f)
                + 0.7f * Mth.sin(x * 0.19f - time * 0.05f))
                + corner * corner * 6f * v;
    }
    /**
     * seed offsets the noise and the sine, so the left (11) and right (53) bands differ.
     */
    private static float rimSide(float y, float v, float time, float seed) {
        float u = y / builtH;
        float corner = Math.max(0f, 0.20f - Math.min(u, 1f - u)) / 0.20f;
        return v * (1.6f + 2.0f * noise(y * 0.1f + seed + time * 0.013f)
                + 0.6f * Mth.sin(y * 0.25f + time * 0.055f + seed))
                + corner * corner * 6f * v;
    }

    private static float length(Tendril t, float v, float time) {
        // Growth starts once 1.3v passes delay and is smoothstepped. With delay 0 the full length
        // is reached at v ≈ 0.77; with delay 0.2 and v 0.5 the result is 0.5.
        float g = Mth.clamp((v * 1.3f - t.delay) / (1 - t.delay * 0.5f), 0f, 1f);
        g = g * g * (3 - 2 * g);
        // A slow 10% breathing on top of the growth.
        return t.lmax * g * (0.9f + 0.1f * Mth.sin(time * 0.045f + t.phase));
    }

    /**
     * s is arc length from the anchor. The lateral offset combines a travelling wave scaled by
     * s/lmax, a sway scaled by its square, and a quadratic bend, so the anchor point stays fixed.
     * It is applied along the normal (-sin, cos) of the heading.
     */
    private static float[] point(Tendril t, float s, float len, float time) {
        float f = s / t.lmax;
        float lateral = t.amp * f * Mth.sin(t.k * s - t.speed * time + t.phase)
                + t.sway * f * f * Mth.sin(time * 0.03f + t.swayPhase)
                + t.curve * s * s;
        float cx = Mth.cos(t.dir), cy = Mth.sin(t.dir);
        return new float[]{t.ax + cx * s - cy * lateral, t.ay + cy * s + cx * lateral};
    }

    // 0 = outside, 1 = mass, 2 = sheen strand (mass but bright)
    private static byte[] mass = new byte[0];

    /**
     * Fills a disk tested at pixel centres and clipped to the buffer. It only raises values, so a
     * sheen value of 2 survives later trunk stamps.
     */
    private static void stamp(int w, int h, float x, float y, float r, byte val) {
        int x0 = Math.max(0, Mth.floor(x - r)), x1 = Math.min(w - 1, Mth.ceil(x + r));
        int y0 = Math.max(0, Mth.floor(y - r)), y1 = Math.min(h - 1, Mth.ceil(y + r));
        float rr = r * r;
        for (int yy = y0; yy <= y1; yy++)
            for (int xx = x0; xx <= x1; xx++) {
                float dx = xx + 0.5f - x, dy = yy + 0.5f - y;
                if (dx * dx + dy * dy <= rr) {
                    int i = yy * w + xx;
                    if (mass[i] < val) mass[i] = val;
                }
            }
    }

    private static void drawTendril(int w, int h, Tendril t, float len, float time, float wScale) {
        // trunk
        for (float s = 0; s <= len; s += 0.5f) {
            var p = point(t, s, len, time);
            float f = s / Math.max(0.001f, len);
            // Radius tapers from 0.85 + w0*wScale at the anchor down to 0.85 at the tip; the 0.45
            // exponent keeps the trunk thick over most of its length.
            float r = 0.85f + t.w0 * wScale * (float) Math.pow(1f - f, 0.45f);
            stamp(w, h, p[0], p[1], r, (byte) 1);
            // sparse sheen streak traveling along the trunk
            if (r > 1.1f) {
                // The phase repeats every 11 px of trunk and slides with time; Java's % can return
                // a negative value, hence the correction below.
                float pulse = (s / 11f - time * 0.05f + t.phase) % 1f;
                if (pulse < 0) pulse += 1f;
                // Only 8% of each cycle marks one sheen pixel, giving sparse streaks.
                if (pulse < 0.08f) {
                    int xi = Mth.floor(p[0] - 0.4f), yi = Mth.floor(p[1] - 0.4f);
                    if (xi >= 0 && yi >= 0 && xi < w && yi < h) mass[yi * w + xi] = 2;
                }
            }
        }
        // side branches
        for (var b : t.branches) {
            float sb = b[0] * len;
            // Branches rooted within 2 px of the anchor are skipped.
            if (sb < 2) continue;
            var p = point(t, sb, len, time);
            var q = point(t, sb + 0.5f, len, time);
            // The trunk tangent is taken from two points 0.5 apart, then offset by the branch
            // angle plus a small wobble.
            float ang = (float) Math.atan2(q[1] - p[1], q[0] - p[0])
                    + b[1] + 0.15f * Mth.sin(time * 0.05f + b[3]);
            // The branch reaches up to 1.4 times its fraction of the remaining trunk length.
            float bl = (len - sb) * b[2] * 1.4f;
            float ca = Mth.cos(ang), sa = Mth.sin(ang);
            for (float s = 0; s <= bl; s += 0.5f) {
                float f = s / bl;
                float lat = 0.9f * f * Mth.sin(0.35f * s - time * 0.09f + b[3]);
                float r = 0.75f + t.w0 * wScale * 0.5f * (float) Math.pow(1f - f, 0.5f);
                stamp(w, h, p[0] + ca * s - sa * lat, p[1] + sa * s + ca * lat, r, (byte) 1);
            }
        }
    }

    // Pixels outside the buffer count as mass.
    private static boolean solid(int w, int h, int x, int y) {
        // Treating off-screen pixels as mass keeps pixels at the screen border from being shaded
        // as exposed edges.
        if (x < 0 || y < 0 || x >= w || y >= h) return true;
        return mass[y * w + x] != 0;
    }

    /**
     * 4x4 ordered-dither thresholds 0..15, read as /16.
     */
    private static final int[] BAYER = {0,8,2,10,12,4,14,6,3,11,1,9,15,7,13,5};

    /**
     * pt is the partial tick, used to interpolate falling drops between tick positions.
     */
    public static void render(int[] out, int w, int h, float v, float time, float pt) {
        if (w != builtW || h != builtH) build(w, h);
        if (mass.length != w * h) mass = new byte[w * h];
        Arrays.fill(mass, (byte) 0);
        for (int x = 0; x < w; x++) {
            // Column centres are sampled; the band covers rows 0 up to top-1.
            int top = Math.round(rimTop(x + 0.5f, v, time));
            int bot = Math.round(rimBottom(x + 0.5f, v, time));
            for (int y = 0; y < Math.min(h, top); y++) mass[y * w + x] = 1;
            for (int y = Math.max(0, h - bot); y < h; y++) mass[y * w + x] = 1;
        }
        for (int y = 0; y < h; y++) {
            int l = Math.round(rimSide(y + 0.5f, v, time, 11f));
            int r = Math.round(rimSide(y + 0.5f, v, time, 53f));
            for (int x = 0; x < Math.min(w, l); x++) mass[y * w + x] = 1;
            for (int x = Math.max(0, w - r); x < w; x++) mass[y * w + x] = 1;
        }
        // Tendrils thin to 75% width at zero intensity.
        float wScale = 0.75f + 0.25f * v;
        for (var t : TENDRILS) {
            float len = length(t, v, time);
            if (len > 0.5f) drawTendril(w, h, t, len, time, wScale);
        }
        // pendant drops (over mass, trail above the in-flight one)
        List<int[]> trail = new ArrayList<>();
        for (var d : DROPS) {
            if (!d.falling) {
                // A hanging drop grows a neck up to 2.6 px long, with a bulb whose radius grows
                // with age/form.
                float g = Math.min(1f, d.age / (float) d.form);
                float neck = g * g * 2.6f;
                for (float yy = 0; yy <= neck; yy += 0.5f)
                    stamp(w, h, d.x, d.y + yy, 0.5f + 0.25f * (1f - yy / Math.max(0.5f, neck)), (byte) 1);
                stamp(w, h, d.x, d.y + neck, 0.45f + d.size * 0.6f * g, (byte) 1);
            } else {
                float y = Mth.lerp(pt, d.prevY, d.y);
                stamp(w, h, d.x, y, 0.45f + d.size * 0.55f, (byte) 1);
                // Trail length is round(2.5*vy), capped at 6, e.g. none at vy 0.125 and 6 at vy
                // 2.4.
                int tl = Math.min(6, Math.round(d.vy * 2.5f));
                for (int i = 1; i <= tl; i++)
                    trail.add(new int[]{Mth.floor(d.x), Mth.floor(y - d.size * 0.6f - i)});
            }
        }
        // shade
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                byte c = mass[i];
                if (c == 0) {
                    // halo: nullwater spills a little past the rim, Bayer-dithered
                    float ex = Math.min(x + 0.5f, w - x - 0.5f) / (w * 0.5f);
                    float ey = Math.min(y + 0.5f, h - y - 0.5f) / (h * 0.5f);
                    float q = Math.max(0f, 1f - Math.min(ex * 1.3f, ey) / 0.55f);
                    float a = v * q * q * 0.55f;
                    // At the border with v 1, a is 0.55, so 2.2 plus the threshold gives level 2,
                    // or 3 where the threshold is 0.8 or more; alpha is level times 28.
                    int lvl = (int) (a * 4f + BAYER[(y & 3) * 4 + (x & 3)] / 16f);
                    out[i] = lvl <= 0 ? 0x00000000
                            : ((Math.min(3, lvl) * 28) << 24) | 0x031A1A;
                    continue;
                }
                if (c == 2) {
                    out[i] = SHEEN;
                    continue;
                }
                // Light comes from the top left. Open space above or to the left gives EDGE, open
                // space below or to the right gives OUTLINE, and pixels 2 or 3 steps from openness
                // give MID or BODY; only pixels enclosed on all sides at those distances get DEEP.
                boolean up = solid(w, h, x, y - 1), lf = solid(w, h, x - 1, y),
                        dn = solid(w, h, x, y + 1), rt = solid(w, h, x + 1, y);
                int col;
                if (!up || !lf) col = EDGE;
                else if (!dn || !rt) col = OUTLINE;
                else if (!solid(w, h, x, y - 2) || !solid(w, h, x - 2, y)) col = MID;
                else if (!(solid(w, h, x, y + 2) && solid(w, h, x + 2, y)
                        && solid(w, h, x, y - 3) && solid(w, h, x - 3, y))) col = BODY;
                else col = DEEP;
                out[i] = col;
            }
        }
        // Trails are painted after shading, and only onto pixels outside the mass, replacing the
        // halo there.
        for (var p : trail)
            if (p[0] >= 0 && p[1] >= 0 && p[0] < w && p[1] < h && mass[p[1] * w + p[0]] == 0)
                out[p[1] * w + p[0]] = DROP_TRAIL;
    }

    /**
     * Empties the drops only; the tendril layout and the mask stay.
     */
    public static void clear() {
        DROPS.clear();
    }
}
