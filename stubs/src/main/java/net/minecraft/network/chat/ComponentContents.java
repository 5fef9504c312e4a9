// Stand-in for Minecraft's ComponentContents (not served here): only what this mod calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text these contents show. */
    String resolve();
}
