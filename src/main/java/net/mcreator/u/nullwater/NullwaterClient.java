/*
 * Provides the client-side look of nullwater: vanilla water textures with a biome-tinted colour
 * whose alpha fades as nearby nullwater dominates, a fixed fog, item tints, translucent render
 * layers and a full-screen overlay. Each client tick raises an exposure counter while the player
 * is in nullwater and combines it with any remaining POWERLESS duration into a target. A smoothed
 * cover value is then eased toward that target and passed to NullwaterOverlay. The GUI layer
 * interpolates cover between ticks, has NullwaterOverlay fill a pixel buffer, copies it into a
 * dynamic texture and stretches that texture over the screen. The tick handler and the renderer
 * share their state through static fields.
 */
package net.mcreator.u.nullwater;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Vector3f;

@EventBusSubscriber(value = Dist.CLIENT, modid = "u_")
public final class NullwaterClient {
    private NullwaterClient() {
    }

    /**
     * The vanilla water textures are reused, so the tint alone sets nullwater apart.
     */
    private static final ResourceLocation STILL =
            ResourceLocation.withDefaultNamespace("block/water_still");
    private static final ResourceLocation FLOW =
            ResourceLocation.withDefaultNamespace("block/water_flow");
    private static final ResourceLocation OVERLAY =
            ResourceLocation.withDefaultNamespace("block/water_overlay");
    private static final ResourceLocation UNDER =
            ResourceLocation.withDefaultNamespace("textures/misc/underwater.png");

    @SubscribeEvent
    public static void onClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerFluidType(new IClientFluidTypeExtensions() {
            // The tint without context keeps the 0xD0 alpha, while fluid stacks get the opaque
            // COLOR.
            @Override public int getTintColor() { return Nullwater.FLUID_TINT; }
            @Override public int getTintColor(FluidStack stack) { return Nullwater.COLOR; }

            // Biome water color; alpha drops from 0xFF toward 0xD0 as nullwater dominates nearby.
            @Override
            public int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
                // Without world context there is no biome or neighbourhood to sample.
                if (getter == null || pos == null) return Nullwater.FLUID_TINT;
                // Clamping turns the -1 "no fluid" sentinel into 0, which gives full opacity. For
                // example, w = 0.5 gives round(255 − 23.5) = 232 (0xE8), and w = 1 gives 0xD0.
                float w = Math.max(0f, Nullwater.weight(getter, pos));
                // Only the biome RGB is kept; alpha is computed separately.
                int rgb = BiomeColors.getAverageWaterColor(getter, pos) & 0xFFFFFF;
                int alpha = Math.round(0xFF + (0xD0 - 0xFF) * w);
                return alpha << 24 | rgb;
            }

            @Override public ResourceLocation getStillTexture() { return STILL; }
            @Override public ResourceLocation getFlowingTexture() { return FLOW; }
            @Override public ResourceLocation getOverlayTexture() { return OVERLAY; }
            @Override public ResourceLocation getRenderOverlayTexture(Minecraft mc) { return UNDER; }

            @Override
            public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level,
                                           int renderDistance, float darkenWorldAmount, Vector3f fluidFogColor) {
                // The fluid's own fog colour argument is ignored in favour of the fixed fog
                // components.
                return new Vector3f(Nullwater.FOG_R, Nullwater.FOG_G, Nullwater.FOG_B);
            }

