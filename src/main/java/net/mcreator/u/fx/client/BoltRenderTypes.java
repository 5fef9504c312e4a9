/*
 * Defines the render types that draw bolt geometry as position-colour quads with the vanilla
 * lightning shader and face culling off. FABULOUS writes colour and depth into the weather target
 * with a depth test that always passes. The shader-pack path splits drawing into colour-only and
 * depth-only types and adds a translucent glass fill. Wrapped variants are built by reflection on
 * first request and cached in static fields, so later calls return the same instance, and a failed
 * lookup leaves the plain base type in use.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Bolt RenderTypes built on the lightning shader. Subclassing RenderType gives
 *  access to its protected shared shards; the Iris variants are wrapped by
 *  reflection when Iris is present and fall back to the plain types otherwise. */
@OnlyIn(Dist.CLIENT)
final class BoltRenderTypes extends RenderType {
  /**
   * Needed only because RenderType has no no-argument constructor; nothing here instantiates the
   * class.
   */
  private BoltRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode,
      int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
    super(name, format, mode, size, crumbling, sort, setup, clear);
  }

  /** Depth test ALWAYS: the bolt draws through terrain. */
  private static final RenderStateShard.DepthTestStateShard ALWAYS_WRITE =
      new RenderStateShard.DepthTestStateShard("u_always_write", org.lwjgl.opengl.GL11.GL_ALWAYS) {
        // Every fragment passes the depth comparison, and with COLOR_DEPTH_WRITE the bolt still
        // writes depth for whatever draws after it.
        @Override public void setupRenderState() { RenderSystem.enableDepthTest(); RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_ALWAYS); }
        // Restores LEQUAL, the default comparison, before disabling the test, so later render
        // types do not inherit ALWAYS.
        @Override public void clearRenderState() { RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL); RenderSystem.disableDepthTest(); }
      };

  /** The bolt written to the weather target. */
  static final RenderType FABULOUS = RenderType.create(
      "u_bolt_fabulous", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 8192,
      false, false,
      RenderType.CompositeState.builder()
          .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
          .setTransparencyState(LIGHTNING_TRANSPARENCY)
          .setDepthTestState(ALWAYS_WRITE)
          .setWriteMaskState(COLOR_DEPTH_WRITE)
          .setCullState(NO_CULL)
          .setOutputState(WEATHER_TARGET)
          .createCompositeState(false));

  /** Colour-only and depth-only bolt types for the Iris path. */
  private static final RenderType IRIS_BASE = RenderType.create(
      "u_bolt_iris", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 8192,
      false, false,
      RenderType.CompositeState.builder()
          .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
          .setTransparencyState(LIGHTNING_TRANSPARENCY)
          .setWriteMaskState(COLOR_WRITE).setCullState(NO_CULL).createCompositeState(false));
  /**
   * Has no transparency state and writes depth only, so drawing with it changes the depth buffer
   * without touching colour.
   */
  static final RenderType IRIS_DEPTH = RenderType.create(
      "u_bolt_iris_depth", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 8192,
      false, false,
      RenderType.CompositeState.builder()
          .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
          .setWriteMaskState(DEPTH_WRITE).setCullState(NO_CULL).createCompositeState(false));

  /** Re-binds the weather render target. */
  static void rebindWeather() { WEATHER_TARGET.setupRenderState(); }

  // The unlit iris-glass fill: bolt shader + translucent transparency.
  private static final RenderType IRIS_GLASS_BASE = RenderType.create(
      "u_prism_iris_glass", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 8192,
      false, false,
      RenderType.CompositeState.builder()
          .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
          .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
          .setWriteMaskState(COLOR_WRITE).setCullState(NO_CULL).createCompositeState(false));
  /**
   * Null until irisGlass() first runs; wrap never returns null, so the null check alone limits the
   * reflection to one attempt.
   */
  private static RenderType irisGlass;
  /**
   * Set on the first iris() call, so the reflective lookup is tried once whether or not it
   * succeeds.
   */
  private static boolean irisLooked;
  private static RenderType iris;

  static RenderType irisGlass() {
    if (irisGlass == null) irisGlass = wrap("u_prism_iris_glass_l", IRIS_GLASS_BASE);
    return irisGlass;
  }

  /**
   * Tries to build the shader loader's wrapper around base with its lightning state shard. Any
   * Throwable, such as an absent class or a constructor mismatch, and any result that is not a
   * RenderType, falls through to return base unchanged.
   */
  private static RenderType wrap(String name, RenderType base) {
    try {
      Object shard = Class.forName("net.irisshaders.iris.layer.LightningRenderStateShard").getField("INSTANCE").get(null);
      Class<?> wrapper = Class.forName("net.irisshaders.iris.layer.InnerWrappedRenderType");
      Object t = wrapper.getConstructor(String.class, RenderType.class, RenderStateShard.class)
          .newInstance(name, base, shard);
      if (t instanceof RenderType rt) return rt;
    } catch (Throwable ignored) {}
    return base;
  }

  static RenderType iris() {
    if (!irisLooked) {
      // Set before the lookup, so a failed attempt is not repeated on every call.
      irisLooked = true;
      // Outside Iris fall back to the plain bolt; with Iris wrap it in the lightning shard.
      iris = IRIS_BASE;
      try {
        Object shard = Class.forName("net.irisshaders.iris.layer.LightningRenderStateShard").getField("INSTANCE").get(null);
        Class<?> wrap = Class.forName("net.irisshaders.iris.layer.InnerWrappedRenderType");
        Object t = wrap.getConstructor(String.class, RenderType.class, RenderStateShard.class)
            .newInstance("u_bolt_iris_lightning", IRIS_BASE, shard);
        if (t instanceof RenderType rt) iris = rt;
      } catch (Throwable ignored) {}
    }
    return iris;
  }
}
