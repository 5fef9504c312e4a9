// Stand-in for Minecraft's CraftingRecipe (not served here): only what this mod calls.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    CraftingBookCategory category();
}
