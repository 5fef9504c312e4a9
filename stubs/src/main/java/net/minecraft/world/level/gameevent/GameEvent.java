// Stand-in for Minecraft's GameEvent (not served here): only what this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** A vibration-type event; only its notification radius is kept (no listeners exist here). */
public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_CHANGE = register("block_change");
    public static final Holder<GameEvent> BLOCK_DESTROY = register("block_destroy");
    public static final Holder<GameEvent> BLOCK_PLACE = register("block_place");
    public static final Holder<GameEvent> ENTITY_DAMAGE = register("entity_damage");
    public static final Holder<GameEvent> ENTITY_DIE = register("entity_die");
    public static final Holder<GameEvent> ENTITY_PLACE = register("entity_place");

    private static Holder<GameEvent> register(String id) {
        return Registry.registerForHolder(BuiltInRegistries.GAME_EVENT, ResourceLocation.withDefaultNamespace(id),
                new GameEvent(16));
    }

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source) {
            return new Context(source, null);
        }

        public static Context of(Entity source, BlockState state) {
            return new Context(source, state);
        }
    }
}
