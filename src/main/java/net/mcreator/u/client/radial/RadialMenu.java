package net.mcreator.u.client.radial;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.IntConsumer;

import net.mcreator.u.init.UModKeyMappings;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix4f;

/**
 * Generic radial selector. Handles the input (mouse, scroll, held key, clicks),
 * the blur and the ring. What the options mean is up to the caller.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class RadialMenu {
  /**
   * Mouse deltas are scaled into a unit-circle cursor: 1140 / 12 = 95 units of movement cross one
   * full radius. Inside radius DEAD the selection is held.
   */
  private static final double MOUSE_K = 12.0 / 1140.0, DEAD = 0.32;
  private static final float OPEN_TIME = 0.12f, CLOSE_TIME = 0.16f, SEL_SPEED = 20f;
  private static final int ICON_PX = 2;

  /** One segment: its title, an optional hint and its icon. */
  public record Option(String title, String hint, Icon icon) {}

  /** Paints a segment's icon through the pixel pencil. */
  @FunctionalInterface
  public interface Icon {
    void paint(Pixels px, RadialTheme th, float tone, float tick);
  }

  /** Everything one summon needs. `startDeg` is where segment 0 sits. */
  public record Spec(RadialTheme theme, List<Option> options, float startDeg) {}

  private static Spec spec;
  private static IntConsumer onPick;
  private static int selected, keyIndex, age;
  private static boolean closing, keySeen;
  private static double curX, curY;
  private static long openNanos, closeNanos, lastNanos;
  private static float[] sel = new float[0];

  private RadialMenu() {}

  /** Pops the wheel. `keyIndex` = which bind the player is holding (out of range = take the first one pressed). */
  public static void open(Spec sp, int keyIndex, int selected, IntConsumer pick) {
    // Null or empty specs are ignored, and any wheel already open is left as it was.
    if (sp == null || sp.options().isEmpty()) return;
    spec = sp;
    onPick = pick;
    RadialMenu.selected = Mth.clamp(selected, 0, sp.options().size() - 1);
    RadialMenu.keyIndex = keyIndex;
    keySeen = false;
    age = 0;
    closing = false;
    openNanos = lastNanos = System.nanoTime();
    sel = new float[sp.options().size()];
    // The preselected segment starts fully lit, so it does not fade in.
    sel[RadialMenu.selected] = 1f;
    // The cursor starts at 0.6 along the preselected wedge, outside the dead zone, so the first
    // mouse move steers from that wedge.
    double rad = angleOf(RadialMenu.selected) * Mth.DEG_TO_RAD;
    curX = Math.cos(rad) * 0.6;
    curY = Math.sin(rad) * 0.6;
    sound(sp.theme().open, sp.theme().openPitch);
  }

  public static boolean isOpen() { return spec != null; }

  /**
   * While the wheel fades out, input passes through to the game again.
   */
  public static boolean capturing() { return spec != null && !closing; }

  /** Closes without picking. The wheel fades out before it is removed. */
  public static void cancel() {
    // A repeated cancel keeps the first closeNanos, so the fade is not restarted.
    if (spec == null || closing) return;
    closing = true;
    closeNanos = System.nanoTime();
  }

  /** Mouse movement arrives through here; returns whether the menu consumed it. */
  public static boolean onTurn(double dx, double dy) {
    if (!capturing()) return false;
    curX += dx * MOUSE_K;
    curY += dy * MOUSE_K;
    double len = Math.sqrt(curX * curX + curY * curY);
    // Clamping to the unit circle means reversing direction takes effect at once, with no stored
    // overshoot to unwind.
    if (len > 1.0) { curX /= len; curY /= len; len = 1.0; }
    if (len > DEAD) {
      double ang = Math.atan2(curY, curX) * Mth.RAD_TO_DEG;
      int best = selected;
      double bestD = Double.MAX_VALUE;
      for (int i = 0; i < spec.options().size(); i++) {
        double d = Math.abs(Mth.wrapDegrees(ang - angleOf(i)));
        if (d < bestD) { bestD = d; best = i; }
      }
      select(best);
    }
    return true;
  }

  private static void select(int i) {
    if (i == selected) return;
    selected = i;
    sound(spec.theme().hover, spec.theme().hoverPitch);
  }

  private static void pick() {
    // Guards against a second pick in the same tick, e.g. an attack click and a key release
    // together; after the first pick `closing` is set and this returns.
    if (!capturing()) return;
    sound(spec.theme().pick, spec.theme().pickPitch);
    IntConsumer cb = onPick;
    int idx = selected;
    // cancel() runs before the callback, so a callback that calls open() again is left open;
    // calling cancel() afterwards would start closing the new wheel.
    cancel();
    if (cb != null) cb.accept(idx);
  }

  private static float angleOf(int i) { return spec.startDeg() + i * 360f / spec.options().size(); }

  private static void sound(SoundEvent e, float pitch) {
    if (e != null && spec != null)
      Minecraft.getInstance().getSoundManager()
          .play(SimpleSoundInstance.forUI(e, pitch, spec.theme().volume));
  }

  /** The binds the menu can be held on, by index. */
  private static final KeyMapping[] keys() {
    // The order here defines what each `keyIndex` value means.
    if (keys == null) keys = new KeyMapping[] {
        UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL,
        UModKeyMappings.V_SKILL, UModKeyMappings.G_SKILL,
        UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI
    };
    return keys;
  }

  private static KeyMapping[] keys;

  // ── input ────────────────────────────────────────────────────────────────
  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    if (spec == null) return;
    Minecraft mc = Minecraft.getInstance();
    if (closing) {
      // While closing, the wheel is kept until CLOSE_TIME passes so the fade can finish; it is
      // dropped at once if the level is gone.
      if ((System.nanoTime() - closeNanos) * 1e-9f > CLOSE_TIME || mc.level == null) spec = null;
      return;
    }
    // Any opened screen, a death or a missing player or level cancels the wheel.
    if (mc.player == null || mc.level == null || !mc.player.isAlive() || mc.screen != null) {
      cancel();
      return;
    }
    age++;

    KeyMapping[] k = keys();
    // Hold mode: `keyIndex` names a bind in keys(). With an out-of-range index, the loop below
    // adopts the first bind found held during the first three ticks.
    if (keyIndex >= 0 && keyIndex < k.length) {
      // Hold-to-aim: lifting the key, or never pressing it, picks `selected`.
      if (k[keyIndex].isDown()) keySeen = true;
      else if (keySeen || age > 2) pick();
      return;
    }
    // Adoption is limited to `age <= 3`, so a bind pressed later does not turn a click-driven
    // wheel into a hold wheel.
    for (int i = 0; i < k.length && age <= 3; i++) if (k[i].isDown()) { keyIndex = i; break; }
  }

  /** Attack picks, use cancels; neither reaches the game while the menu is up. */
  @SubscribeEvent
  public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
    if (!capturing()) return;
    event.setCanceled(true);
    event.setSwingHand(false);
    if (event.isAttack()) pick();
    else if (event.isUseItem()) cancel();
  }

  @SubscribeEvent
  public static void onScroll(InputEvent.MouseScrollingEvent event) {
    if (!capturing()) return;
    event.setCanceled(true);
    int n = spec.options().size();
    // The double modulo keeps the index in [0, n) when stepping back from 0: with n = 6, ((0 - 1)
    // % 6 + 6) % 6 = 5. Scrolling up steps back.
    select(((selected + (event.getScrollDeltaY() > 0 ? -1 : 1)) % n + n) % n);
    // The cursor is snapped onto the new wedge at 0.6, beyond DEAD, so the next small mouse move
    // keeps the scrolled choice instead of jumping back.
    double rad = angleOf(selected) * Mth.DEG_TO_RAD;
    curX = Math.cos(rad) * 0.6;
    curY = Math.sin(rad) * 0.6;
  }

  /** The crosshair vanishes while the menu is up. */
  @SubscribeEvent
  public static void onLayer(RenderGuiLayerEvent.Pre event) {
    if (spec != null && VanillaGuiLayers.CROSSHAIR.equals(event.getName())) event.setCanceled(true);
  }

  // ── pencil ───────────────────────────────────────────────────────────────
  /** Integer-grid pencil. */
  public static final class Pixels {
    VertexConsumer vc;
    Matrix4f pose;
    float ox, oy, size, alpha;
    int outline; // 0 = paint; else DRAW A SILHOUETTE IN THIS ARGB

    public void set(int x, int y, int argb) { fill(x, y, 1, 1, argb); }

    public void fill(int x, int y, int w, int h, int argb) {
      if (outline != 0) {
        // Only pixels with alpha 40 or more add to the silhouette.
        if (argb >>> 24 < 40) return; // the glyph's holes aren't part of the mass
        int c = outline;
        // `outline` is cleared during the four offset fills so they paint rather than recurse,
        // then restored. The caller paints again afterwards to cover the silhouette's middle.
        outline = 0;
        fill(x - 1, y, w, h, c);
        fill(x + 1, y, w, h, c);
        fill(x, y - 1, w, h, c);
        fill(x, y + 1, w, h, c);
        outline = c;
        return;
      }
      float a = ((argb >>> 24) & 0xFF) / 255f * alpha;
      if (a <= 0.004f) return;
      float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
      float x0 = ox + x * size, y0 = oy + y * size;
      float x1 = x0 + w * size, y1 = y0 + h * size;
      vc.addVertex(pose, x0, y0, 0).setColor(r, g, b, a);
      vc.addVertex(pose, x0, y1, 0).setColor(r, g, b, a);
      vc.addVertex(pose, x1, y1, 0).setColor(r, g, b, a);
      vc.addVertex(pose, x1, y0, 0).setColor(r, g, b, a);
    }
  }

  private static final Pixels PX = new Pixels();

  /** The background blur reaches GameRenderer's blur effect by reflection. */
  private static final float BLUR = 2.2f, BLUR_IN = 0.09f, BLUR_OUT = 0.12f;

  private static Field blurField;
  private static boolean blurFailed;

  @SubscribeEvent
  public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
    if (spec == null || blurFailed) return;
    long now = System.nanoTime();
    float k = Mth.clamp((now - openNanos) * 1e-9f / BLUR_IN, 0, 1);
    if (closing) k *= 1f - Mth.clamp((now - closeNanos) * 1e-9f / BLUR_OUT, 0, 1);
    k = k * k * (3 - 2 * k); // smoothstep
    float radius = BLUR * k;
    // Below a 0.4 radius the blur pass is skipped entirely.
    if (radius < 0.4f) return;
    Minecraft mc = Minecraft.getInstance();
    try {
      if (blurField == null) {
        // Any failure here, including a missing field, sets blurFailed. Nothing resets it, so blur
        // stays off while the wheel keeps drawing.
        blurField = GameRenderer.class.getDeclaredField("blurEffect");
        blurField.setAccessible(true);
      }
      PostChain chain = (PostChain) blurField.get(mc.gameRenderer);
      if (chain == null) return;
      chain.setUniform("Radius", radius);
      chain.process(event.getPartialTick().getGameTimeDeltaPartialTick(false));
      mc.getMainRenderTarget().bindWrite(false); // the chain leaves ITS target bound
    } catch (Exception e) {
      blurFailed = true; // the wheel still paints, just without the blur
    }
  }

  @SubscribeEvent
  public static void onRenderGui(RenderGuiEvent.Post event) {
    if (spec == null) return;
    Minecraft mc = Minecraft.getInstance();
    long now = System.nanoTime();
    // dt is capped at 0.1 s so a stall does not snap the easing.
    float dt = Math.min(0.1f, (now - lastNanos) * 1e-9f);
    lastNanos = now;
    float time = (now - openNanos) * 1e-9f;

    int n = spec.options().size();
    for (int i = 0; i < n; i++) {
      float target = i == selected ? 1f : 0f;
      // Frame-rate independent easing: at 60 fps, dt ≈ 0.0167 and each frame covers 1 - e^(-0.33)
      // ≈ 28% of the remaining distance.
      sel[i] += (target - sel[i]) * (1f - (float) Math.exp(-dt * SEL_SPEED));
    }

    float openK = ease(Mth.clamp(time / OPEN_TIME, 0, 1));
    float closeK = closing ? Mth.clamp((now - closeNanos) * 1e-9f / CLOSE_TIME, 0, 1) : 0;
    float alpha = openK * (1f - closeK * closeK);
    if (alpha <= 0.01f) return;

    RadialTheme th = spec.theme();
    GuiGraphics g = event.getGuiGraphics();
    int W = g.guiWidth();
    int H = g.guiHeight();

    // Sized by the screen height and clamped, so the GUI scale can't blow it up.
    int R = Mth.clamp(Math.round(H * 0.30f), 44, 78); // OUTER radius
    int rC = Math.round(R * 0.42f); // inner hub
    int rIn = rC + 4; // inner edge of the ring, a small gap past the hub
    // The wheel grows from 0.86 to 1.0 while opening and swells a further 0.05 while closing.
    float scale = 0.86f + 0.14f * openK + 0.05f * closeK;

    PoseStack ps = g.pose();
    ps.pushPose();
    ps.translate(W / 2f, H / 2f, 400f);
    ps.scale(scale, scale, 1f);
    // One buffer, one shader bind for the whole ring.
    PX.vc = g.bufferSource().getBuffer(RenderType.gui());
    PX.pose = ps.last().pose();
    PX.ox = 0;
    PX.oy = 0;
    PX.size = 1;
    PX.alpha = alpha;

    drawRing(th, R, rC, rIn, n, time, closing ? closeK : 0);

    // Each segment's icon, sat on its wedge centreline.
    for (int i = 0; i < n; i++) {
      double a = angleOf(i) * Mth.DEG_TO_RAD;
      float r = (rIn + R) * 0.5f + th.pop * sel[i];
      float k = sel[i];
      PX.size = ICON_PX;
      PX.ox = Math.round((float) Math.cos(a) * r) - ICON_PX / 2f;
      PX.oy = Math.round((float) Math.sin(a) * r) - ICON_PX / 2f - 2f; // lift off the hover strip
      PX.alpha = alpha * Mth.lerp(k, th.idleIcon, 1f);
      Option o = spec.options().get(i);
      paintIcon(o, th, k, time);
      // A faint accent strip under the hovered one — nothing else changes.
      PX.size = 1;
      PX.alpha = alpha * k;
      PX.ox = Math.round((float) Math.cos(a) * r);
      PX.oy = Math.round((float) Math.sin(a) * r) + 16f;
      PX.fill(-6, 0, 12, 2, th.accent);
    }

    // The selected icon again, in the hub, fading with its selection.
    for (int i = 0; i < n; i++) {
      if (sel[i] < 0.02f) continue;
      PX.size = ICON_PX;
      PX.ox = -ICON_PX / 2f;
      PX.oy = -ICON_PX / 2f - Math.round(rC * 0.28f);
      PX.alpha = alpha * sel[i];
      paintIcon(spec.options().get(i), th, 1f, time);
    }

    // The ring's buffered quads are drawn first, so the title lands on top.
    g.flush(); // the ring goes down BEFORE the text

    Font font = mc.font;
    Option cur = spec.options().get(selected);
    int ty = Math.round(rC * 0.28f);
    text(g, font, cur.title(), 0, ty, th.text, th, alpha, true);

    ps.popPose();
    if (cur.hint() != null && !cur.hint().isEmpty()) {
      ps.pushPose();
      // The hint sits below the popped ring, offset by the same scale as the wheel, but is drawn
      // outside its pose.
      ps.translate(W / 2f, H / 2f + (R + th.pop + 7) * scale, 400f);
      text(g, font, cur.hint(), 0, 0, th.textDim, th, alpha * 0.95f, false);
      ps.popPose();
    }
    g.flush();
  }

  /** Paints an icon — with its outline underneath when the theme asks for it. */
  private static void paintIcon(Option o, RadialTheme th, float k, float time) {
    if (o.icon() == null) return;
    if (th.iconOutline >>> 24 > 0) {
      PX.outline = th.iconOutline;
      o.icon().paint(PX, th, k, time);
      PX.outline = 0;
    }
    o.icon().paint(PX, th, k, time);
  }

  /** Centred text: with the theme's colour fringe, or with the vanilla shadow without it. */
  private static void text(GuiGraphics g, Font font, String s, int x, int y, int color,
      RadialTheme th, float alpha, boolean fringe) {
    int w = font.width(s);
    int x0 = x - w / 2;
    if (fringe) {
      // Two offset passes in the fringe colours.
      int fa = withAlpha(th.fringeA, alpha);
      int fb = withAlpha(th.fringeB, alpha);
      if (fa != 0) g.drawString(font, s, x0 - 1, y, fa, false);
      if (fb != 0) g.drawString(font, s, x0 + 1, y, fb, false);
    }
    int c = withAlpha(color, alpha);
    if (c != 0) g.drawString(font, s, x0, y, c, !fringe);
  }

  private static int withAlpha(int argb, float k) {
    int a = Math.round(((argb >>> 24) & 0xFF) * k);
    // Alpha under 6 returns 0, which text() treats as "skip this pass".
    return a < 6 ? 0 : a << 24 | (argb & 0xFFFFFF);
  }

  private static float ease(float x) {
    return 1f - (1f - x) * (1f - x) * (1f - x);
  }

  // ── ring ─────────────────────────────────────────────────────────────────
  // The ring is traced into an ARGB cache and only rebuilt when its inputs
  // change; each frame emits one quad per horizontal run of equal colour.

  private static final float[] rgba = new float[4]; // straight-alpha accumulator
  private static int[] cacheCol;
  private static byte[] cacheSeg;
  private static long cacheKey = Long.MIN_VALUE;

  /** Draws the ring from the cache, rebuilding the cache when needed. */
  private static void drawRing(RadialTheme th, int R, int rC, int rIn, int n, float time, float flash) {
    // The cache extends past R by the pop distance plus 2 px, so fully popped wedges still fit.
    // With R = 72 and pop = 4, ext = 78 and the cache is 156 × 156.
    int ext = R + th.pop + 2; // the pieces pop OUT, so the cache is bigger
    int size = ext * 2;

    // The key holds every input the RGBA image depends on. `sel` moves in float
    // steps of exp(), so it has to be quantised or every frame would rebuild.
    long key = (long) System.identityHashCode(spec) * 31 + R;
    for (int i = 0; i < n; i++) key = key * 131 + Math.round(sel[i] * 48f);
    if (cacheCol == null || cacheCol.length != size * size || key != cacheKey) {
      cacheKey = key;
      if (cacheCol == null || cacheCol.length != size * size) {
        cacheCol = new int[size * size];
        cacheSeg = new byte[size * size];
      }
      buildRing(th, R, rC, rIn, n, ext, size);
    }

    // sweepPos runs from -0.35 to 1.35 and repeats every 1.7 / 0.55 ≈ 3.1 s, so the band starts
    // and ends off the ring.
    float sweepPos = (time * 0.55f) % 1.7f - 0.35f;
    boolean sweep = th.sweep >>> 24 > 0;
    for (int y = -ext; y < ext; y++) {
      int row = (y + ext) * size;
      for (int x = -ext; x < ext; ) {
        int col = cell(th, row, x, y, ext, R, sweep, sweepPos, flash);
        if (col >>> 24 == 0) { x++; continue; }
        int x2 = x + 1;
        while (x2 < ext && cell(th, row, x2, y, ext, R, sweep, sweepPos, flash) == col) x2++;
        PX.fill(x, y, x2 - x, 1, col);
        x = x2;
      }
    }
  }

  /** The cached cell straight, or with the light sweep or the closing flash on top. */
  private static int cell(RadialTheme th, int row, int x, int y, int ext, int R,
      boolean sweep, float sweepPos, float flash) {
    int idx = row + x + ext;
    int col = cacheCol[idx];
    int seg = cacheSeg[idx];
    // Cells with no segment (base disc, hub, fringe) are never swept or flashed.
    if (seg < 0) return col;
    float k = sel[seg];
    boolean doSweep = sweep && k > 0.01f;
    boolean doFlash = flash > 0 && seg == selected;
    if (!doSweep && !doFlash) return col;
    // `s` runs along the down-right diagonal. The R * 2.8 divisor keeps it near [0, 1] across the
    // ring, so the band enters and leaves outside the wedges.
    float s = (float) ((x + 0.5 - (y + 0.5)) / (R * 2.8) + 0.5);
    // A Gaussian band about 0.05 wide in `s`, weighted by the segment's selection.
    float b = (s - sweepPos) / 0.05f;
    float sk = doSweep ? k * (float) Math.exp(-b * b) : 0;
    if (sk < 0.02f && !doFlash) return col;
    unpack(col);
    if (sk >= 0.02f) over(th.sweep, sk);
    // flash is closeK, so the white overlay on the selected wedge is strongest when closing starts
    // and gone when it ends.
    if (doFlash) over(0xFFFFFFFF, 0.5f * (1f - flash)); // flash while closing
    return pack();
  }

  private static void unpack(int argb) {
    rgba[3] = ((argb >>> 24) & 0xFF) / 255f;
    rgba[0] = ((argb >> 16) & 0xFF) / 255f;
    rgba[1] = ((argb >> 8) & 0xFF) / 255f;
    rgba[2] = (argb & 0xFF) / 255f;
  }

  /** Traces the faceted ring once into the cache. */
  private static void buildRing(RadialTheme th, int R, int rC, int rIn, int n, int ext, int size) {
    double span = 2 * Math.PI / n;
    double[] ux = new double[n], uy = new double[n], cen = new double[n];
    for (int i = 0; i < n; i++) {
      cen[i] = angleOf(i) * Mth.DEG_TO_RAD;
      ux[i] = Math.cos(cen[i]);
      uy[i] = Math.sin(cen[i]);
    }
    for (int y = -ext; y < ext; y++) {
      for (int x = -ext; x < ext; x++) {
        int idx = (y + ext) * size + x + ext;
        cacheCol[idx] = 0;
        cacheSeg[idx] = -1;
        double fx = x + 0.5, fy = y + 0.5;
        double d = Math.sqrt(fx * fx + fy * fy);
        if (d > ext) continue;

        rgba[0] = rgba[1] = rgba[2] = rgba[3] = 0;

        // Solid base disc.
        if (d <= R + 1) over(th.base, 1f);
        // The hub, shaded toward the top-left.
        if (d <= rC) {
          over(th.center, 1f);
          // Light comes from the top-left along the unit vector (-0.6, -0.8). `l` reaches ±1 at
          // the hub edge.
          float l = (float) ((-fx * 0.6 - fy * 0.8) / rC);
          brighten(1f + th.shade * 0.6f * l);
          // Four lines through the centre cut the hub into eight facets; they
          // are only drawn in its outer part.
          double ang = Math.atan2(fy, fx);
          double oct = ang / (Math.PI / 4);
          // Angular offset from the nearest octant line times radius approximates the distance to
          // that line in pixels. Lines are 0.6 px either side, in the outer 45% of the hub only.
          if (d > rC * 0.55 && Math.abs(oct - Math.rint(oct)) * d * (Math.PI / 4) < 0.6)
            over(th.facetLine, 0.7f);
          if (d >= rC - 1.5) over(th.centerRing, 1f);
        }

        int hit = -1;
        for (int i = 0; i < n; i++) {
          float k = sel[i];
          // Sampling is shifted back along the wedge's centre direction by pop × sel, which draws
          // the whole wedge moved outward by that amount.
          double px = fx - ux[i] * th.pop * k;
          double py = fy - uy[i] * th.pop * k;
          double di = Math.sqrt(px * px + py * py);
          if (di < rIn || di > R) continue;
          double delta = n == 1 ? 0
              : Mth.wrapDegrees((Math.atan2(py, px) - cen[i]) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
          double halfSpan = span * 0.5;
          if (Math.abs(delta) > halfSpan) continue;

          // `side` is the pixel's distance to the wedge's nearer straight edge, minus half the
          // gap. A single segment has no edges, hence 999.
          double side = n == 1 ? 999 : di * Math.sin(halfSpan - Math.abs(delta)) - th.gap * 0.5;
          if (side < 0) continue;

          hit = i;
          over(lerpColor(th.segment, th.segmentLit, k), 1f);

          // The wedge is cut into `facetsAround` pieces angularly and
          // `facetsRadial` bands radially.
          int fa = th.facetsAround, fr = th.facetsRadial;
          double w = span / fa;
          int cj = Mth.clamp((int) Math.floor((delta + halfSpan) / w), 0, fa - 1);
          double a0 = -halfSpan + cj * w, a1 = a0 + w;
          double pc = a0 + w * 0.5;
          // Bands are measured by projecting onto the facet's centre direction, so band borders
          // are straight chords and each facet is flat-sided.
          double rp = di * Math.cos(delta - pc);
          double bw = (double) (R - rIn) / fr;
          int kb = Mth.clamp((int) Math.floor((rp - rIn) / bw), 0, fr - 1);
          double b0 = rIn + kb * bw, b1 = b0 + bw;

          // Each cell is split along a diagonal; `cr` tells which half the
          // sample lies in, and each half gets a hashed brightness.
          double cw = Math.cos(w * 0.5);
          boolean flip = (cj + kb & 1) == 1; // alternate the diagonal's direction
          double qa = flip ? a1 : a0, qb = flip ? a0 : a1;
          // Dividing by cos(w/2) puts the diagonal's ends on the chord corners of the cell rather
          // than on the arc.
          double ax = b0 / cw * Math.cos(qa), ay = b0 / cw * Math.sin(qa);
          double bx = b1 / cw * Math.cos(qb), by = b1 / cw * Math.sin(qb);
          double lx = di * Math.cos(delta), ly = di * Math.sin(delta);
          // The sign of this cross product tells which side of the diagonal the sample is on.
          double cr = (bx - ax) * (ly - ay) - (by - ay) * (lx - ax);
          int fid = cj * 7 + kb * 13 + (cr > 0 ? 5 : 0) + i * 31;
          // Facet brightness lies in [1 - facetContrast, 1 + facetContrast] and is fixed per cell
          // half, since hash() is deterministic.
          float facet = 1f + th.facetContrast * (hash(fid) * 2f - 1f);
          float l = (float) ((-fx * 0.6 - fy * 0.8) / R);
          brighten(facet * (1f + th.shade * l));

          // Facet lines along the cell borders and the diagonal.
          double lineD = Math.min(di * Math.sin(Math.abs(delta - a0)),
              di * Math.sin(Math.abs(a1 - delta)));
          if (kb > 0) lineD = Math.min(lineD, Math.abs(rp - b0));
          if (kb < fr - 1) lineD = Math.min(lineD, Math.abs(rp - b1));
          lineD = Math.min(lineD,
              Math.abs(cr) / Math.max(1e-6, Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay))));
          if (lineD < 0.55) over(th.facetLine, 0.6f + 0.4f * k);

          // Rim along the wedge's edges, one pixel wider on the outside when selected.
          double edge = Math.min(Math.min(di - rIn, R - di), side);
          // A selected wedge gets one more rim pixel only where its outer arc is the nearest edge.
          float rw = th.rimWidth + (k > 0.5f && R - di < edge + 0.01 ? 1 : 0);
          if (edge < rw) over(lerpColor(th.rim, th.rimLit, k), 1f);
          // The first segment to claim a pixel wins. cacheSeg is a byte, so segment indices above
          // 127 would not fit.
          break;
        }

        // The fringe only appears outside the hub and the wedges. fringeA goes where a wedge lies
        // one pixel to the right, fringeB where one lies one pixel to the left.
        if (hit < 0 && d > rC && (th.fringeA >>> 24 > 0 || th.fringeB >>> 24 > 0)) {
          // Colour fringe outside the segments, tinted by whichever segment
          // lies one pixel to the side.
          int l = inSegment(fx + 1, fy, n, R, rIn, span, ux, uy, cen, th);
          int r = inSegment(fx - 1, fy, n, R, rIn, span, ux, uy, cen, th);
          if (l >= 0) over(th.fringeA, 0.5f + 0.5f * sel[l]);
          else if (r >= 0) over(th.fringeB, 0.5f + 0.5f * sel[r]);
        }

        // Cells under this alpha stay transparent with no segment.
        if (rgba[3] > 0.004f) { cacheCol[idx] = pack(); cacheSeg[idx] = (byte) hit; }
      }
    }
  }

  /** Index of the segment containing the point, or -1. */
  private static int inSegment(double fx, double fy, int n, int R, int rIn, double span,
      double[] ux, double[] uy, double[] cen, RadialTheme th) {
    for (int i = 0; i < n; i++) {
      double px = fx - ux[i] * th.pop * sel[i], py = fy - uy[i] * th.pop * sel[i];
      double di = Math.sqrt(px * px + py * py);
      if (di < rIn || di > R) continue;
      if (n == 1) return i;
      double delta = Mth.wrapDegrees((Math.atan2(py, px) - cen[i]) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
      double halfSpan = span * 0.5;
      if (Math.abs(delta) > halfSpan) continue;
      if (di * Math.sin(halfSpan - Math.abs(delta)) >= th.gap * 0.5) return i;
    }
    return -1;
  }

  /** CSS-style source-over onto the straight-alpha accumulator. */
  private static void over(int argb, float k) {
    float a = ((argb >>> 24) & 0xFF) / 255f * k;
    if (a <= 0) return;
    float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
    float oa = a + rgba[3] * (1 - a);
    if (oa <= 0) return;
    // Straight-alpha source-over: channels are weighted by their alphas and divided by the result
    // alpha.
    rgba[0] = (r * a + rgba[0] * rgba[3] * (1 - a)) / oa;
    rgba[1] = (g * a + rgba[1] * rgba[3] * (1 - a)) / oa;
    rgba[2] = (b * a + rgba[2] * rgba[3] * (1 - a)) / oa;
    rgba[3] = oa;
  }

  private static void brighten(float k) {
    rgba[0] = Mth.clamp(rgba[0] * k, 0, 1);
    rgba[1] = Mth.clamp(rgba[1] * k, 0, 1);
    rgba[2] = Mth.clamp(rgba[2] * k, 0, 1);
  }

  private static int pack() {
    return Math.round(Mth.clamp(rgba[3], 0, 1) * 255) << 24
        | Math.round(rgba[0] * 255) << 16
        | Math.round(rgba[1] * 255) << 8
        | Math.round(rgba[2] * 255);
  }

  /** Per-channel lerp of ARGB `a` toward `b` by `t`. */
  public static int lerpColor(int a, int b, float t) {
    if (t <= 0) return a;
    if (t >= 1) return b;
    int r = 0;
    for (int shift = 0; shift <= 24; shift += 8) {
      int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
      // The loop runs up to shift 24, so alpha is interpolated too.
      r |= Math.round(ca + (cb - ca) * t) << shift;
    }
    return r;
  }

  /** A deterministic 16-bit hash in [0,1] — same input, same facet, every frame. */
  private static float hash(int i) {
    int h = i * -1640531535;
    h ^= h >>> 15;
    h *= -2048144777;
    h ^= h >>> 13;
    // Only the low 16 bits are kept and scaled into [0, 1].
    return (h & 0xFFFF) / 65535f;
  }

}
