// Stand-in for Minecraft's PostChain (not served here): only what this mod calls.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A post-processing chain; the passes draw nothing here, the chain keeps its size and uniforms. */
public class PostChain implements AutoCloseable {
    /** The chains processed since the host last took them (a frame's post effects). */
    private static final List<PostChain> PROCESSED = new ArrayList<>();
    private final ResourceLocation name;
    private final RenderTarget screenTarget;
    private final Map<String, Float> uniforms = new HashMap<>();
    private int width;
    private int height;
    private int processed;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation name)
            throws IOException {
        this.name = name;
        this.screenTarget = screenTarget;
        this.width = screenTarget.width;
        this.height = screenTarget.height;
    }

    public String getName() {
        return name.toString();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setUniform(String uniform, float value) {
        uniforms.put(uniform, value);
    }

    public Float getUniform(String uniform) {
        return uniforms.get(uniform);
    }

    public void process(float partialTick) {
        processed++;
        PROCESSED.add(this);
    }

    /** The chains processed since the last call, in order; the list starts over. */
    public static List<PostChain> takeProcessed() {
        List<PostChain> taken = List.copyOf(PROCESSED);
        PROCESSED.clear();
        return taken;
    }

    /** The uniforms set on the chain, by name. */
    public Map<String, Float> uniforms() {
        return Map.copyOf(uniforms);
    }

    public int processed() {
        return processed;
    }

    @Override
    public void close() {
    }
}
