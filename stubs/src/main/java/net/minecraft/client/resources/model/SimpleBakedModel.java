// Stand-in for Minecraft's SimpleBakedModel (not served here): only what this mod calls.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A model made of fixed quads: culled ones by face, plus unculled ones. */
public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculledFaces;
    private final Map<Direction, List<BakedQuad>> culledFaces;
    private final TextureAtlasSprite particleIcon;
    private final boolean gui3d;

    /**
     * Takes only quads, particle sprite and the GUI 3D flag; Minecraft's constructor also takes
     * ambient occlusion, block light, transforms and overrides.
     */
    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces,
            TextureAtlasSprite particleIcon, boolean gui3d) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
        this.particleIcon = particleIcon;
        this.gui3d = gui3d;
    }

    /** A full 0..1 cube with the sprite on every face. */
    public static SimpleBakedModel cube(TextureAtlasSprite sprite) {
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) faces.put(d, List.of(face(d, sprite)));
        return new SimpleBakedModel(List.of(), faces, sprite, true);
    }

    /** A flat item-like model: the sprite on a 0..1 square, front and back. */
    public static SimpleBakedModel flat(TextureAtlasSprite sprite) {
        List<BakedQuad> quads = new ArrayList<>();
        quads.add(face(Direction.SOUTH, sprite));
        quads.add(face(Direction.NORTH, sprite));
        return new SimpleBakedModel(quads, new EnumMap<>(Direction.class), sprite, false);
    }

    private static BakedQuad face(Direction d, TextureAtlasSprite s) {
        float[][] c = switch (d) {
            case DOWN -> new float[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};
            case UP -> new float[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
            case NORTH -> new float[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}};
            case SOUTH -> new float[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}};
            case WEST -> new float[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}};
            case EAST -> new float[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}};
        };
        float[][] uv = {{s.getU0(), s.getV0()}, {s.getU0(), s.getV1()}, {s.getU1(), s.getV1()}, {s.getU1(), s.getV0()}};
        int normal = (d.getStepX() * 127 & 0xFF) | (d.getStepY() * 127 & 0xFF) << 8 | (d.getStepZ() * 127 & 0xFF) << 16;
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            int o = i * 8;
            data[o] = Float.floatToRawIntBits(c[i][0]);
            data[o + 1] = Float.floatToRawIntBits(c[i][1]);
            data[o + 2] = Float.floatToRawIntBits(c[i][2]);
            data[o + 3] = -1;
            data[o + 4] = Float.floatToRawIntBits(uv[i][0]);
            data[o + 5] = Float.floatToRawIntBits(uv[i][1]);
            data[o + 6] = 0;
            data[o + 7] = normal;
        }
        return new BakedQuad(data, -1, d, s, true);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    @Override
    public boolean useAmbientOcclusion() {
        // Fixed true here; Minecraft's returns the ambient-occlusion flag the model was built
        // with.
        return true;
    }

    @Override
    public boolean isGui3d() {
        return gui3d;
    }

    @Override
    public boolean usesBlockLight() {
        // Fixed true here; Minecraft's returns the block-light flag given when the model was
        // built.
        return true;
    }

    @Override
    public boolean isCustomRenderer() {
        return false;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return particleIcon;
    }
}
