// Stand-in for Minecraft's RenderStateShard (not served here): only what this mod calls.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A named piece of render state: setup and clear run around a draw (both are GL no-ops here). */
public abstract class RenderStateShard {
    private static final Runnable NOTHING = () -> { };
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(GameRenderer::getPositionColorShader);
    protected static final ShaderStateShard POSITION_TEX_COLOR_SHADER =
            new ShaderStateShard(GameRenderer::getPositionTexColorShader);
    protected static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeLightningShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentCullShader);
    protected static final ShaderStateShard PARTICLE_SHADER = new ShaderStateShard(GameRenderer::getParticleShader);
    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    protected static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency");
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final EmptyTextureStateShard NO_TEXTURE = new EmptyTextureStateShard();
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==", 514);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);
    protected static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering");
    protected static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering");
    protected static final OutputStateShard MAIN_TARGET = new OutputStateShard("main_target");
    protected static final OutputStateShard TRANSLUCENT_TARGET = new OutputStateShard("translucent_target");
    protected static final OutputStateShard ITEM_ENTITY_TARGET = new OutputStateShard("item_entity_target");
    protected static final OutputStateShard WEATHER_TARGET = new OutputStateShard("weather_target");
    protected static final OutputStateShard OUTLINE_TARGET = new OutputStateShard("outline_target");
    protected static final LineStateShard DEFAULT_LINE = new LineStateShard(Optional.of(1.0));

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        /**
         * Kept but never called, since setup is a no-op here; vanilla's shader shard passes the
         * supplier to RenderSystem.setShader when it is set up.
         */
        private final Optional<Supplier<net.minecraft.client.renderer.ShaderInstance>> shader;

        public ShaderStateShard(Supplier<net.minecraft.client.renderer.ShaderInstance> shader) {
            super("shader", NOTHING, NOTHING);
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", NOTHING, NOTHING);
            this.shader = Optional.empty();
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) {
            super("texture", setup, clear);
        }

        EmptyTextureStateShard() {
            this(NOTHING, NOTHING);
        }

        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(NOTHING, NOTHING);
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        protected Optional<ResourceLocation> cutoutTexture() {
            return texture;
        }

        @Override
        public String toString() {
            return name + "[" + texture.get() + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }

        TransparencyStateShard(String name) {
            this(name, NOTHING, NOTHING);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        private final int function;

        /**
         * The name argument is dropped, so every depth shard prints as "depth_test"; vanilla keeps
         * the function name and prints it in brackets after that.
         */
        public DepthTestStateShard(String name, int function) {
            super("depth_test", NOTHING, NOTHING);
            this.function = function;
        }

        public int function() {
            return function;
        }
    }

    /**
     * No toString override, so CULL and NO_CULL both print just "cull", and likewise for lightmap
     * and overlay; vanilla's boolean shards add the flag in brackets.
     */
    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;

        public BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) {
            super(name, setup, clear);
            this.enabled = enabled;
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", NOTHING, NOTHING, cull);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", NOTHING, NOTHING, lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", NOTHING, NOTHING, overlay);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", NOTHING, NOTHING);
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }

        LayeringStateShard(String name) {
            this(name, NOTHING, NOTHING);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }

        OutputStateShard(String name) {
            this(name, NOTHING, NOTHING);
        }
    }

    public static class LineStateShard extends RenderStateShard {
        /**
         * Optional<Double> here where vanilla uses OptionalDouble, and with no toString override
         * the width is never printed, while vanilla prints it in brackets.
         */
        private final Optional<Double> width;

        public LineStateShard(Optional<Double> width) {
            super("line_width", NOTHING, NOTHING);
            this.width = width;
        }
    }
}
