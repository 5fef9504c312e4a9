// Stand-in for Minecraft's RenderTarget (not served here): only what this mod calls.
package com.mojang.blaze3d.pipeline;

/** A framebuffer with no GL behind it: keeps its size only. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public int frameBufferId;
    public final boolean useDepth;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }

    public void bindWrite(boolean setViewport) {
    }

    public void unbindWrite() {
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public void clear(boolean clearError) {
    }

    public int getColorTextureId() {
        return 0;
    }

    public void destroyBuffers() {
    }
}
