package net.mcreator.u.display;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

/** Anything a sealed pipe can deliver fluid into. */
public interface PipeInlet {
    /** Takes fluid arriving from the given side and returns how much was accepted. */
    int receive(FluidStack fluid, Direction fromSide);

    /** Whether fluid arriving from the given side would be taken. */
    boolean accepts(FluidStack fluid, Direction fromSide);

    /** The inlet at a position; a tank block part resolves to the block entity at its base. */
    static PipeInlet at(Level level, BlockPos n) {
        // A block entity that is itself an inlet wins.
        if (level.getBlockEntity(n) instanceof PipeInlet in) return in;
        BlockState s = level.getBlockState(n);
        // Any other part of a tank maps to its base block entity.
        if (s.getBlock() instanceof NullTankBlock
                && level.getBlockEntity(NullTankBlock.base(n, s)) instanceof PipeInlet in) return in;
        // Null when nothing at the position takes pipe fluid.
        return null;
    }
}
