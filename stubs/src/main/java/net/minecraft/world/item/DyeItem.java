// Stand-in for Minecraft's DyeItem (not served here): only what this mod calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor dyeColor;

    public DyeItem(DyeColor color, Properties properties) {
        super(properties);
        this.dyeColor = color;
        BY_COLOR.put(color, this);
    }

    public static DyeItem byColor(DyeColor color) {
        Items.bootstrap();
        return BY_COLOR.get(color);
    }
}
