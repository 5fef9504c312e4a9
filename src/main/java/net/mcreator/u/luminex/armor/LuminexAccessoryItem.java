/*
 * Defines a single-stack item that belongs to one accessory slot and is named and labelled with
 * translated text that falls back to given English strings. Using it reads the player's accessory
 * attachment, stores a one-count copy of the held stack in its slot, and returns the stack worn
 * before. The game then puts that stack in the used hand, so the two are swapped.
 */
package net.mcreator.u.luminex.armor;

import java.util.List;

import net.mcreator.u.luminex.armor.accessory.AccessoryInventory;
import net.mcreator.u.luminex.armor.accessory.AccessoryItem;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Using it from the hand equips the item into its accessory slot and puts
 * whatever was worn there into the hand.
 */
public class LuminexAccessoryItem extends Item implements AccessoryItem {
	/**
	 * The slot this item declares: AccessoryItem.fits checks it, and use() writes into it.
	 */
	private final AccessorySlotType slotType;
	private final String fallbackName;

	public LuminexAccessoryItem(AccessorySlotType slotType, String fallbackName) {
		super(new Properties().stacksTo(1));
		this.slotType = slotType;
		this.fallbackName = fallbackName;
	}

	@Override
	public AccessorySlotType accessorySlot() {
		return slotType;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack held = player.getItemInHand(hand);
		AccessoryInventory inv = player.getData(LuminexArmor.ACCESSORIES);
		ItemStack worn = inv.get(slotType);
		// An identical stack is already worn, so the use fails, nothing is swapped and the hand
		// keeps its item.
		if (ItemStack.matches(worn, held))
			return InteractionResultHolder.fail(held);
		// Stores a count-1 copy, so the slot holds one item even if the held stack were larger,
		// and the held stack object never enters the attachment.
		inv.set(slotType, held.copyWithCount(1));
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
		// The old worn stack replaces the hand's item; if the slot was empty this is an empty
		// stack, which clears the hand. sidedSuccess picks the client or server result from
		// isClientSide.
		return InteractionResultHolder.sidedSuccess(worn.copy(), level.isClientSide());
	}

	@Override
	public Component getName(ItemStack stack) {
		// Uses the usual description key and shows fallbackName when no translation exists.
		return Component.translatableWithFallback(getDescriptionId(stack), fallbackName);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.translatableWithFallback("tooltip.u_.accessory_slot", "Accessory slot: %s", slotType.displayName()).withStyle(ChatFormatting.GRAY));
	}
}
