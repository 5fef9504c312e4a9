// Stand-in for Minecraft's DimensionType (not served here): only what this mod calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasFixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm,
        int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(false, true, false, false, -64, 384);
    public static final DimensionType NETHER = new DimensionType(true, false, true, true, 0, 256);
    public static final DimensionType END = new DimensionType(true, false, false, false, 0, 256);
}
