// Stand-in for Minecraft's TamableAnimal (not served here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;
    @Nullable
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame, boolean applyTamingSideEffects) {
        // The second argument is ignored here, unlike Minecraft, which calls
        // applyTamingSideEffects when it is true.
        this.tame = tame;
    }

    public void tame(Player player) {
        setTame(true, true);
        // Minecraft also fires the tame-animal advancement trigger for a server player, which this
        // stub does not.
        setOwnerUUID(player.getUUID());
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(@Nullable UUID uuid) {
        this.ownerUUID = uuid;
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return entity.getUUID().equals(ownerUUID);
    }

    /** Moves to a free spot 2-3 blocks from the owner, standing on a motion-blocking block (ten tries). */
    public void tryToTeleportToOwner() {
        LivingEntity owner = getOwner();
        if (owner == null)
            return;
        BlockPos pos = owner.blockPosition();
        for (int i = 0; i < 10; i++) {
            int dx = random.nextInt(7) - 3, dz = random.nextInt(7) - 3;
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2)
                continue;
            BlockPos at = pos.offset(dx, random.nextInt(3) - 1, dz);
            if (canTeleportTo(at)) {
                moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, getYRot(), getXRot());
                getNavigation().stop();
                return;
            }
        }
    }

    private boolean canTeleportTo(BlockPos pos) {
        Level level = level();
        // Only motion-blocking blocks are checked here, unlike Minecraft, which also requires a
        // walkable path type, rejects leaves underfoot and tests the moved bounding box for
        // collisions.
        if (!level.getBlockState(pos.below()).blocksMotion())
            return false;
        for (int y = 0; y < Math.max(1, (int) Math.ceil(getBbHeight())); y++)
            if (level.getBlockState(pos.above(y)).blocksMotion())
                return false;
        return true;
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean sit) {
        this.orderedToSit = sit;
    }

    public boolean isInSittingPose() {
        return inSittingPose;
    }

    public void setInSittingPose(boolean sitting) {
        this.inSittingPose = sitting;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (isTame()) {
            LivingEntity owner = getOwner();
            if (other == owner)
                return true;
            if (owner != null)
                return owner.isAlliedTo(other);
        }
        return super.isAlliedTo(other);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null)
            tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            setOwnerUUID(tag.getUUID("Owner"));
            setTame(true, false);
        } else {
            setOwnerUUID(null);
            setTame(false, false);
        }
        orderedToSit = tag.getBoolean("Sitting");
        setInSittingPose(orderedToSit);
    }
}
