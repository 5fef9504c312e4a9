package net.mcreator.u.heliosera.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * The cape's mantle, built as hand-rolled geometry: a yoke on the body and a
 * shoulder pad with a small front plate on each arm, posed with the model's
 * body and arm parts. Coordinates are in model pixels (divided by 16 when
 * emitted); UVs are pixels of the 64x32 mantle texture.
 */
final class HelioseraMantle {
	private HelioseraMantle() {
	}

	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("u_",
			"textures/entity/heliosera/cape_mantle.png");

	/** Outward expansion of the mantle from the skin, in model pixels. */
	private static final float E_SUIT = 0.62F;
	/** The body part sits slightly tighter than the arms. */
	private static final float BODY_E_SUIT = 0.58F;
	/** Larger expansion used over chest armor. */
	private static final float E_ARMOR = 1.08F;
	private static final float BODY_E_ARMOR = 1.05F;
	/** Expansion for the current render, picked in {@link #render}. */
	private static float E = E_SUIT;
	private static float BODY_E = BODY_E_SUIT;

	/** Mantle texture size in pixels. */
	private static final float TEX_W = 64, TEX_H = 32;

	static void render(PlayerModel<AbstractClientPlayer> model, PoseStack poseStack,
			MultiBufferSource buffers, int light, AbstractClientPlayer player, float wetness) {
		VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
		int k = (int) (255F * (1F - 0.45F * wetness)); // darkened while wet
		int color = 0xFF000000 | (k << 16) | (k << 8) | k;
		boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;

		// Sit further out from the skin over chest armor.
		ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
		boolean armor = HelioseraGearLayer.isArmor(chest);
		// Over armor the arms use 1.08 and the body 1.05; otherwise 0.62 and 0.58.
		E = armor ? E_ARMOR : E_SUIT;
		BODY_E = armor ? BODY_E_ARMOR : BODY_E_SUIT;

		poseStack.pushPose();
		// Emitting in the part's own space makes the mantle follow that part's pose.
		model.body.translateAndRotate(poseStack);
		body(poseStack.last(), vc, light, color);
		poseStack.popPose();

		poseStack.pushPose();
		model.rightArm.translateAndRotate(poseStack);
		arm(poseStack.last(), vc, light, color, true, slim);
		poseStack.popPose();

		poseStack.pushPose();
		model.leftArm.translateAndRotate(poseStack);
		arm(poseStack.last(), vc, light, color, false, slim);
		poseStack.popPose();
	}

	/** Outward normals for top, front and back faces (model y points down). */
	private static final Vector3f UP = new Vector3f(0, -1, 0), FRONT = new Vector3f(0, 0, -1),
			BACK = new Vector3f(0, 0, 1);

	/** Yoke on the body: a top and a front face on each side, leaving the
	 *  chest centre open, and a strip across the back. */
	private static void body(PoseStack.Pose pose, VertexConsumer vc, int light, int color) {
		// With the suit value 0.58: top = -0.58, zf = -2.58, zb = 2.58, xo = 4.58. Each bound is
		// pushed 0.58 px outward past the body's 8 x 4 px span.
		float top = -BODY_E, zf = -2F - BODY_E, zb = 2F + BODY_E, xo = 4F + BODY_E;
		// s = -1 then 1 mirrors each face onto the two sides.
		for (int s = -1; s <= 1; s += 2) {
			// The top starts 1.6 px from centre and the front 1.0 px, so a 2 px gap stays open
			// between the two fronts.
			quad(pose, vc, light, color, v(s * 1.6F, top, zf), v(s * xo, top, zf), v(s * xo, top, zb),
					v(s * 1.6F, top, zb), 0, 8, 3, 14, UP); // top, full depth
			quad(pose, vc, light, color, v(s * 1.0F, top, zf), v(s * xo, top, zf),
					v(s * xo, 4.6F, zf), v(s * 1.0F, 4.6F, zf), 8, 8, 13, 14, FRONT); // front
		}
		// back strip
		quad(pose, vc, light, color, v(4.4F, top, zb), v(-4.4F, top, zb), v(-4.4F, 2.2F, zb),
				v(4.4F, 2.2F, zb), 16, 8, 25, 11, BACK);
	}

