// Stand-in for Minecraft's DimensionSpecialEffects (not served here): only what this mod calls.
package net.minecraft.client.renderer;

/** How a dimension's sky looks; only the cloud height is kept. */
public class DimensionSpecialEffects {
    public static final DimensionSpecialEffects OVERWORLD = new DimensionSpecialEffects(192.0f);
    public static final DimensionSpecialEffects NETHER = new DimensionSpecialEffects(Float.NaN);
    public static final DimensionSpecialEffects END = new DimensionSpecialEffects(Float.NaN);
    private final float cloudLevel;

    public DimensionSpecialEffects(float cloudLevel) {
        this.cloudLevel = cloudLevel;
    }

    public float getCloudHeight() {
        return cloudLevel;
    }
}
