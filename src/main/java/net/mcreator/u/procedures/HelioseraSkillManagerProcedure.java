/*
 * Routes a triggered skill to its handler by reading CurrentTriggeredSkill from the entity's
 * player variables and calling togglePassive on the procedure matched to that slot name. Ten slot
 * names are handled: six SKILL slots, two PASSIVE slots and two ULTI slots.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class HelioseraSkillManagerProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Only the first matching branch runs, so one trigger starts at most one procedure; the
		// comparison is exact, so any other slot name falls through and nothing happens.
		if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_1")) {
			PrismShardProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_2")) {
			PrismVolleyProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_3")) {
			PrismScatterProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_4")) {
			PrismOrbProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_5")) {
			PrismRainProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_6")) {
			PrismHornetProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("PASSIVE_1")) {
			PrismBladesProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("PASSIVE_2")) {
			PrismWebProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("ULTI_1")) {
			ZenithShardProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("ULTI_2")) {
			PrismSwarmProcedure.togglePassive(entity);
		}
	}
}
