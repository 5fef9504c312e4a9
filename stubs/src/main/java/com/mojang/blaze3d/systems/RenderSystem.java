// Stand-in for Minecraft's RenderSystem (not served here): only what this mod calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** No GL here: the state calls only keep the values that can be read back. */
public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW_APPLIED = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f TEXTURE = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static float fogStart, fogEnd = 1f;
    private static FogShape fogShape = FogShape.SPHERE;
    private static Supplier<ShaderInstance> shader;
    private static boolean blend, depthTest = true, depthMask = true;
    private static int depthFunc = 515;

    /**
     * Checks nothing, unlike Minecraft, which throws when called off the render thread.
     */
    public static void assertOnRenderThread() {
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void applyModelViewMatrix() {
        MODEL_VIEW_APPLIED.set(MODEL_VIEW);
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_APPLIED;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static void setProjectionMatrix(Matrix4f m, VertexSorting sorting) {
        PROJECTION.set(m);
        vertexSorting = sorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static void resetTextureMatrix() {
        TEXTURE.identity();
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /**
     * Does nothing here, whereas Minecraft's version sets the default source-alpha blend function.
     */
    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void depthFunc(int func) {
        depthFunc = func;
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static void setShaderFogShape(FogShape shape) {
        fogShape = shape;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void setShader(Supplier<ShaderInstance> s) {
        shader = s;
    }

    /**
     * Textures are neither bound nor recorded, so nothing can be read back as Minecraft's
     * getShaderTexture allows.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static void setShaderTexture(int unit, int textureId) {
    }

    /**
     * Binds nothing, unlike Minecraft, which binds the texture in GL.
     */
    public static void bindTexture(int id) {
    }
}
