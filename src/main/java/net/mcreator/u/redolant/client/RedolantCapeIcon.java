/*
 * Registers three client-side model predicates on the cape item when client setup runs, each
 * computed per stack from the burn, tear and wetness state exposed by CapeWearEvents.
 */
package net.mcreator.u.redolant.client;

import net.mcreator.u.redolant.CapeWearEvents;
import net.mcreator.u.redolant.RedolantGear;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Feeds the cape item model's burn/torn/wet predicates from each stack's own damage and wetness.
 */
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class RedolantCapeIcon {
    private RedolantCapeIcon() { }

    @SubscribeEvent
    public static void onSetup(FMLClientSetupEvent event) {
        // Registration is queued to run on the main thread after the parallel setup phase.
        event.enqueueWork(() -> {
            // Burn is scaled by 1000, so a burn of 500 yields 0.5.
            ItemProperties.register(RedolantGear.CAPE.get(),
                ResourceLocation.fromNamespaceAndPath("u_", "cape_burn"),
                (stack, level, entity, seed) -> CapeWearEvents.damage(stack).burn() / 1000F);
            // Any recorded tear yields 1, otherwise 0.
            ItemProperties.register(RedolantGear.CAPE.get(),
                ResourceLocation.fromNamespaceAndPath("u_", "cape_torn"),
                (stack, level, entity, seed) -> CapeWearEvents.damage(stack).tears().isEmpty() ? 0f : 1f);
            // Wetness is scaled by 100, so 40 yields 0.4.
            ItemProperties.register(RedolantGear.CAPE.get(),
                ResourceLocation.fromNamespaceAndPath("u_", "cape_wet"),
                (stack, level, entity, seed) -> CapeWearEvents.wetness(stack) / 100F);
        });
    }
}
