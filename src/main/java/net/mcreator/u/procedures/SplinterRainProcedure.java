/*
 * While the skill key is held, fires shots alternately from two wing points behind the player
 * toward whatever the player is aiming at, and moves every shot on the server each tick with
 * gravity, block collision and entity hits. togglePassive checks the player, reuses the wings id
 * from CinderWingsProcedure when it is non-negative or grows a new model, then passes an anonymous
 * Task to CamaraCore.start. That task's tick raises a single age counter that drives the HUD
 * charge, the close decision, the firing rhythm and the stepping of its own shot list. Shot ids
 * come from one static counter shared by every task.
 */
package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>SKILL 5 · CAMARA — 재 날개 파편 연사.</b>
 *
 * <p>누르고 있는 동안 등 뒤 좌우 날개 축에서 번갈아 파편을 쏜다.
 * {@link CinderWingsProcedure}의 날개가 전개돼 있으면 그 날개를 그대로 쓴다.</p>
 */
public class SplinterRainProcedure {
	public static final String SLOT = "SKILL_5";

	public static final int COOLDOWN = 160;

	public final static double SPEED = 2.10;
	public final static double GRAVITY = 0.018;
	/** 명중 레이캐스트 길이 (블록). */
	public final static double AIM_RANGE = 64;
	/** 분산. */
	public final static double SPREAD = 0.035;

	/** 파편 수명 (tick). */
	public final static int LIFE = 40;
	public final static float DAMAGE = 2.5f;

	/** 날개 축 위치 — 등 사선. */
	public final static double TIP_UP = 2.35;
	public final static double TIP_SIDE = 1.35;
	public final static double TIP_BACK = 0.35;

	public static boolean busy(Player player) {
		return CamaraCore.busy(player, SLOT);
	}

	/**
	 * Static, so ids are unique across all running tasks; it wraps back to 1 past two billion,
	 * before int overflow.
	 */
	private static int shotIds = 1;

	private static final class Shot {
		final int id;
		Vec3 pos;
		Vec3 vel;
		int age;

		Shot(int id, Vec3 pos, Vec3 vel) {
			this.id = id;
			this.pos = pos;
			this.vel = vel;
		}
	}

	/** 날개 축 위치 — side는 1(오른쪽) 또는 -1(왼쪽). */
	public static Vec3 tip(Player player, int side) {
		float yaw = player.getYRot() * (float) (Math.PI / 180.0);
		Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
		Vec3 right = new Vec3(-forward.z, 0, forward.x);
		// Worked example at yaw 0: forward is (0,0,1) and right is (-1,0,0), so side 1 lands at
		// position + (-1.35, 2.35, -0.35).
		return player.position().add(0, TIP_UP, 0).add(right.scale(TIP_SIDE * side)).add(forward.scale(-TIP_BACK));
	}

