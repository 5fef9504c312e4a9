// Stand-in for Minecraft's ContainerSynchronizer (not served here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Receives a menu's changes, found by broadcastChanges, to pass them to the client's copy. */
public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
