// Stand-in for Minecraft's ItemEntity (not served here): only what this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A stack lying in the world: falls, slides, ages (despawns at 6000 ticks) and is picked up by players. */
public class ItemEntity extends Entity implements TraceableEntity {
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    @Nullable
    private UUID thrower;
    @Nullable
    private Entity cachedThrower;
    @Nullable
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        pickupDelay = 0;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setThrower(Entity entity) {
        thrower = entity.getUUID();
        cachedThrower = entity;
    }

    public void setTarget(@Nullable UUID target) {
        this.target = target;
    }

    @Override
    @Nullable
    public Entity getOwner() {
        if (cachedThrower != null && !cachedThrower.isRemoved())
            return cachedThrower;
        if (thrower != null) {
            cachedThrower = level().getPlayerByUUID(thrower);
            return cachedThrower;
        }
        return null;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /**
     * Items here neither float in water or lava nor merge with nearby matching stacks, as
     * Minecraft's item entities do.
     */
    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767)
            pickupDelay--;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        float friction = onGround() ? 0.6F * 0.98F : 0.98F;
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(dm.x * friction, dm.y * 0.98, dm.z * friction);
        if (onGround() && getDeltaMovement().y < 0.0)
            setDeltaMovement(getDeltaMovement().multiply(1.0, -0.5, 1.0));
        if (age != -32768)
            age++;
        if (!level().isClientSide() && age >= LIFETIME)
            discard();
    }

    /**
     * No pickup event is fired and no pickup stat is awarded, both of which Minecraft's pickup
     * does.
     */
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0 || target != null && !target.equals(player.getUUID()))
            return;
        int before = item.getCount();
        if (player.getInventory().add(item)) {
            player.take(this, before);
            discard();
        }
    }

    /**
     * The pickup target is not saved here, whereas Minecraft writes it as an Owner tag, so after a
     * reload any player can take the item.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null)
            tag.putUUID("Thrower", thrower);
        if (!item.isEmpty())
            tag.put("Item", item.save(registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Thrower"))
            thrower = tag.getUUID("Thrower");
        if (tag.contains("Item", 10))
            setItem(ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")));
        if (item.isEmpty())
            discard();
    }
}
