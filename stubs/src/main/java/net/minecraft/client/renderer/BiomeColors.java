// Stand-in for Minecraft's BiomeColors (not served here): only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    /** Biomes are not modelled here: every biome has the default water colour. */
    public static final int DEFAULT_WATER_COLOR = 0x3F76E4;

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        return DEFAULT_WATER_COLOR;
    }
}
