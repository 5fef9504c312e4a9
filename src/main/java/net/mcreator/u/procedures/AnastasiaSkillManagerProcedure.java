/*
 * Dispatches on the string in CurrentTriggeredSkill to exactly one handler's togglePassive. Six
 * SKILL slots, two PASSIVE slots and two ULTI slots each map to a different procedure, and any
 * other value does nothing. Each comparison reads the player data again, and equals is called on
 * the stored field, so that field must be non-null once the entity is non-null.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

/**
 * Routes the currently triggered skill slot to the matching Anastasia skill handler.
 */
public class AnastasiaSkillManagerProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_1")) {
			InfernoTorrentProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_2")) {
			CinderCometProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_3")) {
			SearingLanceProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_4")) {
			FlameVortexProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_5")) {
			WildfireProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("SKILL_6")) {
			KindleProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("PASSIVE_1")) {
			// The PASSIVE_1 handler, BackdraftProcedure, starts a draw or keeps a running one
			// alive on each call, so repeated triggers while holding are expected.
			BackdraftProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("PASSIVE_2")) {
			FlameFormProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("ULTI_1")) {
			DoomsunProcedure.togglePassive(entity);
		} else if ((entity.getData(UModVariables.PLAYER_VARIABLES)).CurrentTriggeredSkill.equals("ULTI_2")) {
			HellfireRingProcedure.togglePassive(entity);
		}
	}
}
