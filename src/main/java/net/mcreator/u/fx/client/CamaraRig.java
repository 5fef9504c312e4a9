/*
 * Builds and animates a procedural creature out of textured, oriented boxes that are written
 * straight into a vertex consumer. Ctx carries the per-draw state: vertex sink, pose,
 * camera-relative origin, yaw frame, current material and pass. box, face and vert turn a center
 * plus three half-extent vectors into six quads. Beast.update poses node chains (Strand) each
 * frame with fk, resample and head-space transforms, and branch can bend and spring-smooth a posed
 * chain. draw and drawHead emit only geometry whose material equals ctx.mat, so drawing everything
 * takes one call per material and pass, and the static scratch vectors and VOFF are shared by
 * every caller, so none of this is reentrant.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Procedural geometry for the Camara beast: a fixed catalog of head boxes,
 * spring-driven box strands, and the animated {@link Beast} rig that poses
 * trunk, wings, crown and roots every frame.
 */
@OnlyIn(Dist.CLIENT)
public final class CamaraRig {
        /**
         * Holds only static members and nested types, so it is never instantiated.
         */
        private CamaraRig() {}

        /**
         * Material indices. Each one indexes NAMES, TEX, TEX_E and VOFF, and NM is their count and
         * the length of those arrays.
         */
        public static final int  M_HEAVY = 0, M_LIGHT = 1, M_SEAM = 2,
                        M_EYE = 3, M_CORE = 4, M_PUPIL = 5, M_SOCKET = 6,
                        NM = 7;
        /**
         * Ordered by material index. M_SOCKET reuses the bark_light texture, so sockets differ
         * from light bark only by the dark tint addBox gives them and by being skipped in the glow
         * pass.
         */
        private static final String[] NAMES = { "bark_heavy", "bark_light",
                        "ember_seam", "ember_eye", "ember_core", "ember_pupil",
                        "bark_light" };
        /**
         * Base texture per material, used by base(m).
         */
        private static final ResourceLocation[] TEX = new ResourceLocation[NM];
        /**
         * Emissive texture per material, the same path with an "_e" suffix, used by glow(m).
         */
        private static final ResourceLocation[] TEX_E = new ResourceLocation[NM];
        static {
                // Builds both paths for each material. For example, index 2 gives
                // ".../ember_seam.png" and ".../ember_seam_e.png".
                for (int i = 0; i < NM; i++) {
                        TEX[i] = ResourceLocation.fromNamespaceAndPath("u_",
                                        "textures/entity/camara/" + NAMES[i]
                                                        + ".png");
                        TEX_E[i] = ResourceLocation.fromNamespaceAndPath("u_",
                                        "textures/entity/camara/" + NAMES[i]
                                                        + "_e.png");
                }
        }

        /**
         * Cutout type with no backface culling, so every quad is visible from both sides whatever
         * its winding.
         */
        public static RenderType base(int m) {
                return RenderType.entityCutoutNoCull(TEX[m]);
        }

        /**
         * Emissive pass for material m; vert additionally forces full-bright light whenever
         * ctx.glowPass is set.
         */
        public static RenderType glow(int m) {
                return RenderType.eyes(TEX_E[m]);
        }

        // ============================================================
        //  §1  Texture flicker — every few ticks shifts the global V
        //  offset of one of the ember materials.
        // ============================================================
        /** per-material V offsets, stepped in 1/32 */
        static final float[] VOFF = new float[NM];

        /**
         * Tick countdown shared by all beasts. It starts at 0, so the first tickFlicker call
         * decrements it to -1 and fires at once.
         */
        private static int flickerWait;

        /**
         * Meant to be called once per tick. Each time the countdown runs out, it nudges one ember
         * material's V offset, which box then adds to every face of that material.
         */
        public static void tickFlicker(RandomSource r) {
                if (--flickerWait > 0) {
                        return;
                }
                // Reloads the wait to between 10 and 17 ticks, since nextInt(8) yields 0 to 7.
                flickerWait = 10 + r.nextInt(8);
                int m;
                // Picks index 2, 3 or 4, that is M_SEAM, M_EYE or M_CORE. The bark materials and
                // M_PUPIL keep a zero offset.
                m = 2 + r.nextInt(3);
                // Steps by 1/32 and wraps into [0,1). For example, 31/32 plus 1/32 becomes 0, so
                // 32 steps on one material bring it back to its start.
                VOFF[m] = (VOFF[m] + 1F / 32F) % 1F;
        }

        // ============================================================
        //  §2  Emit context — camera-relative origin plus a yaw frame
        //  applied to every rig-local vector.
        // ============================================================
        public static final class Ctx {
                /**
                 * Pose entry whose normal matrix setNormal applies in vert.
                 */
                public PoseStack.Pose last;
                /**
                 * Position matrix passed to addVertex for every vertex.
                 */
                public Matrix4f pose;
                /**
                 * Vertex sink. It must be the buffer for the render type of mat in the current
                 * pass, because box writes into it regardless of material.
                 */
                public VertexConsumer vc;
                /**
                 * When set, box colours by glowK and skips boxes that would be too dim, vert
                 * forces full-bright light, draw and drawHead skip light sampling, and drawHead
                 * skips sockets.
                 */
                public boolean glowPass;
                /**
                 * Material being drawn. draw and drawHead emit only geometry with this material,
                 * and box reads its flicker offset from VOFF[mat].
                 */
                public int mat;
                public ClientLevel level;
                /**
                 * Rig origin relative to the camera, set by frame. Vertices are emitted as this
                 * offset plus the rotated rig-local position.
                 */
                public double ox, oy, oz;
                public double wx, wy, wz;
                /**
                 * Unit yaw vector that rotate uses. The default (0,1) leaves vectors unchanged.
                 */
                public float fx = 0F, fz = 1F; //yaw
                /**
                 * Brightness scale for the glow pass. draw and drawHead change it for their boxes
                 * and restore it before returning.
                 */
                public float glowK = 1F;
                /**
                 * Must be called before emitting. wx, wy and wz are the rig origin in the world,
                 * and ox, oy and oz the camera position. The yaw vector (fx,fz) is normalized, so
                 * fx=3, fz=4 becomes (0.6,0.8), and a vector shorter than 1e-4 falls back to
                 * (0,1), the identity.
                 */
                public void frame(double wx,
                                double wy,
                                double wz,
                                double ox,
                                double oy,
                                double oz,
                                float fx,
                                float fz) {
                        this.wx = wx;
                        this.wy = wy;
                        this.wz = wz;
                        // Keeps the offset in double precision; box adds it to the rotated
                        // positions before narrowing to float.
                        this.ox = wx - ox;
                        this.oy = wy - oy;
                        this.oz = wz - oz;
                        float l = Mth.sqrt(fx * fx + fz * fz);
                        if (l < 1e-4F) {
                                this.fx = 0F;
                                this.fz = 1F;
                        } else {
                                this.fx = fx / l;
                                this.fz = fz / l;
                        }
                }
                /**
                 * Turns v about the Y axis in place using x' = x·fz + z·fx and z' = -x·fx + z·fz.
                 * Rig-local +Z therefore ends up along (fx,0,fz); with (fx,fz)=(1,0), local
                 * (0,0,1) becomes (1,0,0). Lengths and the Y component are preserved.
                 */
                void rotate(Vector3f v) {
                        float x = v.x * fz + v.z * fx,
                                        z = -v.x * fx + v.z * fz;
                        v.set(x, v.y, z);
                }

                /** packed light at a rig local position */
                int light(Vector3f local) {
                        // Works on a copy because rotate changes its argument in place and the
                        // caller's vector must stay unchanged.
                        localTmp.set(local);
                        rotate(localTmp);
                        // Samples world light at the rotated rig position, raised by 0.1 before it
                        // is floored to a block position.
                        return LevelRenderer.getLightColor(level,
                                        BlockPos.containing(wx + localTmp.x,
                                                        wy + localTmp.y + 0.1,
                                                        wz + localTmp.z));
                }
                /**
                 * Scratch owned by each Ctx, so light calls on different contexts do not share it.
                 */
                private final Vector3f localTmp = new Vector3f();
        }

