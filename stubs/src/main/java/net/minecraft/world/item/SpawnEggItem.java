// Stand-in for Minecraft's SpawnEggItem (not served here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/** An egg that names the entity type it spawns, with its two colours. */
public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor,
            Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    public int getColor(int tintIndex) {
        return tintIndex == 0 ? backgroundColor : highlightColor;
    }

    public EntityType<?> getType(ItemStack stack) {
        return defaultType;
    }
}
