// Stand-in for Minecraft's LayeredDraw (not served here): only what this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

/** HUD layers drawn in order, each a little above the one before. */
public class LayeredDraw {
    public static final float Z_SEPARATION = 200.0f;
    private final List<Layer> layers = new ArrayList<>();

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics g, DeltaTracker deltaTracker);
    }

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        g.pose().pushPose();
        for (Layer layer : layers) {
            layer.render(g, deltaTracker);
            g.pose().translate(0.0f, 0.0f, Z_SEPARATION);
        }
        g.pose().popPose();
    }
}