        // ============================================================
        //  §3  Oriented box — a center plus three half-extent vectors,
        //  emitted as six quads with per-face UV offsets.
        // ============================================================
        private static final Vector3f boxCenter = new Vector3f(),
                        boxA = new Vector3f(),
                        boxB = new Vector3f();
        /**
         * Rotated copies of box's inputs, reused on every call. This keeps box allocation-free,
         * but it also means box must not run concurrently.
         */
        private static final Vector3f boxL = new Vector3f();
        /**
         * Emits one oriented box as six quads (24 vertices). center is rig-local, and dirA, dirB
         * and dirL are half extents, so the box spans center ± each vector. uvo[uvi..uvi+11] holds
         * one (u,v) start pair per face. The texture spans equal the half-extent lengths, so a
         * half extent of 0.2 covers 0.2 of the texture. Callers pass half extents; drawHead halves
         * an HB's full size before calling.
         */
        static void box(Ctx ctx,
                        Vector3f center,
                        Vector3f dirA,
                        Vector3f dirB,
                        Vector3f dirL,
                        float[] uvo,
                        int uvi,
                        int tint,
                        int light) {
                boxCenter.set(center);
                ctx.rotate(boxCenter);
                boxA.set(dirA);
                ctx.rotate(boxA);
                boxB.set(dirB);
                ctx.rotate(boxB);
                boxL.set(dirL);
                ctx.rotate(boxL);
                // Adds the camera-relative double offset before narrowing to float, so the
                // coordinates stay small near the camera.
                float cx = (float) (ctx.ox + boxCenter.x),
                                cy = (float) (ctx.oy + boxCenter.y),
                                cz = (float) (ctx.oz + boxCenter.z);
                // Lengths come from the unrotated inputs; a rotation about Y keeps them the same.
                float lenA = dirA.length(), lenB = dirB.length(),
                                lenL = dirL.length();
                int col;
                // In the glow pass the grey level is 255·glowK clamped to 0..255, so glowK 0.5
                // gives 127. A level of 2 or less, which means glowK below about 0.0118, drops the
                // whole box.
                if (ctx.glowPass) {
                        col = Mth.clamp((int) (255 * ctx.glowK), 0, 255);
                        if (col <= 2) {
                                return;
                        }
                } else {
                        // In the base pass the tint is the grey level, for example 0x16 for
                        // sockets and 0xFF elsewhere.
                        col = tint;
                }
                // This material's flicker offset, added to the v start of all six faces.
                float vo = VOFF[ctx.mat];
                // Faces are emitted in the order +A, -A, +B, -B, +L, -L, and each face's tangents
                // are the other two half extents. Where the tangent order is reversed relative to
                // A, B, L, the quad's winding flips and swap is set. As a result, both ±A faces
                // map u along B and v along L, both ±B faces map u along L and v along A, and both
                // ±L faces map u along A and v along B.
                face(ctx,
                                cx,
                                cy,
                                cz,
                                boxA,
                                +1,
                                boxB,
                                boxL,
                                lenB,
                                lenL,
                                uvo,
                                uvi,
                                vo,
                                col,
                                light);
                // Opposite side of A: t1 and t2 are exchanged to flip the winding, and swap
                // restores the texture axes. It uses the next UV pair in uvo.
                face(ctx,
                                cx,
                                cy,
                                cz,
                                boxA,
                                -1,
                                boxL,
                                boxB,
                                lenL,
                                lenB,
                                uvo,
                                uvi + 2,
                                vo,
                                col,
                                light,
                                true);
                face(ctx,
                                cx,
                                cy,
                                cz,
                                boxB,
                                +1,
                                boxL,
                                boxA,
                                lenL,
                                lenA,
                                uvo,
                                uvi + 4,
                                vo,
                                col,
                                light,
                                true);
                face(ctx,
                                cx,
                                cy,
                                cz,
                                boxB,
                                -1,
                                boxA,
                                boxL,
                                lenA,
                                lenL,
                                uvo,
                                uvi + 6,
                                vo,
                                col,
                                light);
                face(ctx,
                                cx,
                                cy,
                                cz,
                                boxL,
                                +1,
                                boxA,
                                boxB,
                                lenA,
                                lenB,
                                uvo,
                                uvi + 8,
                                vo,
                                col,
                                light);
                face(ctx,
                                cx,
                                cy,
                                cz,
                                boxL,
                                -1,
                                boxB,
                                boxA,
                                lenB,
                                lenA,
                                uvo,
                                uvi + 10,
                                vo,
                                col,
                                light,
                                true);
        }

        /**
         * Same as the full overload with swap false.
         */
        private static void face(Ctx ctx,
                        float cx,
                        float cy,
                        float cz,
                        Vector3f n,
                        int sgn,
                        Vector3f t1,
                        Vector3f t2,
                        float s1,
                        float s2,
                        float[] uvo,
                        int i,
                        float vo,
                        int col,
                        int light) {
                face(ctx, cx, cy, cz, n, sgn, t1, t2, s1, s2, uvo, i, vo, col, light, false);
        }

        /**
         * Emits one quad. Its center is the box center pushed out by sgn·n; n is a half extent, so
         * this lands on the face. Corners are center ± t1 ± t2 in the order (-,-), (+,-), (+,+),
         * (-,+). The normal is sgn·n normalized, with +Y as the fallback when n is shorter than
         * 1e-6. UVs start at uvo[i] and uvo[i+1] + vo.
         */
        private static void face(Ctx ctx,
                        float cx,
                        float cy,
                        float cz,
                        Vector3f n,
                        int sgn,
                        Vector3f t1,
                        Vector3f t2,
                        float s1,
                        float s2,
                        float[] uvo,
                        int i,
                        float vo,
                        int col,
                        int light,
                        boolean swap) {
                // Face center is the box center plus sgn times the normal half extent.
                float fx = cx + n.x * sgn, fy = cy + n.y * sgn, fz = cz + n.z * sgn;
                float nl = n.length();
                // A degenerate half extent cannot give a direction, so the normal falls back to
                // (0,1,0).
                float nx = nl > 1e-6F ? n.x * sgn / nl : 0F,
                                ny = nl > 1e-6F ? n.y * sgn / nl : 1F,
                                nz = nl > 1e-6F ? n.z * sgn / nl : 0F;
                // swapped faces exchange the u and v spans
                float u0 = uvo[i], v0 = uvo[i + 1] + vo;
                // Swapping exchanges the spans. Combined with vert driving u from the t2 flag, u
                // and v follow the same box axes as on the unswapped opposite face. For example,
                // on the -A face s1=lenL and s2=lenB, so uSpan=lenB runs along B as it does on +A.
                float uSpan = swap ? s2 : s1, vSpan = swap ? s1 : s2;
                // The final argument k selects the corner. vert derives that corner's UV from k,
                // u0, v0, the spans and swap; corner 0 gets (u0,v0).
                vert(ctx,
                                fx - t1.x - t2.x,
                                fy - t1.y - t2.y,
                                fz - t1.z - t2.z,
                                col,
                                swap ? u0 : u0,
                                swap ? v0 : v0 + vSpan,
                                nx,
                                ny,
                                nz,
                                light,
                                swap,
                                u0,
                                v0,
                                uSpan,
                                vSpan,
                                0);
                vert(ctx,
                                fx + t1.x - t2.x,
                                fy + t1.y - t2.y,
                                fz + t1.z - t2.z,
                                col,
                                0,
                                0,
                                nx,
                                ny,
                                nz,
                                light,
                                swap,
                                u0,
                                v0,
                                uSpan,
                                vSpan,
                                1);
                vert(ctx,
                                fx + t1.x + t2.x,
                                fy + t1.y + t2.y,
                                fz + t1.z + t2.z,
                                col,
                                0,
                                0,
                                nx,
                                ny,
                                nz,
                                light,
                                swap,
                                u0,
                                v0,
                                uSpan,
                                vSpan,
                                2);
                vert(ctx,
                                fx - t1.x + t2.x,
                                fy - t1.y + t2.y,
                                fz - t1.z + t2.z,
                                col,
                                0,
                                0,
                                nx,
                                ny,
                                nz,
                                light,
                                swap,
                                u0,
                                v0,
                                uSpan,
                                vSpan,
                                3);
        }

        /**
         * Writes one vertex. Corner k sets a1 = 1 for k 1 and 2 (the +t1 corners) and a2 = 1 for k
         * 2 and 3 (the +t2 corners). Unswapped, u follows a1 and v follows a2; swapped, the
         * reverse. For example, with k=2, unswapped, u0=0.25 and uSpan=0.1, u is 0.35 and v is
         * v0+vSpan.
         */
        private static void vert(Ctx ctx,
                        float x,
                        float y,
                        float z,
                        int col,
                        float ignoredU,
                        float ignoredV,
                        float nx,
                        float ny,
                        float nz,
                        int light,
                        boolean swap,
                        float u0,
                        float v0,
                        float uSpan,
                        float vSpan,
                        int k) {
                // Corner flags follow the corner order used by face: (0,0), (1,0), (1,1), (0,1).
                float a1 = k == 1 || k == 2 ? 1F : 0F, a2 = k == 2 || k == 3 ? 1F : 0F;
                float u, v;
                // Swapped faces take u from the t2 flag and v from the t1 flag.
                if (swap) {
                        u = u0 + a2 * uSpan;
                        v = v0 + a1 * vSpan;
                } else {
                        u = u0 + a1 * uSpan;
                        v = v0 + a2 * vSpan;
                }
                // The colour is a grey level with full alpha. The glow pass forces full-bright
                // light so emissive parts ignore world light, and the base pass uses the light
                // sampled by the caller.
                ctx.vc.addVertex(ctx.pose, x, y, z)
                                .setColor(col, col, col, 255)
                                .setUv(u, v)
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(ctx.glowPass ? LightTexture.FULL_BRIGHT
                                                : light)
                                .setNormal(ctx.last, nx, ny, nz);
        }

        // ============================================================
        //  §4  Strands — a chain of n sections drawn as oriented boxes.
        // ============================================================
        public static final class Strand {
                /**
                 * Section count. p holds n+1 nodes, while w, h, tw, kax and kamp hold n entries
                 * and uvo holds 12·n.
                 */
                public final int n;
                /** rest length of each section */
                public float L;
                /** per-section width, height, twist and UV offsets (12 per section) */
                final float[] w, h, tw, uvo;
                /** node positions; p[0] is the root */
                public final Vector3f[] p;
                /** growth: 0=stump 1=full */
                public float g = 1F;
                /**
                 * draw emits this strand only when mat equals ctx.mat. It can be changed after
                 * construction.
                 */
                public int mat;
                /** glow multiplier applied in the glow pass */
                public float glow = 1F;
                /** spring shaping used by {@link CamaraRig#branch}:
                 * kink    - rest bend per segment.
                 * flex    - sway amplitude, strongest toward the tip.
                 * curl    - extra curl while a segment is still immature.
                 * k0/k1   - spring stiffness at root/tip.
                 * damp    - damping ratio. */
                /** per-segment bend axes and amplitudes */
                final Vector3f[] kax;
                /**
                 * Signed bend amplitude per section, with a magnitude from 0.4 to 1.0. branch
                 * multiplies it by kink.
                 */
                final float[] kamp;
                /**
                 * Phase in [0,6) that offsets this strand's sway so strands do not move in step.
                 */
                final float ph;
                public float kink   = 0.16F;
                public float flex   = 0.05F;
                public float curl   = 0.5F;
                /**
                 * Stiffness runs from k0 near the root to k1 at the tip, so tips lag and swing
                 * more than bases.
                 */
                public float k0     = 900F;
                public float k1     = 60F;
                /**
                 * Damping coefficient is 2·√k·damp, so 0.5 with k=900 gives 30.
                 */
                public float damp   = 0.5F;
                /**
                 * When false, branch writes the bent target straight into p with no lag.
                 */
                public boolean spring = true;
                /**
                 * Spring state for branch with n+1 entries each. It stays null until branch's
                 * first call creates it.
                 */
                Vector3f[] cur, vel;

