/*
 * Copies the entity's Slot_Y value into CurrentTriggeredSkill, marks the player variables for
 * syncing, then calls the skill router.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class YPassiveOnKeyPressedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		(entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill = (entity.getData(UModVariables.PLAYER_VARIABLES)).Slot_Y;
		(entity.getData(UModVariables.PLAYER_VARIABLES)).markSyncDirty();
		// The router runs only after the copy and the sync mark, so CurrentTriggeredSkill already
		// holds Slot_Y when it starts.
		MasterSkillRouterProcedure.execute(entity);
	}
}
