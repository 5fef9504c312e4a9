/*
 * Client-side wiring for the tailor features, plus the pattern-scroll reading animation. Setup
 * registers the two block-entity renderers, the cutting-table screen, the table's effect and poke
 * hooks, and a "reading" model property for every scroll. Ticks moves a shared open value once per
 * client tick, raising it while the local player uses a pattern scroll and lowering it otherwise,
 * and stores that stack in shown. The property compares stacks against shown and reads its amount
 * through ScrollHands, while open(float) interpolates and eases the same value.
 */
package net.mcreator.u.tailor.client;

import net.mcreator.u.tailor.CuttingTableBlockEntity;
import net.mcreator.u.tailor.PatternScrollItem;
import net.mcreator.u.tailor.TailorRegistry;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class TailorClient {

    private TailorClient() {
    }

    // Reading animation: open rises while a scroll is in use and falls once it stops.
    private static float open, prevOpen;
    /**
     * Holds the last stack seen in use, so the reading property keeps matching it while open falls
     * back to 0 after use ends.
     */
    private static ItemStack shown = ItemStack.EMPTY; // frozen for the fade-out

    @EventBusSubscriber(modid = "u_", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            e.registerBlockEntityRenderer(TailorRegistry.GRATE_BE.get(), VaporGrateRenderer::new);
            e.registerBlockEntityRenderer(TailorRegistry.TABLE_BE.get(), CuttingTableRenderer::new);
        }

        @SubscribeEvent
        public static void props(FMLClientSetupEvent e) {
            CuttingTableBlockEntity.clientFx = TailorAnim::fx;
            CuttingTableBlockEntity.clientPoke = TailorClient::poke;
            // The two hooks are set at once, but the property loop goes through enqueueWork so it
            // runs on the main thread after parallel setup.
            e.enqueueWork(() -> {
                // "reading" item property: how far a scroll held by a player is open.
                for (var scroll : TailorRegistry.SCROLLS.values())
                    ItemProperties.register(scroll.get(), ResourceLocation.fromNamespaceAndPath("u_", "reading"),
                            (s, level, e2, seed) -> {
                                // Only players can be reading; any other holder, or a null entity,
                                // gets 0.
                                if (!(e2 instanceof net.minecraft.world.entity.player.Player p)) return 0f;
                                // The local player follows the tick-tracked stack; others
                                // follow actual use.
                                boolean mine = p == net.minecraft.client.Minecraft.getInstance().player
                                        ? shown() == s
                                        : p.isUsingItem() && p.getUseItem() == s;
                                // A matching scroll never reports less than 0.02, which keeps it
                                // apart from the 0 returned for every other stack.
                                return mine ? Math.max(0.02f, ScrollHands.openFor(p,
                                        net.minecraft.client.Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false))) : 0f;
                            });
            });
        }

        @SubscribeEvent
        public static void screens(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent e) {
            e.register(TailorRegistry.TABLE_MENU.get(), TableViewScreen::new);
        }
    }

    @EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
    public static final class Ticks {

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            var p = net.minecraft.client.Minecraft.getInstance().player;
            // prevOpen is saved before open moves, so open(pt) can interpolate between the last
            // two ticks.
            prevOpen = open;
            boolean reading = p != null && p.isUsingItem() && p.getUseItem().getItem() instanceof PatternScrollItem;
            if (reading) shown = p.getUseItem();
            // Opening takes about six ticks at 1/6 per tick and closing about five at 0.2 per
            // tick, both clamped to the 0 to 1 range.
            open = reading ? Math.min(1f, open + 1f / 6f) : Math.max(0f, open - 0.2f);
            if (open <= 0 && !reading) shown = ItemStack.EMPTY;
        }
    }

    public static float open(float pt) {
        // pt is the partial tick: prevOpen 0.5, open 0.6667 and pt 0.5 lerp to about 0.583 before
        // ScrollArt.ease reshapes it.
        return ScrollArt.ease(Mth.lerp(pt, prevOpen, open));
    }

    public static ItemStack shown() {
        return shown;
    }

    // Poking the table: each decoration answers with its own sound.

    static void poke(CuttingTableBlockEntity be, int i) {
        var level = be.getLevel();
        // A missing level and out-of-range indexes are ignored, which keeps the pokedAt indexing
        // in bounds.
        if (level == null || i < 0 || i >= be.pokedAt.length) return;
        long now = level.getGameTime();
        // Per-decoration cooldown so rapid clicks don't play a sound storm.
        if (be.pokedAt[i] != Long.MIN_VALUE && now - be.pokedAt[i] < 10) return;
        // Long.MIN_VALUE marks a decoration never poked and is tested first, because now minus
        // Long.MIN_VALUE would overflow to a negative value and block the first poke. With the
        // 10-tick gap, a poke at tick 100 silences that decoration until tick 110.
        be.pokedAt[i] = now;
        var d = CuttingTableBlockEntity.DECOS[i];
        net.minecraft.world.phys.Vec3 w = be.toWorld(d[0], 17, d[1]);
        // Decorations 0 to 2 each have their own sound; any higher index falls through to the
        // shears sound.
        var snd = switch (i) {
            case 0 -> net.minecraft.sounds.SoundEvents.SPYGLASS_USE;
            case 1 -> net.minecraft.sounds.SoundEvents.WOOL_HIT;
            case 2 -> net.minecraft.sounds.SoundEvents.CALCITE_HIT;
            default -> net.minecraft.sounds.SoundEvents.SHEEP_SHEAR;
        };
        // Pitch varies from 1.1 up to 1.3 per poke, and the sound plays only on this client.
        level.playLocalSound(w.x, w.y, w.z, snd, net.minecraft.sounds.SoundSource.BLOCKS,
                0.6f, 1.1f + level.random.nextFloat() * 0.2f, false);
    }
}
