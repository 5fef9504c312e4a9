/*
 * Draws a second pass of the mannequin's player model with an animated texture of falling drips
 * and top-face ripples once the dummy is wet enough. The sixteen 64x64 frames are generated on the
 * first lookup from a fixed random seed, registered as dynamic textures and kept in a static array
 * shared by every layer instance. render picks the frame from the level's game time, so all wet
 * mannequins animate in step.
 */
package net.mcreator.u.display.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Animated dripping-water overlay drawn over a wet mannequin, using
 * procedurally generated 64x64 skin-layout frames.
 */
public class WetLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final int FRAMES = 16;

    /**
     * Null until build runs; afterwards holds one texture id per frame.
     */
    private static ResourceLocation[] frames;

    public WetLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack ps, MultiBufferSource buf, int light, AbstractClientPlayer p, float limbSwing, float limbAmount, float pt, float age, float yaw, float pitch) {
        // Only mannequins with some wetness get the overlay.
        if (!(p instanceof MannequinDummy d) || d.wet <= 0.01f) return;
        ClientLevel level = Minecraft.getInstance().level;
        // With no level the clock reads 0 and frame 0 is used. The partial tick is cast to long,
        // so values below 1 add nothing: at game time 37 the index is 37 / 2 = 18, and 18 % 16
        // gives frame 2; the cycle repeats every 32 ticks.
        long t = level == null ? 0 : level.getGameTime();
        // One frame every two ticks.
        ResourceLocation tex = frame((int) (((t + (long) pt) / 2) % FRAMES));
        // Wetness from 0.01 up to 0.25 passes the first check but stops here, after the frame
        // lookup, so nothing is drawn. The cutout type then drops fully transparent pixels,
        // leaving only drips and ripples over the model.
        if (d.wet < 0.25f) return;
        ((PlayerModel<AbstractClientPlayer>) getParentModel()).renderToBuffer(ps,
            buf.getBuffer(RenderType.entityCutoutNoCull(tex)),
            light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }

    private static ResourceLocation frame(int f) {
        // Builds all frames on the first call; f must lie in 0 to 15.
        if (frames == null) build();
        return frames[f];
    }

    // Skin box layout: u, v, width, height, depth.
    private static final int[][] BOXES = {
        {0, 0, 8, 8, 8},    // head
        {16, 16, 8, 12, 4}, // body
        {40, 16, 4, 12, 4}, // right arm
        {32, 48, 4, 12, 4}, // left arm
        {0, 16, 4, 12, 4},  // right leg
        {16, 48, 4, 12, 4}, // left leg
    };

    private static void build() {
        frames = new ResourceLocation[FRAMES];
        // The fixed seed gives the same pattern on every run; each of the 64 texture columns gets
        // a phase in 0 to 16, a speed of 1 or 2 rows per frame, a length of 3 to 8 and a 55
        // percent chance of dripping.
        Random rng = new Random(13);
        // Per-column drip parameters, shared by all frames.
        float[] phase = new float[64], speed = new float[64], len = new float[64];
        boolean[] on = new boolean[64];
        for (int x = 0; x < 64; x++) {
            phase[x] = rng.nextFloat() * FRAMES;
            speed[x] = 1 + rng.nextInt(2);
            len[x] = 3 + rng.nextFloat() * 5;
            on[x] = rng.nextFloat() < 0.55f;
        }
        for (int f = 0; f < FRAMES; f++) {
            NativeImage img = new NativeImage(64, 64, true);
            // Every pixel starts fully transparent.
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++)
                    img.setPixelRGBA(x, y, 0);
            for (int[] b : BOXES) {
                int u = b[0], v = b[1], bw = b[2], bh = b[3], dd = b[4];
                // The four side faces of the box: x, y, width, height.
                int[][] sides = {
                    {u, v + dd, dd, bh},
                    {u + dd, v + dd, bw, bh},
                    {u + dd + bw, v + dd, dd, bh},
                    {u + 2 * dd + bw, v + dd, bw, bh},
                };
                for (int[] s : sides) {
                    for (int x = s[0]; x < s[0] + s[2]; x++) for (int y = s[1]; y < s[1] + s[3]; y++) {
                        float base = 0.16f;
                        float k = 0;
                        if (on[x]) {
                            // The head cycles through the face height plus six rows, so it runs
                            // off the bottom before coming back at the top. Face height 12 gives
                            // period 18; frame 3, speed 2 and phase 4 put the head at row 10, row
                            // 8 trails by 2, and with length 5 k is 0.6.
                            float period = s[3] + 6;
                            float head = (f * speed[x] + phase[x]) % period;
                            // Brightness fades along the drip's tail.
                            float dy = head - (y - s[1]);
                            if (dy >= 0 && dy < len[x]) k = 1 - dy / len[x];
                        }
                        // Pixels in the last 30 percent of a tail stay transparent. At k 0.6 the
                        // colour is 182, 235, 226; at the head, k 1, it is 230, 255, 250.
                        if (k > 0.3f) {
                            // Opaque pixels; brightness carries the fade.
                            int r = (int) (110 + 120 * k);
                            int g = (int) (205 + 50 * k);
                            int bl = (int) (190 + 60 * k);
                            img.setPixelRGBA(x, y, abgr(255, r, g, bl));
                        }
                    }
                }
                // Ripple sheen on the top face.
                for (int x = u + dd; x < u + dd + bw; x++) for (int y = v; y < v + dd; y++) {
                    // The phase moves 0.8 radians per frame, so the bright bands drift across the
                    // top face.
                    float ripple = (float) Math.sin(x * 1.3 + y * 0.9 + f * 0.8);
                    if (ripple > 0.55f) img.setPixelRGBA(x, y, abgr(255, 150, 232, 214));
                }
            }
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("u_", "mannequin_wet/" + f);
            // Each frame is registered once under its own id, and the texture manager holds the
            // uploaded image.
            Minecraft.getInstance().getTextureManager().register(rl, new DynamicTexture(img));
            frames[f] = rl;
        }
    }

    // Packs a colour in the ABGR order NativeImage.setPixelRGBA expects.
    private static int abgr(int a, int r, int g, int b) {
        // Red sits in the low byte and alpha in the high one: abgr(255, 150, 232, 214) packs to
        // 0xFFD6E896.
        return Math.max(0, Math.min(255, a)) << 24 | Math.min(255, b) << 16 | Math.min(255, g) << 8 | Math.min(255, r);
    }
}
