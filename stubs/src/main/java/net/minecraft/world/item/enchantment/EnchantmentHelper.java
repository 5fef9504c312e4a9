// Stand-in for Minecraft's EnchantmentHelper (not served here): only what this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

/** Enchantments are not modelled here, so no stack carries any enchantment effect. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        return false;
    }
}
