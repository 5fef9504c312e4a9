// Stand-in for Minecraft's Unit (not served here): only what this mod calls.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
