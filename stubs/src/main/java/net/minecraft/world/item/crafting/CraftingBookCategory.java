// Stand-in for Minecraft's CraftingBookCategory (not served here): only what this mod calls.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC
}
