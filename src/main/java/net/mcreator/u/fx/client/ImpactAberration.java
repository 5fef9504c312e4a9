/*
 * Shows a short full-screen chromatic aberration. hit() raises a shared intensity, and the client
 * tick decays it by DECAY each tick. onPostEffectSlot, reached from the GUI pre-render event,
 * interpolates the last two tick values and runs a PostChain with that intensity. The chain is
 * built on first use, resized when the window size changes, and disabled for good if loading
 * fails.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.u.UMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Zemin cakilmasinda ekranda kisa sureli kromatik sapma (post shader).
 * Siddet her tick soner.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class ImpactAberration {
    private ImpactAberration() {}

    private static final ResourceLocation SHADER = ResourceLocation.fromNamespaceAndPath(
            "u_", "shaders/post/impact_aberration.json");

    /** Tick basina sonumleme carpani. */
    private static final float DECAY = 0.70F;

    /**
     * level and levelO are the current and previous tick values, interpolated by the partial tick.
     */
    private static float level, levelO;
    private static PostChain chain;
    private static int chainW = -1, chainH = -1;
    /**
     * Once set, the shader is never loaded again.
     */
    private static boolean broken;

    public static void hit(float strength) {
        // Only a stronger hit replaces the value. Setting levelO too makes the new strength show
        // at once instead of ramping up from the old one.
        if (strength > level) {
            level = Mth.clamp(strength, 0, 1);
            levelO = level;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (FxClock.frozen()) {
            return;
        }
        levelO = level;
        // Example: 0.65 falls to 0.455, then 0.319, and after 12 ticks drops under 0.01, where it
        // snaps to 0.
        level *= DECAY;
        if (level < 0.01F) {
            level = 0;
        }
    }

    /** The frame's post effects run after the level and hand pass, before the HUD is drawn. */
    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        onPostEffectSlot(event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /** Post efekt yuvasinda cagrilir; etki varsa zinciri calistirir. */
    public static void onPostEffectSlot(float partialTick) {
        float k = Mth.lerp(partialTick, levelO, level);
        // Below 0.005 the chain is skipped, as it is after a load failure.
        if (k <= 0.005F || broken) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (chain == null) {
            try {
                chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(),
                        mc.getMainRenderTarget(), SHADER);
            } catch (Exception e) {
                broken = true; // tekrar denenmez; hata bir kez loglanir
                UMod.LOGGER.error("Impact aberration shader yuklenemedi", e);
                return;
            }
            // Setting -1 forces the resize below on the first run after creation.
            chainW = -1;
            chainH = -1;
        }
        int w = mc.getWindow().getWidth();
        int h = mc.getWindow().getHeight();
        if (w != chainW || h != chainH) {
            chain.resize(w, h);
            chainW = w;
            chainH = h;
        }
        // Smoothstep ile yumusak gecis.
        chain.setUniform("Intensity", k * k * (3 - 2 * k));
        // The Intensity uniform is the smoothstep of k, so 0.65 becomes 0.718. The chain then
        // draws without blending or depth test.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        chain.process(partialTick);
        mc.getMainRenderTarget().bindWrite(true); // ana hedef yeniden baglanir
    }
}
