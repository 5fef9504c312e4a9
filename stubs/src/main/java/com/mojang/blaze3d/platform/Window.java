// Stand-in for Minecraft's Window (not served here): only what this mod calls.
package com.mojang.blaze3d.platform;

/** The game window's sizes (there is no real window here). */
public final class Window {
    private int width;
    private int height;
    private double guiScale = 1;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
    }

    public int getGuiScaledWidth() {
        int w = (int) (width / guiScale);
        return width / guiScale > w ? w + 1 : w;
    }

    public int getGuiScaledHeight() {
        int h = (int) (height / guiScale);
        return height / guiScale > h ? h + 1 : h;
    }
}
