// Stand-in for Minecraft's ExperienceOrb (not served here): only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    /**
     * Unlike Minecraft's orbs, these never move toward players or merge; they only fall and
     * expire.
     */
    @Override
    public void tick() {
        super.tick();
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (tickCount >= 6000)
            discard();
    }
}