	private static void arm(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
			boolean right, boolean slim) {
		// Arm bounds in model pixels, for slim or wide arms.
		float x0 = right ? (slim ? -2F : -3F) : -1F;
		float x1 = right ? 1F : (slim ? 2F : 3F);
		float xo = right ? x0 - E : x1 + E;
		float xi = right ? x1 + E : x0 - E;
		// With E = 0.62: yT = -2.62, zf = -2.62, zb = 2.62.
		float yT = -2F - E, zf = -2F - E, zb = 2F + E;
		Vector3f out = new Vector3f(right ? -1F : 1F, 0, 0);
		Vector3f in = new Vector3f(right ? 1F : -1F, 0, 0);

		// Shoulder pad: outer side and back hang lowest, the front less, the
		// inner side least.
		float h = 5.2F;
		quad(pose, vc, light, color, v(xo, yT, zf), v(xi, yT, zf), v(xi, yT, zb), v(xo, yT, zb),
				0, 0, 6, 6, UP); // top
		quad(pose, vc, light, color, v(xo, yT, zf), v(xo, yT, zb), v(xo, yT + h, zb), v(xo, yT + h, zf),
				6, 0, 12, 6, out); // outer side
		quad(pose, vc, light, color, v(xo, yT, zb), v(xi, yT, zb), v(xi, yT + h, zb), v(xo, yT + h, zb),
				12, 0, 18, 6, BACK); // back
		quad(pose, vc, light, color, v(xi, yT, zf), v(xo, yT, zf), v(xo, yT + 3.4F, zf), v(xi, yT + 3.4F, zf),
				18, 0, 24, 4, FRONT); // front
		float hi = 1.4F;
		quad(pose, vc, light, color, v(xi, yT, zb), v(xi, yT, zf), v(xi, yT + hi, zf), v(xi, yT + hi, zb),
				24, 0, 30, 2, in); // inner side

		// Small plate standing off the pad's front, nearer the inner side.
		float mid = (xo + xi) * 0.5F;
		// The plate centre is 30% of the way from mid toward the inner edge. Right wide suit arm:
		// xo = -3.62, xi = 1.62, mid = -1.0, cx ≈ -0.21.
		float cx = mid + (xi - mid) * 0.30F;
		float tx0 = cx - 1.2F, tx1 = cx + 1.2F;
		float ty0 = yT + 0.6F, ty1 = yT + 3F;
		float tz = zf - 0.4F;                 // in front of the pad's front face
		// After the swap, tx0 is the outer edge on both arms, which the outer-side face below
		// relies on.
		if (!right) {
			float t = tx0;
			tx0 = tx1; // mirror for the left arm
			tx1 = t;
		}
		quad(pose, vc, light, color, v(tx0, ty0, tz), v(tx1, ty0, tz), v(tx1, ty1, tz), v(tx0, ty1, tz),
				28, 8, 31, 11, FRONT);
		quad(pose, vc, light, color, v(tx0, ty0, zf), v(tx1, ty0, zf), v(tx1, ty0, tz), v(tx0, ty0, tz),
				28, 8, 31, 9, UP);
		quad(pose, vc, light, color, v(tx0, ty1, tz), v(tx1, ty1, tz), v(tx1, ty1, zf), v(tx0, ty1, zf),
				28, 10, 31, 11, new Vector3f(0, 1, 0)); // bottom
		quad(pose, vc, light, color, v(tx0, ty0, zf), v(tx0, ty0, tz), v(tx0, ty1, tz), v(tx0, ty1, zf),
				28, 8, 29, 11, out); // outer side
		quad(pose, vc, light, color, v(tx1, ty0, tz), v(tx1, ty0, zf), v(tx1, ty1, zf), v(tx1, ty1, tz),
				30, 8, 31, 11, in); // inner side

	}

	private static Vector3f v(float x, float y, float z) {
		return new Vector3f(x, y, z);
	}

	/** Emits one quad over the pixel rectangle (u0,v0)-(u1,v1) of the mantle
	 *  texture. Vertices keep the given order; the normal comes from the
	 *  winding and is flipped to face {@code out}. */
	private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
			Vector3f a, Vector3f b, Vector3f c, Vector3f d, float u0, float v0, float u1, float v1, Vector3f out) {
		// Winding normal from (b - a) x (d - a).
		Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
		if (n.lengthSquared() < 1.0e-8F) n.set(out); // degenerate quad: fall back to out
		n.normalize();
		// The normal always faces out whatever the winding; the render type draws both sides, so
		// winding never hides a face.
		if (n.dot(out) < 0) n.negate();
		// Corners map a to (u0, v0), b to (u1, v0), c to (u1, v1), d to (u0, v1).
		vertex(pose, vc, light, color, a, u0, v0, n);
		vertex(pose, vc, light, color, b, u1, v0, n);
		vertex(pose, vc, light, color, c, u1, v1, n);
		vertex(pose, vc, light, color, d, u0, v1, n);
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
			Vector3f p, float u, float v, Vector3f n) {
		// Model pixels become blocks (divide by 16); UV pixels are divided by 64 and 32.
		vc.addVertex(pose, p.x / 16F, p.y / 16F, p.z / 16F)
				.setColor(color)
				.setUv(u / TEX_W, v / TEX_H)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(pose, n.x, n.y, n.z);
	}
}