            @Override
            public void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance,
                                        float partialTick, float nearDistance, float farDistance, FogShape shape) {
                // A negative start applies fog from the camera outward, and the end is capped at
                // 18 blocks unless the game's far distance is already closer.
                RenderSystem.setShaderFogStart(-2f);
                RenderSystem.setShaderFogEnd(Math.min(farDistance, 18f));
                RenderSystem.setShaderFogShape(FogShape.SPHERE);
            }
        }, Nullwater.TYPE.value());
    }

    @SubscribeEvent
    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        // Only the named tint layer (1 on the bucket, 0 on the bottle) receives COLOR; white
        // leaves every other layer unchanged.
        event.register((stack, tint) -> tint == 1 ? Nullwater.COLOR : 0xFFFFFFFF, Nullwater.BUCKET.get());
        event.register((stack, tint) -> tint == 0 ? Nullwater.COLOR : 0xFFFFFFFF, Nullwater.BOTTLE.get());
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The translucent layer lets tint alpha below 0xFF blend with what lies behind the
            // fluid.
            ItemBlockRenderTypes.setRenderLayer(Nullwater.SOURCE.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(Nullwater.FLOWING.get(), RenderType.translucent());
        });
    }

    /**
     * The dynamic texture's id is separate from the GUI layer's id.
     */
    private static final ResourceLocation SCREEN =
            ResourceLocation.fromNamespaceAndPath("u_", "dynamic/nullwater_overlay");
    /**
     * exposure counts from 0 to 200; cover and prevCover lie between 0 and 1, with prevCover
     * holding the previous tick's value for interpolation; clock counts only unpaused ticks with a
     * player.
     */
    private static int exposure;
    private static float cover, prevCover;
    private static int clock;
    private static DynamicTexture texture;
    /**
     * Starts empty; the first overlay render sizes it to w × h.
     */
    private static int[] pixels = new int[0];

    @SubscribeEvent
    public static void onGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("u_", "nullwater_overlay"),
                NullwaterClient::renderOverlay);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // This is copied before any early return, so while paused the render interpolation stays
        // fixed at cover.
        prevCover = cover;
        if (mc.player == null || mc.isPaused()) {
            // With no player, the overlay state is reset entirely, whereas pausing only freezes
            // it.
            if (mc.player == null) {
                exposure = 0;
                cover = prevCover = 0;
                NullwaterOverlay.clear();
            }
            return;
        }
        clock++;
        boolean in = mc.player.isAlive() && !mc.player.isSpectator() && PowerDrain.inNullwater(mc.player);
        // Exposure rises 1 per tick and falls 2 per tick, so a full build-up takes 200 ticks
        // inside and clears in 100 ticks outside.
        exposure = in ? Math.min(200, exposure + 1) : Math.max(0, exposure - 2);
        float target = exposure / 200f;
        MobEffectInstance fx = mc.player.getEffect(Nullwater.POWERLESS);
        if (fx != null) {
            // POWERLESS holds the target at 1 until its last 40 ticks, then ramps it down; 20
            // ticks left gives 0.5, and infinite durations stay at 1.
            target = Math.max(target, fx.isInfiniteDuration() ? 1f : Math.min(1f, fx.getDuration() / 40f));
        }
        // Cover moves 10% of the gap per tick when rising and 15% when falling; from 0 toward 1 it
        // reaches 0.1, then 0.19.
        cover += (target - cover) * (target > cover ? 0.10f : 0.15f);
        // Without this snap, the exponential approach would never reach its target exactly.
        if (Math.abs(target - cover) < 0.002f) cover = target;
        NullwaterOverlay.tick(cover, clock);
    }

    private static void renderOverlay(GuiGraphics g, DeltaTracker delta) {
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float v = Mth.lerp(pt, prevCover, cover);
        // Near-zero coverage skips the texture work entirely.
        if (v <= 0.004f) return;
        Minecraft mc = Minecraft.getInstance();
        int sw = g.guiWidth(), sh = g.guiHeight();
        int w = NullwaterOverlay.W;
        // The height follows the screen's aspect ratio with a minimum of 8; for example, a buffer
        // 64 wide on a 1920×1080 screen gets round(64 × 1080 / 1920) = 36 rows.
        int h = Math.max(8, Math.round(w * sh / (float) sw));
        // The texture is rebuilt when it is missing or its size no longer matches, for example
        // after a resize; the old id is released first and the pixel buffer reallocated to match.
        if (texture == null || texture.getPixels() == null
                || texture.getPixels().getWidth() != w || texture.getPixels().getHeight() != h) {
            if (texture != null) mc.getTextureManager().release(SCREEN);
            texture = new DynamicTexture(w, h, true);
            mc.getTextureManager().register(SCREEN, texture);
            pixels = new int[w * h];
        }
        // Animation time is clock plus the partial tick, held at a whole tick while the game is
        // paused.
        NullwaterOverlay.render(pixels, w, h, v, clock + (mc.isPaused() ? 0f : pt), pt);
        NativeImage img = texture.getPixels();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = pixels[y * w + x];
            // ARGB -> ABGR: swap red and blue for NativeImage
            img.setPixelRGBA(x, y, (c & 0xFF00FF00) | (c >> 16 & 0xFF) | ((c & 0xFF) << 16));
        }
        // The texture is uploaded every frame because the pixels are regenerated every frame.
        texture.upload();
        // Depth testing and depth writes are off so the overlay covers everything; both are
        // restored afterwards.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Opacity reaches full at v ≈ 0.167, so the overlay fades in quickly; v = 0.05 gives 0.3.
        g.setColor(1f, 1f, 1f, Math.min(1f, v * 6f));
        // Using sw × sh as the texture size maps the whole texture once across the screen.
        g.blit(SCREEN, 0, 0, -90, 0f, 0f, sw, sh, sw, sh);
        // The colour is reset so later GUI layers are not dimmed.
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

}
