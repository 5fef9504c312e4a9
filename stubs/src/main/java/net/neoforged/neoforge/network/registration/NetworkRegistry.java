// Stand-in for NeoForge's NetworkRegistry (not served here): only what this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** The payload types registered at RegisterPayloadHandlersEvent, by id. */
public final class NetworkRegistry {
    private static final Map<ResourceLocation, PayloadRegistration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static void register(PayloadRegistration<?> registration) {
        ResourceLocation id = registration.type().id();
        if (PAYLOADS.containsKey(id))
            throw new IllegalStateException("Payload " + id + " is already registered");
        PAYLOADS.put(id, registration);
    }

    @Nullable
    public static PayloadRegistration<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    public static Collection<PayloadRegistration<?>> all() {
        return Collections.unmodifiableCollection(PAYLOADS.values());
    }
}
