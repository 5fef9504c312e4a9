// Stand-in for NeoForge's RegisterKeyMappingsEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the mod's key mappings (the host binds them to its keys). */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        if (mappings.contains(mapping))
            throw new IllegalStateException("Key mapping " + mapping.getName() + " registered twice");
        mappings.add(mapping);
    }

    public List<KeyMapping> getMappings() {
        return Collections.unmodifiableList(mappings);
    }
}
