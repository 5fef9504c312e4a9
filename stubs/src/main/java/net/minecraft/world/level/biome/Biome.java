// Stand-in for Minecraft's Biome (not served here): only what this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome's climate: whether it has precipitation and its base temperature (snow below 0.15). */
public class Biome {
    private final boolean hasPrecipitation;
    private final float baseTemperature;

    public Biome(boolean hasPrecipitation, float baseTemperature) {
        this.hasPrecipitation = hasPrecipitation;
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    /** The temperature at a height: above y 80 it drops 0.00125 per block, as in Minecraft (without noise). */
    public float getTemperature(BlockPos pos) {
        return pos.getY() > 80 ? baseTemperature - (pos.getY() - 80) * 0.00125F : baseTemperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos) {
        return getTemperature(pos) < 0.15F;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
