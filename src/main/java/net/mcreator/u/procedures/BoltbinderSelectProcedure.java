package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Character selection for the Boltbinder: sets it as the active character,
 * resets the skill slots and closes the open menu.
 */
public class BoltbinderSelectProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Mark Boltbinder as the active class.
		{
			UModVariables.PlayerVariables _vars = entity.getData(UModVariables.PLAYER_VARIABLES);
			// This must match BoltCore.CHARACTER.
			_vars.ActiveCharacter = "BOLTBINDER";
			// Flags the variables for syncing to the client.
			_vars.markSyncDirty();
		}
		// Class change: reset the skill slots.
		ResetSlotsProcedure.execute(entity);
		// Only players have a menu to close.
		if (entity instanceof Player _player)
			_player.closeContainer();
	}
}
