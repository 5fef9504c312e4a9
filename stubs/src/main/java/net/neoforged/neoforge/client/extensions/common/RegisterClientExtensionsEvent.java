// Stand-in for NeoForge's RegisterClientExtensionsEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

/** Binds client extensions to items and fluid types; {@code IClientItemExtensions.of} and friends then find them. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items)
            if (IClientItemExtensions.Registered.ITEMS.putIfAbsent(item, extensions) != null)
                throw new IllegalStateException("Item " + item + " already has client extensions");
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... types) {
        for (FluidType type : types)
            if (IClientFluidTypeExtensions.Registered.TYPES.putIfAbsent(type, extensions) != null)
                throw new IllegalStateException("Fluid type " + type + " already has client extensions");
    }
}
