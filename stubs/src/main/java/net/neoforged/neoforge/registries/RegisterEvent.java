// Stand-in for NeoForge's RegisterEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.registries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted once per registry. Entries go into the built-in registry of that key when there is one
 * (vanilla registries); NeoForge's own registries (fluid types, attachment types, loot modifier codecs)
 * live in their holders only. Either way the event records what was registered.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    @Nullable
    private final Registry<?> registry;
    private final Map<ResourceLocation, Object> registered = new LinkedHashMap<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
        this.registry = BuiltInRegistries.REGISTRY.get(registryKey.location());
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!key.equals(registryKey))
            return;
        if (registered.containsKey(name))
            throw new IllegalArgumentException("Duplicate registration " + name + " in " + registryKey.location());
        T value = valueSupplier.get();
        if (registry != null)
            Registry.register((Registry<T>) registry, name, value);
        registered.put(name, value);
    }

    /** What this event registered, by id, in order. */
    public Map<ResourceLocation, Object> getRegistered() {
        return Collections.unmodifiableMap(registered);
    }
}
