package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class YAssignmentProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		UModVariables.PlayerVariables _vars = entity.getData(UModVariables.PLAYER_VARIABLES);
		// The skill picked last goes into slot Y; "BOS" empties the slot.
		_vars.Slot_Y = _vars.SelectedSkillToAssign;
		_vars.markSyncDirty();
	}
}
