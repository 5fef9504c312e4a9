// Stand-in for Minecraft's FogShape (not served here): only what this mod calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER
}
