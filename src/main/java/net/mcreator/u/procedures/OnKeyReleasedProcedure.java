/*
 * Reacts to a key release by only checking for a null entity; it does nothing else.
 */
package net.mcreator.u.procedures;

import net.minecraft.world.entity.Entity;

public class OnKeyReleasedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
	}
}
