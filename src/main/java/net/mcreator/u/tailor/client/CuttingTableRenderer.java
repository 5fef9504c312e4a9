/*
 * Draws a cutting table's block entity every frame: the loaded pattern scroll, the material spots
 * with ghosts of still-needed items, the output slot, the table's props and toys, and a floating
 * hover label. render pushes a pose, passes the block's facing to FluidDraw.face, and then places
 * most pieces in pixel units (1/16 block) from that pose. The label is drawn after that pose is
 * popped and uses toWorld for its anchor. Animations come from block entity state: craftTicks plus
 * the partial tick for the craft, and the placedAt, outAt and pokedAt game times for settle, pop
 * and toy effects. GhostBuffers wraps a buffer source so items can be drawn see-through.
 */
package net.mcreator.u.tailor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.u.cauldron.FluidDraw;
import net.mcreator.u.tailor.CuttingTableBlock;
import net.mcreator.u.tailor.CuttingTableBlockEntity;
import net.mcreator.u.tailor.PatternScrollItem;
import net.mcreator.u.tailor.SuitPatterns;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CuttingTableRenderer implements BlockEntityRenderer<CuttingTableBlockEntity> {
    /**
     * Height of the table top in pixels; chalk dots sit 0.06 above it so they don't z-fight with
     * the surface.
     */
    private static final float TOP = 16.0F;
    /**
     * Opaque ARGB colour shared by the outline, the rings and the unhighlighted dots.
     */
    private static final int CHALK_COL = 0xFFECE6D6;
    /**
     * Centre of the scroll in table pixels. Gathered materials fly to it and a finished result
     * grows out of it; SZ of 18.5 lies past the main block's 16-pixel edge.
     */
    private static final float SX = 0.0F;
    private static final float SZ = 18.5F;

    /**
     * The context is not used; all state is read from the block entity at draw time.
     */
    public CuttingTableRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public AABB getRenderBoundingBox(CuttingTableBlockEntity be) {
        // Grows the box 2 blocks in x and z and 1 in y, because the output slot at z = 28 pixels
        // and the labels are drawn well outside the main block's cube.
        return new AABB(be.getBlockPos()).inflate(2.0, 1.0, 2.0);
    }

    @Override
    public void render(CuttingTableBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Without a level there is no game time, and without FACING the getValue call below would
        // throw, so nothing is drawn.
        if (be.getLevel() == null || !be.getBlockState().hasProperty(CuttingTableBlock.FACING))
            return;
        long now = be.getLevel().getGameTime();
        pose.pushPose();
        // The facing transform stays on the stack until the matching popPose near the end of
        // render.
        FluidDraw.face(pose, be.getBlockState().getValue(CuttingTableBlock.FACING));
        ItemRenderer ir = Minecraft.getInstance().getItemRenderer();
        // t is the craft time in ticks plus the partial tick, so animations move smoothly between
        // ticks; it is 0 when idle.
        boolean crafting = be.craftTicks > 0;
        float t = crafting ? be.craftTicks + partial : 0;
        // True when the local player has this table's menu open. It turns on the outline and hover
        // highlights and suppresses the floating label.
        boolean mine = TableView.viewing(be.getBlockPos());

        if (!be.scroll.isEmpty() && be.scroll.getItem() instanceof PatternScrollItem it) {
            // The loaded pattern scroll lies unrolled in the middle of the table.
            float age = be.placedAt == Long.MIN_VALUE ? 99.0F : now - be.placedAt + partial;
            pose.pushPose();
            // Pixels to blocks; y = 1.0 is the table top.
            pose.translate(SX / 16.0F, 1.0F, SZ / 16.0F);
            pose.mulPose(Axis.YP.rotationDegrees(180.0F));
            float k = 1.6F;
            // Only the footprint is enlarged 1.6 times; the height is unchanged.
            pose.scale(k, 1.0F, k);
            ScrollArt.world(pose, buffers, light, ScrollArt.ease(age / 8.0F), PatternScrollItem.piece(be.scroll),
                PatternScrollItem.progress(be.scroll), it.category);
            pose.popPose();
        } else if (mine) {
            // Bare table while its menu is open: a dotted chalk outline where the scroll goes.
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(ScrollArt.WHITE));
            // A 16 by 10 pixel rectangle around the scroll centre. With a 0.8 step each long edge
            // gets about 20 dots and each short edge about 13.
            float hw = 8.0F, hd = 5.0F;
            for (float x = -hw; x < hw; x += 0.8F) {
                dot(vc, pose, SX + x, SZ - hd, 0.12F, CHALK_COL, light);
                dot(vc, pose, SX + x, SZ + hd, 0.12F, CHALK_COL, light);
            }
            for (float z = -hd; z < hd; z += 0.8F) {
                dot(vc, pose, SX - hw, SZ + z, 0.12F, CHALK_COL, light);
                dot(vc, pose, SX + hw, SZ + z, 0.12F, CHALK_COL, light);
            }
        }
        // Material spots: loaded stacks lie flat on their spot, empty spots show a ghost
        // of the needed item. Hidden while a finished output waits to be taken.
        List<SuitPatterns.Need> needs = (be.output.isEmpty() || crafting) ? be.needs() : List.of();
        // At most three spots are drawn; spot(i, n) gives each one's pixel x and z for a table
        // with n needs.
        for(int i = 0; i < needs.size() && i < 3; i++) {
            net.minecraft.world.item.ItemStack m = be.mats[i];
            float[] spot = CuttingTableBlockEntity.spot(i, needs.size());
            float x = spot[0], z = spot[1];
            float sc = 1.0F, yb = 0.0F;
            // Ring around the spot, highlighted when hovered in the menu.
            if (!crafting)
                ring(buffers, pose, x, z, 2.6F, mine && TableView.hoverSpot() == i ? 0xFFFFF6D8 : CHALK_COL, light);
            // Gather flight: lerp(pos, centre) + parabolic lift + shrink.
            if (crafting) {
                // Each spot starts 4 ticks after the previous one.
                float s = Mth.clamp((t - i * 4) / 22.0F, 0.0F, 1.0F);
                if (s >= 1.0F) continue; // already arrived at the centre
                float e = s * s * (3 - 2 * s); // smoothstep
                x = Mth.lerp(e, x, SX);
                z = Mth.lerp(e, z, SZ);
                // The arc peaks 3 pixels high at e = 0.5, and the item shrinks to 0.15 of its size
                // on arrival.
                yb = Mth.sin(e * 3.1415927F) * 3.0F;
                sc = 1.0F - e * 0.85F;
            }
            // An empty spot gets a ghost at 32% alpha only while idle, so it doesn't linger during
            // a craft.
            if (m.isEmpty()) {
                if (!crafting)
                    flatItem(ir, pose, new GhostBuffers(buffers, 0.32F), light,
                        new ItemStack(needs.get(i).item()), x, 16.2F, z, 0.27F, 0F);
            } else {
                // up to three loose layers, offset and rotated per layer and slot
                int layers = Math.min(3, 1 + (m.getCount() - 1) / 2);
                // Each layer shifts 0.35 px in x, 0.25 px up and −0.3 px in z, and turns 12° more,
                // while each slot adds 33° so spots don't look identical.
                for(int k = 0;k < layers;k++)
                    flatItem(ir, pose, buffers, light, m,
                        x + k * 0.35F, 16.3F + k * 0.25F + yb, z - k * 0.3F, 0.27F * sc, 12F * k + i * 33F);
            }
        }
        // TailorAnim draws the craft itself, driven by the same t.
        if (crafting)
            TailorAnim.draw(be, pose, buffers, light, t, ir);
        // Output slot at the near end of the table.
        net.minecraft.world.item.ItemStack o = be.output;
        // The output slot rests at (0, 28) pixels; fx and fz start at this target and are lerped
        // toward it below.
        float osc = 1.0F, fx = 0.0F, fz = 28.0F, lift = 0.0F;
        // Near the end of the craft the result grows out of the centre and slides to the output slot.
        float appear = crafting ? Mth.clamp((t - 195.0F) / 15.0F, 0.0F, 1.0F) : 0.0F;
        // Only while no real output exists yet, so a preview stack is built from the piece: a
        // pattern scroll in mode 1, else the piece's result item.
        if (o.isEmpty() && crafting && appear > 0.0F && be.piece() != null) {
            SuitPatterns.Piece p = be.piece();
            o = be.mode == 1 ? PatternScrollItem.make(p, true) : new ItemStack(p.result());
            float e = appear * appear * (3 - 2 * appear);
            // Slides from the scroll centre to the output slot on a smoothstep, rising up to 5
            // pixels midway and growing from 0.4 to full size.
            fx = Mth.lerp(e, SX, fx);
            fz = Mth.lerp(e, SZ, fz);
            lift = Mth.sin(e * 3.1415927F) * 5.0F;
            osc = 0.4F + 0.6F * e;
        } else if (!o.isEmpty()) {
            // Pop 1.0→1.15→1.0 on arrival.
            float age = be.outAt == Long.MIN_VALUE ? 99.0F : now - be.outAt + partial;
            // A half-sine over the first 6 ticks; at age 3 the scale is 1 + 0.15 × sin(π/2) =
            // 1.15, and from age 6 on it is 1.
            osc = age < 6 ? 1 + 0.15F * Mth.sin(age / 6 * 3.1415927F) : 1;
        }
        if (!o.isEmpty()) {
            // The highlight ring shows only when the player hovers the output in this table's own
            // menu.
            if (!crafting && mine && TableView.hoverOut())
                ring(buffers, pose, 0.0F, 28.0F, 4.2F, 0xFFFFF6D8, light);
            flatItem(ir, pose, buffers, light, o, fx, 16.6F + lift, fz, 0.42F * osc, 180F);
        } else if (!crafting && be.piece() != null) {
            // Translucent ghost of what the loaded pattern will make.
            SuitPatterns.Piece p = be.piece();
            // Same stack choice as the craft preview, so the ghost matches what will appear.
            net.minecraft.world.item.ItemStack ghost = be.mode == 1 ? PatternScrollItem.make(p, true) : new ItemStack(p.result());
            boolean ready = be.ready();
            // The ring is bright when ready or hovered, else chalk.
            ring(buffers, pose, 0.0F, 28.0F, 4.2F, ready || (mine && TableView.hoverOut()) ? 0xFFFFF6D8 : CHALK_COL, light);
            // Once ready, the ghost pulses instead of sitting still.
            float pulse = ready ? 0.10F * Mth.sin((now + partial) * 0.15F) : 0.0F;
            flatItem(ir, pose, new GhostBuffers(buffers, ready ? 0.55F + pulse : 0.3F), light, ghost,
                0F, 16.3F, 28.0F, 0.42F, 180F);
        }
        // In a mode 0 craft, from tick 75 up to 120, the resting scissors aren't drawn.
        decos(be, pose, buffers, ir, light, now, partial, crafting && be.mode == 0 && t >= 75 && t < 120);
        dressing(be, pose, buffers, light);
        // Popped before the label so holo starts from the block-origin pose, not the
        // facing-rotated one; it places its own anchor through toWorld.
        pose.popPose();
        // The label is skipped while this table's menu is open.
        if (!mine)
            holo(be, pose, buffers, partial);

    }

    /// Floating label over the part of the table the crosshair points at: the output,
    /// a material spot (have / need) or the loaded scroll.
    private void holo(CuttingTableBlockEntity be, PoseStack pose, MultiBufferSource buffers, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // No label during a craft or when the crosshair isn't on a block.
        if (be.craftTicks > 0 || mc.level == null || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK)
            return;
        BlockState hs = mc.level.getBlockState(hit.getBlockPos());
        // The hit block must be a cutting table whose mainPos is this entity's position. Aiming at
        // another block of the same table still counts, but other tables never get this table's
        // label.
        if (!(hs.getBlock() instanceof CuttingTableBlock) || !CuttingTableBlock.mainPos(hs, hit.getBlockPos()).equals(be.getBlockPos()))
            return;
        // The hit point in table pixel coordinates, the same space as the spot, scroll and output
        // positions.
        float[] l = be.toLocal(hit.getLocation().x, hit.getLocation().z);
        List<Component> lines = new ArrayList<>();
        float ax, az;
        // The output area is tested first, with a radius of 5 around (0, 28). It applies when
        // there is an output or a pattern to preview.
        if (CuttingTableBlockEntity.near(l, 0, 28.0F, 5) && (!be.output.isEmpty() || be.piece() != null)) {
            if (!be.output.isEmpty()) {
                lines.add(be.output.getHoverName().copy().withStyle(ChatFormatting.GOLD));
                lines.add(Component.translatable("gui.u_.cutting_table.take_hint").withStyle(ChatFormatting.GRAY));
            } else {
                SuitPatterns.Piece p = be.piece();
                // In mode 1 the title reads as a copy of the result; otherwise it is the result's
                // own name.
                lines.add((be.mode == 1 ? Component.translatable("gui.u_.cutting_table.copy_of", p.result().getDescription()) : p.result().getDescription().copy()).withStyle(ChatFormatting.YELLOW));
                lines.add(be.ready() ? Component.translatable("gui.u_.cutting_table.start_hint").withStyle(ChatFormatting.GREEN) : Component.translatable("gui.u_.cutting_table.need_mats").withStyle(ChatFormatting.GRAY));
            }
            ax = (SX);
            az = 28.0F;
        } else {
            List<SuitPatterns.Need> needs = be.needs();
            // Spots answer only while no output waits, matching the drawing above; −1 means no
            // spot.
            int sp = be.output.isEmpty() ? CuttingTableBlockEntity.spotAt(l, needs.size()) : -1;
            // The range check keeps sp valid for both needs and mats.
            if (sp >= 0 && sp < needs.size()) {
                SuitPatterns.Need n = needs.get(sp);
                int have = be.mats[sp].getCount();
                // item name in aqua, count green once enough is loaded
                lines.add(new ItemStack(n.item()).getHoverName().copy().withStyle(ChatFormatting.AQUA));
                // e.g. "5 / 8" in white, turning green once the count meets the need.
                lines.add(Component.literal(have + " / " + n.count()).withStyle(have >= n.count() ? ChatFormatting.GREEN : ChatFormatting.WHITE));
                ax = (CuttingTableBlockEntity.spot(sp, needs.size())[0]);
                az = (CuttingTableBlockEntity.spot(sp, needs.size())[1]);
            } else if (!be.scroll.isEmpty() && be.piece() != null)
                if (Math.abs((l)[0] - (SX)) < 9 && Math.abs((l)[1] - (SZ)) < 6) {  // the scroll's footprint, not the centre
                    lines.add(be.piece().result().getDescription().copy().withStyle(ChatFormatting.GOLD));
                    // The scroll's remaining uses are passed together with 3 as the second
                    // argument.
                    lines.add(Component.translatable("item.u_.pattern_scroll.uses", PatternScrollItem.uses(be.scroll), 3).withStyle(ChatFormatting.GRAY));
                    ax = (SX);
                    az = (SZ);
                } else
                    return;
            else
                return;
        }
        // The label floats above its anchor and bobs slightly.
        Vec3 w = be.toWorld(ax, 25.0F, az).subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
        // The bob is ±0.015 blocks, using game time so it keeps moving even when the label
        // changes.
        float bob = Mth.sin((mc.level.getGameTime() + partial) * 0.08F) * 0.015F;
        // Billboarded text facing the camera.
        Font f = mc.font;
        pose.pushPose();
        pose.translate(w.x, w.y + bob, w.z);
        // The camera's rotation turns the text to face the viewer.
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative y flips the font's downward-growing y axis; 0.011 keeps a 10-unit line
        // about 0.11 blocks tall.
        pose.scale(0.011F, -0.011F, 0.011F);
        // Centres the block of lines vertically at 10 units per line; two lines start at y = −10.
        float y = -lines.size() * 10.0F / 2;
        for(Component c : lines) {
            // Centres each line on the anchor.
            float x = -f.width(c) / 2.0F;
            // first pass: text with its dark background
            f.drawInBatch(c, x, y, 0xFFFFFF, false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0x5510283A, LightTexture.FULL_BRIGHT);
            // second pass: the text again, polygon-offset so it stays in front of the background
            f.drawInBatch(c, x, y, 0xFFE6F8FF, false, pose.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
            y += 10.0F;
        }
        pose.popPose();
    }

    private static final net.minecraft.resources.ResourceLocation NOTE_TEX = ScrollArt.tex("textures/gui/tailor/note.png");
    private static final net.minecraft.resources.ResourceLocation CLOTH_TEX = ScrollArt.tex("textures/gui/tailor/cloth.png");
    /**
     * Each row holds a scrap's pixel x, z, yaw in degrees, width and depth, in slot order.
     */
    private static final float[][] SCRAPS = {{12.6F, 17.8F, 18F, 2.8F, 2.0F}, {13.2F, 22.2F, -14F, 2.4F, 1.8F}, {11.9F, 25.6F, 35F, 2.0F, 1.5F}, {-12.8F, 21.8F, 8F, 2.4F, 1.8F}};

    /**
     * Draws the table's fixed props. The note and glasses are placed straight in block units, for
     * example z = 1.6625 blocks, which is 26.6 pixels; the cloth scraps are placed in pixels.
     */
    private static void dressing(CuttingTableBlockEntity be, PoseStack pose, MultiBufferSource buffers, int light) {
        // The note — a card lying slightly crooked on the cloth.
        pose.pushPose();
        pose.translate(-0.625F, 1.0F, 1.6625F);
        pose.mulPose(Axis.YP.rotationDegrees(8F));
        VertexConsumer nv = buffers.getBuffer(RenderType.entityCutoutNoCull(NOTE_TEX));
        ScrollArt.flat(nv, pose.last(), 2.0F, 1.5F, -2.0F, -1.5F, 0.03F, 0.0F, 0.0F, 1, 0.75F, -1, light);
        pose.popPose();
        // Reading glasses: two framed lenses, a bridge and a small book beside them.
        pose.pushPose();
        pose.translate(-0.65F, 1.0F, 1.65625F);
        pose.mulPose(Axis.YP.rotationDegrees(-18F));
        VertexConsumer gv = buffers.getBuffer(RenderType.entityCutoutNoCull(ScrollArt.WHITE));
        int frame = 0xFF2A1C12, glass = 0xFFC9DCE2;
        // s = −1 and 1 give the left and right lens at x = ±0.85.
        for(int s = -1;s <= 1;s += 2) {
            float cx = s * 0.85F, r = 0.62F, w = 0.12F, y0 = 0.06F, y1 = 0.20F;
            // The glass is inset by the frame width w so the four bars below surround it.
            ScrollArt.flat(gv, pose.last(), cx - r + w, -r + w, cx + r - w, r - w, 0.08F, 0.0F, 0.0F, 1, 1, glass, light); // glass inside the frame
            // These four boxes are the front, back, left and right bars of one frame.
            ScrollArt.box(gv, pose.last(), cx - r, y0, -r, cx + r, y1, -r + w, frame, light);
            ScrollArt.box(gv, pose.last(), cx - r, y0, r - w, cx + r, y1, r, frame, light);
            ScrollArt.box(gv, pose.last(), cx - r, y0, -r, cx - r + w, y1, r, frame, light);
            ScrollArt.box(gv, pose.last(), cx + r - w, y0, -r, cx + r, y1, r, frame, light);
            // temple arm
            ScrollArt.box(gv, pose.last(), cx - r * s * 0.05F - 0.06F, y1, -r + 0.05F, cx + 0.06F, y1 + 0.08F, -r + 0.13F, frame, light);
        }
        ScrollArt.box(gv, pose.last(), -0.25F, 0.12F, -0.36F, 0.25F, 0.20F, -0.24F, frame, light); // bridge
        ScrollArt.flat(gv, pose.last(), +0.95F, -0.35F, +1.15F, -0.15F, 0.09F, 0.0F, 0.0F, 1, 1, 0xFFF4FAFC, light); // the book
        pose.popPose();
        // Loose cloth scraps in the dye colours recorded on the table, each angled by slot.
        VertexConsumer cv = buffers.getBuffer(RenderType.entityCutoutNoCull(CLOTH_TEX));
        // The loop is bounded by both arrays; a negative id marks an empty scrap slot.
        for(int i = 0;i < SCRAPS.length && i < be.scraps.length;i++) {
            int id = be.scraps[i];
            if (id < 0) continue;
            // Keeps only the dye's RGB and forces full alpha, since & binds tighter than |.
            int col = 0xFF000000 | net.minecraft.world.item.DyeColor.byId(id).getTextureDiffuseColor() & 0xFFFFFF;
            float[] s = SCRAPS[i];
            pose.pushPose();
            pose.translate(s[0] / 16.0F, 1.0F, s[1] / 16.0F);
            pose.mulPose(Axis.YP.rotationDegrees(s[2]));
            // Each scrap sits 0.004 higher than the previous one so overlapping scraps don't
            // z-fight.
            float hw = s[3] / 2, hd = s[4] / 2, y = 0.035F + i * 0.004F;
            // base panel, a slightly darker rotated panel on top, and a dark fold strip
            ScrollArt.flat(cv, pose.last(), -hw, -hd, hw, hd, y, 0.0F, 0.0F, s[3] / 8, s[4] / 8, col, light);
            // The upper panel turns a further 27° on top of the scrap's own yaw.
            pose.mulPose(Axis.YP.rotationDegrees(27F));
            ScrollArt.flat(cv, pose.last(), -hw * 0.7F, -hd * 0.55F, hw * 0.95F, hd * 0.9F, y + 0.002F, 0.30F, 0.20F, 0.3F + s[3] / 9, 0.2F + s[4] / 9, shadeCol(col, 0.93F), light);
            ScrollArt.flat(cv, pose.last(), -hw * 0.7F, hd * 0.9F - 0.14F, hw * 0.95F, hd * 0.9F, y + 0.004F, 0.0F, 0.0F, 0.20F, 0.05F, shadeCol(col, 0.72F), light); // darkest: fold shadow at the edge
            pose.popPose();
        }
    }

    /**
     * Scales R, G and B by f and keeps alpha. For example, 0xFF808080 at 0.72 gives round(128 ×
     * 0.72) = 92, which is 0xFF5C5C5C.
     */
    private static int shadeCol(int argb, float f) {
        int r = Math.round((argb >> 16 & 255) * f), g = Math.round((argb >> 8 & 255) * f), b = Math.round((argb & 255) * f);
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    // ── table toys — each one animates when the block entity pokes it.
    private static final net.minecraft.resources.ResourceLocation DECO_TEX = ScrollArt.tex("textures/block/cutting_table_deco.png");
    /**
     * The length of every toy's poke animation, in ticks.
     */
    private static final int POKE_T = 20;

    /** Linear progress since poke i, 0..1 (1 = resting). */
    private static float poke(CuttingTableBlockEntity be, int i, long now, float partial) {
        long at = be.pokedAt[i];
        // Long.MIN_VALUE means never poked, so the toy rests. A poke 10 ticks ago with partial 0
        // gives 10/20 = 0.5.
        if (at == Long.MIN_VALUE) return 1;
        return Mth.clamp((now - at + partial) / POKE_T, 0, 1);
    }

    private static void decos(CuttingTableBlockEntity be, PoseStack pose, MultiBufferSource buffers, ItemRenderer ir, int light, long now, float partial, boolean scissorsBusy) {
        // DECOS holds each toy's pixel x and z in the order 0 to 3, as used below.
        final float[][] d = CuttingTableBlockEntity.DECOS;
        float p = poke(be, 0, now, partial);
        // 1 while animating and 0 at rest, so both the spin and the tongue vanish once p reaches
        // 1.
        float active = p < 1.0F ? 1.0F : 0.0F;
        // First toy: spins once when poked, with a tongue sticking out.
        pose.pushPose();
        pose.translate(d[0][0] / 16.0F, 1.0F, d[0][1] / 16.0F);
        pose.mulPose(Axis.YP.rotationDegrees(active * 360.0F * smooth(p)));
        texBox(buffers, pose, -1.5F, 0, -1.5F, 1.5F, 1.5F, 1.5F, 0, 0, 0.5F, 0.5F, 0, 0.375F, 0.5F, 0.5F, light);
        pose.popPose();
        // The tongue's length in pixels peaks at 8 when p = 0.5.
        float tongue = active * 8.0F * Mth.sin(p * 3.1415927F);
        VertexConsumer wv = buffers.getBuffer(RenderType.entityCutoutNoCull(ScrollArt.WHITE));
        // Skips nearly zero-length tongues at the start and end of the poke.
        if (tongue > 0.05F) {
            float rise = tongue * 0.18F;
            ScrollArt.box(wv, pose.last(), d[0][0] - 1.5F - tongue, 16.05F + rise, d[0][1] - 0.4F, d[0][0] - 1.4F, 16.20F + rise, d[0][1] + 0.4F, 0xFFDCBB3C, light);
            // dark marks along the tongue
            for(float x = d[0][0] - 1.5F - tongue + 0.4F;x < d[0][0] - 1.6F;x += 0.8F)
                ScrollArt.box(wv, pose.last(), x, 16.2f + rise, d[0][1] - 0.4f, x + 0.12F, 16.22f + rise, d[0][1], 0xFF3A2A12, light);
        }
        // Spool — squash-and-stretch when poked, pins splaying.
        p = poke(be, 1, now, partial);
        // Three half-waves that die out with 1 − p; at p = 1/6 the squash is sin(π/2) × 5/6 × 0.35
        // ≈ 0.29.
        float squash = p < 1.0F ? Mth.sin(p * 3.1415927F * 3) * (1.0F - p) * 0.35F : 0.0F;
        pose.pushPose();
        pose.translate(d[1][0] / 16.0F, 1.0F, d[1][1] / 16.0F);
        // Width and depth grow by 0.4 of the squash while height shrinks by the full amount.
        pose.scale(1.0F + squash * 0.4F, 1.0F - squash, 1.0F + squash * 0.4F);
        texBox(buffers, pose, -1.5F, 0, -1.5F, 1.5F, 2, 1.5F, 0.5F, 0, 1, 0.5F, 0.5F, 0.25F, 1, 0.5f, light);
        // Fetched again because texBox requested the deco texture's buffer in between.
        wv = buffers.getBuffer(RenderType.entityCutoutNoCull(ScrollArt.WHITE));
        // three pins tilting outward on the squash, alternating direction
        float[][] pins = {{-0.5F, -0.6F}, {0.6F, 0.4F}, {0.2F, -0.9F}};
        for(int k = 0;k < pins.length;k++) {
            pose.pushPose();
            // 0.125 blocks is 2 pixels, the spool's top height, so the pins stand on it inside the
            // squashed pose.
            pose.translate(pins[k][0] / 16.0F, 0.125F, pins[k][1] / 16.0F);
            // Even pins tilt one way and odd pins the other, up to 60° times the squash.
            pose.mulPose(Axis.ZP.rotationDegrees(squash * 60F * (k % 2 == 0 ? 1 : -1)));
            ScrollArt.box(wv, pose.last(), -0.12F, 0, -0.12F, 0.12F, 0.8f, 0.12F, 0xFFD8DAE0, light);
            // pin head
            ScrollArt.box(wv, pose.last(), -0.22F, 0.8f, -0.22F, 0.22F, 1.1F, 0.22F, k == 1 ? 0xFF3C6CC8 : 0xFFE8E0C8, light);
            pose.popPose();
        }
        pose.popPose();
        // Third toy — tossed up when poked, turning and flipping before it lands.
        p = poke(be, 2, now, partial);
        // The toss peaks 2.2 pixels up at p = 0.5.
        float h = p < 1 ? 2.2F * Mth.sin(p * 3.1415927F) : 0.0F;
        pose.pushPose();
        pose.translate(d[2][0] / 16.0F, (16.0F + h) / 16.0F, d[2][1] / 16.0F);
        float spin = p < 1 ? 360.0F * smooth(p) : 0.0F;
        // A half turn about Y and a full flip about X, both eased, return the toy to its resting
        // orientation when p reaches 1.
        pose.mulPose(Axis.YP.rotationDegrees(p < 1 ? 180.0F * smooth(p) : 0F));
        pose.mulPose(Axis.XP.rotationDegrees(spin));
        texBox(buffers, pose, -1.0F, 0, -0.5F, 1.0F, 0.6f, 0.5F, 0, 0.5f, 0.5f, 0.625F, 0.0F, 0.625F, 0.5f, 0.75f, light);
        pose.popPose();
        // Scissors — hidden while the craft animation is cutting; otherwise a hop and snip when poked.
        if(!scissorsBusy) {
            p = poke(be, 3, now, partial);
            // Four half-waves of the blade angle that die out, up to ±22° around the base yaw of
            // 100°.
            float snip = p < 1.0F ? Mth.sin(p * 3.1415927F * 4.0F) * (1.0F - p) * 22.0F : 0.0F;
            float hop = p < 1.0F ? 1.2F * Mth.sin(p * 3.1415927F) : 0.0F;
            flatItem(ir, pose, buffers, light, new ItemStack(net.minecraft.world.item.Items.SHEARS), d[3][0], 16.25F + hop, d[3][1], 0.300f, 100.0f + snip);
        }
    }

    /**
     * Smoothstep from 0 to 1: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        return x * x * (3 - 2 * x);
    }

    /** Textured box in pixel coords (y grows up from the surface): top face plus four sides, no bottom. */
    private static void texBox(MultiBufferSource buffers, PoseStack pose, float x0, float y0, float z0, float x1, float y1, float z1, float tu0, float tv0, float tu1, float tv1, float su0, float sv0, float su1, float sv1, int light) {
        // Arguments are in pixels and are scaled to blocks below; the top face samples the tu/tv
        // rectangle and every side samples su/sv.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(DECO_TEX));
        var p = pose.last();
        float s = 1 / 16.0F;
        x0 *= s;
        y0 *= s;
        z0 *= s;
        x1 *= s;
        y1 *= s;
        z1 *= s;
        // fake shading: full-bright top, darker sides
        int top = 0xFFFFFFFF, side = 0xFFCCCCCC, end = 0xFFB4B4B4;
        ScrollArt.vert(vc, p, x0, y1, z0, tu0, tv0, top, light, 0, 1, 0);
        ScrollArt.vert(vc, p, x0, y1, z1, tu0, tv1, top, light, 0, 1, 0);
        ScrollArt.vert(vc, p, x1, y1, z1, tu1, tv1, top, light, 0, 1, 0);
        ScrollArt.vert(vc, p, x1, y1, z0, tu1, tv0, top, light, 0, 1, 0);
        // Each row is a side's start x and z, end x and z, and outward normal x and z.
        float[][] faces = {{x0, z0, x1, z0, 0, -1}, {x1, z1, x0, z1, 0, 1}, {x0, z1, x0, z0, -1, 0}, {x1, z0, x1, z1, 1, 0}};
        for(float[] f : faces) {
            // faces along z take SIDE, faces along x take END
            int c = f[5] != 0 ? side : end;
            // Each side goes top-start, top-end, bottom-end, bottom-start, so the top edge of the
            // side UVs meets the top face.
            ScrollArt.vert(vc, p, f[0], y1, f[1], su0, sv0, c, light, f[4], 0, f[5]);
            ScrollArt.vert(vc, p, f[2], y1, f[3], su1, sv0, c, light, f[4], 0, f[5]);
            ScrollArt.vert(vc, p, f[2], y0, f[3], su1, sv1, c, light, f[4], 0, f[5]);
            ScrollArt.vert(vc, p, f[0], y0, f[1], su0, sv1, c, light, f[4], 0, f[5]);
        }
    }

    // ── chalk dots and dotted rings on the table top

    private static void dot(VertexConsumer vc, PoseStack pose, float x, float z, float r, int col, int light) {
        // A square of half-size r lifted 0.06 above the top, drawn with a flat colour over the
        // full 0–1 UV range.
        ScrollArt.flat(vc, pose.last(), x - r, z - r, x + r, z + r, TOP + 0.06F, 0, 0, 1, 1, col, light);
    }

    private static void ring(MultiBufferSource buffers, PoseStack pose, float cx, float cz, float r, int col, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(ScrollArt.WHITE));
        // Only even steps are drawn, so 14 dots sit evenly around the circle; at r = 2.6 they are
        // about 1.17 pixels apart.
        int n = 28;
        for(int i = 0;i < n;i += 2) {
            float a = (float) i / n * 6.2831855F;
            dot(vc, pose, cx + Mth.cos(a) * r, cz + Mth.sin(a) * r, 0.14F, col, light);
        }
    }

    /** Renders an item lying flat on the table at pixel coords (x, y, z), turned by yaw. */
    static void flatItem(ItemRenderer ir, PoseStack pose, MultiBufferSource buffers, int light, net.minecraft.world.item.ItemStack s, float x, float y, float z, float scale, float yaw) {
        pose.pushPose();
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Turning the item 90° about X lays it face-up after the yaw is applied.
        pose.mulPose(Axis.XP.rotationDegrees(90F)); // lay flat on the table
        pose.scale(scale, scale, scale);
        // The FIXED display context with no overlay and a seed of 0.
        ir.renderStatic(s, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, pose, buffers, Minecraft.getInstance().level, 0);
        pose.popPose();
    }

    /** Redirects every render type to the translucent item sheet and scales vertex alpha. */
    final static class GhostBuffers implements net.minecraft.client.renderer.MultiBufferSource {
        private final net.minecraft.client.renderer.MultiBufferSource base;
        private final float alpha;

        GhostBuffers(net.minecraft.client.renderer.MultiBufferSource base, float alpha) {
            this.base = base;
            this.alpha = alpha;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer getBuffer(net.minecraft.client.renderer.RenderType type) {
            // The requested type is ignored; every call writes to the translucent item sheet so
            // the scaled alpha is blended.
            var vc = base.getBuffer(net.minecraft.client.renderer.Sheets.translucentItemSheet());
            return new com.mojang.blaze3d.vertex.VertexConsumer() {
                public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
                    vc.addVertex(x, y, z);
                    return this;
                }

                public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
                    vc.setColor(r, g, b, Math.round(a * alpha));
                    return this;
                }

                public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
                    vc.setUv(u, v);
                    return this;
                }

                public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
                    vc.setUv1(u, v);
                    return this;
                }

                public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
                    vc.setUv2(u, v);
                    return this;
                }

                public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
                    vc.setNormal(x, y, z);
                    return this;
                }
            };
        }
    }
}
