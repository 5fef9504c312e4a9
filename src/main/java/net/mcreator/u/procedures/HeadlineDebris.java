package net.mcreator.u.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Die Flugbahn geschleuderter Truemmer: jeden Tick zuerst Schwerkraft,
 * dann die Kollision mit dem ersten Block auf dem Weg, dann der
 * Luftwiderstand.
 */
public final class HeadlineDebris {

	private HeadlineDebris() {
	}

	/** Erdanziehung pro Flugtick. */
	public static final double GRAVITY = 2 / 50.0;
	/** Luftwiderstand: jeder Tick bremst auf 98 Prozent. */
	public static final double DRAG = 0.98;
	/** Hoechstzahl der Flugticks. */
	public static final int MAX_TICKS = 4 * 40;

	/**
	 * Ein Tick des Wurfs.
	 *
	 * @param pos  Position — wird fortgeschrieben
	 * @param vel  Geschwindigkeit — Schwerkraft und, solange die Luft klar
	 *             ist, Luftwiderstand werden eingerechnet
	 * @return die Zelle vor der getroffenen Blockflaeche, oder {@code null}
	 */
	public static BlockPos step(Level level, double[] pos, double[] vel) {
		// Gravity is added before the clip, so the swept segment already contains this tick's
		// fall, e.g. vy 0 → -0.04.
		vel[1] -= GRAVITY;

		Vec3 from = new Vec3(pos[0], pos[1], pos[2]);
		Vec3 to = from.add(vel[0], vel[1], vel[2]);
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				CollisionContext.empty()));
		// A start that is already inside a block doesn't count as a hit, so the debris moves on
		// freely.
		if (hit.getType() == HitResult.Type.BLOCK && !hit.isInside()) {
			// Wand oder Decke — kein Durchstoß: das Ding bleibt in der
			// Zelle vor der getroffenen Flaeche stehen
			BlockPos cell = hit.getBlockPos().relative(hit.getDirection());
			Vec3 c = Vec3.atCenterOf(cell);
			pos[0] = c.x;
			pos[1] = c.y;
			pos[2] = c.z;
			return cell;
		}
		pos[0] = to.x;
		pos[1] = to.y;
		pos[2] = to.z;
		// Drag only applies in free flight, e.g. vy -0.04 → -0.0392. A hit returns the velocity
		// without drag.
		vel[0] *= DRAG;
		vel[1] *= DRAG;
		vel[2] *= DRAG;
		return null;
	}
}
