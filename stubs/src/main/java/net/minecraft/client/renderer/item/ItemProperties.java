// Stand-in for Minecraft's ItemProperties (not served here): only what this mod calls.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Item model properties by item and id. */
public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ItemPropertyFunction register(Item item, ResourceLocation id, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(id, function);
        return function;
    }

    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation id) {
        Map<ResourceLocation, ItemPropertyFunction> map = PROPERTIES.get(stack.getItem());
        return map == null ? null : map.get(id);
    }
}
