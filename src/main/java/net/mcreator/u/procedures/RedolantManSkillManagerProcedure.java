/*
 * Maps the skill name in CurrentTriggeredSkill to the matching procedure's togglePassive: six
 * SKILL_ entries, two PASSIVE_ entries and two ULTI_ entries.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class RedolantManSkillManagerProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Names are compared exactly and case-sensitively, and at most one branch runs per call;
		// any other value, such as the BOS placeholder left by a slot reset, falls through and
		// does nothing.
		if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_1")) {
			HeadlineProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_2")) {
			CollarProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_3")) {
			BreakingNewsProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_4")) {
			DeadlineProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_5")) {
			GroundPoundProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_6")) {
			// PressRelease checks its own lockout and the busy state of several other skills
			// itself, so this branch only forwards the call.
			PressReleaseProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("PASSIVE_1")) {
			NewsflashProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("PASSIVE_2")) {
			LiftoffProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("ULTI_1")) {
			ObituaryProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("ULTI_2")) {
			ExclusiveProcedure.togglePassive(entity);
		}
	}
}
