/*
 * Adds three item-model property predicates to the cape so its models can switch on damage state.
 * They are registered during client setup inside enqueueWork. Each predicate reads the stack
 * through HelioseraCapeEvents and turns one value into a float.
 */
package net.mcreator.u.heliosera.client;

import net.mcreator.u.heliosera.HelioseraCapeEvents;
import net.mcreator.u.heliosera.HelioseraGear;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Heliosera's Cape item-model override predicates, one per damage axis:
 *   - {@code u_:cape_burn}: burn fraction (burn / 1000);
 *   - {@code u_:cape_torn}: 1.0 once the cape has any tear, else 0;
 *   - {@code u_:cape_wet}:  wetness fraction (wetness / 100).
 * Registered during client setup.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HelioseraCapeIcon {
    private HelioseraCapeIcon() {}

    @SubscribeEvent
    public static void onSetup(FMLClientSetupEvent event) {
        // Setup handlers can run off the main thread; enqueueWork defers ItemProperties
        // registration to it.
        event.enqueueWork(() -> {
            // Burn scaled by 1000, e.g. burn 250 gives 0.25.
            ItemProperties.register(HelioseraGear.CAPE.get(),
                    ResourceLocation.fromNamespaceAndPath("u_", "cape_burn"),
                    (stack, level, entity, seed) -> HelioseraCapeEvents.damage(stack).burn() / 1000f);
            // Binary: one or more tears gives 1, none gives 0.
            ItemProperties.register(HelioseraGear.CAPE.get(),
                    ResourceLocation.fromNamespaceAndPath("u_", "cape_torn"),
                    (stack, level, entity, seed) ->
                            HelioseraCapeEvents.damage(stack).tears().isEmpty() ? 0f : 1f);
            // Wetness scaled by 100, e.g. 40 gives 0.4.
            ItemProperties.register(HelioseraGear.CAPE.get(),
                    ResourceLocation.fromNamespaceAndPath("u_", "cape_wet"),
                    (stack, level, entity, seed) ->
                            HelioseraCapeEvents.wetness(stack) / 100f);
        });
    }
}
