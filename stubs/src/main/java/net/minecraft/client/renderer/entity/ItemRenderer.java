// Stand-in for Minecraft's ItemRenderer (not served here): only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Draws items: an item with its own built-in renderer (client extensions) draws through it; any other item is its
 * flat sprite model.
 */
public class ItemRenderer {
    private final ModelManager modelManager;
    private final ItemColors itemColors;
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;
    private final java.util.Map<net.minecraft.world.item.Item, BakedModel> models = new java.util.HashMap<>();

    public ItemRenderer(ModelManager modelManager, ItemColors itemColors,
            BlockEntityWithoutLevelRenderer blockEntityRenderer) {
        this.modelManager = modelManager;
        this.itemColors = itemColors;
        this.blockEntityRenderer = blockEntityRenderer;
    }

    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, net.minecraft.client.renderer.RenderType type,
            boolean noEntity, boolean withGlint) {
        // Ignores noEntity and withGlint and returns the plain buffer, so no glint is added,
        // unlike Minecraft.
        return buffers.getBuffer(type);
    }

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        return blockEntityRenderer;
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // Ignores level, entity and seed and caches a flat item/ sprite model per item, while
        // Minecraft looks up the item's baked model and resolves its overrides.
        return models.computeIfAbsent(stack.getItem(), item -> {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            return SimpleBakedModel.flat(modelManager.getAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .getSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath())));
        });
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack ps,
            MultiBufferSource buffers, Level level, int seed) {
        renderStatic(null, stack, context, false, ps, buffers, level, light, overlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack ps, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        if (stack.isEmpty()) return;
        render(stack, context, leftHand, ps, buffers, light, overlay, getModel(stack, level, entity, seed));
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack ps,
            MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.isEmpty()) return;
        ps.pushPose();
        BlockEntityWithoutLevelRenderer custom = IClientItemExtensions.of(stack).getCustomRenderer();
        // Chooses by whether the client extensions give a renderer other than this one's, while
        // Minecraft asks the model whether it is a custom renderer; neither branch applies the
        // display context's transforms or leftHand.
        if (custom != null && custom != blockEntityRenderer) {
            ps.translate(-0.5f, -0.5f, -0.5f);
            custom.renderByItem(stack, context, ps, buffers, light, overlay);
        } else {
            ps.translate(-0.5f, -0.5f, -0.5f);
            renderModelLists(model, stack, light, overlay, ps, buffers.getBuffer(Sheets.translucentItemSheet()));
        }
        ps.popPose();
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack ps,
            VertexConsumer vc) {
        RandomSource random = RandomSource.create();
        for (Direction d : Direction.values()) {
            random.setSeed(42L);
            renderQuadList(ps, vc, model.getQuads(null, d, random), stack, light, overlay);
        }
        random.setSeed(42L);
        renderQuadList(ps, vc, model.getQuads(null, null, random), stack, light, overlay);
    }

    private void renderQuadList(PoseStack ps, VertexConsumer vc, java.util.List<BakedQuad> quads, ItemStack stack,
            int light, int overlay) {
        for (BakedQuad q : quads) {
            int c = q.isTinted() && !stack.isEmpty() ? itemColors.getColor(stack, q.getTintIndex()) : -1;
            float a = c == -1 ? 1f : (c >>> 24) / 255f;
            vc.putBulkData(ps.last(), q, (c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, a, light,
                    overlay);
        }
    }
}
