// Stand-in for Minecraft's BlockModelShaper (not served here): only what this mod calls.
package net.minecraft.client.renderer.block;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Block models by state: there are no model files here, so a block is a full cube of its own sprite and air is empty. */
public class BlockModelShaper {
    private final ModelManager modelManager;
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, s -> {
            if (s.isAir()) {
                return new SimpleBakedModel(List.of(), new EnumMap<>(Direction.class), sprite(s), false);
            }
            return SimpleBakedModel.cube(sprite(s));
        });
    }

    private TextureAtlasSprite sprite(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return modelManager.getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
    }

    public TextureAtlasSprite getParticleIcon(BlockState state) {
        return getBlockModel(state).getParticleIcon();
    }

    public ModelManager getModelManager() {
        return modelManager;
    }
}
