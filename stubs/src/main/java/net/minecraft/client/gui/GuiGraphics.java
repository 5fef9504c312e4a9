// Stand-in for Minecraft's GuiGraphics (not served here): only what this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the GUI: quads are counted (nothing is shown), and the text, tooltips and items it draws are recorded with
 * their screen position, so a host can print what a frame or screen shows.
 */
public class GuiGraphics {
    /** A piece of text drawn at screen position x, y (after the pose); kind is "text", "tooltip", "item" or "image". */
    public record Drawn(String kind, String text, int x, int y, int color) {
    }

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<Drawn> drawn = new ArrayList<>();
    private final List<int[]> scissors = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void setColor(float r, float g, float b, float a) {
        flush();
        RenderSystem.setShaderColor(r, g, b, a);
    }

    /**
     * Only stacked here: nothing is clipped, so draws outside the box are still counted and
     * recorded; Minecraft sets a GL scissor from these bounds.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissors.add(new int[] {x0, y0, x1, y1});
    }

    public void disableScissor() {
        if (!scissors.isEmpty()) scissors.remove(scissors.size() - 1);
    }

    private void record(String kind, String text, int x, int y, int color) {
        Vector3f p = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        drawn.add(new Drawn(kind, text, Math.round(p.x()), Math.round(p.y()), color));
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fill(x0, y0, x1, y1, 0, color);
    }

    public void fill(int x0, int y0, int x1, int y1, int z, int color) {
        fill(RenderType.gui(), x0, y0, x1, y1, z, color);
    }

    public void fill(RenderType type, int x0, int y0, int x1, int y1, int color) {
        fill(type, x0, y0, x1, y1, 0, color);
    }

    public void fill(RenderType type, int x0, int y0, int x1, int y1, int z, int color) {
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(type);
        vc.addVertex(m, Math.min(x0, x1), Math.min(y0, y1), z).setColor(color);
        vc.addVertex(m, Math.min(x0, x1), Math.max(y0, y1), z).setColor(color);
        vc.addVertex(m, Math.max(x0, x1), Math.max(y0, y1), z).setColor(color);
        vc.addVertex(m, Math.max(x0, x1), Math.min(y0, y1), z).setColor(color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
        fillGradient(x0, y0, x1, y1, 0, colorFrom, colorTo);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int z, int colorFrom, int colorTo) {
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.gui());
        vc.addVertex(m, x0, y0, z).setColor(colorFrom);
        vc.addVertex(m, x0, y1, z).setColor(colorTo);
        vc.addVertex(m, x1, y1, z).setColor(colorTo);
        vc.addVertex(m, x1, y0, z).setColor(colorFrom);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        record("text", text, x, y, color);
        return font.drawInBatch(text, x, y, color, shadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0,
                LightTexture.FULL_BRIGHT);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.text(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /**
     * Only recorded here: no tooltip box or text is drawn, as Minecraft would.
     */
    public void renderTooltip(Font font, Component text, int x, int y) {
        record("tooltip", text.getString(), x, y, -1);
    }

    /**
     * The image component is ignored here; Minecraft draws it under the lines.
     */
    public void renderTooltip(Font font, List<Component> lines, java.util.Optional<?> image, int x, int y) {
        renderComponentTooltip(font, lines, x, y);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        renderComponentTooltip(font, stack.getTooltipLines(Item.TooltipContext.EMPTY, minecraft.player, TooltipFlag.NORMAL), x, y);
    }

    /**
     * Each line is recorded at the given point, 10 below the last; Minecraft offsets the box from
     * the mouse and keeps it on screen.
     */
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) record("tooltip", lines.get(i).getString(), x, y + i * 10, -1);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        renderFakeItem(stack, x, y);
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        record("item", BuiltInRegistries.ITEM.getKey(stack.getItem()) + (stack.getCount() > 1 ? " x" + stack.getCount()
                : ""), x, y, -1);
        pose.pushPose();
        pose.translate(x + 8, y + 8, 150);
        pose.scale(16.0f, -16.0f, 16.0f);
        minecraft.getItemRenderer().renderStatic(stack, net.minecraft.world.item.ItemDisplayContext.GUI, LightTexture.FULL_BRIGHT,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, pose, bufferSource, minecraft.level, 0);
        pose.popPose();
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        blit(texture, x, y, 0, (float) u, (float) v, width, height, 256, 256);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth,
            int texHeight) {
        blit(texture, x, y, 0, u, v, width, height, texWidth, texHeight);
    }

    public void blit(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height,
            int texWidth, int texHeight) {
        innerBlit(texture, x, x + width, y, y + height, z, u / texWidth, (u + width) / texWidth, v / texHeight,
                (v + height) / texHeight);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth,
            int vHeight, int texWidth, int texHeight) {
        innerBlit(texture, x, x + width, y, y + height, 0, u / texWidth, (u + uWidth) / texWidth, v / texHeight,
                (v + vHeight) / texHeight);
    }

    /**
     * Draws the whole named texture here; Minecraft looks the sprite up in the GUI atlas, uses its
     * UVs and applies its stretch, tile or nine-slice scaling.
     */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        innerBlit(sprite, x, x + width, y, y + height, 0, 0f, 1f, 0f, 1f);
    }

    private void innerBlit(ResourceLocation texture, int x0, int x1, int y0, int y1, int z, float u0, float u1,
            float v0, float v1) {
        Vector3f a = pose.last().pose().transformPosition(x0, y0, 0, new Vector3f());
        Vector3f b = pose.last().pose().transformPosition(x1, y1, 0, new Vector3f());
        drawn.add(new Drawn("image", texture + " " + Math.round(b.x() - a.x()) + "x" + Math.round(b.y() - a.y()),
                Math.round(a.x()), Math.round(a.y()), -1));
        RenderSystem.setShaderTexture(0, texture);
        Matrix4f m = pose.last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        bb.addVertex(m, x0, y0, z).setUv(u0, v0);
        bb.addVertex(m, x0, y1, z).setUv(u0, v1);
        bb.addVertex(m, x1, y1, z).setUv(u1, v1);
        bb.addVertex(m, x1, y0, z).setUv(u1, v0);
        MeshData mesh = bb.buildOrThrow();
        BufferUploader.drawWithShader(mesh);
    }
}
