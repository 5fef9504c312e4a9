/*
 * Returns true while the entity's U13Level is below 35, so 34 gives true; a null entity gives
 * false.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class Skill3LockedProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return entity.getData(UModVariables.PLAYER_VARIABLES).U13Level < 35;
	}
}
