// Stand-in for Minecraft's ThrownTridentRenderer (not served here): only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.ThrownTrident;

public class ThrownTridentRenderer extends EntityRenderer<ThrownTrident> {
    private final TridentModel model;

    public ThrownTridentRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new TridentModel(context.bakeLayer(ModelLayers.TRIDENT));
    }

    @Override
    public void render(ThrownTrident trident, float entityYaw, float partialTick, PoseStack ps,
            MultiBufferSource buffers, int light) {
        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, trident.yRotO, trident.getYRot()) - 90.0f));
        ps.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, trident.xRotO, trident.getXRot()) + 90.0f));
        // isFoil is passed, but the stub's getFoilBufferDirect drops it, so no glint is drawn,
        // unlike Minecraft.
        model.renderToBuffer(ps, ItemRenderer.getFoilBufferDirect(buffers, model.renderType(getTextureLocation(trident)),
                false, trident.isFoil()), light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
        super.render(trident, entityYaw, partialTick, ps, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownTrident trident) {
        return TridentModel.TEXTURE;
    }
}
