// Stand-in for Minecraft's BooleanOp (not served here): only what this mod calls.
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    ONLY_FIRST
}
