package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class GAssignmentProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		UModVariables.PlayerVariables _vars = entity.getData(UModVariables.PLAYER_VARIABLES);
		// The skill picked last goes into slot G; "BOS" empties the slot.
		_vars.Slot_G = _vars.SelectedSkillToAssign;
		_vars.markSyncDirty();
	}
}
