package net.mcreator.u.redolant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.u.redolant.RedolantGear;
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
 * The cape's mantle: a static sheet over the upper body and a shoulder panel with a small charm on
 * each arm, built as quads around the posed body and arm parts and darkened as the cape gets wet.
 */
final class RedolantMantle {
    private RedolantMantle() { }

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/redolant/cape_mantle.png");

    // Inflation off the limb faces; larger when a chest piece other than the suit is worn.
    private static final float E_SUIT = 0.62f;
    private static final float BODY_E_SUIT = 0.58f;
    private static final float E_ARMOR = 1.08f;
    private static final float BODY_E_ARMOR = 1.05f;
    /**
     * These are shared mutable state. render() sets both before body() and arm() read them, so
     * those must not be called without it.
     */
    private static float E = E_SUIT;
    private static float BODY_E = BODY_E_SUIT;

    private static final float TEX = 32f;

    static void render(PlayerModel<AbstractClientPlayer> model, PoseStack poseStack, MultiBufferSource buffers,
                       int light, AbstractClientPlayer player, float wetness) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // Wetness 0 gives full brightness, 255. Wetness 1 gives 255 * 0.55, which truncates to
        // 140.
        int c = (int) (255f * (1f - 0.45f * wetness));
        // Opaque grey in ARGB, with the same value on all three colour channels.
        int color = 0xFF000000 | (c << 16) | (c << 8) | c;
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Counts as armor only when the chest slot is filled with something other than the suit
        // chest. An empty slot keeps the tighter suit inflation.
        boolean armor = !chest.isEmpty()
            && !chest.is(RedolantGear.SUIT_CHEST.get());
        E = armor ? E_ARMOR : E_SUIT;
        BODY_E = armor ? BODY_E_ARMOR : BODY_E_SUIT;

        // Each part's pose is pushed and popped so that one part's transform does not carry into
        // the next.
        poseStack.pushPose();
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

    private static void body(PoseStack.Pose pose, VertexConsumer vc, int light, int color) {
        // Back sheet across the top of the torso
        float z = 2f + BODY_E, top = -BODY_E;
        // Units are model pixels. The sheet sits at z = 2 + 0.58 = 2.58, just behind the torso's
        // back face at z = 2.
        quad(pose, vc, light, color, v(4.4f, top, z), v(-4.4f, top, z), v(-4.4f, 1.8f, z), v(4.4f, 1.8f, z),
            0f, 6f, 10f, 8f, false);
        // Front flaps on either side of the chest
        float zf = -2f - BODY_E;
        for (int s = -1; s <= 1; s += 2) {
            // Each flap spans from |x| = 2.7 to the torso edge (4) plus the inflation. The loop
            // runs s = -1 then s = 1.
            float xa = s * 2.7f, xb = s * (4f + BODY_E);
            quad(pose, vc, light, color, v(xa, top, zf), v(xb, top, zf), v(xb, 1.1f, zf), v(xa, 0.9f, zf),
                10f, 6f, 12f, 8f, false);
        }
    }

