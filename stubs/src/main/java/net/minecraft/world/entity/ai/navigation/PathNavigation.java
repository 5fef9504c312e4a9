// Stand-in for Minecraft's PathNavigation (not served here): only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Straight-line navigation: each tick steers the mob's MoveControl at the target (a point or an entity). */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    @Nullable
    private Vec3 target;
    @Nullable
    private Entity targetEntity;
    private int lastProgressTick;
    private double lastDistance;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        return start(new Vec3(x, y, z), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        targetEntity = entity;
        return start(entity.position(), speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            stop();
            return false;
        }
        targetEntity = null;
        BlockPos t = path.getTarget();
        return start(new Vec3(t.getX() + 0.5, t.getY(), t.getZ() + 0.5), speed);
    }

    /**
     * Unlike Minecraft, which runs a pathfinder and fails when no route exists, this always
     * succeeds with an empty node path, and tick then steers straight at the target, so walls and
     * drops are not routed around.
     */
    private boolean start(Vec3 to, double speed) {
        target = to;
        speedModifier = speed;
        path = new Path(new ArrayList<>(), BlockPos.containing(to), true);
        lastProgressTick = mob.tickCount;
        lastDistance = Double.MAX_VALUE;
        return true;
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null;
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
        target = null;
        targetEntity = null;
    }

    public void setSpeedModifier(double speed) {
        speedModifier = speed;
    }

    public void tick() {
        if (isDone() || target == null)
            return;
        if (targetEntity != null) {
            if (!targetEntity.isAlive()) {
                stop();
                return;
            }
            target = targetEntity.position();
        }
        double dx = target.x - mob.getX(), dz = target.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0 + 0.25);
        if (dist < reach && Math.abs(target.y - mob.getY()) < 1.5) {
            stop();
            return;
        }
        if (dist < lastDistance - 0.05) {
            lastDistance = dist;
            lastProgressTick = mob.tickCount;
        } else if (mob.tickCount - lastProgressTick > 100) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
    }
}
