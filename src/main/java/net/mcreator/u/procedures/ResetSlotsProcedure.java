/*
 * Clears every key slot (X, C, V, G, Y, R) and the pending assignment to the BOS placeholder, then
 * flags the player data for sync.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class ResetSlotsProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		(entity.getData(UModVariables.PLAYER_VARIABLES)).Slot_X = "BOS";
		(entity.getData(UModVariables.PLAYER_VARIABLES)).Slot_C = "BOS";
		(entity.getData(UModVariables.PLAYER_VARIABLES)).Slot_V = "BOS";
		(entity.getData(UModVariables.PLAYER_VARIABLES)).Slot_G = "BOS";
		(entity.getData(UModVariables.PLAYER_VARIABLES)).Slot_Y = "BOS";
		(entity.getData(UModVariables.PLAYER_VARIABLES)).Slot_R = "BOS";
		(entity.getData(UModVariables.PLAYER_VARIABLES)).SelectedSkillToAssign = "BOS";
		// One mark after all seven writes covers every field changed above.
		entity.getData(UModVariables.PLAYER_VARIABLES).markSyncDirty();
	}
}
