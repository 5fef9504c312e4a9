/*
 * Builds a point model of a 64×64 player skin for one arm style: each texel on a box face gets a
 * 3D position, an outward normal, a part id and a texture index, and its base and overlay texels
 * both map back to that point. Nearby points are then linked into a weighted graph whose
 * cross-part links are restricted. Multi-source shortest-path searches over that graph give
 * distance fields from the hands, chest, feet, head and limbs, each with its maximum. Instances
 * are built lazily and cached by `of`.
 */
package net.mcreator.u.fx.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class FlameFormSkin {
    public static final int SIZE = 64;
    public static final int HEAD = 0, BODY = 1, RIGHT_ARM = 2, LEFT_ARM = 3, RIGHT_LEG = 4, LEFT_LEG = 5;
    private static FlameFormSkin wide, slim;
    /**
     * Returns one cached instance per arm style; only the first call for a style runs the full
     * construction, and later calls return that same object.
     */
    public static FlameFormSkin of(boolean slimArms) {
        if (slimArms) {
            if (slim == null) slim = new FlameFormSkin(true);
            return slim;
        }
        if (wide == null) wide = new FlameFormSkin(false);
        return wide;
    }
    public final float[] px, py, pz, nx, ny, nz;
    public final int[] part;
    public final boolean slimArms;
    public final int n;
    public final int[] texel;

    /**
     * Indexed by x + y*64; holds the point index that owns each base or overlay texel, or -1 where
     * no box face lands.
     */
    public final int[] baseOf = new int[SIZE * SIZE];
    public final boolean[] overlay = new boolean[SIZE * SIZE];

    /** Shortest-path distances along the connectivity graph, measured from each set of seed points. */
    public final float[] fromHands, fromChest, fromFeet, fromHead, fromLimbs;
    /** The largest value of each distance field, for normalizing it. */
    public final float handsMax, chestMax, feetMax, headMax, limbsMax;
    /** Hierarchy pivots per part: { x, y, z } in model units. */
    public final float[][] pivot;
    private final int[][] adj;
    private final float[][] adjW;

    private FlameFormSkin(boolean slim) {
        slimArms = slim;
        // Slim arms are one unit narrower and have their top half a unit lower, which shifts the
        // arm boxes, the arm pivots and the hand seeds below.
        final float armW = slim ? 3f : 4f, armY = slim ? 11.5f : 12f;
        // per part: { part, x0,y0,z0, w,h,d, u,v, overlay u,v }
        final float[][] P = {
            {HEAD,  -4f,   24f, -4f, 8,  8,  8,  0,  0, 32,  0},
            {BODY,  -4f,   12f, -2f, 8, 12,  4, 16, 16, 16, 32},
            {RIGHT_ARM, 4f, armY, -2f, armW, 12, 4, 40, 16, 40, 32},
            {LEFT_ARM, -4f-armW, armY, -2f, armW, 12, 4, 32, 48, 48, 48},
            {RIGHT_LEG, -0.1f, 0f, -2f, 4,  12, 4, 0, 16,  0, 32},
            {LEFT_LEG, -3.9f,  0f, -2f, 4,  12, 4,16, 48,  0, 48} };
        final float ap = slim ? 2.5f : 2f;
        pivot = new float[][] { {0,0,0}, {0,0,0}, {-5, ap, 0f}, {5, ap, 0f}, {-1.9f, 12, 0f}, {1.9f, 12, 0f} };
        java.util.Arrays.fill(baseOf, -1);
        int total = 0;
        // Each box has 2*(W*H + H*D + W*D) surface texels, so the 8×8×8 head gives 384 points.
        for (float[] p : P) total += 2 * ((int) p[4] * (int) p[5] + (int) p[5] * (int) p[6] + (int) p[4] * (int) p[6]);
        n = total;
        texel = new int[n]; part = new int[n];
        px = new float[n]; py = new float[n]; pz = new float[n];
        nx = new float[n]; ny = new float[n]; nz = new float[n];
        int k = 0;
        for (float[] p : P) {
            int partId = (int) p[0]; float x0=p[1], y0=p[2], z0=p[3], w=p[4], h=p[5], d=p[6]; float x1=x0+w, y1=y0+h, z1=z0+d;
            int u=(int)p[7], v=(int)p[8], ou=(int)p[9], ov=(int)p[10];
            int W=(int)w,H=(int)h,D=(int)d;
            for (int f = 0; f < 6; f++) {
                int fu=0, fv=0, fw=0, fh=0;
                switch (f) {
                    // Six faces in the usual box unwrap: side, front, side, back in a row at v
                    // offset D, with top and bottom above. For the 8×12×4 body these start at u
                    // offsets 0, 4, 12 and 16, and the top and bottom at (4,0) and (12,0).
                    case 0 -> { fu=0; fv=D; fw=D; fh=H; } case 1 -> { fu=D; fv=D; fw=W; fh=H; }
                    case 2 -> { fu=D+W; fv=D; fw=D; fh=H; } case 3 -> { fu=2*D+W; fv=D; fw=W; fh=H; }
                    case 4 -> { fu=D; fv=0; fw=W; fh=D; } default -> { fu=D+W; fv=0; fw=W; fh=D; } }
                for (int tv = 0; tv < fh; tv++) for (int tu = 0; tu < fw; tu++) {
                    // Points sit at texel centres. mu runs across the face and mv runs down from
                    // the top edge (y1), or across depth on the top and bottom faces.
                    float mu=tu+0.5f, mv=tv+0.5f; float fx, fy, fz; float fnx=0, fny=0, fnz=0;
                    switch (f) {
                        case 0 -> { fx=x1; fy=y1-mv; fz=z1-mu; fnx=1; }
                        case 1 -> { fx=x1-mu; fy=y1-mv; fz=z0; fnz=-1; }
                        case 2 -> { fx=x0; fy=y1-mv; fz=z0+mu; fnx=-1; }
                        case 3 -> { fx=x0+mu; fy=y1-mv; fz=z1; fnz=1; }
                        case 4 -> { fx=x1-mu; fy=y1; fz=z1-mv; fny=1; }
                        default -> { fx=x1-mu; fy=y0; fz=z0+mv; fny=-1; } }
                    int tx = u+fu+tu, ty = v+fv+tv;
                    texel[k] = tx + ty*SIZE; part[k] = partId;
                    px[k]=fx; py[k]=fy; pz[k]=fz; nx[k]=fnx; ny[k]=fny; nz[k]=fnz;
                    baseOf[texel[k]] = k;
                    int otx=ou+fu+tu, oty=ov+fv+tv;
                    // The overlay texel at the same face offset shares the base point, so both
                    // layers read the same geometry and distances.
                    baseOf[otx+oty*SIZE] = k; overlay[otx+oty*SIZE] = true;
                    k++;
                }
            }
        }
        // Connectivity graph: each texel linked to its geometric neighbors (at most 16 each).
        // Weight = 3D distance, with a lower bound that is larger across part seams.
        // Arms connect to the body only near the shoulder (lower Y >= 19.5).
        int[] deg = new int[n]; int[][] tmp = new int[n][16]; float[][] tmpW = new float[n][16];
        // Scans every pair of points. The cutoff of 1.45 on the squared distance keeps pairs
        // within about 1.2 units. Same-part links need d ≤ 1.01, which covers texels next to each
        // other on a face and across a box edge (0.5, 0.5 apart gives about 0.71).
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) {
            float dx=px[i]-px[j], dy=py[i]-py[j], dz=pz[i]-pz[j]; float d2=dx*dx+dy*dy+dz*dz;
            if (d2 > 1.45f) continue;  // not near
            float d = (float) Math.sqrt(d2);
            boolean same = part[i] == part[j];
            if (same ? d > 1.01f : !connectsParts(part[i], part[j], Math.min(py[i], py[j]))) continue;
            // Sets a floor on edge cost of 0.2 within a part and 0.5 across a seam, so points that
            // nearly coincide on two parts still cost something to cross.
            float length = Math.max(d, same ? 0.2f : 0.5f);
            // A pair is dropped for both ends once either end has 16 links, so later pairs in scan
            // order lose out.
            if (deg[i] >= 16 || deg[j] >= 16) continue;
            tmp[i][deg[i]] = j; tmpW[i][deg[i]++] = length;
            tmp[j][deg[j]] = i; tmpW[j][deg[j]++] = length;
        }
        adj = new int[n][]; adjW = new float[n][];
        for (int i = 0; i < n; i++) { adj[i] = java.util.Arrays.copyOf(tmp[i], deg[i]); adjW[i] = java.util.Arrays.copyOf(tmpW[i], deg[i]); }
        // Gives x = 6 for wide arms and 5.5 for slim arms.
        final float handX = 4f + armW * 0.5f;   // hand position (arm tip + center offset) for any arm thickness
        fromHands = field(new float[][]{{handX, armY, 0}, {-handX, armY, 0}}, 2.3f);
        fromChest = field(new float[][]{{0, 19, -2}}, 1.6f);
        fromFeet = field(new float[][]{{1.9f, 0, 0}, {-1.9f, 0, 0}}, 2.3f);
        fromHead = field(new float[][]{{0, 32, 0}}, 1.2f);
        fromLimbs = field(new float[][]{{handX, armY, 0}, {-handX, armY, 0}, {1.9f, 0, 0}, {-1.9f, 0, 0}}, 2.3f);
        limbsMax = max(fromLimbs);
        handsMax = max(fromHands);
        chestMax = max(fromChest);
        feetMax = max(fromFeet);
        headMax = max(fromHead);
    }

    /**
     * Links the head only to the body, and the body to both legs. The body links to an arm only
     * where the lower point has y ≥ 19.5. All other pairs, such as arm–leg, return false.
     */
    private static boolean connectsParts(int a, int b, float lowerY) {
        int x=Math.min(a,b), y=Math.max(a,b);
        if (x==HEAD) return y==BODY;
        if (x==BODY) return y==RIGHT_LEG || y==LEFT_LEG || ((y==RIGHT_ARM || y==LEFT_ARM) && lowerY >= 19.5f);
        return false;
    }

    /** Multi-source shortest distance: 0 at the seeds, growing across the graph. */
    public float[] field(float[][] seeds, float far) {
        // Starts with the straight-line distance to the nearest seed.
        float[] d = new float[n];
        float min = Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float m = Float.MAX_VALUE;
            for (float[] s : seeds) {
                float dx=px[i]-s[0], dy=py[i]-s[1], dz=pz[i]-s[2];
                m = Math.min(m, (float)Math.sqrt(dx*dx+dy*dy+dz*dz));
            }
            d[i] = m; min = Math.min(min, m);
        }
        // seed everything within `far` of the nearest seed at (distance - nearest)
        java.util.PriorityQueue<float[]> q = new java.util.PriorityQueue<>((a, b) -> Float.compare(a[0], b[0]));
        for (int i = 0; i < n; i++) {
            // Points within `far` of the overall nearest distance become sources, offset by that
            // minimum. With min 0.5 and far 2.3, a point at 2.0 starts at 1.5, and a point at 3.0
            // waits for graph relaxation.
            if (d[i] <= min + far) { d[i] -= min; q.add(new float[]{ d[i], i }); }
            else d[i] = Float.MAX_VALUE;
        }
        while (!q.isEmpty()) {
            float[] e = q.poll(); int i = (int) e[1];
            // The queue may hold several entries for a point, and only the one matching its
            // current best distance is expanded.
            if (e[0] > d[i]) continue;                 // stale
            for (int a = 0; a < adj[i].length; a++) {
                int j = adj[i][a]; float nd = d[i] + adjW[i][a];
                if (nd < d[j]) { d[j] = nd; q.add(new float[]{ nd, j }); }
            }
        }
        // unreachable => farthest value
        float mx = 0;
        for (float v : d) if (v != Float.MAX_VALUE) mx = Math.max(mx, v);
        // Points the search never reached take the largest reached value, so after normalizing
        // they read as farthest (1.0).
        for (int i = 0; i < n; i++) if (d[i] == Float.MAX_VALUE) d[i] = mx;
        return d;
    }

    /**
     * Starts from 0, so it returns 0 for an empty or all-negative array.
     */
    public static float max(float[] f) {
        float m = 0;
        for (float v : f) m = Math.max(m, v);
        return m;
    }
}
