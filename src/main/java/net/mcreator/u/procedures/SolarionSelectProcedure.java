/*
 * Sets the entity's active character to Solarion, flags the variables for sync, runs the slot
 * reset, then closes a player's open container; a null entity is ignored.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class SolarionSelectProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		{
			UModVariables.PlayerVariables _vars = entity.getData(UModVariables.PLAYER_VARIABLES);
			_vars.ActiveCharacter = "SOLARION";
			_vars.markSyncDirty();
		}
		ResetSlotsProcedure.execute(entity);
		if (entity instanceof Player _player)
			_player.closeContainer();
	}
}
