/*
 * Renders the mannequin, tank and pipe items by building a real MannequinEntity or block entity
 * and drawing it through the same renderers used in the world. Each object is cached per distinct
 * material tag, is rebuilt when the client level changes, and every cache is dropped together once
 * the total passes 256. Each item type gets its own placement and scale inside the item's pose.
 */
package net.mcreator.u.display.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.u.display.DisplayMaterials;
import net.mcreator.u.display.DisplayRegistry;
import net.mcreator.u.display.MannequinEntity;
import net.mcreator.u.display.NullTankBlockEntity;
import net.mcreator.u.display.SealedPipeBlock;
import net.mcreator.u.display.SealedPipeBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Item renderer for the mannequin, tank and pipe items. Each item draws a
 *  cached display entity or block entity keyed by the stack's material data. */
public class DisplayItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Created lazily in get(), because the constructor needs the game's block entity dispatcher
     * and entity models.
     */
    private static DisplayItemRenderer instance;
    /**
     * All three maps use the material tag's text form as the key, so stacks whose tags print the
     * same share one object.
     */
    private final Map<String, MannequinEntity> mannequins = new HashMap<>();
    private final Map<String, NullTankBlockEntity> tanks = new HashMap<>();
    private final Map<String, SealedPipeBlockEntity> pipes = new HashMap<>();
    /**
     * Both renderers are built on the first tank or pipe draw with a null provider context, and
     * then reused.
     */
    private NullTankRenderer tankR;
    private SealedPipeRenderer pipeR;

    private DisplayItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
            Minecraft.getInstance().getEntityModels());
    }

    public static DisplayItemRenderer get() {
        if (instance == null) instance = new DisplayItemRenderer();
        return instance;
    }

    public void renderByItem(ItemStack stack, ItemDisplayContext ctx,
        PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        // A level is needed to construct the display objects, so nothing is drawn without one.
        Level level = Minecraft.getInstance().level;
        if (level == null) return;
        // The caches are cleared wholesale once they grow past 256 entries.
        if (tanks.size() + mannequins.size() + pipes.size() > 256) {
            tanks.clear();
            mannequins.clear();
            pipes.clear();
        }
        // The tag supplies both the cache key and the materials passed to a new object.
        CompoundTag t = DisplayMaterials.data(stack);
        String key = t.toString();
        // Every transform below is popped at the end, so the caller's pose is left unchanged.
        ps.pushPose();
        if (stack.is(DisplayRegistry.MANNEQUIN_ITEM.get())) {
            MannequinEntity e = mannequins.get(key);
            // A cached object bound to a different level, for example after a dimension change or
            // a reconnect, is replaced rather than drawn.
            if (e == null || e.level() != level) {
                e = new MannequinEntity(DisplayRegistry.MANNEQUIN.get(), level);
                // Oak planks and oak slab are passed as fallbacks for the two material entries.
                e.setMaterials(DisplayMaterials.str(t, "mat", "minecraft:oak_planks"),
                    DisplayMaterials.str(t, "slab", "minecraft:oak_slab"));
                mannequins.put(key, e);
            }
            // Centres the figure on the item's footprint, lifts it slightly and draws it at half
            // size.
            ps.translate(0.5, 0.02, 0.5);
            ps.scale(0.5f, 0.5f, 0.5f);
            // A fixed yaw of 180 and a partial tick of 0 give a still pose facing the same way
            // every frame.
            MannequinRenderer.renderAll(e, 180f, 0f, ps, buf, light);
        } else if (stack.is(DisplayRegistry.TANK_ITEM.get())) {
            NullTankBlockEntity be = tanks.get(key);
            if (be == null || be.getLevel() != level) {
                be = new NullTankBlockEntity(BlockPos.ZERO,
                    DisplayRegistry.TANK.get().defaultBlockState());
                // The tank keeps its own copy of the tag, separate from the one read from the
                // stack.
                be.mats = t.copy();
                be.itemView = true;
                be.fillShown = 0.55f;
                be.setLevel(level);
                tanks.put(key, be);
            }
            if (tankR == null) tankR = new NullTankRenderer(null);
            // Scales about the block's vertical centre line; model x=0 lands at 0.5 − 0.5/3 ≈
            // 0.333. The y axis is not re-centred, so the base stays at the bottom.
            ps.translate(0.5, 0, 0.5);
            ps.scale(1 / 3f, 1 / 3f, 1 / 3f);
            ps.translate(-0.5, 0, -0.5);
            tankR.render(be, 0, ps, buf, light, overlay);
        } else if (stack.is(DisplayRegistry.PIPE_ITEM.get())) {
            SealedPipeBlockEntity be = pipes.get(key);
            if (be == null || be.getLevel() != level) {
                // The default pipe state with only the north and south side properties set true.
                BlockState s = DisplayRegistry.PIPE.get().defaultBlockState()
                    .setValue(SealedPipeBlock.side(Direction.NORTH), true)
                    .setValue(SealedPipeBlock.side(Direction.SOUTH), true);
                be = new SealedPipeBlockEntity(BlockPos.ZERO, s);
                be.block = DisplayMaterials.str(t, "block", "minecraft:copper_block");
                be.pane = DisplayMaterials.str(t, "pane", "minecraft:glass_pane");
                be.setLevel(level);
                pipes.put(key, be);
            }
            if (pipeR == null) pipeR = new SealedPipeRenderer(null);
            // Scales by 1.5 about the block centre on all three axes, so a model corner at 0 lands
            // at 0.5 − 0.75 = −0.25.
            ps.translate(0.5, 0.5, 0.5);
            ps.scale(1.5f, 1.5f, 1.5f);
            ps.translate(-0.5, -0.5, -0.5);
            pipeR.render(be, 0, ps, buf, light, overlay);
        }
        ps.popPose();
    }
}
