package net.mcreator.u.redolant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.mcreator.u.redolant.RedolantGear;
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
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The Redolant Suit worn live: the chest, legs and boots as inflated overlay parts on the
 * player model, and the bracers and belt as quad meshes (see `RedolantGearMesh`) textured
 * from `textures/entity/redolant/gear_atlas.png`. Also draws the suit over first-person arms.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public class RedolantSuitLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	private static final ResourceLocation WIDE_TEX =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/redolant/suit_wide.png");
	private static final ResourceLocation SLIM_TEX =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/redolant/suit_slim.png");
	// Bracers + belt texture atlas.
	private static final ResourceLocation ATLAS =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/redolant/gear_atlas.png");
	// Inflation of the body, arm and leg parts over the skin.
	private static final float BASE_E = 0.3f;
	// Larger inflation for the boots, so they sit outside the leg pieces.
	private static final float OVER_E = 0.42f;

	/** One skin-model's worth of suit geometry. */
	private static final class Suit {
		final ModelPart body, rightArm, leftArm, rightLeg, leftLeg, rightBoot, leftBoot;

		Suit(boolean slim) {
			MeshDefinition mesh = new MeshDefinition();
			PartDefinition root = mesh.getRoot();
			CubeDeformation b = new CubeDeformation(BASE_E); // body + limbs
			CubeDeformation o = new CubeDeformation(OVER_E); // boots only
			float aw = slim ? 3f : 4f;
			root.addOrReplaceChild("body",
					CubeListBuilder.create().texOffs(16, 16).addBox(-4f, 0f, -2f, 8f, 12f, 4f, b),
					PartPose.ZERO);
			// Slim arms are 3 px wide instead of 4. The right arm keeps its inner edge at x = 1
			// and moves its outer edge (-3 wide, -2 slim). The left arm keeps its inner edge at -1
			// and ends at 3 or 2.
			root.addOrReplaceChild("right_arm",
					CubeListBuilder.create().texOffs(40, 16).addBox(slim ? -2f : -3f, -2f, -2f, aw, 12f, 4f, b),
					PartPose.ZERO);
			root.addOrReplaceChild("left_arm",
					CubeListBuilder.create().texOffs(32, 48).addBox(-1f, -2f, -2f, aw, 12f, 4f, b),
					PartPose.ZERO);
			root.addOrReplaceChild("right_leg",
					CubeListBuilder.create().texOffs(0, 16).addBox(-2f, 0f, -2f, 4f, 12f, 4f, b),
					PartPose.ZERO);
			root.addOrReplaceChild("left_leg",
					CubeListBuilder.create().texOffs(16, 48).addBox(-2f, 0f, -2f, 4f, 12f, 4f, b),
					PartPose.ZERO);
			// Boots use the same 4×12×4 box as the legs, with the larger OVER_E inflation and
			// their own texture regions at (0,32) and (0,48).
			root.addOrReplaceChild("right_boot",
					CubeListBuilder.create().texOffs(0, 32).addBox(-2f, 0f, -2f, 4f, 12f, 4f, o),
					PartPose.ZERO);
			root.addOrReplaceChild("left_boot",
					CubeListBuilder.create().texOffs(0, 48).addBox(-2f, 0f, -2f, 4f, 12f, 4f, o),
					PartPose.ZERO);
			// The texture offsets above assume the 64×64 size given here. Children are fetched by
			// the names used when adding them.
			ModelPart r = LayerDefinition.create(mesh, 64, 64).bakeRoot();
			body = r.getChild("body");
			rightArm = r.getChild("right_arm");
			leftArm = r.getChild("left_arm");
			rightLeg = r.getChild("right_leg");
			leftLeg = r.getChild("left_leg");
			rightBoot = r.getChild("right_boot");
			leftBoot = r.getChild("left_boot");
		}
	}

	private static Suit wide, slimSuit;

	private static Suit suit(boolean slim) {
		// Each model is built on first use and shared by every player with that skin type. Callers
		// copy a pose into it before each draw.
		if (slim) return slimSuit != null ? slimSuit : (slimSuit = new Suit(true));
		return wide != null ? wide : (wide = new Suit(false));
	}

	private static boolean isSlim(AbstractClientPlayer p) {
		return p.getSkin().model() == PlayerSkin.Model.SLIM;
	}

	public RedolantSuitLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	/** The suit chestplate is worn in the chest slot. */
	public static boolean wearsSuitChest(Player p) {
		return p.getItemBySlot(EquipmentSlot.CHEST).is(RedolantGear.SUIT_CHEST.get());
	}

	/** The bracers are worn in the WRIST accessory slot. */
	public static boolean wearsBracers(Player p) {
		return p.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WRIST)
				.is(RedolantGear.BRACERS.get());
	}

	/** The belt is worn in the WAIST accessory slot. */
	public static boolean wearsBelt(Player p) {
		return p.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WAIST)
				.is(RedolantGear.BELT.get());
	}

	@Override
	public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
	                   float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
	                   float netHeadYaw, float headPitch) {
		if (player.isInvisible() || player.isSpectator()) return;
		boolean chest = wearsSuitChest(player);
		boolean legs = player.getItemBySlot(EquipmentSlot.LEGS).is(RedolantGear.SUIT_LEGS.get());
		boolean boots = player.getItemBySlot(EquipmentSlot.FEET).is(RedolantGear.SUIT_BOOTS.get());
		net.mcreator.u.luminex.armor.accessory.AccessoryInventory accessories =
				player.getData(LuminexArmor.ACCESSORIES);
		// These are the same checks as wearsBracers and wearsBelt, with the accessory data fetched
		// once.
		boolean bracers = accessories.get(AccessorySlotType.WRIST).is(RedolantGear.BRACERS.get());
		boolean belt = accessories.get(AccessorySlotType.WAIST).is(RedolantGear.BELT.get());
		// With nothing worn, no buffer or model work is done.
		if (!chest && !legs && !boots && !bracers && !belt) return;
		boolean slim = isSlim(player);

		PlayerModel<AbstractClientPlayer> m = getParentModel();
		// Hurt tint follows the player, while the white-flash amount is fixed at 0.
		int overlay = LivingEntityRenderer.getOverlayCoords(player, 0f);
		if (chest || legs || boots) {
			Suit s = suit(slim);
			// One buffer serves every suit part, with the texture chosen by skin type.
			VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(slim ? SLIM_TEX : WIDE_TEX));
			// Each part follows the pose of its vanilla counterpart. Body + arms ride the chest
			// piece; legs and boots ride the leg pieces.
			if (chest) {
				// LimbJoints indices used here are 0 right arm, 1 left arm, 2 right leg and 3 left
				// leg. Boots reuse 2 and 3 and take their pose from the vanilla legs.
				part(s.body, m.body, poseStack, vc, packedLight, overlay);
				net.mcreator.u.fx.client.LimbJoints.renderLimbPart(m, 0,
						s.rightArm, m.rightArm, poseStack, vc, packedLight, overlay);
				net.mcreator.u.fx.client.LimbJoints.renderLimbPart(m, 1,
						s.leftArm, m.leftArm, poseStack, vc, packedLight, overlay);
			}
			if (legs) {
				net.mcreator.u.fx.client.LimbJoints.renderLimbPart(m, 2,
						s.rightLeg, m.rightLeg, poseStack, vc, packedLight, overlay);
				net.mcreator.u.fx.client.LimbJoints.renderLimbPart(m, 3,
						s.leftLeg, m.leftLeg, poseStack, vc, packedLight, overlay);
			}
			if (boots) {
				net.mcreator.u.fx.client.LimbJoints.renderLimbPart(m, 2,
						s.rightBoot, m.rightLeg, poseStack, vc, packedLight, overlay);
				net.mcreator.u.fx.client.LimbJoints.renderLimbPart(m, 3,
						s.leftBoot, m.leftLeg, poseStack, vc, packedLight, overlay);
			}
		}
		// Bracers + belt: quad meshes off the gear atlas; the bracers ride their arm's pose,
		// the belt rides the body's.
		if (bracers || belt) {
			VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
			if (bracers) {
				// An arm hidden on the parent model still gets its bracer when LimbJoints reports
				// it bent.
				if (m.rightArm.visible || net.mcreator.u.fx.client.LimbJoints.isBent(m, 0)) {
					gear(poseStack, vc, m, m.rightArm,
							slim ? RedolantGearMesh.BRACER_R_SLIM : RedolantGearMesh.BRACER_R_WIDE, packedLight, overlay);
				}
				if (m.leftArm.visible || net.mcreator.u.fx.client.LimbJoints.isBent(m, 1)) {
					gear(poseStack, vc, m, m.leftArm,
							slim ? RedolantGearMesh.BRACER_L_SLIM : RedolantGearMesh.BRACER_L_WIDE, packedLight, overlay);
				}
			}
			// The belt passes no owner, so only the body's own transform applies.
			if (belt && m.body.visible)
				gear(poseStack, vc, null, m.body, RedolantGearMesh.BELT, packedLight, overlay);
		}
	}

	/** Copies the pose of a visible vanilla part onto a suit part and renders it. */
	private static void part(ModelPart part, ModelPart from, PoseStack poseStack,
	                         VertexConsumer vc, int light, int overlay) {
		// A hidden vanilla part hides the suit part too. copyFrom takes the vanilla part's pose
		// just before drawing.
		if (!from.visible) return;
		part.copyFrom(from);
		part.render(poseStack, vc, light, overlay);
	}

	/**
	 * Render a gear mesh in the given limb's transform. Each quad is 19 floats: four xyz corners
	 * in pixels, the u0/v0/u1/v1 atlas texels and the normal.
	 */
	private static void gear(PoseStack poseStack, VertexConsumer vc,
	                         HumanoidModel<?> owner, ModelPart limb, float[] quads, int light, int overlay) {
		// Push and pop keep the limb transform out of the caller's pose stack.
		poseStack.pushPose();
		limb.translateAndRotate(poseStack);
		// With an owner model, the limb's lower-segment transform is applied too.
		if (owner != null) net.mcreator.u.fx.client.LimbJoints.lowerTransform(owner, limb, poseStack);
		PoseStack.Pose pose = poseStack.last();
		// Texel → UV for the 256×128 atlas.
		final float iw = 1f / 256f, ih = 1f / 128f;
		// Steps over whole 19-float quads. A trailing partial quad is ignored, and an empty array
		// draws nothing.
		for (int k = 0; k + 19 <= quads.length; k += 19) {
			// For example, a texel u of 64 gives 0.25 and a texel v of 64 gives 0.5 on the 256×128
			// atlas.
			float u0 = quads[k + 12] * iw, v0 = quads[k + 13] * ih;
			float u1 = quads[k + 14] * iw, v1 = quads[k + 15] * ih;
			float nx = quads[k + 16], ny = quads[k + 17], nz = quads[k + 18];
			// The corners get UVs in the order (u0,v0), (u1,v0), (u1,v1), (u0,v1), so corners in
			// the array must run around the quad in that same order.
			vertex(pose, vc, quads[k],     quads[k + 1],  quads[k + 2],  u0, v0, nx, ny, nz, light, overlay);
			vertex(pose, vc, quads[k + 3], quads[k + 4],  quads[k + 5],  u1, v0, nx, ny, nz, light, overlay);
			vertex(pose, vc, quads[k + 6], quads[k + 7],  quads[k + 8],  u1, v1, nx, ny, nz, light, overlay);
			vertex(pose, vc, quads[k + 9], quads[k + 10], quads[k + 11], u0, v1, nx, ny, nz, light, overlay);
		}
		poseStack.popPose();
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z,
	                           float u, float v, float nx, float ny, float nz, int light, int overlay) {
		// Pixel coords → model units (16px per block).
		vc.addVertex(pose, x / 16f, y / 16f, z / 16f).setColor(0xFFFFFFFF).setUv(u, v).setOverlay(overlay)
				.setLight(light).setNormal(pose, nx, ny, nz);
	}

	/**
	 * The suit over a view-model arm: the matching suit arm copies the pose of `arm` and is
	 * rendered on top of it, followed by the bracer mesh if worn.
	 */
	public static void drawArmOverlay(PoseStack ps, MultiBufferSource buffers, int light, int overlay,
	                                  AbstractClientPlayer p, ModelPart arm, boolean left) {
		boolean chest = wearsSuitChest(p);
		boolean bracers = wearsBracers(p);
		if (!chest && !bracers) return;
		boolean slim = isSlim(p);
		if (chest) {
			Suit s = suit(slim);
			ModelPart part = left ? s.leftArm : s.rightArm;
			// This overload applies no bend handling and passes no owner to gear, so the bracers
			// get no lower-arm transform.
			part.copyFrom(arm);
			part.render(ps, buffers.getBuffer(
					net.minecraft.client.renderer.RenderType.entityCutoutNoCull(slim ? SLIM_TEX : WIDE_TEX)),
					light, overlay);
		}
		if (bracers) {
			float[] mesh = left
					? (slim ? RedolantGearMesh.BRACER_L_SLIM : RedolantGearMesh.BRACER_L_WIDE)
					: (slim ? RedolantGearMesh.BRACER_R_SLIM : RedolantGearMesh.BRACER_R_WIDE);
			gear(ps, buffers.getBuffer(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(ATLAS)),
					null, arm, mesh, light, overlay);
		}
	}

	/**
	 * The suit over an arm of the given owner model; a bent arm is rendered through the owner's
	 * limb joints, and the bracers follow the owner's lower-arm transform.
	 */
	public static void drawArmOverlay(PoseStack ps, MultiBufferSource buffers, int light, int overlay,
	                                  AbstractClientPlayer p, HumanoidModel<?> owner, ModelPart arm, boolean left) {
		boolean chest = wearsSuitChest(p);
		boolean bracers = wearsBracers(p);
		if (!chest && !bracers) return;
		boolean slim = isSlim(p);
		int limb = left ? 1 : 0;
		// Any nonzero bend sends the suit arm through renderBentPart instead of a plain render.
		boolean bent = net.mcreator.u.fx.client.LimbJoints.bend(owner, limb) != 0f;
		if (chest) {
			Suit s = suit(slim);
			ModelPart part = left ? s.leftArm : s.rightArm;
			part.copyFrom(arm);
			VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(slim ? SLIM_TEX : WIDE_TEX));
			if (bent) net.mcreator.u.fx.client.LimbJoints.renderBentPart(owner, limb, part, ps, vc, light, overlay, -1);
			else      part.render(ps, vc, light, overlay);
		}
		if (bracers) {
			float[] mesh = left
					? (slim ? RedolantGearMesh.BRACER_L_SLIM : RedolantGearMesh.BRACER_L_WIDE)
					: (slim ? RedolantGearMesh.BRACER_R_SLIM : RedolantGearMesh.BRACER_R_WIDE);
			gear(ps, buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS)),
					owner, arm, mesh, light, overlay);
		}
	}

	/**
	 * First person: when the suit chest or bracers are worn, the arm event is consumed and the
	 * vanilla arm re-rendered here (unless another listener already canceled it), then the suit
	 * overlay is drawn over the matching arm.
	 */
	private static boolean inArm;

	/**
	 * LOWEST priority with receiveCanceled makes this run after every other listener, even when
	 * one of them canceled the event. The overlay is then still drawn over an arm another listener
	 * replaced.
	 */
	@SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST, receiveCanceled = true)
	public static void onArm(net.neoforged.neoforge.client.event.RenderArmEvent e) {
		// renderRightHand and renderLeftHand below may raise this event again, and the flag turns
		// that nested call into a no-op. It is cleared in finally so an exception cannot leave
		// every later arm overlay switched off.
		if (inArm) return;
		AbstractClientPlayer p = e.getPlayer();
		boolean chest = wearsSuitChest(p);
		boolean bracers = wearsBracers(p);
		if (!chest && !bracers) return;
		var er = net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(p);
		if (!(er instanceof PlayerRenderer pr)) return;
		// Any arm other than RIGHT is treated as the left arm.
		boolean right = e.getArm() == net.minecraft.world.entity.HumanoidArm.RIGHT;
		PoseStack ps = e.getPoseStack();
		MultiBufferSource buffers = e.getMultiBufferSource();
		int light = e.getPackedLight();

		// If the event is still live, cancel it and render the arm ourselves (guarded against
		// re-entry); if another listener already canceled it, only the overlay is drawn.
		if (!e.isCanceled()) {
			// Canceled before drawing, so the default arm is not drawn a second time after ours.
			e.setCanceled(true);
			inArm = true;
			try {
				if (right) pr.renderRightHand(ps, buffers, light, p);
				else       pr.renderLeftHand(ps, buffers, light, p);
			} finally {
				inArm = false;
			}
		}
		PlayerModel<AbstractClientPlayer> m = pr.getModel();
		// No hurt overlay is used in first person. The last argument means "left", hence !right.
		drawArmOverlay(ps, buffers, light, OverlayTexture.NO_OVERLAY, p,
				right ? m.rightArm : m.leftArm, !right);
	}

	/** Every player model (default + slim) gets the layer. */
	@SubscribeEvent
	public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
		for (PlayerSkin.Model skin : event.getSkins()) {
			EntityRenderer<? extends Player> renderer = event.getSkin(skin);
			if (renderer instanceof PlayerRenderer pr) {
				pr.addLayer(new RedolantSuitLayer(pr));
			}
		}
	}

	/**
	 * A humanoid model with empty parts, used as the armour model of the suit pieces so that
	 * the vanilla armour layer draws nothing for them.
	 */
	private static net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity> empty;

	private static net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity> emptyModel() {
		if (empty == null) {
			MeshDefinition mesh = new MeshDefinition();
			PartDefinition root = mesh.getRoot();
			// HumanoidModel looks up each of these seven children by name, so all of them must
			// exist even though they hold no cubes.
			for (String n : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
				root.addOrReplaceChild(n, CubeListBuilder.create(), PartPose.ZERO);
			}
			empty = new net.minecraft.client.model.HumanoidModel<>(
					LayerDefinition.create(mesh, 64, 64).bakeRoot());
		}
		return empty;
	}

	/** The suit chest, legs and boots use the empty armour model; this layer draws them instead. */
	@SubscribeEvent
	public static void onClientExtensions(net.neoforged.neoforge.client.extensions.common
			.RegisterClientExtensionsEvent event) {
		net.neoforged.neoforge.client.extensions.common.IClientItemExtensions ext =
				new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
			@Override
			public net.minecraft.client.model.HumanoidModel<?> getHumanoidArmorModel(
					net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
					EquipmentSlot slot, net.minecraft.client.model.HumanoidModel<?> original) {
				// The same empty model is returned for every entity, stack and slot.
				return emptyModel();
			}
		};
		// Only the three armour pieces are registered here. Bracers, belt and cape sit in
		// accessory slots and are drawn by layers.
		event.registerItem(ext,
				net.mcreator.u.redolant.RedolantGear.SUIT_CHEST.get(),
				net.mcreator.u.redolant.RedolantGear.SUIT_LEGS.get(),
				net.mcreator.u.redolant.RedolantGear.SUIT_BOOTS.get());
	}
}
