/*
 * Reads the player's CurrentTriggeredSkill string and passes the entity to the togglePassive
 * method of at most one skill class, chosen by exact, case-sensitive match. Ten slot names are
 * mapped: six skills, two passives and two ultimates.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

/**
 * Routes the currently triggered skill slot to its Boltbinder skill procedure.
 */
public class BoltbinderSkillManagerProcedure {
	public static void execute(Entity entity) {
		// A null entity returns before getData is called on it, which would otherwise throw.
		if (entity == null)
			return;
		// The player variables are fetched again in each branch. CurrentTriggeredSkill must not be
		// null, since equals is called on it.
		if (entity.getData(UModVariables.PLAYER_VARIABLES).CurrentTriggeredSkill.equals("SKILL_1")) {
			ThunderstrikeProcedure.togglePassive(entity);
		} else if (entity.getData(UModVariables.PLAYER_VARIABLES).CurrentTriggeredSkill.equals("SKILL_2")) {
			StormFieldProcedure.togglePassive(entity);
		} else if (entity.getData(UModVariables.PLAYER_VARIABLES).CurrentTriggeredSkill.equals("SKILL_3")) {
			RedirectProcedure.togglePassive(entity);
		} else if (entity.getData(UModVariables.PLAYER_VARIABLES).CurrentTriggeredSkill.equals("SKILL_4")) {
			StormSpinProcedure.togglePassive(entity);
		} else if (entity.getData(UModVariables.PLAYER_VARIABLES).CurrentTriggeredSkill.equals("SKILL_5")) {
			FlipKickProcedure.togglePassive(entity);
		} else if (entity.getData(UModVariables.PLAYER_VARIABLES).CurrentTriggeredSkill.equals("SKILL_6")) {
			ThunderclapProcedure.togglePassive(entity);
		} else if (entity.getData(UModVariables.PLAYER_VARIABLES).CurrentTriggeredSkill.equals("PASSIVE_1")) {
			LiveWireProcedure.togglePassive(entity);
		} else if (entity.getData(UModVariables.PLAYER_VARIABLES).CurrentTriggeredSkill.equals("PASSIVE_2")) {
			SparkJabProcedure.togglePassive(entity);
		} else if (entity.getData(UModVariables.PLAYER_VARIABLES).CurrentTriggeredSkill.equals("ULTI_1")) {
			// A slot name not listed here matches no branch and changes nothing.
			OverchargeProcedure.togglePassive(entity);
		} else if (entity.getData(UModVariables.PLAYER_VARIABLES).CurrentTriggeredSkill.equals("ULTI_2")) {
			SkyfallProcedure.togglePassive(entity);
		}
	}
}
