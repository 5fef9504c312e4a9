/*
 * Runs a forge that keeps water and lava as plain millibucket counters, keeps nullwater in a
 * filtered tank that pipes fill, and keeps a 25-bit mask of grid cells the player has broken. Each
 * server tick empties full buckets from the two input slots into the counters. A craft button
 * matches the mask against NullShapes, checks costs with blocker, pays them, and sets craftTicks
 * to 1. serverTick then advances craftTicks up to CRAFT_TIME, puts the result in the output slot
 * and clears the craft state. clientTick advances the client's copy only to spawn particles, while
 * sync and the seven-value ContainerData carry state to clients and the open menu.
 */
package net.mcreator.u.nullforge;

import net.mcreator.u.nullwater.Nullwater;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * NULL FORGE BRAIN.
 * Holds water and lava (emptied from buckets in its slots) and nullwater (piped
 * into its tank).
 *
 *   water slot (bucket)  →  +1000 mB water
 *   lava  slot (bucket)  →  +1000 mB lava
 *   Nullwater tank       ←  pipes
 *
 * Craft = break a registered 5x5 shape (NullShapes). Costs 250mB water, 250mB
 * lava and the shape's nullwater, then 30t boil + 30t form.
 */
public class NullForgeBlockEntity extends BlockEntity implements MenuProvider {

	/**
	 * Caps water, lava and the null tank alike; a bucket is only emptied when the counter plus
	 * 1000 stays at or under 4000, so each counter holds at most four buckets.
	 */
	public static final int CAPACITY = 4000;
	public static final int BUCKET = 1000;
	/**
	 * craftTicks starts at 1 and rises once per tick, so ticks 1 to 29 are the boil phase, 30 to
	 * 59 the form phase, and the craft finishes on tick 60.
	 */
	public static final int HEAT = 30;
	public static final int CRAFT_TIME = 60;

	/**
	 * The menu adds these three slots first and in this order, so these indices are also the menu
	 * slot indices.
	 */
	public static final int SLOT_WATER = 0, SLOT_LAVA = 1, SLOT_OUT = 2;
	/**
	 * Button ids 0 to 24 each break one grid cell, 25 resets the grid and 26 starts a craft.
	 */
	public static final int BTN_RESET = 25;

	public static final int BTN_CRAFT = 26;   // FORGE button

	public int water, lava;
	public int broken;   // one bit per broken cell of the 5x5 grid
	/**
	 * Zero means idle; any positive value is a running craft, and while it runs every button is
	 * ignored.
	 */
	public int craftTicks;
	public int craftShape = -1;   // NullShapes ordinal in progress

	/**
	 * Last fluid key sent to clients; the key is built from non-negative amounts, so -1 forces a
	 * sync on the first server tick.
	 */
	private int synced = -1;

	/**
	 * Accepts only fluid of the Nullwater type, and every content change marks the block entity
	 * dirty so the tank is saved.
	 */
	public final FluidTank nullTank = new FluidTank(CAPACITY, s -> s.getFluid().getFluidType() == Nullwater.TYPE.value()) {
		@Override protected void onContentsChanged() { NullForgeBlockEntity.this.setChanged(); }
	};

	public final ItemStackHandler items = newItems(this::setChanged);

	/**
	 * Shared so the client menu can build a handler with the same slot rules and a no-op callback.
	 */
	public static ItemStackHandler newItems(Runnable changed) {
		return new ItemStackHandler(3) {
			@Override public boolean isItemValid(int s, ItemStack st) {
				// The output slot rejects every insertion, so only serverTick fills it, through
				// setStackInSlot.
				return switch (s) { case SLOT_WATER -> st.is(Items.WATER_BUCKET); case SLOT_LAVA -> st.is(Items.LAVA_BUCKET); default -> false; };
			}
			// Each bucket slot holds one bucket.
			@Override public int getSlotLimit(int s) { return s == SLOT_OUT ? 64 : 1; }
			@Override protected void onContentsChanged(int s) { changed.run(); }
		};
	}

	/**
	 * Read-only view for the menu; set does nothing, so values only flow from the block entity
	 * outward.
	 */
	public final ContainerData data = new ContainerData() {
		@Override public int get(int i) {
			return switch (i) {
				case 0 -> water;
				case 1 -> lava;
				case 2 -> nullTank.getFluidAmount();
				// the 25 grid bits are split over two data slots
				case 3 -> broken & 0x1FFF;
				case 4 -> broken >>> 13;
				case 5 -> craftTicks;
				// Index 6 sends craftShape + 1, so the idle value -1 goes out as 0.
				default -> craftShape + 1;
			};
		}
		@Override public void set(int i, int v) { }
		@Override public int getCount() { return 7; }
	};

	public NullForgeBlockEntity(BlockPos pos, BlockState state) {
		super(NullForgeRegistry.FORGE_BE.get(), pos, state);
	}

