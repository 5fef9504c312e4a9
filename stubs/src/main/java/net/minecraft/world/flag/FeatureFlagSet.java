// Stand-in for Minecraft's FeatureFlagSet (not served here): only what this mod calls.
package net.minecraft.world.flag;

/** Experimental feature flags; none exist here, so every set is empty. */
public final class FeatureFlagSet {
    static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
