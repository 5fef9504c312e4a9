package net.mcreator.u.fx.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Depth split for the crest: an "opaque depth" framebuffer the crest can depth-test against
 * instead of the main target's depth.
 *
 * <p>{@link #capture} copies the main depth once per frame; {@link #begin} swaps that captured
 * depth into the main target (stashing the current main depth) and {@link #end} restores it, so
 * the crest's own depth writes do not bleed into later rendering.
 *
 * <p>Gated on {@link #supported} (no shader-transparency, no Iris shader pack).
 */
@OnlyIn(Dist.CLIENT)
final class OpaqueDepth {
    private static TextureTarget opaque; // captured opaque-scene depth
    private static TextureTarget saved;  // main depth stashed while the crest draws
    private static boolean captured;

    private static boolean irisChecked;
    private static Object irisApi;
    private static Method irisInUse;
    private static Method irisShadow;
    private OpaqueDepth() {}

    /** True when neither shader transparency nor an Iris shader pack is in use. */
    static boolean supported() { return !Minecraft.useShaderTransparency() && !irisShaders(); }

    /** True while Iris is rendering its shadow pass. */
    static boolean shadowPass() {
        iris();
        if (irisApi != null && irisShadow != null) {
            // Any reflective failure reads as "not in shadow pass".
            try { return (boolean) irisShadow.invoke(irisApi); } catch (Throwable ignored) { return false; }
        }
        return false;
    }

    /** True while an Iris shader pack is active. No Iris dependency: probed reflectively. */
    static boolean irisShaders() {
        iris();
        if (irisApi != null && irisInUse != null) {
            try { return (boolean) irisInUse.invoke(irisApi); } catch (Throwable ignored) { return false; }
        }
        return false;
    }

    private static void iris() {
        // Probed only once, even after failure. Any failure leaves irisApi null, and then both
        // queries report false.
        if (irisChecked) return;
        irisChecked = true;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisApi = api.getMethod("getInstance").invoke(null);
            irisInUse = api.getMethod("isShaderPackInUse");
            irisShadow = api.getMethod("isRenderingShadowPass");
        } catch (Throwable ignored) { irisApi = null; }
    }

    private static TextureTarget fit(TextureTarget t, RenderTarget main) {
        // Created with a depth buffer at the main target's size, and resized when the window size
        // changes.
        if (t == null) return new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        if (t.width != main.width || t.height != main.height) t.resize(main.width, main.height, Minecraft.ON_OSX);
        return t;
    }

    /** Reset the capture flag for a new frame. */
    static void newFrame() { captured = false; }

    /** Copy the current scene depth into our target. Safe to call repeatedly (first wins). */
    static void capture() {
        // The first call per frame wins until newFrame() resets the flag.
        if (captured) return;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        opaque = fit(opaque, main);
        opaque.copyDepthFrom(main);
        main.bindWrite(false); // rebind main as the write target after the copy
        captured = true;
    }

    /**
     * Swap the opaque depth in (stashing the main depth).
     * @return {@code true} if swapped (pair with {@link #end}); {@code false} if nothing was
     *         captured yet or the captured size no longer matches the main target.
     */
    static boolean begin() {
        if (!captured || opaque == null) return false;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // If the window resized after capture, the copy no longer matches, so nothing is swapped.
        if (opaque.width != main.width || opaque.height != main.height) return false;
        saved = fit(saved, main);
        // Stashed before overwriting so end() can put the full scene depth back.
        saved.copyDepthFrom(main);   // stash main depth
        main.copyDepthFrom(opaque);  // crest tests against opaque-only depth
        main.bindWrite(false);
        return true;
    }

    /** Restore the stashed main depth after the crest has drawn. */
    static void end() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (saved != null) {
            main.copyDepthFrom(saved);
            main.bindWrite(false); // restore main as the bound write target for subsequent rendering
        }
    }
}
