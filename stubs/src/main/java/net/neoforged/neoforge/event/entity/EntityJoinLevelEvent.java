// Stand-in for NeoForge's EntityJoinLevelEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityJoinLevelEvent extends EntityEvent implements ICancellableEvent {
    public EntityJoinLevelEvent(Entity entity) {
        super(entity);
    }
}
