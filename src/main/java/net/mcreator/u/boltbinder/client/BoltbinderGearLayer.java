package net.mcreator.u.boltbinder.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.u.boltbinder.BoltbinderGear;
import net.mcreator.u.fx.client.LimbJoints;
import net.mcreator.u.heliosera.client.HelioseraGearLayer;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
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

import org.joml.Vector3f;

/**
 * Renders the Boltbinder gear on players — the suit, the bracers, and the belt.
 *
 * <p>Each piece samples its own texture ({@code boltbinder/suit.png} on the 64×64 skin layout,
 * {@code bracers.png} on a 96×32 atlas, {@code belt.png} on a 64×16 atlas). The suit items swap their
 * vanilla armor model for a hollow one (built once, reused), so this layer draws the art instead.
 * Bracers follow the posed arms, also in first person; the belt rides the body transform.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public class BoltbinderGearLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	private static final ResourceLocation SUIT =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/boltbinder/suit.png");
	private static final ResourceLocation BRACERS =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/boltbinder/bracers.png");
	private static final ResourceLocation BELT =
			ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/boltbinder/belt.png");

	// ── Suit: one piece per box of the standard player skin layout (copyFrom aims these at the freshly
	// posed part, so the pieces animate with the limbs). Inner pieces inflated by 0.3, outer by 0.42.
	private static final float BASE_E = 0.30F, OVER_E = 0.42F;

	// ── Belt: outset from the body box; with chest or leg armor on, the strip widens to clear it.
	private static final float BELT_E = 0.58F, BELT_E_ARMOR = 1.08F;   // fitted band / over armor
	/**
	 * The band sits near the bottom of the 12-tall body box.
	 */
	private static final float BELT_Y0 = 10F, BELT_Y1 = 11.6F;         // 1.6px tall

	// ── Bracers: cuff 4.0→8.3 with three raised rings, glove band 8.3→10.3, two plates on the outer side.
	private static final float CUFF_Y0 = 4F, CUFF_Y1 = 8.3F, CUFF_E = 0.40F, RING_E = 0.62F;
	/**
	 * Every ring is 0.8 tall and lies inside the cuff span 4..8.3.
	 */
	private static final float[][] RINGS = {{4.30F, 5.10F}, {5.75F, 6.55F}, {7.30F, 8.10F}};
	private static final float GLOVE_E = 0.30F;

	// Bracer atlas size: bands at u0, rings and plates at u40/u48, rims at u80; rows 16+ hold the left arm.
	private static final float BW = 96, BH = 32;

	/** Suit shells on the player skin layout, built once. {@link ModelPart#copyFrom} aims each at
	 *  the currently-posed part before drawing. */
	private static final class Suit {
		final ModelPart body, vest, rightLeg, leftLeg, rightBoot, leftBoot;
		Suit() {
			MeshDefinition mesh = new MeshDefinition();
			PartDefinition root = mesh.getRoot();
			CubeDeformation inner = new CubeDeformation(BASE_E);
			CubeDeformation outer = new CubeDeformation(OVER_E);
			// The texture offsets follow the player skin layout: body, jacket, right leg, left
			// leg, then the right and left pants layers.
			root.addOrReplaceChild("body", CubeListBuilder.create()
					.texOffs(16, 16).addBox(-4F, 0F, -2F, 8F, 12F, 4F, inner), PartPose.ZERO);
			root.addOrReplaceChild("vest", CubeListBuilder.create()
					.texOffs(16, 32).addBox(-4F, 0F, -2F, 8F, 12F, 4F, outer), PartPose.ZERO);
			root.addOrReplaceChild("right_leg", CubeListBuilder.create()
					.texOffs(0, 16).addBox(-2F, 0F, -2F, 4F, 12F, 4F, inner), PartPose.ZERO);
			root.addOrReplaceChild("left_leg", CubeListBuilder.create()
					.texOffs(16, 48).addBox(-2F, 0F, -2F, 4F, 12F, 4F, inner), PartPose.ZERO);
			root.addOrReplaceChild("right_boot", CubeListBuilder.create()
					.texOffs(0, 32).addBox(-2F, 0F, -2F, 4F, 12F, 4F, outer), PartPose.ZERO);
			root.addOrReplaceChild("left_boot", CubeListBuilder.create()
					.texOffs(0, 48).addBox(-2F, 0F, -2F, 4F, 12F, 4F, outer), PartPose.ZERO);
			ModelPart baked = LayerDefinition.create(mesh, 64, 64).bakeRoot();
			body = baked.getChild("body");
			vest = baked.getChild("vest");
			rightLeg = baked.getChild("right_leg");
			leftLeg = baked.getChild("left_leg");
			rightBoot = baked.getChild("right_boot");
			leftBoot = baked.getChild("left_boot");
		}
	}

	private static Suit suit;
	/**
	 * One shared set of shells serves every player, so each draw must copyFrom the live part first
	 * or it inherits the last player's pose.
	 */
	private static Suit suit() { return suit != null ? suit : (suit = new Suit()); }

	// Guards against re-entering onArm from the hand render it triggers itself.
	private static boolean inArm;

	public BoltbinderGearLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	// ── worn-set queries ────────────────────────────────────────────────────────────────────────────────

	public static boolean wearsBracers(Player p) {
		// Only the WRIST slot is checked; bracers held elsewhere are not drawn.
		return p.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WRIST).is(BoltbinderGear.BRACERS.get());
	}

	public static boolean wearsBelt(Player p) {
		return p.getData(LuminexArmor.ACCESSORIES).get(AccessorySlotType.WAIST).is(BoltbinderGear.BELT.get());
	}

	private static boolean slim(AbstractClientPlayer p) {
		return p.getSkin().model() == PlayerSkin.Model.SLIM;
	}

	// ── body pass ───────────────────────────────────────────────────────────────────────────────────────

	@Override
	public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer p,
	                   float limbSwing, float limbSwingAmount, float pt, float age, float netHeadYaw, float headPitch) {
		// Invisible players and spectators show none of the gear.
		if (p.isInvisible() || p.isSpectator()) return;
		PlayerModel<AbstractClientPlayer> m = getParentModel();

		// Gear shows only while the matching item stands in the slot.
		boolean suitChest = p.getItemBySlot(EquipmentSlot.CHEST).is(BoltbinderGear.SUIT_CHEST.get());
		boolean suitLegs = p.getItemBySlot(EquipmentSlot.LEGS).is(BoltbinderGear.SUIT_LEGS.get());
		boolean suitBoots = p.getItemBySlot(EquipmentSlot.FEET).is(BoltbinderGear.SUIT_BOOTS.get());

		// Suit: drawn without culling, with the entity's own hurt overlay.
		if (suitChest || suitLegs || suitBoots) {
			Suit s = suit();
			// The second argument of 0 means no white flash, so the suit shows only the hurt tint;
			// bracers and belt use NO_OVERLAY and never tint.
			int overlay = LivingEntityRenderer.getOverlayCoords(p, 0.0F);
			VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(SUIT));
			if (suitChest && m.body.visible) {
				// The vest is posed again from the same body part, so the 0.30 and 0.42 shells
				// move together.
				s.body.copyFrom(m.body);
				s.body.render(ps, vc, light, overlay);
				s.vest.copyFrom(m.body);
				s.vest.render(ps, vc, light, overlay);
			}
			if (suitLegs) {
				LimbJoints.renderLimbPart(m, 2, s.rightLeg, m.rightLeg, ps, vc, light, overlay);
				LimbJoints.renderLimbPart(m, 3, s.leftLeg, m.leftLeg, ps, vc, light, overlay);
			}
			if (suitBoots) {
				// The player model has no boot part, so the boot shells are posed from the leg
				// parts, right then left.
				LimbJoints.renderLimbPart(m, 2, s.rightBoot, m.rightLeg, ps, vc, light, overlay);
				LimbJoints.renderLimbPart(m, 3, s.leftBoot, m.leftLeg, ps, vc, light, overlay);
			}
		}

		// Bracers: per-arm wrap — exact arm transforms, plus the lower-arm bend.
		if (wearsBracers(p)) {
			VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(BRACERS));
			for (int i = 0; i < 2; i++) {
				ModelPart arm = i == 0 ? m.rightArm : m.leftArm;
				ps.pushPose();
				// The arm's own transform must come before the lower-arm transform, which is
				// applied in that arm's space.
				arm.translateAndRotate(ps);
				LimbJoints.lowerTransform(m, arm, ps);
				bracer(ps.last(), vc, light, OverlayTexture.NO_OVERLAY, i == 0, slim(p));
				ps.popPose();
			}
		}

		// Belt: a band around the waist, mounted on THIS model's body transform.
		if (wearsBelt(p)) {
			// If either chest or leg armor counts as armor, the belt widens from 4.58 to 5.08
			// pixels half-width so it clears the armor.
			boolean armor = HelioseraGearLayer.isArmor(p.getItemBySlot(EquipmentSlot.CHEST))
					|| HelioseraGearLayer.isArmor(p.getItemBySlot(EquipmentSlot.LEGS));
			ps.pushPose();
			// The body transform is taken from this renderer's model, so the belt leans with the
			// torso.
			m.body.translateAndRotate(ps);
			belt(ps.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(BELT)), light,
					armor ? BELT_E_ARMOR : BELT_E);
			ps.popPose();
		}
	}

	// ── geometry ────────────────────────────────────────────────────────────────────────────────────────

	/** Four-face vertical band around an arm box spanning x0..x1: front, inner side, back, outer side. */
	private static void band(PoseStack.Pose pose, VertexConsumer vc, int light, int ov, boolean right,
	                         float x0, float x1, float e, float y0, float y1,
	                         float u, float v, float fw, float h) {
		float xa = x0 - e, xb = x1 + e;
		float zf = -2F - e, zb = 2F + e;
		// The right arm's outer side is at -x and the left arm's at +x, so outer and inner swap
		// per arm.
		float xo = right ? xa : xb;
		float xi = right ? xb : xa;
		float so = right ? -1F : 1F; // outward normal x of the side face
		quad(pose, vc, light, ov, vec(xo, y0, zf), vec(xi, y0, zf), vec(xi, y1, zf), vec(xo, y1, zf), u, v, u + fw, v + h, BW, BH, new Vector3f(0, 0, -1));
		quad(pose, vc, light, ov, vec(xi, y0, zf), vec(xi, y0, zb), vec(xi, y1, zb), vec(xi, y1, zf), u + fw, v, u + 2 * fw, v + h, BW, BH, new Vector3f(-so, 0, 0));
		quad(pose, vc, light, ov, vec(xi, y0, zb), vec(xo, y0, zb), vec(xo, y1, zb), vec(xi, y1, zb), u + 2 * fw, v, u + 3 * fw, v + h, BW, BH, new Vector3f(0, 0, 1));
		quad(pose, vc, light, ov, vec(xo, y0, zb), vec(xo, y0, zf), vec(xo, y1, zf), vec(xo, y1, zb), u + 3 * fw, v, u + 4 * fw, v + h, BW, BH, new Vector3f(so, 0, 0));
	}

	/** Horizontal rim between an inner (ei) and outer (eo) outset of the arm box at height y,
	 *  textured from the flat rim strip at (u,v). */
	private static void rim(PoseStack.Pose pose, VertexConsumer vc, int light, int ov,
	                        float x0, float x1, float ei, float eo, float y, float u, float v, boolean up) {
		float ia = x0 - ei, ib = x1 + ei, iz = 2F + ei;
		float oa = x0 - eo, ob = x1 + eo, oz = 2F + eo;
		// Y grows downward along the limb, so a rim facing up gets a -y normal.
		Vector3f n = new Vector3f(0, up ? -1 : 1, 0);
		// All four rim faces reuse the same 10×1 strip.
		quad(pose, vc, light, ov, vec(ia, y, -iz), vec(ib, y, -iz), vec(ob, y, -oz), vec(oa, y, -oz), u, v, u + 10, v + 1, BW, BH, n);   // front
		quad(pose, vc, light, ov, vec(ib, y, iz), vec(ia, y, iz), vec(oa, y, oz), vec(ob, y, oz), u, v, u + 10, v + 1, BW, BH, n);       // back
		quad(pose, vc, light, ov, vec(ia, y, iz), vec(ia, y, -iz), vec(oa, y, -oz), vec(oa, y, oz), u, v, u + 10, v + 1, BW, BH, n);      // x0 side
		quad(pose, vc, light, ov, vec(ib, y, -iz), vec(ib, y, iz), vec(ob, y, oz), vec(ob, y, -oz), u, v, u + 10, v + 1, BW, BH, n);      // x1 side
	}

	/** Axis-aligned plate standing {@code out} past xs along so: outward face at (u,v),
	 *  bottom/top strips and the two edge caps {@code ew} wide beside it. */
	private static void plate(PoseStack.Pose pose, VertexConsumer vc, int light, int ov,
	                          float xs, float so, float out, float y0, float y1, float z0, float z1,
	                          float u, float v, float fw, float fh, float ew) {
		float px = xs + so * out;
		Vector3f o = new Vector3f(so, 0, 0);
		// After the outward face come the bottom and top strips, 1 texel tall, then the front and
		// back caps, all sampled from the ew-wide column beside the face.
		quad(pose, vc, light, ov, vec(px, y0, z1), vec(px, y0, z0), vec(px, y1, z0), vec(px, y1, z1), u, v, u + fw, v + fh, BW, BH, o);
		quad(pose, vc, light, ov, vec(xs, y0, z1), vec(xs, y0, z0), vec(px, y0, z0), vec(px, y0, z1), u + fw, v, u + fw + ew, v + 1, BW, BH, new Vector3f(0, -1, 0));
		quad(pose, vc, light, ov, vec(xs, y1, z0), vec(xs, y1, z1), vec(px, y1, z1), vec(px, y1, z0), u + fw, v, u + fw + ew, v + 1, BW, BH, new Vector3f(0, 1, 0));
		quad(pose, vc, light, ov, vec(xs, y0, z0), vec(px, y0, z0), vec(px, y1, z0), vec(xs, y1, z0), u + fw, v, u + fw + ew, v + fh, BW, BH, new Vector3f(0, 0, -1));
		quad(pose, vc, light, ov, vec(px, y0, z1), vec(xs, y0, z1), vec(xs, y1, z1), vec(px, y1, z1), u + fw, v, u + fw + ew, v + fh, BW, BH, new Vector3f(0, 0, 1));
	}

	private static void bracer(PoseStack.Pose pose, VertexConsumer vc, int light, int ov, boolean right, boolean slim) {
		// These are the player arm boxes: the right arm spans -3..1, or -2..1 when slim; the left
		// spans -1..3, or -1..2 when slim.
		float x0 = right ? (slim ? -2F : -3F) : -1F;   // arm box min x
		float x1 = right ? 1F : (slim ? 2F : 3F);      // arm box max x
		// The left arm reads the same layout shifted down 16 rows.
		float mv = right ? 0 : 16;                      // rows 16..31 hold the left arm's faces
		float so = right ? -1F : 1F;                    // outward normal x of the outer-side plates

		// Each band face is 10 texels wide, so a band takes u0..40; the glove band sits below the
		// cuff at rows 10..15.
		band(pose, vc, light, ov, right, x0, x1, CUFF_E, CUFF_Y0, CUFF_Y1, 0, mv, 10, 10);
		band(pose, vc, light, ov, right, x0, x1, GLOVE_E, CUFF_Y1, CUFF_Y1 + 2, 0, mv + 10, 10, 6);
		// The cuff's top rim runs from 0.25 to 0.40, slightly inside the glove outset, so it
		// closes the cuff edge against the arm.
		rim(pose, vc, light, ov, x0, x1, GLOVE_E - 0.05F, CUFF_E, CUFF_Y0, 80, mv + 1, true);
		rim(pose, vc, light, ov, x0, x1, GLOVE_E, CUFF_E, CUFF_Y1, 80, mv + 2, false);
		for (int k = 0; k < RINGS.length; k++) {
			float y0 = RINGS[k][0], y1 = RINGS[k][1];
			band(pose, vc, light, ov, right, x0, x1, RING_E, y0, y1, 40, mv + 2 * k, 10, 2);
			// RING_E - 0.22 equals CUFF_E (0.40), so each ring's rims start exactly on the cuff
			// surface and close the 0.22 step.
			rim(pose, vc, light, ov, x0, x1, RING_E - 0.22F, RING_E, y0, 80, mv, true);
			rim(pose, vc, light, ov, x0, x1, RING_E - 0.22F, RING_E, y1, 80, mv, false);
		}
		// Cuff plate on the outer side (u40, 6×7) and a smaller plate on the glove band (u48, 6×3).
		float xo = right ? x0 - CUFF_E : x1 + CUFF_E;
		// The plate's face plus caps take u40..48, and the glove plate takes u48..56 on the same
		// rows. The cuff plate stands 0.90 past the arm, beyond the rings at 0.62.
		plate(pose, vc, light, ov, xo, so, 0.50F, 4.95F, 7.15F, -1.25F, 1.25F, 40, mv + 6, 6, 7, 2);
		float xg = right ? x0 - GLOVE_E : x1 + GLOVE_E;
		plate(pose, vc, light, ov, xg, so, 0.25F, 8.70F, 9.60F, -1.40F, 1.40F, 48, mv + 6, 6, 3, 2);
	}

	/** The belt — a band around the waist with a buckle block, textured from
	 *  {@code boltbinder/belt.png}. Posed under the body transform, so it follows the torso. */
	private static void belt(PoseStack.Pose pose, VertexConsumer vc, int light, float e) {
		final int ov = OverlayTexture.NO_OVERLAY;
		final float W = 64, H = 16;
		// The band wraps the 8×4 body box outset by e; with e 0.58 that gives x ±4.58 and z from
		// -2.58 to 2.58.
		final float x = 4F + e, zf = -2F - e, zb = 2F + e;
		final float y0 = BELT_Y0, y1 = BELT_Y1;

		// Waist band — four-face strip.
		quad(pose, vc, light, ov, vec(-x, y0, zf), vec(x, y0, zf), vec(x, y1, zf), vec(-x, y1, zf), 0, 0, 18, 3, W, H, new Vector3f(0, 0, -1));
		quad(pose, vc, light, ov, vec(x, y0, zf), vec(x, y0, zb), vec(x, y1, zb), vec(x, y1, zf), 18, 0, 28, 3, W, H, new Vector3f(1, 0, 0));
		quad(pose, vc, light, ov, vec(x, y0, zb), vec(-x, y0, zb), vec(-x, y1, zb), vec(x, y1, zb), 28, 0, 46, 3, W, H, new Vector3f(0, 0, 1));
		quad(pose, vc, light, ov, vec(-x, y0, zb), vec(-x, y0, zf), vec(-x, y1, zf), vec(-x, y1, zb), 46, 0, 56, 3, W, H, new Vector3f(-1, 0, 0));
		// Top and bottom rims closing the band against the body.
		float s = 4.3F, sz = 2.3F;
		for (int k = 0; k < 2; k++) {
			float y = k == 0 ? y0 : y1;
			Vector3f n = new Vector3f(0, k == 0 ? -1 : 1, 0);
			quad(pose, vc, light, ov, vec(-s, y, -sz), vec(s, y, -sz), vec(x, y, zf), vec(-x, y, zf), 56, 0, 64, 1, W, H, n); // front
			quad(pose, vc, light, ov, vec(s, y, sz), vec(-s, y, sz), vec(-x, y, zb), vec(x, y, zb), 56, 0, 64, 1, W, H, n);    // back
			quad(pose, vc, light, ov, vec(-s, y, sz), vec(-s, y, -sz), vec(-x, y, zf), vec(-x, y, zb), 56, 0, 64, 1, W, H, n);   // −x side
			quad(pose, vc, light, ov, vec(s, y, -sz), vec(s, y, sz), vec(x, y, zb), vec(x, y, zf), 56, 0, 64, 1, W, H, n);       // +x side
		}
		// Buckle block on the front.
		float bx = 1.15F, by0 = y0 - 0.2F, by1 = y1 + 0.2F, bz = zf - 0.35F;
		quad(pose, vc, light, ov, vec(-bx, by0, bz), vec(bx, by0, bz), vec(bx, by1, bz), vec(-bx, by1, bz), 0, 4, 5, 8, W, H, new Vector3f(0, 0, -1));   // face
		quad(pose, vc, light, ov, vec(-bx, by0, zf), vec(bx, by0, zf), vec(bx, by0, bz), vec(-bx, by0, bz), 5, 4, 6, 5, W, H, new Vector3f(0, -1, 0));   // top/bottom
		quad(pose, vc, light, ov, vec(-bx, by1, bz), vec(bx, by1, bz), vec(bx, by1, zf), vec(-bx, by1, zf), 5, 4, 6, 5, W, H, new Vector3f(0, 1, 0));
		quad(pose, vc, light, ov, vec(-bx, by0, zf), vec(-bx, by0, bz), vec(-bx, by1, bz), vec(-bx, by1, zf), 5, 4, 6, 8, W, H, new Vector3f(-1, 0, 0));  // sides
		quad(pose, vc, light, ov, vec(bx, by0, bz), vec(bx, by0, zf), vec(bx, by1, zf), vec(bx, by1, bz), 5, 4, 6, 8, W, H, new Vector3f(1, 0, 0));
	}

	/** Draws the bracer over one arm in that arm's own space. No-op while no bracers are worn. */
	public static void drawArmOverlay(PoseStack ps, MultiBufferSource buffers, int light, int overlay,
	                                  AbstractClientPlayer p, ModelPart arm, boolean left) {
		if (!wearsBracers(p)) return;
		ps.pushPose();
		arm.translateAndRotate(ps);
		bracer(ps.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(BRACERS)), light, overlay, !left, slim(p));
		ps.popPose();
	}

	/** While the bracers are worn, takes over the first-person hand render (unless already cancelled)
	 *  and draws the bracer over the hand. */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onArm(RenderArmEvent event) {
		// The flag is set only around our own renderRightHand/renderLeftHand call, so anything
		// arriving while it is set draws nothing extra.
		if (inArm) return; // re-entrancy guard: our own hand render must not loop
		AbstractClientPlayer p = event.getPlayer();
		if (!wearsBracers(p)) return;
		if (Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer pr) {
			boolean right = event.getArm() == HumanoidArm.RIGHT;
			var ps = event.getPoseStack();
			var buffers = event.getMultiBufferSource();
			// A handler that already cancelled the hand keeps its result; only the bracer overlay
			// is added on top.
			if (!event.isCanceled()) {
				event.setCanceled(true);
				inArm = true;
				// The finally block clears the flag even if the hand render throws; a stuck flag
				// would make every later call return at the guard.
				try {
					if (right) pr.renderRightHand(ps, buffers, event.getPackedLight(), p);
					else pr.renderLeftHand(ps, buffers, event.getPackedLight(), p);
				} finally {
					inArm = false;
				}
			}
			// First person uses the plain arm transform in drawArmOverlay, without the LimbJoints
			// lower-arm bend the body pass applies.
			var m = pr.getModel();
			BoltbinderGearLayer.drawArmOverlay(ps, buffers, event.getPackedLight(), OverlayTexture.NO_OVERLAY,
					p, right ? m.rightArm : m.leftArm, !right);
		}
	}

	private static Vector3f vec(float x, float y, float z) {
		return new Vector3f(x, y, z);
	}

	private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay,
	                         Vector3f a, Vector3f b, Vector3f c, Vector3f d,
	                         float u0, float v0, float u1, float v1, float tw, float th, Vector3f out) {
		// The face normal comes from the corners' winding, so any vertex order works; it is then
		// flipped toward out. A zero-area quad, such as a plate with out of 0, falls back to out
		// itself.
		Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
		if (n.lengthSquared() < 1.0e-8F) n.set(out);
		n.normalize();
		if (n.dot(out) < 0.0F) n.negate(); // keep the normal on the given outward side
		// UVs are given in atlas pixels and divided by the atlas size here; belt u 18 on a 64-wide
		// atlas becomes 0.28125.
		vertex(pose, vc, light, overlay, a, u0 / tw, v0 / th, n);
		vertex(pose, vc, light, overlay, b, u1 / tw, v0 / th, n);
		vertex(pose, vc, light, overlay, c, u1 / tw, v1 / th, n);
		vertex(pose, vc, light, overlay, d, u0 / tw, v1 / th, n);
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay,
	                           Vector3f p, float u, float v, Vector3f n) {
		// Geometry is in model pixels and the pose works in blocks, so each coordinate is divided
		// by 16; the belt top at y 10 lands at 0.625.
		vc.addVertex(pose, p.x / 16F, p.y / 16F, p.z / 16F)
				.setColor(-1).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, n.x, n.y, n.z);
	}

	// ── all three pieces swap to the same hollow model (built once, reused) ──────────────────────────────

	private static HumanoidModel<LivingEntity> empty;

	private static HumanoidModel<LivingEntity> emptyModel() {
		if (empty == null) {
			MeshDefinition mesh = new MeshDefinition();
			PartDefinition root = mesh.getRoot();
			// HumanoidModel looks up each of these children by name, so none may be dropped. The
			// cube lists are empty, so the armor layer draws nothing for these items.
			for (String part : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
				root.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
			}
			empty = new HumanoidModel<>(LayerDefinition.create(mesh, 64, 64).bakeRoot());
		}
		return empty;
	}

	@SubscribeEvent
	public static void onClientExtensions(RegisterClientExtensionsEvent event) {
		event.registerItem(new IClientItemExtensions() {
			@Override
			public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
			                                              EquipmentSlot slot, HumanoidModel<?> original) {
				// The same hollow model serves every slot and every entity.
				return emptyModel(); // hollow model: this layer draws the piece instead
			}
		}, BoltbinderGear.SUIT_CHEST.get(), BoltbinderGear.SUIT_LEGS.get(), BoltbinderGear.SUIT_BOOTS.get());
	}

	@SubscribeEvent
	public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
		// The layer is added to each skin's renderer, so both wide and slim players get it.
		for (PlayerSkin.Model skin : event.getSkins()) {
			EntityRenderer<? extends Player> renderer = event.getSkin(skin);
			if (renderer instanceof PlayerRenderer playerRenderer) {
				playerRenderer.addLayer(new BoltbinderGearLayer(playerRenderer));
			}
		}
	}
}
