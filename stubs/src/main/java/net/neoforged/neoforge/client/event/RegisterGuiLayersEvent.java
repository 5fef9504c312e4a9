// Stand-in for NeoForge's RegisterGuiLayersEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The HUD layers in drawing order: the vanilla ones (layer null: the host draws them) and the ones mods add
 * above or below them.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record Layer(ResourceLocation id, @Nullable LayeredDraw.Layer layer) {
    }

    private final List<Layer> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        for (ResourceLocation id : VanillaGuiLayers.ORDER)
            layers.add(new Layer(id, null));
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        insert(0, id, layer);
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        insert(indexOf(other), id, layer);
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        insert(indexOf(other) + 1, id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        insert(layers.size(), id, layer);
    }

    public List<Layer> getLayers() {
        return Collections.unmodifiableList(layers);
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++)
            if (layers.get(i).id().equals(id))
                return i;
        throw new IllegalArgumentException("No GUI layer " + id);
    }

    /**
     * A repeated id throws IllegalStateException in this stub, where NeoForge throws
     * IllegalArgumentException.
     */
    private void insert(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        for (Layer l : layers)
            if (l.id().equals(id))
                throw new IllegalStateException("GUI layer " + id + " registered twice");
        layers.add(index, new Layer(id, layer));
    }
}
