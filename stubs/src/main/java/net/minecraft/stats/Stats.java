// Stand-in for Minecraft's Stats (not served here): only what this mod calls.
package net.minecraft.stats;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>(Component.translatableWithFallback("stat_type.minecraft.used", "Times Used"));

    private Stats() {
    }
}
