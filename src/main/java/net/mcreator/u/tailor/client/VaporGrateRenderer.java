/*
 * Client renderer that draws a pattern scroll lying on a vapor grate, centred on the block and
 * turned by the grate's stored rotation. The unroll amount comes from the ticks since placement,
 * eased through ScrollArt. ScrollArt.world then draws the scroll with the piece and category read
 * from the stack.
 */
package net.mcreator.u.tailor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.u.tailor.PatternScrollItem;
import net.mcreator.u.tailor.VaporGrateBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/** Draws the scroll lying on the grate, unrolling over the first ticks after it is placed. */
public class VaporGrateRenderer implements BlockEntityRenderer<VaporGrateBlockEntity> {

    public VaporGrateRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(VaporGrateBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // Game time is read from the level, so nothing is drawn without one.
        if (be.scroll.isEmpty() || !(be.scroll.getItem() instanceof PatternScrollItem it)
                || be.getLevel() == null) return;
        // Long.MIN_VALUE means no placement time is known, so the unroll input becomes 99/8, far
        // beyond the 8-tick span. Otherwise, 4 ticks after placing, age/8 gives 0.5.
        float age = be.placedAt == Long.MIN_VALUE ? 99f : be.getLevel().getGameTime() - be.placedAt + partial;
        pose.pushPose();
        pose.translate(0.5, 0.085, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180f - be.rot));
        ScrollArt.world(pose, buffers, light, ScrollArt.ease(age / 8f),
                PatternScrollItem.piece(be.scroll), be.shown, it.category);
        pose.popPose();
    }
}
