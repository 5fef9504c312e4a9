/*
 * Sets the entity's SelectedSkillToAssign variable to "SKILL_5" and calls markSyncDirty on it; a
 * null entity is ignored.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class SelectSkill5Procedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		UModVariables.PlayerVariables _vars = entity.getData(UModVariables.PLAYER_VARIABLES);
		_vars.SelectedSkillToAssign = "SKILL_5";
		_vars.markSyncDirty();
	}
}
