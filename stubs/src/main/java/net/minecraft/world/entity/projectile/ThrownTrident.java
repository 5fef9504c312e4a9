// Stand-in for Minecraft's ThrownTrident (not served here): only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** Deals 8 damage to the first entity it hits, then drops back; hits nothing more after that. */
public class ThrownTrident extends AbstractArrow {
    private boolean dealtDamage;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.TRIDENT);
    }

    public boolean isFoil() {
        return getPickupItemStackOrigin().hasFoil();
    }

    @Override
    protected HitResult findHit() {
        HitResult hit = super.findHit();
        if (dealtDamage && hit.getType() == HitResult.Type.ENTITY)
            return BlockHitResult.miss(position(), Direction.UP, blockPosition());
        return hit;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        Entity owner = getOwner();
        DamageSource source = damageSources().trident(this, owner == null ? this : owner);
        dealtDamage = true;
        // Damage is a fixed 8 here. Minecraft raises it through the trident's enchantments, such
        // as Impaling.
        if (target.hurt(source, 8.0F) && target instanceof LivingEntity living)
            doPostHurtEffects(living);
        setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
    }
}
