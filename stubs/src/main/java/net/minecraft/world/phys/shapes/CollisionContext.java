// Stand-in for Minecraft's CollisionContext (not served here): only what this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext(null);

    private final Entity entity;

    private CollisionContext(Entity entity) {
        this.entity = entity;
    }

    public static CollisionContext empty() {
        return EMPTY;
    }

    public static CollisionContext of(Entity entity) {
        return new CollisionContext(entity);
    }

    public Entity getEntity() {
        return entity;
    }
}
