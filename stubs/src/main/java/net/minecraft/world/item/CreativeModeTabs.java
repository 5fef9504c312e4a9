// Stand-in for Minecraft's CreativeModeTabs (not served here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> SEARCH = key("search");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");

    static {
        // The game's tabs the mod names. The stand-in's items hold no spawn eggs; search gets what every other tab
        // lists for search (the loader builds it last).
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, SPAWN_EGGS,
                CreativeModeTab.builder().title(Component.translatable("itemGroup.spawnEggs")).build());
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, SEARCH,
                CreativeModeTab.builder().title(Component.translatable("itemGroup.search")).build());
    }

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String id) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(id));
    }
}
