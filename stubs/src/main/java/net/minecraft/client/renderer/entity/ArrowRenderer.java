// Stand-in for Minecraft's ArrowRenderer (not served here): only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.joml.Matrix4f;

/** Draws the arrow as its two crossed fins and the back plate. */
public abstract class ArrowRenderer<T extends AbstractArrow> extends EntityRenderer<T> {
    public ArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(T arrow, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffers, int light) {
        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, arrow.yRotO, arrow.getYRot()) - 90.0f));
        ps.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, arrow.xRotO, arrow.getXRot())));
        // Minecraft's ArrowRenderer first adds a Z-axis wobble while shakeTime exceeds the partial
        // tick; this stub leaves it out, so a stuck arrow never shakes.
        ps.mulPose(Axis.XP.rotationDegrees(45.0f));
        ps.scale(0.05625f, 0.05625f, 0.05625f);
        ps.translate(-4.0f, 0.0f, 0.0f);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(getTextureLocation(arrow)));
        PoseStack.Pose pose = ps.last();
        vertex(pose, vc, -7, -2, -2, 0.0f, 0.15625f, -1, 0, 0, light);
        vertex(pose, vc, -7, -2, 2, 0.15625f, 0.15625f, -1, 0, 0, light);
        vertex(pose, vc, -7, 2, 2, 0.15625f, 0.3125f, -1, 0, 0, light);
        vertex(pose, vc, -7, 2, -2, 0.0f, 0.3125f, -1, 0, 0, light);
        vertex(pose, vc, -7, 2, -2, 0.0f, 0.15625f, 1, 0, 0, light);
        vertex(pose, vc, -7, 2, 2, 0.15625f, 0.15625f, 1, 0, 0, light);
        vertex(pose, vc, -7, -2, 2, 0.15625f, 0.3125f, 1, 0, 0, light);
        vertex(pose, vc, -7, -2, -2, 0.0f, 0.3125f, 1, 0, 0, light);
        for (int j = 0; j < 4; j++) {
            ps.mulPose(Axis.XP.rotationDegrees(90.0f));
            PoseStack.Pose p = ps.last();
            vertex(p, vc, -8, -2, 0, 0.0f, 0.0f, 0, 1, 0, light);
            vertex(p, vc, 8, -2, 0, 0.5f, 0.0f, 0, 1, 0, light);
            vertex(p, vc, 8, 2, 0, 0.5f, 0.15625f, 0, 1, 0, light);
            vertex(p, vc, -8, 2, 0, 0.0f, 0.15625f, 0, 1, 0, light);
        }
        ps.popPose();
        super.render(arrow, entityYaw, partialTick, ps, buffers, light);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int x, int y, int z, float u, float v, int nx,
            int ny, int nz, int light) {
        Matrix4f m = pose.pose();
        vc.addVertex(m, x, y, z).setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, nx, nz, ny);
    }
}
