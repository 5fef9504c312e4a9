// Stand-in for Minecraft's TickRateManager (not served here): only what this mod calls.
package net.minecraft.world;

/** The game's tick rate and whether ticking is frozen (by /tick freeze). */
public class TickRateManager {
    private float tickrate = 20.0F;
    private boolean frozen;

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float rate) {
        this.tickrate = Math.max(rate, 1.0F);
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /** Ticks run normally unless frozen. */
    public boolean runsNormally() {
        return !frozen;
    }
}
