package net.mcreator.u.tailor.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.mcreator.u.tailor.PatternCategory;
import net.mcreator.u.tailor.SuitPatterns;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The pattern scroll, drawn both in GUI space and in the world: a centre sheet
 * that unrolls left and right between two rollers, revealing the piece's
 * pattern on an 8×8 grid of cells that ink in from the centre outward. While
 * nearly closed, the scroll is wrapped in its category's ribbon.
 */
public final class ScrollArt {
    private ScrollArt() {
    }

    public static final ResourceLocation SHEET = tex("textures/gui/tailor/sheet.png");

    static ResourceLocation tex(String path) {
        return ResourceLocation.fromNamespaceAndPath("u_", path);
    }
    /** The pattern texture, derived from the piece id. */
    public static ResourceLocation pattern(SuitPatterns.Piece piece) {
        return tex("textures/gui/tailor/pattern/" + piece.id() + ".png");
    }
    public static final ResourceLocation ROLL = tex("textures/gui/tailor/roll.png");
    public static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    public static final int SW = 256, SH = 160;
    public static final int RW = 24, RH = 176;
    /** The pattern's fraction of the sheet height. */
    public static final float PAT = 0.78f;
    /** The ink colour for the piece name. */
    public static final int INK = 0xFF4A2E1A;
    /** Cells per side of the reveal grid. */
    private static final int CELLS = 8;
    /** Fully unrolled sheet width and depth in 1/16 units. */
    public static final float WW = 10.0f, WD = 6.25f;

    /**
     * Per-cell ink alpha for a cell at normalised distance d from the centre
     * (0 at the centre, 1 at the corners) and reveal progress front: the
     * cells ink in from the centre outward, all of them fully at 1.
     */
    public static float ink(float d, float front) {
        // The front runs past the farthest cell so the corners land too.
        return front >= 1.0f ? 1.0f : Mth.clamp((front * 1.4f - d) * 3.0f, 0.0f, 1.0f);
    }

    /**
     * Clamps first, so out-of-range input gives exactly 0 or 1. For example, t = 0.5 gives 1 -
     * 0.125 = 0.875.
     */
    public static float ease(float t) {
        t = Mth.clamp(t, 0, 1);
        return 1 - (1 - t) * (1 - t) * (1 - t); // ease-out cubic — fast opening, long settle
    }

