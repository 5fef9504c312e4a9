package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Ash Forest: a grove rises at the aimed ground point, cages up to {@code MAX_CAGES} nearby targets
	in place, burns everything in range at intervals and finally collapses with a burst that flings
	the targets outward. */
public class AshForestProcedure {
	public static final String SLOT = "ULTI_2";
	public static final int COOLDOWN = 1000;
	/** At most this many targets are caged per cast. */
	public static final int MAX_CAGES = 16;
	/** Maximum aiming distance from the caster. */
	public static final double RANGE = 40;
	/** Radius around the ground target that the cages, burns and collapse reach. */
	public static final double R = 9.0;
	/** Damage of each scheduled fire burst. */
	public static final float BURN_DAMAGE = 2f;
	/** Damage of the final collapse. */
	public static final float COLLAPSE_DAMAGE = 10f;

	public static boolean busy(Player p) {
		return CamaraCore.busy(p, SLOT);
	}

	public static void togglePassive(Entity entity) {
		if (entity instanceof Player p && !p.level().isClientSide() && p.isAlive() && !p.isSpectator()) {
			// A cast already running in SLOT blocks a second one.
			if (busy(p) || !SkillUse.allow(p, "CAMARA", SLOT)) return;
			ServerLevel level = (ServerLevel) p.level();
			Vec3 at = CamaraCore.aimPoint(p, RANGE, 0.5, 14, null);
			int id = CamaraCore.grow(level, 8, at, new Vec3(R, 0, 0));
			CamaraCore.pose(p, 16, 26);
			p.swing(InteractionHand.MAIN_HAND, true);
			CamaraCore.sound(level, at, SoundEvents.WARDEN_EMERGE, 1.8F, 1.1F);
			CamaraCore.sound(level, at, SoundEvents.ROOTED_DIRT_BREAK, 2.0F, 0.5F);
			CamaraCore.start(p, SLOT, new CamaraCore.Task() {
				// Ticks since cast. Cages at 12, rooting from 13 to 94, ignition at 60, burns at
				// 70/80/90, collapse at 95, end at 125.
				int t;
				final List<LivingEntity> caged = new ArrayList<>();
				final List<Vec3> spots = new ArrayList<>();

				@Override public double charge() {
					// Builds up until the collapse.
					return t >= 95 ? -1 : t / 95.0;
				}

				@Override public boolean tick() {
					t++;
					// Fires at t=6, 12 and 18 with pitch rising 0.56, 0.62, 0.68.
					if (t % 6 == 0 && t < 24) CamaraCore.sound(level, at, SoundEvents.MANGROVE_ROOTS_BREAK, 1.6F, 0.5F + t * 0.01F);
					if (t == 12) {
						// Cage the targets in range where they stand.
						for (LivingEntity e : CamaraCore.around(p, at, R, 3.0, 5.0)) {
							if (caged.size() >= MAX_CAGES) break;
							// The index is caged.size() before the add, so link indices match
							// positions in caged and spots.
							CamaraCore.link(level, id, e, caged.size());
							caged.add(e);
							spots.add(e.position());
							CamaraCore.sound(level, e.position(), SoundEvents.MANGROVE_ROOTS_PLACE, 1.2F, 0.6F);
						}
					}
					// Caged targets are rooted and pulled back if they drift from their spot.
					if (t > 12 && t < 95) {
						for (int i = 0; i < caged.size(); i++) {
							LivingEntity e = caged.get(i);
							// Dead targets stay in the list so the indices into spots stay
							// aligned.
							if (!e.isAlive() || e.isRemoved()) continue;
							CamaraCore.root(e);
							// Squared distances are compared, so the tolerance is 0.8 blocks.
							if (e.position().distanceToSqr(spots.get(i)) > 0.8 * 0.8) CamaraCore.holdAt(e, spots.get(i));
						}
					}
					// The grove ignites, then burns everything in range every 10 ticks.
					if (t == 60) {
						CamaraCore.state(level, id, at, net.minecraft.world.phys.Vec3.ZERO, 7);
						CamaraCore.sound(level, at, SoundEvents.BLAZE_SHOOT, 1.4F, 0.5F);
					}
					// Three bursts of 2 give 6 damage in total before the 10-damage collapse.
					if (t > 60 && t < 95 && (t - 60) % 10 == 0) {
						CamaraCore.sound(level, at, SoundEvents.FIRE_AMBIENT, 2.0F, 0.6F);
						for (LivingEntity e : CamaraCore.around(p, at, R, 3.0, 6.0))
							CamaraCore.hit(p, e, BURN_DAMAGE, net.minecraft.world.phys.Vec3.ZERO, 0, 0, 40);
					}
					// Collapse: everything in range is hit and flung outward from the centre.
					if (t == 95) {
						CamaraCore.state(level, id, at, net.minecraft.world.phys.Vec3.ZERO, 8);
						CamaraCore.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.6F, 0.6F);
						CamaraCore.sound(level, at, SoundEvents.FIRECHARGE_USE, 2.0F, 0.5F);
						// The collapse reaches 9.5, slightly past the cage and burn radius.
						for (LivingEntity e : CamaraCore.around(p, at, R + 0.5, 3.0, 6.0)) {
							// Points from the centre to the target. It is the zero vector for a
							// target standing exactly on the centre.
							net.minecraft.world.phys.Vec3 out = e.position().subtract(at);
							CamaraCore.hit(p, e, COLLAPSE_DAMAGE, out, 0.6, 0.5, 100);
							CamaraCore.hitFx(level, e.getBoundingBox().getCenter(), new net.minecraft.world.phys.Vec3(0, 1, 0), 1.3f);
						}
					}
					// Thirty ticks after the collapse, the grove resets and the task ends.
					if (t >= 125) {
						CamaraCore.state(level, id, at, net.minecraft.world.phys.Vec3.ZERO, 0);
						return false;
					}
					return true;
				}

				@Override public void stop() {
					// Also resets the grove when the task ends early.
					CamaraCore.state(level, id, at, net.minecraft.world.phys.Vec3.ZERO, 0);
				}
			});
		}
	}
}