                /**
                 * w0 is the width of the root section and w1 the width of the tip section. All
                 * random values come from r in a fixed order (phase, bend axes and amplitudes,
                 * then widths, heights, twists and UVs), so the same RandomSource state always
                 * yields the same strand.
                 */
                public Strand(RandomSource r,
                                int n,
                                float L,
                                float w0,
                                float w1,
                                int mat) {
                        this.n = n;
                        this.L = L;
                        this.mat = mat;
                        this.w = new float[n];
                        this.h = new float[n];
                        this.tw = new float[n];
                        this.uvo = new float[n * 12];
                        this.p = new Vector3f[n + 1];
                        this.kax = new Vector3f[n];
                        this.kamp = new float[n];
                        // Sway phase drawn before anything else, so it shifts every later draw if
                        // moved.
                        this.ph = r.nextFloat() * 6F;
                        for (int i = 0; i <= n; i++) {
                                p[i] = new Vector3f();
                        }
                        for (int i = 0; i < n; i++) {
                                // Random bend axis for the section, normalized.
                                kax[i] = new Vector3f(r.nextFloat() - .5F,
                                                r.nextFloat() - .5F,
                                                r.nextFloat() - .5F)
                                                .normalize();
                                // Random sign times a magnitude from 0.4 to 1.0.
                                kamp[i] = (r.nextFloat() < .5F ? -1F : 1F)
                                                * (.4F + r.nextFloat() * .6F);
                        }
                        for (int i = 0; i < n; i++) {
                                // width tapers from w0 to w1 with some jitter
                                float t = n > 1 ? (float) i / (n - 1) : 0F;
                                // Width tapers from w0 at the root to w1 at the tip. The exponent
                                // 0.9 makes it fall slightly faster near the root, and then a
                                // jitter of 0.86 to 1.14 is applied. For example, with n=5, i=2,
                                // w0=0.52 and w1=0.24: t=0.5, 0.5^0.9≈0.536, giving about 0.37
                                // before jitter. With n=1, t is 0 and the only section gets w0.
                                w[i] = (w0 + (w1 - w0) * (float) Math.pow(t, 0.9))
                                                * (.86F + r.nextFloat() * .28F);
                                // Height is 0.78 to 1.12 times the width, so sections are slightly
                                // flattened or stretched.
                                h[i] = w[i] * (.78F + r.nextFloat() * .34F);
                                // Twist of the box cross-section about the section axis, within
                                // ±0.6 radians; draw applies it.
                                tw[i] = (r.nextFloat() - .5F) * 1.2F;
                                // Twelve UV starts, a (u,v) pair for each of the six faces. Each
                                // is a multiple of 1/32 in [0, 31/32].
                                for (int k = 0; k < 12; k++) {
                                        uvo[i * 12 + k] = (float) java.lang.Math.floor(
                                                        r.nextFloat() * 32F) / 32F;
                                }
                        }
                }

                /** node at the current growth front */
                public Vector3f tip(Vector3f out) {
                        // Growth front index is ceil(g·n) clamped to 0..n. For example, g=0.5 and
                        // n=9 give node 5, and g=0 gives the root.
                        int i = Mth.clamp((int) Math.ceil(g * n), 0, n);
                        return out.set(p[i]);
                }
        }

        /** per-segment direction modifier for {@link #fk} */
        public interface Bend {
                /**
                 * fk calls this with the section index and the working direction, which it may
                 * change in place. fk normalizes the direction afterwards, so the length need not
                 * be kept.
                 */
                void bend(int i, Vector3f dir);
        }

        // ============================================================
        //  §5a  Branch shaping — bends the posed nodes by the strand's
        //  kink/flex/curl, then follows that target with damped springs
        //  while keeping the section lengths.
        // ============================================================
        private static final Vector3f bendDir = new Vector3f();
        private static final Vector3f bendAxis = new Vector3f();
        private static final Vector3f bendPrev = new Vector3f();
        private static final Vector3f bendForce = new Vector3f();
        /**
         * Section lengths and target nodes for branch, shared by all strands. branch grows them
         * when a strand needs more than they hold and never shrinks them; they start with 64
         * slots.
         */
        private static float[] bendLen = new float[64];
        /**
         * Scratch for target nodes with 64 entries (arr(63)), resized together with bendLen.
         */
        private static Vector3f[] bendNodes = arr(63);

        /**
         * Bends the current p into a target, then moves the spring state toward it and writes the
         * result back into p. p must be freshly posed (for example by fk) before each call, or the
         * bends compound from frame to frame. t drives the sway. dt is the frame step, split into
         * substeps of about 1/90 s.
         */
        public static void branch(Strand s, float t, float dt) {
                int n = s.n;
                // Grows the scratch when it has fewer than n+1 slots, to n+8 lengths and n+9
                // nodes.
                if (bendLen.length < n + 1) {
                        bendLen = new float[n + 8];
                        bendNodes = arr(n + 8);
                }
                Vector3f[] p = s.p;
                // Growth front measured in sections. For example, g=0.6 with n=10 gives 6.
                float front = s.g * n;
                bendNodes[0].set(p[0]);
                for (int i = 0; i < n; i++) {
                        // Current direction of the section. Its length is kept for the target and
                        // again when the spring result is corrected.
                        bendDir.set(p[i + 1]).sub(p[i]);
                        float len = bendDir.length();
                        bendLen[i] = len;
                        // A zero-length section adds no length, so its target node is the previous
                        // target node.
                        if (len < 1e-5F) {
                                bendNodes[i + 1].set(bendNodes[i]);
                        } else {
                                bendDir.div(len);
                                // Bend axis is perpendicular to the section and to its random axis
                                // kax[i]. If the two are nearly parallel it falls back to crossing
                                // with +Y, and if that also fails it uses +X.
                                bendAxis.set(bendDir).cross(s.kax[i]);
                                if (bendAxis.lengthSquared() < 1e-6F) {
                                        bendAxis.set(bendDir).cross(0, 1, 0);
                                }
                                if (bendAxis.lengthSquared() < 1e-6F) {
                                        bendAxis.set(1, 0, 0);
                                }
                                bendAxis.normalize();
                                // Relative position along the chain: 0 at the first section and 1
                                // at the last. With n=1 it is 0.
                                float u = n > 1 ? (float) i / (n - 1) : 0F;
                                // Maturity ramps from 0 to 1 as the growth front moves 2.5
                                // sections past section i. For example, front 6 and i=4 give 0.8.
                                float mature = clamp01((front - i) / 2.5F);
                                // Bend angle in radians. It is the fixed rest bend kink·kamp (for
                                // example 0.16·-0.5 = -0.08), plus a sway weighted by u^1.5 that
                                // travels along the index, plus curl on immature sections. The
                                // curl takes its sign from kamp[0], so all growing sections curl
                                // the same way.
                                float ang = s.kink * s.kamp[i]
                                                + s.flex * (float) Math.pow(u, 1.5) * Mth.sin(t * 1.3F - i * .45F + s.ph)
                                                + s.curl * (1F - mature) * Math.signum(s.kamp[0]);
                                // Each section's own posed direction is rotated, so bends do not
                                // add up along the chain. Only the positions chain, through the
                                // next line.
                                bendDir.rotateAxis(ang, bendAxis.x, bendAxis.y, bendAxis.z);
                                // Target node equals the previous target node plus the original
                                // length along the bent direction, so the target keeps p's section
                                // lengths.
                                bendNodes[i + 1].set(bendNodes[i]).fma(len, bendDir);
                        }
                }
                // On the first call, the spring state starts exactly on the target with zero
                // velocity, since arr fills its slots with zero vectors.
                if (s.cur == null) {
                        s.cur = arr(n);
                        s.vel = arr(n);
                        for (int i = 0; i <= n; i++) {
                                s.cur[i].set(bendNodes[i]);
                        }
                }
                // Without springs, p follows the target. cur is kept in step so that turning
                // springs on later starts from the current pose.
                if (!s.spring) {
                        for (int i = 0; i <= n; i++) {
                                p[i].set(bendNodes[i]);
                                s.cur[i].set(bendNodes[i]);
                        }
                        return;
                }
                // With no time step, p shows the last simulated pose and this call's target is
                // dropped.
                if (dt <= 0F) {
                        for (int i = 0; i <= n; i++) {
                                p[i].set(s.cur[i]);
                        }
                        return;
                }
                // snap when the tip is too far from its target
                if (s.cur[n].distanceSquared(bendNodes[n]) > 25F) {
                        // When the tip is more than 5 units from its target (squared distance 25),
                        // the chain resets to the target at rest instead of swinging across the
                        // gap.
                        for (int i = 0; i <= n; i++) {
                                s.cur[i].set(bendNodes[i]);
                                s.vel[i].zero();
                        }
                }
                // fixed substeps of about 1/90 s
                int steps = Math.max(1, (int) Math.ceil(dt / 0.011111111F));
                float h = dt / steps;
                for (int st = 0; st < steps; st++) {
                        // Root is pinned to the target on every substep, so only nodes 1..n move
                        // freely.
                        s.cur[0].set(bendNodes[0]);
                        for (int i = 1; i <= n; i++) {
                                // Stiffness for node i is lerped from k0 to k1 by i/n. For
                                // example, with n=10 the defaults give node 5 a stiffness of 480
                                // and node 10 a stiffness of 60.
                                float u = (float) i / n;
                                float k = Mth.lerp(u, s.k0, s.k1);
                                // Damping coefficient for this node, 2·√k scaled by damp (√k when
                                // damp is 0.5).
                                float cdamp = 2F * Mth.sqrt(k) * s.damp;
                                Vector3f cc = s.cur[i];
                                Vector3f vv = s.vel[i];
                                // Spring force toward the target minus damping on velocity, with
                                // unit mass.
                                bendForce.set(bendNodes[i]).sub(cc).mul(k).fma(-cdamp, vv);
                                // Velocity is updated before position (semi-implicit Euler), so
                                // the position uses the new velocity.
                                vv.fma(h, bendForce);
                                cc.fma(h, vv);
                        }
                        // restore section lengths
                        for (int i = 1; i <= n; i++) {
                                // Working from the root outward, each node is moved along its
                                // current offset so that it sits exactly the pre-bend section
                                // length from its already-corrected parent. Velocities are not
                                // changed, and a node sitting on its parent stays put.
                                bendPrev.set(s.cur[i]).sub(s.cur[i - 1]);
                                float l = bendPrev.length();
                                if (l > 1e-5F) {
                                        s.cur[i].set(s.cur[i - 1]).fma(bendLen[i - 1] / l, bendPrev);
                                }
                        }
                }
                // p now holds the simulated pose that draw will read.
                for (int i = 0; i <= n; i++) {
                        p[i].set(s.cur[i]);
                }
        }

