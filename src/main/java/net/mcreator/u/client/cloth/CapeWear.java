package net.mcreator.u.client.cloth;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.u.UMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Per-cape wear: wetness, snow cover, burn and tears, painted into a dynamic copy of the
 * cape's base texture, plus a glow map for embers. Texel states:
 *
 *   0  intact
 *   1  hole, transparent
 *   2  burn front, charred and glowing while the cape burns
 */
public final class CapeWear {
    /**
     * Cloth grid of 16 x 24 = 384 texels, indexed p = cx + cy * W. The texture holds the outer and
     * inner faces side by side, each W wide.
     */
    static final int W = 16, H = 24, N = W * H;
    // Size of the base texture and of the dynamic copies.
    private static final int TEX = 32;
    private static final float WET_DARK = 0.45f;      // darkening of soaked cloth
    /**
     * 1/900: at dryMul 1, a soaked texel dries in about 720 ticks on the top row (x1.25) and 1200
     * on the hem (x0.75).
     */
    private static final float DRY_RATE = 0.0011111111f; // drying per tick

    /**
     * computeIfAbsent stores nothing for a null result, so an unreadable base is retried and
     * warned about on each call.
     */
    private static final Map<ResourceLocation, NativeImage> BASES = new HashMap<>();

    // ── live fields (derived state flows from setDamage + tick) ──────────────
    public final float[] wet = new float[N];    // 0..1
    final float[] snow = new float[N];   // snow cover — see tick()
    public final float[] rowWet = new float[H];
    /**
     * A texel burns once shownBurn passes this. The range is roughly -0.11..1.11: about 0.08 at
     * the hem middle and 0.92 at the top edge, each ±0.11.
     */
    private final float[] thresh = new float[N];      // per-texel burn threshold
    private final float[] snowSpeck = new float[N];   // per-texel accumulation variation
    private final byte[] state = new byte[N];
    private final float[] scorch = new float[N];      // darkening around the burn, 0..1
    public float avgWet, shownBurn;
    /**
     * Below 0 means setDamage has not run yet.
     */
    private float targetBurn = -1f;
    private List<Integer> tears = List.of();
    public float emberGlow;
    private boolean anySnow;

    /**
     * Starts dirty so that the first texture is painted.
     */
    private boolean dirty = true, active;
    private final RandomSource rnd = RandomSource.create();
    private DynamicTexture tex, glow;
    private ResourceLocation texLoc, glowLoc, baseLoc;

    public CapeWear(long seed) {
        // Burn threshold per texel: lowest at the hem so the burn eats upward, raised
        // toward the middle columns, and modulated by coarse and fine value noise.
        RandomSource r = RandomSource.create(seed);
        // The +1 adds the far node that bilerp reads. For example, cx = 15 gives 3.75 on the
        // coarse grid, which reads nodes 3 and 4 of 5.
        final int CX = W / 4 + 1, CY = H / 4 + 1, FX = W / 2 + 1, FY = H / 2 + 1;
        float[] coarse = new float[CX * CY], fine = new float[FX * FY];
        for (int i = 0; i < coarse.length; i++) coarse[i] = r.nextFloat() * 2 - 1;
        for (int i = 0; i < fine.length; i++) fine[i] = r.nextFloat() * 2 - 1;
        for (int cy = 0; cy < H; cy++) for (int cx = 0; cx < W; cx++) {
            float yy = cy / (float) (H - 1);
            // 0 at the outer columns, up to 7/8 at the middle.
            float edge = Math.min(cx, W - 1 - cx) / (float) (W / 2);
            float n = 0.65f * bilerp(coarse, CX, cx / 4f, cy / 4f) + 0.35f * bilerp(fine, FX, cx / 2f, cy / 2f);
            thresh[cx + cy * W] = (1 - yy) * 0.92f + 0.09f * edge + 0.11f * n;
            // Per-texel random variation, also used for snow, initial wetness and tear edges.
            snowSpeck[cx + cy * W] = 0.3f + 0.6f * r.nextFloat();
        }
    }

    /**
     * Smoothstepped bilinear lookup. x and y must be >= 0, and the +1 neighbours must lie inside
     * the grid.
     */
    private static float bilerp(float[] g, int gw, float x, float y) {
        int x0 = (int) x, y0 = (int) y;
        float tx = x - x0, ty = y - y0;
        tx = tx * tx * (3 - 2 * tx); ty = ty * ty * (3 - 2 * ty); // smooth → blobs, not waffles
        float a = g[x0 + y0 * gw], b = g[x0 + 1 + y0 * gw], c = g[x0 + (y0 + 1) * gw], d = g[x0 + 1 + (y0 + 1) * gw];
        return Mth.lerp(ty, Mth.lerp(tx, a, b), Mth.lerp(tx, c, d));
    }

