// Stand-in for Minecraft's Creeper (not served here): only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    /**
     * Lacks Minecraft's targeting, swell and melee goals, so this creeper never hunts or explodes.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    /** -1 while idle, 1 while swelling to explode. */
    public int getSwellDir() {
        return swellDir;
    }

    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }
}
