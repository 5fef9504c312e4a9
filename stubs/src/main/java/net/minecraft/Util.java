// Stand-in for Minecraft's Util (not served here): only what this mod calls.
package net.minecraft;

import java.util.UUID;
import java.util.function.Consumer;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    private Util() {
    }

    /** The host's clock: it runs on game ticks (50 ms each, see MinecraftServer.tick), not on the wall clock. */
    private static long nanos;

    public static long getMillis() {
        return nanos / 1_000_000L;
    }

    public static long getNanos() {
        return nanos;
    }

    public static void advanceClock(long by) {
        nanos += by;
    }

    public static <T> T make(T object, Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }
}
