package net.mcreator.u.luminex.armor.accessory;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A slot for one accessory slot type: single-stack, type-restricted, and
 * showing the slot's empty icon when vacant.
 */
public class AccessorySlot extends Slot {
	public final AccessorySlotType type;

	public AccessorySlot(AccessoryContainer container, AccessorySlotType type, int x, int y) {
		// The container slot number equals the type's index, matching AccessoryContainer.
		super(container, type.index, x, y);
		this.type = type;
	}

	/** The mask slot is never active. */
	@Override
	public boolean isActive() {
		// An inactive slot is not drawn or clickable, so nothing can be placed in MASK through
		// this menu.
		return type != AccessorySlotType.MASK;
	}

	@Override
	public boolean mayPlace(ItemStack stack) {
		return AccessoryItem.fits(type, stack);
	}

	@Override
	public int getMaxStackSize() {
		// Both overloads return 1, so no stack can raise the limit.
		return 1;
	}

	@Override
	public int getMaxStackSize(ItemStack stack) {
		return 1;
	}

	@Override
	public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
		return Pair.of(InventoryMenu.BLOCK_ATLAS, type.emptyIcon);
	}
}
