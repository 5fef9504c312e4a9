/*
 * Draws the forge's block entity contents every frame. After turning the pose to the block's
 * facing, it draws water, lava and null-tank fluid boxes whose heights scale with the stored
 * amount against capacity. It then draws a 5x5 grid of crystal tablets, leaving out those marked
 * in the broken bitmask and tinting the rest from white toward orange as a craft heats and cools.
 * Tablets are built by cube and quad, which write raw vertices. A nested client-only subscriber
 * registers this renderer, arrow and trident renderers with fixed textures, and the menu screen.
 */
package net.mcreator.u.nullforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.u.cauldron.FluidDraw;
import net.mcreator.u.nullwater.Nullwater;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.ThrownTridentRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * BlockEntity renderer for the Null Forge: fluid levels for the water, lava
 * and null tanks, and the crystal mould tinted by the heat of the craft.
 */
public class NullForgeRenderer implements BlockEntityRenderer<NullForgeBlockEntity> {

    public NullForgeRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Looked up on the block atlas on each mould call, so the sprite follows atlas reloads.
     */
    private static final ResourceLocation CRYSTAL = ResourceLocation
            .fromNamespaceAndPath("u_", "block/null_forge_crystal");

    @Override
    public void render(NullForgeBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        BlockState s = be.getBlockState();
        // Returns before pushPose when the state lacks FACING, so the pose stack stays balanced.
        if (!s.hasProperty(NullForgeBlock.FACING))
            return;
        // The push/pop pair keeps the facing rotation from FluidDraw.face from reaching later
        // renderers.
        pose.pushPose();
        FluidDraw.face(pose, s.getValue(NullForgeBlock.FACING));
        // Holding capacity as a float makes the fill ratios below float divisions rather than
        // truncated ones.
        float cap = NullForgeBlockEntity.CAPACITY;

        if (be.water > 0) {
            FluidDraw fd = FluidDraw.of(new FluidStack(Fluids.WATER, 1000), be.getLevel(), be.getBlockPos(),
                    buffers, light);
            // The top rises from 3 by 9 times the fill fraction, capped at 1, so a half-full tank
            // tops out at 7.5 and an overfilled one stops at 12.
            fd.box(pose.last(), 13.05f, 3.0f, 3.1f, 15.4f, 3.0f + 9.0f * Math.min(1f, be.water / cap), 12.9f);
        }
        if (be.lava > 0) {
            FluidDraw fd = FluidDraw.of(new FluidStack(Fluids.LAVA, 1000), be.getLevel(), be.getBlockPos(),
                    buffers, light);
            // Same height rule as the water box, placed along the opposite low-x side.
            fd.box(pose.last(), 0.6f, 3.0f, 3.1f, 2.95f, 3.0f + 9.0f * Math.min(1f, be.lava / cap), 12.9f);
        }
        int n = be.nullTank.getFluidAmount();
        if (n > 0) {
            // the null tank is drawn as Nullwater
            FluidDraw fd = FluidDraw.of(new FluidStack(Nullwater.SOURCE.get(), 1000), be.getLevel(),
                    be.getBlockPos(), buffers, light);
            // A thin slab with z from 2.4 to 2.95, rising from 4 to at most 11.
            fd.box(pose.last(), 6.1f, 4.0f, 2.4f, 9.9f, 4.0f + 7.0f * Math.min(1f, n / cap), 2.95f);
        }
        // Called before popPose so the tablets share the block's rotation.
        mould(be, partial, pose, buffers, light);
        pose.popPose();
    }

    private void mould(NullForgeBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
            int light) {
        TextureAtlasSprite sp = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(CRYSTAL);
        VertexConsumer vc = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        float heat = 0f;
        if (be.craftTicks > 0) {
            // Adding the partial tick interpolates heat smoothly between game ticks.
            float t = be.craftTicks + partial;
            // Heat ramps linearly to 1 at t=30, then falls to 0 over 12 more ticks and is clamped
            // there; for example, t=15 gives 0.5 and t=36 gives 0.5.
            heat = t < 30f ? t / 30f : Math.max(0f, 1f - (t - 30f) / 12f);
        }
        // At heat 1 the tint is (255,115,40), an orange; at heat 0 it stays white.
        int r = 255, g = (int) (255 - heat * 140), b = (int) (255 - heat * 215);
        // Above 0.3 heat the tablets use full brightness, so they glow regardless of the
        // surrounding light.
        int lt = heat > 0.3f ? net.minecraft.client.renderer.LightTexture.FULL_BRIGHT : light;
        PoseStack.Pose p = pose.last();
        for (int i = 0; i < 25; i++) {
            // A set bit i in broken hides tablet i.
            if (((be.broken >> i) & 1) != 0)
                continue;
            int row = i / 5, col = i % 5;
            // 5x5 grid of tablets, one per unbroken bit
            float x0 = 1 + 3 * (4 - col) + 0.2f, z0 = 1 + 3 * (4 - row) + 0.2f;
            cube(vc, p, sp, x0 / 16f, 0.875f, z0 / 16f, (x0 + 1.6f) / 16f, 0.9625f,
                    (z0 + 1.6f) / 16f, r, g, b, lt);
        }
    }

