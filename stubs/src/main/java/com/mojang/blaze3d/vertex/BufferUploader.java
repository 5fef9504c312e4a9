// Stand-in for Minecraft's BufferUploader (not served here): only what this mod calls.
package com.mojang.blaze3d.vertex;

/** Draws nothing: there is no GL here. */
public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
