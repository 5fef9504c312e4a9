/*
 * Builds the static geometry of the koz model as a tree of parts: an empty root at the feet, the
 * body under it, and head, ear, tail and leg parts hanging off body and head. Each child's pose is
 * relative to its parent's pivot, so moving or rotating body carries the head, tail and legs
 * along. The finished mesh is paired with the texture size below into a layer definition.
 */
package net.mcreator.u.pet.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class KozModelLayer {
    /**
     * The texOffs values below are pixel positions on a sheet of this size, so changing these
     * numbers shifts every part's UV mapping unless the texture is redrawn.
     */
    public static final int TEX_W = 64, TEX_H = 128;
    private KozModelLayer() {}

    /**
     * addOrReplaceChild replaces any child with the same name under the same parent, so part names
     * must stay unique per parent.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Root pivot sits at the feet (y=24); no static rotation here, the pivot stays identity.
        PartDefinition r = root.addOrReplaceChild("root",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(0, 24, 0, 0, 0, 0));

        // body — block rises 7px above the root pivot
        PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 49).addBox("core_body", -3, -2, -4, 6, 4, 7, CubeDeformation.NONE)           // inner block
                .texOffs(0, 0).addBox("body", -5, -4, -5, 10, 8, 10, CubeDeformation.NONE)               // main body
                .texOffs(0, 60).addBox("body_top", -4, -5, -4, 8, 1, 8, CubeDeformation.NONE)            // back ridge
                .texOffs(36, 18).addBox("side_l", -6, -3, -4, 1, 6, 8, CubeDeformation.NONE)             // flank panel L
                .texOffs(0, 35).addBox("side_r", 5, -3, -4, 1, 6, 8, CubeDeformation.NONE)               // flank panel R
                .texOffs(0, 86).addBox("body_rear", -4, -3, 5, 8, 6, 1, CubeDeformation.NONE)            // rear face
                .texOffs(42, 93).addBox("chest", -4, -2, -6, 8, 5, 1, CubeDeformation.NONE),             // chest plate
                PartPose.offsetAndRotation(0, -7, 2, 0, 0, 0));

        // head — inherits body rotation (subparts of body do that automatically)
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(32, 60).addBox("core_head", -3, -4, -5, 6, 5, 4, CubeDeformation.NONE)         // inner block
                .texOffs(0, 18).addBox("head", -5, -6, -7, 10, 9, 8, CubeDeformation.NONE)              // main head
                .texOffs(18, 86).addBox("head_top", -4, -7, -6, 8, 1, 6, CubeDeformation.NONE)          // top
                .texOffs(28, 69).addBox("head_back", -4, -5, 1, 8, 7, 1, CubeDeformation.NONE)          // back face
                .texOffs(18, 35).addBox("cheek_l", -6, -3, -6, 1, 6, 6, CubeDeformation.NONE)
                .texOffs(32, 35).addBox("cheek_r", 5, -3, -6, 1, 6, 6, CubeDeformation.NONE)
                .texOffs(0, 93).addBox("chin", -4, 3, -6, 8, 1, 6, CubeDeformation.NONE),
                PartPose.offsetAndRotation(0, -4, -5, 0, 0, 0));

        // ears — static flat flaps, pivot at head top
        head.addOrReplaceChild("ear_l", CubeListBuilder.create()
                .texOffs(0, 69).addBox("ear_l", -3.5f, -8, 0f, 7, 9, 0f, CubeDeformation.NONE),
                PartPose.offsetAndRotation(-3.5f, -6, -2.5f, -0.0698f, 0.1047f, -0.5236f));
        // This is the mirror of ear_l, with the x offset, yaw and roll signs flipped. The box has
        // zero depth, so each ear is a flat plane tilted out by 0.5236 rad (30 degrees).
        head.addOrReplaceChild("ear_r", CubeListBuilder.create()
                .texOffs(14, 69).addBox("ear_r", -3.5f, -8, 0f, 7, 9, 0f, CubeDeformation.NONE),
                PartPose.offsetAndRotation(3.5f, -6, -2.5f, -0.0698f, -0.1047f, 0.5236f));

        // tail — 4 chained bones, multi-axis; pivot at body rear
        PartDefinition t1 = body.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(28, 93).addBox("tail_1", -1.5f, -1.5f, 0f, 3, 3, 4, CubeDeformation.NONE),
                PartPose.offsetAndRotation(0, 0, 5, 0.3142f, -0.5236f, 0));
        // Each tail pivot sits just short of the far end of its parent's box. tail_1 spans z 0 to
        // 4, so a pivot at 3.8 overlaps it by 0.2 and leaves no gap at the bend.
        PartDefinition t2 = t1.addOrReplaceChild("tail_2", CubeListBuilder.create()
                .texOffs(8, 100).addBox("tail_2", -1f, -1f, -0.3f, 2, 2, 3, CubeDeformation.NONE),
                PartPose.offsetAndRotation(0, 0, 3.8f, 0.4887f, 0, 0));
        // The chained pitches add because each child turns only about its own x axis: 0.3142 +
        // 0.4887 + 0.5236 = 1.3265 rad by tail_3.
        PartDefinition t3 = t2.addOrReplaceChild("tail_3", CubeListBuilder.create()
                .texOffs(18, 100).addBox("tail_3", -0.5f, -0.5f, -0.2f, 1, 1, 2, CubeDeformation.NONE),
                PartPose.offsetAndRotation(0, 0, 2.4f, 0.5236f, 0, 0));
        // The tip's -1.1868 rad pitch cuts the net bend back to 0.1397 rad, so the tuft points
        // mostly up. Its two zero-thickness planes cross at right angles so it shows from any
        // side.
        t3.addOrReplaceChild("tail_tip", CubeListBuilder.create()
                .texOffs(0, 100).addBox("tail_tip_a", -2f, -5.5f, 0f, 4, 6, 0f, CubeDeformation.NONE)   // crossed planes
                .texOffs(26, 49).addBox("tail_tip_b", 0f, -5.5f, -2f, 0, 6, 4, CubeDeformation.NONE),
                PartPose.offsetAndRotation(0, 0, 1.3f, -1.1868f, 0, 0));

        // legs — short pegs under the belly
        body.addOrReplaceChild("leg_front_l", CubeListBuilder.create()
                .texOffs(0, 78).addBox("leg_front_l", -1.5f, 0f, -1.5f, 3, 5, 3, CubeDeformation.NONE),
                PartPose.offsetAndRotation(-3, 2, -4.5f, 0, 0, 0));
        // Legs pivot at body y=2 and reach 5px down to y=7. With body at -7 under a root at 24,
        // the feet land at 24 - 7 + 7 = 24, the root pivot.
        body.addOrReplaceChild("leg_front_r", CubeListBuilder.create()
                .texOffs(12, 78).addBox("leg_front_r", -1.5f, 0f, -1.5f, 3, 5, 3, CubeDeformation.NONE),
                PartPose.offsetAndRotation(3, 2, -4.5f, 0, 0, 0));
        // All four legs share one box size and differ only in texture offset and pivot.
        body.addOrReplaceChild("leg_back_l", CubeListBuilder.create()
                .texOffs(24, 78).addBox("leg_back_l", -1.5f, 0f, -1.5f, 3, 5, 3, CubeDeformation.NONE),
                PartPose.offsetAndRotation(-4, 2, 1.5f, 0, 0, 0));
        // The back pair sits at x ±4 and z=1.5, wider than the front pair at x ±3 and 6px behind
        // it.
        body.addOrReplaceChild("leg_back_r", CubeListBuilder.create()
                .texOffs(36, 78).addBox("leg_back_r", -1.5f, 0f, -1.5f, 3, 5, 3, CubeDeformation.NONE),
                PartPose.offsetAndRotation(4, 2, 1.5f, 0, 0, 0));

        return LayerDefinition.create(mesh, TEX_W, TEX_H);
    }
}
