package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>SKILL 4 · BOLTBINDER — 뇌공전</b>
 *
 * <p>누르고 있는 동안 제자리에서 충전하고, 떼거나 최대 보유 시간이 지나면
 * 충전량에 비례한 거리만큼 회전하며 전진한다. 전진 중에는 몸에 닿는 대상을
 * 한 번씩 타격하고, 주변으로 잔전을 튀긴다.</p>
 *
 * <p>전진 방향은 시선을 따라 서서히 휜다(0.12 lerp). 거리는 3칸에서 13칸까지다.</p>
 *
 * <p>Storm 상태면 타격력이 25% 늘어난다.</p>
 */
public class StormSpinProcedure {
	public static final String SLOT = "SKILL_4";

	public static final int COOLDOWN = 160;

	/** 풀차지 도달 (tick). */
	public final static int FULL = 90;

	/** 풀차지 뒤 더 누를 수 있는 시간 (tick) — 넘으면 자동으로 전진한다. */
	public final static int OVER_HOLD = 40;

	/** 전진 거리 범위 (블록). */
	public final static double MIN_RANGE = 3;
	public final static double MAX_RANGE = 13;

	/** 전진 속도 (블록/tick). */
	public final static double SPEED = 1.0;

	/** 전진 방향이 시선을 따라가는 비율. */
	public final static double STEER = 0.12;

	private static final class SpinState {
		UUID owner;
		ServerLevel level;

		/** 보류 시간 — 차지의 재료. */
		int age;
		/** 전진 시간 — 종결 타이머. */
		int spinAge;
		int spinTicks;
		float charge;
		boolean spinning;
		boolean storm;
		Vec3 dir;
		/** 이미 맞은 대상 — 한 번의 전진에서 대상마다 한 번만 맞는다. */
		final Set<Integer> hit = new HashSet<>();
	}

