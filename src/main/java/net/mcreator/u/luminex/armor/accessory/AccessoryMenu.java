package net.mcreator.u.luminex.armor.accessory;

import net.mcreator.u.luminex.armor.LuminexArmor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The player's inventory with the accessory slots in place of the crafting grid: armour 0-3,
 * accessories 4-7 (cape, wrist, waist in the 30x68 panel left of the inventory art, then the mask,
 * which {@link AccessorySlot} never makes active), inventory 8-34, hotbar 35-43, offhand 44.
 */
public class AccessoryMenu extends AbstractContainerMenu {
	public static final int CAPE = 4;
	static final int MASK = 7, INV = 8, HOT = 35, END = 45;
	/** Panel at x -27, y 4 with a 7 px border: the first slot's item sits at (-19, 12). */
	static final int ACC_X = -19, ACC_Y = 12;
	private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
	private static final ResourceLocation[] ARMOR_ICONS = {InventoryMenu.EMPTY_ARMOR_SLOT_HELMET, InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
			InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS, InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS};

	public AccessoryMenu(int id, Inventory inv) {
		super(LuminexArmor.ACCESSORY_MENU.get(), id);
		for (int i = 0; i < 4; i++)
			addSlot(new AccessoryArmorSlot(inv, inv.player, ARMOR[i], 39 - i, 8, 8 + i * 18, ARMOR_ICONS[i]));
		AccessoryContainer acc = new AccessoryContainer(inv.player);
		for (int i = 1; i <= 4; i++)
			addSlot(new AccessorySlot(acc, AccessorySlotType.byIndex(i % 4), ACC_X, ACC_Y + (i - 1) * 18));
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 9; c++)
				addSlot(new Slot(inv, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
		for (int c = 0; c < 9; c++)
			addSlot(new Slot(inv, c, 8 + c * 18, 142));
		addSlot(new Slot(inv, 40, 77, 62));
	}

	public static MenuProvider provider() {
		return new SimpleMenuProvider((id, inv, player) -> new AccessoryMenu(id, inv),
				Component.translatableWithFallback("container.u_.luminex_accessories", "Accessories"));
	}

	/** Shift-click: worn pieces go to the inventory; from the inventory a piece goes to its free armour or accessory slot, otherwise between inventory and hotbar. */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = slots.get(index);
		if (!slot.hasItem())
			return ItemStack.EMPTY;
		ItemStack s = slot.getItem();
		ItemStack copy = s.copy();
		boolean moved = index < INV ? moveItemStackTo(s, INV, END, false)
				: moveItemStackTo(s, 0, MASK, false) || (index < HOT ? moveItemStackTo(s, HOT, HOT + 9, false) : moveItemStackTo(s, INV, HOT, false));
		if (!moved)
			return ItemStack.EMPTY;
		if (s.isEmpty())
			slot.setByPlayer(ItemStack.EMPTY);
		else
			slot.setChanged();
		return copy;
	}

	@Override
	public boolean stillValid(Player player) {
		return true;
	}
}
