package net.mcreator.u.pet.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * The face plane drawn by {@link KozRenderer}'s face layer in head space: a flat box just in front
 * of the head's front face (x -5..5, y -6..3, z -7 in {@link KozModelLayer}), whose front face maps
 * onto the whole face texture.
 */
public final class KozFaceModelLayer {
    private KozFaceModelLayer() {}

    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("face", CubeListBuilder.create()
                .texOffs(0, 0).addBox("face", -5, -6, -7.05f, 10, 9, 0, CubeDeformation.NONE),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 10, 9);
    }
}