    /** open-bottomed tablet cube, every face mapped to the same crystal texture region */
    private static void cube(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite sp,
            float x0, float y0, float z0, float x1, float y1, float z1, int r, int g, int b, int light) {
        // Every face samples the same 0.1–0.4 sub-square of the sprite.
        float u0 = sp.getU(0.1f), u1 = sp.getU(0.4f), v0 = sp.getV(0.1f), v1 = sp.getV(0.4f);
        // top
        quad(vc, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, u0, u1, v0, v1, r, g, b, light, 0, 1, 0);
        // north / south / west / east
        quad(vc, p, x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0, u0, u1, v0, v1, r, g, b, light, 0, 0, -1);
        // Side faces are darkened to 3/4 or 7/8 of the tint to fake directional shading, while the
        // top keeps full colour.
        quad(vc, p, x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1, u0, u1, v0, v1, r * 3 / 4, g * 3 / 4,
                b * 3 / 4, light, 0, 0, 1);
        quad(vc, p, x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1, u0, u1, v0, v1, r * 7 / 8, g * 7 / 8,
                b * 7 / 8, light, -1, 0, 0);
        quad(vc, p, x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0, u0, u1, v0, v1, r * 3 / 4, g * 3 / 4,
                b * 3 / 4, light, 1, 0, 0);
    }

    /**
     * The four corners take UVs in the order (u0,v0), (u0,v1), (u1,v1), (u1,v0), with fixed alpha
     * 255 and one shared normal; since the sheet culls back faces, callers must pass corners in
     * front-facing winding.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float az,
            float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
            float u0, float u1, float v0, float v1, int r, int g, int b, int light, float nx, float ny,
            float nz) {
        vc.addVertex(p, ax, ay, az).setColor(r, g, b, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, bx, by, bz).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, cx, cy, cz).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p, dx, dy, dz).setColor(r, g, b, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
    }

    /**
     * Registered on the mod bus for the client only.
     */
    @EventBusSubscriber(modid = "u_", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private static final ResourceLocation ARROW_TEX = ResourceLocation
                .fromNamespaceAndPath("u_", "textures/entity/projectiles/null_arrow.png");

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // The renderer constructor matches the provider signature, so a method reference is
            // enough.
            event.registerBlockEntityRenderer(NullForgeRegistry.FORGE_BE.get(), NullForgeRenderer::new);
            // Only the texture is overridden; drawing stays with the vanilla arrow renderer.
            event.registerEntityRenderer(NullForgeRegistry.NULL_ARROW_ENTITY.get(),
                    c -> new ArrowRenderer<NullArrow>(c) {
                        @Override
                        public ResourceLocation getTextureLocation(NullArrow e) {
                            return ARROW_TEX;
                        }
                    });
        }

        private static final ResourceLocation TRIDENT_TEX = ResourceLocation
                .fromNamespaceAndPath("u_", "textures/entity/null_trident.png");

        @SubscribeEvent
        public static void tridentRenderer(EntityRenderersEvent.RegisterRenderers event) {
            // As with the arrow, only the texture differs from vanilla trident rendering.
            event.registerEntityRenderer(NullForgeRegistry.NULL_TRIDENT_ENTITY.get(),
                    c -> new ThrownTridentRenderer(c) {
                        @Override
                        public ResourceLocation getTextureLocation(ThrownTrident e) {
                            return TRIDENT_TEX;
                        }
                    });
        }

        @SubscribeEvent
        public static void screens(RegisterMenuScreensEvent event) {
            // Binds the forge menu type to its screen, built from the menu, player inventory and
            // title.
            event.register(NullForgeRegistry.FORGE_MENU.get(),
                    (menu, inv, title) -> new NullForgeScreen(menu, inv, title));
        }
    }
}
