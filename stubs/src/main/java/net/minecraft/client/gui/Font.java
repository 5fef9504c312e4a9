// Stand-in for Minecraft's Font (not served here): only what this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** The default font's metrics: each character's advance in pixels (glyph width plus one), 9 px lines. */
public class Font {
    private static final ResourceLocation GLYPHS = ResourceLocation.withDefaultNamespace("font/ascii");
    public final int lineHeight = 9;

    public static int advance(int codePoint) {
        return switch (codePoint) {
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2;
            case '`', 'l' -> 3;
            case ' ', 'I', '[', ']', 't' -> 4;
            case '"', '(', ')', '*', '<', '>', 'f', 'k', '{', '}' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }

    public static String text(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    public int width(String text) {
        if (text == null) return 0;
        return text.codePoints().map(Font::advance).sum();
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text(text));
    }

    /** Word-wraps the text to lines no wider than maxWidth (a word longer than a line is cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                // Every line gets Style.EMPTY here, so the component's colours and formatting are
                // lost, unlike Minecraft's splitter, which keeps each part's style.
                if (line.length() > 0) lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                line.setLength(0);
                String w = word;
                while (width(w) > maxWidth && w.length() > 1) {
                    int cut = 1;
                    while (cut < w.length() && width(w.substring(0, cut + 1)) <= maxWidth) cut++;
                    lines.add(FormattedCharSequence.forward(w.substring(0, cut), Style.EMPTY));
                    w = w.substring(cut);
                }
                line.append(w);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return lines;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        // The display mode is ignored and every glyph is a flat quad in the given colour, not a
        // textured glyph; Minecraft also picks a see-through or offset render type by mode.
        VertexConsumer vc = buffers.getBuffer(RenderType.text(GLYPHS));
        if ((background >>> 24) != 0) quad(vc, pose, x - 1, y - 1, x + width(text), y + lineHeight - 1, background, light);
        float cx = x;
        int[] cps = text.codePoints().toArray();
        for (int cp : cps) {
            int a = advance(cp);
            if (cp != ' ') {
                // The shadow here uses the text colour unchanged, where Minecraft darkens it to a
                // quarter; nor is a zero alpha raised to opaque as Minecraft does.
                if (shadow) quad(vc, pose, cx + 1, y + 1, cx + a, y + 8, color, light);
                quad(vc, pose, cx, y, cx + a - 1, y + 7, color, light);
            }
            cx += a;
        }
        return (int) cx + (shadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(text.getString(), x, y, color, shadow, pose, buffers, mode, background, light);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(text(text), x, y, color, shadow, pose, buffers, mode, background, light);
    }

    private static void quad(VertexConsumer vc, Matrix4f pose, float x0, float y0, float x1, float y1, int color,
            int light) {
        vc.addVertex(pose, x0, y0, 0).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x0, y1, 0).setColor(color).setUv(0, 1).setLight(light);
        vc.addVertex(pose, x1, y1, 0).setColor(color).setUv(1, 1).setLight(light);
        vc.addVertex(pose, x1, y0, 0).setColor(color).setUv(1, 0).setLight(light);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
