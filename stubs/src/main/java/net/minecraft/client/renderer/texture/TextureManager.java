// Stand-in for Minecraft's TextureManager (not served here): only what this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The textures registered by id. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation path) {
        // Unregistered ids give null here; Minecraft loads and registers a texture for them.
        return byPath.get(path);
    }

    public AbstractTexture getTexture(ResourceLocation path, AbstractTexture fallback) {
        return byPath.getOrDefault(path, fallback);
    }

    public void release(ResourceLocation path) {
        AbstractTexture t = byPath.remove(path);
        if (t != null) t.close();
    }
}
