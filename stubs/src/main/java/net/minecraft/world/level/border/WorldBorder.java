// Stand-in for Minecraft's WorldBorder (not served here): only what this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around a centre; the default is Minecraft's 59,999,968-block world. */
public class WorldBorder {
    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(double x, double z) {
        return x >= centerX - size / 2 && x < centerX + size / 2 && z >= centerZ - size / 2 && z < centerZ + size / 2;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5);
    }
}
