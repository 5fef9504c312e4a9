/*
 * Drops a series of lightning strikes around the point the player aims at, and blocks recasting
 * until the last strike lands. togglePassive checks the player, busy() and SkillUse, picks radius
 * and count by storm state, then queues each strike through BoltCore.later. Each queued strike
 * looks up its owner again and hits either a random valid foe inside the circle or a random ground
 * point. UNTIL holds, per player UUID, the game time when busy() stops being true, and is emptied
 * when the server stops.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * <b>SKILL 2 · BOLTBINDER — 낙뢰장</b>
 *
 * <p>시선 끝을 중심으로 일정 간격을 두고 낙뢰를 여러 번 떨어뜨린다.
 * 일부 낙뢰는 범위 안의 적을 직접 노리고, 나머지는 범위 안 무작위 지점에 떨어진다.
 * Storm 상태면 범위와 낙뢰 수가 늘어난다.</p>
 */
public class StormFieldProcedure {
	public static final String SLOT = "SKILL_2";

	public static final int COOLDOWN = 160;

	/** 낙뢰 간격 (tick). */
	private final static int GAP = 5;

	/**
	 * Player UUID to the game time when the lock expires; entries are replaced rather than
	 * removed.
	 */
	private static final Map<UUID, Long> UNTIL = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(StormFieldProcedure.class);
	}

	public static boolean busy(Player player) {
		Long t = UNTIL.get(player.getUUID());
		return t != null && player.level().getGameTime() < t;
	}

	/**
	 * 시선 끝을 중심으로 낙뢰장을 깐다.
	 * 마지막 낙뢰가 떨어질 때까지 재발동을 막는다.
	 */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.level().isClientSide() || !player.isAlive() || player.isSpectator())
			return;

		if (busy(player))
			return;

		if (!SkillUse.allow(player, "BOLTBINDER", SLOT))
			return;

		BoltCore.Aim aim = BoltCore.aim(player, 56, 0.5);
		if (aim == null)
			return;

		ServerLevel level = (ServerLevel) player.level();
		boolean storm = BoltCore.storm(player);

		Vec3 center = aim.point();
		double radius = storm ? 7.5 : 6.0;
		int count = storm ? 10 : 7;
		// One generator is shared by all queued strikes, so its later draws happen at strike time,
		// in the order the strikes run.
		RandomSource random = RandomSource.create(BoltCore.nextSeed());

		BoltCore.pose(player, 10, count * GAP + 6);

		int lastAt = 0;
		for (int i = 0; i < count; i++) {
			// Example: i = 3 fires at tick 15, 16 or 17; the jitter stays below GAP, so the last
			// iteration has the largest delay.
			int at = i * GAP + random.nextInt(3);
			lastAt = at;
			BoltCore.later(level, at, () -> {
				Player owner = level.getPlayerByUUID(player.getUUID());
				if (owner == null || !owner.isAlive())
					return;

				LivingEntity target = null;
				// 45% of strikes try for a foe; the box reaches 8 blocks up and down, and the
				// horizontal check trims it to a circle.
				if (random.nextFloat() < 0.45f) {
					List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class,
							new AABB(center, center).inflate(radius, 8, radius),
							e -> BoltCore.valid(owner, e) && e.position().subtract(center).horizontalDistanceSqr() < radius * radius);
					if (!foes.isEmpty())
						target = foes.get(random.nextInt(foes.size()));
				}

				Vec3 pt;
				if (target != null) {
					pt = target.position();
				} else {
					double angle = random.nextDouble() * (float) (Math.PI * 2);
					// The square root spreads points evenly over the disc area instead of bunching
					// them at the centre.
					double dist = Math.sqrt(random.nextDouble()) * radius;
					pt = BoltCore.ground(level, center.x + Math.cos(angle) * dist, center.z + Math.sin(angle) * dist, center.y);
				}
				ThunderstrikeProcedure.strikeAt(owner, pt, target, storm, true, 0.85f, 0.7f, 0.0, null);
			});
		}
		// Locks until the last strike's delay plus the strike's leader time, plus one tick.
		UNTIL.put(player.getUUID(), level.getGameTime() + lastAt + ThunderstrikeProcedure.leader(storm) + 1L);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Clears the locks so game times from a stopped server cannot carry into the next one.
		UNTIL.clear();
	}
}
