package net.mcreator.u.display.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.u.cauldron.FluidDraw;
import net.mcreator.u.cauldron.FluidFlow;
import net.mcreator.u.display.DisplayMaterials;
import net.mcreator.u.display.SealedPipeBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;

/**
 * Draws a sealed pipe: a core cube, one arm per connected side with a glass
 * pane around it, and, while fluid flows, the fluid inside the arms plus any
 * pour leaving an open end.
 */
public class SealedPipeRenderer implements BlockEntityRenderer<SealedPipeBlockEntity> {

    private static final int WHITE = 0xFFFFFF;

    public SealedPipeRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SealedPipeBlockEntity be, float pt, PoseStack ps,
                       MultiBufferSource buf, int light, int overlay) {
        Level level = be.getLevel();
        // Nothing is drawn until the block entity has a level, since the fluid landing lookups
        // below need it.
        if (level == null) return;
        BlockPos pos = be.getBlockPos();

        TextureAtlasSprite body = SpriteDraw.sprite(DisplayMaterials.block(be.block, "minecraft:copper_block"));
        TextureAtlasSprite pane = SpriteDraw.sprite(DisplayMaterials.block(be.pane, "minecraft:glass_pane"));
        // The four faces around an arm's z axis. The arm's two ends are left out so that arms join
        // the core and the ring without inner walls.
        int tube = SpriteDraw.mask(Direction.UP, Direction.DOWN, Direction.WEST, Direction.EAST);

        VertexConsumer vc = buf.getBuffer(Sheets.cutoutBlockSheet());
        // The core is a 5 px cube, 5.5..10.5 on every axis, centred in the block.
        SpriteDraw.box(vc, ps.last(), body, 5.5f, 5.5f, 5.5f, 10.5f, 10.5f, 10.5f, light, WHITE, SpriteDraw.ALL);

        for (Direction d : Direction.values()) {
            if (!be.arm(d)) continue;
            ps.pushPose();
            SpriteDraw.orient(ps, d);
            // An open end gets all six faces. Otherwise the outer north face at z=0 is left out,
            // and only the ring's inner south face is kept.
            int cap = be.openEnd(d) ? SpriteDraw.ALL : tube | SpriteDraw.mask(Direction.SOUTH);
            // The end ring is 0..0.8 px. The glass fills 0.8..4.6 and the collar fills 4.6..5.5,
            // so together they reach the core at 5.5.
            SpriteDraw.box(vc, ps.last(), body, 5.5f, 5.5f, 0f, 10.5f, 10.5f, 0.8f, light, WHITE, cap);
            // Collar where the arm meets the core, slightly darkened.
            SpriteDraw.box(vc, ps.last(), body, 5.8f, 5.8f, 4.6f, 10.2f, 10.2f, 5.5f, light, 0xDDDDDD, tube);
            ps.popPose();
        }

        // Fluid is only drawn while flowing, with a known fluid and a
        // positive client-side wetness.
        boolean wet = be.flowing && !be.shown.isEmpty() && be.wetClient > 0f;
        if (wet) {
            Fluid f = be.shown.getFluid();
            FluidDraw fd = FluidDraw.of(be.shown, level, pos, buf, light);
            for (Direction d : Direction.values()) {
                if (!be.arm(d)) continue;
                ps.pushPose();
                SpriteDraw.orient(ps, d);
                // The fluid is inset 0.15 px inside the glass, which spans 6..10 and 0.8..4.6, so
                // the two surfaces never overlap.
                fd.box(ps.last(), 6.35f, 6.35f, 0.95f, 9.65f, 9.65f, 4.45f);
                ps.popPose();
                if (!be.pouring(d)) continue;
                ps.pushPose();
                if (d == Direction.DOWN) {
                    // Falling column that stops at the surface it lands on.
                    BlockPos land = FluidFlow.landing(level, pos.below(), f);
                    // This is in pixels relative to this block. For example, landing 3 blocks
                    // below on a surface 16 px high gives -3*16 + 16 = -32.
                    float bottom = (land.getY() - pos.getY()) * 16f
                        + FluidFlow.landingSurfacePx(level, land);
                    // The column's top is at -0.05, just under this block's bottom face, so no gap
                    // shows at the joint.
                    fd.column(ps.last(), 6.6f, bottom, 6.6f, 9.4f, -0.05f, 9.4f);
                } else {
                    // Sideways pour out of the face pointing that way.
                    FluidDraw.face(ps, d);
                    fd.pour(ps.last(), level, pos, d,
                        0f, 6.6f, 9.4f, 8.6f, 6.4f, f, be.spilled[d.ordinal()]);
                }
                ps.popPose();
            }
        }

        // The glass goes to the translucent sheet, separate from the cutout body.
        VertexConsumer gl = buf.getBuffer(Sheets.translucentCullBlockSheet());
        for (Direction d : Direction.values()) {
            if (!be.arm(d)) continue;
            ps.pushPose();
            SpriteDraw.orient(ps, d);
            SpriteDraw.box(gl, ps.last(), pane, 6f, 6f, 0.8f, 10f, 10f, 4.6f, light, WHITE, tube);
            ps.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen(SealedPipeBlockEntity be) {
        // While flowing, a pour can be visible even when the block itself is off-screen.
        return be.flowing;
    }

    @Override
    public AABB getRenderBoundingBox(SealedPipeBlockEntity be) {
        // While flowing, grow the box to cover pours and falling columns.
        AABB box = new AABB(be.getBlockPos());
        // For a block at y=70 this covers y 69..72 before the downward stretch, then 5..72. A
        // falling column longer than that is culled with the box.
        return be.flowing ? box.inflate(1).expandTowards(0, -64, 0) : box;
    }
}
