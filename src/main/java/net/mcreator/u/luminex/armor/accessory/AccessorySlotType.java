package net.mcreator.u.luminex.armor.accessory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The accessory slots, in stable index order, shared by the persisted
 * {@link AccessoryInventory}, the {@link AccessoryMenu} slot layout, and every
 * {@link AccessoryItem}'s declared slot.
 */
public enum AccessorySlotType {
	/**
	 * index must equal ordinal, because byIndex looks up by position in values(). id is the NBT
	 * key, so renaming one makes saved items in that slot load as empty.
	 */
	MASK(0, "mask", "Mask"),
	CAPE(1, "cape", "Cape"),
	WRIST(2, "wrist", "Wrist"),
	WAIST(3, "waist", "Waist");

	public final int index;
	public final String id;
	private final String fallbackName;

	/** Icon shown in the slot while it is empty, from the block atlas. */
	public final ResourceLocation emptyIcon;

	AccessorySlotType(int index, String id, String fallbackName) {
		this.index = index;
		this.id = id;
		this.fallbackName = fallbackName;
		// Example: CAPE gives u_:item/empty_accessory_slot_cape.
		this.emptyIcon = ResourceLocation.fromNamespaceAndPath("u_", "item/empty_accessory_slot_" + id);
	}

	/** Player-facing slot name (translatable, English fallback), for tooltips. */
	public Component displayName() {
		return Component.translatableWithFallback("accessory_slot.u_." + id, fallbackName);
	}

	public static AccessorySlotType byIndex(int index) {
		return values()[index];
	}
}
