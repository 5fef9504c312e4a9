package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** A bark-textured dome that spreads over an entity's model from an impact
 *  point, rendered through the model's own parts, with a glowing pass whose
 *  rim burns while the dome grows or recedes. The camera is never touched. */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraSymbiote {
  private CamaraSymbiote() {}

  private static final ResourceLocation BARK = ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/camara/bark_heavy.png");
  private static final ResourceLocation BARK_E = ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/camara/bark_heavy_e.png");

  public static final int SPREAD = 16;  // ticks for the dome to grow out
  public static final int RECEDE = 16;  // ticks for it to sink back under the skin

  /**
   * off is the impact point relative to the entity's position at start, so the dome moves with the
   * entity. start is a game tick, and dur is the whole lifetime in ticks.
   */
  private record S(Vec3 off, long start, int dur) {}
  /**
   * Keyed by entity id, so a new start on the same entity replaces its running dome.
   */
  private static final Map<Integer, S> MAP = new HashMap<>();

  public static void start(Entity e, Vec3 impact, int dur) {
    if (e == null || Minecraft.getInstance().level == null) return;
    MAP.put(e.getId(), new S(impact.subtract(e.position()),
        Minecraft.getInstance().level.getGameTime(), dur));
  }

  public static void clear() { MAP.clear(); }

  /** Vein drawing runs independently of the dome's active state. */
  public static void render(LivingEntity e, EntityModel<?> model, PoseStack ps, MultiBufferSource buffers, int light, float pt) {
    CamaraVeins.render(e, model, ps, buffers, light, pt);
    if (MAP.isEmpty()) return;
    S s = MAP.get(e.getId());
    if (s == null || e.level() == null) return;
    float age = (e.level().getGameTime() - s.start()) + pt;
    // Entries expire only here. An entity that is never rendered again keeps its entry until
    // clear().
    if (age > s.dur() || e.isRemoved()) { MAP.remove(e.getId()); return; }

    // For example, height 1.8 and width 0.6 give 1.8 * 1.3 + 0.4 = 2.74 blocks.
    float maxR = Math.max(e.getBbHeight(), e.getBbWidth()) * 1.3f + 0.4f;
    float grow = CamaraRig.sm(age / (float) SPREAD);
    // Late recede: the dome sinks back beneath the skin as it expires.
    float recede = CamaraRig.sm((age - (s.dur() - RECEDE)) / (float) RECEDE);
    float radius = maxR * grow * (1f - recede);
    // Skips both passes when the dome is too small to see, as at the very start and end.
    if (radius <= 0.01f) return;

    Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    double ex = Mth.lerp(pt, e.xo, e.getX()), ey = Mth.lerp(pt, e.yo, e.getY()),
           ez = Mth.lerp(pt, e.zo, e.getZ());
    // The impact point is made camera-relative so it lines up with the model's vertex positions,
    // which entity rendering emits relative to the camera.
    float ix = (float) (ex + s.off().x - cam.x);
    float iy = (float) (ey + s.off().y - cam.y);
    float iz = (float) (ez + s.off().z - cam.z);

    // The burning rim shows only while the dome is growing or receding.
    boolean moving = grow < 1f || recede > 0f;
    float pulse = 0.55f + 0.25f * Mth.sin(age * 0.35f);

    // Pass 1: body bark, lit by the entity's own light.
    Mask base = new Mask(buffers.getBuffer(RenderType.entityTranslucent(BARK)),
        ix, iy, iz, radius, false, moving, pulse);
    model.renderToBuffer(ps, base, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    // Pass 2: fullbright emissive layer.
    Mask glow = new Mask(buffers.getBuffer(RenderType.eyes(BARK_E)),
        ix, iy, iz, radius, true, moving, pulse);
    // 0xF000F0 is full block and sky light, so the emissive pass ignores the world's lighting.
    model.renderToBuffer(ps, glow, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
  }

  /** Every living model (each living entity renderer and both player skins) gets a layer that draws the dome
   *  and the veins with the model's own pose. */
  @SubscribeEvent
  public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
    for (EntityType<?> type : event.getEntityTypes())
      if (event.getRenderer(type) instanceof LivingEntityRenderer<?, ?> r) addLayer(r);
    for (PlayerSkin.Model skin : event.getSkins())
      if (event.getSkin(skin) instanceof LivingEntityRenderer<?, ?> r) addLayer(r);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void addLayer(LivingEntityRenderer r) {
    r.addLayer(new RenderLayer(r) {
      @Override public void render(PoseStack ps, MultiBufferSource buffers, int light, Entity e, float limbSwing,
          float limbSwingAmount, float pt, float ageInTicks, float netHeadYaw, float headPitch) {
        CamaraSymbiote.render((LivingEntity) e, getParentModel(), ps, buffers, light, pt);
      }
    });
  }

  /** Dome mask: each vertex is faded by its distance from the impact point
   *  relative to the current radius, pushed slightly along its normal, and
   *  its UVs are doubled. */
  private static final class Mask implements VertexConsumer {
    final VertexConsumer d; final float ix, iy, iz, radius, pulse; final boolean glow, moving;
    Mask(VertexConsumer d, float ix, float iy, float iz, float radius, boolean glow, boolean moving, float pulse) {
      this.d = d; this.ix = ix; this.iy = iy; this.iz = iz; this.radius = radius; this.glow = glow; this.moving = moving; this.pulse = pulse;
    }
    @Override public void addVertex(float x, float y, float z, int color, float u, float v, int oi, int light, float nx, float ny, float nz) {
      float dx = x - ix, dy = y - iy, dz = z - iz;
      float dist = Mth.sqrt(dx * dx + dy * dy + dz * dz);
      // Full coverage inside the radius, then a soft falloff to nothing.
      float cov = CamaraRig.sm((radius - dist + 0.15f) / 0.40f);
      // Push each vertex along its normal just clear of the skin.
      float push = glow ? 0.022f : 0.014f; // clear of the body mask -- no z-fight
      float px = x + nx * push, py = y + ny * push, pz = z + nz * push;
      if (glow) {
        // A Gaussian band of width 0.22 around the dome edge: 1 at the edge and about 0.37 at 0.22
        // away.
        float rim = moving ? (float) Math.exp(-Math.pow((dist - radius) / 0.22f, 2)) : 0f;
        float k = Mth.clamp(cov * pulse + rim * 1.1f, 0f, 1f);
        // Equal grey in every channel at full alpha. The eyes type blends additively, so k alone
        // sets the brightness.
        int c = (int) (k * 255f);
        d.addVertex(px, py, pz, 0xFF000000 | (c << 16) | (c << 8) | c, u * 2f, v * 2f, oi, 0xF000F0, nx, ny, nz);
      } else {
        int a = (int) (cov * 255f);
        // White tint with coverage alpha, lit by the entity's sampled light.
        d.addVertex(px, py, pz, (a << 24) | 0x00FFFFFF, u * 2f, v * 2f, oi, light, nx, ny, nz);
      }
    }
    /**
     * Only the full addVertex overload applies the mask. Vertices built through this chained path
     * keep their own colour and light, and only their UVs are doubled.
     */
    @Override public VertexConsumer addVertex(float x, float y, float z) { d.addVertex(x, y, z); return this; }
    @Override public VertexConsumer setColor(int r, int gg, int b, int a) { d.setColor(r, gg, b, a); return this; }
    /**
     * Doubled to match the UVs written by the masked overload.
     */
    @Override public VertexConsumer setUv(float uu, float vv) { d.setUv(uu * 2f, vv * 2f); return this; }
    @Override public VertexConsumer setUv1(int uu, int vv) { d.setUv1(uu, vv); return this; }
    @Override public VertexConsumer setUv2(int uu, int vv) { d.setUv2(uu, vv); return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { d.setNormal(x, y, z); return this; }
  }
}
