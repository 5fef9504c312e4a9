/*
 * Draws a mannequin as a two-plate slab stand plus a client fake player that wears the entity's
 * suit. renderAll is shared with the item renderer, which passes its own yaw. The stand comes from
 * block sprites. The figure is a per-entity MannequinDummy whose skin, pose, wind, cloth box,
 * rotations, armour and accessory slots are all copied from the entity before it is registered
 * through seen() and passed to the player renderer. A runtime failure in that render sets a static
 * flag that stops figures for every mannequin, while stands keep drawing.
 */
package net.mcreator.u.display.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.mcreator.u.UMod;
import net.mcreator.u.display.DisplayMaterials;
import net.mcreator.u.display.DisplayPoses;
import net.mcreator.u.display.MannequinEntity;
import net.mcreator.u.luminex.armor.LuminexArmor;
import net.mcreator.u.luminex.armor.accessory.AccessoryInventory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

public class MannequinRenderer extends EntityRenderer<MannequinEntity> {
    /**
     * Top of the upper stand plate in pixels; it spans y 1 to 1.6, and 1.6/16 = 0.1 block.
     */
    public static final float PLATE = 1.6f;
    /**
     * Horizontal scale applied to the figure only outside a tank.
     */
    public static final float NARROW = 0.88f;
    /**
     * Static, so one failure turns off the figure for every mannequin.
     */
    private static boolean failed;