        // ============================================================
        //  §5b  Emission — draws the grown prefix of a strand; the
        //  section at the growth front is shortened and thinned.
        // ============================================================
        private static final Vector3f segDir = new Vector3f();
        /**
         * Direction of the previous section, used to carry the box frame and as a fallback for
         * zero-length sections. Like the other scratch in this block, it makes draw non-reentrant.
         */
        private static final Vector3f prevDir = new Vector3f();
        private static final Vector3f basisX = new Vector3f();
        private static final Vector3f basisY = new Vector3f();
        private static final Vector3f segCenter = new Vector3f();
        private static final Vector3f unitZ = new Vector3f(0, 0, 1);
        private static final Vector3f segA = new Vector3f(),
                        segB = new Vector3f(), segC = new Vector3f();
        private static final Quaternionf rotQuat = new Quaternionf(),
                        rotQuat2 = new Quaternionf();

        /** boxes follow a rotation-minimizing frame carried from section to
         * section, with +Z along the section and a per-section twist. */
        public static void draw(Ctx ctx, Strand s) {
                // Skips strands of another material and strands with growth g of 0.001 or less.
                if (s.mat != ctx.mat || s.g <= 1e-3F) {
                        return;
                }
                // Number of grown sections. For example, g=0.55 and n=10 give 5.5: sections 0 to 4
                // are drawn in full, section 5 at half length, and none after that.
                float f = s.g * s.n;
                boolean first = true;
                // One light sample at the middle node serves the whole strand. The glow pass does
                // not need one.
                int lt = ctx.glowPass ? 0 : ctx.light(s.p[s.n / 2]);
                float gk = ctx.glowK;
                // In the glow pass the strand's own glow scales the current glowK; it is restored
                // at the end.
                if (ctx.glowPass) {
                        ctx.glowK = gk * s.glow;
                }
                for (int i = 0; i < s.n; i++) {
                        segDir.set(s.p[i + 1]).sub(s.p[i]);
                        float sl = segDir.length();
                        // A zero-length section reuses the previous direction, or +Y for the first
                        // section, and gets a tiny length so its box is nearly flat.
                        if (sl < 1e-5F) {
                                segDir.set(first ? new Vector3f(0, 1, 0) : prevDir);
                                sl = 1e-5F;
                        } else {
                                segDir.div(sl);
                        }
                        // carry the frame from the previous section
                        if (first) {
                                // For the first section, the frame rotates +Z onto the section
                                // direction.
                                rotQuat.rotationTo(unitZ, segDir);
                                first = false;
                        } else {
                                // For later sections, the shortest rotation from the previous
                                // direction is applied on top. This turns the X and Y axes as
                                // little as possible, so boxes do not spin from one section to the
                                // next.
                                rotQuat2.rotationTo(prevDir, segDir);
                                rotQuat.premul(rotQuat2);
                        }
                        prevDir.set(segDir);
                        // The frame is advanced before this check; the loop stops at the first
                        // section at or beyond the growth front.
                        if (i >= f) {
                                break;
                        }
                        // Grown fraction of this section: 1 for full sections and fractional at
                        // the front.
                        float k = Math.min(1F, f - i);
                        // Thickness scale runs from 0.45 at a barely grown section to 1 at a full
                        // one. For example, k=0.5 gives 0.725.
                        float sw = .45F + .55F * k;
                        basisX.set(1, 0, 0);
                        rotQuat.transform(basisX);
                        basisY.set(0, 1, 0);
                        rotQuat.transform(basisY);
                        // Rotates the carried X and Y axes by the section twist, within their own
                        // plane, to get the box's width and height axes.
                        float c = Mth.cos(s.tw[i]), sn = Mth.sin(s.tw[i]);
                        float xx = basisX.x * c + basisY.x * sn, xy =
                                        basisX.y * c + basisY.y * sn, xz =
                                        basisX.z * c + basisY.z * sn;
                        float yx = -basisX.x * sn + basisY.x * c, yy =
                                        -basisX.y * sn + basisY.y * c, yz =
                                        -basisX.z * sn + basisY.z * c;
                        // Half length is 0.6·sl·k while the center sits at 0.5·sl·k. Each box
                        // therefore spans from 0.1·sl·k before node i to 1.1·sl·k after it and
                        // overlaps its neighbours, which hides the seams at bends.
                        float hw = s.w[i] * .5F * sw, hh = s.h[i] * .5F * sw,
                                        hl = sl * k * .6F;
                        // Box center is halfway along the grown part of the section.
                        segCenter.set(s.p[i]).fma(sl * k * .5F, segDir);
                        segA.set(xx * hw, xy * hw, xz * hw);
                        segB.set(yx * hh, yy * hh, yz * hh);
                        segC.set(segDir).mul(hl);
                        // Full base tint, light from the middle-node sample, and the section's own
                        // block of 12 UV values.
                        box(ctx, segCenter, segA, segB, segC, s.uvo, i * 12, 0xFF, lt);
                }
                // Restores the caller's glow scale, which was changed for this strand.
                ctx.glowK = gk;
        }

        // ============================================================
        //  §5c  Limb generators.
        // ============================================================

        /** forward kinematics: from root, fn adjusts the direction before
         * each of the n steps of length L. */
        public static void fk(Vector3f[] arr,
                        int n,
                        float L,
                        Vector3f root,
                        Vector3f dir0,
                        Bend fn) {
                // arr needs at least n+1 entries; node 0 is the root.
                arr[0].set(root);
                // The start direction is copied into shared scratch, so dir0 itself is left
                // unchanged.
                fkDir.set(dir0).normalize();
                for (int i = 0; i < n; i++) {
                        // fn sees the previous section's direction and edits it, so its changes
                        // accumulate along the chain. A steer of 0.1 toward a target on every step
                        // pulls later sections ever closer to that target.
                        fn.bend(i, fkDir);
                        fkDir.normalize();
                        // Each node is exactly L from the previous one.
                        arr[i + 1].set(arr[i]).fma(L, fkDir);
                }
        }

        /**
         * Moves d a fraction k of the way toward t with no renormalizing. For example, d=(1,0,0),
         * t=(0,1,0) and k=0.25 give (0.75,0.25,0), which fk then normalizes.
         */
        public static void steer(Vector3f d, Vector3f t, float k) {
                d.lerp(t, k);
        }

        /**
         * Working direction for fk, shared by all chains. A Bend must not call fk itself.
         */
        private static final Vector3f fkDir = new Vector3f();

        /**
         * Rotates d by a radians about the axis (ax,ay,az). The callers here pass unit axes.
         */
        public static void rot(Vector3f d, float ax, float ay, float az, float a) {
                d.rotateAxis(a, ax, ay, az);
        }

        private static final Vector3f resamplePos = new Vector3f(),
                        resampleDir = new Vector3f();

        /** walk {@code src} (m nodes) and resample it into {@code out} as n
         * sections of length L; past the end it extends along the last tangent. */
        public static void resample(Vector3f[] src,
                        int m,
                        int n,
                        float L,
                        Vector3f[] out) {
                // Output starts at the polyline's first node. resamplePos walks along src from
                // there.
                out[0].set(src[0]);
                resamplePos.set(src[0]);
                // Index of the last source node passed; resamplePos always lies between src[pi]
                // and src[pi+1].
                int pi = 0; //walking the polyline
                for (int k = 1; k <= n; k++) {
                        float need = L;
                        // Consumes distance along the path. If the next source node is far enough
                        // away, the position is interpolated toward it; otherwise it jumps to that
                        // node and the rest carries over. For example, with need 0.3: a node 0.1
                        // away is passed, leaving need 0.2, and then 0.2 of a 0.5 gap is taken, a
                        // lerp fraction of 0.4.
                        while (pi < m - 1) {
                                Vector3f a = src[pi + 1];
                                float rem = resamplePos.distance(a);
                                if (rem >= need) {
                                        resamplePos.lerp(a, need / rem);
                                        break;
                                }
                                need -= rem;
                                resamplePos.set(a);
                                pi++;
                        }
                        // Once src is used up, the leftover distance extends along the last
                        // segment's direction, and later outputs keep stepping L that way. src
                        // must hold at least two nodes.
                        if (pi >= m - 1) {
                                // ran out of polyline: extend along its final tangent
                                resampleDir.set(src[m - 1]).sub(src[m - 2]);
                                // A zero-length final segment gives no tangent, so +Y is used.
                                if (resampleDir.lengthSquared() < 1e-10F) {
                                        resampleDir.set(0, 1, 0);
                                }
                                resampleDir.normalize();
                                resamplePos.fma(need, resampleDir);
                        }
                        out[k].set(resamplePos);
                }
        }

