package net.mcreator.u.display.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.u.UMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

/**
 * Queue of translucent draws that are run after the level's translucent
 * blocks, sorted far to near by the submitted squared distance.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class TankTranslucents {
    private TankTranslucents() {
    }

    public interface Drawer {
        void draw(PoseStack.Pose p, MultiBufferSource.BufferSource b);
    }

    /**
     * A shaded job draws into the level's shared buffer source. Other jobs use the private one.
     */
    private record Job(double dist, PoseStack.Pose pose, Drawer drawer, boolean shaded) {}

    private static final List<Job> JOBS = new ArrayList<>();
    private static MultiBufferSource.BufferSource own;

    // Private buffer source, separate from the level's shared one.
    private static MultiBufferSource.BufferSource own() {
        if (own == null) {
            // The buffer is 256 KiB, created on the first stage that has jobs.
            own = MultiBufferSource.immediate(new ByteBufferBuilder(256 * 1024));
        }
        return own;
    }

    /** Queues a draw using the private buffer source. The pose is copied. */
    public static void add(PoseStack ps, double distSq, Drawer d) {
        PoseStack copy = new PoseStack();
        // The pose is copied because the caller's stack keeps changing before the job runs later
        // in the frame.
        copy.last().pose().set(ps.last().pose());
        copy.last().normal().set(ps.last().normal());
        // If more than 1024 draws build up without the stage running, the whole queue is dropped
        // so it cannot grow without bound.
        if (JOBS.size() > 1024) JOBS.clear();
        JOBS.add(new Job(distSq, copy.last(), d, false));
    }

    /** As {@link #add}, but the drawer is handed the level's buffer source. */
    public static void addShaded(PoseStack ps, double distSq, Drawer d) {
        PoseStack copy = new PoseStack();
        copy.last().pose().set(ps.last().pose());
        copy.last().normal().set(ps.last().normal());
        if (JOBS.size() > 1024) JOBS.clear();
        JOBS.add(new Job(distSq, copy.last(), d, true));
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (JOBS.isEmpty()) return;
        // Descending distance means the farthest job is drawn first, so nearer translucent
        // geometry covers farther geometry.
        JOBS.sort((a, b) -> Double.compare(b.dist(), a.dist()));
        MultiBufferSource.BufferSource buf = own();
        MultiBufferSource.BufferSource level = Minecraft.getInstance().renderBuffers().bufferSource();
        boolean anyShaded = false;
        // Use the stage's model-view matrix and restore the previous one afterwards.
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.set(e.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        try {
            for (Job j : JOBS) {
                try {
                    j.drawer().draw(j.pose(), j.shaded() ? level : buf);
                    anyShaded |= j.shaded();
                } catch (RuntimeException ex) {
                    UMod.LOGGER.error("Tank translucent pass failed", ex);
                }
            }
            // Shaded jobs share one flush of the SORTED type after every job has written.
            if (anyShaded) level.endBatch(DisplayRenderTypes.SORTED);
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            JOBS.clear();
        }
    }
}
