/*
 * Draws the cutting table's crafting show on the client from a tick count t, and spawns wool
 * particles while the cloth is being cut. draw takes the block entity's current piece, fetches its
 * outline, then runs the tailoring sequence (stitch) or, when mode is 1, the tracing sequence
 * (copy). Each sequence slices t into tick windows with phase and smooth. It maps 16×16
 * pattern-grid coordinates onto the table with at, and walks the outline with along to place
 * chalk, cuts, needle, pen and stitches. The outline map is a static cache filled on the first
 * lookup and shared by draw and fx.
 */
package net.mcreator.u.tailor.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.u.UMod;
import net.mcreator.u.tailor.CuttingTableBlockEntity;
import net.mcreator.u.tailor.PatternCategory;
import net.mcreator.u.tailor.SuitPatterns;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * 裁缝台的演出，按 mode 分两段：
 *   mode != 1 — 裁缝：铺布→划线→剪裁→修边→缝制→折叠。
 *   mode == 1 — 描样：铺纸→描边→晕染→卷起。
 */
public final class TailorAnim {
    /**
     * Only static members, so the class is never instantiated.
     */
    private TailorAnim() {}

    /**
     * Texture for the cloth cells and the head ribbons; both draw it through entityTranslucent so
     * faded alpha shows.
     */
    private static final ResourceLocation CLOTH = ScrollArt.tex("textures/gui/tailor/cloth.png");

    /**
     * Used as the tracing line height in copy and as the particle height in fx.
     */
    private static final float TOP_Y = 16f;       // 台面顶 Y
    private static final float SCALE = 1.6f;      // 台面坐标画进世界时的缩放

    private static final float PLANE_W = 4.875f;   // 台面平面宽
    private static final float PLANE_Z = -0.4375f;

    /**
     * Opaque ARGB colours: chalk for the dashed marking line and chalk stub in stitch, ink for the
     * traced line, ink dots and soak in copy.
     */
    private static final int CHALK_COL = 0xFFF2EEE4;
    private static final int INK_COL   = 0xFF3A2414;

    /** 描边：掩码 + 环 + 包围盒。单位都是 16×16 纹理格 */
    record Outline(boolean[][] mask, List<float[][]> loops, int x0, int y0, int x1, int y1) {}

    /**
     * Stays null until the first outline call and is keyed by piece id; after that it is never
     * reset, so a failed load is not retried.
     */
    private static Map<String, Outline> outlines;

    /** 首次调用时从 outlines.json 读入全部描边并缓存；缺的图样用 10×10 方块兜底 */
    private static Outline outline(SuitPatterns.Piece p) {
        // Each '#' in a mask row marks a cell, and the box upper bounds are exclusive: '#' only at
        // columns 3 and 4 of row 2 gives x0=3, x1=5, y0=2, y1=3.
        if (outlines == null) {
            outlines = new HashMap<>();
            // A missing resource or malformed JSON lands in the catch. Entries already parsed are
            // kept, and any id left out falls back to the square below.
            try (var r = Minecraft.getInstance().getResourceManager()
                    .openAsReader(ResourceLocation.fromNamespaceAndPath("u_", "tailor/outlines.json"))) {
                var root = JsonParser.parseReader(r).getAsJsonObject();
                for (var e : root.entrySet()) {
                    var o = e.getValue().getAsJsonObject();
                    var m = new boolean[16][16];
                    int x0 = 16, y0 = 16, x1 = 0, y1 = 0;
                    var rows = o.getAsJsonArray("mask");
                    for (int y = 0; y < 16; y++) {
                        // Each mask needs at least 16 rows of at least 16 characters, otherwise
                        // the exception ends parsing of this and all later entries.
                        String row = rows.get(y).getAsString();
                        for (int x = 0; x < 16; x++) if (row.charAt(x) == '#') {
                            m[y][x] = true;
                            x0 = Math.min(x0, x); y0 = Math.min(y0, y);
                            x1 = Math.max(x1, x + 1); y1 = Math.max(y1, y + 1);
                        }
                    }
                    var loops = new ArrayList<float[][]>();
                    // Each loop is a list of [x,y] grid points; length and along close it by
                    // joining the last point back to the first.
                    for (var l : o.getAsJsonArray("loops")) {
                        var pts = l.getAsJsonArray();
                        float[][] a = new float[pts.size()][2];
                        for (int i = 0; i < pts.size(); i++) {
                            var pt = pts.get(i).getAsJsonArray();
                            a[i][0] = pt.get(0).getAsFloat();
                            a[i][1] = pt.get(1).getAsFloat();
                        }
                        loops.add(a);
                    }
                    outlines.put(e.getKey(), new Outline(m, loops, x0, y0, x1, y1));
                }
            } catch (Exception ex) {
                UMod.LOGGER.warn("tailor outlines not loaded: {}", ex.toString());
            }
        }
        var o = outlines.get(p.id());
        // Fallback: a 10×10 block from cell 3 to 12 with its square loop, stored so later lookups
        // reuse it.
        if (o == null) {
            var m = new boolean[16][16];
            for (int y = 3; y < 13; y++) for (int x = 3; x < 13; x++) m[y][x] = true;
            o = new Outline(m, List.<float[][]>of(new float[][]{{3,3},{13,3},{13,13},{3,13}}), 3, 3, 13, 13);
            outlines.put(p.id(), o);
        }
        return o;
    }