        /** total arc length of a polyline */
        public static float polyLen(Vector3f[] src, int m) {
                // Sums the m-1 segment lengths; m of 0 or 1 gives 0.
                float l = 0;
                for (int i = 1; i < m; i++) {
                        l += src[i].distance(src[i - 1]);
                }
                return l;
        }

        /** allocate a polyline of {@code n} segments ({@code n + 1} nodes) */
        public static Vector3f[] arr(int n) {
                // Returns n+1 fresh zero vectors, so an array for n sections also fits its end
                // node.
                Vector3f[] a = new Vector3f[n + 1];
                for (int i = 0; i <= n; i++) {
                        a[i] = new Vector3f();
                }
                return a;
        }

        // ============================================================
        //  §5  The head catalog — head-local boxes built once from a
        //  fixed seed and drawn under one moving head transform.
        // ============================================================
        public static final List<HB> HEAD = new ArrayList<>();

        /**
         * Places a box at (x,y,z), then turns it by X, then Y, then Z rotations about its own
         * center.
         */
        private static Matrix4f makeTransform(float x, float y, float z, float rx, float ry, float rz) {
                return new Matrix4f().translation(x, y, z).rotateXYZ(rx, ry, rz);
        }

        /**
         * Adds a head box with full sizes w, h and d. Sockets get the dark tint 0x16 and
         * everything else 0xFF; each call consumes 12 random draws for UVs.
         */
        private static void addBox(RandomSource r, float w, float h, float d, float x, float y, float z, float rx, float ry, float rz, int mat) {
                HEAD.add(new HB(w, h, d, makeTransform(x, y, z, rx, ry, rz), mat, mat == M_SOCKET ? 0x16 : 0xFF, r));
        }

        /**
         * Adds a thin bar from a to b. It is centered on the midpoint, its local +Z is turned onto
         * a→b, its height is 0.9·w, and its depth is the distance plus 0.6·w, so each end extends
         * 0.3·w past its endpoint.
         */
        private static void hline(RandomSource r, float ax, float ay, float az, float bx, float by, float bz, float w, int mat) {
                Vector3f a = new Vector3f(ax, ay, az), b = new Vector3f(bx, by, bz), d = new Vector3f(b).sub(a);
                float len = d.length();
                d.normalize();
                // Local +Z is rotated onto the line direction and the result is moved to the
                // midpoint.
                var m = new Matrix4f().translation((ax + bx) * .5F, (ay + by) * .5F, (az + bz) * .5F).rotate(new Quaternionf().rotationTo(new Vector3f(0, 0, 1), d));
                HEAD.add(new HB(w, w * .9F, len + w * .6F, m, mat, 0xFF, r));
        }

        /**
         * One head box, stored at full size with its head-local transform, material, base tint and
         * per-face UV starts.
         */
        public static final class HB {
                final float w, h, d;
                final Matrix4f local;
                final int mat, tint;
                /**
                 * One (u,v) start per face, in the same order box emits faces.
                 */
                final float[] uvo = new float[12];

                HB(float w, float h, float d, Matrix4f local, int mat, int tint, RandomSource r) {
                        this.w = w;
                        this.h = h;
                        this.d = d;
                        this.local = local;
                        this.mat = mat;
                        this.tint = tint;
                        // Consumes 12 random draws, so a box's UVs depend on every box created
                        // before it.
                        for (int k = 0; k < 12; k++) {
                                uvo[k] = (float) java.lang.Math.floor(r.nextFloat() * 32F) / 32F;
                        }
                }
        }

        static {
                // The fixed seed gives identical head geometry and UVs on every run. Draws are
                // consumed in order, so inserting or reordering boxes changes the random values of
                // every later box.
                RandomSource r = RandomSource.create(41L);
                // skull plates
                addBox(r, 1.50F, .42F, .85F, 0, .30F, -.05F, -.08F, 0, 0, M_LIGHT);
                addBox(r, 1.15F, .90F, 1F, 0, .25F, -.50F, 0, 0, 0, M_LIGHT);
                addBox(r, 1.32F, .40F, .72F, 0, -.08F, .05F, 0, 0, 0, M_LIGHT);
                // tapering snout stack, most pieces with a seam on the front
                for (int i = 0; i <= 8; i++) {
                        // Nine pieces from i=0 to i=8, stepping down by 0.25 in y and forward in
                        // z. Width shrinks from 1.25 at i=0 to about 0.10 at i=8 (1.2·0.08^1.25 +
                        // 0.05), and depth from 0.68 to about 0.31.
                        float t = i / 8F;
                        float w = 1.20F * (float) Math.pow(1F - t * .92F, 1.25) + .05F,
                                        d = .68F * (1F - t * .55F),
                                        y = -.36F - i * .25F,
                                        z = .10F + i * .055F + t * t * .25F,
                                        rx = .08F + t * .15F;
                        Matrix4f piece = makeTransform(0, y, z, rx, 0, 0);
                        HEAD.add(new HB(w, .30F, d, piece, M_LIGHT, 0xFF, r));
                        // Seam on the piece's front face with 80% chance. Its random draws happen
                        // only when the check passes, so each miss shifts later values.
                        if (r.nextFloat() < .8F) {
                                float sw = .04F + r.nextFloat() * .05F,
                                                sh = .14F + r.nextFloat() * .12F;
                                // Composed with the piece's transform and pushed to z = d/2 +
                                // 0.01, just in front of the piece's front face. It is rolled by
                                // up to ±0.3 radians.
                                Matrix4f c = new Matrix4f(piece).mul(makeTransform((r.nextFloat() - .5F) * .07F, (r.nextFloat() - .5F) * .06F, d / 2F + .01F, 0, 0, (r.nextFloat() - .5F) * .6F));
                                HEAD.add(new HB(sw, sh, .02F, c, M_SEAM, 0xFF, r));
                        }
                }
                // Builds one side for s=1 and its mirror for s=-1 by flipping x positions and Z
                // rotations.
                for (int s : new int[] { 1, -1 }) {
                        float hx = s * .62F, zB = -.2F;
                        // snout ridges
                        hline(r, hx, zB, .36F, s * .05F, -2.3F, .86F, .12F, M_LIGHT);
                        hline(r, s * .4F, zB + .1F, .44F, s * .03F, -1.85F, .8F, .08F, M_LIGHT);
                        // broken seam lines along the snout
                        for (int q = 0; q < 6; q++) {
                                // About 30% of the six seam slots are skipped, which gives broken
                                // lines.
                                if (r.nextFloat() < .3F) {
                                        continue;
                                }
                                // Each seam covers the fraction t0 to t1 of a line running from
                                // near the eye toward the snout tip. The endpoints come from lerps
                                // between the same two points, plus x jitter.
                                float t0 = q / 6F + r.nextFloat() * .04F,
                                                t1 = t0 + .08F + r.nextFloat() * .07F;
                                float ax = Mth.lerp(t0, s * .52F, s * .06F) + (r.nextFloat() - .5F) * .05F,
                                                ay = Mth.lerp(t0, -.22F, -2.1F),
                                                az = Mth.lerp(t0, .43F, .88F);
                                float bx = Mth.lerp(t1, s * .52F, s * .06F) + (r.nextFloat() - .5F) * .05F,
                                                by = Mth.lerp(t1, -.22F, -2.1F),
                                                bz = Mth.lerp(t1, .43F, .88F);
                                hline(r, ax, ay, az, bx, by, bz, .025F + r.nextFloat() * .025F, M_SEAM);
                        }
                        // eye: socket / eye / core / inner socket / pupil
                        addBox(r, .66F, .30F, .12F, s * .37F, .04F, .41F, 0, 0, s * .38F, M_SOCKET);
                        // Eye layers step forward in z (0.41, 0.47, 0.50, 0.505, 0.52), so each
                        // later layer sits in front of the one before. They all share the same
                        // tilt s·0.38 about Z.
                        addBox(r, .56F, .17F, .06F, s * .38F, .04F, .47F, 0, 0, s * .38F, M_EYE);
                        addBox(r, .30F, .07F, .04F, s * .4F, .045F, .5F, 0, 0, s * .38F, M_CORE);
                        addBox(r, .20F, .13F, .03F, s * .36F, .035F, .505F, 0, 0, s * .38F, M_SOCKET);
                        addBox(r, .12F, .09F, .04F, s * .36F, .035F, .52F, 0, 0, s * .38F, M_PUPIL);
                        // small shards around the eye
                        addBox(r, .16F, .10F, .10F, s * .63F, .13F, .48F, 0, 0, s * .6F, M_LIGHT);
                        addBox(r, .13F, .08F, .10F, s * .15F, -.04F, .49F, 0, 0, s * .20F, M_LIGHT);
                        addBox(r, .18F, .06F, .08F, s * .42F, -.05F, .50F, 0, 0, s * .50F, M_LIGHT);
                        addBox(r, .10F, .07F, .08F, s * .30F, .12F, .50F, 0, 0, s * .30F, M_LIGHT);
                        // brow
                        addBox(r, .82F, .16F, .26F, s * .37F, .25F, .42F, .10F, 0, s * .50F, M_LIGHT);
                }
                // center brow piece, rotated 45°
                addBox(r, .26F, .30F, .30F, 0, .20F, .42F, 0, 0, (float) Math.PI * .25F, M_LIGHT);
        }

