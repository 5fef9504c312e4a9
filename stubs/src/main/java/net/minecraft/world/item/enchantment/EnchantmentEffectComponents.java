// Stand-in for Minecraft's EnchantmentEffectComponents (not served here): only what this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.util.Unit;

/** Effect kinds that enchantments can carry (Curse of Binding carries PREVENT_ARMOR_CHANGE). */
public final class EnchantmentEffectComponents {
    public static final DataComponentType<Unit> PREVENT_ARMOR_CHANGE = DataComponentType.<Unit>builder().build();

    private EnchantmentEffectComponents() {
    }
}
