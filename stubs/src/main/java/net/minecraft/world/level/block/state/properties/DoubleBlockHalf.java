// Stand-in for Minecraft's DoubleBlockHalf (not served here): only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
