// Stand-in for Minecraft's PlayerRenderer (not served here): only what this mod calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim),
                0.5f);
        // Only the held-item layer is added; Minecraft also adds armor, arrow, cape, elytra, head
        // and other layers.
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack ps,
            MultiBufferSource buffers, int packedLight) {
        setModelProperties(player);
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, ps, buffers, packedLight))
                .isCanceled()) {
            return;
        }
        super.render(player, entityYaw, partialTick, ps, buffers, packedLight);
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, ps, buffers, packedLight));
    }

    private void setModelProperties(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> m = getModel();
        if (player.isSpectator()) {
            m.setAllVisible(false);
            m.head.visible = true;
            m.hat.visible = true;
            return;
        }
        m.setAllVisible(true);
        m.hat.visible = player.isModelPartShown(PlayerModelPart.HAT);
        m.jacket.visible = player.isModelPartShown(PlayerModelPart.JACKET);
        m.leftPants.visible = player.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);
        m.rightPants.visible = player.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);
        m.leftSleeve.visible = player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
        m.rightSleeve.visible = player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
        m.crouching = player.isCrouching();
        // Every non-empty hand gets ITEM; Minecraft picks poses from the item's use animation,
        // such as bow or crossbow, and whether it is in use.
        HumanoidModel.ArmPose main = player.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY
                : HumanoidModel.ArmPose.ITEM;
        HumanoidModel.ArmPose off = player.getOffhandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY
                : HumanoidModel.ArmPose.ITEM;
        if (player.getMainArm() == HumanoidArm.RIGHT) {
            m.rightArmPose = main;
            m.leftArmPose = off;
        } else {
            m.rightArmPose = off;
            m.leftArmPose = main;
        }
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    @Override
    protected void scale(AbstractClientPlayer player, PoseStack ps, float partialTick) {
        ps.scale(0.9375f, 0.9375f, 0.9375f);
    }

    @Override
    protected void setupRotations(AbstractClientPlayer player, PoseStack ps, float bob, float bodyRot,
            float partialTick, float scale) {
        // Only the base rotations are applied; Minecraft adds swimming and elytra-flight turns
        // here.
        super.setupRotations(player, ps, bob, bodyRot, partialTick, scale);
    }

    public void renderRightHand(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        if (!NeoForge.EVENT_BUS.post(new RenderArmEvent(ps, buffers, light, player, HumanoidArm.RIGHT)).isCanceled()) {
            renderHand(ps, buffers, light, player, model.rightArm, model.rightSleeve);
        }
    }

    public void renderLeftHand(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        if (!NeoForge.EVENT_BUS.post(new RenderArmEvent(ps, buffers, light, player, HumanoidArm.LEFT)).isCanceled()) {
            renderHand(ps, buffers, light, player, model.leftArm, model.leftSleeve);
        }
    }

    private void renderHand(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            ModelPart arm, ModelPart sleeve) {
        PlayerModel<AbstractClientPlayer> m = getModel();
        setModelProperties(player);
        m.attackTime = 0f;
        m.crouching = false;
        m.swimAmount = 0f;
        m.setupAnim(player, 0f, 0f, 0f, 0f, 0f);
        arm.xRot = 0f;
        ResourceLocation skin = player.getSkin().texture();
        arm.render(ps, buffers.getBuffer(RenderType.entitySolid(skin)), light, OverlayTexture.NO_OVERLAY);
        sleeve.xRot = 0f;
        sleeve.render(ps, buffers.getBuffer(RenderType.entityTranslucent(skin)), light, OverlayTexture.NO_OVERLAY);
    }
}
