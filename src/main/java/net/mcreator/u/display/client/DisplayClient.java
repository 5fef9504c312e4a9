/*
 * Registers the client side of the display blocks and the mannequin, then adjusts two per-frame
 * render events. On the mod bus, the mannequin, tank and pipe renderers are registered, and the
 * three items are routed to one shared item renderer. The wet layer is added to each player skin
 * renderer, and a screen is tied to the suit stand menu. The nested Game class listens on the
 * default game bus. It replaces the block outline for any tank block with one box around the whole
 * tank, and it turns off name tags for mannequins and their client dummies.
 */
package net.mcreator.u.display.client;

import net.mcreator.u.display.DisplayRegistry;
import net.mcreator.u.display.MannequinEntity;
import net.mcreator.u.display.NullTankBlock;
import net.mcreator.u.display.TankShellBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Registration events fire on the mod bus, so this class names it explicitly; the per-frame events
 * below are handled by the nested class on the default bus.
 */
@EventBusSubscriber(modid = "u_", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DisplayClient {
    private DisplayClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(DisplayRegistry.MANNEQUIN.get(), MannequinRenderer::new);
        e.registerBlockEntityRenderer(DisplayRegistry.TANK_BE.get(), NullTankRenderer::new);
        e.registerBlockEntityRenderer(DisplayRegistry.PIPE_BE.get(), SealedPipeRenderer::new);
    }

    @SubscribeEvent
    public static void itemRenders(RegisterClientExtensionsEvent e) {
        // A single extension object serves all three items, and getCustomRenderer defers to
        // DisplayItemRenderer.get(), which builds its singleton on the first call.
        e.registerItem(new IClientItemExtensions() {
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return DisplayItemRenderer.get();
            }
        }, DisplayRegistry.MANNEQUIN_ITEM.get(),
            DisplayRegistry.TANK_ITEM.get(), DisplayRegistry.PIPE_ITEM.get());
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers e) {
        // Every player skin renderer gets the wet layer.
        for (PlayerSkin.Model skin : e.getSkins())
            if (e.getSkin(skin) instanceof PlayerRenderer r)
                r.addLayer(new WetLayer(r));
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent e) {
        e.register(DisplayRegistry.MENU.get(),
            (menu, inventory, title) -> new SuitStandScreen(menu, inventory, title));
    }

    /** Targeting any part of a tank outlines the whole tank from its base block. */
    @EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
    public static final class Game {
        private Game() {}

        @SubscribeEvent
        public static void highlight(RenderHighlightEvent.Block e) {
            Minecraft mc = Minecraft.getInstance();
            // Without a loaded level there are no block states to read, so the method returns
            // uncancelled and the vanilla outline is kept.
            if (mc.level == null) return;
            BlockPos pos = e.getTarget().getBlockPos();
            BlockState s = mc.level.getBlockState(pos);
            BlockPos base;
            // Each tank block type works out its own base position; any other block returns before
            // cancelling.
            if (s.getBlock() instanceof NullTankBlock) base = NullTankBlock.base(pos, s);
            else if (s.getBlock() instanceof TankShellBlock) base = TankShellBlock.base(pos, s);
            else return;
            // Cancelling hides the vanilla single-block outline, so only the whole-tank box below
            // is drawn.
            e.setCanceled(true);
            Vec3 cam = e.getCamera().getPosition();
            // The box is two blocks wide, centred on the base block, and three high; base
            // (10,64,10) gives (9.5,64,9.5) to (11.5,67,11.5). Inflating by 0.002 lifts the lines
            // off the faces, and moving by minus the camera position puts the box in the
            // camera-relative space of the pose stack.
            AABB box = new AABB(base.getX() - 0.5, base.getY(), base.getZ() - 0.5,
                base.getX() + 1.5, base.getY() + 3, base.getZ() + 1.5)
                .inflate(0.002).move(-cam.x, -cam.y, -cam.z);
            // Black lines at 0.4 alpha.
            LevelRenderer.renderLineBox(e.getPoseStack(),
                e.getMultiBufferSource().getBuffer(RenderType.lines()), box, 0, 0, 0, 0.4f);
        }

        /** Mannequins and their dummies never show a name tag. */
        @SubscribeEvent
        public static void nameTag(RenderNameTagEvent e) {
            // FALSE hides the tag outright rather than leaving the choice to the default check.
            if (e.getEntity() instanceof MannequinDummy
                || e.getEntity() instanceof MannequinEntity)
                e.setCanRender(TriState.FALSE);
        }
    }
}
