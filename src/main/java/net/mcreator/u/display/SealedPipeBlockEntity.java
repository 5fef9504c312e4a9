package net.mcreator.u.display;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.u.cauldron.FluidFlow;
import net.mcreator.u.cauldron.NetheriteCauldronBlock;
import net.mcreator.u.nullforge.NullForgeBlock;
import net.mcreator.u.nullforge.NullForgeBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Holds the sealed pipe's materials and its small fluid tank.
 *
 * <p>{@link #serverTick} drains the tank into connected pipes, NullTanks and Null Forge inlets,
 * and spills from open ends through {@link FluidFlow}. Visual state (output sides, flow, spill
 * step) is synced with a block update whenever it changes.
 */
public class SealedPipeBlockEntity extends BlockEntity implements PipeInlet {

	/** Tank capacity in millibuckets. */
	public static final int CAPACITY = 250;

	// --- Identity ---
	public String block = "minecraft:copper_block";
	/**
	 * These defaults match the fallbacks in initFrom and loadAdditional.
	 */
	public String pane = "minecraft:glass_pane";

	// --- The pipe's fluid ---
	public final FluidTank tank = new FluidTank(CAPACITY) {
		@Override
		protected void onContentsChanged() {
			// Any fill or drain marks the entity for saving.
			setChanged();
		}
	};
	/** Spilled amount per side; every 1000 deposits fluid in the world. */
	public final int[] spilled = new int[6];
	/** Spill total / 40 as last synced; a change triggers a block update. */
	private int spillShown;
	/** Side the current stream came in on - the drain never recycles what it was just given. */
	public int from = -1;
	/** Ticks each side stays marked as outputting after a transfer. */
	private final int[] outTimer = new int[6];
	/** Ticks left since fluid last arrived; keeps the pipe flowing between deliveries. */
	private int inTimer;

	// --- Presentation (synced while it changes; the client only animates) ---
	public int outMask;
	public boolean flowing;
	public FluidStack shown = FluidStack.EMPTY;

	/** Server: ticks the tank has held fluid, up to 16; draining starts at 16. */
	private int wet;
	/** Client-side wetness ramp while flowing. */
	public float wetClient;

	/** Set when a creative player breaks the block, so no item drops. */
	boolean noDrop;

	public SealedPipeBlockEntity(BlockPos pos, BlockState state) {
		super(DisplayRegistry.PIPE_BE.get(), pos, state);
	}

	public void initFrom(ItemStack stack) {
		CompoundTag t = DisplayMaterials.data(stack);
		block = DisplayMaterials.str(t, "block", "minecraft:copper_block");
		pane = DisplayMaterials.str(t, "pane", "minecraft:glass_pane");
		setChanged();
		if (level != null && !level.isClientSide)
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}

	public ItemStack toItem(int count) {
		return SealedPipeItem.make(block, pane, count);
	}

	// --- PipeInlet ---
	@Override
	public boolean accepts(FluidStack stack, Direction fromSide) {
		// Also asks the pipe network whether anything downstream wants this fluid.
		return tank.getFluidAmount() < CAPACITY && (tank.isEmpty() || FluidStack.isSameFluidSameComponents(tank.getFluid(), stack))
				&& demand(stack, fromSide);
	}

	/** Per-side demand cache, refreshed at most once per game tick. */
	private final long[] demandTick = { -1, -1, -1, -1, -1, -1 };
	private final boolean[] demandVal = new boolean[6];

	private boolean demand(FluidStack stack, Direction fromSide) {
		// Without a level the network cannot be asked, so demand is assumed.
		if (level == null) return true;
		int i = fromSide.ordinal();
		long now = level.getGameTime();
		// The first query on a side in a tick is cached. Later calls that tick reuse it, even for
		// a different stack.
		if (demandTick[i] != now) {
			demandTick[i] = now;
			demandVal[i] = PipeNet.demand(level, worldPosition, fromSide, stack);
		}
		return demandVal[i];
	}

	@Override
	public int receive(FluidStack stack, Direction fromSide) {
		// Only a fill that actually moves fluid updates the feed side, the arrival timer and the
		// shown fluid.
		int filled = tank.fill(stack, IFluidHandler.FluidAction.EXECUTE);
		if (filled > 0) {
			from = fromSide.ordinal();
			inTimer = 20;
			// Shown only marks the fluid kind, so its amount is 1.
			if (shown.isEmpty() || !FluidStack.isSameFluidSameComponents(shown, stack)) shown = stack.copyWithAmount(1);
		}
		return filled;
	}

	/** Whether this pipe has an arm on the given side. */
	public boolean arm(Direction d) {
		// Checks the block type first, so the arm property is never read from a state that lacks
		// it.
		return getBlockState().getBlock() instanceof SealedPipeBlock && getBlockState().getValue(SealedPipeBlock.side(d));
	}

	/** The side is an OPEN end - an arm with nothing joined beyond it. */
	public boolean openEnd(Direction d) {
		return level != null && arm(d)
				&& !SealedPipeBlock.connects(level.getBlockState(worldPosition.relative(d)), d);
	}

	/** A non-upward open end that is currently outputting while the pipe flows. */
	public boolean pouring(Direction d) {
		// Bit i of outMask is set while side i output within the last 20 ticks.
		return flowing && d != Direction.UP && (outMask >> d.ordinal() & 1) != 0 && openEnd(d);
	}

	// --- The drain ---

	static void serverTick(Level level, BlockPos pos, BlockState state, SealedPipeBlockEntity be) {
		// Wetness counts up while fluid is held. It resets only once the tank is empty and no
		// fluid arrived in the last 20 ticks.
		if (!be.tank.isEmpty() && be.wet < 16) be.wet++;
		else if (be.tank.isEmpty() && be.inTimer == 0) be.wet = 0;
		// Draining waits 16 ticks after fluid first stays in the tank.
		if (!be.tank.isEmpty() && be.wet >= 16) {
			FluidStack kind = be.tank.getFluid();
			List<Direction> out = new ArrayList<>();
			for (Direction d : Direction.values()) {
				if (d.ordinal() == be.from) continue; // never recycle its own feed
				if (!state.getValue(SealedPipeBlock.side(d))) continue;
				BlockPos nb = pos.relative(d);
				BlockState ns = level.getBlockState(nb);
				// Cauldrons only feed pipes and never receive from them.
				if (ns.getBlock() instanceof NetheriteCauldronBlock) continue;
				// A forge must face its inlet here and accept this fluid. It is never spilled
				// into.
				if (level.getBlockEntity(nb) instanceof NullForgeBlockEntity forge) {
					if (NullForgeBlock.inletToward(ns, d.getOpposite()) && forge.acceptsPipe(kind)) out.add(d);
					continue;
				}
				PipeInlet inlet = SealedPipeBlock.connects(ns, d) ? PipeInlet.at(level, nb) : null;
				if (inlet != null) {
					if (inlet.accepts(kind, d.getOpposite())) out.add(d);
				} else if (d != Direction.UP && be.openEnd(d) && FluidFlow.canSpill(level, nb, kind.getFluid())) out.add(d);
			}
			// Splits at most 40 mB per tick, with at least 1 each. Example: 250 mB over 3 outputs
			// gives 13 each. With 1 mB, the first side takes it and the loop stops.
			int each = out.isEmpty() ? 0 : Math.max(1, Math.min(40, be.tank.getFluidAmount()) / out.size());
			for (Direction d : out) {
				if (be.tank.isEmpty()) break;
				BlockPos nb = pos.relative(d);
				// Copied before draining because the tank may empty before a deposit.
				FluidStack outKind = be.tank.getFluid().copy();
				int oi = d.ordinal();
				if (level.getBlockEntity(nb) instanceof NullForgeBlockEntity forge) {
					// Simulate the drain, fill the forge's tank, then drain what it took.
					int taken = forge.nullTank.fill(be.tank.drain(each, IFluidHandler.FluidAction.SIMULATE), IFluidHandler.FluidAction.EXECUTE);
					if (taken > 0) {
						be.tank.drain(taken, IFluidHandler.FluidAction.EXECUTE);
						be.outTimer[oi] = 20;
					}
					continue;
				}
				PipeInlet inlet = SealedPipeBlock.connects(level.getBlockState(nb), d) ? PipeInlet.at(level, nb) : null;
				if (inlet != null) {
					// Drains only what the receiver actually took, so a partial fill loses
					// nothing.
					FluidStack offer = be.tank.drain(each, IFluidHandler.FluidAction.SIMULATE);
					int taken = inlet.receive(offer, d.getOpposite());
					if (taken > 0) {
						be.tank.drain(taken, IFluidHandler.FluidAction.EXECUTE);
						be.outTimer[oi] = 20;
					}
				} else {
					// Spill from an open end; every 1000 mB deposits fluid where it lands
					be.spilled[oi] += be.tank.drain(each, IFluidHandler.FluidAction.EXECUTE).getAmount();
					be.outTimer[oi] = 20;
					if (be.spilled[oi] >= 1000) {
						// The remainder above 1000 carries over to the next deposit.
						be.spilled[oi] -= 1000;
						FluidFlow.deposit(level, FluidFlow.landing(level, nb, outKind.getFluid()), outKind);
					}
				}
			}
		}
		// The bit is set before the countdown, so a timer of 20 shows for 20 ticks.
		int mask = 0;
		for (int i = 0; i < 6; i++)
			if (be.outTimer[i] > 0) {
				be.outTimer[i]--;
				mask |= 1 << i;
			}
		if (be.inTimer > 0) be.inTimer--;
		boolean flowing = be.inTimer > 0 || !be.tank.isEmpty();
		// Sync only when the output sides, the flow state or the spill step change.
		int spillNow = 0;
		for (int s : be.spilled) spillNow += s;
		// The spill step changes once per 40 mB spilled across all sides, which limits syncs while
		// spilling.
		spillNow /= 40;
		if (mask != be.outMask || flowing != be.flowing || spillNow != be.spillShown) {
			be.spillShown = spillNow;
			be.outMask = mask;
			be.flowing = flowing;
			be.setChanged();
			level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
		}
	}

	static void clientTick(Level level, BlockPos pos, BlockState state, SealedPipeBlockEntity be) {
		// Ramps up by 1 per tick to 16 while flowing, and drops to 0 at once when flow stops.
		be.wetClient = be.flowing ? Math.min(16f, be.wetClient + 1f) : 0f;
		if (be.shown.isEmpty()) return;
		// Splash particles from each pouring horizontal end.
		for (var d : FluidFlow.HORIZ)
			if (be.pouring(d)) FluidFlow.splash(level, pos, d, 0.75, be.shown.getFluid());
	}

	// --- Persistence / sync ---

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putString("Block", block);
		tag.putString("Pane", pane);
		// wet, inTimer and outTimer are not saved, so after loading the drain waits 16 ticks
		// again.
		tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
		tag.putInt("From", from);
		tag.putInt("Out", outMask);
		tag.putBoolean("Flowing", flowing);
		tag.putIntArray("Spilled", spilled);
		if (!shown.isEmpty()) tag.put("Shown", shown.save(registries));
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		block = DisplayMaterials.str(tag, "Block", "minecraft:copper_block");
		pane = DisplayMaterials.str(tag, "Pane", "minecraft:glass_pane");
		tank.readFromNBT(registries, tag.getCompound("Tank"));
		// Defaults to -1 because a missing int reads as 0, which would block the DOWN side.
		from = tag.contains("From") ? tag.getInt("From") : -1;
		outMask = tag.getInt("Out");
		flowing = tag.getBoolean("Flowing");
		int[] sp = tag.getIntArray("Spilled");
		// Entries beyond the saved array keep their current values.
		System.arraycopy(sp, 0, spilled, 0, Math.min(6, sp.length));
		shown = tag.contains("Shown") ? FluidStack.parseOptional(registries, tag.getCompound("Shown")) : FluidStack.EMPTY;
	}

	@Override
	public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The full save goes to the client, so the renderer receives tank, outputs, flow and shown
		// fluid.
		return saveWithoutMetadata(registries);
	}

	@Override
	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
		return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
	}
}
