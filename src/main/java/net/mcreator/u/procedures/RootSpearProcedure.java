/*
 * Raises root spears in one of two casts, picked by sneaking: a single spear at the aim point, or
 * a line of segments running forward. Each cast runs as a CamaraCore task under SKILL_1 and deals
 * damage hitT = 7 ticks after a spear or segment appears. segDist supplies the point-to-segment
 * distance for the single spear's hit test.
 */
package net.mcreator.u.procedures;

import java.util.HashSet;
import java.util.Set;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RootSpearProcedure {

	public static final String SLOT = "SKILL_1";
	public static final int COOLDOWN = 100;
	public static final double RANGE = 40.0;
	public static final double R = 1.9;
	public static final float DAMAGE = 8f;
	public static final double LIFT = 1.15;

	public static final int LINE_N = 7;
	public static final int LINE_GAP_T = 2;
	public static final double LINE_STEP = 1.55;
	public static final double LINE_R = 1.25;
	public static final double LINE_LIFT = 0.8;
	public static final float LINE_DAMAGE = 5f;

	public static boolean busy(Player player) {
		return CamaraCore.busy(player, SLOT);
	}

	public static void togglePassive(Entity entity) {
		if (!(entity instanceof Player player)) return;
		if (player.level().isClientSide() || !player.isAlive() || player.isSpectator()) return;
		if (busy(player)) return;
		if (!SkillUse.allow(player, "CAMARA", SLOT)) return;
		ServerLevel level = (ServerLevel) player.level();
		player.swing(InteractionHand.MAIN_HAND, true);
		if (player.isShiftKeyDown()) line(player, level);
		else single(player, level);
	}

	private static void single(Player player, ServerLevel level) {
		BoltCore.Aim aim = BoltCore.aim(player, RANGE, 0.5);
		Direction face = Direction.UP;
		Vec3 at;
		// Only a block face other than UP, such as a wall or ceiling, is used directly; entity
		// aims, floor hits and misses fall back to aimPoint with an upward spear.
		if (aim != null && aim.entity() == null && aim.block() != null
				&& aim.block().getDirection() != Direction.UP) {
			face = aim.block().getDirection();
			at = aim.block().getLocation();
		} else {
			at = CamaraCore.aimPoint(player, RANGE, 0.5, 10.0, null);
		}
		Vec3 n = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());

		// Random pose per cast.
		CamaraCore.pose(player, VARIANTS[player.getRandom().nextInt(VARIANTS.length)], 18);
		// The face is encoded into the grow type: UP gives 1, DOWN (3D value 0) gives 101 and EAST
		// (value 5) gives 601.
		int type = face == Direction.UP ? 1 : 1 + 100 * (face.get3DDataValue() + 1);
		int id = CamaraCore.grow(level, type, at, new Vec3(1, 0, 0));
		CamaraCore.sound(level, at, SoundEvents.ROOTED_DIRT_BREAK, 1.2f, 0.6f);
		Vec3 look = CamaraCore.flat(player);
		int hitT = 7;

		Vec3 tipEnd = at.add(n.scale(3.2)); // spear tip travels along the surface normal
		CamaraCore.start(player, SLOT, new CamaraCore.Task() {
			int t;

			public boolean tick() {
				t++;
				if (t == hitT) {
					CamaraCore.sound(level, at, SoundEvents.EVOKER_FANGS_ATTACK, 1.4f, 0.65f);
					// Hit foes within R of the spear segment.
					AABB box = new AABB(at, tipEnd).inflate(R + 1.0);
					for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
							CamaraCore.foe(player))) {
						Vec3 c = e.getBoundingBox().getCenter();
						// The distance to the spear segment minus half the creature's width, so
						// wider creatures are caught farther out.
						double d = segDist(c, at, tipEnd) - e.getBbWidth() * 0.5;
						if (d > R) continue;
						// The push is horizontal, away from the spear base, and falls back to the
						// player's flat look when the creature stands on the base.
						Vec3 out = new Vec3(c.x - at.x, 0, c.z - at.z);
						// Floor spears knock up, ceiling spears knock down, wall spears push along the normal.
						if (n.y > 0.5) {
							CamaraCore.hit(player, e, DAMAGE, out.lengthSqr() > 1.0e-4 ? out.normalize() : look, 0.35, LIFT, 40);
						} else if (n.y < -0.5) {
							CamaraCore.hit(player, e, DAMAGE, out.lengthSqr() > 1.0e-4 ? out.normalize() : look, 0.3, -0.9, 40);
						} else {
							CamaraCore.hit(player, e, DAMAGE, n, 1.4, 0.35, 40);
						}
						CamaraCore.hitFx(level, c, n, 1.0f);
					}
				}
				// The task runs through tick 8 and returns false on tick 9, two ticks after the
				// hit.
				return t < hitT + 2;
			}
		});
		ignore(id);
	}

	// Pose variants for a single cast.
	private static final int[] VARIANTS = {
			1, 17, 18, 19
	};
	// Pose variants for the line cast.
	private static final int[] LINE_VARIANTS = {
			1, 17, 19
	};

	private static void line(Player player, ServerLevel level) {
		CamaraCore.pose(player, LINE_VARIANTS[player.getRandom().nextInt(LINE_VARIANTS.length)], 22);
		Vec3 dir = CamaraCore.flat(player);
		// Ids of creatures already struck, so overlapping segments damage each creature only once
		// per cast.
		Set<Integer> hitOnce = new HashSet<>();
		int hitT = 7;
		CamaraCore.start(player, SLOT, new CamaraCore.Task() {
			int t, spawned;
			// Height of the last placed segment; each ground probe starts 1 block above it.
			double lastY = player.getY();
			final Vec3[] at = new Vec3[LINE_N];
			final int[] born = new int[LINE_N];
			boolean blocked;

			public boolean tick() {
				t++;
				// A segment spawns on ticks 1, 3, 5 and so on up to 13. Its base comes from the
				// player's current position, so the line follows a moving player.
				if (!blocked && spawned < LINE_N && (t - 1) % LINE_GAP_T == 0) {
					Vec3 c = player.position().add(dir.scale(1.8 + spawned * LINE_STEP));
					Vec3 g = BoltCore.ground(level, c.x, c.z, lastY + 1.0);
					// A height change over 3.2 blocks from the previous segment stops the line for
					// good.
					if (Math.abs(g.y - lastY) > 3.2) blocked = true;
					else {
						lastY = g.y;
						at[spawned] = g;
						born[spawned] = t;
						CamaraCore.grow(level, 1, g, new Vec3(0.7, spawned, 0));
						if (spawned % 2 == 0)
							CamaraCore.sound(level, g, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.7f);
						spawned++;
					}
				}
				// Each segment hits once its grow animation finishes.
				for (int i = 0; i < spawned; i++) {
					// Segment i hits exactly 7 ticks after it was born.
					if (t - born[i] == hitT) {
						CamaraCore.sound(level, at[i], SoundEvents.EVOKER_FANGS_ATTACK, 0.9f, 0.8f + i * 0.03f);
						for (LivingEntity e : CamaraCore.around(player, at[i], LINE_R, 1.0, 2.6)) {
							if (!hitOnce.add(e.getId())) continue;
							CamaraCore.hit(player, e, LINE_DAMAGE, dir, 0.4, LINE_LIFT, 30);
							CamaraCore.hitFx(level, e.position().add(0, e.getBbHeight() * 0.4, 0), new Vec3(0, 1, 0), 0.8f);
						}
					}
				}
				int last = spawned == 0 ? 0 : born[spawned - 1];
				// && binds first, so the task keeps running while segments may still spawn, or
				// until two ticks after the last segment's hit. With all 7 spawned, the last is
				// born on tick 13 and the task ends on tick 22; if the first probe is blocked, it
				// ends on tick 9.
				return !blocked && spawned < LINE_N || t < last + hitT + 2;
			}
		});
	}

	private static void ignore(int ignored) {
	}

	/**
	 * Clamps the projection of c onto ab to [0, 1] and measures to that point; a zero-length
	 * segment gives the distance to a. Example: a = (0,0,0), b = (0,3,0), c = (1,5,0) projects to
	 * 15/9, which is clamped to 1, giving √5 ≈ 2.24.
	 */
	static double segDist(Vec3 c, Vec3 a, Vec3 b) {
		Vec3 ab = b.subtract(a);
		double t = ab.lengthSqr() < 1.0e-9 ? 0
				: Math.max(0, Math.min(1, c.subtract(a).dot(ab) / ab.lengthSqr()));
		return c.distanceTo(a.add(ab.scale(t)));
	}
}
