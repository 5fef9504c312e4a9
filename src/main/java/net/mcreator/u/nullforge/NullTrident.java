/*
 * Thrown entity for the Null trident. The level/owner/stack constructor places it just below the
 * owner's eye height and carries a copy of the thrown stack as its pickup; each hit runs the usual
 * trident post-hurt effects and then NullFx.nullify, credited to the owner or, with no owner, to
 * the projectile itself.
 */
package net.mcreator.u.nullforge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Null trident's thrown entity: its default pickup is the Null trident item,
 *  and hits apply the nullify-debuff. */
public class NullTrident extends ThrownTrident {
    public NullTrident(EntityType<? extends NullTrident> type, Level level) {
        super(type, level);
    }

    public NullTrident(Level level, LivingEntity owner, ItemStack stack) {
        this(NullForgeRegistry.NULL_TRIDENT_ENTITY.get(), level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1F, owner.getZ());
        // A copy, because the thrower's own stack is removed from the inventory right after the
        // throw.
        setPickupItemStack(stack.copy());
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        // Fallback pickup used when no stack was set, as when the entity is created from its type
        // alone.
        return new ItemStack(NullForgeRegistry.NULL_TRIDENT.get());
    }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        NullFx.nullify(target, this.getOwner() != null ? this.getOwner() : this);
    }
}
