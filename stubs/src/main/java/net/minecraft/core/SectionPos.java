// Stand-in for Minecraft's SectionPos (not served here): only what this mod calls.
package net.minecraft.core;

import net.minecraft.util.Mth;

public class SectionPos {
    public static int blockToSectionCoord(int c) {
        return c >> 4;
    }

    public static int blockToSectionCoord(double c) {
        return Mth.floor(c) >> 4;
    }
}
