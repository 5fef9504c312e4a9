// Stand-in for NeoForge's EntityAttributeCreationEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.CommonHooks;

/** Default attributes of modded living entity types; they go into {@link CommonHooks#getAttributesView()}. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> added = new LinkedHashMap<>();

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier attributes) {
        // Only types already put through this stub count as duplicates. NeoForge also rejects a
        // vanilla type that already has default attributes.
        if (added.containsKey(type) || CommonHooks.getAttributesView().containsKey(type))
            throw new IllegalStateException("Duplicate default attributes for entity type " + type);
        added.put(type, attributes);
        CommonHooks.putAttributes(type, attributes);
    }

    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAdded() {
        return Collections.unmodifiableMap(added);
    }
}