        /** head-local reference points */
        public static final Vector3f BEAK_TIP = new Vector3f(0, -2.35F, .9F), NECK = new Vector3f(0, -.25F, -.60F), CROWN_TOP = new Vector3f(0, .55F, -.3F);

        /**
         * Scratch for each head box's full transform in drawHead.
         */
        private static final Matrix4f headMat = new Matrix4f();
        private static final Vector3f headCenter = new Vector3f(),
                        headA = new Vector3f(),
                        headB = new Vector3f(),
                        headL = new Vector3f();

        /** draws the head catalog under {@code headM}; eye and seam scale the glow */
        public static void drawHead(Ctx ctx, Matrix4f headM, float eye, float seam) {
                // One light sample at the head's origin (the translation of headM) serves every
                // head box.
                int light = ctx.glowPass ? 0 : ctx.light(new Vector3f(headM.m30(), headM.m31(), headM.m32()));
                float gk = ctx.glowK;
                // Only boxes of the material being drawn are emitted.
                for (HB b : HEAD) {
                        if (b.mat != ctx.mat) {
                                continue;
                        }
                        // In the glow pass, socket boxes are skipped, eye and pupil glow scale
                        // with eye, and seams use seam. For example, eye=1 gives 0.85 on the eye,
                        // 1 on the core and 1.3 on the pupil; the pupil is capped at 1.4 and box
                        // clamps the colour to 255.
                        if (ctx.glowPass) {
                                if (b.mat == M_SOCKET) {
                                        continue;
                                }
                                ctx.glowK = b.mat == M_EYE ? eye * .85F
                                                : b.mat == M_CORE ? eye
                                                : b.mat == M_PUPIL ? Math.min(1.4F, eye * 1.3F)
                                                : b.mat == M_SEAM ? seam : gk;
                        }
                        // Head box transform in rig space. Its origin gives the center, and the
                        // halved sizes, transformed as directions so translation is ignored, give
                        // the half extents box expects.
                        headMat.set(headM).mul(b.local);
                        headMat.transformPosition(headCenter.set(0, 0, 0));
                        headMat.transformDirection(headA.set(b.w * .5F, 0, 0));
                        headMat.transformDirection(headB.set(0, b.h * .5F, 0));
                        headMat.transformDirection(headL.set(0, 0, b.d * .5F));
                        // uvi is 0 because each HB owns its own 12 UV values.
                        box(ctx, headCenter, headA, headB, headL, b.uvo, 0, b.tint, light);
                }
                ctx.glowK = gk;
        }

        // ============================================================
        //  §5d  The living rig: trunk, wings, crown and roots, posed
        //  every frame from {@link BeastParams}.
        // ============================================================
        public static final class Beast {
                /**
                 * Height of the trunk centerline at its base before riseOff is added.
                 */
                static final float Y0 = -.7F;

                // --- trunk strands spiralling from the base up to the neck ---
                static final class Trunk {
                        /**
                         * Values genTrunk reads: base radius r0, start angle th0, twist across the
                         * height tw, radius factor rm, sway phase ph, and section length L for
                         * resampling.
                         */
                        float r0, th0, tw, rm, ph, L;
                        Strand st;
                }

                // --- wing spars with side sub-chains at fixed joints ---
                static final class Wing {
                        /**
                         * Side sign s (±1), spar index k (0 to 2) and section count n.
                         */
                        int s, k, n;
                        float ph;
                        Strand st;
                        Vector3f[] idle;
                        final List<Sub> subs = new ArrayList<>();
                }

                static final class Sub {
                        /**
                         * Parent spar node the sub-chain starts from; its start direction is the
                         * parent section's unit direction plus off.
                         */
                        int j;
                        Vector3f off;
                        Strand st;
                }

                // --- crown chains in head space, optionally rooted on a parent node ---
                static final class Crown {
                        int s, n, j;
                        float L, k, ph, hook;
                        boolean cheek, crest;
                        Vector3f start, d0, target;
                        Crown par;
                        /**
                         * Chain nodes in head space. Children read them, and update copies them
                         * into st.p through headM.
                         */
                        Vector3f[] loc;
                        Strand st;
                }

                // --- ground roots ---
                static final class Root {
                        /**
                         * angle places the root around the base. j varies its wiggle and staggers
                         * its growth, dn is the outward-down direction it steers toward, and sub
                         * is an optional side chain from node 3 turned by yaw.
                         */
                        float angle;
                        int j, n;
                        Vector3f dn;
                        Strand st, sub;
                        float yaw;
                }

                /**
                 * Pose descriptors; each one owns the Strand listed in body or ground.
                 */
                final List<Trunk> trunk = new ArrayList<>();
                final List<Wing> wings = new ArrayList<>();
                final List<Crown> crown = new ArrayList<>();
                final List<Root> roots = new ArrayList<>();
                /** trunk, wing and crown strands */
                public final List<Strand> body = new ArrayList<>();
                /** root strands */
                public final List<Strand> ground = new ArrayList<>();
                /**
                 * Head-to-rig transform, rebuilt by setHead; crown nodes pass through it.
                 */
                public final Matrix4f headM = new Matrix4f();
                /**
                 * NECK carried into rig space by setHead; the top end of the trunk centerline.
                 */
                final Vector3f neck = new Vector3f();
                /** vertical offset from rise: (rise - 1) * 8.5 below 1,
                 * (rise - 1) * 3 above. */
                float riseOff;

                /**
                 * All randomness comes from one source in a fixed order (trunk, thin trunk, wings
                 * with their sub-chains, crown, roots), so a seed fixes the whole rig. Adding or
                 * reordering parts changes the values every later part gets.
                 */
                public Beast(long seed) {
                        RandomSource rng = RandomSource.create(seed);
                        // Gives neck a valid position before genTrunk measures trunk lengths;
                        // riseOff is still 0.
                        setHead(0, 4.6F, .4F, .1F, 0, 0, 0);
                        // main trunk strands
                        for (int j = 0; j < 7; j++) {
                                Trunk tr = new Trunk();
                                tr.r0 = 1.00F + rng.nextFloat() * .45F;
                                tr.th0 = j / 7F * (float) (Math.PI * 2) + rng.nextFloat() * .4F;
                                tr.tw = 1.4F + rng.nextFloat() * .5F;
                                tr.rm = 1F;
                                tr.ph = rng.nextFloat() * 6F;
                                tr.L = .30F;
                                // Fills POLY at t=0 so the section count can be set to round(path
                                // length / L); a 9.0 path with L 0.30 gives 30 sections. The count
                                // is fixed from then on, and update's resample absorbs later
                                // length changes.
                                genTrunk(tr, 0);
                                tr.st = new Strand(rng, Math.round(polyLen(POLY, 49) / tr.L), tr.L, .52F, .24F, M_HEAVY);
                                trunk.add(tr);
                                body.add(tr.st);
                        }
                        // thin strands wound the other way around the trunk
                        for (int j = 0; j < 5; j++) {
                                Trunk tr = new Trunk();
                                tr.r0 = 1.15F + rng.nextFloat() * .30F;
                                tr.th0 = j / 5F * (float) (Math.PI * 2) + rng.nextFloat();
                                // Negative twist winds these the other way and more tightly: -3.2
                                // to -4.0 radians against 1.4 to 1.9 for the heavy strands.
                                tr.tw = -3.2F - rng.nextFloat() * .8F;
                                tr.rm = 1.12F;
                                tr.ph = rng.nextFloat() * 6F;
                                tr.L = .27F;
                                genTrunk(tr, 0);
                                tr.st = new Strand(rng,
                                                Math.round(polyLen(POLY, 49) / tr.L),
                                                tr.L,
                                                .16F,
                                                .08F,
                                                M_LIGHT);
                                trunk.add(tr);
                                body.add(tr.st);
                        }
                        // three wing spars per side
                        for (int s : new int[] { 1, -1 }) {
                                for (int k = 0; k < 3; k++) {
                                        Wing w = new Wing();
                                        w.s = s;
                                        w.k = k;
                                        // Spars per side have 18, 16 and 13 sections, and root
                                        // widths of 0.36, 0.32 and 0.28 tapering to 0.06.
                                        w.n = new int[] { 18, 16, 13 } [k];
                                        w.ph = rng.nextFloat() * 6F;
                                        w.idle = arr(w.n);
                                        w.st = new Strand(rng, w.n, .28F, .36F - .04F * k, .06F, M_HEAVY);
                                        body.add(w.st);
                                        // Joints 5 and 10 are skipped when within two nodes of the
                                        // tip. With 18, 16 and 13 sections, every spar keeps both
                                        // joints.
                                        for (int j : new int[] { 5, 10 }) {
                                                if (j >= w.n - 2) {
                                                        continue;
                                                }
                                                Sub b = new Sub();
                                                b.j = j;
                                                // Offset pushes the sub-chain sideways and strongly
                                                // upward, with a random z in ±0.2.
                                                b.off = new Vector3f(s * .20F, .9F, -.2F + rng.nextFloat() * .4F);
                                                b.st = new Strand(rng, 5, .22F, .15F, .04F, M_HEAVY);
                                                w.subs.add(b);
                                                body.add(b.st);
                                        }
                                        wings.add(w);
                                }
                        }
                        // per side: horn with two forks, outer horn with one fork, two cheek chains
                        for (int s : new int[] { 1, -1 }) {
                                // Arguments are: side, sections, section length, root and tip
                                // widths, head-space start, start direction, steer target, steer
                                // strength, hook, then parent, joint and offset for child chains.
                                // The horn is returned so its two forks can attach at its nodes 3
                                // and 6.
                                Crown horn = addCrown(rng, s, 10, .27F, .26F, .05F, vec(s * .46F, .48F, -.08F), vec(s * .30F, 1F, -.15F), dirVec(s, .6F, -.35F), .12F, .30F, null, 0, null);
                                addCrown(rng, s, 5, .20F, .13F, .04F, null, null, dirVec(s * .4F, 1F, 0), .15F, .15F, horn, 3, vec(s * .8F, -.2F, .1F));
                                addCrown(rng, s, 4, .20F, .11F, .04F, null, null, dirVec(-s * .2F, 1F, -.2F), .15F, .20F, horn, 6, vec(-s * .5F, .3F, -.2F));
                                Crown outer = addCrown(rng, s, 8, .26F, .20F, .05F, vec(s * .72F, .22F, -.22F), vec(s, .3F, -.25F), dirVec(s * .55F, 1F, -.30F), .13F, .25F, null, 0, null);
                                addCrown(rng, s, 5, .22F, .12F, .04F, null, null, dirVec(s * .6F, -.30F, 0), .10F, -.10F, outer, 3, vec(s * .2F, -.6F, 0));
                                // Cheek chains are marked so update keeps them fully grown and
                                // gives them only a Y sway.
                                Crown ca = addCrown(rng, s, 8, .26F, .15F, .05F, vec(s * .68F, -.1F, .12F), vec(s * .15F, -1F, .1F), dirVec(-s * .5F, -1F, .45F), .10F, 0, null, 0, null);
                                ca.cheek = true;
                                ca.st.mat = M_LIGHT;
                                Crown cb = addCrown(rng, s, 6, .24F, .12F, .04F, vec(s * .62F, .20F, -.30F), vec(s * .6F, -1F, -.2F), dirVec(s * .15F, -1F, .1F), .12F, 0, null, 0, null);
                                cb.cheek = true;
                                cb.st.mat = M_LIGHT;
                        }
                        // three crest chains along the back of the head
                        for (float x : new float[] { -.28F, 0, .28F }) {
                                Crown c = addCrown(rng, x < 0 ? -1 : 1, 5, .22F, .16F, .04F, vec(x, .50F, -.60F), vec(x * 1.5F, .6F, -1), dirVec(x, 1, -.5F), .20F, 0, null, 0, null);
                                c.crest = true;
                        }
                        // ground roots; every other one gets a side chain
                        for (int j = 0; j < 11; j++) {
                                // Eleven roots, spaced evenly around the base with up to 0.35
                                // radians of jitter, each with 8 to 10 sections.
                                Root r = new Root();
                                r.angle = j / 11F * (float) (Math.PI * 2) + rng.nextFloat() * .35F;
                                r.j = j;
                                r.n = 8 + rng.nextInt(3);
                                // Outward direction at the root's angle, tilted down by 0.6 and
                                // normalized, so roots curve into the ground.
                                r.dn = dirVec(Mth.cos(r.angle), -.6F, Mth.sin(r.angle));
                                r.st = new Strand(rng, r.n, .34F, .44F, .10F, M_HEAVY);
                                ground.add(r.st);
                                // Even indices (0, 2, … 10, six roots) get a side chain turned
                                // ±0.7 radians from their parent.
                                if (j % 2 == 0) {
                                        r.sub = new Strand(rng, 5, .28F, .18F, .06F, M_HEAVY);
                                        r.yaw = (rng.nextFloat() < .5F ? -1 : 1) * .7F;
                                        ground.add(r.sub);
                                }
                                roots.add(r);
                        }
                }

