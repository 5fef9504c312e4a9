// Stand-in for Minecraft's PreparableReloadListener (not served here): only what this mod calls.
package net.minecraft.server.packs.resources;

/** Reduced to a synchronous reload: the host calls it after (re)loading resources. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);

    default String getName() {
        return getClass().getSimpleName();
    }
}
