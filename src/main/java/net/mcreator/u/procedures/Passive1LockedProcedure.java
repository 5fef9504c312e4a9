/*
 * Returns true while the entity's U13Level player variable is below 15.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.network.UModVariables;
import net.minecraft.world.entity.Entity;

public class Passive1LockedProcedure {
	public static boolean execute(Entity entity) {
		// A null entity gives false instead of throwing.
		if (entity == null)
			return false;
		return (entity.getData(UModVariables.PLAYER_VARIABLES)).U13Level < 15;
	}
}
