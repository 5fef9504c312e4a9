/*
 * Draws a two-layer vein overlay on players whose vein level from CamaraClient.veins exceeds 0.01.
 * render replays the full body model twice: once with a translucent skin-vein texture and once
 * with an emissive texture. Each pass goes through Mask, which sets per-vertex alpha or brightness
 * from the vertex's distance to a point at mid-body height. In first person, onArm runs last for
 * the arm event, draws the vanilla hand itself if no one else has, and then draws both textures
 * over that arm with a uniform, time-pulsed colour.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/**
 * Vasos de Cámara que emergen de la piel: capa traslúcida de la skin con
 * plexo venoso enmascarado por proximidad. En primera persona se dibuja
 * también sobre el brazo visible.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraVeins {

    private CamaraVeins() {
    }

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/camara/skin_veins.png");
    private static final ResourceLocation TEX_E =
            ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/camara/skin_veins_e.png");

    /**
     * Set only while onArm is drawing the hand itself, so any arm event raised during that nested
     * draw returns at once instead of recursing.
     */
    private static boolean inArm;

    /**
     * pt is the partial tick; light is the packed light used for the translucent pass only.
     */
    static void render(LivingEntity e, EntityModel<?> model, PoseStack ps, MultiBufferSource buffers,
                       int light, float pt) {
        if (!(e instanceof Player p) || !(model instanceof PlayerModel<?>)) return;
        float k = CamaraClient.veins(p.getId(), pt);
        if (k <= 0.01f) return;

        // The mask centre is built relative to the camera, in the same frame as the vertex
        // positions Mask receives, so distances compare like with like.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double ex = Mth.lerp(pt, e.xo, e.getX());
        double ey = Mth.lerp(pt, e.yo, e.getY());
        double ez = Mth.lerp(pt, e.zo, e.getZ());
        float hx = (float) (ex - cam.x);
        float hy = (float) (ey + e.getBbHeight() * 0.55 - cam.y);
        float hz = (float) (ez - cam.z);
        // The reveal radius grows with the vein level, e.g. k = 0.5 gives 1.1 blocks.
        float radius = 2.2f * k;
        float t = (e.level().getGameTime() + pt) * 0.18f;

        // Capa de vasos: misma pose que el cuerpo (se desplaza a lo largo
        // de las normales del modelo) enmascarada por proximidad a un punto
        // a media altura del cuerpo; emerge por umbral, sin fundido global.
        model.renderToBuffer(ps,
                new Mask(buffers.getBuffer(RenderType.entityTranslucent(TEX)),
                        hx, hy, hz, radius, false, t),
                light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // The emissive pass uses 0xF000F0, full-bright packed light, so the veins glow regardless
        // of world lighting.
        model.renderToBuffer(ps,
                new Mask(buffers.getBuffer(RenderType.eyes(TEX_E)),
                        hx, hy, hz, radius, true, t),
                0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onArm(RenderArmEvent e) {
        if (inArm) return;
        AbstractClientPlayer p = e.getPlayer();
        // A partial tick of 0 is used because the arm event does not supply one.
        float k = CamaraClient.veins(p.getId(), 0f);
        if (k <= 0.01f) return;

        EntityRenderer<?> er = Minecraft.getInstance()
                .getEntityRenderDispatcher().getRenderer(p);
        if (!(er instanceof PlayerRenderer pr)) return;
        boolean right = e.getArm() == HumanoidArm.RIGHT;
        PoseStack ps = e.getPoseStack();
        MultiBufferSource buffers = e.getMultiBufferSource();

        // receiveCanceled lets this run after another listener cancelled the arm; in that case the
        // base hand is left alone and only the overlay is added.
        if (!e.isCanceled()) {
            e.setCanceled(true);
            inArm = true;
            try {
                if (right) pr.renderRightHand(ps, buffers, e.getPackedLight(), p);
                else pr.renderLeftHand(ps, buffers, e.getPackedLight(), p);
            } finally {
                inArm = false;
            }
        }

        PlayerModel<AbstractClientPlayer> m = pr.getModel();
        ModelPart arm = right ? m.rightArm : m.leftArm;
        float t = p.level().getGameTime() * 0.18f;
        float a = Mth.clamp(k, 0f, 1f);
        // The factor 0.75 + 0.25·sin(t) swings between 0.5 and 1, so with a = 1 the grey level
        // pulses between 127 and 255.
        int c = (int) (255f * a * (0.75f + 0.25f * Mth.sin(t)));
        arm.render(ps, buffers.getBuffer(RenderType.entityTranslucent(TEX)),
                e.getPackedLight(), OverlayTexture.NO_OVERLAY,
                ((int) (a * 255f)) << 24 | 0xFFFFFF);
        arm.render(ps, buffers.getBuffer(RenderType.eyes(TEX_E)),
                0xF000F0, OverlayTexture.NO_OVERLAY,
                0xFF000000 | (c << 16) | (c << 8) | c);
    }

    /**
     * Máscara de proximidad: la capa de vasos siempre se dibuja (misma pose
     * que el cuerpo, desplazada hacia fuera por las normales), pero la
     * visibilidad se recalcula por vértice en coordenadas relativas a la
     * cámara para que las venas SURJAN desde el punto de origen.
     */
    private static final class Mask implements VertexConsumer {
        /**
         * The wrapped consumer that receives every adjusted vertex.
         */
        final VertexConsumer d;
        final float hx, hy, hz, radius, t;
        final boolean glow;

        Mask(VertexConsumer d, float hx, float hy, float hz, float radius, boolean glow, float t) {
            this.d = d;
            this.hx = hx;
            this.hy = hy;
            this.hz = hz;
            this.radius = radius;
            this.glow = glow;
            this.t = t;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlay, int light, float nx, float ny, float nz) {
            // x, y and z arrive already transformed by the pose stack, so this distance is in the
            // camera-relative frame of hx, hy and hz.
            float dx = x - hx, dy = y - hy, dz = z - hz;
            float dist = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            // Máscara uniforme en todo el modelo: la extensión sólo la decide
            // la proximidad.
            float cov = CamaraRig.sm((radius - dist + 0.10f) / 0.35f);
            // Both layers are pushed outward along the normal so they do not sit on the skin
            // surface, and the glow layer sits slightly further out than the translucent one.
            float push = glow ? 0.004f : 0.003f;
            float px = x + nx * push, py = y + ny * push, pz = z + nz * push;
            if (glow) {
                // wave ranges over 0.4–1.0, and its phase falls with distance, so bright bands
                // move outward from the centre as t grows.
                float wave = 0.7f + 0.3f * Mth.sin(t * 1.4f - dist * 7f);
                int c = (int) (255f * Mth.clamp(cov * wave, 0f, 1f));
                // The incoming colour and light are discarded in favour of grey-level brightness
                // and full-bright light.
                d.addVertex(px, py, pz, 0xFF000000 | (c << 16) | (c << 8) | c,
                        u, v, overlay, 0xF000F0, nx, ny, nz);
            } else {
                // Only alpha carries the mask here, and the incoming colour is replaced by white.
                int a = (int) (255f * cov);
                d.addVertex(px, py, pz, (a << 24) | 0xFFFFFF, u, v, overlay, light, nx, ny, nz);
            }
        }

        /**
         * These builder-style calls are forwarded unchanged, so only the full addVertex above
         * applies the mask and offset.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) { d.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { d.setColor(r, g, b, a); return this; }
        @Override public VertexConsumer setUv(float u, float v) { d.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { d.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { d.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { d.setNormal(x, y, z); return this; }
    }
}
