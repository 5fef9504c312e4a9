// Stand-in for Minecraft's AbstractTexture (not served here): only what this mod calls.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

/** A texture with an id; there is no GL, so ids are only handed out. */
public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int id = -1;

    public int getId() {
        if (id == -1) id = nextId++;
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    @Override
    public void close() {
    }
}
