/*
 * Routes prism drawing to one level-render stage chosen by the active pipeline. With Iris shaders
 * it draws after weather and then flushes the Iris overlay batch. With shader transparency it
 * draws after entities. Otherwise it captures opaque depth after block entities and draws after
 * weather between OpaqueDepth.begin and end. onStage resets the per-frame depth and overlay state,
 * and shadow passes draw nothing.
 */
package net.mcreator.u.fx.client;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Level-render stage dispatcher for the prism effects: picks the stage to draw in depending on
 *  Iris shaders, shader transparency or the plain pipeline with captured opaque depth. */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class PrismStage {
    private PrismStage() {}

    private static final float DEPTH_PUSH = 0.004F;
    private static boolean depth; private static boolean world;

    public static boolean inWorld() { return world; }

    public static boolean depthPass() { return depth; }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStage(RenderLevelStageEvent event) {
        // Highest priority makes these resets run before lower-priority listeners of the same
        // stage; OpaqueDepth resets both after the sky and after the level.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) OpaqueDepth.newFrame();
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) IrisOverlay.newFrame();
    }

    static void run(RenderLevelStageEvent event, Consumer<RenderLevelStageEvent> draw) {
        var stage = event.getStage();
        if (OpaqueDepth.shadowPass()) return;
        if (OpaqueDepth.irisShaders()) {
            if (stage != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
            // inWorld() reports true only while this draw runs; finally clears it and flushes the
            // overlay even if drawing throws.
            world = true;
            try { draw.accept(event); }
            finally { world = false; IrisOverlay.world().endBatch(); }
            return;
        }
        if (Minecraft.useShaderTransparency()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) draw.accept(event);
            return;
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            OpaqueDepth.capture(); return;
        }
        // Draws only when begin() returns true, and end() then runs even if drawing throws.
        if (stage == RenderLevelStageEvent.Stage.AFTER_WEATHER && OpaqueDepth.begin()) {
            try { draw.accept(event); }
            finally { OpaqueDepth.end(); }
        }
    }
}
