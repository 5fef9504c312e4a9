// Stand-in for Minecraft's RenderLayer (not served here): only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
    private final RenderLayerParent<T, M> renderer;

    public RenderLayer(RenderLayerParent<T, M> renderer) {
        this.renderer = renderer;
    }

    protected static <T extends LivingEntity> void coloredCutoutModelCopyLayerRender(EntityModel<T> parent,
            EntityModel<T> model, ResourceLocation texture, PoseStack ps, MultiBufferSource buffers, int light,
            T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch,
            float partialTick, int color) {
        if (entity.isInvisible()) return;
        parent.copyPropertiesTo(model);
        model.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        model.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        renderColoredCutoutModel(model, texture, ps, buffers, light, entity, color);
    }

    protected static <T extends LivingEntity> void renderColoredCutoutModel(EntityModel<T> model,
            ResourceLocation texture, PoseStack ps, MultiBufferSource buffers, int light, T entity, int color) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        model.renderToBuffer(ps, vc, light, LivingEntityRenderer.getOverlayCoords(entity, 0f), color);
    }

    public M getParentModel() {
        return renderer.getModel();
    }

    protected ResourceLocation getTextureLocation(T entity) {
        return renderer.getTextureLocation(entity);
    }

    public abstract void render(PoseStack ps, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch);
}
