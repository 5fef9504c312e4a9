// Stand-in for NeoForge's FluidInteractionRegistry (not served here): only what this mod calls.
package net.neoforged.neoforge.fluids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

/** What a fluid does when it meets others (lava and water make stone...): checked when the fluid's block updates. */
public final class FluidInteractionRegistry {
    private static final Map<FluidType, List<InteractionInformation>> INTERACTIONS = new HashMap<>();

    private FluidInteractionRegistry() {
    }

    public static synchronized void addInteraction(FluidType source, InteractionInformation interaction) {
        INTERACTIONS.computeIfAbsent(source, s -> new ArrayList<>()).add(interaction);
    }

    /** Runs the first interaction of the fluid at pos that applies towards any neighbour; true if one ran. */
    public static boolean canInteract(Level level, BlockPos pos) {
        FluidState state = level.getFluidState(pos);
        List<InteractionInformation> list = INTERACTIONS.get(state.getType().getFluidType());
        if (list == null)
            return false;
        for (Direction direction : Direction.values()) {
            BlockPos relative = pos.relative(direction);
            for (InteractionInformation info : list)
                if (info.predicate().test(level, pos, relative, state)) {
                    info.interaction().interact(level, pos, relative, state);
                    return true;
                }
        }
        return false;
    }

    public record InteractionInformation(HasFluidInteraction predicate, FluidInteraction interaction) {
    }

    @FunctionalInterface
    public interface HasFluidInteraction {
        boolean test(Level level, BlockPos currentPos, BlockPos relativePos, FluidState currentState);
    }

    @FunctionalInterface
    public interface FluidInteraction {
        void interact(Level level, BlockPos currentPos, BlockPos relativePos, FluidState currentState);
    }
}
