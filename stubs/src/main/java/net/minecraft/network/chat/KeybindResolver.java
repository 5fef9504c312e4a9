// Stand-in for Minecraft's KeybindResolver (not served here): only what this mod calls.
package net.minecraft.network.chat;

import java.util.function.Function;
import java.util.function.Supplier;

/** Turns a key mapping name into the text of its bound key; the client sets the resolver. */
public final class KeybindResolver {
    private static Function<String, Supplier<Component>> keyResolver = name -> () -> Component.translatable(name);

    private KeybindResolver() {
    }

    public static void setKeyResolver(Function<String, Supplier<Component>> resolver) {
        keyResolver = resolver;
    }

    public static Component resolve(String name) {
        return keyResolver.apply(name).get();
    }
}
