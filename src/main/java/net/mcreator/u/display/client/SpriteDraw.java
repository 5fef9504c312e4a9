/*
 * Turns pixel-unit boxes into textured quads written straight to a vertex consumer, for
 * block-entity renderers that build their shapes in code. box picks faces from a direction bitmask
 * and hands each to face, which cuts the face on tile lines so every piece can take one span of
 * the sprite's UVs in piece; v then writes each corner with colour, light and the pose-transformed
 * normal. orient turns a pushed pose so geometry written against the north side lands on any
 * chosen side, letting one set of coordinates serve all six. Callers push the pose, orient, draw,
 * then pop it.
 */
package net.mcreator.u.display.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

/**
 * Draws textured boxes and faces directly into a vertex consumer, with
 * coordinates in pixels (16 per block) and faces selected by a bitmask of
 * direction ordinals.
 */
public final class SpriteDraw {
    /**
     * Bits 0 to 5 set, one per Direction ordinal, so every face is drawn.
     */
    public static final int ALL = 63;

    private SpriteDraw() {
    }

    /**
     * Uses the particle icon of the block's default-state model as the one texture for every face.
     */
    public static TextureAtlasSprite sprite(Block b) {
        return Minecraft.getInstance().getBlockRenderer()
            .getBlockModel(b.defaultBlockState()).getParticleIcon();
    }

    /**
     * Sets bit 1 << ordinal for each direction given; repeats change nothing and no arguments give
     * 0, which draws no faces. DOWN and UP, ordinals 0 and 1, give 3.
     */
    public static int mask(Direction... ds) {
        int m = 0;
        for (Direction d : ds) m |= 1 << d.ordinal();
        return m;
    }

    /**
     * Each face lies on the box's plane for its direction and spans the other two axes: UP and
     * DOWN take x then z, NORTH and SOUTH x then y, WEST and EAST z then y, and the first of each
     * pair is the a axis of face.
     */
    public static void box(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite s,
                           float x0, float y0, float z0, float x1, float y1, float z1,
                           int light, int rgb, int faces) {
        if ((faces & 1 << Direction.UP.ordinal()) != 0)
            face(vc, p, s, Direction.UP, y1, x0, x1, z0, z1, light, rgb);
        if ((faces & 1 << Direction.DOWN.ordinal()) != 0)
            face(vc, p, s, Direction.DOWN, y0, x0, x1, z0, z1, light, rgb);
        if ((faces & 1 << Direction.NORTH.ordinal()) != 0)
            face(vc, p, s, Direction.NORTH, z0, x0, x1, y0, y1, light, rgb);
        if ((faces & 1 << Direction.SOUTH.ordinal()) != 0)
            face(vc, p, s, Direction.SOUTH, z1, x0, x1, y0, y1, light, rgb);
        if ((faces & 1 << Direction.WEST.ordinal()) != 0)
            face(vc, p, s, Direction.WEST, x0, z0, z1, y0, y1, light, rgb);
        if ((faces & 1 << Direction.EAST.ordinal()) != 0)
            face(vc, p, s, Direction.EAST, x1, z0, z1, y0, y1, light, rgb);
    }

    /** Face at plane {@code f}, spanning a0..a1 and b0..b1, all in pixels. */
    public static void face(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite s, Direction d,
                            float f, float a0, float a1, float b0, float b1,
                            int light, int rgb) {
        face(vc, p, s, d, f, a0, a1, b0, b1, light, rgb, 0xFF);
    }

    public static void face(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite s, Direction d,
                            float f, float a0, float a1, float b0, float b1,
                            int light, int rgb, int alpha) {
        face(vc, p, s, d, f, a0, a1, b0, b1, light, rgb, alpha, 16f);
    }

    /**
     * Splits the face at multiples of {@code tileW} on both axes so each
     * piece maps onto a single texture tile.
     */
    public static void face(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite s, Direction d,
                            float f, float a0, float a1, float b0, float b1,
                            int light, int rgb, int alpha, float tileW) {
        // The 1e-3 margin stops a near-zero sliver from being emitted at the far edge.
        for (float as = a0; as < a1 - 1e-3f; ) {
            // The piece ends at the next multiple of tileW above its start, capped at a1; the 1e-4
            // nudge keeps a start a hair under a tile line from ending on that same line. With a0
            // 5.5, a1 20 and tileW 16 the pieces run 5.5 to 16 and 16 to 20.
            float ae = Math.min(a1, (float) Math.floor(as / tileW + 1e-4f) * tileW + tileW);
            for (float bs = b0; bs < b1 - 1e-3f; ) {
                float be = Math.min(b1, (float) Math.floor(bs / tileW + 1e-4f) * tileW + tileW);
                piece(vc, p, s, d, f, as, ae, bs, be, light, rgb, alpha);
                bs = be;
            }
            as = ae;
        }
    }

