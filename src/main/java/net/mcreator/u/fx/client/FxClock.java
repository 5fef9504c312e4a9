package net.mcreator.u.fx.client;

import net.minecraft.client.Minecraft;

/**
 * FX-layer timestop: effects freeze while the client level's tick rate is frozen.
 */
public final class FxClock {
    private FxClock() {}

    /** True while a client level exists and does not run normally. */
    public static boolean frozen() {
        Minecraft mc = Minecraft.getInstance();
        // With no level, such as on menus, this reports not frozen, so FX keep ticking.
        return mc.level != null && !mc.level.tickRateManager().runsNormally();
    }

    /** The partial tick an FX render pass should use — 1 while frozen, so
     * effects stand still at their last frame. */
    public static float pt(float partialTick) {
        // A partial tick of 1 draws at the current tick's state instead of interpolating toward a
        // tick that never comes.
        return frozen() ? 1f : partialTick;
    }
}
