/*
 * Selects Anastasia as the active character: stores the name in the entity's player variables,
 * flags them for sync, resets skill slots, and closes any open container for players.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class AnastasiaSelectProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		(entity.getData(UModVariables.PLAYER_VARIABLES)).ActiveCharacter = "ANASTASIA";
		(entity.getData(UModVariables.PLAYER_VARIABLES)).markSyncDirty();
		ResetSlotsProcedure.execute(entity);
		if (entity instanceof Player _player) {
			_player.closeContainer();
		}
	}
}
