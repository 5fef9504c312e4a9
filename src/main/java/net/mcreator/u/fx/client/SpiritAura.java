/*
 * Draws a layered, flickering aura as a tube of textured quads around a point beside the model's
 * centre, in units of 1/16 of the pose space. `draw` picks the side offset and half-widths, then
 * for each of the three `LAYERS` rows gets a render type and calls `ring`. `ring` first fills
 * grids of positions, alphas and UVs for every row and column, then emits one quad per grid cell
 * through `v`. Strength `s` scales the height, the outward growth and the flame tongues, and
 * `time` drives the wobble and texture scroll.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class SpiritAura {

   private SpiritAura() {}

   private static final ResourceLocation FLOW =
           ResourceLocation.fromNamespaceAndPath("u_", "textures/fx/spirit_flow.png");

   /**
    * Columns around each ring; with 14 rows (`BODY + CAP + 1`) each layer emits 13 × 24 = 312
    * quads.
    */
   private static final int SEG = 24;
   private static final int BODY = 9;

   private static final int CAP = 4;

   private static final float SQUARE = 7f;

   private static final class Types extends RenderType {
      private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean c, boolean t,
                    Runnable on, Runnable off) { super(n, f, m, s, c, t, on, off); }
      /**
       * Position, texture and colour shader, matching the `POSITION_TEX_COLOR` vertex format that
       * `v` writes.
       */
      private static final net.minecraft.client.renderer.RenderStateShard.ShaderStateShard TEX_COLOR =
              new net.minecraft.client.renderer.RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader);
      /**
       * Additive lightning blending with colour-only writes, so the glow brightens what is behind
       * it without writing depth; no culling keeps the inner faces visible.
       */
      static final RenderType GLOW = create("u_spirit_aura_glow",
              DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 16384, false, false,
              RenderType.CompositeState.builder().setShaderState(TEX_COLOR)
                      .setTextureState(new net.minecraft.client.renderer.RenderStateShard.TextureStateShard(FLOW, true, false))
                      .setTransparencyState(LIGHTNING_TRANSPARENCY).setCullState(NO_CULL).setWriteMaskState(COLOR_WRITE)
                      .createCompositeState(false));
      static final RenderType SMOKE = create("u_spirit_aura_smoke",
              DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 16384, false, false,
              RenderType.CompositeState.builder().setShaderState(TEX_COLOR)
                      .setTextureState(new net.minecraft.client.renderer.RenderStateShard.TextureStateShard(FLOW, true, false))
                      .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL).setWriteMaskState(COLOR_WRITE)
                      .createCompositeState(false));
   }

   /**
    * Per layer: [0] outward growth, [1..3] RGB, [4] base alpha, [5] texture scroll speed, [6] rim
    * falloff exponent; layer 0 is drawn as translucent smoke.
    */
   private static final float[][] LAYERS = {
           {1.25f, 0.32f, 0.02f, 0.04f, 0.40f, 0.90f, 1.10f},
           {0.70f, 1.00f, 0.12f, 0.10f, 0.85f, 1.25f, 1.00f},
           {0.30f, 1.00f, 0.55f, 0.50f, 0.50f, 1.70f, 1.60f},
   };

   public static void draw(MultiBufferSource buffers, Matrix4f pose,
                           Vector3f rise, boolean left, boolean slim, float s, float time, int seed) {
      // Very weak strength draws nothing; larger values are capped at 1.4 so the shape cannot grow
      // without bound.
      if (s <= 0.02f) return;
      float k = Math.min(1.4f, s);
      // Just left or right of centre.
      float cx = left ? (slim ? 0.5f : 1.0f) : (slim ? -0.5f : -1.0f);
      float halfX = slim ? 1.5f : 2.0f;
      float halfZ = 2.0f;
      for (int layer = 0; layer < LAYERS.length; layer++) {
         float[] L = LAYERS[layer];
         VertexConsumer vc = buffers.getBuffer(layer == 0 ? Types.SMOKE : Types.GLOW);
         ring(vc, pose, rise, cx, halfX, halfZ, L, layer, k, time, seed);
      }
   }

   /**
    * Signed power of about 0.286 pushes cosine and sine toward ±1, turning the circle into a
    * rounded square: cos 45° = 0.707 becomes about 0.906.
    */
   private static float sq(float v) { return Math.signum(v) * (float) Math.pow(Math.abs(v), 0.2857142984867096); }

   private static void ring(VertexConsumer vc, Matrix4f pose, Vector3f rise,
                            float cx, float halfX, float halfZ, float[] L, int layer, float k, float time, int seed) {
      int rows = BODY + CAP + 1;
      float[][] px = new float[rows][SEG + 1], py = new float[rows][SEG + 1], pz = new float[rows][SEG + 1];
      float[][] al = new float[rows][SEG + 1], uu = new float[rows][SEG + 1], vv = new float[rows][SEG + 1];
      // The base row `top` sinks as strength rises: k = 1 gives top = 2.4, so the body spans 2.4
      // to 10.
      float g = L[0] * (0.8f + 0.2f * k);
      float top = 4f - 1.6f * k;
      float end = 10f;
      // Transformed centre of the ring's upper end; the v texture coordinate measures distance
      // from it along `rise`.
      Vector3f origin = pose.transformPosition(cx / 16f, end / 16f, 0f, new Vector3f());
      Vector3f p = new Vector3f(), n = new Vector3f(), w = new Vector3f();

      for (int i = 0; i < rows; i++) {
         float y, sc, ny;
         // Rows 0..BODY step linearly up the body; the later rows sweep a quarter circle whose
         // radius scale `cos(phi)` falls to 0 at the last row, closing the top.
         if (i <= BODY) { y = Mth.lerp(i / (float) BODY, top, end); sc = 1f; ny = 0f; }
         else { float phi = ((i - BODY) / (float) CAP) * (Mth.HALF_PI);
            y = end + Mth.sin(phi) * g; sc = Mth.cos(phi); ny = Mth.sin(phi); }
         // 0 at the base row, 1 at `end`; cap rows clamp to 1.
         float along = Mth.clamp(((y - top) / (end - top)), 0f, 1f);
         for (int j = 0; j <= SEG; j++) {
            float th = j / (float) SEG * Mth.TWO_PI;
            float c = sq(Mth.cos(th)), sn = sq(Mth.sin(th));
            float wob = 0.28f * Mth.sin(3f * th + y * 0.7f - time * 0.55f + layer * 1.7f + seed)
                    + 0.14f * Mth.sin(5f * th - y * 0.45f + time * 0.41f + seed * 0.3f);
            float ex = (halfX + g + wob) * sc, ez = (halfZ + g + wob) * sc;
            p.set(cx + c * ex, y, sn * ez);
            pose.transformPosition(p.x / 16f, p.y / 16f, p.z / 16f, w);
            // The normal tilts from horizontal toward straight up as the cap closes.
            n.set(Mth.cos(th) * (1f - ny), ny, Mth.sin(th) * (1f - ny));
            pose.transformDirection(n); n.normalize();
            // Slowly drifting tongues of flame pushed along the rise direction, strongest at the lower rows.
            float tongue = Mth.sin(4f * th + seed * 1.3f + layer * 2.1f + time * 0.23f);
            // Only the positive half of the sine is kept, and it is squared, so tongues stay
            // separate and narrow.
            tongue = tongue > 0f ? tongue * tongue : 0f;
            float up = 1f - along;
            // `up` is squared, so displacement is strongest at the base and zero from `end`
            // upward.
            float lick = (0.012f + 0.10f * tongue * (0.6f + 0.4f * Mth.sin(time * 0.37f + th * 2f))) * up * up * k;
            w.add(rise.x * lick, rise.y * lick, rise.z * lick);
            // Compares the normal with the direction from the pose-space origin to the vertex;
            // `rim` grows where the surface is edge-on to that direction.
            float view = Math.abs(n.dot(new Vector3f(w).normalize()));
            float rim = (float) Math.pow(1f - view, L[6]);
            // Alpha ramps from 0 at the base row to full at 40% of the body height.
            float fadeTop = smooth(along / 0.40f);
            float a = L[4] * Math.min(1f, 0.35f + 0.65f * k) * (0.3f + 0.7f * rim) * fadeTop;
            px[i][j] = w.x; py[i][j] = w.y; pz[i][j] = w.z; al[i][j] = a;
            uu[i][j] = (c * ex + sn * ez) / 16f * 1.3f + layer * 0.37f + seed * 0.13f;
            // The texture scrolls along `rise` over time, at a rate scaled per layer by L[5].
            vv[i][j] = new Vector3f(w).sub(origin).dot(rise) * 1.6f - time * 0.035f * L[5];
         }
      }
      for (int i = 0; i < rows - 1; i++) for (int j = 0; j < SEG; j++) {
         v(vc, px[i][j], py[i][j], pz[i][j], uu[i][j], vv[i][j], L, al[i][j]);
         v(vc, px[i][j+1], py[i][j+1], pz[i][j+1], uu[i][j+1], vv[i][j+1], L, al[i][j+1]);
         v(vc, px[i+1][j+1], py[i+1][j+1], pz[i+1][j+1], uu[i+1][j+1], vv[i+1][j+1], L, al[i+1][j+1]);
         v(vc, px[i+1][j], py[i+1][j], pz[i+1][j], uu[i+1][j], vv[i+1][j], L, al[i+1][j]);
      }
   }

   /**
    * Smoothstep on the input clamped to 0..1.
    */
   private static float smooth(float k) { k = Mth.clamp(k,0f,1f); return k*k*(3f-2f*k); }

   private static void v(VertexConsumer vc, float x, float y, float z, float u, float v, float[] L, float a) {
      // Alpha is clamped to 0..1 before the vertex is written; the colour is constant per layer.
      vc.addVertex(x, y, z).setUv(u, v).setColor(L[1], L[2], L[3], Mth.clamp(a, 0f, 1f));
   }
}
