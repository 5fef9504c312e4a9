// Stand-in for Minecraft's AgeableMob (not served here): only what this mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /**
     * Returns null here, while in Minecraft this method is abstract.
     */
    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        return null;
    }

    public int getAge() {
        return age;
    }

    /**
     * No baby flag is synced here, unlike Minecraft.
     */
    public void setAge(int age) {
        this.age = age;
        refreshDimensions();
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setAge(tag.getInt("Age"));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (isAlive() && !level().isClientSide()) {
            if (age < 0)
                setAge(age + 1);
            else if (age > 0)
                setAge(age - 1);
        }
    }
}
