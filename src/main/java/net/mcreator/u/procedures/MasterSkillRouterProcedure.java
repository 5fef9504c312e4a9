/*
 * Routes a skill trigger to one character's skill manager, chosen by the entity's ActiveCharacter
 * player variable. The code compares that value, case-sensitively, against six fixed names and
 * calls the manager for the first match. A null entity or a name that matches none of the six does
 * nothing.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class MasterSkillRouterProcedure {
	public static void execute(Entity entity) {
		if (entity == null) {
			return;
		}
		// The variable is read again for each branch, so a later name such as "CAMARA" is reached
		// only after the five earlier comparisons fail.
		if (((entity.getData(UModVariables.PLAYER_VARIABLES)).ActiveCharacter).equals("ANASTASIA")) {
			AnastasiaSkillManagerProcedure.execute(entity);
		} else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).ActiveCharacter).equals("REDOLANTMAN")) {
			RedolantManSkillManagerProcedure.execute(entity);
		} else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).ActiveCharacter).equals("HELIOSERA")) {
			HelioseraSkillManagerProcedure.execute(entity);
		} else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).ActiveCharacter).equals("BOLTBINDER")) {
			BoltbinderSkillManagerProcedure.execute(entity);
		} else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).ActiveCharacter).equals("SOLARION")) {
			SolarionSkillManagerProcedure.execute(entity);
		} else if (((entity.getData(UModVariables.PLAYER_VARIABLES)).ActiveCharacter).equals("CAMARA")) {
			CamaraSkillManagerProcedure.execute(entity);
		}
	}
}