    /** Draw the scroll in GUI space (x..x+w × y..y+h), centred, opened by
     *  {@code open}; with {@code name} the piece name is inked under the
     *  fully revealed pattern. */
    public static void gui(GuiGraphics g, float x, float y, float w, float h, float open,
                           SuitPatterns.Piece piece, float t, PatternCategory
                                   ribbonCategory, boolean name) {
        float cx = x + w / 2f;
        // The opening is proportional to open. At open = 0 it has no width, and the sheet and
        // pattern are skipped below.
        float sw = Math.max(0, w * open);              // opening width
        float rw = h * RW / (float) SH, rh = h * RH / (float) SH; // rollers: same scale
        RenderSystem.enableBlend();
        var pose = g.pose();
        if (sw > 0.5f) {
            // The sheet = the opening, cut from the texture's centre outward.
            pose.pushPose();
            pose.translate(cx - sw / 2f, y, 0);
            // Maps the uw cut texels onto sw pixels, which makes the horizontal scale w / SW. The
            // sw > 0.5 guard keeps open above zero here, so this never divides by zero.
            pose.scale(sw / (SW * open), h / (float) SH, 1);
            // At least one texel, so the blit never asks for an empty width. For example, open =
            // 0.5 gives uw = 128.
            int uw = Math.max(1, Math.round(SW * open));
            // The cut starts at (SW - uw) / 2, so it stays centred in the texture. With uw = 128
            // it spans u 64..192.
            g.blit(SHEET, 0, 0, Math.round((SW - uw) / 2f), 0, uw, SH, SW, SH);
            pose.popPose();
            // The pattern, centred on the sheet and inked cell by cell.
            if (piece != null && t > 0) {
                // A square pattern pw on a side, 78% of the height. When the name is drawn, the
                // pattern is lifted by 5% of h to leave room beneath it.
                float pw = h * PAT, px = cx - pw / 2f, py = y + (h - pw) / 2f
                        - (name && t >= 1 ? h * 0.05f : 0);
                // Clip the ink to the unrolled part of the sheet.
                g.enableScissor((int) Math.floor(cx - sw / 2f), (int) Math.floor(y),
                        (int) Math.ceil(cx + sw / 2f), (int) Math.ceil(y + h));
                pose.pushPose();
                pose.translate(px, py, 0.5f);
                pose.scale(pw / 128f, pw / 128f, 1);  // the texture is 128px (16px cells)
                ResourceLocation pat = pattern(piece);
                // half = 3.5 and maxD = 3.5·√2 ≈ 4.95. Corner cells get d = 1, and the four centre
                // cells get d ≈ 0.71 / 4.95 ≈ 0.14.
                float half = (CELLS - 1) / 2f, maxD = (float) Math.sqrt(2.0) * half;
                for (int gy = 0; gy < CELLS; gy++)
                    for (int gx = 0; gx < CELLS; gx++) {
                        float d = (float) Math.sqrt((gx - half) * (gx - half) + (gy - half) * (gy - half)) / maxD;
                        // The ink fades in between 60% and 100% open. For example, open = 0.8
                        // halves every cell's alpha.
                        float a = ink(d, t) * Mth.clamp((open - 0.6f) / 0.4f, 0f, 1f);
                        // Cells that are all but invisible are not drawn at all.
                        if (a <= 0.01f) continue;
                        g.setColor(1, 1, 1, a);
                        g.blit(pat, gx * 16, gy * 16, gx * 16, gy * 16, 16, 16, 128, 128);
                    }
                // Restores full opacity so the name, rollers and ribbon are not tinted by the last
                // cell's alpha.
                g.setColor(1, 1, 1, 1);
                pose.popPose();
                // The item name inked across the fully revealed scroll.
                if (name && t >= 1 && open > 0.9f) {
                    var f = Minecraft.getInstance().font;
                    Component c = piece.result().getDescription();
                    // The text is full size from h = 110 upward and shrinks with smaller scrolls.
                    float ts = Math.min(1f, h / 110f);
                    pose.pushPose();
                    pose.translate(cx, y + h * 0.86f, 0.6f);
                    pose.scale(ts, ts, 1);
                    // Centred horizontally on cx. The -4 sits the line roughly on the anchor
                    // vertically.
                    g.drawString(f, c, -f.width(c) / 2, -4, INK, false);
                    pose.popPose();
                }
                // Kept inside the same branch that enabled the scissor, so enable and disable
                // always pair.
                g.disableScissor();
            }
        }
        // The rollers on top, at the ends of the opening.
        roll(g, cx - sw / 2f - rw * 0.55f, y + (h - rh) / 2f, rw, rh);
        roll(g, cx + sw / 2f - rw * 0.45f, y + (h - rh) / 2f, rw, rh);
        // While nearly closed, the scroll is wrapped in its category ribbon,
        // fading out as it opens.
        if (open < 0.18f && ribbonCategory != null) {
            // Alpha is 1 when closed and reaches 0 at 18% open. For example, open = 0.09 gives
            // 0.5.
            float ra = 1f - open / 0.18f;
            int col = ribbonCategory.ribbon;
            // The band spans the opening plus both rollers, with a little to spare.
            int bw = Math.round(rw * 2.2f + sw), bx = Math.round(cx - bw / 2f);
            int by = Math.round(y + h / 2f - h * 0.07f), bh = Math.max(2, Math.round(h * 0.14f));
            // The alpha goes in the top byte. Only the RGB of the colours below is used, so any
            // alpha they carry is ignored.
            int al = Math.round(ra * 255) << 24;
            g.fill(bx, by, bx + bw, by + bh, al | (col & 0xFFFFFF));
            // A one-pixel darker line along the bottom edge of the band.
            g.fill(bx, by + bh - 1, bx + bw, by + bh, al | (darker(col) & 0xFFFFFF));
            // Gold edges for the cape category.
            if (ribbonCategory == PatternCategory.CAPE) {
                g.fill(bx, by, bx + bw, by + 1, al | 0xD9B44A);
                // This overdraws the darker bottom line with gold.
                g.fill(bx, by + bh - 1, bx + bw, by + bh, al | 0xD9B44A);
            }
            // The vermillion seal at centre.
            int sz = Math.max(3, Math.round(h * 0.12f));
            g.fill(Math.round(cx - sz / 2f), Math.round(y + h / 2f - sz / 2f),
                    Math.round(cx + sz / 2f), Math.round(y + h / 2f + sz / 2f), al | 0x8E2A1E);
        }
        RenderSystem.disableBlend();
    }

