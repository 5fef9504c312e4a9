package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

/**
 * Fires the skill in slot C: stores it in `CurrentTriggeredSkill` and hands off to
 * {@link MasterSkillRouterProcedure}.
 */
public class CSkillOnKeyPressedProcedure {
	/**
	 * A null entity is ignored. Otherwise Slot_C replaces CurrentTriggeredSkill and is marked for
	 * sync before routing.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;

		(entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill = (entity.getData(UModVariables.PLAYER_VARIABLES)).Slot_C;
		(entity.getData(UModVariables.PLAYER_VARIABLES)).markSyncDirty();
		MasterSkillRouterProcedure.execute(entity);
	}
}