    public MannequinRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.45f;
    }

    @Override
    public ResourceLocation getTextureLocation(MannequinEntity e) {
        // The stand's quads use block sprites, so the block atlas is reported.
        return InventoryMenu.BLOCK_ATLAS;
    }

    @Override
    public void render(MannequinEntity e, float yaw, float pt, PoseStack ps,
        MultiBufferSource buf, int light) {
        // The yaw argument is ignored in favour of the body yaw interpolated between the previous
        // and the current tick.
        renderAll(e, Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot), pt, ps, buf, light);
    }

    /** Draws the stand and the dressed dummy at the supplied body yaw: the
     *  entity renderer passes the interpolated body yaw, the item renderer its
     *  own fixed yaw. */
    public static void renderAll(MannequinEntity e, float bodyYaw, float pt, PoseStack ps,
        MultiBufferSource buf, int light) {
        ps.pushPose();
        // Ticks since the wobble began; a negative value or 6 and above means no wobble. At dt=0
        // and pt=0.5, sin(π/6)·4 gives 2°. Wrapping the X tilt between −yaw and +yaw makes it
        // follow the figure's facing.
        long dt = e.level().getGameTime() - e.wobbleStart;
        if (dt >= 0 && dt < 6) {
            // six-tick wobble
            float wob = Mth.sin((dt + pt) / 6f * (float) Math.PI * 2f) * 4f;
            ps.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
            ps.mulPose(Axis.XP.rotationDegrees(wob));
            ps.mulPose(Axis.YP.rotationDegrees(bodyYaw));
        }
        // The inner push keeps the stand's rotation and corner offset away from the figure.
        ps.pushPose();
        if (e.showBody && !e.hideStand) {
            ps.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
            // Moves by half a block so the 16-pixel plate is centred on the entity origin.
            ps.translate(-0.5, 0, -0.5);
            // Two stacked slab plates form the stand base.
            TextureAtlasSprite slab = SpriteDraw.sprite(
                DisplayMaterials.block(e.slab(), "minecraft:oak_slab"));
            VertexConsumer vc = buf.getBuffer(Sheets.cutoutBlockSheet());
            SpriteDraw.box(vc, ps.last(), slab, 0, 0, 0, 16, 1, 16, light, 0xFFFFFF, SpriteDraw.ALL);
            // The upper plate is inset 1.5 px on each side and tinted slightly darker than the
            // base.
            SpriteDraw.box(vc, ps.last(), slab, 1.5f, 1, 1.5f, 14.5f, PLATE, 14.5f,
                light, 0xE8E8E8, SpriteDraw.ALL);
        }
        ps.popPose();

        // The 0.1 block raise puts the feet on top of the plates; the entity's lift is added to
        // it.
        ps.translate(0, (e.hideStand ? 0f : 0.1f) + e.lift, 0);
        DisplayPoses.Pose pose = e.pose;
        // With no pose, w is 0, which skips both the body tilt here and the limb posing in
        // MannequinDummy.applyPose.
        float w = pose == null ? 0 : e.poseWeight * DisplayPoses.fit(pose);
        float yaw = bodyYaw;
        if (pose != null && w > 0) {
            // Pitch and roll pivot 0.9 blocks up, in the facing frame. The pose yaw is added to
            // yaw instead of the stack, so the player renderer receives it as body yaw.
            ps.translate(0, 0.9f, 0);
            ps.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
            ps.mulPose(Axis.XP.rotationDegrees(pose.pitch() * w));
            ps.mulPose(Axis.ZP.rotationDegrees(pose.roll() * w));
            ps.mulPose(Axis.YP.rotationDegrees(bodyYaw));
            ps.translate(0, -0.9f, 0);
            yaw += pose.yaw() * w;
        }
        // Narrowed outside the tank only.
        if (!e.inTank) ps.scale(NARROW, 1f, NARROW);
        // Reuses the entity's dummy, or makes a new one when it is missing or from another level.
        MannequinDummy d = dummy(e);
        if (d != null && !failed) {
            d.skin = e.showBody
                ? MaterialSkins.skin(e.mat())
                : MaterialSkins.blank();
            d.wet = e.showBody ? e.wet : 0;
            d.pose = pose;
            d.poseWeight = w;
            d.jointed = e.jointed;
            d.thick = e.thick();
            // Setting the old position equal to the current one leaves the dummy with no movement
            // between frames.
            d.setPos(e.getX(), e.getY(), e.getZ());
            d.xo = d.getX();
            d.yo = d.getY();
            d.zo = d.getZ();
            // Wind is scaled by the pose weight and pointed along the figure's yaw.
            float fw = e.windFw * (pose == null ? 0 : e.poseWeight);
            float up = e.windUp * (pose == null ? 0 : e.poseWeight);
            float rad = yaw * Mth.DEG_TO_RAD;
            d.windVel.set(-Mth.sin(rad) * fw, up,
                Mth.cos(rad) * fw);
            // Inside a tank, cloth is clamped to the tank's interior box.
            if (e.inTank) {
                // ClothBox.clamp reads these values, and a boxHalf of 0 outside a tank makes it
                // return without clamping.
                d.boxHalf = NullTankRenderer.CLOTH_HALF;
                d.boxBottom = 0.1f;
                d.boxTop = NullTankRenderer.CLOTH_TOP;
            } else d.boxHalf = 0;
            // All yaw fields are equal, so interpolation yields exactly yaw and the head does not
            // turn.
            d.yBodyRotO = yaw;
            d.yBodyRot = yaw;
            d.yHeadRotO = yaw;
            d.yHeadRot = yaw;
            d.setYRot(yaw);
            d.yRotO = yaw;
            d.setXRot(0);
            d.xRotO = 0;
            d.tickCount = 1;
            // Suit slots run in reverse into armour: slot 0 goes to armour index 3, and slot 3 to
            // index 0.
            for (int i = 0; i < 4; i++) d.getInventory().armor.set(3 - i, e.getSuit(i));
            AccessoryInventory acc = d.getData(LuminexArmor.ACCESSORIES);
            // Suit slots 4 to 7 fill accessory slots 0 to 3.
            for (int i = 0; i < 4; i++) acc.set(i, e.getSuit(4 + i));
            // Registers the dummy by id only once every field above has been set.
            d.seen();
            // After the first exception the flag skips this block, so the error is logged once.
            try {
                Minecraft.getInstance().getEntityRenderDispatcher()
                    .getRenderer(d).render(d, yaw, pt, ps, buf, light);
            } catch (RuntimeException ex) {
                failed = true;
                UMod.LOGGER.error("Mannequin render failed, mannequin figures disabled for this session", ex);
            }
        }
        ps.popPose();
    }

    /**
     * After this check, clientDummy is always a MannequinDummy of the current client level, which
     * the cast relies on.
     */
    static MannequinDummy dummy(MannequinEntity e) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        if (!(e.clientDummy instanceof MannequinDummy d) || d.level() != level)
            e.clientDummy = new MannequinDummy(level);
        return (MannequinDummy) e.clientDummy;
    }

}
