/*
 * Container menu for the cutting table that holds just the player's 36 inventory slots and two
 * synced integers, read as craft ticks and mode. The server builds it around the block entity and
 * shares that entity's data. The client rebuilds it from a block position in the open packet, with
 * local data that addDataSlots fills. Button presses go to the block entity, and shift-clicks move
 * stacks between the main inventory and the hotbar.
 */
package net.mcreator.u.tailor;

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

public class CuttingTableMenu extends AbstractContainerMenu {
	public static final int INV_X = 8, INV_Y = 14;
	public final BlockPos pos;
	public final ContainerData data;
	private final CuttingTableBlockEntity be;
	private final ContainerLevelAccess access;

	public CuttingTableMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		this(id, inv, buf.readBlockPos(), null, new SimpleContainerData(2));
	}

	public CuttingTableMenu(int id, Inventory inv, CuttingTableBlockEntity be) {
		this(id, inv, be.getBlockPos(), be, be.data);
	}

	private CuttingTableMenu(int id, Inventory inv, BlockPos pos, CuttingTableBlockEntity be, ContainerData data) {
		super(TailorRegistry.TABLE_MENU.get(), id);
		this.pos = pos;
		this.be = be;
		this.data = data;
		this.access = ContainerLevelAccess.create(inv.player.level(), pos);
		// Menu slots 0-26 map to inventory indices 9-35 (r=2, c=8 gives index 35 at x 152, y 50).
		// Menu slots 27-35 are the hotbar, indices 0-8, at y 72.
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 9; c++)
				addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
		for (int c = 0; c < 9; c++)
			addSlot(new Slot(inv, c, INV_X + c * 18, INV_Y + 58));
		addDataSlots(data);
	}

	public int craftTicks() {
		return data.get(0);
	}

	public int mode() {
		return data.get(1);
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// be is null on a menu built from the network buffer, so presses are refused there.
		if (be == null)
			return false;
		be.button(id, player, this);
		return true;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = slots.get(index);
		if (!slot.hasItem())
			return ItemStack.EMPTY;
		ItemStack s = slot.getItem();
		ItemStack copy = s.copy();
		// Main-inventory slots go to the hotbar range 27-35 and hotbar slots go to 0-26. Returning
		// EMPTY when nothing moved ends the caller's repeat loop.
		if (index < 27) {
			if (!this.moveItemStackTo(s, 27, 36, false))
				return ItemStack.EMPTY;
		} else if (!this.moveItemStackTo(s, 0, 27, false))
			return ItemStack.EMPTY;
		if (s.isEmpty())
			slot.setByPlayer(ItemStack.EMPTY);
		else
			slot.setChanged();
		return copy;
	}

	@Override
	public boolean stillValid(Player player) {
		return stillValid(access, player, TailorRegistry.CUTTING_TABLE.get());
	}
}
