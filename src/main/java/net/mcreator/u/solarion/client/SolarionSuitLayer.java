package net.mcreator.u.solarion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.u.fx.client.FlightFirstPersonArms;
import net.mcreator.u.fx.client.LimbJoints;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessoryInventory;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.mcreator.u.solarion.SolarionGear;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Renders the Solarion gear over the player model.
 *
 * <p>The gi, gi pants and tabi are drawn as inflated box parts textured from
 * textures/entity/solarion/suit_{wide,slim}.png, following the player's model parts. The wraps,
 * ankle bands, headband and belt are drawn as quad meshes (see {@link SolarionGearMesh}) textured from
 * textures/entity/solarion/gear_atlas.png. Limbs hidden but bent by {@link LimbJoints} get their
 * bent counterpart drawn instead. Ribbons are handed to {@link SolarionRibbons}.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public class SolarionSuitLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation WIDE_TEX = ResourceLocation.fromNamespaceAndPath("u_",
            "textures/entity/solarion/suit_wide.png");
    private static final ResourceLocation SLIM_TEX = ResourceLocation.fromNamespaceAndPath("u_",
            "textures/entity/solarion/suit_slim.png");
    static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("u_",
            "textures/entity/solarion/gear_atlas.png");

    // torso / arms / legs grow
    private static final float BASE_E = 0.3f;
    // shoes sit over the legs
    private static final float SHOE_E = 0.42f;
    // hems are the outermost layer, over the shoes
    private static final float HEM_E = 0.55f;

    private static Suit wide;
    private static Suit slimSuit;
    private static boolean inArm; // re-entry guard for the hand-render detour

    public SolarionSuitLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    public static boolean wearsGi(Player p) {
        return p.getItemBySlot(EquipmentSlot.CHEST).is(SolarionGear.GI_CHEST.get());
    }

    public static boolean wearsWraps(Player p) {
        return p.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WRIST)
                .is(SolarionGear.WRAPS.get());
    }

    /**
     * Only two instances are built, one per skin model, and they are shared by all players. Each
     * draw first overwrites a part's pose with copyFrom, so no pose carries over between players.
     */
    private static final class Suit {
        final ModelPart body, rightArm, leftArm, rightLeg, leftLeg, rightShoe, leftShoe, rightHem, leftHem;

        Suit(boolean slim) {
            // 64x64 texture, vanilla player skin layout for body, arms and legs;
            // shoes at (0,32)/(0,48), hems at (0,0)/(16,0)
            MeshDefinition m = new MeshDefinition();
            PartDefinition r = m.getRoot();
            CubeDeformation body = new CubeDeformation(BASE_E);
            CubeDeformation shoe = new CubeDeformation(SHOE_E);
            CubeDeformation hem = new CubeDeformation(HEM_E);
            // slim (alex) skins have 3px arms, so the suit arm is 3 wide for them
            float am = slim ? 3f : 4f;
            r.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                            .addBox(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f, body), PartPose.ZERO);
            r.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                            .addBox(slim ? -2.0f : -3.0f, -2.0f, -2.0f, am, 12.0f, 4.0f, body), PartPose.ZERO);
            r.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48)
                            .addBox(-1.0f, -2.0f, -2.0f, am, 12.0f, 4.0f, body), PartPose.ZERO);
            r.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                            .addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, body), PartPose.ZERO);
            r.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(16, 48)
                            .addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, body), PartPose.ZERO);
            r.addOrReplaceChild("right_shoe", CubeListBuilder.create().texOffs(0, 32)
                            .addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, shoe), PartPose.ZERO);
            r.addOrReplaceChild("left_shoe", CubeListBuilder.create().texOffs(0, 48)
                            .addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, shoe), PartPose.ZERO);
            r.addOrReplaceChild("right_hem", CubeListBuilder.create().texOffs(0, 0)
                            .addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, hem), PartPose.ZERO);
            r.addOrReplaceChild("left_hem", CubeListBuilder.create().texOffs(16, 0)
                            .addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, hem), PartPose.ZERO);
            ModelPart root = LayerDefinition.create(m, 64, 64).bakeRoot();
            this.body = root.getChild("body");
            rightArm = root.getChild("right_arm");
            leftArm = root.getChild("left_arm");
            rightLeg = root.getChild("right_leg");
            leftLeg = root.getChild("left_leg");
            rightShoe = root.getChild("right_shoe");
            leftShoe = root.getChild("left_shoe");
            rightHem = root.getChild("right_hem");
            leftHem = root.getChild("left_hem");
        }
    }

    /**
     * Each suit is built lazily on first use and reused afterwards.
     */
    private static Suit suit(boolean slim) {
        return slim ? (slimSuit != null ? slimSuit : (slimSuit = new Suit(true)))
                : (wide != null ? wide : (wide = new Suit(false)));
    }

    private static boolean isSlim(AbstractClientPlayer p) {
        return p.getSkin().model() == PlayerSkin.Model.SLIM;
    }

    // Box descriptions {u, v, x, y, z, w, h, d} matching the suit parts, used for bent limbs.
    private static float[] armBox(boolean left, boolean slim) {
        // These values must match the addBox arguments in Suit. The wide right arm spans x -3..1
        // and the slim one -2..1, so both keep their edge at x=1. The left arm, at -1..3 or -1..2,
        // keeps its edge at x=-1. The slim arm therefore loses its width on the side away from the
        // body.
        return left
                ? new float[] {32, 48, -1, -2, -2, slim ? 3 : 4, 12, 4}  // left_arm
                : new float[] {40, 16, slim ? -2 : -3, -2, -2, slim ? 3 : 4, 12, 4}; // right_arm
    }

    /**
     * u, v select the texture region for the part: hems at (0,0) and (16,0), pants at (0,16) and
     * (16,48), shoes at (0,32) and (0,48).
     */
    private static float[] legBox(boolean left, int u, int v) {
        return new float[] {u, v, -2, 0, -2, 4, 12, 4};
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible players and spectators get no gear, and if nothing is worn the method returns
        // before any buffer is requested.
        if (player.isInvisible() || player.isSpectator()) return;
        boolean gi = wearsGi(player);
        boolean pants = player.getItemBySlot(EquipmentSlot.LEGS).is(SolarionGear.GI_PANTS.get());
        boolean tabi = player.getItemBySlot(EquipmentSlot.FEET).is(SolarionGear.TABI.get());
        AccessoryInventory inv = player.getData(LuminexArmor.ACCESSORIES);
        boolean wraps = inv.get(AccessorySlotType.WRIST).is(SolarionGear.WRAPS.get());
        boolean band = inv.get(AccessorySlotType.MASK).is(SolarionGear.HEADBAND.get());
        boolean sash = inv.get(AccessorySlotType.WAIST).is(SolarionGear.SASH.get());
        if (!gi && !pants && !tabi && !wraps && !band && !sash) return;

        boolean slim = isSlim(player);
        PlayerModel<AbstractClientPlayer> m = getParentModel();
        // The 0 disables the white flash only; the hurt and death red tint still follows the
        // player's state.
        int ov = LivingEntityRenderer.getOverlayCoords(player, 0.0f);

        // The grow values are ordered so that layers do not z-fight. The hems (0.55) sit over the
        // shoes (0.42), which sit over the pants and sleeves (0.3).
        if (gi || pants || tabi) {
            Suit s = suit(slim);
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(slim ? SLIM_TEX : WIDE_TEX));
            // the gi covers torso, arms and the hems over the legs
            if (gi) {
                part(s.body, m.body, pose, vc, light, ov);
                // The limb index is 0 for the right arm, 1 for the left arm, 2 for the right leg
                // and 3 for the left leg, everywhere in this class.
                limb(s.rightArm, m.rightArm, m, 0, armBox(false, slim), BASE_E, pose, vc, light, ov);
                limb(s.leftArm, m.leftArm, m, 1, armBox(true, slim), BASE_E, pose, vc, light, ov);
                limb(s.rightHem, m.rightLeg, m, 2, legBox(false, 0, 0), HEM_E, pose, vc, light, ov);
                limb(s.leftHem, m.leftLeg, m, 3, legBox(true, 16, 0), HEM_E, pose, vc, light, ov);
            }
            if (pants) {
                limb(s.rightLeg, m.rightLeg, m, 2, legBox(false, 0, 16), BASE_E, pose, vc, light, ov);
                limb(s.leftLeg, m.leftLeg, m, 3, legBox(true, 16, 48), BASE_E, pose, vc, light, ov);
            }
            if (tabi) {
                limb(s.rightShoe, m.rightLeg, m, 2, legBox(false, 0, 32), SHOE_E, pose, vc, light, ov);
                limb(s.leftShoe, m.leftLeg, m, 3, legBox(true, 0, 48), SHOE_E, pose, vc, light, ov);
            }
        }

        // atlas meshes (wrap/ankle/band/belt), riding the same limb + bend transform as the boxes
        if (wraps || band || sash || tabi) {
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
            if (wraps) {
                gearLower(pose, vc, m, m.rightArm, 0, slim ? SolarionGearMesh.WRAP_R_SLIM : SolarionGearMesh.WRAP_R_WIDE, light, ov);
                gearLower(pose, vc, m, m.leftArm, 1, slim ? SolarionGearMesh.WRAP_L_SLIM : SolarionGearMesh.WRAP_L_WIDE, light, ov);
            }
            // The tabi adds atlas ankle meshes as well as the shoe boxes, which is why it also
            // opens the atlas buffer.
            if (tabi) {
                gearLower(pose, vc, m, m.rightLeg, 2, SolarionGearMesh.ANKLE, light, ov);
                gearLower(pose, vc, m, m.leftLeg, 3, SolarionGearMesh.ANKLE, light, ov);
            }
            if (band && (m.head.visible || FlightFirstPersonArms.headgearSelf()))
                gear(pose, vc, m.head, SolarionGearMesh.HEAD, light, ov);
            if (sash && m.body.visible)
                gear(pose, vc, m.body, SolarionGearMesh.BELT, light, ov);
        }

        // Ribbons are handed off for every player who reaches this point, with the band and sash
        // flags passed along.
        SolarionRibbons.get(player).render(m, pose, buffers, ATLAS, light, ov,
                player, partialTick, band, sash);
    }

    /** Copies a posed player part onto a suit part and draws it, unless the player part is hidden. */
    private static void part(ModelPart part, ModelPart from, PoseStack pose, VertexConsumer vc, int light, int ov) {
        // The body has no bent form, so a hidden body is simply skipped.
        if (!from.visible) return;
        part.copyFrom(from);
        part.render(pose, vc, light, ov);
    }

    /**
     * Draws a suit limb copied from the visible player limb, or, when the limb is hidden but bent by
     * {@link LimbJoints}, draws the bent box in the limb's transform.
     */
    private static void limb(ModelPart part, ModelPart from, HumanoidModel<?> m, int limbIdx, float[] box,
                             float grow, PoseStack pose, VertexConsumer vc, int light, int ov) {
        if (from.visible) {
            part.copyFrom(from);
            part.render(pose, vc, light, ov);
        } else if (LimbJoints.isBent(m, limbIdx)) {
            pose.pushPose();
            from.translateAndRotate(pose);
            LimbJoints.renderBentBox(m, limbIdx, pose, vc, light, ov, box, grow);
            pose.popPose();
        }
    }

    /** An atlas gear mesh attached to a limb, following its bend via lowerTransform. */
    private static void gearLower(PoseStack pose, VertexConsumer vc, HumanoidModel<?> m, ModelPart limb,
                                  int limbIdx, float[] quads, int light, int ov) {
        // Gear follows its limb when the limb is visible, and also when the limb is hidden but
        // bent.
        if (!limb.visible && !LimbJoints.isBent(m, limbIdx)) return;
        pose.pushPose();
        limb.translateAndRotate(pose);
        LimbJoints.lowerTransform(m, limb, pose);
        mesh(pose, vc, quads, light, ov);
        pose.popPose();
    }

    /** An atlas gear mesh (band/belt) attached 1:1 to its part. */
    private static void gear(PoseStack pose, VertexConsumer vc, ModelPart part, float[] quads, int light, int ov) {
        pose.pushPose();
        // Push and pop keep the caller's pose unchanged after the part transform.
        part.translateAndRotate(pose); // quad coords are relative to the part's rotation point
        mesh(pose, vc, quads, light, ov);
        pose.popPose();
    }

    /**
     * Draws atlas-space quads, 19 floats each: four vertices {x,y,z} in pixels, then u0,v0,u1,v1 in
     * atlas pixels, then the normal nx,ny,nz (see {@link SolarionGearMesh}). UVs are divided by the
     * 128x64 atlas size.
     */
    static void mesh(PoseStack pose, VertexConsumer vc, float[] q, int light, int ov) {
        PoseStack.Pose last = pose.last();
        float iu = 1f / 128f, iv = 1f / 64f;
        // The loop stops at the last whole 19-float quad, so an empty array draws nothing and any
        // trailing partial quad is ignored.
        for (int k = 0; k + 19 <= q.length; k += 19) {
            // UVs go from atlas pixels to 0..1 by dividing by 128 and 64, so u=64, v=32 lands at
            // 0.5, 0.5.
            float u0 = q[k + 12] * iu, v0 = q[k + 13] * iv;
            float u1 = q[k + 14] * iu, v1 = q[k + 15] * iv;
            float nx = q[k + 16], ny = q[k + 17], nz = q[k + 18];
            // The corners take (u0,v0), (u1,v0), (u1,v1), (u0,v1) in that order, so the four
            // vertices must wind around the quad in the same order as the UV rectangle.
            vertex(last, vc, q[k], q[k + 1], q[k + 2], u0, v0, nx, ny, nz, light, ov);
            vertex(last, vc, q[k + 3], q[k + 4], q[k + 5], u1, v0, nx, ny, nz, light, ov);
            vertex(last, vc, q[k + 6], q[k + 7], q[k + 8], u1, v1, nx, ny, nz, light, ov);
            vertex(last, vc, q[k + 9], q[k + 10], q[k + 11], u0, v1, nx, ny, nz, light, ov);
        }
    }

    private static void vertex(PoseStack.Pose last, VertexConsumer vc, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz, int light, int ov) {
        // Mesh coordinates are in model pixels; dividing by 16 gives block units, so x=8 becomes
        // 0.5. A color of -1 is opaque white, so the atlas colors show unchanged.
        vc.addVertex(last, x / 16f, y / 16f, z / 16f).setColor(-1).setUv(u, v).setOverlay(ov)
                .setLight(light).setNormal(last, nx, ny, nz);
    }

    /**
     * Draws the gi sleeve and the wraps over a single arm part, with the wraps placed through
     * {@code LimbJoints.armJoint}.
     */
    public static void drawArmOverlay(PoseStack pose, MultiBufferSource buffers, int light, int ov,
                                      AbstractClientPlayer player, ModelPart arm, boolean left, float swing, float foreshorten) {
        boolean gi = wearsGi(player);
        boolean wraps = wearsWraps(player);
        if (!gi && !wraps) return;
        boolean slim = isSlim(player);
        // the straight suit sleeve is only drawn when the arm is not bent
        if (gi && Math.abs(swing) < 1e-4f) {
            Suit s = suit(slim);
            ModelPart part = left ? s.leftArm : s.rightArm;
            part.copyFrom(arm);
            part.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(slim ? SLIM_TEX : WIDE_TEX)), light, ov);
        }
        if (wraps) {
            pose.pushPose();
            arm.translateAndRotate(pose);
            LimbJoints.armJoint(pose, left, slim, swing, foreshorten);
            mesh(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS)),
                    left ? (slim ? SolarionGearMesh.WRAP_L_SLIM : SolarionGearMesh.WRAP_L_WIDE)
                            : (slim ? SolarionGearMesh.WRAP_R_SLIM : SolarionGearMesh.WRAP_R_WIDE),
                    light, ov);
            pose.popPose();
        }
    }

    /**
     * Draws the wraps in the current pose, which is expected to already be the arm part's space.
     */
    public static void drawArmInPartSpace(PoseStack pose, MultiBufferSource buffers, int light,
                                          AbstractClientPlayer player, boolean left, float swing, float foreshorten) {
        if (!wearsWraps(player)) return;
        boolean slim = isSlim(player);
        // No sleeve and no overlay tint here, only the wraps; the caller's pose comes back
        // unchanged.
        pose.pushPose();
        LimbJoints.armJoint(pose, left, slim, swing, foreshorten);
        mesh(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS)),
                left ? (slim ? SolarionGearMesh.WRAP_L_SLIM : SolarionGearMesh.WRAP_L_WIDE)
                        : (slim ? SolarionGearMesh.WRAP_R_SLIM : SolarionGearMesh.WRAP_R_WIDE),
                light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /**
     * First-person hand: when the gi or wraps are worn, the vanilla hand draw is cancelled and redone
     * through the player renderer (unless already cancelled), then the sleeve and wraps are drawn over
     * the arm with {@link #drawArmOverlay}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onArm(RenderArmEvent e) {
        // The flag is only set while this handler redraws the hand itself, so any nested arm event
        // raised during that redraw returns here at once.
        if (inArm) return;
        AbstractClientPlayer p = e.getPlayer();
        if (!wearsGi(p) && !wearsWraps(p)) return;
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        if (!(dispatcher.getRenderer(p) instanceof PlayerRenderer pr))
            return;
        boolean right = e.getArm() == HumanoidArm.RIGHT;
        PoseStack ps = e.getPoseStack();
        MultiBufferSource buffers = e.getMultiBufferSource();
        int light = e.getPackedLight();

        // The event is received even when canceled. If another handler already canceled it, the
        // vanilla hand is not redrawn here, but the sleeve and wraps below are still drawn.
        if (!e.isCanceled()) {
            // cancel the vanilla hand and draw it ourselves; inArm keeps the re-fired event out
            e.setCanceled(true);
            inArm = true;
            try {
                if (right) pr.renderRightHand(ps, buffers, light, p);
                else pr.renderLeftHand(ps, buffers, light, p);
            } finally {
                // The flag is cleared in finally so that an exception in the redraw cannot leave
                // it set and block every later hand draw.
                inArm = false;
            }
        }
        var m = pr.getModel();
        // A swing of 0 always passes the straight-sleeve test in drawArmOverlay, so the
        // first-person gi sleeve is drawn whenever the gi is worn.
        drawArmOverlay(ps, buffers, light, OverlayTexture.NO_OVERLAY, p,
                right ? m.rightArm : m.leftArm, !right, 0f, 0f);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            // Each skin renderer that is a PlayerRenderer gets exactly one layer.
            if (renderer instanceof PlayerRenderer r) r.addLayer(new SolarionSuitLayer(r));
        }
    }

    // Empty armor model (no cubes) returned for the suit items, so the vanilla armor layer draws
    // nothing for them; this layer draws the suit instead.
    private static HumanoidModel<LivingEntity> empty;

    private static HumanoidModel<LivingEntity> emptyModel() {
        if (empty == null) {
            MeshDefinition m = new MeshDefinition();
            PartDefinition r = m.getRoot();
            // These seven children are the ones HumanoidModel looks up by name, so none of them
            // can be left out even though they hold no cubes.
            for (String part : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"})
                r.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
            empty = new HumanoidModel<>(LayerDefinition.create(m, 64, 64).bakeRoot());
        }
        return empty;
    }

    @SubscribeEvent
    public static void onClientExtensions(RegisterClientExtensionsEvent event) {
        IClientItemExtensions ext = new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                // The same empty model is returned for every slot and entity.
                return emptyModel();
            }
        };
        // The wraps, headband and sash are not listed; they are drawn only by this layer, from the
        // accessory slots.
        event.registerItem(ext, new Item[] {SolarionGear.GI_CHEST.get(), SolarionGear.GI_PANTS.get(),
                SolarionGear.TABI.get()});
    }
}
