// Stand-in for Minecraft's CubeDefinition (not served here): only what this mod calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** One box of a CubeListBuilder, baked into a ModelPart.Cube. */
public final class CubeDefinition {
    final String comment;
    final float originX, originY, originZ, sizeX, sizeY, sizeZ;
    final CubeDeformation grow;
    final boolean mirror;
    final float texU, texV;

    CubeDefinition(String comment, float texU, float texV, float originX, float originY, float originZ, float sizeX,
            float sizeY, float sizeZ, CubeDeformation grow, boolean mirror) {
        this.comment = comment;
        this.texU = texU;
        this.texV = texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.grow = grow;
        this.mirror = mirror;
    }

    /**
     * Minecraft multiplies the texture size by a per-cube texture scale; this stub has none and
     * passes texWidth and texHeight unchanged.
     */
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube((int) texU, (int) texV, originX, originY, originZ, sizeX, sizeY, sizeZ, grow.growX,
                grow.growY, grow.growZ, mirror, texWidth, texHeight);
    }
}
