package net.mcreator.u.display.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.u.client.cloth.ClothManager;
import net.mcreator.u.display.DisplayMaterials;
import net.mcreator.u.display.MannequinEntity;
import net.mcreator.u.display.NullTankBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the null tank: a pedestal with a lamp strip, a glass body in a frame on four legs, a lid
 * (with a filling hole when open), the mannequin inside, and the nullwater fill and pour stream.
 */
public class NullTankRenderer implements BlockEntityRenderer<NullTankBlockEntity> {
    /** Geometry in px (y from the block's floor). */
    public static final float FLOOR = 6f, GLASS_TOP = 44f, TOP = 48f, GLASS = 6.6f;
    public static final float CLOTH_HALF = 0.725f, CLOTH_TOP = 2.21875f; // a mannequin inside the tank
    public static final float STREAM_TOP = 44f;

    public NullTankRenderer(BlockEntityRendererProvider.Context c) {}

    private static TextureAtlasSprite sp(CompoundTag mats, String key, String fallback) {
        return SpriteDraw.sprite(DisplayMaterials.block(DisplayMaterials.str(mats, key, fallback), fallback));
    }

    private static final int WHITE = 0xFFFFFF, SHADE = 0xD8D8D8; // multiply: white = uniform lighting, off-white = soft shadow
    private static final int SIDES = SpriteDraw.mask(
            net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH,
            net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST);

    /** A flat slab over the 2×2 footprint inset by {@code lo}, at [y0,y1]. */
    private static void slab(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite s,
                             float lo, float y0, float y1, int light, int rgb, int faces) {
        // The footprint runs from -8 to 24px, two blocks wide around the block centre. With lo=0.5
        // it spans -7.5..23.5.
        SpriteDraw.box(vc, p, s, -8 + lo, y0, -8 + lo, 24 - lo, y1, 24 - lo, light, rgb, faces);
    }

    /** The same slab with a 4px hole at the center (6..10), built from four boxes. */
    private static void slabHole(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite s,
                                 float lo, float y0, float y1, int light, int rgb) {
        float a = -8 + lo, b = 24 - lo;
        // North and south strips span the full width. The two short pieces fill x a..6 and 10..b
        // between z 6 and 10, leaving the 6..10 square open.
        SpriteDraw.box(vc, p, s, a, y0, a, b, y1, 6, light, rgb, 63);
        SpriteDraw.box(vc, p, s, a, y0, 10, b, y1, b, light, rgb, 63);
        SpriteDraw.box(vc, p, s, a, y0, 6, 6, y1, 10, light, rgb, 63);
        SpriteDraw.box(vc, p, s, 10, y0, 6, b, y1, 10, light, rgb, 63);
    }

