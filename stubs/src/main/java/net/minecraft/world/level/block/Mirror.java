// Stand-in for Minecraft's Mirror (not served here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** The rotation that mirroring a facing amounts to. */
    public Rotation getRotation(Direction d) {
        Direction.Axis axis = d.getAxis();
        return (this != LEFT_RIGHT || axis != Direction.Axis.Z) && (this != FRONT_BACK || axis != Direction.Axis.X)
                ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }
}
