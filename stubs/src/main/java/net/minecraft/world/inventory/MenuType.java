// Stand-in for Minecraft's MenuType (not served here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AnvilMenu> ANVIL = Registry.register(BuiltInRegistries.MENU, ResourceLocation.withDefaultNamespace("anvil"),
            new MenuType<>(AnvilMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    /** NeoForge: the client-side menu, built from the extra data the server wrote when opening it. */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        if (constructor instanceof IContainerFactory<T> factory) return factory.create(containerId, inventory, extraData);
        return create(containerId, inventory);
    }

    public FeatureFlagSet requiredFeatures() {
        return requiredFeatures;
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
