/*
 * Forwards the client tick and logout to each per-skill FX client, and resets the blend function
 * after particles render. Ticks stop for every client together while FxClock reports the level
 * frozen; logout clears each ticked client and also CamaraSymbiote, which is cleared here but
 * never ticked.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The client hooks of the skill-FX pipeline.
 *
 * Owns no FX logic: ticks and clears the per-skill FX clients.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class FxClientEvents {
    private FxClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // FxClock.frozen() is true only while a level exists and its tick rate does not run
        // normally, so with no level loaded the clients still tick.
        if (FxClock.frozen()) return; // timestop: FX time stops with the world
        SkillFxClient.clientTick();
        FlameStreamClient.clientTick();
        FireballClient.clientTick();
        SearingLanceClient.clientTick();
        BackdraftClient.clientTick();
        FlameFormClient.clientTick();
        WildfireClient.clientTick();
        FlameVortexClient.clientTick();
        DoomsunClient.clientTick();
        HellfireRingClient.clientTick();
    }

    /**
     * Fires for every render stage of a frame; resetting just after AFTER_PARTICLES keeps a blend
     * function left by particle drawing out of later stages.
     */
    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Restore the default blend function after the particle stage.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            RenderSystem.defaultBlendFunc();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Runs while logging out, so the next session starts with each client cleared.
        SkillFxClient.clear();
        FlameStreamClient.clear();
        FireballClient.clear();
        SearingLanceClient.clear();
        BackdraftClient.clear();
        FlameFormClient.clear();
        WildfireClient.clear();
        FlameVortexClient.clear();
        DoomsunClient.clear();
        HellfireRingClient.clear();
        CamaraSymbiote.clear();
    }
}
