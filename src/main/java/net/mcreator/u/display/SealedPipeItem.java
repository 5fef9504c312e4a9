/*
 * Makes the pipe's block item, which carries block and pane material ids in its stack data. make
 * builds such a stack; the block uses it for pick-block and drops. The tooltip shows both
 * materials and falls back to copper block and glass pane when a key is absent.
 */
package net.mcreator.u.display;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/** The pipe item: carries its block and pane materials in the stack data. */
public class SealedPipeItem extends BlockItem {

	public SealedPipeItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	/** A stack with the given block and pane materials. */
	public static ItemStack make(String block, String pane, int count) {
		// The lowercase keys "block" and "pane" are the ones initFrom and the tooltip read. The
		// block entity's own save uses capitalised keys instead.
		CompoundTag tag = new CompoundTag();
		tag.putString("block", block);
		tag.putString("pane", pane);
		return DisplayMaterials.with(new ItemStack(DisplayRegistry.PIPE_ITEM.get(), count), tag);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		CompoundTag tag = DisplayMaterials.data(stack);
		// These are the same defaults initFrom uses, so an unmarked stack shows the materials it
		// will place.
		tooltip.add(Component.translatable("tooltip.u_.display.body", DisplayMaterials.name(DisplayMaterials.str(tag, "block", "minecraft:copper_block"), "minecraft:copper_block")).withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.translatable("tooltip.u_.display.glass", DisplayMaterials.name(DisplayMaterials.str(tag, "pane", "minecraft:glass_pane"), "minecraft:glass_pane")).withStyle(ChatFormatting.GRAY));
	}
}
