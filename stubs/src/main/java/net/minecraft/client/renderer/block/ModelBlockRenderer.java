// Stand-in for Minecraft's ModelBlockRenderer (not served here): only what this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Puts a block model's quads into a consumer, tinted and lit from the level. */
public class ModelBlockRenderer {
    private final BlockColors blockColors;

    public ModelBlockRenderer(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack ps,
            VertexConsumer vc, boolean checkSides, RandomSource random, long seed, int overlay) {
        tesselateBlock(level, model, state, pos, ps, vc, checkSides, random, seed, overlay, ModelData.EMPTY, null);
    }

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack ps,
            VertexConsumer vc, boolean checkSides, RandomSource random, long seed, int overlay, ModelData data,
            RenderType renderType) {
        // Unlike Minecraft's, this ignores checkSides, data and renderType. No face is culled
        // against its neighbour, and there is no ambient occlusion or directional face shading.
        // All quads share the light read at pos, not at the block each face looks onto.
        int light = LevelRenderer.getLightColor(level, pos);
        for (Direction d : Direction.values()) {
            random.setSeed(seed);
            for (BakedQuad q : model.getQuads(state, d, random)) put(level, state, pos, ps, vc, q, light, overlay);
        }
        random.setSeed(seed);
        for (BakedQuad q : model.getQuads(state, null, random)) put(level, state, pos, ps, vc, q, light, overlay);
    }

    private void put(BlockAndTintGetter level, BlockState state, BlockPos pos, PoseStack ps, VertexConsumer vc,
            BakedQuad q, int light, int overlay) {
        float r = 1f, g = 1f, b = 1f;
        if (q.isTinted()) {
            int c = blockColors.getColor(state, level, pos, q.getTintIndex());
            if (c != -1) {
                r = (c >> 16 & 255) / 255f;
                g = (c >> 8 & 255) / 255f;
                b = (c & 255) / 255f;
            }
        }
        vc.putBulkData(ps.last(), q, r, g, b, 1f, light, overlay);
    }
}
