// Stand-in for Minecraft's AbstractArrow (not served here): only what this mod calls.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Flies (gravity 0.05, drag 0.99), damages the first entity it hits by speed times base damage, sticks in blocks. */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    protected int inGroundTime;
    private double baseDamage = 2.0;
    private ItemStack pickupItemStack;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem,
            @Nullable ItemStack weapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setPickupItemStack(pickupItem.copy());
        setOwner(owner);
    }

    protected abstract ItemStack getDefaultPickupItem();

    protected ItemStack getPickupItem() {
        return pickupItemStack.copy();
    }

    public ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    public void setPickupItemStack(ItemStack stack) {
        pickupItemStack = stack.isEmpty() ? getDefaultPickupItem() : stack;
    }

    @Override
    public void setOwner(@Nullable Entity owner) {
        super.setOwner(owner);
        if (owner instanceof Player player)
            pickup = player.hasInfiniteMaterials() ? Pickup.CREATIVE_ONLY : Pickup.ALLOWED;
    }

    public void setBaseDamage(double damage) {
        baseDamage = damage;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public boolean isInGround() {
        return inGround;
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    public void tick() {
        super.tick();
        // Once stuck, the arrow stays in place for good. Minecraft's arrow starts falling again
        // when the block it is stuck in changes or is removed.
        if (inGround) {
            if (++inGroundTime >= 1200 && !level().isClientSide())
                discard();
            return;
        }
        HitResult hit = findHit();
        if (hit.getType() != HitResult.Type.MISS) {
            onHit(hit);
            if (isRemoved() || inGround)
                return;
        }
        Vec3 dm = getDeltaMovement();
        setPos(getX() + dm.x, getY() + dm.y, getZ() + dm.z);
        setYRot((float) (Mth.atan2(dm.x, dm.z) * 180.0F / (float) Math.PI));
        setXRot((float) (Mth.atan2(dm.y, dm.horizontalDistance()) * 180.0F / (float) Math.PI));
        setDeltaMovement(dm.scale(isInWater() ? 0.6 : 0.99));
        applyGravity();
    }

    protected DamageSource hitDamageSource() {
        Entity owner = getOwner();
        return damageSources().arrow(this, owner != null ? owner : this);
    }

    protected float hitDamage() {
        // There is no critical-hit bonus here. Minecraft adds a random extra amount to a critical
        // arrow's damage.
        return (float) Mth.ceil(Mth.clamp(getDeltaMovement().length() * baseDamage, 0.0, Integer.MAX_VALUE));
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        if (target.hurt(hitDamageSource(), hitDamage())) {
            if (target instanceof LivingEntity living)
                doPostHurtEffects(living);
            if (!level().isClientSide())
                discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 at = result.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
    }

    @Override
    public void playerTouch(Player player) {
        // There is no shake delay after landing, so a player can pick the arrow up at once.
        // Minecraft waits for the arrow's shake time to run out.
        if (level().isClientSide() || !inGround)
            return;
        boolean taken = switch (pickup) {
            case ALLOWED -> player.getInventory().add(getPickupItem());
            case CREATIVE_ONLY -> player.hasInfiniteMaterials();
            default -> false;
        };
        if (taken) {
            player.take(this, 1);
            discard();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // inGroundTime is not saved, so the 1200-tick despawn count starts over after a reload.
        // Minecraft stores it as "life".
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.put("item", pickupItemStack.save(registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        if (tag.contains("damage", 99))
            baseDamage = tag.getDouble("damage");
        if (tag.contains("item", 10))
            setPickupItemStack(ItemStack.parseOptional(registryAccess(), tag.getCompound("item")));
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal];
        }
    }
}
