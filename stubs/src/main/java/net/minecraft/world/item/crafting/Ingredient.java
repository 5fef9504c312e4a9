// Stand-in for Minecraft's Ingredient (not served here): only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A recipe slot that accepts any of a list of items. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private final List<ItemStack> items;

    private Ingredient(List<ItemStack> items) {
        this.items = items;
    }

    /**
     * Minecraft leaves out items that make an empty stack, such as air; this stub keeps them.
     */
    public static Ingredient of(ItemLike... items) {
        return new Ingredient(java.util.Arrays.stream(items).map(ItemStack::new).toList());
    }

    public static Ingredient of(ItemStack... stacks) {
        return new Ingredient(java.util.Arrays.stream(stacks).filter(s -> !s.isEmpty()).toList());
    }

    public ItemStack[] getItems() {
        return items.toArray(new ItemStack[0]);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.isEmpty()) return stack.isEmpty();
        for (ItemStack s : items) if (s.is(stack.getItem())) return true;
        return false;
    }
}