    // ── derived-state inputs ─────────────────────────────────────────────────
    /** @param burn01 0..1 burn level · @param tears holes packed
     *  cx | cy<<8 | radius<<16, in panel texels */
    public void setDamage(float burn01, List<Integer> tears, float itemWet) {
        // The initial wetness is itemWet times 0.9..1.2 per texel, clamped to 1.
        if (targetBurn < 0 && itemWet > 0) { // first sight: inherit the item's wetness
            for (int p = 0; p < N; p++) wet[p] = Mth.clamp(itemWet * (0.75f + 0.5f * snowSpeck[p]), 0, 1);
            dirty = true;
        }
        // First sight, or a drop of more than 0.05, snaps the shown burn to the new level;
        // a rise is eased in by tick().
        if (targetBurn < 0 || burn01 < shownBurn - 0.05f) shownBurn = burn01;
        targetBurn = burn01;
        // Compared by value. The list is kept as passed.
        if (!tears.equals(this.tears)) { this.tears = tears; dirty = true; }
    }

    /** Per cloth tick: updates the wet and snow maps for rain, submersion, snowfall,
     *  melting and drying, and clears them where the cloth is burnt.
     *  @param rainK rain strength; chance of an extra drop, and one more above 1 ·
     *  @param submerged per-texel submersion ·
     *  @param anySub whether any water is present; keeps the cloth from drying */
    public void tick(boolean rain, float rainK, boolean snowing, boolean[] submerged, boolean anySub, float dryMul, boolean burning) {
        // At 0.004 per tick, a burn going from 0 to 1 takes 250 ticks.
        if (targetBurn > shownBurn) shownBurn = Math.min(targetBurn, shownBurn + 0.004f); // burn creeps up
        // Ember glow is full while burning and fades out once the fire stops.
        emberGlow = burning && shownBurn > 0 ? 1f : emberGlow * 0.94f;
        // Starting from 1, the 0.94 fade drops below 0.01 after about 75 ticks, then snaps to 0.
        if (emberGlow < 0.01f) emberGlow = 0f;
        // Rain drops land on random texels.
        if (rain) {
            // For example, rainK 0.3 gives 2 drops 30% of the time, and rainK 1.5 always gives 3.
            int drops = 1 + (rnd.nextFloat() < rainK ? 1 : 0) + (rainK > 1 ? 1 : 0); // 1..3
            for (int k = 0; k < drops; k++) {
                int p = rnd.nextInt(N);
                // Each drop adds 0.35..0.65.
                wet[p] = Math.min(1, wet[p] + 0.35f + 0.3f * rnd.nextFloat());
            }
        }
        // Wetness spreads: each texel creeps toward its wettest neighbour once that is
        // wetter than 0.25.
        final boolean wetting = rain || anySub;
        if (wetting) {
            // Reads the previous values, so the spread does not depend on scan order.
            float[] src = wet.clone();
            for (int cy = 0; cy < H; cy++) for (int cx = 0; cx < W; cx++) {
                int p = cx + cy * W;
                float m = 0;
                if (cx > 0) m = Math.max(m, src[p - 1]); if (cx < W - 1) m = Math.max(m, src[p + 1]);
                if (cy > 0) m = Math.max(m, src[p - W]); if (cy < H - 1) m = Math.max(m, src[p + W]);
                // Closes 3.5% of the gap per tick.
                if (m > 0.25f && m > wet[p]) wet[p] += (m - wet[p]) * 0.035f;
                // From rain alone, a texel goes from 0 to 1 in about 667 ticks.
                if (rain) wet[p] = Math.min(1, wet[p] + 0.0015f); // rain slowly soaks everything
            }
        }
        // Snow lands on a random texel on about half the ticks.
        if (snowing && rnd.nextFloat() < 0.5f) {
            int p = rnd.nextInt(N);
            snow[p] = Math.min(1, snow[p] + 0.5f + 0.5f * rnd.nextFloat());
        }
        anySnow = false;
        // Snow melts only while it is not snowing; the melt water goes into the wet map.
        float melt = snowing ? 0 : 0.0033333334f * dryMul;
        float sum = 0;
        for (int cy = 0; cy < H; cy++) {
            float row = 0, yy = cy / (float) (H - 1);
            for (int cx = 0; cx < W; cx++) {
                int p = cx + cy * W;
                if (submerged[p]) { wet[p] = Math.min(1, wet[p] + 0.2f); snow[p] = 0; // soaking melts snow
                } else if (!wetting) wet[p] = Math.max(0, wet[p] - DRY_RATE * dryMul * (1.25f - 0.5f * yy)); // top dries faster
                if (snow[p] > 0 && melt > 0) {
                    float m = Math.min(snow[p], melt);
                    snow[p] -= m;
                    wet[p] = Math.min(1, wet[p] + m * 0.6f);
                }
                // Burnt and scorched texels hold neither water nor snow.
                if (shownBurn > 0 && shownBurn - thresh[p] > -0.07f) { wet[p] = 0; snow[p] = 0; }
                if (snow[p] > 0) anySnow = true;
                row += wet[p];
            }
            rowWet[cy] = row / W; sum += row;
        }
        avgWet = sum / N;
        // Set every tick, so an active cape repaints on each texture() call.
        dirty = true;
    }