                /**
                 * All crown strands are created as M_LIGHT and added to both crown and body. For
                 * child chains (par not null), start stays null and d0 holds off, the offset later
                 * added to the parent's direction at joint j.
                 */
                private Crown addCrown(RandomSource rng, int s, int n, float L, float w0, float w1, Vector3f start, Vector3f d0, Vector3f target, float k, float hook, Crown par, int j, Vector3f off) {
                        Crown c = new Crown();
                        c.s = s;
                        c.n = n;
                        c.L = L;
                        c.start = start;
                        // Parents are listed before their children, which is why update can read
                        // par.loc already posed this frame.
                        c.d0 = par != null ? off : d0;
                        c.target = target;
                        c.k = k;
                        c.hook = hook;
                        c.par = par;
                        c.j = j;
                        c.ph = rng.nextFloat() * 6F;
                        c.loc = arr(n);
                        c.st = new Strand(rng, n, L, w0, w1, M_LIGHT);
                        crown.add(c);
                        body.add(c.st);
                        return c;
                }

                /**
                 * Plain vector, used for positions and offsets.
                 */
                private static Vector3f vec(float x, float y, float z) {
                        return new Vector3f(x, y, z);
                }

                /**
                 * Unit vector, used for start directions and steer targets.
                 */
                private static Vector3f dirVec(float x, float y, float z) {
                        return new Vector3f(x, y, z).normalize();
                }

                /**
                 * Builds headM as a translation to (hx, hy+center, hz) followed by yaw, pitch and
                 * roll, so a head-space point is rolled first, then pitched, then yawed. It also
                 * moves neck, which trunkCenter reads.
                 */
                private void setHead(float hx, float hy, float hz, float pit, float yaw, float roll, float center) {
                        headM.translation(hx, hy + center, hz).rotateY(yaw).rotateX(pit).rotateZ(roll);
                        headM.transformPosition(neck.set(NECK));
                }

                /**
                 * Point on the trunk centerline at s, from 0 at the base (0, Y0+riseOff, 0) to 1
                 * at the neck. y rises linearly while x and z scale with s², so the trunk rises
                 * nearly straight and leans toward the neck near the top. For example, at s=0.5 x
                 * is neck.x·0.25.
                 */
                private void trunkCenter(float s, Vector3f o) {
                        o.set(neck.x * s * s, Y0 + riseOff + (neck.y - Y0 - riseOff) * s, neck.z * s * s);
                }

                private final Vector3f trunkCenterTmp = new Vector3f();

                /**
                 * Shared by every beast. It holds 64 nodes, of which genTrunk fills 49.
                 */
                private static final Vector3f[] POLY = arr(63); // shared trunk polyline scratch

                /**
                 * Samples 49 points with s stepping by 1/48. The radius shrinks from r0 toward
                 * 0.26 at the top, bulges by up to 0.2·sin(πs) at mid-height with a ±6% breathing
                 * term, and is scaled by rm. The angle winds by tw·s plus a small sway. For
                 * example, r0=1.2, rm=1 and s=0.5 give about 1.2 - 0.94·0.555 + 0.2 ≈ 0.88 with no
                 * sway; at s=1 the radius is 0.26·rm.
                 */
                private void genTrunk(Trunk tr, float t) {
                        final int P = 49;
                        for (int k = 0; k < P; k++) {
                                float s = k / 48F;
                                trunkCenter(s, trunkCenterTmp);
                                float r = (tr.r0 + (.26F - tr.r0) * (float) Math.pow(s, 0.85) +
                                                .20F * Mth.sin((float) Math.PI * s) *
                                                                (1F + .06F * Mth.sin(t * 1.4F + tr.ph))) * tr.rm,
                                                th = tr.th0 + tr.tw * s + .05F * Mth.sin(t * .7F + s * 3F + tr.ph);
                                // Point offset horizontally from the centerline by radius r at
                                // angle th.
                                POLY[k].set(trunkCenterTmp.x + Mth.cos(th) * r, trunkCenterTmp.y, trunkCenterTmp.z + Mth.sin(th) * r);
                        }
                }

                private final Vector3f startPos = new Vector3f(),
                                axisA = new Vector3f(),
                                axisB = new Vector3f();
                private final Vector3f dirTmp = new Vector3f();
                private final Vector3f headDir = new Vector3f();
                private final Vector3f rootStart = new Vector3f(),
                                rootDir = new Vector3f();

