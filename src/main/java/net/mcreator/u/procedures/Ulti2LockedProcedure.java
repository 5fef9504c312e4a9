/*
 * Returns true while the entity's U13Level is below 70, and false for a null entity.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class Ulti2LockedProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// The comparison is strict, so level 69 gives true and level 70 gives false.
		return ((entity.getData(UModVariables.PLAYER_VARIABLES)).U13Level < 70);
	}
}
