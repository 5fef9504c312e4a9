/*
 * Handles the R key by copying the skill name in Slot_R into CurrentTriggeredSkill, flagging the
 * data for sync, and then calling the master router.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class RUltiOnKeyPressedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		(entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill = (entity.getData(UModVariables.PLAYER_VARIABLES)).Slot_R;
		entity.getData(UModVariables.PLAYER_VARIABLES).markSyncDirty();
		// The field is written before this call, so any read of it during routing sees slot R's
		// skill.
		net.mcreator.u.procedures.MasterSkillRouterProcedure.execute(entity);
	}
}
