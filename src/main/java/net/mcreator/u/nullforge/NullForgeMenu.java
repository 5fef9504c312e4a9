/*
 * Container menu for the forge with three forge slots (indices 0 to 2), then 27 main inventory
 * slots (3 to 29), then 9 hotbar slots (30 to 38). The server constructor wraps the block entity's
 * live items and data. The client constructor reads only the position from the buffer and builds
 * its own handler plus seven data slots that menu sync fills. Accessors decode those seven values
 * for the screen, and button clicks reach the block entity only on the server, where be is set.
 */
package net.mcreator.u.nullforge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public class NullForgeMenu extends AbstractContainerMenu {

	// Slot positions in container-relative coordinates.
	public static final int WATER_X = 33, WATER_Y = 101;
	public static final int LAVA_X = 79, LAVA_Y = 101;
	public static final int OUT_X = 119, OUT_Y = 47;

	/**
	 * Top-left of the 3x9 inventory grid; the hotbar sits 58 pixels lower, which is three 18-pixel
	 * rows plus a 4-pixel gap.
	 */
	public static final int INV_X = 28, INV_Y = 140;

	public final BlockPos pos;
	public final ContainerData data;
	public final ItemStackHandler items;
	/**
	 * Null on the client side.
	 */
	private final NullForgeBlockEntity be;
	private final ContainerLevelAccess access;

	// Client side: only the position is sent; items and data are local stand-ins filled by sync.
	public NullForgeMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		// The no-op callback is used because the client copy has nothing to mark as changed.
		this(id, inv, buf.readBlockPos(), null, NullForgeBlockEntity.newItems(() -> { }), new SimpleContainerData(7));
	}

	public NullForgeMenu(int id, Inventory inv, NullForgeBlockEntity be) {
		this(id, inv, be.getBlockPos(), be, be.items, be.data);
	}

	private NullForgeMenu(int id, Inventory inv, BlockPos pos, NullForgeBlockEntity be, ItemStackHandler items, ContainerData data) {
		super(NullForgeRegistry.FORGE_MENU.get(), id);
		this.pos = pos;
		this.be = be;
		this.items = items;
		this.data = data;
		Level level = inv.player.level();
		// Used by stillValid to tie the menu to the block at pos.
		this.access = ContainerLevelAccess.create(level, pos);

		addSlot(new SlotItemHandler(items, NullForgeBlockEntity.SLOT_WATER, WATER_X, WATER_Y));
		addSlot(new SlotItemHandler(items, NullForgeBlockEntity.SLOT_LAVA, LAVA_X, LAVA_Y));
		addSlot(new SlotItemHandler(items, NullForgeBlockEntity.SLOT_OUT, OUT_X, OUT_Y) {
			// Players can take from the output slot but never place into it.
			@Override public boolean mayPlace(ItemStack stack) { return false; }
		});

		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 9; c++)
				addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
		for (int c = 0; c < 9; c++)
			addSlot(new Slot(inv, c, INV_X + c * 18, INV_Y + 58));

		// Registers the seven values so they are sent from server to client while the menu is
		// open.
		addDataSlots(data);
	}

	// --- synced accessors ----------------------------------------------

	public int water() { return data.get(0); }

	public int lava() { return data.get(1); }

	public int nul() { return data.get(2); }

	/**
	 * Reverses the block entity's split: the low 13 bits come from slot 3, and 12 bits from slot 4
	 * are shifted back to cells 13 to 24.
	 */
	public int broken() { return (data.get(3) & 0x1FFF) | ((data.get(4) & 0xFFF) << 13); }

	public int craftTicks() { return data.get(5); }

	public int craftShape() {
		// 0 becomes -1, meaning no craft.
		return data.get(6) - 1;
	}

	// --- button dispatch -----------------------------------------------

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// Returns true even when the block entity ignores the id, for example during a craft.
		if (be == null) return false;
		be.button(id, player);
		return true;
	}

	// --- shift-click quick move ----------------------------------------

	private static final int ELEMENT_SLOTS = 3;
	/**
	 * Together with ELEMENT_SLOTS this gives menu ranges 0 to 2 for the forge, 3 to 29 for the
	 * main inventory and 30 to 38 for the hotbar.
	 */
	private static final int INV_SLOTS = 36;

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack s = slot.getItem();
		ItemStack copy = s.copy();
		if (index < ELEMENT_SLOTS) {
			// Forge items go back to the player inventory, filling from the hotbar end first.
			if (!moveItemStackTo(s, ELEMENT_SLOTS, INV_SLOTS + ELEMENT_SLOTS, true)) return ItemStack.EMPTY;
			slot.onQuickCraft(s, copy);
		} else if (s.is(Items.WATER_BUCKET)) {
			// A water bucket only goes to the water slot; if that slot is taken, the move fails,
			// with no fallback to moving between inventory rows.
			if (!moveItemStackTo(s, NullForgeBlockEntity.SLOT_WATER, NullForgeBlockEntity.SLOT_WATER + 1, false)) return ItemStack.EMPTY;
		} else if (s.is(Items.LAVA_BUCKET)) {
			if (!moveItemStackTo(s, NullForgeBlockEntity.SLOT_LAVA, NullForgeBlockEntity.SLOT_LAVA + 1, false)) return ItemStack.EMPTY;
		} else if (index < ELEMENT_SLOTS + 27) {
			// Any other item moves from the main rows to the hotbar, and the next branch moves
			// hotbar items to the main rows.
			if (!moveItemStackTo(s, ELEMENT_SLOTS + 27, INV_SLOTS + ELEMENT_SLOTS, false)) return ItemStack.EMPTY;
		} else if (!moveItemStackTo(s, ELEMENT_SLOTS, ELEMENT_SLOTS + 27, false)) return ItemStack.EMPTY;
		if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		// Returning EMPTY when nothing moved stops the caller from repeating the quick move.
		if (s.getCount() == copy.getCount()) return ItemStack.EMPTY;
		slot.onTake(player, s);
		return copy;
	}

	@Override
	public boolean stillValid(Player player) {
		// Valid only while the forge block still stands at pos and the player is within reach of
		// it.
		return stillValid(access, player, NullForgeRegistry.NULL_FORGE.get());
	}
}