	public boolean acceptsPipe(FluidStack s) {
		// Checks only that the fluid is nullwater and the tank is not full, not that the whole
		// offered amount fits.
		return nullTank.isFluidValid(s) && nullTank.getFluidAmount() < CAPACITY;
	}

	// --- input helpers ---------------------------------------------------

	/** Null if a craft may start, otherwise the reason it can't. */
	public static Component blocker(NullShapes shape, int water, int lava, int nul, ItemStack out, int craftTicks) {
		// The checks run in a fixed order, so only the first failing reason is returned.
		if (craftTicks > 0) return Component.translatable("gui.u_.null_forge.busy");
		if (shape == null) return Component.translatable("gui.u_.null_forge.no_shape");
		if (nul < shape.nullCost()) return Component.translatable("gui.u_.null_forge.need_null", shape.nullCost());
		// BUCKET / 4 is 250 mB for each of water and lava.
		if (water < BUCKET / 4) return Component.translatable("gui.u_.null_forge.need_water", BUCKET / 4);
		if (lava < BUCKET / 4) return Component.translatable("gui.u_.null_forge.need_lava", BUCKET / 4);
		ItemStack r = shape.result();
		// The output must be empty, or hold the same item with the same components and have room;
		// 60 of a 64-stack passes with a result of 4 and fails with 5.
		if (!out.isEmpty() && (!ItemStack.isSameItemSameComponents(out, r) || out.getCount() + r.getCount() > out.getMaxStackSize()))
			return Component.translatable("gui.u_.null_forge.out_full");
		return null;
	}

	// --- button dispatch (server) ----------------------------------------

