package net.mcreator.u.cauldron;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.u.display.PipeInlet;
import net.mcreator.u.display.PipeNet;
import net.mcreator.u.nullforge.NullForgeBlock;
import net.mcreator.u.nullforge.NullForgeBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * A pipe's hidden tank plus its synced flow state — {@link #from} (which side the flow enters) and
 * {@link #outMask} (which spouts are moving fluid) — used by the renderer to draw the stream.
 */
public class GlassPipeBlockEntity extends BlockEntity implements PipeInlet {
    /**
     * Both accepts(f) and the tank's own limit cap it at this amount in mB.
     */
    public static final int CAPACITY = 250; // a quarter bucket
    // server side: how much each free spout has poured since it last deposited a full bucket
    public final int[] spilled = new int[4];
    /**
     * Lets serverTick re-sync only when the total spilled crosses a 40 mB step, not on every mB.
     */
    private int spillShown; // the spill step as last synced to clients

    // which side the incoming flow enters (-1 = none)
    public int from = -1;
    private final int[] outTimer = new int[4]; // server: ticks each outlet stays in the mask after it last moved fluid
    private int inTimer; // server: ticks left since the last inflow during which the pipe still counts as flowing
    // the bitmask of outlet sides that moved fluid recently, rebuilt every tick from outTimer; saved + synced
    public int outMask;
    public boolean flowing; // fed recently or still holding fluid; saved + synced
    public FluidStack shown = FluidStack.EMPTY; // the fluid last received, kept for rendering after the tank empties
    private int wet; // server: ticks the tank has held fluid, up to 16; outflow starts once it reaches 16
    public float wetClient; // client: the same count, driven by {@link #flowing} each tick
    public final FluidTank tank = new FluidTank(CAPACITY) {
        @Override
        protected void onContentsChanged() {
            // Marks the entity dirty on every fill or drain so the tank gets saved.
            setChanged();
        }
    };

    public GlassPipeBlockEntity(BlockPos pos, BlockState state) {
        super(CauldronRegistry.PIPE_BE.get(), pos, state);
    }

    /** fills the tank with as much of {@code stack} as fits, entering from {@code fromSide}; returns the
     * amount accepted. */
    @Override
    public int receive(FluidStack stack, Direction fromSide) {
        int acc = tank.fill(stack, IFluidHandler.FluidAction.EXECUTE);
        // from, inTimer and shown change only when some fluid was actually taken; a refused offer
        // leaves them as they were.
        if (acc > 0) {
            from = FluidFlow.index(fromSide);
            inTimer = 20; // keeps the pipe flowing this long
            if (shown.isEmpty() || !FluidStack.isSameFluidSameComponents(shown, stack))
                shown = stack.copyWithAmount(1);
        }
        return acc;
    }

    /** the {@link PipeInlet} check: room for the fluid here, and demand for it further down the network
     * as reported by {@link PipeNet#demand}. */
    @Override
    public boolean accepts(FluidStack fluid, Direction fromSide) {
        return accepts(fluid) && demand(fluid, fromSide);
    }

    // per-side cache so the network demand is computed at most once per game tick
    private final long[] demandTick = {-1, -1, -1, -1, -1, -1};
    private final boolean[] demandVal = new boolean[6];

    private boolean demand(FluidStack fluid, Direction fromSide) {
        // With no level yet, demand is assumed.
        if (level == null) return true;
        int d = fromSide.ordinal();
        long now = level.getGameTime();
        if (demandTick[d] != now) {
            demandTick[d] = now;
            demandVal[d] = PipeNet.demand(level, worldPosition, fromSide, fluid);
        }
        return demandVal[d];
    }

    public boolean accepts(FluidStack f) {
        // Needs free room below CAPACITY, and either an empty tank or the same fluid with the same
        // components.
        return tank.getFluidAmount() < CAPACITY
                && (tank.isEmpty() || FluidStack.isSameFluidSameComponents(tank.getFluid(), f));
    }

    /** is this side a live arm with nothing connected to it? */
    private boolean openEnd(Direction side) {
        BlockState s = getBlockState();
        if (s.getBlock() instanceof GlassPipeBlock gp && s.getValue(NetheriteCauldronBlock.side(side)))
            return !gp.connects(level.getBlockState(worldPosition.relative(side)), side);
        return false;
    }

    /** should the spout on this side draw its pour? True while flowing, the side is in the synced
     * {@link #outMask} and it is an open end. */
    public boolean pouring(Direction side) {
        // Reads only synced fields and the block state, so it works on the client. level is
        // checked before openEnd, which reads the neighbour.
        return flowing && (outMask >> FluidFlow.index(side) & 1) != 0
                && level != null && openEnd(side);
    }

    /**
     * wet rises by one per tick while holding fluid, up to 16. It resets only when the tank is
     * empty and inTimer has run out, so a brief gap in supply keeps it.
     */
    static void serverTick(Level level, BlockPos pos, BlockState state, GlassPipeBlockEntity be) {
        // count up while holding fluid; reset once empty and no longer fed
        if (!be.tank.isEmpty() && be.wet < 16) be.wet++;
        else if (be.tank.isEmpty() && be.inTimer == 0) be.wet = 0;
        // push: collect every live arm other than the inlet that can take the fluid
        if (!be.tank.isEmpty() && be.wet >= 16) {
            List<Direction> outs = new ArrayList<>();
            for (Direction d : FluidFlow.HORIZ) {
                // Never push back out the inlet side or through a closed arm.
                if (FluidFlow.index(d) == be.from || !state.getValue(NetheriteCauldronBlock.side(d)))
                    continue;
                BlockPos n = pos.relative(d);
                // Cauldrons next to an arm never receive fluid here.
                if (level.getBlockState(n).getBlock() instanceof NetheriteCauldronBlock) continue;
                if (level.getBlockEntity(n) instanceof NullForgeBlockEntity nf) {
                    if (!NullForgeBlock.inletToward(level.getBlockState(n), d.getOpposite())
                            || !nf.acceptsPipe(be.tank.getFluid())) continue;
                    outs.add(d);
                } else if (level.getBlockEntity(n) instanceof GlassPipeBlockEntity other) {
                    if (other.accepts(be.tank.getFluid(), d.getOpposite())) outs.add(d);
                } else if (be.openEnd(d) && FluidFlow.canSpill(level, n, be.tank.getFluid().getFluid())) {
                    outs.add(d);
                }
            }
            // split up to 40 mB per tick evenly between the outlets, at least 1 mB each
            int share = outs.isEmpty() ? 0 : Math.max(1, Math.min(40, be.tank.getFluidAmount()) / outs.size());
            for (Direction d : outs) {
                if (be.tank.isEmpty()) break;
                BlockPos n = pos.relative(d);
                // Copied before draining, so the deposit still knows the fluid kind if this drain
                // empties the tank.
                FluidStack kind = be.tank.getFluid().copy();
                int spout = FluidFlow.index(d);
                if (level.getBlockEntity(n) instanceof NullForgeBlockEntity nf) {
                    // The drain is simulated first, and only the amount the forge took is drained
                    // for real.
                    int acc = nf.nullTank.fill(be.tank.drain(share, IFluidHandler.FluidAction.SIMULATE),
                            IFluidHandler.FluidAction.EXECUTE);
                    if (acc > 0) {
                        be.tank.drain(acc, IFluidHandler.FluidAction.EXECUTE);
                        be.outTimer[spout] = 20;
                    }
                } else if (level.getBlockEntity(n) instanceof GlassPipeBlockEntity other) {
                    int acc = other.receive(be.tank.drain(share, IFluidHandler.FluidAction.SIMULATE), d.getOpposite());
                    if (acc > 0) {
                        be.tank.drain(acc, IFluidHandler.FluidAction.EXECUTE);
                        be.outTimer[spout] = 20;
                    }
                } else {
                    // a free spout: pour out, and deposit the fluid in the world once a full bucket has passed
                    be.spilled[spout] += be.tank.drain(share, IFluidHandler.FluidAction.EXECUTE).getAmount();
                    be.outTimer[spout] = 20; // stays in the outlet mask this long
                    if (be.spilled[spout] >= 1000) {
                        be.spilled[spout] -= 1000;
                        FluidFlow.deposit(level,
                                FluidFlow.landing(level, n, kind.getFluid()), kind);
                    }
                }
            }
        }
        // rebuild the outlet mask and the flowing flag, and sync them to the client when they change
        int mask = 0;
        // A timer set to 20 keeps its bit for 20 ticks, 20 down to 1, then drops out.
        for (int i = 0; i < 4; i++)
            if (be.outTimer[i] > 0) { be.outTimer[i]--; mask |= 1 << i; }
        if (be.inTimer > 0) be.inTimer--;
        boolean flow = be.inTimer > 0 || !be.tank.isEmpty(); // fed recently, or still holding fluid
        // the spilled amounts are also re-synced, in steps of 40 mB
        int spillStep = (be.spilled[0] + be.spilled[1] + be.spilled[2] + be.spilled[3]) / 40;
        if (mask != be.outMask || flow != be.flowing || spillStep != be.spillShown) {
            be.spillShown = spillStep;
            be.outMask = mask;
            be.flowing = flow;
            be.setChanged();
            // Flag 3 also notifies clients; they then get the full update tag below.
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    /** client-side: advances {@link #wetClient} while {@link #flowing} (which holds 20 ticks past the last
     * inflow) and spawns splashes at the pouring spouts. */
    static void clientTick(Level level, BlockPos pos, BlockState state, GlassPipeBlockEntity be) {
        // The client count drops straight to 0 once flowing is false, rather than draining away.
        if (be.flowing) be.wetClient = Math.min(16f, be.wetClient + 1f);
        else be.wetClient = 0f;
        if (be.shown.isEmpty()) return; // no fluid seen yet
        for (Direction d : FluidFlow.HORIZ) {
            if (be.pouring(d)) FluidFlow.splash(level, pos, d, 0.75,
                    be.shown.getFluid());
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.put("Tank", tank.writeToNBT(reg, new CompoundTag()));
        tag.putInt("From", from);
        tag.putInt("Out", outMask);
        tag.putBoolean("Flowing", flowing);
        tag.putIntArray("Spilled", spilled);
        // Shown is written only when non-empty. On load, a missing entry gives EMPTY.
        if (!shown.isEmpty()) tag.put("Shown", shown.save(reg));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        tank.readFromNBT(reg, tag.getCompound("Tank"));
        // Older saves without From load with no inlet side.
        from = tag.contains("From") ? tag.getInt("From") : -1;
        outMask = tag.getInt("Out");
        flowing = tag.getBoolean("Flowing");
        int[] sp = tag.getIntArray("Spilled");
        // Copies at most four entries. If the saved array is shorter, the remaining entries keep
        // their current values.
        for (int i = 0; i < 4 && i < sp.length; i++) spilled[i] = sp[i];
        shown = tag.contains("Shown") ? FluidStack.parseOptional(reg, tag.getCompound("Shown")) : FluidStack.EMPTY;
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // Clients get the whole saved state: tank, from, outMask, flowing, spilled and shown. wet,
        // inTimer and outTimer are never saved, so they start from 0 after a load.
        return saveWithoutMetadata(reg);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
