// Stand-in for Minecraft's Recipe (not served here): only what this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    /** What stays in the grid: each slot's crafting remainder (a bucket for a filled bucket, ...). */
    default NonNullList<ItemStack> getRemainingItems(T input) {
        NonNullList<ItemStack> out = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < out.size(); i++) {
            ItemStack s = input.getItem(i);
            if (s.getItem().hasCraftingRemainingItem()) out.set(i, new ItemStack(s.getItem().getCraftingRemainingItem()));
        }
        return out;
    }

    default boolean isSpecial() {
        return false;
    }

    RecipeSerializer<?> getSerializer();
}
