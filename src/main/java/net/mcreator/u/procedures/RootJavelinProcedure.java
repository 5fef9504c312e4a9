/*
 * Throws a root spear using two chained tasks. togglePassive plays a 10-tick wind-up under
 * SKILL_3, then throwSpear launches the spear as a second task under SKILL_3_FLY; busy() checks
 * only the first slot. The flight task switches on mode: 0 is flying, 1 is pinned in a creature
 * and 2 is stuck in a block. In modes 1 and 2 the task ends when t reaches stopAt.
 */
package net.mcreator.u.procedures;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RootJavelinProcedure {

	public static final String SLOT = "SKILL_3";
	public static final String SLOT_FLY = "SKILL_3_FLY";
	public static final int COOLDOWN = 140;
	public static final float DAMAGE = 10f;
	public static final float PIN_TICK = 1.5f;
	public static final float BURST_DAMAGE = 7f;
	public static final double BURST_R = 3.5;

	public static boolean busy(Player player) {
		return CamaraCore.busy(player, SLOT);
	}

	/**
	 * Spear spawn point: f is the horizontal forward vector from yaw, and r is f turned 90 degrees
	 * to the player's right. The result is 0.35 right, 0.15 up and 0.6 along the look from the
	 * eyes.
	 */
	public static Vec3 hand(Player player) {
		float yr = player.getYRot() * Mth.DEG_TO_RAD;
		Vec3 f = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
		Vec3 r = new Vec3(-f.z, 0, f.x);
		return player.getEyePosition().add(r.scale(0.35)).add(0, 0.15, 0).add(player.getLookAngle().scale(0.6));
	}

	public static void togglePassive(Entity entity) {
		if (!(entity instanceof Player player)) return;
		if (player.level().isClientSide() || !player.isAlive() || player.isSpectator()) return;
		if (busy(player)) return;
		if (!SkillUse.allow(player, "CAMARA", SLOT)) return;
		ServerLevel level = (ServerLevel) player.level();
		int formId = CamaraCore.grow(level, 9, player.position(), new Vec3(player.getId(), 0, 0));
		CamaraCore.pose(player, 4, 18);
		CamaraCore.sound(level, player.position(), SoundEvents.MANGROVE_ROOTS_BREAK, 1.0f, 0.7f);
		CamaraCore.sound(level, player.position(), SoundEvents.ROOTED_DIRT_PLACE, 1.0f, 0.6f);

		CamaraCore.start(player, SLOT, new CamaraCore.Task() {
			int t;
			public boolean tick() {
				t++;
				if (!CamaraCore.alive(player)) {
					stop();
					return false;
				}
				// The spear is thrown on the tenth tick, right after the wind-up form's state is
				// cleared.
				if (t < 10) return true;
				CamaraCore.state(level, formId, player.position(), Vec3.ZERO, 0);
				throwSpear(player, level);
				return false;
			}

			public void stop() {
				CamaraCore.state(level, formId, player.position(), Vec3.ZERO, 0);
			}
		});
	}

	private static void throwSpear(Player player, ServerLevel level) {
		Vec3 from = hand(player);
		// The spear launches at 2.6 blocks per tick, and fly() takes 0.025 off the vertical speed
		// each tick.
		Vec3 vel0 = player.getLookAngle().scale(2.6);
		int id = CamaraCore.grow(level, 3, from, vel0);
		player.swing(InteractionHand.MAIN_HAND, true);
		CamaraCore.sound(level, from, SoundEvents.TRIDENT_THROW.value(), 1.2f, 0.6f);
		CamaraCore.start(player, SLOT_FLY, new CamaraCore.Task() {
			Vec3 pos = from, vel = vel0;
			int t, mode, stopAt;
			Vec3 spot;
			LivingEntity pinned;

			public boolean tick() {
				t++;
				if (mode == 0) return fly();
				// While the pinned creature is alive, it is rooted and snapped back if it drifts
				// more than 0.5 blocks (0.25 squared) from where it was hit. If it dies, the spear
				// just waits for stopAt.
				if (mode == 1 && pinned.isAlive() && !pinned.isRemoved()) {
					CamaraCore.root(pinned);
					if (pinned.position().distanceToSqr(spot) > 0.25) CamaraCore.holdAt(pinned, spot);
					// Any 60 consecutive ticks contain exactly four multiples of 15, so a full pin
					// deals up to 4 × 1.5 = 6 extra damage.
					if (t % 15 == 0 && player.isAlive())
						CamaraCore.hit(player, pinned, PIN_TICK, Vec3.ZERO, 0, 0, 20);
				}
				if (t >= stopAt) {
					CamaraCore.state(level, id, pos, vel, 0);
					return false;
				}
				return true;
			}

			private boolean fly() {
				// The block clip shortens this tick's segment, so creatures behind a wall are not
				// swept.
				Vec3 next = pos.add(vel);
				BlockHitResult bh = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, player));
				Vec3 end = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation() : next;
				LivingEntity best = null;
				Vec3 bp = null;
				double bd = Double.MAX_VALUE;
				for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
						new AABB(pos, end).inflate(1.0), CamaraCore.foe(player))) {
					// Each box is grown by 0.3 and clipped against the segment, and the entry
					// point nearest to pos wins.
					Vec3 q = e.getBoundingBox().inflate(0.3).clip(pos, end).orElse(null);
					if (q != null && q.distanceToSqr(pos) < bd) {
						bd = q.distanceToSqr(pos);
						best = e;
						bp = q;
					}
				}
				if (best != null) {
					mode = 1;
					pinned = best;
					pos = bp;
					spot = best.position();
					// Pinning lasts 60 ticks, and the hit is given the spear's velocity.
					stopAt = t + 60;
					CamaraCore.hit(player, best, DAMAGE, vel, 0, 0, 60);
					best.setDeltaMovement(Vec3.ZERO);
					CamaraCore.link(level, id, best, 0);
					CamaraCore.state(level, id, bp, vel, 2);
					CamaraCore.hitFx(level, bp, vel, 1.3f);
					CamaraCore.sound(level, bp, SoundEvents.TRIDENT_HIT, 1.3f, 0.6f);
					CamaraCore.sound(level, bp, SoundEvents.MANGROVE_ROOTS_BREAK, 1.4f, 0.5f);
					return true;
				}
				if (bh.getType() == HitResult.Type.BLOCK) {
					// Pin the spear into the surface, then burst roots out of it.
					mode = 2;
					pos = end;
					stopAt = t + 40;
					Direction face = bh.getDirection();
					CamaraCore.state(level, id, end, vel, 3);
					// UP gives 1; otherwise the type is 1 + 100 × (3D data value + 1), so NORTH
					// (value 2) gives 301.
					int type = face == Direction.UP ? 1
							: 1 + 100 * (face.get3DDataValue() + 1);
					CamaraCore.grow(level, type, end, new Vec3(0.85, 0, 0));
					CamaraCore.sound(level, end, SoundEvents.TRIDENT_HIT_GROUND, 1.3f, 0.6f);
					CamaraCore.sound(level, end, SoundEvents.EVOKER_FANGS_ATTACK, 1.2f, 0.7f);
					// Burst: damage and push foes within BURST_R of the impact point.
					Vec3 n = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
					for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
							new AABB(end, end).inflate(BURST_R + 1.0), CamaraCore.foe(player))) {
						Vec3 c = e.getBoundingBox().getCenter();
						// The radius adds half the creature's width, so a 1-wide creature is
						// caught with its centre up to 4.0 blocks from the impact.
						if (c.distanceTo(end) > BURST_R + e.getBbWidth() * 0.5) continue;
						Vec3 out = c.subtract(end);
						// If the centre sits on the impact point, the push uses the face normal
						// instead of a zero vector.
						Vec3 push = out.lengthSqr() > 1.0e-4 ? out.normalize() : n;
						// The lift is 0.9 for a floor hit and 0.4 for walls and ceilings, because
						// a negative normal y is clamped to 0.
						CamaraCore.hit(player, e, BURST_DAMAGE, push, 1.0,
								0.4 + Math.max(0, n.y) * 0.5, 40);
						CamaraCore.hitFx(level, c, push, 0.9f);
					}
					return true;
				}
				pos = next;
				vel = vel.add(0, -0.025, 0);
				// A spear that hits nothing ends after 50 ticks.
				if (t > 50) {
					CamaraCore.state(level, id, pos, vel, 0);
					return false;
				}
				return true;
			}

			public void stop() {
				CamaraCore.state(level, id, pos, vel, 0);
			}
		});
	}
}
