// Stand-in for Minecraft's Path (not served here): only what this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A list of positions to walk through towards a target, and whether it gets there. */
public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public boolean canReach() {
        return reached;
    }

    public BlockPos getTarget() {
        return target;
    }
}
