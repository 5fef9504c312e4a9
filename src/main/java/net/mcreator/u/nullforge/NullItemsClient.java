/*
 * Client-side rendering and display setup for the Null trident and Null spear items, hooked to the
 * mod event bus. Two standalone icon models are registered so the model manager bakes them, client
 * setup adds a "throwing" property to the trident, and one shared custom renderer is attached to
 * both items. The renderer draws the baked icon in GUI, ground and item-frame contexts; everywhere
 * else it draws a vanilla-shaped trident model with this mod's texture, and the spear variant has
 * its two side spikes hidden. The icon models must be registered in models() for getModel in the
 * renderer to return them.
 */
package net.mcreator.u.nullforge;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client-only rendering for the trident/spear: a {@link TridentModel} textured from
 *  this mod's own namespace, flat sprites for inventory/ground/item-frame display,
 *  the vanilla {@code throwing} predicate, and renderer registrations. */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class NullItemsClient {
    private NullItemsClient() {}

    /**
     * Texture for the 3D model of both the trident and the spear, since the spear reuses the
     * trident geometry.
     */
    static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/null_trident.png");
    /**
     * Standalone model locations are not tied to an item, so they only get baked because models()
     * registers them.
     */
    static final ModelResourceLocation TRIDENT_ICON = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("u_", "item/null_trident_icon"));
    static final ModelResourceLocation SPEAR_ICON = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("u_", "item/null_spear_icon"));

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional e) {
        e.register(TRIDENT_ICON);
        e.register(SPEAR_ICON);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // enqueueWork defers the registration to the main thread after parallel setup. The
        // predicate gives 1 only while the holder is using this exact stack instance (compared by
        // identity); a null entity, as for a dropped or framed item, gives 0.
        e.enqueueWork(() -> ItemProperties.register(NullForgeRegistry.NULL_TRIDENT.get(),
                ResourceLocation.withDefaultNamespace("throwing"),
                (stack, level, entity, seed) -> entity != null && entity.isUsingItem()
                        && entity.getUseItem() == stack ? 1.0F : 0.0F));
    }

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent e) {
        // The renderer is built on the first getCustomRenderer call, so its constructor's use of
        // Minecraft.getInstance() waits until rendering first asks for it.
        IClientItemExtensions ext = new IClientItemExtensions() {
            private Renderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null)
                    renderer = new Renderer();
                return renderer;
            }
        };
        // A single extension object serves both items, so they share one renderer and its cached
        // models.
        e.registerItem(ext, NullForgeRegistry.NULL_TRIDENT.get(), NullForgeRegistry.NULL_SPEAR.get());
    }

    /** Flat sprites in slots, on the ground and in item frames, the 3D model everywhere else. */
    static final class Renderer extends BlockEntityWithoutLevelRenderer {
        /**
         * Both are baked together on first use in model(); spear is set only when trident is.
         */
        private TridentModel trident, spear;

        Renderer() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        }

        private TridentModel model(boolean isSpear) {
            // Checking trident alone is enough because both fields are always assigned in the same
            // branch.
            if (trident == null) {
                trident = new TridentModel(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.TRIDENT));
                // The spear is the same model, baked separately, with both barbs hidden.
                ModelPart root = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.TRIDENT);
                // The spikes are children of the pole part, so they are looked up through it on
                // this second root only, leaving the trident's parts visible.
                ModelPart pole = root.getChild("pole");
                pole.getChild("left_spike").visible = false;
                pole.getChild("right_spike").visible = false;
                spear = new TridentModel(root);
            }
            return isSpear ? spear : trident;
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers,
                int light, int overlay) {
            boolean isSpear = stack.is(NullForgeRegistry.NULL_SPEAR.get());
            // Inventory slots, dropped items and item frames get the flat icon; every other
            // context, such as in hand or on the head, falls through to the 3D model.
            if (ctx == ItemDisplayContext.GUI || ctx == ItemDisplayContext.GROUND || ctx == ItemDisplayContext.FIXED) {
                BakedModel icon = Minecraft.getInstance().getModelManager()
                        .getModel(isSpear ? SPEAR_ICON : TRIDENT_ICON);
                // The icon is drawn on the translucent item sheet, and the foil buffer adds the
                // glint only when stack.hasFoil() is true.
                Minecraft.getInstance().getItemRenderer().renderModelLists(icon, stack, light, overlay, pose,
                        ItemRenderer.getFoilBufferDirect(buffers, Sheets.translucentItemSheet(), true, stack.hasFoil()));
                return;
            }
            TridentModel tridentModel = model(isSpear);
            pose.pushPose();
            // Flipping Y and Z turns the entity model, which is laid out for entity rendering,
            // upright in item space; push and pop keep the flip from leaking into later draws.
            pose.scale(1.0F, -1.0F, -1.0F);
            tridentModel.renderToBuffer(pose, ItemRenderer.getFoilBufferDirect(buffers, tridentModel.renderType(TEX), false, stack.hasFoil()), light, overlay);
            pose.popPose();
        }
    }
}
