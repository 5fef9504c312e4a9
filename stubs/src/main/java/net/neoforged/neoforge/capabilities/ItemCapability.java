// Stand-in for NeoForge's ItemCapability (not served here): only what this mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A capability of item stacks. */
public final class ItemCapability<T, C> {
    private final ResourceLocation name;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new HashMap<>();

    private ItemCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new ItemCapability<>(name);
    }

    public ResourceLocation name() {
        return name;
    }

    /**
     * NeoForge keeps all providers of an item and takes the first non-null result; in this stub a
     * second provider for the same item throws.
     */
    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        if (providers.putIfAbsent(item, provider) != null)
            throw new IllegalStateException("Capability " + name + " already has a provider for " + item);
    }

    @Nullable
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty())
            return null;
        ICapabilityProvider<ItemStack, C, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }
}
