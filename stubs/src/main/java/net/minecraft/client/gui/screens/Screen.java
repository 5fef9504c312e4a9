// Stand-in for Minecraft's Screen (not served here): only what this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** A screen: its widgets (renderables and input listeners) and its size; init posts ScreenEvent.Init.Pre/Post. */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, this::addEventWidget, this::removeWidget));
        init();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventWidget, this::removeWidget));
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    protected void init() {
    }

    public void tick() {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (Renderable r : renderables) r.render(g, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws a dark gradient only while a level is loaded and nothing otherwise, where
        // Minecraft draws a panorama with no level.
        if (minecraft != null && minecraft.level != null) g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.add(r);
        children.add(listener);
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.remove(r);
        children.remove(listener);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public List<Renderable> renderables() {
        return renderables;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener l : List.copyOf(children)) {
            if (l.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        for (GuiEventListener l : List.copyOf(children)) {
            if (l.mouseReleased(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags are dropped here, unlike Minecraft, which passes them to the focused child being
        // dragged.
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Offers the scroll to each child in turn; Minecraft gives it only to the child under the
        // mouse.
        for (GuiEventListener l : List.copyOf(children)) {
            if (l.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Keys go to each child in turn here; Minecraft sends them to the focused child and
        // handles Tab and arrow navigation.
        for (GuiEventListener l : List.copyOf(children)) {
            if (l.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return false;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void removed() {
    }

    public void added() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