	public void button(int id, Player player) {
		// Any running craft locks the grid, the reset and the craft button.
		if (craftTicks > 0 || level == null) return;
		if (id >= 0 && id < 25) {
			// Only unbroken cells react, so repeated clicks play no sound and send no sync.
			if ((broken >> id & 1) == 0) {
				broken |= 1 << id;   // breaking, never repairing
				// The pitch is random, between 1.3 and 1.7.
				level.playSound(null, worldPosition, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.BLOCKS, 0.35f, 1.3f + level.random.nextFloat() * 0.4f);
				sync();
			}
		} else if (id == BTN_RESET) {
			if (broken != 0) {
				broken = 0;
				level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.8f, 1.2f);
				sync();
			}
		} else if (id == BTN_CRAFT) {
			// A null shape makes blocker return no_shape, so past that check shape is non-null.
			NullShapes shape = NullShapes.match(broken);
			Component blocker = blocker(shape, water, lava, nullTank.getFluidAmount(), items.getStackInSlot(SLOT_OUT), craftTicks);
			if (blocker != null) {
				// When blocked, nothing is spent and nothing changes.
				return;
			}
			water -= BUCKET / 4;
			lava -= BUCKET / 4;
			nullTank.drain(shape.nullCost(), IFluidHandler.FluidAction.EXECUTE);
			// The ordinal is stored and saved so serverTick can recover the shape with byIndex
			// even after a reload.
			craftShape = shape.ordinal();
			craftTicks = 1;
			level.playSound(null, worldPosition, SoundEvents.LAVA_POP, SoundSource.BLOCKS, 1f, 0.8f);
			level.playSound(null, worldPosition, SoundEvents.BUCKET_EMPTY_LAVA, SoundSource.BLOCKS, 0.7f, 1.1f);
			sync();
		}
	}

	/**
	 * setChanged marks the data for saving, and sendBlockUpdated pushes getUpdatePacket to
	 * clients.
	 */
	private void sync() {
		setChanged();
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}

	// --- tick --------------------------------------------------------------

	static void serverTick(Level level, BlockPos pos, BlockState state, NullForgeBlockEntity be) {
		// A water bucket stays full in its slot until a whole 1000 mB fits.
		if (be.items.getStackInSlot(SLOT_WATER).is(Items.WATER_BUCKET) && be.water + BUCKET <= CAPACITY) {
			// The empty bucket left behind fails the is() check, so it is not emptied again, and
			// it fills the slot until it is taken out.
			be.water += BUCKET; be.items.setStackInSlot(SLOT_WATER, new ItemStack(Items.BUCKET));
			level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.8f, 1f);
		}
		if (be.items.getStackInSlot(SLOT_LAVA).is(Items.LAVA_BUCKET) && be.lava + BUCKET <= CAPACITY) {
			be.lava += BUCKET; be.items.setStackInSlot(SLOT_LAVA, new ItemStack(Items.BUCKET));
			level.playSound(null, pos, SoundEvents.BUCKET_EMPTY_LAVA, SoundSource.BLOCKS, 0.8f, 1f);
		}

		// The LIT state follows lava > 0 and drives the block's light level.
		boolean lit = be.lava > 0;
		if (state.getValue(NullForgeBlock.LIT) != lit)
			level.setBlock(pos, state = state.setValue(NullForgeBlock.LIT, lit), Block.UPDATE_ALL);

		if (be.craftTicks > 0) {
			// Incremented before the checks, so the first tick after the button moves 1 to 2.
			be.craftTicks++;
			// The equality means these sounds play exactly once, on tick 30.
			if (be.craftTicks == HEAT) {
				level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.9f, 0.9f);
				level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.6f, 1.3f);
			}
			if (be.craftTicks >= CRAFT_TIME) {
				NullShapes shape = NullShapes.byIndex(be.craftShape);
				// If byIndex returns null, no item is made, but the craft state below is still
				// cleared.
				if (shape != null) {
					ItemStack out = be.items.getStackInSlot(SLOT_OUT);
					ItemStack r = shape.result();
					// grow changes the slot's stack in place; the room for it was checked by
					// blocker when the craft began.
					if (out.isEmpty()) be.items.setStackInSlot(SLOT_OUT, r);
					else out.grow(r.getCount());
				}
				be.craftTicks = 0;
				be.craftShape = -1;
				// Clearing the mask resets the grid for the next craft.
				be.broken = 0;
				level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.2f, 0.9f);
				level.playSound(null, pos, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 0.6f, 1.4f);
				be.sync();
			}
		}

		// Sync to clients whenever any fluid amount crosses a 50 mB step.
		int key = be.water / 50 * 7919 + be.lava / 50 * 131 + be.nullTank.getFluidAmount() / 50;
		if (key != be.synced) { be.synced = key; be.sync(); }
	}

	/**
	 * Advances the client's synced craftTicks only for effects; it never finishes a craft, and the
	 * server's final sync resets it to 0.
	 */
	static void clientTick(Level level, BlockPos pos, BlockState state, NullForgeBlockEntity be) {
		if (be.craftTicks <= 0) return;
		be.craftTicks++;
		RandomSource r = level.random;
		// The spawn point is within 0.25 of the block's centre on x and z, just above the top
		// face.
		double cx = pos.getX() + 0.5 + (r.nextDouble() - 0.5) * 0.5;
		double cy = pos.getY() + 1.02;
		double cz = pos.getZ() + 0.5 + (r.nextDouble() - 0.5) * 0.5;
		if (be.craftTicks < HEAT) {
			if (r.nextFloat() < 0.25f) level.addParticle(ParticleTypes.SMOKE, cx, cy, cz, 0, 0.02, 0);
			// Lava drips from the side counter-clockwise of FACING, 0.4 blocks from the centre.
			Direction right = state.getValue(NullForgeBlock.FACING).getCounterClockWise();
			if (r.nextFloat() < 0.15f) level.addParticle(ParticleTypes.LAVA,
					pos.getX() + 0.5 + right.getStepX() * 0.4, pos.getY() + 0.8, pos.getZ() + 0.5 + right.getStepZ() * 0.4, 0, 0, 0);
		} else if (be.craftTicks < CRAFT_TIME) {
			// The forming phase shows steam as clouds and white smoke.
			if (r.nextFloat() < 0.6f) level.addParticle(ParticleTypes.CLOUD, cx, cy, cz, 0, 0.04 + r.nextDouble() * 0.03, 0);
			if (r.nextFloat() < 0.2f) level.addParticle(ParticleTypes.WHITE_SMOKE, cx, cy, cz, 0, 0.05, 0);
		}
	}

	// --- MenuProvider ------------------------------------------------------

	@Override public Component getDisplayName() { return Component.translatable("block.u_.null_forge"); }

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
		// On the server the menu wraps this block entity's live items and data.
		return new NullForgeMenu(id, inv, this);
	}

	// --- persistence -------------------------------------------------------

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
		super.saveAdditional(tag, regs);
		tag.putInt("Water", water);
		tag.putInt("Lava", lava);
		// The tank is nested under its own compound.
		tag.put("Null", nullTank.writeToNBT(regs, new CompoundTag()));
		tag.put("Items", items.serializeNBT(regs));
		tag.putInt("Broken", broken);
		tag.putInt("Craft", craftTicks);
		tag.putInt("Shape", craftShape);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
		super.loadAdditional(tag, regs);
		water = tag.getInt("Water");
		lava = tag.getInt("Lava");
		nullTank.readFromNBT(regs, tag.getCompound("Null"));
		// A tag without Items leaves the current slots as they are.
		if (tag.contains("Items")) items.deserializeNBT(regs, tag.getCompound("Items"));
		broken = tag.getInt("Broken");
		craftTicks = tag.getInt("Craft");
		// A missing Shape means idle (-1); the other missing keys read as 0 through getInt.
		craftShape = tag.contains("Shape") ? tag.getInt("Shape") : -1;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider regs) {
		// Same fields as saveAdditional except the items, so clients see fluids, grid and
		// progress, while slot contents reach players only through the menu.
		CompoundTag t = new CompoundTag();
		t.putInt("Water", water);
		t.putInt("Lava", lava);
		t.put("Null", nullTank.writeToNBT(regs, new CompoundTag()));
		t.putInt("Craft", craftTicks);
		t.putInt("Shape", craftShape);
		t.putInt("Broken", broken);
		return t;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet carries the tag built by getUpdateTag.
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
