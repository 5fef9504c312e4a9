// Stand-in for Minecraft's ModelManager (not served here): only what this mod calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/** The atlases and the models baked by location; a location nobody registered gets the missing model. */
public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    private final BakedModel missing;

    public ModelManager() {
        missing = SimpleBakedModel.cube(getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(ResourceLocation.withDefaultNamespace("missingno")));
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    /** Bakes a standalone model: a flat model of the sprite named like the model. */
    public void registerAdditional(ModelResourceLocation location) {
        models.computeIfAbsent(location, l -> SimpleBakedModel.flat(getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(l.id())));
    }

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    public BakedModel getMissingModel() {
        return missing;
    }
}