    /** 纹理格 (gx,gy) → 台面上的世界坐标 {x,z} */
    static float[] at(float gx, float gy) {
        // Grid to world: gx=0 gives x=2.925 and gx=16 gives x=-2.925, so grid x runs toward
        // negative world x. gy=0 gives z=22.125 and gy=16 gives z=16.275. One cell is
        // 6/128*4.875*1.6 = 0.365625 world units.
        float u = (16f + 6f * gx) / 128f;
        float v = (16f + 6f * gy) / 128f;
        float sx = -2.4375f + u * 4.875f;
        float sz = -2.875f + v * 4.875f;
        return new float[]{0f - 1.6f * sx, 18.5f - 1.6f * sz};
    }

    /**
     * Sums Manhattan segment lengths over all loops, closing segment included; the fallback square
     * gives 40. The floor of 1 keeps along and trace from dividing by zero or taking zero steps.
     */
    private static float length(Outline o) {
        float len = 0;
        for (float[][] l : o.loops()) for (int i = 0; i < l.length; i++) {
            float[] a = l[i], b = l[(i + 1) % l.length];
            len += Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
        }
        return Math.max(1, len);
    }

    /**
     * 描边上走 u∈0..1。返回 {x,y,方向x,方向y}，都是纹理格里的
     */
    private static float[] along(Outline o, float u) {
        // Turns u into a distance and walks segments loop after loop. For the fallback square,
        // u=0.3 gives d=12; the first side (10) leaves d=2, and the second side gives point (13,5)
        // with direction (0,1).
        float d = Mth.clamp(u, 0, 1) * length(o);
        for (float[][] l : o.loops()) for (int i = 0; i < l.length; i++) {
            float[] a = l[i], b = l[(i + 1) % l.length];
            float seg = Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
            if (d <= seg) {
                // A zero-length segment can only be reached with d at 0 here, so it returns its
                // start point instead of dividing by zero.
                float f = seg <= 0 ? 0 : d / seg;
                return new float[]{Mth.lerp(f, a[0], b[0]), Mth.lerp(f, a[1], b[1]),
                        Math.signum(b[0] - a[0]), Math.signum(b[1] - a[1])};
            }
            d -= seg;
        }
        // Reached only when rounding leaves d beyond the total; returns the last loop's first
        // point heading +x.
        float[][] l = o.loops().get(o.loops().size() - 1);
        return new float[]{l[0][0], l[0][1], 1, 0};
    }

    /** t 在 [a,b] 里从 0 走到 1，之外钳住 */
    private static float phase(float t, int a, int b) { return Mth.clamp((t - a) / (b - a), 0, 1); }

    /**
     * Maps 0→0, 0.5→0.5 and 1→1 with zero slope at both ends; stitch and copy apply it to the lay,
     * trim and fold/roll progress.
     */
    private static float smooth(float x) { return x * x * (3 - 2 * x); }  // smoothstep，缓入缓出

    /**
     * Forces full alpha onto the dye's RGB.
     */
    private static int rgb(DyeColor c) { return 0xFF000000 | (c.getTextureDiffuseColor() & 0xFFFFFF); }