	private static final Map<UUID, SpinState> ACTIVE = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(StormSpinProcedure.class);
	}

	public static boolean busy(Player player) {
		return ACTIVE.containsKey(player.getUUID());
	}

	/** 충전 진행률 — HUD 바용. 발동 중이 아니거나 전진 단계면 -1. */
	public static double hudCharge(Player player) {
		SpinState state = ACTIVE.get(player.getUUID());
		return state != null && !state.spinning ? state.charge : -1;
	}

	/**
	 * 홀드 시작 — 충전 상태를 등록한다.
	 */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.level().isClientSide() || !player.isAlive() || player.isSpectator())
			return;

		if (ACTIVE.containsKey(player.getUUID()))
			return;

		if (!SkillUse.allow(player, "BOLTBINDER", SLOT))
			return;

		SpinState state = new SpinState();
		state.owner = player.getUUID();
		state.level = (ServerLevel) player.level();
		state.storm = BoltCore.storm(player);
		ACTIVE.put(player.getUUID(), state);

		BoltCore.startHold(player);
		BoltCore.pose(player, 2, 999);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (ACTIVE.isEmpty())
			return;

		// Removal goes through the iterator because states finish mid-loop.
		Iterator<SpinState> it = ACTIVE.values().iterator();
		while (it.hasNext()) {
			SpinState state = it.next();
			Player player = state.level.getServer().getPlayerList().getPlayer(state.owner);

			// Dropping the owner, changing level or switching character ends the skill at once, in
			// any phase, with the hold ended and the pose reset when the owner can be found.
			if (player == null || !player.isAlive() || player.level() != state.level
					|| !"BOLTBINDER".equals(SkillUse.character(player))) {
				if (player != null) {
					if (!state.spinning)
						BoltCore.endHold(player);
					BoltCore.pose(player, 0, 0);
				}
				it.remove();
				continue;
			}

			if (!state.spinning) {
				/* 보류 중 — 제자리에서 충전. */
				state.age++;
				// Charge rises linearly over FULL ticks. Age 45 gives 0.5.
				state.charge = Mth.clamp(state.age / (float) FULL, 0, 1);

				/* 충전 중에는 크게 감속한다. */
				player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 3, false, false, false));
				if (state.age % 4 == 0)
					BoltCore.crackle(player, state.charge, 5);
				if (state.age == FULL)
					BoltCore.crackle(player, 1.5f, 2);

				// Release is ignored for the first 2 ticks. Holding past FULL + OVER_HOLD (130
				// ticks) launches automatically.
				if (!BoltCore.held(player) && state.age > 2 || state.age >= FULL + OVER_HOLD) {
					launch(state, player);
				}
				continue;
			}

			/* 전진 단계 — spinTicks가 지나면 끝난다. */
			state.spinAge++;
			player.resetFallDistance();
			spin(state, player);

			if (state.spinAge >= state.spinTicks) {
				BoltCore.pose(player, 0, 0);
				it.remove();
			}
		}
	}

	private static void launch(SpinState state, Player player) {
		BoltCore.endHold(player);
		player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
		state.spinning = true;
		state.dir = player.getLookAngle();

		double range = range(state.charge);
		// The extra tick makes sure the full distance is covered. Full charge: ceil(13 / 1.0) + 1
		// = 14 ticks.
		state.spinTicks = Mth.ceil(range / SPEED) + 1;

		/* 전진 자세의 길이는 거리에 비례한다. */
		BoltCore.pose(player, 3, (int) Math.round(range * 10));
	}

	/** 차지에 따른 전진 거리. */
	public static double range(float charge) {
		// Linear from 3 to 13 blocks. Charge 0.5 gives 8.
		return MIN_RANGE + (MAX_RANGE - MIN_RANGE) * charge;
	}

	private static void spin(SpinState state, Player player) {
		ServerLevel level = state.level;
		// Each tick turns 12% toward the current look direction. Renormalizing keeps the speed at
		// 1 block per tick.
		state.dir = state.dir.lerp(player.getLookAngle(), STEER).normalize();

		RandomSource random = level.random;
		Vec3 center = BoltCore.chest(player);
		// Ranges from 3 to 9 by charge. Storm gives ×1.25, so 11.25 at full charge.
		float dmg = (3.0f + 6.0f * state.charge) * (state.storm ? 1.25f : 1);

		/* 몸 주변의 대상 — 대상마다 한 번만 맞는다. */
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(1.3),
				target -> BoltCore.valid(player, target))) {
			// Keyed by entity id within this launch only. A new cast starts with a fresh set.
			if (state.hit.add(e.getId())) {
				Vec3 off = e.position().subtract(player.position());
				// Knockback is pushed sideways off the path. A target dead ahead falls back to a
				// flat perpendicular.
				Vec3 side = off.subtract(state.dir.scale(off.dot(state.dir)));
				if (side.lengthSqr() < 0.01)
					side = new Vec3(-state.dir.z, 0, state.dir.x);
				BoltCore.hit(level, player, e, dmg, 80, side.add(state.dir.scale(0.5)), 0.8 + 0.4 * state.charge, 0.35);
				BoltCore.arc(level, center, BoltCore.chest(e), BoltCore.nextSeed(), 0x2c | (state.storm ? 1 : 0), 0, 0);
			}
		}

		/* 2tick마다 잔전 — 가까운 대상을 무작위로 골라 맞히고, 없으면 허공으로 튄다. */
		if (state.spinAge % 2 == 0) {
			// Charge above 0.5 adds a second spark per burst.
			int n = 1 + (state.charge > 0.5f ? 1 : 0);
			for (int i = 0; i < n; i++) {
				LivingEntity near = null;
				// 25 is 5 squared, matching the 5-block search box. The 60% roll per candidate
				// makes the pick random but biased toward closer targets.
				double best = 25;
				for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
						new AABB(center, center).inflate(5), target -> BoltCore.valid(player, target))) {
					double dist = BoltCore.chest(e).distanceToSqr(center);
					if (dist < best && random.nextFloat() < 0.6f) {
						best = dist;
						near = e;
					}
				}
				Vec3 to;
				if (near != null) {
					to = BoltCore.chest(near);
					BoltCore.hit(level, player, near, 2.0f + 2.0f * state.charge, 40, to.subtract(center), 0.15, 0.05);
				} else {
					Vec3 side = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.5, random.nextGaussian());
					// Drops the forward part so stray sparks fan out sideways and trail slightly
					// behind.
					side = side.subtract(state.dir.scale(side.dot(state.dir)))
							.normalize().scale(1.0 + 1.2 * random.nextDouble());
					to = center.add(side).add(state.dir.scale(-0.3 - 0.5 * random.nextDouble()));
				}
				BoltCore.arc(level, center, to, BoltCore.nextSeed(), 0xac | (state.storm ? 1 : 0), 0, 0);
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE.clear();
	}
}
