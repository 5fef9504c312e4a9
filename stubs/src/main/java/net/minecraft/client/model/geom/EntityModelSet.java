// Stand-in for Minecraft's EntityModelSet (not served here): only what this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The layer definitions by location: the vanilla ones the mod bakes, plus those registered at start. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        roots.put(ModelLayers.TRIDENT, TridentModel.createLayer());
    }

    public void register(ModelLayerLocation location, LayerDefinition definition) {
        roots.put(location, definition);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition def = roots.get(location);
        if (def == null) throw new IllegalArgumentException("No model for layer " + location);
        return def.bakeRoot();
    }
}
