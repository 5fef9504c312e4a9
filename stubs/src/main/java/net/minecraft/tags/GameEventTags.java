// Stand-in for Minecraft's GameEventTags (not served here): only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.gameevent.GameEvent;

public final class GameEventTags {
    public static final TagKey<GameEvent> IGNORE_VIBRATIONS_SNEAKING = create("ignore_vibrations_sneaking");
    public static final TagKey<GameEvent> VIBRATIONS = create("vibrations");

    private GameEventTags() {
    }

    private static TagKey<GameEvent> create(String id) {
        return TagKey.create(Registries.GAME_EVENT, ResourceLocation.withDefaultNamespace(id));
    }
}
