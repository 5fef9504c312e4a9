/*
 * Runs a client-side foliage effect while the tick value e lies between 360 and 840. Tick scans a
 * 30-block disc around the player one x slice at a time and records bush-type plants and exposed
 * leaf blocks as entries. It triggers each entry once SolarFlareClient.frontDist comes within 4 of
 * that entry's distance along the waveSun vector. Triggered plants are set to air in the client
 * level and drawn by render as sheared, glowing models until restore puts the saved state back,
 * while leaves stay in place and are drawn as rocking, jittering, slightly enlarged copies. The
 * entry list, scan origin and local clock are static state shared by tick, render and clear.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Foliage reaction to the flare wave: as the wave front reaches a plant,
 * the plant block is temporarily hidden and redrawn bending and trembling
 * along the flare light direction, with a warm glow that fades out.
 * Exposed leaf blocks briefly shake in place. Occasionally a block
 * particle is blown along the travel direction.
 *
 * <p>Everything is client-only block FX, with no server sync.
 */
@OnlyIn(Dist.CLIENT)
final class FlareFoliage {

    /**
     * Horizontal scan radius: scanSlice keeps columns with dx² + dz² ≤ 900, and DOWN and UP give a
     * 43-block-tall range from origin.y - 16 to origin.y + 26.
     */
    private static final int RADIUS = 30;
    private static final int DOWN = 16;
    private static final int UP = 26;
    /**
     * Caps on recorded plants and leaves; once a cap is reached, scanSlice ignores further blocks
     * of that kind for the rest of the cycle.
     */
    private static final int MAX_PLANTS = 1400;
    private static final int MAX_LEAVES = 1500;
    /**
     * Seconds after its trigger time before a plant is restored or a leaf stops drawing; age is
     * clock ticks divided by 20.
     */
    private static final float PLANT_LIFE = 2.4F;
    private static final float LEAF_LIFE = 2.0F;

    private FlareFoliage() {}

    /**
     * One recorded block with its own random motion; passed stays -1 and model stays null until
     * trigger, and done makes both tick and render skip it.
     */
    private static final class Entry {
        final BlockPos pos;
        final BlockState state;
        final boolean leaf;
        final int rootY;                 // bend anchor (lower half of doubles)
        final float amp, phase, freq;
        float passed = -1F;              // wave pass time (local tick clock)
        boolean hidden;
        boolean done;
        int restoreAt = -1;              // plant hidden: when to put it back
        BakedModel model;

        Entry(BlockPos pos, BlockState state, boolean leaf, int rootY,
              RandomSource r) {
            this.pos = pos;
            this.state = state;
            this.leaf = leaf;
            this.rootY = rootY;
            // amp falls in 0.8–1.2, phase in 0–6.283 and freq in 0.85–1.15, so neighbouring blocks
            // move out of step.
            this.amp = 0.8F + 0.4F * r.nextFloat();
            this.phase = r.nextFloat() * 6.283F;
            this.freq = 0.85F + 0.3F * r.nextFloat();
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();
    /** Plants currently removed from the client world. */
    private static final Set<BlockPos> HIDDEN = new HashSet<>();
    /**
     * Null outside an active cycle; it is set to the player's block position on the first tick
     * inside the window.
     */
    private static BlockPos origin;
    /**
     * Next x offset to scan, running from -30 to 30; MIN_VALUE means no scan has started.
     */
    private static int scanX = Integer.MIN_VALUE;
    private static int plants;
    private static int leaves;
    /**
     * Local tick counter, advanced once per tick call and never reset, so passed and restoreAt
     * stay comparable across cycles.
     */
    private static float clock;

    private static final RandomSource RAND = RandomSource.create();

    /**
     * Returns at once when no cycle was started; otherwise hidden plants are restored before the
     * entries are discarded, since restoring needs each entry's saved state.
     */
    static void clear() {
        if (origin == null && ENTRIES.isEmpty()) return;
        restoreAll();
        ENTRIES.clear();
        origin = null;
        scanX = Integer.MIN_VALUE;
        plants = leaves = 0;
    }

    private static void restoreAll() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        for (Entry en : ENTRIES) {
            // With no level loaded the hidden plants cannot be put back, but the position set is
            // still emptied.
            if (en.hidden && level != null) restore(level, en);
        }
        HIDDEN.clear();
    }

