// Stand-in for Minecraft's GlStateManager (not served here): only what this mod calls.
package com.mojang.blaze3d.platform;

/** No GL here: every call is a no-op and queries answer 0. */
public class GlStateManager {
    public static int _getTexLevelParameter(int target, int level, int pname) {
        return 0;
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glBlitFrameBuffer(int x0, int y0, int x1, int y1, int dx0, int dy0, int dx1, int dy1, int mask,
            int filter) {
    }
}
