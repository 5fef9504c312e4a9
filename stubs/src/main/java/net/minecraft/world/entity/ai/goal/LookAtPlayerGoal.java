// Stand-in for Minecraft's LookAtPlayerGoal (not served here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then looks at the nearest entity of a class for a couple of seconds. */
public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;
    protected final float probability;
    @Nullable
    protected Entity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this(mob, lookAtType, lookDistance, 0.02F);
    }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance, float probability) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        this.probability = probability;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= probability)
            return false;
        if (mob.getTarget() != null)
            lookAt = mob.getTarget();
        double best = Double.MAX_VALUE;
        // Searches only when no target was taken, and only by the inflated box; Minecraft always
        // searches, replacing the target, and filters through targeting conditions that cap range
        // at lookDistance.
        if (lookAt == null) {
            for (LivingEntity e : mob.level().getEntitiesOfClass(lookAtType,
                    mob.getBoundingBox().inflate(lookDistance, 3.0, lookDistance), e -> e != mob && e.isAlive())) {
                double d = e.distanceToSqr(mob);
                if (d < best) {
                    best = d;
                    lookAt = e;
                }
            }
        }
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt != null && lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance && lookTime > 0;
    }

    @Override
    public void start() {
        lookTime = adjustedTickDelay(40 + mob.getRandom().nextInt(40));
    }

    @Override
    public void stop() {
        lookAt = null;
    }

    @Override
    public void tick() {
        if (lookAt != null && lookAt.isAlive()) {
            mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyeY(), lookAt.getZ());
            lookTime--;
        }
    }
}
