package net.mcreator.u.cauldron;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Draws the fluid flowing through a pipe: the channel from the inlet grows with the client's wet
 * count, then the outlet arms fill and the open spouts draw their pour.
 */
public class GlassPipeRenderer implements BlockEntityRenderer<GlassPipeBlockEntity> {
    // channel surface height and floor height, in pixels
    private static final float STREAM = 9f, BED = 7.05f;

    public GlassPipeRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(GlassPipeBlockEntity be, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        // Nothing is drawn until the pipe is flowing and some fluid has been seen.
        if (!be.flowing || be.shown.isEmpty() || be.getLevel() == null) return;
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof GlassPipeBlock)) return;

        FluidDraw fd = FluidDraw.of(be.shown, be.getLevel(), be.getBlockPos(), buffers, light);
        // how far the fluid has run through the pipe, 0..16 px; full at once when there is no inlet side
        float top = be.from < 0 ? 16f : Math.min(16f, (be.wetClient
                + (be.wetClient < 16f ? partialTick : 0f)) / 16f * 16f);
        if (top <= 0.05f) return;
        Direction in = be.from >= 0 ? FluidFlow.HORIZ[be.from] : null;

        // the inlet arm and the centre, drawn as two boxes that grow with the run
        if (in != null) {
            poseStack.pushPose();
            FluidDraw.face(poseStack, in);
            // coming from a cauldron, the inlet arm starts 3 px in
            boolean behind = be.getLevel().getBlockState(be.getBlockPos().relative(in))
                    .getBlock() instanceof NetheriteCauldronBlock;
            float z0 = behind ? 3f : 0f;
            // The first box covers z0 up to 5, and the second covers 5 up to 11 once top passes 5.
            float z1 = Math.min(5f, top);
            if (z1 > z0) fd.channel(poseStack.last(), 5f, z0, 11f, z1, BED, STREAM, false, false, top < 5f);
            if (top > 5f)
                fd.channel(poseStack.last(), 5f, 5f, 11f, Math.min(11f, top), BED, STREAM, false, false, top < 11f);
            poseStack.popPose();
        } else {
            // With no inlet side, the centre is drawn full at once.
            fd.channel(poseStack.last(), 5f, 5f, 11f, 11f, BED, STREAM, false, false, false);
        }

        // the outlet arms fill once the run is past the centre
        if (top <= 11f) return;
        // For example, top 14 gives a 3 px outlet, and top 16 gives the full 5 px.
        float spout = Math.min(5f, top - 11f);
        for (Direction side : FluidFlow.HORIZ) {
            int idx = FluidFlow.index(side);
            // live outlet arms in the synced mask (all of them while the mask is empty), not leading into a cauldron
            if (side == in || !state.getValue(NetheriteCauldronBlock.side(side))
                    || (be.outMask != 0 && (be.outMask >> idx & 1) == 0)
                    || be.getLevel().getBlockState(be.getBlockPos().relative(side))
                    .getBlock() instanceof NetheriteCauldronBlock) continue;
            poseStack.pushPose();
            FluidDraw.face(poseStack, side);
            boolean freed = spout < 4.99f;
            fd.channel(poseStack.last(), 5f, 5f - spout, 11f, 5f, BED, STREAM, true, freed, false);
            // The pour starts only once the arm is full; 4.99 leaves room for float rounding.
            if (spout >= 4.99f && be.pouring(side))
                fd.pour(poseStack.last(), be.getLevel(), be.getBlockPos(), side, 0f, 5f, 11f,
                        STREAM, 7f, be.shown.getFluid(), be.spilled[idx]);
            poseStack.popPose();
        }
    }

    @Override
    public AABB getRenderBoundingBox(GlassPipeBlockEntity be) {
        // the pour reaches down outside the block while flowing — widen the cull bound
        return new AABB(be.getBlockPos()).inflate(1.0).expandTowards(0, be.flowing ? -64 : 0, 0);
    }

    @EventBusSubscriber(modid = "u_", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(CauldronRegistry.PIPE_BE.get(), GlassPipeRenderer::new);
        }
    }
}
