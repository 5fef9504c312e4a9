// Stand-in for Minecraft's ModelLayers (not served here): only what this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation TRIDENT = main("trident");

    private static ModelLayerLocation main(String path) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(path), "main");
    }
}
