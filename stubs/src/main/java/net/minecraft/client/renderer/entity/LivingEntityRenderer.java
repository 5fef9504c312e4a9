// Stand-in for Minecraft's LivingEntityRenderer (not served here): only what this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Poses the model from the entity, draws it, then its layers; posts RenderLivingEvent.Pre/Post around it. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    public List<RenderLayer<T, M>> layers() {
        return layers;
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffers,
            int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, ps, buffers, packedLight))
                .isCanceled()) {
            return;
        }
        ps.pushPose();
        model.attackTime = entity.getAttackAnim(partialTick);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headRot - bodyRot;
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float bob = getBob(entity, partialTick);
        setupRotations(entity, ps, bob, bodyRot, partialTick, entity.getScale());
        ps.scale(-1.0f, -1.0f, 1.0f);
        scale(entity, ps, partialTick);
        ps.translate(0.0f, -1.501f, 0.0f);
        float walkSpeed = 0f;
        float walkPos = 0f;
        if (!entity.isPassenger() && entity.isAlive()) {
            walkSpeed = Math.min(entity.walkAnimation.speed(partialTick), 1.0f);
            // Minecraft also triples walkPos for babies; this stub leaves it unchanged.
            walkPos = entity.walkAnimation.position(partialTick);
        }
        model.prepareMobModel(entity, walkPos, walkSpeed, partialTick);
        model.setupAnim(entity, walkPos, walkSpeed, bob, netHeadYaw, headPitch);
        boolean visible = isBodyVisible(entity);
        // Fixed false here; Minecraft sets it when the body is invisible yet still seen by the
        // local player, which draws the body faint.
        boolean translucent = false;
        // Glowing is fixed false here; Minecraft passes whether the entity should appear glowing,
        // which picks the outline type.
        RenderType type = getRenderType(entity, visible, translucent, false);
        if (type != null) {
            VertexConsumer vc = buffers.getBuffer(type);
            int overlay = getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTick));
            model.renderToBuffer(ps, vc, packedLight, overlay, translucent ? 0x26FFFFFF : -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(ps, buffers, packedLight, entity, walkPos, walkSpeed, partialTick, bob, netHeadYaw,
                        headPitch);
            }
        }
        ps.popPose();
        super.render(entity, entityYaw, partialTick, ps, buffers, packedLight);
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, ps, buffers, packedLight));
    }

    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        if (translucent) return RenderType.entityTranslucent(getTextureLocation(entity));
        if (bodyVisible) return model.renderType(getTextureLocation(entity));
        return glowing ? RenderType.outline(getTextureLocation(entity)) : null;
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress),
                OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    protected boolean isBodyVisible(T entity) {
        return !entity.isInvisible();
    }

    protected float getFlipDegrees(T entity) {
        return 90.0f;
    }

    protected void setupRotations(T entity, PoseStack ps, float bob, float bodyRot, float partialTick, float scale) {
        // Only body yaw and the death flip are applied; Minecraft also adds freezing shake, spin
        // attack, sleeping and upside-down turns here.
        ps.mulPose(Axis.YP.rotationDegrees(180.0f - bodyRot));
        if (entity.deathTime > 0) {
            float f = Mth.sqrt((entity.deathTime + partialTick - 1.0f) / 20.0f * 1.6f);
            ps.mulPose(Axis.ZP.rotationDegrees(Math.min(f, 1.0f) * getFlipDegrees(entity)));
        }
    }

    protected float getBob(T entity, float partialTick) {
        return entity.tickCount + partialTick;
    }

    protected float getWhiteOverlayProgress(T entity, float partialTick) {
        return 0.0f;
    }

    protected void scale(T entity, PoseStack ps, float partialTick) {
    }
}