	public static void togglePassive(Entity entity) {
		if (!(entity instanceof Player player) || player.level().isClientSide() || !player.isAlive() || player.isSpectator())
			return;
		if (busy(player) || !SkillUse.allow(player, "CAMARA", SLOT))
			return;

		ServerLevel level = (ServerLevel) player.level();

		/* ============================================================
		   날개가 전개된 상태라면 그 날개를 그대로 쓴다.
		   아니면 날개 모델을 새로 띄운다.
		   ============================================================ */
		final int fromWings = CinderWingsProcedure.wingsId(player);
		// A non-negative id means the wings are already deployed, so that model gets state 9
		// instead of a new model.
		final boolean usePassive = fromWings >= 0;
		final int id = usePassive ? fromWings
				: CamaraCore.grow(level, 5, player.position(), new Vec3(player.getId(), 0, 0));
		if (usePassive)
			CamaraCore.state(level, id, player.position(), Vec3.ZERO, 9);
		CamaraCore.startHold(player);
		CamaraCore.pose(player, 7, 999);
		CamaraCore.sound(level, player.position(), SoundEvents.MANGROVE_ROOTS_BREAK, 1.2f, 0.6f);

		CamaraCore.start(player, SLOT, new CamaraCore.Task() {
			// Starting at 6 when the wings are reused leaves only 2 of the 8 unfold ticks before
			// firing begins.
			int age = usePassive ? 6 : 0;
			int side = 1;
			int closed = -1;

			/** HUD 표시값 — 전개 중 차오르고, 연사 중 줄어들며, 닫힌 뒤에는 -1. */
			@Override
			public double charge() {
				if (closed >= 0)
					return -1;
				// Example: age 4 gives 0.5 while unfolding; age 48 gives 1 - 40/80 = 0.5; age 88
				// gives 0.
				if (age < 8)
					return (double) age / 8;
				return 1.0 - Math.min(1.0, (age - 8) / 80.0);
			}

			final List<Shot> shots = new ArrayList<>();

			@Override
			public boolean tick() {
				age++;

				boolean keep = CamaraCore.alive(player);
				if (closed < 0) {
					// && binds tighter than ||, so releasing the key only counts after the 8-tick
					// unfold; a dead owner or age 88 closes at any time.
					if (!keep || age >= 8 && !CamaraCore.held(player) || age >= 88) {
						/* 손을 떼거나 최대 시간이 지나면 날개를 닫는다. */
						closed = age;
						CamaraCore.endHold(player);
						CamaraCore.state(level, id, player.position(), Vec3.ZERO, usePassive ? 10 : 1);
						CamaraCore.pose(player, 0, 0);
					}
				}

				// Fires at ages 8, 11, … 86, which is at most 27 shots, because age 88 closes the
				// wings before this check.
				if (closed < 0 && age >= 8 && (age - 8) % 3 == 0)
					fire();
				// Runs after closing as well, so shots already in flight finish their paths.
				step();

				if (closed < 0)
					return true;
				// After closing, the task ends only once the list is empty and the grace period
				// has passed (2 ticks for reused wings, 10 otherwise).
				return !shots.isEmpty() || age < closed + (usePassive ? 2 : 10);
			}

			/** 두 축에서 교대 발사. */
			private void fire() {
				Vec3 eye = player.getEyePosition();
				Vec3 end = eye.add(player.getLookAngle().scale(AIM_RANGE));
				BlockHitResult bh = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
				// When no block is hit, the aim falls back to the ray end, 64 blocks out.
				Vec3 aim = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation() : end;

				BoltCore.Aim boltAim = BoltCore.aim(player, AIM_RANGE, 0.4);
				// An entity picked by BoltCore.aim overrides the block point, and the shot aims at
				// the centre of its box.
				if (boltAim != null && boltAim.entity() != null)
					aim = boltAim.entity().getBoundingBox().getCenter();

				Vec3 from = tip(player, side);
				side = -side;

				double dist = aim.distanceTo(from);
				Vec3 dir = aim.subtract(from).normalize();
				double t = dist / SPEED;
				// Adds lift against gravity over the flight time, e.g. a 21-block distance gives t
				// = 10 and lift 0.018 × 10 × 0.5 = 0.09.
				Vec3 vel = dir.scale(SPEED).add(0, GRAVITY * t * 0.5, 0);
				/* 분산. */
				vel = vel.add((player.getRandom().nextDouble() - 0.5) * SPREAD * 2, (player.getRandom().nextDouble() - 0.5) * SPREAD * 2,
						(player.getRandom().nextDouble() - 0.5) * SPREAD * 2);

				Shot shot = new Shot(shotIds++, from, vel);
				if (shotIds > 2_000_000_000)
					shotIds = 1;
				shots.add(shot);

				// The shot id sent here is the same one sent with this shot's impact effect in
				// step().
				SkillFx.play(level, (byte) -93, from, vel, player.getId(), shot.id);
				// Fire ages step by 3, so this sounds on every second shot (8, 14, 20, …).
				if (age % 2 == 0)
					CamaraCore.sound(level, from, SoundEvents.FIRECHARGE_USE, 0.25f, 1.6f + player.getRandom().nextFloat() * 0.3f);
			}

			private void step() {
				Iterator<Shot> it = shots.iterator();
				while (it.hasNext()) {
					Shot shot = it.next();
					shot.age++;

					Vec3 next = shot.pos.add(shot.vel);

					BlockHitResult bh = level.clip(
							new ClipContext(shot.pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
					Vec3 stop = bh.getType() == HitResult.Type.BLOCK ? bh.getLocation() : next;

					/* 이번 구간에서 가장 먼저 닿는 엔티티를 고른다. */
					LivingEntity best = null;
					double bd = Double.MAX_VALUE;
					Vec3 bp = null;
					for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
							new AABB(shot.pos, stop).inflate(0.6), CamaraCore.foe(player))) {
						Vec3 hitPoint = e.getBoundingBox().inflate(0.25).clip(shot.pos, stop).orElse(null);
						// Keeps the entity whose inflated box is entered closest to the segment
						// start.
						if (hitPoint != null && hitPoint.distanceToSqr(shot.pos) < bd) {
							bd = hitPoint.distanceToSqr(shot.pos);
							best = e;
							bp = hitPoint;
						}
					}

					if (best != null) {
						CamaraCore.hit(player, best, DAMAGE, shot.vel, 0.15, 0, 30);
						SkillFx.play(level, (byte) -94, bp, shot.vel, 1.0f, shot.id);
						it.remove();
						continue;
					}
					if (bh.getType() == HitResult.Type.BLOCK) {
						SkillFx.play(level, (byte) -94, stop, shot.vel, 0.0f, shot.id);
						it.remove();
						continue;
					}

					// Position advances before gravity is applied, so each tick's move uses the
					// previous velocity.
					shot.pos = next;
					shot.vel = shot.vel.add(0, -GRAVITY, 0);
					// The check comes after the increment, so a shot that hits nothing is removed
					// on its 41st step.
					if (shot.age > LIFE)
						it.remove();
				}
			}

			@Override
			public void stop() {
				// Uses state 10 for reused wings and 0 for a new model, unlike the 1 set by a
				// normal close in tick.
				CamaraCore.endHold(player);
				CamaraCore.state(level, id, player.position(), Vec3.ZERO,
						usePassive ? 10 : 0);
			}
		});
	}
}
