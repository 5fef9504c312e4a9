// Stand-in for Minecraft's OwnableEntity (not served here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();

    Level level();

    /**
     * The owning player if it is in the level. Generic (rather than LivingEntity) so that the mod's
     * "getOwner() instanceof LivingEntity o" compiles under Java 17 as it does under Java 21.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    default <T extends Entity> T getOwner() {
        UUID uuid = getOwnerUUID();
        return uuid == null ? null : (T) level().getPlayerByUUID(uuid);
    }
}