    private static void piece(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite s, Direction d,
                              float f, float a0, float a1, float b0, float b1,
                              int light, int rgb, int alpha) {
        // UVs at world scale (16px per sprite), relative to the tile the
        // piece starts in.
        float ta = (float) Math.floor(a0 / 16f) * 16f;
        float tb = (float) Math.floor(b0 / 16f) * 16f;
        // Offsets are taken from the tile the piece starts in, so a piece from 5.5 to 16 maps to u
        // fractions of about 0.34 to 1 instead of wrapping its end back to 0.
        float ua = s.getU((a0 - ta) / 16f);
        float ub = s.getU((a1 - ta) / 16f);
        // NORTH and EAST run u against their axis, so it is read from the tile's far edge.
        float ma = s.getU(1 - (a0 - ta) / 16f), mb = s.getU(1 - (a1 - ta) / 16f);
        // Side faces flip v so the texture stands upright.
        boolean vertical = d.getAxis().isHorizontal();
        // On side faces the upper edge b1 gets the smaller v: b from 0 to 16 puts v 0 on the top
        // corners and v 1 on the bottom ones.
        float va = vertical ? s.getV(1 - (b1 - tb) / 16f) : s.getV((b0 - tb) / 16f);
        float vb = vertical ? s.getV(1 - (b0 - tb) / 16f) : s.getV((b1 - tb) / 16f);

        // The normal is the unit step of d, later transformed by the pose in v.
        int nx = d.getStepX(), ny = d.getStepY(), nz = d.getStepZ();
        float F = f / 16f, A0 = a0 / 16f, A1 = a1 / 16f, B0 = b0 / 16f, B1 = b1 / 16f;
        // Each case lists the corners in the winding that faces d, mapping a, b and the plane f
        // onto x, y and z as box passed them, all divided by 16 into block units.
        switch (d) {
            case UP -> {
                v(vc, p, A0, F, B0, ua, va, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A0, F, B1, ua, vb, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A1, F, B1, ub, vb, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A1, F, B0, ub, va, light, rgb, alpha, nx, ny, nz);
            }
            case DOWN -> {
                v(vc, p, A1, F, B0, ub, va, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A1, F, B1, ub, vb, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A0, F, B1, ua, vb, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A0, F, B0, ua, va, light, rgb, alpha, nx, ny, nz);
            }
            case NORTH -> {
                v(vc, p, A0, B1, F, ma, va, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A1, B1, F, mb, va, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A1, B0, F, mb, vb, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A0, B0, F, ma, vb, light, rgb, alpha, nx, ny, nz);
            }
            case SOUTH -> {
                v(vc, p, A1, B1, F, ub, va, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A0, B1, F, ua, va, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A0, B0, F, ua, vb, light, rgb, alpha, nx, ny, nz);
                v(vc, p, A1, B0, F, ub, vb, light, rgb, alpha, nx, ny, nz);
            }
            case WEST -> {
                v(vc, p, F, B1, A1, ub, va, light, rgb, alpha, nx, ny, nz);
                v(vc, p, F, B1, A0, ua, va, light, rgb, alpha, nx, ny, nz);
                v(vc, p, F, B0, A0, ua, vb, light, rgb, alpha, nx, ny, nz);
                v(vc, p, F, B0, A1, ub, vb, light, rgb, alpha, nx, ny, nz);
            }
            case EAST -> {
                v(vc, p, F, B1, A0, ma, va, light, rgb, alpha, nx, ny, nz);
                v(vc, p, F, B1, A1, mb, va, light, rgb, alpha, nx, ny, nz);
                v(vc, p, F, B0, A1, mb, vb, light, rgb, alpha, nx, ny, nz);
                v(vc, p, F, B0, A0, ma, vb, light, rgb, alpha, nx, ny, nz);
            }
        }
    }

    private static void v(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                          float u, float v, int light, int rgb, int alpha, int nx, int ny, int nz) {
        // Colour channels are unpacked from 0xRRGGBB, alpha is passed as given and the overlay is
        // fixed at none.
        vc.addVertex(p, x, y, z).setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha)
            .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
    }

    /**
     * Rotates the stack about the block centre so that the north side
     * faces {@code d}.
     */
    public static void orient(PoseStack ps, Direction d) {
        // Moving to the centre, turning, and moving back makes the turn pivot on the block centre,
        // so a box from z 0 to 0.8 on the north side ends up against side d. For UP, 90 degrees
        // about +x carries the north direction (0, 0, -1) to (0, 1, 0).
        ps.translate(0.5, 0.5, 0.5);
        switch (d) {
            case UP -> ps.mulPose(Axis.XP.rotationDegrees(90));
            case DOWN -> ps.mulPose(Axis.XP.rotationDegrees(-90));
            case SOUTH -> ps.mulPose(Axis.YP.rotationDegrees(180));
            case WEST -> ps.mulPose(Axis.YP.rotationDegrees(90));
            case EAST -> ps.mulPose(Axis.YP.rotationDegrees(-90));
            // NORTH needs no turn.
            default -> {
            }
        }
        ps.translate(-0.5, -0.5, -0.5);
    }
}
