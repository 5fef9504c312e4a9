package net.mcreator.u.cauldron;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Draws the molten surface and its outflow, then the netherite plating clipped to the current forging height. */
public class NetheriteCauldronRenderer implements BlockEntityRenderer<NetheriteCauldronBlockEntity> {

    /** null (unculled quads) first, then the 6 faces */
    private static final Direction[] SIDES = {null, Direction.UP,
            Direction.DOWN, Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST};

    public NetheriteCauldronRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(NetheriteCauldronBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState s = be.getBlockState();
        // Only states that carry FORGING are drawn; getValue on a state without the property would
        // throw.
        if (!s.hasProperty(NetheriteCauldronBlock.FORGING)) return;
        boolean forging = s.getValue(NetheriteCauldronBlock.FORGING);
        if (!forging && !be.tank.isEmpty()) {
            FluidDraw fd = FluidDraw.of(be.tank.getFluid(), be.getLevel(), be.getBlockPos(), buffers, light);
            float y = be.surfacePx();
            // The surface spans 2..14 on x and z, the inside of the rim, at the fill height from
            // surfacePx.
            fd.top(pose.last(), 2, 2, 14, 14, y, y, false);
            for (Direction d : FluidFlow.HORIZ) {
                if (!be.outflow(d)) continue;
                pose.pushPose();
                FluidDraw.face(pose, d);
                // Worked values: head 0 gives 8 + 1.1 = 9.1; head 5 gives 9.7; from head 7.5 up
                // the film stays at 10.
                float film = 8f + Math.min(2f, 1.1f + be.head() * 0.12f); // building head, capped just under the rim
                fd.top(pose.last(), 6, -3, 10, 2, film - 0.4f, film, true, true); // film
                // The pour stream is drawn only for sides that are pouring, inside the same
                // push/pop as its film.
                if (be.pouring(d)) fd.pour(pose.last(), be.getLevel(), be.getBlockPos(), d, -3, 6, 10, film, 8, be.tank.getFluid().getFluid(), be.spilled[FluidFlow.index(d)]);                pose.popPose();
            }
        }
        // Past this point only the plating is drawn: while forging, or while linger stays above
        // zero afterwards.
        if (!forging && be.linger <= 0) return;
        BlockRenderDispatcher br = Minecraft.getInstance().getBlockRenderer();
        // while forging the plating rises with the forge ticks, otherwise it is shown whole
        float t = forging ? be.forgeTicks + partial : 30f;
        // h is in block units, so 1 leaves every quad of a full-height model unclipped.
        float h = forging ? NetheriteCauldronBlockEntity.wrapHeight(t) : 1f;

        pose.pushPose();
        // scale slightly around the block centre so the plating sits just outside the body
        pose.translate(0.5, 0, 0.5);
        // Only x and z are re-centred, so y scales from the base: the bottom stays at 0 and the
        // top rises by 0.002.
        pose.scale(1.002f, 1.002f, 1.002f); // push outward
        pose.translate(-0.5, 0, -0.5);

        // plated model with its quads clipped to the current height
        VertexConsumer vc = buffers.getBuffer(Sheets.cutoutBlockSheet());
        // The model comes from the non-forging state, whatever the current state is.
        BlockState plated = s.setValue(NetheriteCauldronBlock.FORGING, false);
        BakedModel model = br.getBlockModel(plated);
        RandomSource rand = RandomSource.create(42);
        for (Direction d : SIDES) {
            rand.setSeed(42); // same seed for every side so random quads stay consistent
            for (BakedQuad q : model.getQuads(plated, d, rand)) clipped(vc, pose.last(), q, h, light, overlay);
        }
        pose.popPose();
    }

    /** Clip one baked quad to y <= h by moving the vertices above the cutting plane down onto it. */
    private static void clipped(VertexConsumer vc, PoseStack.Pose pose, BakedQuad q, float h, int light, int overlay) {
        int[] data = q.getVertices();
        // This assumes exactly four vertices per quad.
        int stride = data.length / 4; // ints per vertex
        float[] x = new float[4], y = new float[4], z = new float[4], u = new float[4], w = new float[4];
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            int o = i * stride; // x, y, z at 0..2, uv at 4 and 5
            x[i] = Float.intBitsToFloat(data[o]); y[i] = Float.intBitsToFloat(data[o + 1]); z[i] = Float.intBitsToFloat(data[o + 2]);
            u[i] = Float.intBitsToFloat(data[o + 4]); w[i] = Float.intBitsToFloat(data[o + 5]);
            minY = Math.min(minY, y[i]);
            maxY = Math.max(maxY, y[i]);
        }
        // Below full height, a quad wholly at or above h, including a flat one lying on the plane, is dropped.
        if (h < 1f && minY >= h - 1e-4f) return; // wholly above the cut, nothing visible yet
        if (maxY > h) {
            // each vertex above h slides down toward the lower vertex sharing its x/z column
            List<Integer> low = new ArrayList<>();
            // Vertices on the top edge are never partners, only those strictly below it.
            for (int i = 0; i < 4; i++) if (y[i] < maxY - 1e-4f) low.add(i);
            for (int i = 0; i < 4; i++) {
                if (y[i] <= h) continue;
                int k = -1;
                // If several vertices match, the last one wins.
                for (int j : low) if (Math.abs(x[j] - x[i]) < 1e-4f && Math.abs(z[j] - z[i]) < 1e-4f) k = j;
                // A vertex above h with no lower vertex in its column leaves the whole quad
                // undrawn rather than drawn unclipped.
                if (k < 0) return;
                // UVs move with y, so the texture is cut, not squashed. With y[k]=0, y[i]=1 and
                // h=0.25, f=0.25 and the UV moves a quarter of the way from the lower vertex.
                float f = (h - y[k]) / (y[i] - y[k]);
                u[i] = u[k] + (u[i] - u[k]) * f;
                w[i] = w[k] + (w[i] - w[k]) * f;
                y[i] = h;
            }
        }
        Direction d = q.getDirection();
        for (int i = 0; i < 4; i++)
            vc.addVertex(pose, x[i], y[i], z[i]).setColor(255, 255, 255, 255).setUv(u[i], w[i])
                    .setOverlay(overlay).setLight(light).setNormal(pose, d.getStepX(), d.getStepY(), d.getStepZ());
    }

    @Override
    public AABB getRenderBoundingBox(NetheriteCauldronBlockEntity be) {
        // Inflating by 1 covers the outflow past the block edges. With fluid in the tank, the box
        // also reaches 64 blocks down for the pour stream.
        return new AABB(be.getBlockPos()).inflate(1).expandTowards(0, be.tank.isEmpty() ? 0 : -64, 0);
    }

    @EventBusSubscriber(modid = "u_", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(CauldronRegistry.CAULDRON_BE.get(), NetheriteCauldronRenderer::new);
        }
    }
}
