// Stand-in for Minecraft's NativeImage (not served here): only what this mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Pixels kept in a plain int array, packed ABGR (red in the low byte) as the mod expects. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The clear flag is ignored because a new Java int array always starts zeroed, whereas
     * Minecraft leaves the pixel memory uninitialised when clear is false.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("not an image");
        NativeImage img = new NativeImage(b.getWidth(), b.getHeight(), false);
        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) {
                int argb = b.getRGB(x, y);
                img.pixels[y * img.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
            }
        }
        return img;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) setPixelRGBA(i, j, abgr);
        }
    }

    public void copyFrom(NativeImage other) {
        System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
    }

    /** No GL texture to read back: the image keeps what it holds. */
    public void downloadTexture(int level, boolean opaque) {
    }

    /**
     * Uploads nothing, unlike Minecraft, which sends the pixels to the bound GL texture.
     */
    public void upload(int level, int x, int y, boolean mipmap) {
    }

    @Override
    public void close() {
        pixels = null;
    }
}
