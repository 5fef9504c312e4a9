// Stand-in for Minecraft's RenderType (not served here): only what this mod calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/** A named render state with its vertex format; the vanilla factories hand out one object per name and texture. */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType cached(String name, ResourceLocation texture, VertexFormat format, VertexFormat.Mode mode,
            boolean sort) {
        // The key becomes the type's name, so entityCutout(t) is named "entity_cutout[" + t + "]"
        // and shows under that name in toString and in the buffer source's vertex tally; vanilla
        // names it just "entity_cutout".
        String key = texture == null ? name : name + "[" + texture + "]";
        return CACHE.computeIfAbsent(key, k -> {
            CompositeState.Builder b = CompositeState.builder();
            if (texture != null) b.setTextureState(new TextureStateShard(texture, false, false));
            // Every cached type gets buffer size 1536, affectsCrumbling true, an outline flag of
            // true and the builder's default shards apart from the texture; vanilla sets these per
            // type, with its own shader, transparency, lightmap and other shards.
            return create(k, format, mode, 1536, true, sort, b.createCompositeState(true));
        });
    }

    private static RenderType entity(String name, ResourceLocation texture, boolean sort) {
        return cached(name, texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, sort);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return entity("entity_solid", texture, false);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture, true);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return entity("entity_translucent_cull", texture, true);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return entity("eyes", texture, false);
    }

    public static RenderType outline(ResourceLocation texture) {
        return cached("outline", texture, DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType text(ResourceLocation texture) {
        return cached("text", texture, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType translucent() {
        return cached("translucent", null, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, true);
    }

    public static RenderType solid() {
        return cached("solid", null, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType cutout() {
        return cached("cutout", null, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType lines() {
        return cached("lines", null, DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, false);
    }

    public static RenderType debugQuads() {
        return cached("debug_quads", null, DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, false);
    }

    public static RenderType gui() {
        return cached("gui", null, DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, false);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    /**
     * Always empty, as CompositeRenderType does not override it; vanilla's composite types return
     * their outline type when their state affects outlines.
     */
    public Optional<RenderType> outline() {
        return Optional.empty();
    }

    /** Sets the state up, "uploads" the mesh (nothing to upload to) and clears the state. */
    public void draw(MeshData mesh) {
        setupRenderState();
        mesh.close();
        clearRenderState();
    }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            // Only the name here; vanilla prints "RenderType[", the name, a colon and the
            // composite state.
            return name;
        }
    }

    public static final class CompositeState {
        final java.util.List<RenderStateShard> states;
        final boolean outline;

        private CompositeState(java.util.List<RenderStateShard> states, boolean outline) {
            this.states = states;
            this.outline = outline;
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public String toString() {
            return states.toString();
        }

        public static class Builder {
            private ShaderStateShard shaderState = NO_SHADER;
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;
            private OutputStateShard outputState = MAIN_TARGET;
            private TexturingStateShard texturingState = new TexturingStateShard("default_texturing", () -> { }, () -> { });
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
            private LineStateShard lineState = DEFAULT_LINE;

            public Builder setShaderState(ShaderStateShard s) {
                shaderState = s;
                return this;
            }

            public Builder setTextureState(EmptyTextureStateShard s) {
                textureState = s;
                return this;
            }

            public Builder setTransparencyState(TransparencyStateShard s) {
                transparencyState = s;
                return this;
            }

            public Builder setDepthTestState(DepthTestStateShard s) {
                depthTestState = s;
                return this;
            }

            public Builder setCullState(CullStateShard s) {
                cullState = s;
                return this;
            }

            public Builder setLightmapState(LightmapStateShard s) {
                lightmapState = s;
                return this;
            }

            public Builder setOverlayState(OverlayStateShard s) {
                overlayState = s;
                return this;
            }

            public Builder setLayeringState(LayeringStateShard s) {
                layeringState = s;
                return this;
            }

            public Builder setOutputState(OutputStateShard s) {
                outputState = s;
                return this;
            }

            public Builder setTexturingState(TexturingStateShard s) {
                texturingState = s;
                return this;
            }

            public Builder setWriteMaskState(WriteMaskStateShard s) {
                writeMaskState = s;
                return this;
            }

            public Builder setLineState(LineStateShard s) {
                lineState = s;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(java.util.List.of(shaderState, textureState, transparencyState,
                        depthTestState, cullState, lightmapState, overlayState, layeringState, outputState,
                        texturingState, writeMaskState, lineState), outline);
            }
        }
    }
}