    static void tick(Minecraft mc, float e) {
        ClientLevel level = mc.level;
        clock += 1F;
        // Outside the 360–840 window nothing happens; past 840 the effect is torn down, while
        // below 360 existing state is left as is.
        if (e < 360F || e > 840F) {
            if (e > 840F) clear();
            return;
        }
        if (origin == null) {
            origin = mc.player.blockPosition();
            scanX = -RADIUS;
        }
        if (scanX <= RADIUS) {
            // 61 / 46 is 1 in integer division, so one x slice is scanned per tick and the whole
            // disc takes 61 ticks.
            int perTick = Math.max(1, (RADIUS * 2 + 1) / Math.max(1, 140 - 94));
            for (int n = 0; n < perTick && scanX <= RADIUS; n++, scanX++) {
                scanSlice(level, scanX);
            }
        }

        Vec3 cam = SolarFlareClient.camera().getPosition();
        Vector3f s = SolarFlareClient.waveSun(level, 0);
        float frontDist = SolarFlareClient.frontDist(e);
        // Opposite of the sun vector; only its x and z feed particle velocity.
        Vector3f travel = new Vector3f(s).negate(); // where dust blows

        for (Entry en : ENTRIES) {
            if (en.done) continue;
            if (en.passed < 0F) {
                // Projection of the block centre, relative to the camera, onto the waveSun vector.
                float along = (float) ((en.pos.getX() + 0.5 - cam.x) * s.x
                        + (en.pos.getY() + 0.5 - cam.y) * s.y
                        + (en.pos.getZ() + 0.5 - cam.z) * s.z);
                if (frontDist > along + 4F) continue;
                // The trigger time is pushed forward by half the remaining gap, at most 2 ticks
                // given the check above; e.g. frontDist - along = 3 gives passed = clock + 1.5,
                // and render skips the entry until its age turns positive.
                en.passed = clock + Math.max(0F, (frontDist - along) / 2F);
                trigger(mc, level, en, travel);
            }
            float age = (clock - en.passed) / 20F;
            if (!en.leaf && en.hidden && en.restoreAt < 0 && age > PLANT_LIFE) {
                restore(level, en);
                en.restoreAt = (int) clock + 3;
            }
            if (en.leaf && age > LEAF_LIFE) en.done = true;
            if (!en.leaf && en.restoreAt >= 0 && clock > en.restoreAt) {
                en.done = true;
            }
        }
    }

    /**
     * Accepts bush blocks that are not waterlogged, have no block entity and render as a plain
     * model, so removing one and redrawing its baked model covers the whole block.
     */
    private static boolean plant(BlockState st) {
        Block b = st.getBlock();
        return b instanceof BushBlock
                && st.getFluidState().isEmpty()
                && !st.hasBlockEntity()
                && st.getRenderShape() == RenderShape.MODEL;
    }

