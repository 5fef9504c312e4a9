// Stand-in for NeoForge's IFluidHandlerItem (not served here): only what this mod calls.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

/** A fluid handler of an item; filling or draining may turn the item into another (bucket to water bucket). */
public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