    @Override
    public void render(NullTankBlockEntity be, float pt, PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        Level level = be.getLevel();
        // Without a level there is no light to sample, so nothing is drawn.
        if (level == null) return;
        BlockPos pos = be.getBlockPos();
        net.minecraft.nbt.CompoundTag m = be.mats;
        TextureAtlasSprite top = sp(m, "top", "minecraft:copper_block");
        TextureAtlasSprite topS = sp(m, "top_stripe", "minecraft:gold_block");
        TextureAtlasSprite bot = sp(m, "bot", "minecraft:copper_block");
        TextureAtlasSprite botS = sp(m, "bot_stripe", "minecraft:gold_block");
        TextureAtlasSprite lamp = sp(m, "light", "minecraft:glowstone");
        TextureAtlasSprite pane = sp(m, "pane", "minecraft:glass_pane");
        // Item view never shows the open lid.
        boolean hole = !be.itemView && be.hole();
        boolean shaders = ClothManager.shadersOn();
        // light inside the glass comes from the block above; without shaders it is brightened as the camera gets near
        float near = be.itemView ? 0f : near(pos);
        // Item view keeps the light handed in. With shaders the block-above light is used
        // unchanged, and only the plain path brightens it.
        int lMid = be.itemView ? light
                : shaders ? net.minecraft.client.renderer.LevelRenderer.getLightColor(level, pos.above())
                : brighten(net.minecraft.client.renderer.LevelRenderer.getLightColor(level, pos.above()), near);
        int lTop = be.itemView ? light : net.minecraft.client.renderer.LevelRenderer.getLightColor(level, pos.above(2));
        VertexConsumer vc = buf.getBuffer(Sheets.cutoutBlockSheet());
        var p = ps.last();
        // pedestal: casing slabs with stripe rings
        slab(vc, p, bot, 0, 0, 1.5f, light, WHITE, 63);
        slab(vc, p, bot, 0.5f, 1.5f, 2.5f, light, SHADE, 63);
        slab(vc, p, botS, 0.9f, 2.5f, 3.4f, light, WHITE, 63);
        slab(vc, p, bot, 0.6f, 3.4f, 5.4f, light, WHITE, 63);
        slab(vc, p, botS, 1f, 5.4f, 6f, light, WHITE, 63);
        // lamp strip around the pedestal, full bright
        {
            float lo = -7.48f, hi = 23.48f;
            // 0xF000F0 is the packed maximum for block and sky light. The strips sit at y 4..4.8,
            // within the 3.4..5.4 casing slab.
            SpriteDraw.box(vc, p, lamp, -2, 4, lo, 18, 4.8f, lo + 0.1f, 0xF000F0, WHITE, 63);     // N
            SpriteDraw.box(vc, p, lamp, -2, 4, hi - 0.1f, 18, 4.8f, hi, 0xF000F0, WHITE, 63);     // S
            SpriteDraw.box(vc, p, lamp, lo, 4, -2, lo + 0.1f, 4.8f, 18, 0xF000F0, WHITE, 63);     // W
            SpriteDraw.box(vc, p, lamp, hi - 0.1f, 4, -2, hi, 4.8f, 18, 0xF000F0, WHITE, 63);     // E
        }
        // corner legs (side faces only) with three stripe bands each
        for (float cx : new float[]{-7, 20.5f}) for (float cz : new float[]{-7, 20.5f}) {
            // Legs get only their side faces; their ends are under the bands and the lid.
            SpriteDraw.box(vc, p, top, cx, FLOOR, cz, cx + 2.5f, GLASS_TOP, cz + 2.5f, lMid, WHITE, SIDES);
            SpriteDraw.box(vc, p, topS, cx - .3f, FLOOR, cz - .3f, cx + 2.8f, FLOOR + 1.2f, cz + 2.8f, light, WHITE, 63);
            // The middle band sits at y 24.4..25.4.
            SpriteDraw.box(vc, p, topS, cx - .3f, GLASS_TOP - 19.6f, cz - .3f, cx + 2.8f, GLASS_TOP - 18.6f, cz + 2.8f, lMid, WHITE, 63);
            SpriteDraw.box(vc, p, topS, cx - .3f, GLASS_TOP - 1.2f, cz - .3f, cx + 2.8f, GLASS_TOP, cz + 2.8f, lTop, WHITE, 63);
        }
        // frame rails at the bottom and top edge of the glass
        SpriteDraw.box(vc, p, top, -4.5f, FLOOR, -7f, 20.5f, FLOOR + 0.7f, -6.3f, light, SHADE, 63);
        SpriteDraw.box(vc, p, top, -4.5f, FLOOR, 22.3f, 20.5f, FLOOR + 0.7f, 23f, light, SHADE, 63);
        SpriteDraw.box(vc, p, top, -7f, FLOOR, -4.5f, -6.3f, FLOOR + 0.7f, 20.5f, light, SHADE, 63);
        SpriteDraw.box(vc, p, top, 22.3f, FLOOR, -4.5f, 23f, FLOOR + 0.7f, 20.5f, light, SHADE, 63);
        SpriteDraw.box(vc, p, top, -4.5f, GLASS_TOP - 0.7f, -7f, 20.5f, GLASS_TOP, -6.3f, lTop, SHADE, 63);
        SpriteDraw.box(vc, p, top, -4.5f, GLASS_TOP - 0.7f, 22.3f, 20.5f, GLASS_TOP, 23f, lTop, SHADE, 63);
        SpriteDraw.box(vc, p, top, -7f, GLASS_TOP - 0.7f, -4.5f, -6.3f, GLASS_TOP, 20.5f, lTop, SHADE, 63);
        SpriteDraw.box(vc, p, top, 22.3f, GLASS_TOP - 0.7f, -4.5f, 23f, GLASS_TOP, 20.5f, lTop, SHADE, 63);
        // lid: stepped slabs, open in the middle with a stripe ring around the hole, or closed with a knob
        if (hole) {
            // The open lid keeps the closed lid's step heights. Its last step rises to TOP, where
            // the closed lid stops at 47.6 and lets the knob reach TOP.
            slabHole(vc, p, top, 0.5f, GLASS_TOP, 45.2f, lTop, WHITE);
            slabHole(vc, p, topS, 1f, 45.2f, 46f, lTop, WHITE);
            slabHole(vc, p, top, 3f, 46f, 47f, lTop, SHADE);
            slabHole(vc, p, top, 7f, 47f, TOP, lTop, WHITE);
            // A 0.6px stripe ring from 5.4 to 10.6 around the 6..10 hole.
            SpriteDraw.box(vc, p, topS, 5.4f, 47.2f, 5.4f, 10.6f, TOP, 6f, lTop, WHITE, 63);
            SpriteDraw.box(vc, p, topS, 5.4f, 47.2f, 10f, 10.6f, TOP, 10.6f, lTop, WHITE, 63);
            SpriteDraw.box(vc, p, topS, 5.4f, 47.2f, 6f, 6f, TOP, 10f, lTop, WHITE, 63);
            SpriteDraw.box(vc, p, topS, 10f, 47.2f, 6f, 10.6f, TOP, 10f, lTop, WHITE, 63);
        } else {
            slab(vc, p, top, 0.5f, GLASS_TOP, 45.2f, lTop, WHITE, 63);
            slab(vc, p, topS, 1f, 45.2f, 46f, lTop, WHITE, 63);
            slab(vc, p, top, 3f, 46f, 47f, lTop, SHADE, 63);
            slab(vc, p, top, 7f, 47f, 47.6f, lTop, WHITE, 63);
            SpriteDraw.box(vc, p, topS, 5f, 47.6f, 5f, 11f, TOP, 11f, lTop, WHITE, 63);
        }

        // the mannequin inside the tank
        MannequinEntity f = fake(be, pt);
        if (f != null) {
            ps.pushPose();
            // 0.375 blocks is FLOOR (6px) / 16, so the mannequin stands on the tank floor.
            ps.translate(0.5, 0.375, 0.5);
            MannequinRenderer.renderAll(f, be.getBlockState().getValue(net.mcreator.u.display.NullTankBlock.FACING).toYRot(), pt, ps, buf, lMid);
            ps.popPose();
        }
        boolean fHole = hole; int fMid = lMid, fTop = lTop;
        if (shaders && !be.itemView && net.mcreator.u.client.cloth.ClothManager.isShadowPass()) {
            // shader shadow pass: no liquid or glass
        } else if (be.itemView) {
            // item view: drawn right away
            drawTranslucent(be, ps.last(), buf, Sheets.translucentCullBlockSheet(), Sheets.translucentCullBlockSheet(), pane, fHole, fMid, fTop, pt, null);
        } else if (shaders) {
            // deferred and sorted by distance from the camera to the tank's center
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // Squared distance to the tank's centre, 1.5 blocks up, the same point near() measures
            // to.
            double dist = cam.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5);
            net.mcreator.u.display.client.TankTranslucents.addShaded(ps, dist, (pose, bs) ->
                    drawTranslucent(be, pose, bs, net.mcreator.u.display.client.DisplayRenderTypes.SORTED, net.mcreator.u.display.client.DisplayRenderTypes.SORTED, pane, fHole, fMid, fTop, pt, null));
        } else if (!ClothManager.isShadowPass()) {
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            double dist = cam.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5);
            // Passing bs as flush ends the liquid batch before the glass is drawn.
            net.mcreator.u.display.client.TankTranslucents.add(ps, dist, (pose, bs) ->
                    drawTranslucent(be, pose, bs, net.mcreator.u.display.client.DisplayRenderTypes.LIQUID, net.mcreator.u.display.client.DisplayRenderTypes.GLASS, pane, fHole, fMid, fTop, pt, bs));
        }
    }

    /** The see-through parts: the nullwater fill and pour stream in {@code liq}, then the glass panes in
     *  {@code glass}; each is flushed right after when {@code flush} is given. */
    static void drawTranslucent(NullTankBlockEntity be, com.mojang.blaze3d.vertex.PoseStack.Pose p,
                                MultiBufferSource buf, net.minecraft.client.renderer.RenderType liq,
                                net.minecraft.client.renderer.RenderType glass, TextureAtlasSprite pane,
                                boolean hole, int lMid, int lTop, float pt, MultiBufferSource.BufferSource flush) {
        var nw = new net.neoforged.neoforge.fluids.FluidStack(net.mcreator.u.nullwater.Nullwater.SOURCE.get(), 1000);
        var ext = net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.of(nw.getFluid());
        java.util.function.Function<ResourceLocation, TextureAtlasSprite> at = net.minecraft.client.Minecraft.getInstance()
                .getTextureAtlas(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS);
        TextureAtlasSprite still = at.apply(ext.getStillTexture(nw)), flow = at.apply(ext.getFlowingTexture(nw));
        // A tint with a zero alpha byte counts as fully opaque. For example, 0x3F76E4 gives alpha
        // 255.
        int tint = ext.getTintColor(), rgb = tint & 0xFFFFFF, al = (tint >>> 24) == 0 ? 255 : (tint >>> 24);
        // At near=1 only 55% is kept: 255 becomes 140.
        if (!be.itemView) al = Math.round(al * (1f - 0.45f * near(be.getBlockPos()))); // fades as the camera gets close
        // Fill 0..1 maps the surface from 6 to 43.6px. Half full gives 24.8.
        float surf = FLOOR + 37.6f * be.fillShown;
        VertexConsumer fv = buf.getBuffer(liq);
        // finer face subdivision for the deferred world pass
        float step = flush == null && !be.itemView ? 2f : 16f;
        // Below 0.5% fill no liquid faces are drawn.
        if (be.fillShown > 0.005f) {
            // The liquid box sits 0.4px inside the panes at -6.6 and 22.6.
            float a = -6.2f, b = 22.2f;
            float[] cam = camPx(be);
            // only faces the camera is outside of; all of them when there is no camera position
            if (cam == null || cam[1] > surf) SpriteDraw.face(fv, p, still, net.minecraft.core.Direction.UP, surf, a, b, a, b, lMid, rgb, al, step);
            if (cam == null || cam[2] < a) SpriteDraw.face(fv, p, still, net.minecraft.core.Direction.NORTH, a, a, b, FLOOR, surf, lMid, rgb, al, step);
            if (cam == null || cam[2] > b) SpriteDraw.face(fv, p, still, net.minecraft.core.Direction.SOUTH, b, a, b, FLOOR, surf, lMid, rgb, al, step);
            if (cam == null || cam[0] < a) SpriteDraw.face(fv, p, still, net.minecraft.core.Direction.WEST, a, a, b, FLOOR, surf, lMid, rgb, al, step);
            if (cam == null || cam[0] > b) SpriteDraw.face(fv, p, still, net.minecraft.core.Direction.EAST, b, a, b, FLOOR, surf, lMid, rgb, al, step);
        }
        // the pour stream: its front and tail, predicted to the partial tick, run down from the glass top
        float ph = be.pourFront + be.pourSpeed * pt;
        float tail = be.pourTail > 0f ? be.pourTail + be.pourTailSpeed * pt : 0f;
        if (hole && ph > 0f) {
            // The stream runs from GLASS_TOP - tail down to GLASS_TOP - ph, clamped at
            // streamFloor. With ph=10 and no tail it spans 44 down to 34.
            float top = GLASS_TOP - tail, bottom = Math.max(be.streamFloor(), GLASS_TOP - ph);
            // Streams shorter than 0.05px are skipped.
            if (top > bottom + 0.05f)
                column(fv, p, flow, 7.1f, 7.1f, 8.9f, 8.9f, bottom, top, lMid, rgb, Math.min(255, al + 30));
            // inflow through the lid hole
            if (be.inflow) column(fv, p, flow, 7.1f, 7.1f, 8.9f, 8.9f, GLASS_TOP, GLASS_TOP + 4f, lTop, rgb, al);
        }
        if (flush != null) flush.endBatch(liq);
        // the glass panes between the legs
        VertexConsumer gl = glass == liq && flush == null ? fv : buf.getBuffer(glass);
        // 6.7 and 43.3 are FLOOR + 0.7 and GLASS_TOP - 0.7, the inner edges of the frame rails.
        // ±4.5/20.5 are the gaps between the legs.
        float g0 = -6.6f, g1 = 22.6f, e0 = -4.5f, e1 = 20.5f, y0 = 6.7f, y1 = 43.3f;
        SpriteDraw.face(gl, p, pane, Direction.NORTH, g0, e0, e1, y0, y1, lMid, WHITE, 255, step);
        SpriteDraw.face(gl, p, pane, Direction.SOUTH, g1, e0, e1, y0, y1, lMid, WHITE, 255, step);
        SpriteDraw.face(gl, p, pane, Direction.WEST, g0, e0, e1, y0, y1, lMid, WHITE, 255, step);
        SpriteDraw.face(gl, p, pane, Direction.EAST, g1, e0, e1, y0, y1, lMid, WHITE, 255, step);
        if (flush != null) flush.endBatch(glass);
    }

    /** The camera position in block px relative to the tank, or null in item view. */
    @SuppressWarnings("deprecation")
    private static float[] camPx(NullTankBlockEntity be) {
        if (be.itemView) return null;
        Vec3 c = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        BlockPos pos = be.getBlockPos();
        // In px from the block's minimum corner, matching the tank geometry coordinates.
        return new float[]{(float) (c.x - pos.getX()) * 16, (float) (c.y - pos.getY()) * 16, (float) (c.z - pos.getZ()) * 16};
    }

    /** A hollow column over [x0,x1]×[z0,z1] × [y0,y1], all four sides. */
    private static void column(VertexConsumer vc, com.mojang.blaze3d.vertex.PoseStack.Pose p,
                               TextureAtlasSprite s, float x0, float z0, float x1, float z1,
                               float y0, float y1, int light, int rgb, int a) {
        SpriteDraw.face(vc, p, s, net.minecraft.core.Direction.NORTH, z0, x0, x1, y0, y1, light, rgb, a);
        SpriteDraw.face(vc, p, s, net.minecraft.core.Direction.SOUTH, z1, x0, x1, y0, y1, light, rgb, a);
        SpriteDraw.face(vc, p, s, net.minecraft.core.Direction.WEST, x0, z0, z1, y0, y1, light, rgb, a);
        SpriteDraw.face(vc, p, s, net.minecraft.core.Direction.EAST, x1, z0, z1, y0, y1, light, rgb, a);
    }

    /** 0..1 as the camera comes within 3.2 to 2 blocks of the tank's center, smoothstepped. */
    static float near(BlockPos pos) {
        Vec3 cam = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double d = Math.sqrt(cam.distanceToSqr(pos.getX() + .5, pos.getY() + 1.5, pos.getZ() + .5));
        // Zero beyond 3.2 blocks and one within 2. For example, d=2.6 gives k=0.5, which
        // smoothsteps to 0.5.
        float k = net.minecraft.util.Mth.clamp((float) (3.2 - d) / 1.2f, 0, 1);
        return k * k * (3 - 2 * k);
    }

    /** Raises block light to at least 6, plus up to 4 more as the camera gets near; sky light is kept. */
    static int brighten(int packed, float near) {
        int block = net.minecraft.client.renderer.LightTexture.block(packed);
        int sky = net.minecraft.client.renderer.LightTexture.sky(packed);
        // For example, block light 2 with near=0.5 gives max(2,6)+2 = 8, never above 15.
        block = Math.min(15, Math.max(block, 6) + Math.round(4f * near));
        return net.minecraft.client.renderer.LightTexture.pack(block, sky);
    }

    public static MannequinEntity fake(NullTankBlockEntity be, float pt) {
        Level level = be.getLevel();
        if (level == null) return null;
        // The fake is rebuilt when none exists or it belongs to another level.
        MannequinEntity f = be.fake instanceof MannequinEntity m && m.level() == level ? m : null;
        if (f == null) {
            f = new MannequinEntity(net.mcreator.u.display.DisplayRegistry.MANNEQUIN.get(), level);
            f.inTank = true;
            be.fake = f;
        }
        net.minecraft.nbt.CompoundTag mq = be.mannequin();
        String mat = net.mcreator.u.display.DisplayMaterials.str(mq, "mat", "minecraft:oak_planks");
        String slab = net.mcreator.u.display.DisplayMaterials.str(mq, "slab", "minecraft:oak_slab");
        if (!mat.equals(f.mat()) || !slab.equals(f.slab())) f.setMaterials(mat, slab);
        // Eight suit slots. The fake gets copies, so the block entity's stacks are not shared.
        for (int i = 0; i < 8; i++) {
            net.minecraft.world.item.ItemStack want = be.getSuit(i);
            if (!net.minecraft.world.item.ItemStack.matches(want, f.getSuit(i))) f.setSuit(i, want.copy());
        }
        BlockPos pos = be.getBlockPos();
        f.setPos(pos.getX() + 0.5, pos.getY() + 0.375f, pos.getZ() + 0.5);
        // pose weight eases in over the last 20% of the fill
        float fl = be.fillShown, w = net.minecraft.util.Mth.clamp((fl - 0.8f) / 0.2f, 0, 1);
        w = w * w * (3 - 2 * w);
        float t = level.getGameTime() + pt;
        f.pose = be.currentPose(); f.poseWeight = w; f.windFw = f.pose.fw(); f.windUp = f.pose.up();
        f.showBody = be.showBody; f.jointed = be.jointed;
        if (f.thick() != be.thick) f.setThick(be.thick);
        // rises with the fill and bobs slowly once nearly full
        f.lift = (fl * 1.5f + w * (0.8f + net.minecraft.util.Mth.sin(t * 0.06f) * 0.6f)) / 16f;
        // Moves 12% of the way toward the target per tick, scaled by the partial tick.
        f.wet = be.wet + (be.wetTarget() - be.wet) * 0.12f * pt;
        return f;
    }

    @Override
    public boolean shouldRenderOffScreen(NullTankBlockEntity be) {
        // The model reaches past its block, so it must draw even when the block itself is
        // off-screen.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }

    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox(NullTankBlockEntity be) {
        // the tank is taller and wider than its block
        return new net.minecraft.world.phys.AABB(be.getBlockPos())
                .expandTowards(0, 2, 0).inflate(0.6, 0.1, 0.6);
    }
}
