// Stand-in for Minecraft's KeybindContents (not served here): only what this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.KeybindResolver;

public record KeybindContents(String name) implements ComponentContents {
    @Override
    public String resolve() {
        return KeybindResolver.resolve(name).getString();
    }
}
