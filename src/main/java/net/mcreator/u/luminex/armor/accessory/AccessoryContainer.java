/*
 * Gives menu slots a view of a player's accessory attachment. Each method fetches the attachment
 * again, so writes through slots land directly in the player's data, where the tick-time sync
 * check picks them up. Slot numbers are AccessorySlotType indices, and placement is limited to a
 * matching AccessoryItem with one item per slot.
 */
package net.mcreator.u.luminex.armor.accessory;

import net.mcreator.u.luminex.armor.LuminexArmor;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Adapts the attachment-backed {@link AccessoryInventory} to the {@link Container}
 * interface so menu slots can wrap it; every call reads the player's attachment live.
 */
public final class AccessoryContainer implements Container {
	private final Player player;

	public AccessoryContainer(Player player) {
		this.player = player;
	}

	private AccessoryInventory inv() {
		return player.getData(LuminexArmor.ACCESSORIES);
	}

	@Override
	public int getContainerSize() {
		// Sized from the enum, which matches the inventory list's length, so slots 0 to 3 line up
		// with MASK to WAIST.
		return AccessorySlotType.values().length;
	}

	@Override
	public boolean isEmpty() {
		AccessoryInventory inv = inv();
		for (int i = 0; i < inv.size(); i++) {
			if (!inv.get(i).isEmpty())
				return false;
		}
		return true;
	}

	@Override
	public ItemStack getItem(int slot) {
		return inv().get(slot);
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		AccessoryInventory inv = inv();
		ItemStack stack = inv.get(slot);
		if (stack.isEmpty() || amount <= 0)
			return ItemStack.EMPTY;
		// split shrinks the stored stack in place and returns the part taken; setting it back
		// turns an emptied stack into EMPTY.
		ItemStack taken = stack.split(amount);
		inv.set(slot, stack);
		return taken;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		AccessoryInventory inv = inv();
		ItemStack stack = inv.get(slot);
		inv.set(slot, ItemStack.EMPTY);
		return stack;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		inv().set(slot, stack);
	}

	@Override
	public int getMaxStackSize() {
		return 1;
	}

	@Override
	public void setChanged() {
	}

	@Override
	public boolean stillValid(Player player) {
		return true;
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// byIndex throws for an index outside the enum's range.
		return AccessoryItem.fits(AccessorySlotType.byIndex(slot), stack);
	}

	@Override
	public void clearContent() {
		AccessoryInventory inv = inv();
		for (int i = 0; i < inv.size(); i++) {
			inv.set(i, ItemStack.EMPTY);
		}
	}
}
