package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class GSkillOnKeyPressedProcedure {

	public static void execute(Entity entity) {

		if (entity == null)
			return;

		// Le slot G devient la compétence déclenchée, puis synchronisation vers le client.
		UModVariables.PlayerVariables vars = entity.getData(UModVariables.PLAYER_VARIABLES);
		// Copies the G slot into the triggered skill before the router runs.
		vars.CurrentTriggeredSkill = entity.getData(UModVariables.PLAYER_VARIABLES).Slot_G;
		// Marks the change so it is sent to the client.
		vars.markSyncDirty();

		MasterSkillRouterProcedure.execute(entity);
	}
}
