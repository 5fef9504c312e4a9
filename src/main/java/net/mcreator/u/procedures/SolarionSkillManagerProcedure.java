/*
 * Routes the entity's currently triggered skill code to the matching Solarion procedure's
 * togglePassive: six SKILL codes, two PASSIVE codes and two ULTI codes each map to one procedure.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class SolarionSkillManagerProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The code is re-read from the player variables for each test; the first match wins, and
		// an unlisted code makes no call.
		if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_1")) {
			SpiralFistProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_2")) {
			CycloneKickProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_3")) {
			RushdownProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_4")) {
			CounterStanceProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_5")) {
			RisingSpiralProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_6")) {
			MeteorDropProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("PASSIVE_1")) {
			// Spirit Hands and Focus feed SolarionCore's status flags, and an active Focus also
			// pauses spirit decay.
			SpiritHandsProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("PASSIVE_2")) {
			FocusProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("ULTI_1")) {
			SpiralBarrageProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("ULTI_2")) {
			// An active SolarCore pins spirit at the maximum and multiplies hit power by 1.35.
			SolarCoreProcedure.togglePassive(entity);
		}
	}
}
