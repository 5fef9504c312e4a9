package net.mcreator.u.heliosera.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.u.boltbinder.BoltbinderSuitItem;
import net.mcreator.u.fx.client.LimbJoints;
import net.mcreator.u.heliosera.HelioseraGear;
import net.mcreator.u.heliosera.HelioseraSuitItem;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.mcreator.u.redolant.RedolantSuitItem;
import net.mcreator.u.solarion.SolarionSuitItem;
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
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Vector3f;

/**
 * Renders heliosera gear on players.
 *
 * GLOVES: a shell around each lower arm with a thumb and a stud on the outer side, following the
 * arm's pose.
 *
 * BELT: a band around the body, pushed further out when other armor is worn on chest or legs.
 *
 * SUIT: body, arms, legs and boots as inflated boxes that copy the player model's pose each render.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public class HelioseraGearLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	private static final ResourceLocation GLOVES =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/heliosera/gloves.png");
	private static final ResourceLocation BELT =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/heliosera/belt.png");

	// Glove shell inflation.
	private static final float GLOVE_E = 0.45F;

	// Belt shell inflation: normal, and when other armor is worn on chest or legs.
	private static final float BELT_E = 0.62F;
	private static final float BELT_E_ARMOR = 1.08F;
	// Vertical band of the belt.
	private static final float BELT_Y0 = 9.2F;
	private static final float BELT_Y1 = 13.6F;

	private static final ResourceLocation SUIT_WIDE =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/heliosera/suit_wide.png");
	private static final ResourceLocation SUIT_SLIM =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/heliosera/suit_slim.png");
	// Inflation of the suit body, arms and legs.
	private static final float BASE_E = 0.30F;
	// Inflation of the boots, so they sit over the legs.
	private static final float OVER_E = 0.42F;

	// Baked suit parts for one arm width (wide or slim).
	private static final class Suit {
		final ModelPart body;
		final ModelPart rightArm;
		final ModelPart leftArm;
		final ModelPart rightLeg;
		final ModelPart leftLeg;
		final ModelPart rightBoot;
		final ModelPart leftBoot;

		/**
		 * Boxes and texture offsets follow the 64x64 player skin layout, so the suit textures use
		 * the same regions as a skin. Slim arms are 3 wide instead of 4, and the right one starts
		 * at -2 instead of -3.
		 */
		Suit(boolean slim) {
			var mesh = new MeshDefinition();
			var root = mesh.getRoot();
			var b = new CubeDeformation(BASE_E);
			var o = new CubeDeformation(OVER_E);
			float aw = slim ? 3F : 4F;
			root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
					.addBox(-4F, 0F, -2F, 8F, 12F, 4F, b), PartPose.ZERO);
			root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
					.addBox(slim ? -2F : -3F, -2F, -2F, aw, 12F, 4F, b), PartPose.ZERO);
			root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48)
					.addBox(-1F, -2F, -2F, aw, 12F, 4F, b), PartPose.ZERO);
			root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
					.addBox(-2F, 0F, -2F, 4F, 12F, 4F, b), PartPose.ZERO);
			root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(16, 48)
					.addBox(-2F, 0F, -2F, 4F, 12F, 4F, b), PartPose.ZERO);
			// Boots use the leg box with a larger inflation, 0.42 against 0.30, so they enclose
			// the leg shell instead of overlapping it.
			root.addOrReplaceChild("right_boot", CubeListBuilder.create().texOffs(0, 32)
					.addBox(-2F, 0F, -2F, 4F, 12F, 4F, o), PartPose.ZERO);
			root.addOrReplaceChild("left_boot", CubeListBuilder.create().texOffs(0, 48)
					.addBox(-2F, 0F, -2F, 4F, 12F, 4F, o), PartPose.ZERO);
			var r = LayerDefinition.create(mesh, 64, 64).bakeRoot();
			body = r.getChild("body");
			rightArm = r.getChild("right_arm");
			leftArm = r.getChild("left_arm");
			rightLeg = r.getChild("right_leg");
			leftLeg = r.getChild("left_leg");
			rightBoot = r.getChild("right_boot");
			leftBoot = r.getChild("left_boot");
		}
	}

	private static Suit suit(boolean slim) {
		if (slim) {
			// One baked suit per arm width is built on first use and shared by every player. Each
			// draw must therefore set the part's pose, by copyFrom or the limb helper, before
			// rendering it.
			return slimSuit != null ? slimSuit : (slimSuit = new Suit(true));
		}
		return wide != null ? wide : (wide = new Suit(false));
	}

	private static Suit wide;
	private static Suit slimSuit;

	public HelioseraGearLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	/** Whether the player wears the heliosera gloves in the wrist accessory slot. */
	public static boolean wearsGloves(Player p) {
		return p.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WRIST)
				.is(HelioseraGear.GLOVES.get());
	}

	/** Whether the player wears the heliosera belt in the waist accessory slot. */
	public static boolean wearsBelt(Player p) {
		return p.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WAIST)
				.is(HelioseraGear.BELT.get());
	}

	private static boolean slim(AbstractClientPlayer p) {
		return p.getSkin().model() == PlayerSkin.Model.SLIM;
	}

	@Override
	public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer p,
			float limbSwing, float limbSwingAmount, float pt, float age, float netHeadYaw, float headPitch) {
		// Nothing is drawn for invisible or spectating players.
		if (p.isInvisible() || p.isSpectator()) {
			return;
		}
		var m = getParentModel();
		boolean chest = wearsSuitChest(p);
		boolean legs = p.getItemBySlot(EquipmentSlot.LEGS).is(HelioseraGear.SUIT_LEGS.get());
		boolean boots = p.getItemBySlot(EquipmentSlot.FEET).is(HelioseraGear.SUIT_BOOTS.get());

		if (chest || legs || boots) {
			var s = suit(slim(p));
			// This overlay follows the player's hurt state, so the suit tints with the skin. The
			// gloves and belt use NO_OVERLAY and do not tint.
			int overlay = LivingEntityRenderer.getOverlayCoords(p, 0F);
			var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(slim(p) ? SUIT_SLIM : SUIT_WIDE));
			if (chest) {
				// Only the body depends on the parent body part's visibility here. The arms go to
				// LimbJoints either way.
				if (m.body.visible) {
					// The part is shared, so its pose is overwritten from this player's model
					// right before drawing.
					s.body.copyFrom(m.body);
					s.body.render(ps, vc, light, overlay);
				}
				LimbJoints.renderLimbPart(m, 0, s.rightArm, m.rightArm, ps, vc, light, overlay);
				LimbJoints.renderLimbPart(m, 1, s.leftArm, m.leftArm, ps, vc, light, overlay);
			}
			if (legs) {
				LimbJoints.renderLimbPart(m, 2, s.rightLeg, m.rightLeg, ps, vc, light, overlay);
				LimbJoints.renderLimbPart(m, 3, s.leftLeg, m.leftLeg, ps, vc, light, overlay);
			}
			if (boots) {
				// Boots follow the leg parts.
				LimbJoints.renderLimbPart(m, 2, s.rightBoot, m.rightLeg, ps, vc, light, overlay);
				LimbJoints.renderLimbPart(m, 3, s.leftBoot, m.leftLeg, ps, vc, light, overlay);
			}
		}

		if (wearsGloves(p)) {
			var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(GLOVES));
			for (int i = 0; i < 2; i++) {
				var arm = i == 0 ? m.rightArm : m.leftArm;
				// Each arm gets its own push and pop, so the right arm's transform does not carry
				// into the left.
				ps.pushPose();
				arm.translateAndRotate(ps); // origin at the shoulder
				LimbJoints.lowerTransform(m, arm, ps);
				glove(ps.last(), vc, light, OverlayTexture.NO_OVERLAY, i == 0, slim(p));
				ps.popPose();
			}
		}

		if (wearsBelt(p)) {
			// Other armor on chest or legs pushes the belt further out.
			boolean armor = isArmor(p.getItemBySlot(EquipmentSlot.CHEST))
					|| isArmor(p.getItemBySlot(EquipmentSlot.LEGS));
			ps.pushPose();
			m.body.translateAndRotate(ps);
			// The inflation depends on isArmor for chest or legs. The heliosera suit and the other
			// listed suits never push the belt out.
			belt(ps.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(BELT)), light,
					armor ? BELT_E_ARMOR : BELT_E);
			ps.popPose();
		}
	}

	// ---- gloves ----
	// A box around the lower arm (y 4..10), a thumb on the outer side and a stud below it. Every
	// face carries its own outward normal.
	private static void glove(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay, boolean right, boolean slim) {
		// These bounds match the suit arm boxes: right x -3..1 (slim -2..1), left -1..3 (slim
		// -1..2). With e 0.45 the wide right glove spans x -3.45..1.45 and z -2.45..2.45.
		float x0 = right ? (slim ? -2 : -3) : -1;
		float x1 = right ? 1 : (slim ? 2 : 3);
		float e = GLOVE_E;
		float xa = x0 - e;
		float xb = x1 + e;
		float zf = -2 - e;
		float zb = 2 + e;
		// The wrist edge at y 4 gets no inflation and no face. Only the hand end is pushed out by
		// e, to 10.45.
		float y0 = 4;
		float y1 = 10 + e;
		float xo = right ? xa : xb; // outer side
		float xi = right ? xb : xa; // inner side
		// so points away from the body: negative x for the right arm, positive for the left.
		float so = right ? -1 : 1;

		var out = new Vector3f(so, 0, 0);
		var in = new Vector3f(-so, 0, 0);
		var front = new Vector3f(0, 0, -1);
		var back = new Vector3f(0, 0, 1);
		float W = 32;
		float H = 16;

		// Sides of the glove box.
		quad(pose, vc, light, overlay, v(xo, y0, zf), v(xi, y0, zf), v(xi, y1, zf), v(xo, y1, zf), 0, 0, 4, 6, W, H, front);
		quad(pose, vc, light, overlay, v(xo, y0, zb), v(xo, y0, zf), v(xo, y1, zf), v(xo, y1, zb), 4, 0, 8, 6, W, H, out);
		quad(pose, vc, light, overlay, v(xi, y0, zb), v(xo, y0, zb), v(xo, y1, zb), v(xi, y1, zb), 8, 0, 12, 6, W, H, back);
		quad(pose, vc, light, overlay, v(xi, y0, zf), v(xi, y0, zb), v(xi, y1, zb), v(xi, y1, zf), 12, 0, 16, 6, W, H, in);
		// Hand end
		quad(pose, vc, light, overlay, v(xo, y1, zf), v(xi, y1, zf), v(xi, y1, zb), v(xo, y1, zb), 16, 0, 20, 4, W, H, new Vector3f(0, 1, 0));

		// Thumb: a small box standing out of the outer side.
		float px = xo + so * 0.45F;
		float py0 = 4.7F;
		float py1 = 7.5F;
		float pz0 = -1.3F;
		float pz1 = 1.3F;
		// The thumb stands 0.45 beyond the outer face, so the wide right glove has px = -3.9. It
		// has no face toward the glove.
		quad(pose, vc, light, overlay, v(px, py0, pz1), v(px, py0, pz0), v(px, py1, pz0), v(px, py1, pz1), 20, 0, 23, 3, W, H, out);
		quad(pose, vc, light, overlay, v(xo, py0, pz1), v(xo, py0, pz0), v(px, py0, pz0), v(px, py0, pz1), 23, 0, 24, 1, W, H, new Vector3f(0, -1, 0));
		quad(pose, vc, light, overlay, v(xo, py1, pz0), v(xo, py1, pz1), v(px, py1, pz1), v(px, py1, pz0), 23, 2, 24, 3, W, H, new Vector3f(0, 1, 0));
		quad(pose, vc, light, overlay, v(xo, py0, pz0), v(px, py0, pz0), v(px, py1, pz0), v(xo, py1, pz0), 23, 0, 24, 3, W, H, front);
		quad(pose, vc, light, overlay, v(px, py0, pz1), v(xo, py0, pz1), v(xo, py1, pz1), v(px, py1, pz1), 23, 0, 24, 3, W, H, back);

		// Stud on the outer side, below the thumb.
		float hx = xo + so * 0.30F;
		float hy0 = 8;
		float hy1 = 10;
		float hz0 = -1.4F;
		float hz1 = 1.4F;
		// The stud stands 0.30 out, and only its outer and lower faces are drawn.
		quad(pose, vc, light, overlay, v(hx, hy0, hz1), v(hx, hy0, hz0), v(hx, hy1, hz0), v(hx, hy1, hz1), 24, 0, 28, 3, W, H, out);
		quad(pose, vc, light, overlay, v(xo, hy0, hz1), v(xo, hy0, hz0), v(hx, hy0, hz0), v(hx, hy0, hz1), 28, 0, 29, 1, W, H, new Vector3f(0, -1, 0));
	}

	// ---- belt ----
	// A band around the body from y 9.2 to 13.6, flaring slightly toward its lower edge, with a rim
	// closing its upper edge. Every face carries its own outward normal.
	private static void belt(PoseStack.Pose pose, VertexConsumer vc, int light, float e) {
		int ov = OverlayTexture.NO_OVERLAY;
		float W = 64;
		float H = 8;

		// The band's half-extents grow with e, against the 8x4 body box. With 0.62 they are x 4.62
		// and z ±2.62; with 1.08 they are 5.08 and ±3.08.
		float x = 4 + e;
		float zf = -2 - e;
		float zb = 2 + e;
		float y0 = 9.2F;
		float y1 = 13.6F;
		// Flare of the lower edge.
		float tf = 0.35F;
		// Front
		quad(pose, vc, light, ov, v(x, y0, zf), v(-x, y0, zf), v(-x - tf, y1, zf - tf), v(x + tf, y1, zf - tf), 0, 0, 10, 6, W, H, new Vector3f(0, 0, -1));

		// At the lower edge the sides move out by tf in x and the front moves tf forward. The back
		// stays at zb.
		quad(pose, vc, light, ov, v(-x, y0, zf), v(-x, y0, zb), v(-x - tf, y1, zb), v(-x - tf, y1, zf - tf), 10, 0, 15, 6, W, H, new Vector3f(-1, 0, 0));
		quad(pose, vc, light, ov, v(x, y0, zf), v(x, y0, zb), v(x + tf, y1, zb), v(x + tf, y1, zf - tf), 10, 0, 15, 6, W, H, new Vector3f(1, 0, 0));
		// Back
		quad(pose, vc, light, ov, v(-x, y0, zb), v(x, y0, zb), v(x + tf, y1, zb), v(-x - tf, y1, zb), 16, 0, 26, 6, W, H, new Vector3f(0, 0, 1));

		// Upper rim, from just outside the body to the band, one quad per side.
		var down = new Vector3f(0, -1, 0);
		// The rim's inner edge at x ±4.25, z ±2.25 lies 0.25 outside the body box. Its outer edge
		// is the band top, so the rim widens as e grows.
		float s = 4.25F;
		quad(pose, vc, light, ov, v(s, y0, -2.25F), v(-s, y0, -2.25F), v(-x, y0, zf), v(x, y0, zf), 26, 0, 36, 1, W, H, down); // front
		quad(pose, vc, light, ov, v(-s, y0, 2.25F), v(s, y0, 2.25F), v(x, y0, zb), v(-x, y0, zb), 26, 0, 36, 1, W, H, down); // back
		quad(pose, vc, light, ov, v(-s, y0, -2.25F), v(-s, y0, 2.25F), v(-x, y0, zb), v(-x, y0, zf), 26, 0, 36, 1, W, H, down);
		quad(pose, vc, light, ov, v(s, y0, 2.25F), v(s, y0, -2.25F), v(x, y0, zf), v(x, y0, zb), 26, 0, 36, 1, W, H, down);
	}

	/**
	 * True if the stack is a non-empty item that isn't one of the heliosera, redolant, solarion or
	 * boltbinder suit items.
	 */
	public static boolean isArmor(ItemStack s) {
		// An empty stack never counts as armor.
		return !s.isEmpty() && !(s.getItem() instanceof HelioseraSuitItem)
				&& !(s.getItem() instanceof RedolantSuitItem)
				&& !(s.getItem() instanceof SolarionSuitItem)
				&& !(s.getItem() instanceof BoltbinderSuitItem);
	}

	/** Whether the player wears the heliosera suit chest piece. */
	public static boolean wearsSuitChest(Player p) {
		return p.getItemBySlot(EquipmentSlot.CHEST).is(HelioseraGear.SUIT_CHEST.get());
	}

	/** Draws the suit arm and the glove over an already rendered arm. */
	public static void drawArmOverlay(PoseStack ps, MultiBufferSource buffers, int light, int overlay,
			AbstractClientPlayer p, ModelPart arm, boolean left) {
		// In first person the suit arm copies the pose of the given arm. The glove is drawn
		// without the lower-arm transform used in render.
		if (wearsSuitChest(p)) {
			boolean sl = slim(p);
			ModelPart part = left ? suit(sl).leftArm : suit(sl).rightArm;
			part.copyFrom(arm);
			part.render(ps, buffers.getBuffer(RenderType.entityCutoutNoCull(sl ? SUIT_SLIM : SUIT_WIDE)), light, overlay);
		}
		if (!wearsGloves(p)) {
			return;
		}
		ps.pushPose();
		arm.translateAndRotate(ps);
		// glove takes a right-arm flag, hence !left.
		glove(ps.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(GLOVES)), light, overlay, !left, slim(p));
		ps.popPose();
	}

	// ---- first-person arms (RenderArmEvent) ----
	// Render layers are not drawn for the first-person hand, so the vanilla hand is cancelled,
	// rendered again through the player renderer, and the suit arm and glove are drawn on top via
	// drawArmOverlay. inArm keeps the re-render from handling its own event.
	private static boolean inArm;

	/**
	 * LOWEST priority with receiveCanceled makes this run after other handlers, and also when one
	 * of them has already canceled the hand.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onArm(RenderArmEvent e) {
		if (inArm) {
			return;
		}
		AbstractClientPlayer p = e.getPlayer();
		// Players with neither gloves nor suit chest, or whose renderer is not a PlayerRenderer,
		// keep the normal hand.
		if ((!wearsGloves(p) && !wearsSuitChest(p))
				|| !(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer pr)) {
			return;
		}
		boolean right = e.getArm() == HumanoidArm.RIGHT;
		PoseStack ps = e.getPoseStack();
		MultiBufferSource buffers = e.getMultiBufferSource();
		// If the hand was already canceled, it is not re-rendered, but the suit arm and glove are
		// still drawn.
		if (!e.isCanceled()) {
			e.setCanceled(true);
			inArm = true;
			// finally clears inArm even if the hand render throws. Without it, every later arm
			// event would be skipped.
			try {
				if (right) {
					pr.renderRightHand(ps, buffers, e.getPackedLight(), p);
				} else {
					pr.renderLeftHand(ps, buffers, e.getPackedLight(), p);
				}
			} finally {
				inArm = false;
			}
		}
		var m = pr.getModel();
		drawArmOverlay(ps, buffers, e.getPackedLight(), net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
				p, right ? m.rightArm : m.leftArm, !right);
	}

	// ---- quad builder ----
	private static Vector3f v(float x, float y, float z) {
		return new Vector3f(x, y, z);
	}

	private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay,
			Vector3f a, Vector3f b, Vector3f c, Vector3f d,
			float u0, float v0, float u1, float v1, float tw, float th, Vector3f out) {
		// Face normal from the geometry, falling back to {@code out} for degenerate faces and
		// flipped to point the same way as {@code out}.
		var n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
		// The normal comes from the winding of a, b and d. If those points lie on one line
		// (squared length under 1e-8), the given outward normal is used instead. The result is
		// always turned to face the same way as out, so vertex order never flips the lighting.
		if (n.lengthSquared() < 1.0e-8F) {
			n.set(out);
		}
		n.normalize();
		if (n.dot(out) < 0) {
			n.negate();
		}
		// Corners a, b, c, d take UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1), in pixels divided by the
		// texture size. The glove front 0,0..4,6 on a 32x16 texture becomes u 0..0.125, v
		// 0..0.375.
		vertex(pose, vc, light, overlay, a, u0 / tw, v0 / th, n);
		vertex(pose, vc, light, overlay, b, u1 / tw, v0 / th, n);
		vertex(pose, vc, light, overlay, c, u1 / tw, v1 / th, n);
		vertex(pose, vc, light, overlay, d, u0 / tw, v1 / th, n);
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay, Vector3f p, float u, float v, Vector3f n) {
		// Positions are in model pixels, 16 per block. The belt top at 9.2 becomes 0.575.
		vc.addVertex(pose, p.x / 16F, p.y / 16F, p.z / 16F)
				.setColor(0xFFFFFFFF)
				.setUv(u, v)
				.setOverlay(overlay)
				.setLight(light)
				.setNormal(pose, n.x, n.y, n.z);
	}

	// ---- empty armor model ----
	// The suit items return an empty model so vanilla armor rendering draws nothing for them;
	// this layer draws the suit instead.
	private static HumanoidModel<LivingEntity> empty;

	/**
	 * HumanoidModel looks up these seven named parts when built, so all must exist even though
	 * none has cubes. One instance serves all three suit items.
	 */
	private static HumanoidModel<LivingEntity> emptyModel() {
		if (empty == null) {
			var mesh = new MeshDefinition();
			var root = mesh.getRoot();
			for (String n : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
				root.addOrReplaceChild(n, CubeListBuilder.create(), PartPose.ZERO);
			}
			empty = new HumanoidModel<>(LayerDefinition.create(mesh, 64, 64).bakeRoot());
		}
		return empty;
	}

	@SubscribeEvent
	public static void onClientExtensions(RegisterClientExtensionsEvent event) {
		event.registerItem(new IClientItemExtensions() {
			@Override
			public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
				return emptyModel();
			}
		}, HelioseraGear.SUIT_CHEST.get(), HelioseraGear.SUIT_LEGS.get(), HelioseraGear.SUIT_BOOTS.get());
	}

	@SubscribeEvent
	public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
		// Every player skin renderer, wide and slim, gets its own layer instance.
		for (var skin : event.getSkins()) {
			var r = event.getSkin(skin);
			if (r instanceof PlayerRenderer pr) {
				pr.addLayer(new HelioseraGearLayer(pr));
			}
		}
	}
}
