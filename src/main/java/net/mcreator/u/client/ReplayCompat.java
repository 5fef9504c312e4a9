package net.mcreator.u.client;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

/**
 * Asks Flashback, if it is installed, whether a replay is playing. Looked up by
 * reflection so the mod has no dependency on it.
 */
public final class ReplayCompat {
    private ReplayCompat() {}

    private static Method inReplay;
    private static boolean checked;

    public static boolean inReplay() {
        // The lookup happens once. A failed lookup leaves inReplay null, and later calls return
        // false without retrying.
        if (!checked) {
            checked = true;
            // Try both the mod's own classloader and the thread context classloader.
            ClassLoader[] loaders = { ReplayCompat.class.getClassLoader(), Thread.currentThread().getContextClassLoader() };
            for (ClassLoader cl : loaders) {
                try {
                    // initialize=false looks the class up without running its static initialisers.
                    inReplay = Class.forName("com.moulberry.flashback.Flashback", false, cl).getMethod("isInReplay");
                    break;
                } catch (Throwable ignored) {}
            }
        }
        if (inReplay == null) return false;
        // Any invocation failure counts as not replaying.
        try { return (boolean) inReplay.invoke(null); } catch (Throwable t) { return false; }
    }

    /** True for the local player's entity id, unless a replay is playing. */
    public static boolean isLocal(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // During a replay this is always false, so the recorded player is handled like any other
        // entity.
        return mc.player != null && mc.player.getId() == entityId && !inReplay();
    }
}