    /** Mean wetness of the top five rows. */
    public float topWet() {
        // Requires H >= 5.
        float s = 0; for (int cy = 0; cy < 5; cy++) s += rowWet[cy]; return s / 5;
    }

    public boolean isHole(int cx, int cy) {
        // Out-of-range coordinates read the nearest edge texel.
        cx = Mth.clamp(cx, 0, W - 1); cy = Mth.clamp(cy, 0, H - 1);
        return state[cx + cy * W] == 1;
    }

    /** Index of a random burn-front texel, or -1 if none turns up in 24 tries. */
    public int randomFront(RandomSource r) {
        // Random sampling: with few front texels this can return -1 even though some exist. State
        // is as of the last paint.
        for (int k = 0; k < 24; k++) {
            int p = r.nextInt(N);
            if (state[p] == 2) return p;
        }
        return -1;
    }

    public boolean hasDamage() { return shownBurn > 0 || !tears.isEmpty(); }

    // ── texture ──────────────────────────────────────────────────────────────
    /** The texture to draw the cape with. Returns the base texture while the cape is clean
     *  and nothing has been painted; otherwise keeps a dynamic copy of the base, repainted
     *  when dirty, and returns that. {@code name} (cloth kind and wearer id) names the copies. */
    public ResourceLocation texture(ResourceLocation base, String name) {
        // `active` lets one more repaint through after the wear clears, so the copy
        // returns to the clean look.
        boolean nowActive = avgWet > 0.002f || anySnow || hasDamage() || emberGlow > 0;
        // No dynamic texture exists until wear first appears.
        if (!nowActive && !active && tex == null) return base;
        NativeImage src = base(base);
        if (src == null) return base;
        // A new base rebuilds both textures. The locations depend only on name.
        if (tex == null || !base.equals(baseLoc)) {
            close();
            baseLoc = base;
            tex = new DynamicTexture(TEX, TEX, true);
            glow = new DynamicTexture(TEX, TEX, true);
            texLoc = ResourceLocation.fromNamespaceAndPath("u_", "dynamic/" + name);
            glowLoc = ResourceLocation.fromNamespaceAndPath("u_", "dynamic/" + name + "_glow");
            Minecraft.getInstance().getTextureManager().register(texLoc, tex);
            Minecraft.getInstance().getTextureManager().register(glowLoc, glow);
            dirty = true;
        }
        // After the wear clears, active stays true for one call, and that call paints the clean
        // look.
        if (dirty && (nowActive || active)) { paint(src); dirty = false; }
        active = nowActive;
        return texLoc;
    }

    /** Emissive map holding the ember texels; transparent elsewhere. */
    public ResourceLocation glowTexture() { return glowLoc; }

    /**
     * Repeated calls do nothing further, since texLoc becomes null.
     */
    public void close() {
        if (texLoc != null) {
            Minecraft.getInstance().getTextureManager().release(texLoc);
            Minecraft.getInstance().getTextureManager().release(glowLoc);
        }
        glow = null; tex = null; glowLoc = null; texLoc = null;
    }

