// Stand-in for NeoForge's ModelEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class ModelEvent extends Event {
    /** Models to load that no block state or item names. */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final Set<ModelResourceLocation> models = new LinkedHashSet<>();

        public void register(ModelResourceLocation model) {
            models.add(model);
        }

        public Set<ModelResourceLocation> getModels() {
            return Collections.unmodifiableSet(models);
        }
    }
}