                /**
                 * Writes node positions into every strand's p and sets its growth g from time t
                 * and A; it does not call branch or draw. The head comes first because the trunk
                 * and wings read neck and the crown reads headM. Spars come before their
                 * sub-chains, and parent crowns before children.
                 */
                public void update(float t, BeastParams A) {
                        // rise 0 gives an offset of -8.5, rise 1 gives 0, and rise 1.2 gives 0.6;
                        // the steeper slope below 1 sinks the body far faster than it lifts above.
                        riseOff = A.rise < 1F ?
                            (A.rise - 1F) * 8.5F :
                            (A.rise - 1F) * 3F;
                        // head position: idle sway, pulled back by back, forward by thr
                        float hx = .08F * Mth.sin(t * .5F), hy = 4.6F + .06F * Mth.sin(t * 1.3F) +
                                        .35F * A.back - .15F * A.thr, hz = .4F -
                                                        .35F * A.back + .55F * A.thr;
                        // Head yaw fades out as thr approaches 1.
                        float pitch = .1F + A.lookP - .45F * A.back + .32F * A.thr + .03F * Mth.sin(t * 1.3F + 1F),
                                yaw = A.lookY * (1F - A.thr),
                                roll = .04F * Mth.sin(t * .7F);
                        // The center argument lifts the head together with the trunk.
                        setHead(hx, hy, hz, pitch, yaw, roll, riseOff);
                        // trunk: resample each polyline onto its strand's fixed sections
                        for (Trunk tr : trunk) {
                                // Regenerates the swaying trunk path, then resamples it onto the
                                // strand's fixed section count. If the path is now shorter,
                                // resample extends the last sections along the final tangent.
                                genTrunk(tr, t);
                                // Writes the resampled nodes directly into the strand's p.
                                resample(POLY, 49, tr.st.n, tr.L, tr.st.p);
                        }
                        // wings: main spars first, so sub-chains read the posed nodes
                        for (Wing w : wings) {
                                int s = w.s, k = w.k;
                                int nn = w.n;
                                // Spar roots sit on the trunk centerline at s = 0.8, 0.7 and 0.6
                                // for k = 0, 1 and 2, pushed 0.42 to their side.
                                trunkCenter(.8F - .1F * k, startPos);
                                startPos.add(s * .42F, 0, -.04F);
                                // axisA is the raised-outward direction spars steer toward; axisB
                                // is a sideways direction used only in proportion to spread.
                                axisA.set(s * .5F, 1F, -.15F).normalize();
                                axisB.set(s, .25F, .25F).normalize();
                                float ph = w.ph;
                                // Per section, the lambda steers toward axisA by
                                // (0.075+0.02k)·(1-0.6·spread), which is 0.075 for k=0 at rest,
                                // and toward axisB by 0.12·spread. It then rolls about Z by a
                                // travelling sway, a fold of 0.55·(1-unfurl) and an extra 0.2 on
                                // the last three sections, and adds a small Y sway.
                                fk(w.st.p, nn, .28F, startPos, dirTmp.set(s * .9F, .30F - .15F * k + A.spread * .2F, -.10F + .12F * k), (seg, d) -> {
                                        steer(d, axisA, (.075F + .02F * k) * (1F - A.spread * .6F));
                                        steer(d, axisB, A.spread * .12F);
                                        rot(d,
                                                        0,
                                                        0,
                                                        1,
                                                        s *
                                                                        (.08F *
                                                                                        Mth.sin(t * 1.1F - seg * .5F + ph) *
                                                                                        (1F + A.spread) +
                                                                                        (1F - A.unfurl) * .55F + (seg >= nn - 3 ? .20F : 0)));
                                        rot(d, 0, 1, 0, .06F * Mth.sin(t * .75F - seg * .4F + ph * 1.7F));
                                });
                                // Spar growth reaches 1 at unfurl ≈ 0.714; for example, unfurl 0.5
                                // gives sm(0.7) = 0.784.
                                w.st.g = sm(A.unfurl * 1.4F);
                                for (Sub b : w.subs) {
                                        Vector3f[] pa = w.st.p;
                                        int j = b.j;
                                        // Starts from the spar's direction at the joint, plus the
                                        // sub-chain offset. It reads spar nodes already posed this
                                        // frame.
                                        dirTmp.set(pa[j + 1]).sub(pa[j]).normalize().add(b.off);
                                        // Sub-chain growth is clamp01((spar front - joint) / 3).
                                        // For example, a spar front of 8 fully grows the joint-5
                                        // chain and leaves the joint-10 chain at 0.
                                        fk(b.st.p, 5, .22F, pa[j], dirTmp, (seg, d) -> {
                                                steer(d, axisA, .15F);
                                                rot(d,
                                                                0,
                                                                0,
                                                                1,
                                                                s *
                                                                                (.15F + (1F - A.unfurl) * .6F + .06F * Mth.sin(t * 1.3F - seg * .6F + j)));
                                        });
                                        // sub-chains grow once the spar's front passes their joint
                                        b.st.g = clamp01((w.st.g * nn - j) / 3F);
                                }
                        }
                        // crown: chains posed in head space, children rooted on parent nodes
                        for (Crown c : crown) {
                                // A child starts at its parent's head-space node j and heads along
                                // that parent section plus its offset. A root chain uses its own
                                // start and d0.
                                Vector3f start, d0;
                                if (c.par != null) {
                                        Vector3f[] pa = c.par.loc;
                                        start = pa[c.j];
                                        // headDir is only copied by fk into its own scratch, so
                                        // reusing it for every chain is harmless.
                                        d0 = headDir.set(pa[c.j + 1]).sub(pa[c.j]).normalize().add(c.d0);
                                } else {
                                        start = c.start;
                                        d0 = headDir.set(c.d0);
                                }
                                // Cheek chains only sway about Y. Crest chains fold about X by
                                // -0.5·(1-unfurl). The rest roll about Z with sway, a
                                // 0.6·(1-unfurl) fold, their hook on the last two sections and a
                                // small pull of -0.05·spread.
                                fk(c.loc, c.n, c.L, start, d0, (seg, d) -> {
                                        steer(d, c.target, c.k);
                                        if (c.cheek) {
                                                rot(d, 0, 1, 0, .04F * Mth.sin(t * 1.2F - seg * .6F + c.ph));
                                        } else if (c.crest) {
                                                rot(d,
                                                                1,
                                                                0,
                                                                0,
                                                                -(1F - A.unfurl) * .5F + .04F * Mth.sin(t - seg * .5F + c.ph));
                                        } else {
                                                rot(d,
                                                                0,
                                                                0,
                                                                1,
                                                                c.s *
                                                                                (.05F * Mth.sin(t * .9F - seg * .5F + c.ph) * (1F + A.spread) + (1F - A.unfurl) * .6F + (seg >= c.n - 2 ? c.hook : 0) - A.spread * .05F));
                                        }
                                });
                                // head space -> rig space
                                for (int i = 0; i <= c.n; i++) {
                                        // loc stays in head space for children to read; st.p gets
                                        // the rig-space copy.
                                        headM.transformPosition(c.st.p[i].set(c.loc[i]));
                                }
                                // children grow once the parent's front passes their joint
                                float pg = c.par != null ? clamp01((c.par.st.g * c.par.n - c.j) / 2F) : 1F;
                                // Cheek chains are always fully grown. Others grow by
                                // sm(1.6·unfurl), complete at unfurl 0.625, times the parent
                                // factor, which rises as the parent's front passes the joint over
                                // 2 sections.
                                c.st.g = c.cheek ? 1F : sm(A.unfurl * 1.6F) * pg;
                        }
                        // roots: fan out around the base and bend down toward dn
                        for (Root r : roots) {
                                // Roots ignore riseOff; they start on a ring of radius 0.55 at
                                // height 0.05 around the rig origin.
                                float ca = Mth.cos(r.angle), sa = Mth.sin(r.angle);
                                // The start direction points outward and slightly up; fk
                                // normalizes it.
                                fk(r.st.p, r.n, .34F, rootStart.set(ca * .55F, .05F, sa * .55F), rootDir.set(ca, .35F, sa), (seg, d) -> {
                                        // Steers toward dn by 0.14 per section and by 0.34 on the
                                        // last three sections. With n=8, those are sections 5, 6
                                        // and 7.
                                        steer(d, r.dn, .14F + (seg > r.n - 4 ? .20F : 0));
                                        rot(d,
                                                        0,
                                                        1,
                                                        0,
                                                        .18F * Mth.sin(seg * 1.3F + r.j * 2.1F) + .02F * Mth.sin(t * .6F + r.j));
                                });
                                // Growth is staggered by index: root j reaches full growth once
                                // 1.3·roots - 0.025·j ≥ 1, so root 10 needs roots ≥ about 0.96.
                                r.st.g = sm(A.roots * 1.3F - r.j * .025F);
                                if (r.sub != null) {
                                        Vector3f[] pa = r.st.p;
                                        // The side chain starts at node 3, along the direction of
                                        // section 2→3 turned by its yaw.
                                        rootDir.set(pa[3]).sub(pa[2]).normalize().rotateY(r.yaw);
                                        fk(r.sub.p, 5, .28F, pa[3], rootDir, (seg, d) -> steer(d, r.dn, .18F));
                                        // The side chain grows as the root's front passes node 3,
                                        // over 3 sections.
                                        r.sub.g = clamp01((r.st.g * r.n - 3F) / 3F);
                                }
                        }
                }

                /**
                 * False once riseOff falls to -8.4 or below, that is rise ≤ about 0.0118. Roots
                 * are posed regardless.
                 */
                public boolean bodyVisible() {
                        return riseOff > -8.4F;
                }
        }

        // ============================================================
        //  §6  Animation inputs read by {@link Beast#update}.
        // ============================================================
        public static final class BeastParams {
                /**
                 * The defaults give the full pose: risen, unfurled, eyes lit, roots grown.
                 */
                public float rise = 1F, unfurl = 1F, eye = 1F, roots = 1F;
                /**
                 * spread widens the wings and crown; see how update scales steering and roll by
                 * it.
                 */
                public float spread = 0F, ember = 1F;
                /** head pulled back / thrust forward */
                public float back = 0F, thr = 0F;
                /** look yaw and pitch */
                public float lookY = 0F, lookP = 0F;
        }

        // ============================================================
        //  §7  Easing helpers.
        // ============================================================
        public static float sm(float x) {
                // Smoothstep: clamps to [0,1], then 3x² - 2x³. For example, sm(0.25) = 0.15625.
                x = Mth.clamp(x, 0F, 1F);
                return x * x * (3 - 2 * x);
        }

        public static float clamp01(float x) {
                // Clamps to [0,1].
                return Mth.clamp(x, 0F, 1F);
        }

        public static float easeOutBack(float x) {
                // Gives 0 at x=0 and 1 at x=1 but overshoots in between. For example, x=0.8 gives
                // 1 - 2.6·0.008 + 1.6·0.04 ≈ 1.043.
                x = clamp01(x);
                float c1 = 1.6F, c3 = c1 + 1F;
                return 1 + c3 * (float) Math.pow(x - 1, 3) + c1 * (float) Math.pow(x - 1, 2);
        }

        /** 0 outside [a, d], eases up over [a, b], holds 1 to c, eases down to d */
        public static float env(float t, float a, float b, float c, float d) {
                // Expects a < b and c < d. For example, with a=0, b=1, c=3 and d=4: t=0.5 gives
                // 0.5, t=2 gives 1, and t=3.5 gives 0.5.
                return t < a || t > d ?
                    0 :
                    t < b ? sm((t - a) / (b - a)) : t <= c ? 1 : 1 - sm((t - c) / (d - c));
        }
}
