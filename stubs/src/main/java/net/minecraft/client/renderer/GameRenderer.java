// Stand-in for Minecraft's GameRenderer (not served here): only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    /**
     * Built when the class loads and never null, unlike vanilla's shader fields, which stay null
     * until shaders are loaded from resources.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX_COLOR =
            new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle", DefaultVertexFormat.PARTICLE);
    private static final ShaderInstance LIGHTNING =
            new ShaderInstance("rendertype_lightning", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance ENTITY_TRANSLUCENT_CULL =
            new ShaderInstance("rendertype_entity_translucent_cull", DefaultVertexFormat.NEW_ENTITY);
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private float renderDistance;
    /** The menu blur chain; there is no blur pass here, so it stays null (mods read it by reflection). */
    private PostChain blurEffect;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        // 192 blocks, fixed; vanilla recomputes it each frame from the render distance option.
        this.renderDistance = 12 * 16;
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public static ShaderInstance getParticleShader() {
        return PARTICLE;
    }

    public static ShaderInstance getRendertypeLightningShader() {
        return LIGHTNING;
    }

    public static ShaderInstance getRendertypeEntityTranslucentCullShader() {
        return ENTITY_TRANSLUCENT_CULL;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getRenderDistance() {
        return renderDistance;
    }

    public void setRenderDistance(float distance) {
        renderDistance = distance;
    }

    public float getDepthFar() {
        return renderDistance * 4.0f;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }
}
