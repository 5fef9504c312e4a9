// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal (not served here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    protected final float probability;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, 0.001F);
    }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        super(mob, speedModifier);
        this.probability = probability;
    }

    @Override
    @Nullable
    protected Vec3 getPosition() {
        // Ignores probability and never falls back; Minecraft uses super.getPosition with that
        // chance, or when the water search fails.
        if (mob.isInWater())
            return LandRandomPos.getPos(mob, 15, 7);
        return LandRandomPos.getPos(mob, 10, 7);
    }
}
