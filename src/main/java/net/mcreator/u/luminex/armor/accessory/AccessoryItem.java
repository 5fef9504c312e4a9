package net.mcreator.u.luminex.armor.accessory;

import net.minecraft.world.item.ItemStack;

/**
 * Implemented by items that fit into one of the accessory slots; the slot
 * checks use {@code instanceof} on this interface.
 */
public interface AccessoryItem {
	AccessorySlotType accessorySlot();

	/** True when {@code stack} may be placed in {@code slot}. */
	static boolean fits(AccessorySlotType slot, ItemStack stack) {
		// A stack fits only the one slot its item declares, so an empty stack never fits.
		return stack.getItem() instanceof AccessoryItem item && item.accessorySlot() == slot;
	}
}