    private static void scanSlice(ClientLevel level, int dx) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
            // Skips corners outside the circle, e.g. dx = 25 and dz = 20 give 1025 > 900.
            if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
            int x = origin.getX() + dx, z = origin.getZ() + dz;
            // Columns whose chunk is not loaded on the client are skipped; x >> 4 is the chunk
            // coordinate.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            for (int y = origin.getY() - DOWN; y <= origin.getY() + UP; y++) {
                m.set(x, y, z);
                BlockState st = level.getBlockState(m);
                if (st.isAir()) continue;
                if (plants < MAX_PLANTS && plant(st)
                        && st.getCollisionShape(level, m).isEmpty()) {
                    int root = y;
                    if (st.getBlock() instanceof DoublePlantBlock
                            && st.hasProperty(DoublePlantBlock.HALF)
                            && st.getValue(DoublePlantBlock.HALF)
                            == DoubleBlockHalf.UPPER) {
                        // For the upper half of a double plant the bend anchor is the block below,
                        // so both halves shear about the same ground point.
                        root = y - 1;
                    }
                    ENTRIES.add(new Entry(m.immutable(), st, false, root, RAND));
                    plants++;
                } else if (leaves < MAX_LEAVES
                        && st.getBlock() instanceof LeavesBlock) {
                    // exposed rim only: some face touches a block that is
                    // neither leaves nor a solid render
                    boolean exposed = false;
                    // A single neighbour among the six that is neither leaves nor solid-rendering
                    // marks the leaf as exposed; fully buried leaves are never recorded.
                    for (Direction d : Direction.values()) {
                        BlockState n = level.getBlockState(nb.setWithOffset(m, d));
                        if (!(n.getBlock() instanceof LeavesBlock)
                                && !n.isSolidRender(level, nb)) {
                            exposed = true;
                            break;
                        }
                    }
                    if (exposed) {
                        ENTRIES.add(new Entry(m.immutable(), st, true, y, RAND));
                        leaves++;
                    }
                }
            }
        }
    }

    private static void trigger(Minecraft mc, ClientLevel level, Entry en,
            Vector3f travel) {
        // still unchanged in the world? (block disturbed since the scan)
        BlockState now = level.getBlockState(en.pos);
        // BlockStates are shared instances, so a reference comparison detects any change since the
        // scan, and a changed block is dropped without being hidden or drawn.
        if (now != en.state) {
            en.done = true;
            return;
        }
        en.model = mc.getBlockRenderer().getBlockModel(en.state);
        if (!en.leaf) {
            // UPDATE_KNOWN_SHAPE suppresses neighbour shape updates, so removing one half of a
            // double plant does not make the other half react.
            level.setBlock(en.pos, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            en.hidden = true;
            HIDDEN.add(en.pos);
        }
        // Leaves emit a particle with a 10% chance and plants with 3.5%; plant particles start in
        // the lower 0.6 of the block.
        float chance = en.leaf ? 0.10F : 0.035F;
        if (RAND.nextFloat() < chance) {
            double x = en.pos.getX() + RAND.nextDouble();
            double y = en.pos.getY() + RAND.nextDouble()
                    * (en.leaf ? 1.0 : 0.6);
            double z = en.pos.getZ() + RAND.nextDouble();
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK,
                    en.state), x, y, z,
                    travel.x * 0.6, 0.15, travel.z * 0.6);
        }
    }

    private static void restore(ClientLevel level, Entry en) {
        // Clearing hidden first makes a second call do nothing.
        if (!en.hidden) return;
        en.hidden = false;
        HIDDEN.remove(en.pos);
        // put the block back only where it is still air, and only into
        // loaded chunks
        if (level.getBlockState(en.pos).isAir()
                && level.isLoaded(en.pos)) {
            // If something else now fills the spot, the saved state is dropped rather than written
            // over it.
            level.setBlock(en.pos, en.state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /** Draws the shaking leaves and the bending stand-ins for hidden plants. */
    static void render(RenderLevelStageEvent event, Minecraft mc, float e, float pt) {
        if (ENTRIES.isEmpty()) return;
        ClientLevel level = mc.level;
        Vec3 cam = event.getCamera().getPosition();
        Vector3f s = SolarFlareClient.waveSun(level, pt);
        // Horizontal travel direction, normalised; when the horizontal part of the sun vector is
        // below 1e-4, +x is used instead.
        float tx = -s.x, tz = -s.z, tl = Mth.sqrt(tx * tx + tz * tz);
        if (tl < 1e-4F) {
            tx = 1F;
            tz = 0F;
        } else {
            tx /= tl;
            tz /= tl;
        }
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        BlockRenderDispatcher brd = mc.getBlockRenderer();
        Set<RenderType> used = new HashSet<>();
        float now = clock + pt;
        for (Entry en : ENTRIES) {
            if (en.done || en.passed < 0F || en.model == null) continue;
            float age = (now - en.passed) / 20F;
            if (age < 0F) continue;
            // A plant is drawn only while hidden or in the few ticks after its restore,
            // overlapping the restored block for that span.
            if (!en.leaf && !en.hidden && en.restoreAt < 0) continue;
            // Glow decays with a 0.32 s time constant, e.g. about 0.37 at age 0.32 s.
            float glow = (float) Math.exp(-age / 0.32F);
            ps.pushPose();
            if (en.leaf) {
                float env = (float) Math.exp(-2.2F * age);
                // Tilt peaks at 4.5° times amp and decays with exp(-2.2·age), so it is about a
                // third of that after 0.5 s.
                float ang = (float) Math.toRadians(4.5) * en.amp * env
                        * Mth.sin(22.6188F * en.freq * age + en.phase);
                float jit = 0.035F * env * Mth.sin(56.547F * age + en.phase * 2F);
                ps.translate(en.pos.getX() + 0.5 - cam.x + tx * jit,
                        en.pos.getY() + 0.5 - cam.y,
                        en.pos.getZ() + 0.5 - cam.z + tz * jit);
                // The axis (-tz, 0, tx) is horizontal and perpendicular to travel, so the leaf
                // rocks toward and away from it; rotation and scaling happen about the block
                // centre before the shift back to its corner.
                ps.mulPose(new Quaternionf().rotateAxis(ang, -tz, 0F, tx));
                ps.scale(1.025F, 1.025F, 1.025F);
                ps.translate(-0.5, -0.5, -0.5);
            } else {
                float k = bend(age, en) * en.amp;
                float tremble = 0.06F * (float) Math.exp(-1.4F * age)
                        * Mth.sin(69.113F * age + en.phase);
                float side = 0.12F * (float) Math.exp(-1.8F * age)
                        * Mth.sin(8.1679F * en.freq * age + en.phase * 3F);
                // k and tremble push along the travel direction, while side sways perpendicular to
                // it.
                float kx = (k + tremble) * tx - side * tz;
                float kz = (k + tremble) * tz + side * tx;
                // Height shrinks as the bend grows, by at most 18%; e.g. |k| = 0.5 gives sy =
                // 0.91.
                float sy = 1F - 0.18F * Math.min(1F, Math.abs(k));
                ps.translate(en.pos.getX() - cam.x, en.rootY - cam.y,
                        en.pos.getZ() - cam.z);
                // JOML takes values column by column, so local y maps to (kx·y, sy·y, kz·y): a
                // point shifts sideways in proportion to its height above rootY, and the top of a
                // single plant moves by kx and kz while its base stays put.
                Matrix4f shear = new Matrix4f(1, 0, 0, 0,
                        kx, sy, kz, 0,
                        0, 0, 1, 0,
                        0, 0, 0, 1);
                // Multiplying after the translation applies the shear in block space anchored at
                // rootY; the following shift places an upper half at y 1 to 2 there, so it takes
                // the larger offset.
                ps.last().pose().mul(shear);
                // neutral anchor: double plants keep their half in place
                ps.translate(0, en.pos.getY() - en.rootY, 0);
            }
            // The same position seed picks the render types and drives tessellation, so the drawn
            // model variant matches the one the world would show.
            long seed = en.state.getSeed(en.pos);
            for (RenderType rt : en.model.getRenderTypes(en.state,
                    RandomSource.create(seed), ModelData.EMPTY)) {
                // The leaf flag passed to tesselateBlock turns on neighbour-face culling for
                // leaves only, while plants draw every face.
                RenderType moving = RenderTypeHelper.getMovingBlockRenderType(rt);
                used.add(moving);
                VertexConsumer vc = new Glow(buffers.getBuffer(moving), glow);
                brd.getModelRenderer().tesselateBlock(level, en.model, en.state,
                        en.pos, ps, vc, en.leaf, RandomSource.create(), seed,
                        OverlayTexture.NO_OVERLAY, ModelData.EMPTY, rt);
            }
            ps.popPose();
        }
        // Each buffer used is flushed here, so the geometry is drawn during this render stage.
        for (RenderType rt : used) buffers.endBatch(rt);
    }

    /** Cartoon normalized bend: snap forward, slow elastic settle-back. */
    private static float bend(float age, Entry en) {
        // push rises from 0 to about 0.63 after one tick (0.05 s), so the bend starts at 0 instead
        // of jumping.
        float push = 1F - (float) Math.exp(-age / 0.05F); // ~1 tick rise
        // Peaks below 0.5 and decays with exp(-1.9·age), while the cosine swings it back past
        // zero.
        return 0.5F * push * (float) Math.exp(-1.9F * age)
                * Mth.cos(10.0528F * en.freq * age);
    }

    /** Tints vertices toward a warm orange and raises their light level,
     *  both scaled by the glow strength. */
    private static final class Glow implements VertexConsumer {
        private final VertexConsumer d;
        private final float g;

        Glow(VertexConsumer d, float g) {
            this.d = d;
            // Clamped to 0–1 so neither the tint nor the light boost overshoots.
            this.g = Mth.clamp(g, 0F, 1F);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            d.addVertex(x, y, z);
            // Returning this instead of d keeps chained calls going through the wrapper.
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int gr, int b, int a) {
            // Colour moves up to 65% of the way toward (255, 196, 118); e.g. at full glow a red
            // value of 100 becomes 200.
            float k = g * 0.65F;
            d.setColor((int) Mth.lerp(k, r, 255),
                    (int) Mth.lerp(k, gr, 196),
                    (int) Mth.lerp(k, b, 118), a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            d.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            d.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Light coordinates are raised to at least 240·g, e.g. 120 at half glow, and never
            // lowered.
            int lit = (int) (240F * g);
            d.setUv2(Math.max(u, lit), Math.max(v, lit));
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            d.setNormal(x, y, z);
            return this;
        }
    }
}
