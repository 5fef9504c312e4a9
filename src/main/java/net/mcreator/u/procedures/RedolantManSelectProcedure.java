/*
 * Selects REDOLANTMAN as the active character, flags the change for sync, then clears all skill
 * slots.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class RedolantManSelectProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		(entity.getData(UModVariables.PLAYER_VARIABLES)).ActiveCharacter = "REDOLANTMAN";
		entity.getData(UModVariables.PLAYER_VARIABLES).markSyncDirty();
		net.mcreator.u.procedures.ResetSlotsProcedure.execute(entity);
		// Closing the container shuts the selection screen the player picked from; non-players
		// skip this.
		if (entity instanceof Player _player)
			_player.closeContainer();
	}
}