    /** 暗化/亮化；f<1 压暗、>1 提亮（钳上限）——只算颜色不碰透明度 */
    private static int shade(int argb, float f) {
        // Each channel scales and caps at 255 while alpha is kept: 0xFF804020 at 0.5 gives
        // 0xFF402010.
        int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * f));
        int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * f));
        int b = Math.min(255, Math.round((argb & 0xFF) * f));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** 把色的透明度换成 a（0 全透 1 不透） */
    private static int alpha(int argb, float a) {
        // Alpha is rounded from a*255, so a=0.5 gives 0x80.
        return (Math.round(Mth.clamp(a, 0, 1) * 255) << 24) | (argb & 0xFFFFFF);
    }

    /** 按感知亮度判暗 */
    private static boolean dark(int argb) {
        // Weights 0.3/0.59/0.11 against a threshold of 110: pure red scores 76.5 and counts as
        // dark.
        return (argb >> 16 & 0xFF) * 0.3f + (argb >> 8 & 0xFF) * 0.59f + (argb & 0xFF) * 0.11f < 110;
    }

    /** 配件的金属色：按图样所需材料里第一个金/铁/铜定，否则用默认色 */
    private static int metal(SuitPatterns.Piece p) {
        // The order of the piece's needs decides: the first gold, iron or copper item wins.
        for (var n : p.needs()) {
            var it = n.item().asItem();
            if (it == Items.GOLD_INGOT || it == Items.GOLD_NUGGET) return 0xFFE8C04A;
            if (it == Items.IRON_INGOT) return 0xFFD6DAE0;
            if (it == Items.COPPER_INGOT) return 0xFFD07A48;
        }
        return 0xFFC9A55A;
    }

    // ===== 线与点（两段共用） =====

    private static VertexConsumer lines(MultiBufferSource b) {
        // Solid shapes use the WHITE texture, so their colour comes from the vertex colour passed
        // in; cutout with no back-face culling.
        return b.getBuffer(RenderType.entityCutoutNoCull(ScrollArt.WHITE));
    }

    /** 以 p 为中心、半边长 r 的小方点，平放在高度 y */
    private static void dot(VertexConsumer vc, PoseStack pose, float[] p, float r, float y, int col, int light) {
        // Uses the full 0..1 UV range of whatever texture the consumer is bound to.
        ScrollArt.flat(vc, pose.last(), p[0] - r, p[1] - r, p[0] + r, p[1] + r, y, 0, 0, 1, 1, col, light);
    }

    /** 格 (gx,gy) 铺到世界。(ox,oz) 是位移；(sz,sx) 是绕格中心的缩放 */
    private static void cell(VertexConsumer vc, PoseStack pose, int gx, int gy, float y,
                             float ox, float oz, int col, int light, float sz, float sx) {
        // Corners come from at, which flips x, so abs keeps half-extents positive. The UVs pick
        // this cell's 1/16 slice of the texture. Note the scale arguments arrive as (sz, sx).
        float[] a = at(gx, gy), b = at(gx + 1, gy + 1);
        float cx = (a[0] + b[0]) / 2 + ox, cz = (a[1] + b[1]) / 2 + oz;
        float hx = Math.abs(b[0] - a[0]) / 2 * sx, hz = Math.abs(b[1] - a[1]) / 2 * sz;
        ScrollArt.flat(vc, pose.last(), cx - hx, cz - hz, cx + hx, cz + hz, y,
                gx / 16f, gy / 16f, (gx + 1) / 16f, (gy + 1) / 16f, col, light);
    }

    /** 画描边 u0..u1。dashOff=0 实线，否则虚线 */
    private static void trace(VertexConsumer vc, PoseStack pose, Outline o,
                              float u0, float u1, float r, float y, int col, int light,
                              int dashOn, int dashOff) {
        // Samples the whole outline at a fixed count and keeps only samples inside [u0,u1]. The
        // dash pattern goes by sample index, so dashes stay in place as u1 grows; with 2 on and 1
        // off, indices 0 and 1 draw and 2 is skipped.
        int steps = Math.round(length(o) * 6); // 每格 6 个点
        for (int i = 0; i <= steps; i++) {
            float u = (float) i / steps;
            if (u < u0 || u > u1) continue;
            if (dashOff > 0 && i % (dashOn + dashOff) >= dashOn) continue;
            float[] g = along(o, u);
            dot(vc, pose, at(g[0], g[1]), r, y, col, light);
        }
    }

    public static void draw(CuttingTableBlockEntity be, PoseStack pose, MultiBufferSource buffers,
                            int light, float t, ItemRenderer ir) {
        // Nothing is drawn while the table has no piece.
        var p = be.piece();
        if (p == null) return;
        var o = outline(p);
        if (be.mode == 1) copy(be, p, o, pose, buffers, light, t, ir);
        else stitch(be, p, o, pose, buffers, light, t, ir);
    }

    /** 收尾阶段进度：185→210 tick 从 0 走到 1 */
    public static float foldOut(float t) { return phase(t, 185, 210); }

    // ===== 裁缝：铺布→划线→剪裁→修边→缝制→折叠 =====

    private static void stitch(CuttingTableBlockEntity be, SuitPatterns.Piece p, Outline o, PoseStack pose,
                               MultiBufferSource buffers, int light, float t, ItemRenderer ir) {
        int col = rgb(p.color());
        boolean dk = dark(col);
        // 暗色布上用亮色剪痕和缝线
        int cutCol = dk ? 0xFF8A8A8A : shade(col, 0.45f);
        int threadCol = dk ? 0xFFE9E2D2 : 0xFF3A2A1E;

        // Timeline in ticks: lay 0–30, chalk 30–75, cut 75–120, scraps 120–135, sew 135–185, fold
        // 185–210. fx uses the same 75–120 window, so its particles stay on the shears.
        float lay = smooth(phase(t, 0, 30));          // 铺布
        float chalk = phase(t, 30, 75);               // 划线
        float cut = phase(t, 75, 120);                // 剪裁
        float trim = smooth(phase(t, 120, 135));      // 边角料飞散
        float fin = phase(t, 135, 185);               // 缝制
        float fold = smooth(foldOut(t));
        // From tick 120 the chalk line and shears disappear and the cut line is drawn whole.
        boolean cutDone = t >= 120;

        var cv = buffers.getBuffer(RenderType.entityTranslucent(CLOTH));
        float mx = (o.x0() + o.x1()) / 2f, my = (o.y0() + o.y1()) / 2f; // 包围盒中心

        // 披风缝完后飘一下
        float wave = 0;
        if (p.category() == PatternCategory.CAPE && fin > 0.55f && fold < 0.3f) {
            // Over fin 0.55..1 the sine rises and falls once (fin=0.775 peaks at 1), and it fades
            // out as fold goes from 0 to 0.3.
            wave = Mth.sin((fin - 0.55f) / 0.45f * (float) Math.PI) * (1 - fold / 0.3f);
        }
        // 折叠：先沿 z 收一半，再沿 x 收一半
        float sz = 1 - 0.5f * Mth.clamp(fold * 2, 0, 1);
        float sx = 1 - 0.5f * Mth.clamp(fold * 2 - 1, 0, 1);
        float liftAll = fold * 1.2f;
        // Runs one cell beyond the box on every side so the border scraps are drawn; the check
        // below keeps indices inside the 16×16 mask.
        for (int gy = o.y0() - 1; gy <= o.y1(); gy++)
            for (int gx = o.x0() - 1; gx <= o.x1(); gx++) {
                if (gx < 0 || gy < 0 || gx > 15 || gy > 15) continue;
                boolean in = o.mask()[gy][gx];
                // 布从左往右一列列铺开
                float colAt = (float) (gx - (o.x0() - 1)) / (o.x1() - o.x0() + 2);
                if (colAt > lay * 1.05f) continue; // 还没铺到
                // A column at the laying front sits at y=16.72 and settles to 16.12 once it is 1/8
                // behind the front.
                float edge = Mth.clamp((lay * 1.05f - colAt) * 8, 0, 1);
                float y = 16.12f + (1 - edge) * 0.6f; // 刚铺到的一列还悬着
                float ox = 0, oz = 0, a = 0.96f;
                if (!in) {
                    if (trim >= 1) continue; // 割掉的，已经是屑了
                    float[] c = at(gx + .5f, gy + .5f), m = at(mx, my);
                    // Scraps fly straight out from the box centre, 3 units at trim=1, fading as
                    // they go; the 0.01 floor guards a cell sitting on the centre.
                    float dx = c[0] - m[0], dz = c[1] - m[1], dl = Math.max(0.01f, (float) Math.sqrt(dx * dx + dz * dz));
                    ox = dx / dl * trim * 3; oz = dz / dl * trim * 3; a *= 1 - trim;
                } else {
                    if (fold >= 1) continue; // 折完不画
                    if (wave > 0) {
                        // A sine travels along columns and scales with the row's share of the box
                        // height: 0 on the top row, full on the bottom row.
                        y += 0.45f * wave * (0.5f + 0.5f * Mth.sin(gx * 0.9f - t * 0.45f))
                                * ((float) (gy - o.y0()) / Math.max(1, o.y1() - o.y0()));
                    }
                    y += liftAll;
                    // Pieces stay opaque until fold 0.7, then fade out by 1.
                    a *= 1 - Mth.clamp((fold - 0.7f) / 0.3f, 0, 1);
                    // 折叠时格子向中心收拢
                    float[] c = at(gx + .5f, gy + .5f), m = at(mx, my);
                    // Pulls each cell toward the centre by (1 - scale) on each axis, so the piece
                    // shrinks as a whole and not cell by cell.
                    ox = (m[0] - c[0]) * (1 - sx); oz = (m[1] - c[1]) * (1 - sz);
                }
                // Checkerboard: every other cell is 4% darker.
                int shadeCol = shade(col, ((gx + gy) & 1) == 0 ? 1f : 0.96f);
                // Only cells inside the mask are shrunk by the fold; scraps keep full size.
                cell(cv, pose, gx, gy, y, ox, oz, alpha(shadeCol, a), light, in ? sz : 1, in ? sx : 1);
            }
        // Once folding starts, no lines or tools are drawn.
        if (fold > 0.05f) return;

        VertexConsumer lv = lines(buffers);
        float yLine = 16.2f;
        // Dashed chalk line (2 on, 1 off) that grows with chalk.
        if (t >= 30 && !cutDone) { // 粉笔线
            trace(lv, pose, o, 0, chalk, 0.07f, yLine, CHALK_COL, light, 2, 1);
        }
        if (t >= 30 && t < 75) { // 粉笔
            float[] g = along(o, chalk), tip = at(g[0], g[1]);
            // Chalk stub centred on the chalk line's leading point.
            ScrollArt.box(lv, pose.last(), tip[0] - .3f, yLine, tip[1] - .18f,
                    tip[0] + .3f, yLine + .45f, tip[1] + .18f, CHALK_COL, light);
        }
        if (t >= 75) { // 剪痕
            // Solid cut line, a little above the chalk line.
            trace(lv, pose, o, 0, cutDone ? 1 : cut, 0.08f, yLine + .01f, cutCol, light, 1, 0);
        }
        if (t >= 75 && !cutDone) { // 剪刀悬在剪口
            float[] g = along(o, cut), tip = at(g[0], g[1]);
            // A point one cell ahead along the walking direction gives the blade heading in world
            // x/z; snip swings it by ±12 degrees.
            float[] d = at(g[0] + g[2], g[1] + g[3]);
            float ang = (float) Math.toDegrees(Math.atan2(d[1] - tip[1], d[0] - tip[0]));
            float snip = Mth.sin(t * 1.7f) * 12; // 开合
            CuttingTableRenderer.flatItem(ir, pose, buffers, light, new ItemStack(Items.SHEARS),
                    tip[0], yLine + .35f, tip[1], 0.30f, -ang + 45 + snip);
        }
        // Sewing starts at tick 135.
        if (t < 135) return;

        // ===== 缝制：按品类 =====
        lv = lines(buffers);
        switch (p.category()) {
            case CAPE -> { // 缝边，然后落下扣环
                // The hem is sewn over fin 0..0.55 with the needle shown until done. Over fin
                // 0.7..0.95 the clasp falls from 3 units up onto the top edge.
                float hem = Mth.clamp(fin / 0.55f, 0, 1);
                trace(lv, pose, o, 0, hem, 0.06f, yLine + .02f, threadCol, light, 2, 2);
                if (hem < 1) needle(lv, pose, o, hem, yLine, t, light);
                if (fin > 0.7f) {
                    float drop = smooth(Mth.clamp((fin - 0.7f) / 0.25f, 0, 1));
                    // The clasp sits at the box's centre column, 0.8 cells below its top row.
                    float[] c = at(mx, o.y0() + 0.8f);
                    float y = yLine + 0.1f + (1 - drop) * 3;
                    ScrollArt.box(lv, pose.last(), c[0] - .7f, y, c[1] - .45f, c[0] + .7f, y + .3f, c[1] + .45f, metal(p), light);
                }
            }
            case HAND -> { // 每个角往里一点钉一颗铆钉，再缝边
                List<float[]> studs = new ArrayList<>();
                for (float[][] l : o.loops())
                    for (float[] v : l)
                        studs.add(at(v[0] + (v[0] > mx ? -0.6f : 0.6f), v[1] + (v[1] > my ? -0.6f : 0.6f)));
                // Studs are set one by one over fin 0..0.75. With 4 studs, fin=0.375 gives setP=2:
                // studs 0 and 1 are whole, and stud 2 has s=0, which breaks the loop.
                float setP = Mth.clamp(fin / 0.75f, 0, 1) * studs.size();
                for (int i = 0; i < studs.size(); i++) {
                    float s = Mth.clamp(setP - i, 0, 1);
                    if (s <= 0) break;
                    // The stud swells to 1.25 at s=0.6 and settles back to 1.0 at s=1; s=0.3 gives
                    // 0.625.
                    float pop = s < 0.6f ? s / 0.6f * 1.25f : 1.25f - (s - 0.6f) / 0.4f * 0.25f; // 先胀大再回落
                    float r = 0.2f * pop;
                    float[] c = studs.get(i);
                    ScrollArt.box(lv, pose.last(), c[0] - r, yLine, c[1] - r, c[0] + r, yLine + .18f, c[1] + r,
                            metal(p), light);
                }
                if (fin > 0.75f) {
                    trace(lv, pose, o, 0, (fin - 0.75f) / 0.25f, 0.06f, yLine + .02f, threadCol, light, 2, 2);
                }
            }
            case WAIST -> { // 带扣滑入，再打孔、缝边
                // The buckle slides in from 5 cells before x0 to 0.6 cells inside the box over fin
                // 0..0.3.
                float slide = smooth(Mth.clamp(fin / 0.3f, 0, 1));
                float[] end = at(o.x0() + 0.6f, my);
                float[] from = at(o.x0() - 5f, my);
                float bx = Mth.lerp(slide, from[0], end[0]), bz = Mth.lerp(slide, from[1], end[1]);
                int m = metal(p);
                // Half the box depth in world units plus 0.25. The four boxes are two bars across
                // the belt and two along its edges, which together make a frame.
                float h = Math.abs(at(0, o.y1())[1] - at(0, o.y0())[1]) / 2 + 0.25f;
                ScrollArt.box(lv, pose.last(), bx - .5f, yLine, bz - h, bx - .3f, yLine + .3f, bz + h, m, light);
                ScrollArt.box(lv, pose.last(), bx + .3f, yLine, bz - h, bx + .5f, yLine + .3f, bz + h, m, light);
                ScrollArt.box(lv, pose.last(), bx - .5f, yLine, bz - h, bx + .5f, yLine + .3f, bz - h + .2f, m, light);
                ScrollArt.box(lv, pose.last(), bx - .5f, yLine, bz + h - .2f, bx + .5f, yLine + .3f, bz + h, m, light);
                // Five holes appear over fin 0.35..0.8, each once its share passes i+0.2. They are
                // spaced at 1/6..5/6 of the way from the centre to one cell inside x1.
                float holes = Mth.clamp((fin - 0.35f) / 0.45f, 0, 1) * 5;
                for (int i = 0; i < 5 && holes >= i + 0.2f; i++) {
                    float gx = Mth.lerp((i + 1) / 6f, mx, o.x1() - 1f);
                    dot(lv, pose, at(gx, my), 0.13f, yLine + .02f, 0xFF1C140C, light);
                }
                if (fin > 0.8f) trace(lv, pose, o, 0, (fin - 0.8f) / 0.2f, 0.05f, yLine + .02f, threadCol, light, 2, 2);
            }
            case HEAD -> { // 缝边，再长出两条飘带
                // Sewing runs over fin 0..0.55 and the ribbons grow over 0.55..0.95. The two
                // ribbons start just above and below the centre row and reach 4 cells past x1,
                // spreading 1.6 cells apart and wiggling in time.
                float sew = Mth.clamp(fin / 0.55f, 0, 1);
                trace(lv, pose, o, 0, sew, 0.06f, yLine + .02f, threadCol, light, 2, 2);
                if (sew < 1) needle(lv, pose, o, sew, yLine, t, light);
                float grow = smooth(Mth.clamp((fin - 0.55f) / 0.4f, 0, 1));
                VertexConsumer tv = buffers.getBuffer(RenderType.entityTranslucent(CLOTH));
                for (int k = 0; k < 2; k++)
                    for (int i = 0; i < 8; i++) {
                        float f = i / 8f;
                        // At grow=0.5, segments with f=0..0.5 are drawn, five per ribbon.
                        if (f > grow) break;
                        float gx = o.x1() + f * 4f;
                        float gy = my + (k == 0 ? -0.6f : 0.6f) + (k == 0 ? -1 : 1) * f * 1.6f
                                + Mth.sin(t * 0.3f + f * 4) * 0.25f * f;
                        float[] c = at(gx, gy);
                        // Samples only the 0..0.1 UV corner of the cloth texture, tinted with the
                        // dye colour.
                        ScrollArt.flat(tv, pose.last(), c[0] - .22f, c[1] - .16f, c[0] + .22f, c[1] + .16f,
                                16.13f, 0, 0, 0.10f, 0.10f, alpha(col, 0.96f), light);
                    }
            }
            default -> {
                // Other categories sew the full outline over the whole sewing window.
                trace(lv, pose, o, 0, fin, 0.06f, yLine + .02f, threadCol, light, 2, 2);
                if (fin < 1) needle(lv, pose, o, fin, yLine, t, light);
            }
        }
    }

    /** 缝针：针尖在描边 u 处，针身沿描边往回，上下起伏 */
    private static void needle(VertexConsumer vc, PoseStack pose, Outline o, float u, float y, float t, int light) {
        // The tip sits at u and the tail 1.5 cells back along the walking direction. Seven small
        // boxes form the shaft, which bobs between 0.12 and 0.42 above the line.
        float[] g = along(o, u), tip = at(g[0], g[1]);
        float[] back = at(g[0] - g[2] * 1.5f, g[1] - g[3] * 1.5f);
        float bob = 0.12f + .3f * Math.abs(Mth.sin(t * 1.5f));
        for (int k = 0; k <= 6; k++) {
            float f = k / 6f;
            float x = Mth.lerp(f, tip[0], back[0]), z = Mth.lerp(f, tip[1], back[1]);
            ScrollArt.box(vc, pose.last(), x - .08f, y + bob, z - .08f,
                    x + .08f, y + bob + .14f, z + .08f, 0xFFC9CCD4, light);
        }
    }

    // ===== 描样：铺纸→描边→晕染→卷起 =====

    private static void copy(CuttingTableBlockEntity be, SuitPatterns.Piece p, Outline o, PoseStack pose,
                             MultiBufferSource buffers, int light, float t, ItemRenderer ir) {
        // Timeline in ticks: paper in 0–30, pen 30–120, ink soak 120–185, roll-up 185–210, the
        // last shared with stitch through foldOut.
        float lay = smooth(phase(t, 0, 30)), pen = phase(t, 30, 120), soak = phase(t, 120, 185),
              roll = smooth(foldOut(t));
        float cx = 0f, cz = 18.5f;              // 纸的中心
        float hw = 7.36f, hd = 4.5f;            // 纸的半宽、半深
        // The paper starts 10 units back in z and reaches place when lay is 1; the half-width
        // shrinks to 0 as roll reaches 1.
        float slide = (1 - lay) * 10;           // 纸从后方滑入
        float w = hw * (1 - roll);              // 卷起时向中间收
        VertexConsumer sv = buffers.getBuffer(RenderType.entityTranslucent(ScrollArt.SHEET));
        float y = 16.14f;
        float z0 = cz - hd - slide, z1 = cz + hd - slide;
        // UVs are inset to 0.04..0.96 of the sheet texture; the paper lifts 0.4 units over the
        // roll.
        ScrollArt.flat(sv, pose.last(), cx - w, z0, cx + w, z1,
                y + roll * 0.4f, .04f, .04f, .96f, .96f, alpha(0xFFFFFFFF, 0.97f), light);
        // The rollers follow the paper's moving side edges. Returning here hides the line, pen and
        // soak for the whole roll-up.
        if (roll > 0) { // 两端的卷轴
            float cy = y + roll * 0.4f;
            VertexConsumer rv = buffers.getBuffer(RenderType.entityCutoutNoCull(ScrollArt.ROLL));
            for (int s = -1; s <= 1; s += 2) {
                float x = cx + s * w;
                ScrollArt.box(rv, pose.last(), x - .6f, cy, z0 - .4f, x + .6f, cy + 1.2f, z1 + .4f, 0xFFFFFFFF, light);
            }
            // Above roll 0.85, a band in the dye colour spans both rollers.
            if (roll > 0.85f) { // 卷好后系上布色的带子
                VertexConsumer lv = lines(buffers);
                ScrollArt.box(lv, pose.last(), cx - w - .7f, cy - 0.04f, cz - .4f,
                        cx + w + .7f, cy + 1.28f, cz + .4f, rgb(p.color()), light);
            }
            return;
        }
        // Before tick 30 only the paper is drawn.
        if (t < 30) return;

        VertexConsumer lv = lines(buffers);
        float yLine = TOP_Y + 0.2f;
        trace(lv, pose, o, 0, pen, 0.06f, yLine, INK_COL, light, 1, 0);
        // The pen shows until the trace closes: a 1.6-tall dark shaft with a dye-coloured cap from
        // 0.9 to 1.7.
        if (pen < 1) { // 笔杆和笔帽
            float[] g = along(o, pen), tip = at(g[0], g[1]);
            ScrollArt.box(lv, pose.last(), tip[0] - .09f, yLine, tip[1] - .09f,
                    tip[0] + .09f, yLine + 1.6f, tip[1] + .09f, 0xFF22160C, light);
            ScrollArt.box(lv, pose.last(), tip[0] - .14f, yLine + .9f, tip[1] - .14f,
                    tip[0] + .14f, yLine + 1.7f, tip[1] + .14f, rgb(p.color()), light);
        }
        // 墨从中心向外隔格晕开
        if (soak > 0) {
            // Distances are in grid cells over 9, so a cell is reached once soak*1.3 ≥ d. A cell
            // 4.5 cells from the centre (d=0.5) appears at soak ≈ 0.385.
            float mx = (o.x0() + o.x1()) / 2f, my = (o.y0() + o.y1()) / 2f, maxD = 9f;
            // Only masked cells inside the box, on one checkerboard colour, get a dot.
            for (int gy = o.y0(); gy < o.y1(); gy++)
                for (int gx = o.x0(); gx < o.x1(); gx++)
                    if (o.mask()[gy][gx] && (gx + gy) % 2 == 0) {
                        float d = (float) Math.sqrt((gx + .5f - mx) * (gx + .5f - mx) + (gy + .5f - my) * (gy + .5f - my)) / maxD;
                        if (soak * 1.3f < d) continue; // 还没晕到
                        dot(lv, pose, at(gx + .5f, gy + .5f), 0.05f, yLine, INK_COL, light);
                    }
        }
    }

    /** 剪裁时在剪口冒羊毛碎屑 */
    public static void fx(CuttingTableBlockEntity be) {
        // Returns without a level or piece, and in tracing mode, since only the cut phase has
        // particles.
        var level = be.getLevel(); var p = be.piece();
        if (level == null || p == null || be.mode == 1) return;
        int t = be.craftTicks;
        // Uses the integer craftTicks in the same 75–120 cut window as stitch, with a one-in-three
        // chance per call.
        if (t >= 75 && t < 120 && level.random.nextInt(3) == 0) {
            var o = outline(p); float[] g = along(o, phase(t, 75, 120));
            float[] tip = at(g[0], g[1]);
            // The table-space tip point is converted through the block entity; the particle rises
            // at 0.03 and drifts at most 0.015 sideways on x and z.
            Vec3 w = be.toWorld(tip[0], TOP_Y + .4f, tip[1]);
            level.addParticle(new ItemParticleOption(
                            ParticleTypes.ITEM, new ItemStack(SuitPatterns.wool(p.color()))),
                    w.x, w.y, w.z, (level.random.nextDouble() - 0.5) * .03, .03, (level.random.nextDouble() - 0.5) * .03);
        }
    }

    /** 绕 Y 轴旋转 deg 度 */
    static void yaw(PoseStack pose, float deg) {
        // Multiplies the top pose by a rotation about +Y.
        pose.mulPose(Axis.YP.rotationDegrees(deg));
    }
}
