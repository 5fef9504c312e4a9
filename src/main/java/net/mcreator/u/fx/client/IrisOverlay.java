package net.mcreator.u.fx.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.u.UMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Crest draw compatibility with Iris shader packs.
 *
 * <p>When {@link OpaqueDepth#irisShaders()} and not {@link OpaqueDepth#shadowPass()}, draw calls
 * are recorded as vertex data together with snapshots of the projection and modelview matrices
 * instead of being drawn. {@link #replay()} later draws them into the main render target.
 *
 * <p>Iris can draw the hand twice in one frame. {@link RenderHandEvent} records which hands were
 * already rendered this frame, and the hand recorder drops batches of the repeated render.
 *
 * <p>When Iris shaders are off, recording is inactive and {@link #replay()} clears any buffer.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class IrisOverlay {
    private IrisOverlay() {}

    /** True only when Iris shaders are active AND not drawing a shadow pass (i.e. we're recording). */
    static boolean active() {
        return OpaqueDepth.irisShaders() && !OpaqueDepth.shadowPass();
    }

    // ── a recorded vertex (9 floats): x y z r g b a u v ─────────────────────

    private static final class Rec implements VertexConsumer {
        /**
         * Nine floats per vertex (x y z r g b a u v); starts with room for 64 vertices (576
         * floats).
         */
        float[] d = new float[64 * 9]; int n;
        private int at() { return (n - 1) * 9; }
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // Doubles capacity when the next vertex would not fit, e.g. the 65th vertex grows 576
            // floats to 1152.
            if ((n + 1) * 9 > d.length) d = Arrays.copyOf(d, d.length * 2);
            int i = n * 9; d[i] = x; d[i + 1] = y; d[i + 2] = z;
            // Defaults to opaque white with UV 0,0, so a vertex that never gets setColor or setUv
            // still has defined values.
            d[i + 3] = d[i + 4] = d[i + 5] = d[i + 6] = 1f; d[i + 7] = d[i + 8] = 0f; n++; return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Color and UV always apply to the last added vertex. Calls before any addVertex are
            // ignored.
            if (n > 0) { int t = at();
                d[t + 3] = r / 255f; d[t + 4] = g / 255f; d[t + 5] = b / 255f; d[t + 6] = a / 255f; }
            return this;
        }
        @Override public VertexConsumer setUv(float u, float v) { if (n > 0) { int t = at(); d[t + 7] = u; d[t + 8] = v; } return this; }
        /**
         * Overlay, light and normal are not stored; draw() fills them with fixed values.
         */
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    // ── one captured draw call ──────────────────────────────────────────────
    private record Batch(RenderType type, Rec rec, Matrix4f proj, Matrix4f view) {}

    private static final List<Batch> BATCHES = new ArrayList<>();
    private static final EnumSet<InteractionHand> HANDS = EnumSet.noneOf(InteractionHand.class);
    private static Recorder world, hand;
    private static boolean handDup;

    /**
     * A {@link MultiBufferSource.BufferSource} backed by {@link Rec}: ending a batch stores the
     * recorded vertices with the current transforms instead of drawing them.
     */
    static final class Recorder extends MultiBufferSource.BufferSource {
        private final Map<RenderType, Rec> open = new LinkedHashMap<>();
        private final boolean hand;
        Recorder(boolean hand) { super(new ByteBufferBuilder(256), new LinkedHashMap<>()); this.hand = hand; }

        /**
         * One Rec per RenderType until its batch ends. LinkedHashMap makes endBatch() flush types
         * in first-request order.
         */
        @Override public VertexConsumer getBuffer(RenderType type) { return open.computeIfAbsent(type, k -> new Rec()); }

        @Override public void endBatch(RenderType type) {
            // Removing the Rec means the next getBuffer for this type starts fresh. Empty batches
            // store nothing.
            Rec r = open.remove(type); if (r == null || r.n == 0) return;
            // handDup is read when the batch ends, so it reflects the latest RenderHandEvent.
            if (hand && handDup) return; // skip the repeated hand render
            // The matrices are copied so that later changes to the live RenderSystem matrices do
            // not alter this snapshot.
            BATCHES.add(new Batch(type, r, new Matrix4f(RenderSystem.getProjectionMatrix()), new Matrix4f(RenderSystem.getModelViewMatrix())));
        }
        /**
         * Iterates a copy of the keys because endBatch(type) removes entries from open.
         */
        @Override public void endBatch() { for (RenderType t : new ArrayList<>(open.keySet())) endBatch(t); }
        @Override public void endLastBatch() { endBatch(); }
    }

    // ── capture hooks ───────────────────────────────────────────────────────

    /** Buffer source for world crest draws: the recorder while active, else the vanilla one. */
    static MultiBufferSource.BufferSource world() {
        if (!active()) return Minecraft.getInstance().renderBuffers().bufferSource();
        if (world == null) world = new Recorder(false);
        return world;
    }

    /**
     * Shares the same world recorder as world(), so both feed one set of batches.
     */
    static MultiBufferSource layer(MultiBufferSource fallback) {
        if (!active()) return fallback;
        if (world == null) world = new Recorder(false);
        return world;
    }

    static MultiBufferSource hand(MultiBufferSource fallback) {
        if (!active()) return fallback;
        if (hand == null) hand = new Recorder(true);
        return hand;
    }

    /** Resets the rendered-hands set for a new frame. */
    static void newFrame() {
        HANDS.clear();
        // While recording is active, batches are kept for replay(). They are only dropped here
        // once recording is off.
        if (!BATCHES.isEmpty() && !active()) { // recording off: drop the stale batches
            BATCHES.clear();
        }
    }

    /**
     * HIGHEST priority sets handDup before other listeners draw the hand. EnumSet.add returns
     * false for a hand already seen this frame, which marks the repeat. handDup is always false
     * while inactive.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHand(RenderHandEvent event) { handDup = active() && !HANDS.add(event.getHand()); }

    // ── replay: draw captured batches into the main target ──────────────────

    /** The level and the hands are drawn by now: the frame's recorded batches go in before the GUI. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGui(RenderGuiEvent.Pre event) { replay(); }

    /**
     * Draws the frame's captured crest geometry into the main render target,
     * using the exact transforms each batch was recorded under.
     */
    public static void replay() {
        if (BATCHES.isEmpty()) return;
        // If Iris shaders were turned off after recording, batches are discarded instead of drawn.
        if (!OpaqueDepth.irisShaders()) { BATCHES.clear(); return; }
        // BATCHES is emptied before drawing, so a failing draw cannot leave these batches to be
        // replayed again.
        List<Batch> list = new ArrayList<>(BATCHES);
        BATCHES.clear();

        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        Matrix4f oldProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        var oldSort = RenderSystem.getVertexSorting();
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        // Pushed so the pop in finally restores the caller's modelview even when a draw throws.
        mv.pushMatrix();
        try {
            for (Batch b : list) {
                // Each batch gets the projection it was recorded under. The previous projection
                // and sorting are restored in finally.
                RenderSystem.setProjectionMatrix(b.proj(), VertexSorting.DISTANCE_TO_ORIGIN);
                mv.set(b.view()); RenderSystem.applyModelViewMatrix();
                draw(b);
            }
        } catch (Throwable t) {
            UMod.LOGGER.warn("Heliosera Iris overlay draw failed", t); // never break the frame
        } finally {
            mv.popMatrix(); RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProj, oldSort);
        }
    }

    /** Draw one recorded batch, filling the elements its format needs. */
    private static void draw(Batch b) {
        RenderType type = b.type();
        VertexFormat f = type.format();
        // Only elements present in the format are written. Absent ones are skipped.
        boolean uv0 = f.contains(VertexFormatElement.UV0), uv1 = f.contains(VertexFormatElement.UV1),
                uv2 = f.contains(VertexFormatElement.UV2), nrm = f.contains(VertexFormatElement.NORMAL),
                col = f.contains(VertexFormatElement.COLOR);
        BufferBuilder bb = Tesselator.getInstance().begin(type.mode(), f);
        float[] d = b.rec().d;
        for (int v = 0; v < b.rec().n; v++) {
            int i = v * 9;
            bb.addVertex(d[i], d[i + 1], d[i + 2]);
            if (col) bb.setColor(d[i + 3], d[i + 4], d[i + 5], d[i + 6]);
            if (uv0) bb.setUv(d[i + 7], d[i + 8]);
            if (uv1) bb.setOverlay(OverlayTexture.NO_OVERLAY);
            // Packed light with block and sky both at maximum (0xF0 in each 16-bit half).
            if (uv2) bb.setLight(0xF000F0);
            // Normal is fixed pointing up because Rec does not record normals.
            if (nrm) bb.setNormal(0f, 1f, 0f);
        }
        MeshData mesh = bb.build();
        if (mesh != null) type.draw(mesh);
    }
}
