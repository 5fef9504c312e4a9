/*
 * Block item for the tank, limited to one per stack, that builds stacks from material data and
 * shows that data in its tooltip. Each tooltip line reads a material key from the stack's display
 * data, with a default block id, and shows its name in grey: lid and base with their stripes, then
 * glass pane, light and the mannequin body material.
 */
package net.mcreator.u.display;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

public class NullTankItem extends BlockItem {
    public NullTankItem(Block b, Item.Properties p) { super(b, p.stacksTo(1)); }

    /**
     * Builds a new tank item carrying the given tag; NullTankBlockEntity.toItem calls it with a
     * copy of its materials.
     */
    public static ItemStack make(net.minecraft.nbt.CompoundTag t) {
        return DisplayMaterials.with(new ItemStack(DisplayRegistry.TANK_ITEM.get()), t);
    }

    @Override
    public void appendHoverText(ItemStack s, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        net.minecraft.nbt.CompoundTag t = DisplayMaterials.data(s);
        line(lines, "lid", DisplayMaterials.str(t, "top", "minecraft:copper_block"), "minecraft:copper_block",
                DisplayMaterials.str(t, "top_stripe", "minecraft:gold_block"), "minecraft:gold_block");
        line(lines, "base", DisplayMaterials.str(t, "bot", "minecraft:copper_block"), "minecraft:copper_block",
                DisplayMaterials.str(t, "bot_stripe", "minecraft:gold_block"), "minecraft:gold_block");
        lines.add(Component.translatable("tooltip.u_.display.glass",
                DisplayMaterials.name(DisplayMaterials.str(t, "pane", "minecraft:glass_pane"), "minecraft:glass_pane"))
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.u_.display.light",
                DisplayMaterials.name(DisplayMaterials.str(t, "light", "minecraft:glowstone"), "minecraft:glowstone"))
                .withStyle(ChatFormatting.GRAY));
        // The body material sits in a nested mannequin tag; when that tag is absent, getCompound
        // gives an empty tag and the oak planks default applies.
        net.minecraft.nbt.CompoundTag m = t.getCompound("mannequin");
        lines.add(Component.translatable("tooltip.u_.display.body",
                DisplayMaterials.name(DisplayMaterials.str(m, "mat", "minecraft:oak_planks"), "minecraft:oak_planks"))
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * key picks the translation, so lid gives tooltip.u_.display.lid, with the main and stripe
     * names as its two arguments.
     */
    private static void line(List<Component> lines, String key, String main, String fm, String stripe, String fs) {
        lines.add(Component.translatable("tooltip.u_.display." + key,
                DisplayMaterials.name(main, fm), DisplayMaterials.name(stripe, fs)).withStyle(ChatFormatting.GRAY));
    }
}