    private static void arm(PoseStack.Pose pose, VertexConsumer vc, int light, int color, boolean right, boolean slim) {
        // Arm box bounds in the arm's own space. The right arm is -3..1 (slim -2..1), and the left
        // arm is -1..3 (slim -1..2).
        float x0 = right ? (slim ? -2f : -3f) : -1f, x1 = right ? 1f : (slim ? 2f : 3f);
        // xOut is the face away from the body and xIn the face toward it. Both are pushed out by
        // E.
        float xOut = right ? x0 - E : x1 + E, xIn = right ? x1 + E : x0 - E;
        float yT = -2f - E, zf = -2f - E, zb = 2f + E;
        // Top plate over the shoulder
        quad(pose, vc, light, color, v(xOut, yT, zf), v(xIn, yT, zf), v(xIn, yT, zb), v(xOut, yT, zb),
            0f, 8f, 5f, 13f, false);
        // Outer drop, longer at the back than at the front
        quadV(pose, vc, light, color, v(xOut, yT, zf), v(xOut, yT, zb), v(xOut, yT + 3.6f, zb), v(xOut, yT + 2.0f, zf),
            0f, 5f, 8f - 2.0f, 8f - 3.6f, 8f, 8f);
        // Back drop, longer on the inner side
        float lo = 3.6f, li = 4.2f;
        // Each v is 8 minus the drop length, so every drop ends at v = 8 and shorter edges sample
        // less of the texture.
        quadV(pose, vc, light, color, v(xOut, yT, zb), v(xIn, yT, zb), v(xIn, yT + 4.2f, zb), v(xOut, yT + 3.6f, zb),
            5f, 10f, 8f - lo, 8f - li, 8f, 8f);
        // Front and inner edges
        float lfr = 1.8f;
        quad(pose, vc, light, color, v(xIn, yT, zf), v(xOut, yT, zf), v(xOut, yT + 1.8f, zf), v(xIn, yT + 1.8f, zf),
            10f, 8f - lfr, 15f, 8f, false);
        float lin = 1.4f;
        quad(pose, vc, light, color, v(xIn, yT, zb), v(xIn, yT, zf), v(xIn, yT + 1.4f, zf), v(xIn, yT + 1.4f, zb),
            10f, 8f - lin, 15f, 8f, false);

        // Charm: a small box on the front, shifted from the panel centre toward the inner side
        float cx = 0.5f * (xOut + xIn) + 0.3f * (xIn - 0.5f * (xOut + xIn));
        float dh = 1.5f;
        // The charm is 3 wide and 2 tall, and stands 0.35 proud of the front face.
        float tx0 = cx - dh, tx1 = cx + dh, ty0 = yT + 0.7f, ty1 = yT + 2.7f, tz = zf - 0.35f;
        // Mirror the charm on the left arm
        if (!right) { float t = tx0; tx0 = tx1; tx1 = t; }
        // Face, then top, bottom and the two sides
        quad(pose, vc, light, color, v(tx0, ty0, tz), v(tx1, ty0, tz), v(tx1, ty1, tz), v(tx0, ty1, tz),
            16f, 0f, 19f, 2f, false);
        quad(pose, vc, light, color, v(tx0, ty0, zf), v(tx1, ty0, zf), v(tx1, ty0, tz), v(tx0, ty0, tz),
            16f, 3f, 19f, 4f, false);
        quad(pose, vc, light, color, v(tx0, ty1, tz), v(tx1, ty1, tz), v(tx1, ty1, zf), v(tx0, ty1, zf),
            16f, 3f, 19f, 4f, false);
        quad(pose, vc, light, color, v(tx0, ty0, zf), v(tx0, ty0, tz), v(tx0, ty1, tz), v(tx0, ty1, zf),
            16f, 3f, 17f, 4f, false);
        quad(pose, vc, light, color, v(tx1, ty0, tz), v(tx1, ty0, zf), v(tx1, ty1, zf), v(tx1, ty1, tz),
            16f, 3f, 17f, 4f, false);
    }

    private static Vector3f v(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    /** (u0,v0) -> a, (u1,v0) -> b, (u1,v1) -> c, (u0,v1) -> d; swap v for mirrored faces. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
                             Vector3f a, Vector3f b, Vector3f c, Vector3f d, float u0, float v0, float u1, float v1, boolean flipV) {
        if (flipV) {
            float t = v0; v0 = v1; v1 = t;
        }
        // a and b share v0, while c and d share v1.
        quadV(pose, vc, light, color, a, b, c, d, u0, u1, v0, v0, v1, v1);
    }

    /** Per-corner v, for the tapered shoulder drops. */
    private static void quadV(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
                              Vector3f a, Vector3f b, Vector3f c, Vector3f d, float u0, float u1, float va, float vb, float vcc, float vd) {
        // The normal is taken from (b - a) × (d - a), so corner order sets which way the quad
        // faces for lighting.
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
        // A zero-area quad has no usable normal, so it gets a fixed one. This also keeps
        // normalize() from dividing by zero.
        if (n.lengthSquared() < 1e-8f) n.set(0f, -1f, 0f); // degenerate quad
        n.normalize();
        vertex(pose, vc, light, color, a, u0, va, n);
        vertex(pose, vc, light, color, b, u1, vb, n);
        vertex(pose, vc, light, color, c, u1, vcc, n);
        vertex(pose, vc, light, color, d, u0, vd, n);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
                               Vector3f p, float u, float v, Vector3f n) {
        // Divides by 16 to turn model pixels into block units, and divides UVs by TEX because the
        // texture is 32 texels across.
        vc.addVertex(pose, p.x / 16f, p.y / 16f, p.z / 16f)
            .setColor(color)
            .setUv(u / TEX, v / TEX)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, n.x, n.y, n.z);
    }
}
