// Stand-in for NeoForge's IItemHandler (not served here): only what this mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** Item slots that can be inserted into and extracted from. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** @return what is left over (the whole stack if nothing fits) */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
