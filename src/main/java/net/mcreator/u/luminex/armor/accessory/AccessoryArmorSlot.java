package net.mcreator.u.luminex.armor.accessory;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * One of the player's own armour slots in a menu (the vanilla armour slot is not public): takes a
 * single item that goes in that equipment slot and shows the empty-armour icon while vacant.
 */
public class AccessoryArmorSlot extends Slot {
	private final Player owner;
	private final EquipmentSlot slot;
	private final ResourceLocation emptyIcon;

	public AccessoryArmorSlot(Inventory inv, Player owner, EquipmentSlot slot, int invIndex, int x, int y, ResourceLocation emptyIcon) {
		super(inv, invIndex, x, y);
		this.owner = owner;
		this.slot = slot;
		this.emptyIcon = emptyIcon;
	}

	@Override
	public boolean mayPlace(ItemStack stack) {
		return owner.getEquipmentSlotForItem(stack) == slot;
	}

	@Override
	public boolean mayPickup(Player player) {
		ItemStack itemstack = this.getItem();
		return !itemstack.isEmpty() && !player.isCreative() && EnchantmentHelper.has(itemstack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE) ? false : super.mayPickup(player);
	}

	@Override
	public int getMaxStackSize() {
		return 1;
	}

	@Override
	public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
		return Pair.of(InventoryMenu.BLOCK_ATLAS, emptyIcon);
	}
}
