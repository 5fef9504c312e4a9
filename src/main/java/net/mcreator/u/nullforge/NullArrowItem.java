/*
 * Ammo whose createArrow hook makes the weapon drawing it fire a NullArrow rather than a plain
 * arrow.
 */
package net.mcreator.u.nullforge;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Null arrow: shot from a bow as a {@link NullArrow}. */
public class NullArrowItem extends ArrowItem {
    public NullArrowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public AbstractArrow createArrow(Level level, ItemStack ammo, LivingEntity shooter, @Nullable ItemStack weapon) {
        // The arrow gets a one-item copy of the ammo, so it never shares the shooter's stack; how
        // much ammo is used up is left to the weapon.
        return new NullArrow(level, shooter, ammo.copyWithCount(1), weapon);
    }
}
