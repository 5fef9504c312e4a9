// Stand-in for Minecraft's GoalSelector (not served here): only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs goals by priority (lower first): a goal starts when it can be used and every flag it needs is free or held
 * by an interruptable goal of a later priority; running goals stop when they can no longer continue.
 */
public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean canUse() {
            return false;
        }
    }) {
        @Override
        public boolean isRunning() {
            return false;
        }
    };

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        availableGoals.stream().filter(w -> w.getGoal() == goal).filter(WrappedGoal::isRunning).forEach(WrappedGoal::stop);
        availableGoals.removeIf(w -> w.getGoal() == goal);
    }

    public void removeAllGoals() {
        availableGoals.forEach(WrappedGoal::stop);
        availableGoals.clear();
        lockedFlags.clear();
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    public void disableControlFlag(Goal.Flag flag) {
        disabledFlags.add(flag);
    }

    public void enableControlFlag(Goal.Flag flag) {
        disabledFlags.remove(flag);
    }

    private boolean usesDisabledFlag(WrappedGoal goal) {
        for (Goal.Flag f : goal.getFlags())
            if (disabledFlags.contains(f))
                return true;
        return false;
    }

    private boolean canReplaceAll(WrappedGoal goal) {
        for (Goal.Flag f : goal.getFlags())
            if (!lockedFlags.getOrDefault(f, NO_GOAL).canBeReplacedBy(goal))
                return false;
        return true;
    }

    public void tick() {
        for (WrappedGoal w : availableGoals)
            if (w.isRunning() && (usesDisabledFlag(w) || !w.canContinueToUse()))
                w.stop();
        lockedFlags.entrySet().removeIf(e -> !e.getValue().isRunning());
        for (WrappedGoal w : availableGoals) {
            if (!w.isRunning() && !usesDisabledFlag(w) && canReplaceAll(w) && w.canUse()) {
                for (Goal.Flag f : w.getFlags()) {
                    lockedFlags.getOrDefault(f, NO_GOAL).stop();
                    lockedFlags.put(f, w);
                }
                w.start();
            }
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean all) {
        for (WrappedGoal w : availableGoals)
            if (w.isRunning() && (all || w.requiresUpdateEveryTick()))
                w.tick();
    }
}
