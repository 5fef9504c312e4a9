// Stand-in for Minecraft's ItemColors (not served here): only what this mod calls.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Tint functions by item; -1 (no tint) for items without one. */
public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    public void register(ItemColor color, ItemLike... items) {
        for (ItemLike i : items) colors.put(i.asItem(), color);
    }

    public int getColor(ItemStack stack, int tintIndex) {
        ItemColor c = colors.get(stack.getItem());
        return c == null ? -1 : c.getColor(stack, tintIndex);
    }
}
