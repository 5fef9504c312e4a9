/*
 * Makes the Camara the entity's active character, then resets its skill slots and closes any open
 * container for players.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * <p>Camara Select</p>
 */
public class CamaraSelectProcedure {

    public static void execute(Entity entity) {
        // A null entity does nothing, so no character is set.
        if (entity == null)
            return;
        (entity.getData(UModVariables.PLAYER_VARIABLES)).ActiveCharacter = "CAMARA";
        entity.getData(UModVariables.PLAYER_VARIABLES).markSyncDirty();
        ResetSlotsProcedure.execute(entity);
        if (entity instanceof Player _player)
            _player.closeContainer();
    }
}
