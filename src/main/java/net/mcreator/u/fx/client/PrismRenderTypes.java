/*
 * Supplies two position-colour quad render types for the prism effects, one with translucent
 * blending and one with the additive lightning blend; both skip face culling and write colour
 * only, so they leave the depth buffer unchanged. A third accessor hands out FlameHands' soft
 * type.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Local translucent and additive position-colour render types for the prism effects. */
@OnlyIn(Dist.CLIENT)
final class PrismRenderTypes extends RenderType {
    /**
     * Extending RenderType exists only to reach the protected state constants used below; this
     * private constructor is never called.
     */
    private PrismRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bytes,
            boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, bytes, crumbling, sort, setup, clear);
    }

    static final RenderType GLASS = create("u_prism_glass", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 4096, false, false, CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL).setWriteMaskState(COLOR_WRITE).createCompositeState(false));
    /**
     * Twice the buffer size of GLASS; the lightning blend adds its colour onto what is already
     * drawn.
     */
    static final RenderType LIGHT = create("u_prism_light", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 8192, false, false, CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER).setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL).setWriteMaskState(COLOR_WRITE).createCompositeState(false));

    static RenderType glass() { return GLASS; }
    static RenderType light() { return LIGHT; }
    static RenderType soft() { return FlameHands.softType(); }
}
