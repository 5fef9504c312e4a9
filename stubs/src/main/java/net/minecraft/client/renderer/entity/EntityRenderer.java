// Stand-in for Minecraft's EntityRenderer (not served here): only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0f;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = entity.blockPosition();
        return getBlockLightLevel(entity, pos) << 4 | getSkyLightLevel(entity, pos) << 20;
    }

    /** There is no light engine here: the sky is seen everywhere. */
    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return 15;
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        // Minecraft reads the block light level at pos from the level; this stub takes only the
        // light the block there emits, so nearby sources add nothing.
        return entity.isOnFire() ? 15 : entity.level().getBlockState(pos).getLightEmission();
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    /**
     * Minecraft's draws the name tag here when shouldShowName allows; this body is empty.
     */
    public void render(T entity, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffers,
            int packedLight) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() {
        return font;
    }

    public EntityRenderDispatcher getDispatcher() {
        return entityRenderDispatcher;
    }
}
