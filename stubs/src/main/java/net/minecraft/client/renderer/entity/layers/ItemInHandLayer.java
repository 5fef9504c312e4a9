// Stand-in for Minecraft's ItemInHandLayer (not served here): only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the held items at the model's hands. */
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack ps, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack left = right ? entity.getOffhandItem() : entity.getMainHandItem();
        ItemStack rightItem = right ? entity.getMainHandItem() : entity.getOffhandItem();
        if (left.isEmpty() && rightItem.isEmpty()) return;
        ps.pushPose();
        // Minecraft first moves up 0.75 and halves the scale when the parent model is young; this
        // stub draws held items at full size for babies too.
        renderArmWithItem(entity, rightItem, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, ps, buffers,
                light);
        renderArmWithItem(entity, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, ps, buffers, light);
        ps.popPose();
    }

    protected void renderArmWithItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
            PoseStack ps, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        ps.pushPose();
        getParentModel().translateToHand(arm, ps);
        ps.mulPose(Axis.XP.rotationDegrees(-90.0f));
        ps.mulPose(Axis.YP.rotationDegrees(180.0f));
        boolean left = arm == HumanoidArm.LEFT;
        ps.translate((left ? -1 : 1) / 16.0f, 0.125f, -0.625f);
        itemInHandRenderer.renderItem(entity, stack, context, left, ps, buffers, light);
        ps.popPose();
    }
}
