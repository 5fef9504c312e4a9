/*
 * An arrow entity that yields the Null arrow item when picked up and, after the usual hit effects
 * land on a living target, passes that target to NullFx.nullify along with a source entity.
 * NullArrowItem creates it through the owner constructor; the two-argument constructor has the
 * shape an entity type factory takes.
 */
package net.mcreator.u.nullforge;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Null arrow's entity: its default pickup is the Null arrow item,
 *  and hits apply the nullify-debuff. */
public class NullArrow extends AbstractArrow {
    public NullArrow(EntityType<? extends NullArrow> type, Level level) {
        super(type, level);
    }

    public NullArrow(Level level, LivingEntity owner, ItemStack stack, @Nullable ItemStack weapon) {
        // The entity type comes from NullForgeRegistry, so this constructor works only after that
        // registry's entries are bound; stack is the ammo the arrow carries for pickup.
        super(NullForgeRegistry.NULL_ARROW_ENTITY.get(), owner, level, stack, weapon);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(NullForgeRegistry.NULL_ARROW.get());
    }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        // The shooter is credited when there is one; an arrow with no owner names itself as the
        // source.
        NullFx.nullify(target, this.getOwner() != null ? this.getOwner() : this);
    }
}
