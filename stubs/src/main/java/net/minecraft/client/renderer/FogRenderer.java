// Stand-in for Minecraft's FogRenderer (not served here): only what this mod calls.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
