// Stand-in for Minecraft's HolderLookup (not served here): only what this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    /** Access to the registries while saving and loading (item stacks, block entities). */
    interface Provider {
        <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.location() + " not found"));
        }
    }
}
