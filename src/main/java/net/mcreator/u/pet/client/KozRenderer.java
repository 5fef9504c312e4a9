package net.mcreator.u.pet.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.u.pet.KozEntity;
import net.mcreator.u.pet.KozFace;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// Entity renderer for the koz: body texture flipbook, face overlay with held item, mode icons,
// and a FaceAndEmitLayer that records emit-part matrices for the client emitter.
public class KozRenderer extends MobRenderer<KozEntity, KozModel> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("u_", "koz"), "main");
    public static final ModelLayerLocation FACE_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("u_", "koz"), "face");

    // overall render scale of the model
    public static final float SCALE = 0.72f;
    // flipbook — frames are full-sheet textures:
    // full cycle = FRAMES*TICKS_PER_FRAME ticks (16*2 = 32 ticks ≈ 1.6s at 20 tps).
    public static final int FRAMES = 16;
    public static final int TICKS_PER_FRAME = 2;

    private static final ResourceLocation[] BODY = new ResourceLocation[FRAMES];
    /**
     * Keys are eye + "_" + mouth. The face layer looks them up with e.face.key() and falls back to
     * the "soft_smile" entry.
     */
    private static final Map<String, ResourceLocation> FACES = new HashMap<>();
    private static final ResourceLocation[] MODE_ICONS;
    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = ResourceLocation.fromNamespaceAndPath("u_",
                    "textures/entity/koz/body_%02d.png".formatted(i));
        }
        for (String eye : KozFace.EYES)
            for (String mouth : KozFace.MOUTHS)
                FACES.put(eye + "_" + mouth, ResourceLocation.fromNamespaceAndPath("u_",
                        "textures/entity/koz/face_" + eye + "_" + mouth + ".png"));
        // Array position is the mode index: modeIconMode 0..2 (follow, stay, roam) get the 70-tick
        // lifetime.
        String[] icons = {"follow", "stay", "roam", "question", "exclaim", "heart", "note",
                "sweat", "dots"};
        MODE_ICONS = new ResourceLocation[icons.length];
        for (int i = 0; i < icons.length; i++) {
            MODE_ICONS[i] = ResourceLocation.fromNamespaceAndPath("u_",
                    "textures/entity/koz/icon_" + icons[i] + ".png");
        }
    }

    public KozRenderer(EntityRendererProvider.Context ctx) {
        // 0.24 is the shadow radius.
        super(ctx, new KozModel(ctx.bakeLayer(LAYER)), 0.24f);
        // getChild throws if the FACE_LAYER definition has no part named "face".
        this.addLayer(new FaceAndEmitLayer(this, ctx.bakeLayer(FACE_LAYER).getChild("face")));
    }

    @Override
    public ResourceLocation getTextureLocation(KozEntity e) {
        // per-entity offset so neighboring kozes aren't frame-locked
        int f = Math.floorMod(e.tickCount / TICKS_PER_FRAME + e.getId() * 5, FRAMES);
        // floorMod keeps f in 0..15 even when getId() * 5 is negative. Example: tickCount 10, id 3
        // gives 5 + 15 = 20, which is frame 4.
        return BODY[f];
    }

    // universal scale entry point
    @Override
    protected void scale(KozEntity e, PoseStack pose, float partialTick) {
        // The floor keeps the scale positive and nonzero, so the model is never flattened or
        // mirrored.
        float s = SCALE * Math.max(0.001f, e.renderScale(partialTick));
        pose.scale(s, s, s);
    }

    // the koz is a light source: always rendered at full block light
    @Override
    protected int getBlockLightLevel(KozEntity e, BlockPos pos) {
        return 15;
    }

    // outline only when glowing but invisible; nothing when neither visible nor translucent
    @Override
    @Nullable
    protected RenderType getRenderType(KozEntity e, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation tex = getTextureLocation(e);
        if (glowing && !bodyVisible) return RenderType.outline(tex);
        return (bodyVisible || translucent) ? RenderType.entityTranslucentCull(tex) : null;
    }

    @Override
    public void render(KozEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // skip rendering while (nearly) fully shrunk
        if (e.renderScale(partialTick) < 0.02f) return;
        super.render(e, yaw, partialTick, pose, buffers, light);
        // super.render has already popped its pose, so the icon starts at the entity origin
        // without SCALE. That is why its height multiplies by renderScale itself.
        if (e.modeIconTicks > 0) renderModeIcon(e, partialTick, pose, buffers);
    }

    // floating billboarded icon above the head: pops in with overshoot, holds, fades
    private void renderModeIcon(KozEntity e, float partialTick, PoseStack pose,
                                MultiBufferSource buffers) {
        // lifetime: 70 ticks for modes 0-2, 50 for the others; last 12 ticks fade
        float total = e.modeIconMode <= 2 ? 70f : 50f;
        float elapsed = total - e.modeIconTicks + partialTick;
        float t = Mth.clamp(elapsed / 6f, 0f, 1f);           // pop-in ~0.3s
        // Ease-out with overshoot: 0 at t=0, 1 at t=1, peaking near 1.1 at t of about 0.58,
        // roughly 3.5 ticks in.
        float pop = t >= 1f ? 1f : 1f + 2.7f * (float) Math.pow(t - 1f, 3) + 1.7f * (float) Math.pow(t - 1f, 2);
        // Fade-in over the first 3 ticks times fade-out over the last 12. Example: 6 ticks left
        // gives 0.5.
        float alpha = Mth.clamp(e.modeIconTicks / 12f, 0f, 1f) * Mth.clamp(elapsed / 3f, 0f, 1f);
        if (alpha <= 0.01f) return;
        float half = 0.26f * pop;

        pose.pushPose();
        // above the scaled hitbox, with a slight bob and slow rise
        pose.translate(0.0, e.getBbHeight() * e.renderScale(partialTick) + 0.42
                + Math.sin((e.tickCount + partialTick) * 0.15) * 0.03 + elapsed * 0.002, 0.0);
        // Rotating by the camera orientation keeps the quad facing the viewer.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(MODE_ICONS[
                Mth.clamp(e.modeIconMode, 0, MODE_ICONS.length - 1)]));
        Matrix4f mat = pose.last().pose();
        // Packed block and sky light, both at maximum.
        int fullLight = 0xF000F0;
        // The corners run counter-clockwise from bottom-left. v is 1 at the bottom so the icon
        // image is upright.
        vc.addVertex(mat, -half, -half, 0f).setColor(1f, 1f, 1f, alpha).setUv(0f, 1f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullLight).setNormal(0f, 1f, 0f);
        vc.addVertex(mat, half, -half, 0f).setColor(1f, 1f, 1f, alpha).setUv(1f, 1f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullLight).setNormal(0f, 1f, 0f);
        vc.addVertex(mat, half, half, 0f).setColor(1f, 1f, 1f, alpha).setUv(1f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullLight).setNormal(0f, 1f, 0f);
        vc.addVertex(mat, -half, half, 0f).setColor(1f, 1f, 1f, alpha).setUv(0f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullLight).setNormal(0f, 1f, 0f);
        pose.popPose();
    }

    // no vanilla "sideways fall over" when dead
    @Override
    protected float getFlipDegrees(KozEntity e) {
        return 0f;
    }

    // draws the face and held item, then records the emit-part matrices (entity-local)
    // that the client emitter reads.
    private static class FaceAndEmitLayer extends RenderLayer<KozEntity, KozModel> {
        private final ModelPart face;

        FaceAndEmitLayer(RenderLayerParent<KozEntity, KozModel> parent, ModelPart face) {
            super(parent);
            this.face = face;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, KozEntity e,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            KozModel model = this.getParentModel();
            ResourceLocation faceTex = FACES.getOrDefault(e.face.key(), FACES.get("soft_smile"));
            pose.pushPose();
            model.translateToHead(pose);
            face.render(pose, buffers.getBuffer(RenderType.entityTranslucentCull(faceTex)),
                    light, LivingEntityRenderer.getOverlayCoords(e, 0.0f));

            // held item — rides in front of the face
            ItemStack held = e.getCarried();
            if (!held.isEmpty()) {
                pose.translate(0.0f, 0.01875f, -0.5375f);
                pose.mulPose(Axis.XP.rotationDegrees(90f));
                pose.scale(0.42f, 0.42f, 0.42f);
                // Seeding with the entity id keeps any randomized item model steady for that
                // entity across frames.
                Minecraft.getInstance().getItemRenderer().renderStatic(e, held, ItemDisplayContext.NONE,
                        false, pose, buffers, e.level(), light,
                        OverlayTexture.NO_OVERLAY, e.getId());
            }
            // The pose is popped before the emit loop so the head and item transforms don't leak
            // into the recorded matrices.
            pose.popPose();

            // offset from camera-relative space to entity-local space
            Minecraft mc = Minecraft.getInstance();
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            Vec3 ep = e.getPosition(partialTick);
            // The pose here is camera-relative. Adding camera minus entity position makes it
            // entity-local. Example: entity at x=100, camera at x=98 gives a pose origin near x=2
            // and ox=-2, so the sum is 0.
            float ox = (float) (cam.x - ep.x), oy = (float) (cam.y - ep.y), oz = (float) (cam.z - ep.z);

            // safety: if the pose origin isn't near the entity, leave the old matrices untouched
            Vector3Check check = new Vector3Check(pose.last().pose(), ox, oy, oz);
            // On this return emitStamp is not updated either, so readers still see the previous
            // matrices and stamp together.
            if (!check.ok()) return;

            for (int i = 0; i < KozEmitters.PARTS.length; i++) {
                pose.pushPose();
                model.translateToEmitPart(i, pose);
                // Matrix order: a point goes through the part pose first, then is shifted by o. A
                // new matrix per part per frame means a previously read entry is never changed in
                // place.
                e.emitMats[i] = new Matrix4f().translation(ox, oy, oz)
                        .mul(pose.last().pose()); // T(o) · pose
                pose.popPose();
            }
            e.emitStamp = e.level().getGameTime();
        }
    }

    // true when the pose origin, shifted into entity-local space, lies within 3 blocks of the entity
    private record Vector3Check(Matrix4f pose, float ox, float oy, float oz) {
        boolean ok() {
            Vector3f p = pose.transformPosition(0f, 0f, 0f, new Vector3f());
            float dx = p.x + ox;
            float dy = p.y + oy;
            float dz = p.z + oz;
            // Squared distance compared with 3 squared avoids a square root.
            return dx * dx + dy * dy + dz * dz < 9f;
        }
    }
}