    private static NativeImage base(ResourceLocation loc) {
        return BASES.computeIfAbsent(loc, l -> {
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(l)) {
                return NativeImage.read(in);
            } catch (Exception ex) {
                UMod.LOGGER.warn("cape base texture {} unreadable: {}", l, ex.toString());
                return null;
            }
        });
    }

    // Ember palette, picked at random per burn-front texel on each repaint.
    private static final int[] EMBER = { 0xFF9A3C, 0xE8622A, 0xFFC46A, 0xD9481F };

    private void paint(NativeImage src) {
        NativeImage out = tex.getPixels(), g = glow.getPixels();
        if (out == null || g == null) return;
        // Texel state from burn and tears.
        for (int cy = 0; cy < H; cy++) for (int cx = 0; cx < W; cx++) {
            int p = cx + cy * W;
            byte st = 0; float sc = 0;
            if (shownBurn > 0) {
                float h = shownBurn - thresh[p];
                // h > 0.03 makes a hole, 0..0.03 a burn front, and -0.07..0 a scorch gradient. For
                // example, h = -0.035 gives scorch 0.5.
                if (h > 0.03f) st = 1; else if (h > 0) st = 2;
                else if (h > -0.07f) sc = 1 + h / 0.07f; // hole edge: 1 at the rim → 0
            }
            if (st != 1) for (int t : tears) {
                // Each field is one byte, 0..255.
                int tx = t & 0xFF, ty = t >> 8 & 0xFF, tr = t >> 16 & 0xFF;
                // Per-texel jag around the radius gives ragged edges.
                float jag = 0.6f * (snowSpeck[(p * 7 + t) % N] - 0.6f) * 2;
                float d = Mth.sqrt((cx - tx) * (cx - tx) + (cy - ty) * (cy - ty)) + jag;
                // Inside the radius is a hole. Between radius and radius + 1 is a 0.45 scorch
                // halo.
                if (d < tr) { st = 1; break; }
                else if (d < tr + 1) sc = Math.max(sc, 0.45f);       // scorched halo
            }
            state[p] = st; scorch[p] = sc;
        }
        for (int y = 0; y < TEX; y++) for (int x = 0; x < TEX; x++) {
            int c = src.getPixelRGBA(x, y), gc = 0;
            if (y < H) {
                // Left half is the outer face (mirrored), right half the inner face.
                boolean outer = x < W;
                // For example, x = 0 maps to cx = 15, and x = 16 maps to cx = 0.
                int cx = outer ? W - 1 - x : x - W, p = cx + y * W;
                if (state[p] == 1) c = 0;
                else {
                    if (state[p] == 2) {
                        c = withRgb(c, BURNT);
                        if (emberGlow > 0) { // intensity and colour both flicker
                            int e = EMBER[rnd.nextInt(EMBER.length)];
                            // Opaque glow at 0.6..1.0 of emberGlow.
                            gc = argb(scale(e, emberGlow * (0.6f + 0.4f * rnd.nextFloat())), 0xFF);
                        }
                    } else if (scorch[p] > 0) c = mix(c, SCORCH, 0.8f * scorch[p]);
                    // A soaked texel keeps 55% of each channel.
                    c = darken(c, 1 - WET_DARK * wet[p]);
                    // Snow shows only on the outer face, where cover exceeds the texel's 0.3..0.9
                    // speck, so it lies in patches.
                    if (outer && snow[p] > snowSpeck[p]) c = mix(c, SNOW, 0.85f);
                }
            } else {
                // Rows below the cloth grid take only the average wetness.
                c = darken(c, 1 - WET_DARK * avgWet);
            }
            out.setPixelRGBA(x, y, c);
            g.setPixelRGBA(x, y, gc);
        }
        tex.upload();
        glow.upload();
    }

    /**
     * RGB values, converted to NativeImage's ABGR when used.
     */
    private static final int BURNT = 0x1A0F0B, SCORCH = 0x2A1813, SNOW = 0xE6ECF0;
    private static int withRgb(int abgr, int rgb) { return (abgr & 0xFF000000) | toBgr(rgb); }
    private static int toBgr(int rgb) {
        // Swaps the R and B bytes.
        return (rgb & 0xFF) << 16 | (rgb & 0xFF00) | rgb >> 16 & 0xFF;
    }
    private static int argb(int rgb, int a) { return a << 24 | toBgr(rgb); } // NativeImage is ABGR
    private static int scale(int rgb, float k) { // scales each RGB channel by k
        int r = (int) ((rgb >> 16 & 0xFF) * k);
        int g = (int) ((rgb >> 8 & 0xFF) * k);
        int b = (int) ((rgb & 0xFF) * k);
        return r << 16 | g << 8 | b;
    }
    private static int darken(int abgr, float k) { // a,b,g,r
        int a = abgr >>> 24, b = abgr >> 16 & 0xFF, g = abgr >> 8 & 0xFF, r = abgr & 0xFF;
        // k must stay within 0..1 so that the channels stay inside their bytes.
        return a << 24 | (int) (b * k) << 16 | (int) (g * k) << 8 | (int) (r * k);
    }
    private static int mix(int abgr, int rgb, float k) { // blend toward an RGB target, keep alpha
        int a = abgr >>> 24, b = abgr >> 16 & 0xFF, g = abgr >> 8 & 0xFF, r = abgr & 0xFF;
        int tr = rgb >> 16 & 0xFF, tg = rgb >> 8 & 0xFF, tb = rgb & 0xFF;
        return a << 24 | (int) Mth.lerp(k, b, tb) << 16 | (int) Mth.lerp(k, g, tg) << 8 | (int) Mth.lerp(k, r, tr);
    }

}
