package net.mcreator.u.display;

import java.util.HashSet;
import java.util.Set;

import net.mcreator.u.cauldron.FluidFlow;
import net.mcreator.u.cauldron.GlassPipeBlock;
import net.mcreator.u.cauldron.GlassPipeBlockEntity;
import net.mcreator.u.cauldron.NetheriteCauldronBlock;
import net.mcreator.u.nullforge.NullForgeBlock;
import net.mcreator.u.nullforge.NullForgeBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

/** Walks a pipe network to find out whether anything downstream would take the given fluid. */
public final class PipeNet {
    private PipeNet() {}

    /**
     * Cap on visited pipe and side pairs. Hitting it counts as no demand.
     */
    private static final int MAX = 512;

    public static boolean demand(Level level, BlockPos pipe, Direction from, FluidStack fluid) {
        // A null level or an empty fluid is reported as demand.
        if (level == null || fluid.isEmpty()) return true;
        return walk(level, pipe, from, fluid, new HashSet<>());
    }

    /** Each pipe/entry-side pair is visited once; the walk gives up after MAX visits. */
    private static boolean walk(Level level, BlockPos pos, Direction from, FluidStack fluid, Set<Long> seen) {
        // Key packs the position with the entry side: ordinal 0..5, or 7 when there is no entry
        // side.
        if (!seen.add(pos.asLong() * 8L + (from == null ? 7 : from.ordinal())) || seen.size() > MAX) return false;
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof SealedPipeBlock) {
            for (Direction d : Direction.values()) {
                // Tries every open face except the one the fluid came in by.
                if (d != from && s.getValue(SealedPipeBlock.side(d)) && sinkSealed(level, pos, d, fluid, seen))
                    return true;
            }
            return false;
        }
        if (s.getBlock() instanceof GlassPipeBlock) {
            // Glass pipes only pass fluid horizontally.
            for (Direction d : FluidFlow.HORIZ) {
                if (d == from || !s.getValue(NetheriteCauldronBlock.side(d))) continue;
                BlockPos n = pos.relative(d);
                BlockState ns = level.getBlockState(n);
                // Cauldrons are never counted as a sink.
                if (ns.getBlock() instanceof NetheriteCauldronBlock) continue;
                if (level.getBlockEntity(n) instanceof NullForgeBlockEntity m) {
                    if (NullForgeBlock.inletToward(ns, d.getOpposite()) && m.acceptsPipe(fluid)) return true;
                } else if (level.getBlockEntity(n) instanceof GlassPipeBlockEntity g) {
                    // A neighbouring glass pipe counts only while it holds under 250 of no other
                    // fluid and something beyond it takes the fluid.
                    if (g.accepts(fluid) && walk(level, n, d.getOpposite(), fluid, seen)) return true;
                } else if (FluidFlow.canSpill(level, n, fluid.getFluid())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** Whatever is on the far side of an open sealed-pipe face: a forge inlet, another sealed
     *  pipe with room, a pipe inlet, or open ground the fluid could spill onto (never upward). */
    private static boolean sinkSealed(Level level, BlockPos pos, Direction d, FluidStack fluid, Set<Long> seen) {
        BlockPos n = pos.relative(d);
        BlockState ns = level.getBlockState(n);
        // Cauldrons are never counted as a sink.
        if (ns.getBlock() instanceof NetheriteCauldronBlock) return false;
        if (level.getBlockEntity(n) instanceof NullForgeBlockEntity m)
            return NullForgeBlock.inletToward(ns, d.getOpposite()) && m.acceptsPipe(fluid);
        if (!SealedPipeBlock.connects(ns, d)) {
            // An open face with no connecting neighbour spills onto the ground, but never upward.
            return d != Direction.UP && FluidFlow.canSpill(level, n, fluid.getFluid());
        }
        if (ns.getBlock() instanceof SealedPipeBlock) {
            // A sealed pipe holding 250 or more, or holding a different fluid, has no room.
            if (level.getBlockEntity(n) instanceof SealedPipeBlockEntity p
                    && (p.tank.getFluidAmount() >= 250 || (p.tank.getFluidAmount() > 0
                            && !FluidStack.isSameFluidSameComponents(p.tank.getFluid(), fluid)))) return false;
            return walk(level, n, d.getOpposite(), fluid, seen);
        }
        // Otherwise the neighbour must be an inlet that takes the fluid from this side.
        PipeInlet in = PipeInlet.at(level, n);
        return in != null && in.accepts(fluid, d.getOpposite());
    }

}