    private static int darker(int c) {
        // Each channel is scaled to 3/4 with integer division. For example, 0x80 becomes 0x60.
        int r = (c >> 16 & 0xFF) * 3 / 4, gg = (c >> 8 & 0xFF) * 3 / 4, b = (c & 0xFF) * 3 / 4;
        return 0xFF000000 | r << 16 | gg << 8 | b;
    }

    private static void roll(GuiGraphics g, float x, float y, float w, float h) {
        var pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0.8f);
        // Stretches the RW×RH texture to the requested w×h.
        pose.scale(w / (float) RW, h / (float) RH, 1f);
        g.blit(ROLL, 0, 0, 0, 0, RW, RH, RW, RH);
        pose.popPose();
    }

    // ----------------------------------------------------------------- world --

    /** Draws the scroll in the world, with the piece name once revealed. */
    public static void world(PoseStack pose, MultiBufferSource buffers, int light, float open,
                             SuitPatterns.Piece piece, float t, PatternCategory ribbonCategory) {
        world(pose, buffers, light, open, piece, t, ribbonCategory, true);
    }

    /** Draws the scroll in the world as a flat sheet in the x–z plane between
     *  two roller boxes; {@code name=false} leaves out the inked piece name. */
    public static void world(PoseStack pose, MultiBufferSource buffers, int light, float open,
                             SuitPatterns.Piece piece, float t, PatternCategory ribbonCategory,
                             boolean name) {
        // Width in 1/16 units. At open = 1 it is the full 10.
        float sw = WW * open;
        float hd = WD * 0.5f; // half the sheet's depth
        boolean inkName = name && piece != null && t >= 1;
        // With a name below it, the pattern moves back to make room.
        float pz = inkName ? -0.4375f : 0f;
        // Taken once at the incoming pose. inkName pushes its own pose, so this stays valid for
        // the rollers and ribbon.
        var p = pose.last();
        // The sheet.
        if (sw > 0.05f) {
            var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(SHEET));
            // Same centre cut as the GUI. For example, open = 0.5 spans u 0.25..0.75.
            float u0 = (1 - open) / 2f, u1 = 1 - u0;
            // argb -1 is opaque white. The sheet lies at height 0.02 so the ink at 0.04 stays
            // above it.
            flat(vc, p, -sw / 2f, -hd, sw / 2f, hd, 0.02f, u0, 0, u1, 1, -1, light);
            // The pattern ink on top of the sheet, fading in past 60% open,
            // one quad per cell.
            if (piece != null && t > 0 && open > 0.6f) {
                var vi = buffers.getBuffer(RenderType.entityTranslucent(pattern(piece))); // per-cell alpha → translucent
                // pw = 6.25 × 0.78 = 4.875, so each cell is ≈ 0.61. The grid is centred on x, and
                // its z start is shifted by pz.
                float pw = WD * PAT, cl = pw / CELLS, o = -pw / 2f, seal = pz - pw / 2f;
                float fa = Mth.clamp((open - 0.6f) / 0.4f, 0f, 1f);
                float half = (CELLS - 1) / 2f, maxD = (float) Math.sqrt(2.0) * half;
                for (int gy = 0; gy < CELLS; gy++)
                    for (int gx = 0; gx < CELLS; gx++) {
                        float d = (float) Math.sqrt((gx - half) * (gx - half) + (gy - half) * (gy - half)) / maxD;
                        float a = ink(d, t) * fa;
                        if (a <= 0.01f) continue;
                        float x0 = o + gx * cl, x1 = x0 + cl, zz0 = seal + gy * cl, zz1 = zz0 + cl;
                        // Clip the cell to the unrolled part of the sheet,
                        // trimming its UVs to match.
                        float cx0 = Math.max(x0, -sw / 2f), cx1 = Math.min(x1, sw / 2f);
                        // A cell lying wholly outside the opening leaves nothing to draw.
                        if (cx1 <= cx0) continue;
                        // U is trimmed in proportion to the clip. A cell with its left half cut
                        // spans (gx + 0.5) / 8 .. (gx + 1) / 8.
                        float uu0 = (gx + (cx0 - x0) / cl) / CELLS, uu1 = (gx + (cx1 - x0) / cl) / CELLS;
                        // White, so the texture's colour is kept and only the alpha varies per
                        // cell.
                        int argb = Math.round(a * 255) << 24 | 0xFFFFFF;
                        flat(vi, p, cx0, zz0, cx1, zz1, 0.04f, uu0, gy / (float) CELLS, uu1, (gy + 1) / (float) CELLS,
                                argb, light);
                    }
            }
        }
        // The inked name, fading in past 85% open, no wider than the sheet.
        if (inkName && open > 0.85f) {
            // The text is at most 86% of the sheet width and sits 0.74 of the half depth toward
            // +z. Its fade runs 0 → 1 between 85% and 100% open.
            inkName(pose, buffers, light, piece, Math.min(sw, WW) * 0.86f, hd * 0.74f,
                    (open - 0.85f) / 0.15f);
        }
        // The two rollers at the ends of the opening.
        var vc2 = buffers.getBuffer(RenderType.entityCutoutNoCull(ROLL));
        // Roller radius is 0.55. Each roller runs 0.5 past the sheet at both ends.
        float r = 0.55f, rl = hd + 0.5f;
        // The roller is centred one radius beyond the sheet edge, so its inner face meets the
        // edge.
        rollBox(vc2, p, -sw / 2f - r, rl, r, light);
        rollBox(vc2, p, sw / 2f + r, rl, r, light);
        // While nearly closed, the category ribbon wraps both rollers.
        if (open < 0.18f && ribbonCategory != null) {
            var vw = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
            // Forces the alpha to opaque, so only the RGB of the ribbon colour matters.
            int col = 0xFF000000 | ribbonCategory.ribbon;
            float bw2 = sw / 2f + r * 2f + 0.05f;
            // Slightly wider (0.05) and taller (0.06) than the rollers so it covers them, as a
            // 0.9-deep band.
            box(vw, p, -bw2, 0, -0.45f, bw2, r * 2f + 0.06f, 0.45f, col, light);
        }
    }

    private static final float TS = 0.06111111f; // largest text scale for the inked name

    /** The item name inked flat across the sheet at depth cz, shrunk to fit
     *  maxW and faded by {@code fade}. */
    private static void inkName(PoseStack pose, MultiBufferSource buffers, int light,
                                SuitPatterns.Piece piece, float maxW, float cz, float fade) {
        var f = Minecraft.getInstance().font;
        Component c = piece.result().getDescription();
        // At least 1, so an empty name cannot divide by zero below.
        int w = Math.max(1, f.width(c)); // GUI px
        // The smaller of TS and the fit-to-width scale. The /16 accounts for this pose being in
        // blocks while the sizes are in 1/16 units.
        float s = Math.min(TS, maxW / w) / 16f;
        int a = Math.round(Mth.clamp(fade, 0f, 1f) * 255);
        // Below alpha 8 the text would be all but invisible, so nothing is drawn.
        if (a < 8) return;
        pose.pushPose();
        // Lifts the text to 0.05/16, just above the ink at 0.04/16.
        pose.translate(0, 0.003125f, cz / 16f);
        // Lays the text flat. The negative y scale below flips it, because font y runs downward.
        pose.mulPose(Axis.XP.rotationDegrees(-90));
        pose.scale(s, -s, s);
        // Centred on the origin. The -4.5 roughly centres the line height.
        f.drawInBatch(c, -w / 2f, -4.5f, (a << 24) | (INK & 0xFFFFFF), false,
                pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, light);
        pose.popPose();
    }

    /** A roller as a box centred on x, running along z. */
    private static void rollBox(VertexConsumer vc, PoseStack.Pose p, float cx,
                                float halfLen, float r, int light) {
        // The box stands from y 0 to 2r, so the roller rests on the sheet's plane.
        box(vc, p, cx - r, 0, -halfLen, cx + r, r * 2f, halfLen, 0xFFFFFFFF, light);
    }

    /** A horizontal quad in the x–z plane at height y (in 1/16 units), UVs
     *  spanning (u0,v0)→(u1,v1). */
    static void flat(VertexConsumer vc, PoseStack.Pose p, float x0, float z0, float x1, float z1,
                     float y, float u0, float v0, float u1, float v1, int argb, int light) {
        // Converts 1/16 units to blocks.
        float s = 1 / 16f;
        vert(vc, p, x0 * s, y * s, z0 * s, u0, v0, argb, light, 0, 1, 0);
        vert(vc, p, x0 * s, y * s, z1 * s, u0, v1, argb, light, 0, 1, 0);
        vert(vc, p, x1 * s, y * s, z1 * s, u1, v1, argb, light, 0, 1, 0);
        vert(vc, p, x1 * s, y * s, z0 * s, u1, v0, argb, light, 0, 1, 0);
    }

    /** A box in units of 1/16 without a bottom face, coloured {@code argb};
     *  the sides and ends are shaded darker. */
    static void box(VertexConsumer vc, PoseStack.Pose p,
                    float x0, float y0, float z0, float x1, float y1, float z1,
                    int argb, int light) {
        float s = 1 / 16f;
        x0 *= s; y0 *= s; z0 *= s; x1 *= s; y1 *= s; z1 *= s;
        // Sides are drawn at 80% brightness and ends at 70%, with the top at full brightness.
        int side = shade(argb, 0.80f), end = shade(argb, 0.70f);
        //          corner coords                              n   color
        quad(vc, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, argb, light);   // top
        quad(vc, p, x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0, 0, 0, -1, side, light);  // -z
        quad(vc, p, x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1, 0, 0, 1, side, light);   // +z
        quad(vc, p, x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1, -1, 0, 0, end, light);   // -x
        quad(vc, p, x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0, 1, 0, 0, end, light);    // +x
    }

    private static int shade(int argb, float k) {
        int a = argb >>> 24;
        // The alpha is kept unchanged. The unsigned shift keeps it in 0..255.
        int r = Math.round((argb >> 16 & 0xFF) * k), g = Math.round((argb >> 8 & 0xFF) * k), b = Math.round((argb & 0xFF) * k);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, int argb, int light) {
        // Every face maps the whole texture, 0..1 in both u and v.
        vert(vc, p, ax, ay, az, 0, 0, argb, light, nx, ny, nz);
        vert(vc, p, bx, by, bz, 0, 1, argb, light, nx, ny, nz);
        vert(vc, p, cx, cy, cz, 1, 1, argb, light, nx, ny, nz);
        vert(vc, p, dx, dy, dz, 1, 0, argb, light, nx, ny, nz);
    }

    static void vert(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                     float u, float v, int argb, int light, float nx, float ny, float nz) {
        // Unpacks ARGB into channels. >>> keeps the alpha positive for high-alpha colours.
        vc.addVertex(p, x, y, z).setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
    }
}
