/*
 * Sets the entity's SelectedSkillToAssign variable to "ULTI_1" and calls markSyncDirty on it; a
 * null entity is ignored.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class SelectUlti1Procedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		UModVariables.PlayerVariables _vars = entity.getData(UModVariables.PLAYER_VARIABLES);
		_vars.SelectedSkillToAssign = "ULTI_1";
		_vars.markSyncDirty();
	}
}
