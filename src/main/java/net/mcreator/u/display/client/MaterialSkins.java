package net.mcreator.u.display.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.u.display.DisplayMaterials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds 64×64 skins for mannequin materials out of block textures: the block's pixels are laid onto
 * each face of the skin boxes by pixel index (tiled, so any texture size fits), with a cheap 3-shade
 * at the face edges.
 */
public final class MaterialSkins {
    private MaterialSkins() {}

    /**
     * One registered texture per block id. computeIfAbsent runs build only on the first request
     * for an id, and entries are never removed.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    private static ResourceLocation blank;

    /** A fully transparent 64×64 skin. */
    public static ResourceLocation blank() {
        // Built once, on the first call, and reused afterwards.
        if (blank == null) {
            NativeImage img = new NativeImage(64, 64, true);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setPixelRGBA(x, y, 0);
            blank = ResourceLocation.fromNamespaceAndPath("u_", "mannequin_skin/blank");
            Minecraft.getInstance().getTextureManager().register(blank, new DynamicTexture(img));
        }
        return blank;
    }

    // {u, v, width, height, depth} per box of the 64x64 skin layout
    private static final int[][] BOXES = {
            {0, 0, 8, 8, 8}, {16, 16, 8, 12, 4}, {40, 16, 4, 12, 4},
            {32, 48, 4, 12, 4}, {0, 16, 4, 12, 4}, {16, 48, 4, 12, 4}};

    public static ResourceLocation skin(String blockId) {
        return CACHE.computeIfAbsent(blockId, MaterialSkins::build);
    }

    private static ResourceLocation build(String id) {
        Minecraft mc = Minecraft.getInstance();
        // An unknown or unset block id falls back to oak planks.
        TextureAtlasSprite sp = SpriteDraw.sprite(DisplayMaterials.block(id, "minecraft:oak_planks"));
        ResourceLocation name = sp.contents().name(); // the texture file is textures/<this>.png
        NativeImage src = null;
        try (InputStream in = mc.getResourceManager().open(name.withPath("textures/" + name.getPath() + ".png"))) {
            src = NativeImage.read(in);
        } catch (Exception ignored) { // no readable file: fall back to a flat gray
        }
        NativeImage out = new NativeImage(64, 64, true);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) out.setPixelRGBA(x, y, 0);
        // Both x and y wrap by the width, so only the top square of a taller texture is sampled.
        // With no source, w = 1 keeps floorMod valid even though the gray path ignores it.
        int w = src == null ? 1 : src.getWidth();
        for (int[] b : BOXES) {
            int u = b[0], v = b[1], bw = b[2], bh = b[3], d = b[4];
            // Standard box UV layout: the top and bottom strips sit above the four side faces. For
            // the head {0,0,8,8,8}, the front is at (8,8) and is 8×8.
            int[][] faces = {
                    {u + d, v, bw, d}, {u + d + bw, v, bw, d},            // top, bottom
                    {u, v + d, d, bh}, {u + d, v + d, bw, bh},            // left, front
                    {u + d + bw, v + d, d, bh}, {u + 2 * d + bw, v + d, bw, bh}}; // right, back
            for (int[] f : faces) for (int y = f[1]; y < f[1] + f[3]; y++) for (int x = f[0]; x < f[0] + f[2]; x++) {
                // Sampled by skin pixel position, not face-relative. With a 16px texture, skin
                // x=40 reads column 8.
                int c = src == null ? 0xFF808080 : src.getPixelRGBA(Math.floorMod(x, w), Math.floorMod(y, w));
                boolean ex = x == f[0] || x == f[0] + f[2] - 1, ey = y == f[1] || y == f[1] + f[3] - 1;
                // Corners ×0.90, other edge pixels ×0.96, interior untouched. The alpha is always
                // forced opaque, because shade drops it.
                out.setPixelRGBA(x, y, 0xFF000000 | shade((ex && ey) ? 0.90f : (!ex && !ey) ? 1.0f : 0.96f, c));
            }
        }
        // Closed once sampling is done. The DynamicTexture takes the output image.
        if (src != null) src.close();
        // ':' is not allowed in a resource path, so "minecraft:stone" becomes "minecraft/stone".
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("u_", "mannequin_skin/" + id.replace(':', '/'));
        mc.getTextureManager().register(rl, new DynamicTexture(out));
        return rl;
    }

    /**
     * For example, 0xFF808080 at k=0.9 gives 115 per channel (128×0.9, truncated), with alpha 0.
     */
    private static int shade(float k, int abgr) { // NativeImage packs ABGR
        int r = (int) ((abgr & 255) * k), g = (int) ((abgr >> 8 & 255) * k), b = (int) ((abgr >> 16 & 255) * k);
        return (b << 16) | (g << 8) | r;
    }
}
