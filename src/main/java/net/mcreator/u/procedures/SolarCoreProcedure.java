/*
 * Runs a timed self-buff per player, keyed by UUID in CORES: togglePassive starts an ignite phase
 * that holds the player in place, and each server tick then advances that player's state. When age
 * reaches IGNITE, the hold is released and three attribute modifiers are applied, while
 * environment pushes nearby things and displaces liquid on most later ticks. A press after
 * ignition, with no leap running and rearm at zero, makes leap compute a velocity that the tick
 * loop forces for LEAP_TICKS ticks. The state is dropped and end strips the modifiers once age
 * passes DURATION + IGNITE, or when the player dies, leaves the level or stops being SOLARION.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 솔라 코어 — ULTI_2 로 점화. 점화 후 지속 시간 동안 이동 속도/넉백 저항/공격력 버프,
 * 주변 밀기와 액체 밀어내기. 활성 중 다시 누르면 시선 방향으로 도약한다.
 */
@SuppressWarnings("unused")
public class SolarCoreProcedure {
	public static final String SLOT = "ULTI_2";
	public static final int COOLDOWN = 900;
	public static final int IGNITE = 12; // 선딜 후 불이 붙는 틱
	/**
	 * Expiry is checked as age > DURATION + IGNITE, so the buff lasts about DURATION ticks counted
	 * from ignition, not from the first press.
	 */
	public static final int DURATION = 400; // 지속 20초
	public static final int LEAP_TICKS = 7; // 도약 비행 틱
	public static final int LEAP_REARM = 12; // 도약 재사용 대기 틱

	/**
	 * Used both as the length of the enemy search along the look line and as the maximum
	 * block-clip distance.
	 */
	private static final double LEAP_RANGE = 10.0;

	// 틱당 블록 파괴 상한
	private static final int MAX_BREAK_PER_TICK = 14;

	static {
		NeoForge.EVENT_BUS.register(SolarCoreProcedure.class);
	}

	/**
	 * Fixed ids let set update the same modifier on each ignition and remove exactly that modifier
	 * later, so repeated activations replace rather than stack.
	 */
	private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("u_",
			"solar_core_speed");
	private static final ResourceLocation KB_ID = ResourceLocation.fromNamespaceAndPath("u_",
			"solar_core_knockback");
	private static final ResourceLocation DMG_ID = ResourceLocation.fromNamespaceAndPath("u_",
			"solar_core_damage");

	private static final class SolarCoreState {
		ServerLevel level;
		int age; // 시작 후 경과 틱
		int leapAge = -1; // 도약 비행 경과(-1=아님)
		int rearm; // 도약 재발동 대기
		/**
		 * Computed once in leap and re-applied unchanged each flight tick, so gravity and friction
		 * cannot bend the path.
		 */
		Vec3 leapVel; // 도약 비행 고정 속도(비행 동안 매 틱 강제)
	}

	private static final Map<UUID, SolarCoreState> CORES = new HashMap<>();

	/** 활성 중이면 도약, 아니면 점화 시작. */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive()
				|| player.level().isClientSide())
			return;
		// While a core is active, a press can only leap, and only when ignition is done, no leap
		// is in flight and rearm has run out; otherwise the press is ignored and ignition never
		// restarts.
		SolarCoreState c = CORES.get(player.getUUID());
		if (c != null) {
			if (c.age >= IGNITE && c.leapAge < 0 && c.rearm <= 0)
				leap(player, c);
			return;
		}
		if (!SkillUse.allow(player, "SOLARION", SLOT))
			return;
		c = new SolarCoreState();
		c.level = (ServerLevel) player.level();
		CORES.put(player.getUUID(), c);
		// 점화 동안 제자리 고정, 점화 틱에 해제
		LuminexSkillMovement.hold(player, "solar_core_ignite", 0.0, true);
		SolarionCore.move(player, 25, 0);
		SolarionCore.sync(player);
		c.level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.BLAZE_SHOOT,
				SoundSource.PLAYERS, 1.2f, 0.4f);
		c.level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.FIRECHARGE_USE,
				SoundSource.PLAYERS, 1.0f, 0.4f);
		c.level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
				SoundSource.PLAYERS, 0.5f, 1.6f);
	}

	public static boolean active(Player player) {
		return CORES.containsKey(player.getUUID());
	}

	/** 점화 중이거나 도약 중이면 참. */
	public static boolean busy(Player player) {
		SolarCoreState c = CORES.get(player.getUUID());
		// True through the ignite phase (age 0 to IGNITE - 1) and for the whole of a leap.
		return c != null && (c.age < IGNITE || c.leapAge >= 0);
	}

	/** 남은 지속 비율(0~1), 비활성이면 -1. */
	public static double hud(Player player) {
		SolarCoreState c = CORES.get(player.getUUID());
		// Example: at age 106 this gives 1 - 106/412 ≈ 0.74; the max keeps the final tick, age
		// 412, at 0 rather than negative.
		return c == null ? -1 : Math.max(0, 1 - c.age / (double) (DURATION + IGNITE));
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (CORES.isEmpty())
			return;
		Iterator<Map.Entry<UUID, SolarCoreState>> it = CORES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, SolarCoreState> e = it.next();
			SolarCoreState c = e.getValue();
			Player player = c.level.getServer().getPlayerList().getPlayer(e.getKey());
			// ++c.age sits after the player checks in the short-circuit chain, so it only advances
			// when the player is present, alive and in the same level; the character check sees
			// the new age.
			if (player == null || !player.isAlive() || player.level() != c.level
					|| ++c.age > DURATION + IGNITE || !"SOLARION".equals(SkillUse.character(player))) {
				it.remove();
				if (player != null)
					end(player, c);
				continue;
			}
			// Exact equality makes the ignition burst, release and buffs happen once per
			// activation.
			if (c.age == IGNITE) {
				SolarionCore.slamFx(c.level, player, player.position(), 3f);
				SolarionCore.pushLoose(player, player.position(), 7.0, 0.6);
				LuminexSkillMovement.release(player, "solar_core_ignite"); // 점화 고정 해제
				modifiers(player, true);
				SolarionCore.sync(player);
			}
			if (c.rearm > 0)
				c.rearm--;
			// Cleared every tick while active, so neither leaps nor falls during the buff build up
			// fall damage.
			player.fallDistance = 0;
			if (c.leapAge >= 0) {
				// 도약 비행 중에는 매 틱 고정 속도 강제, 시간 초과나 착지/벽 충돌 시 종료
				c.leapAge++;
				if (c.leapAge <= LEAP_TICKS) {
					player.setDeltaMovement(c.leapVel);
					player.hurtMarked = true;
				}
				// The leapAge > 2 guard stops the takeoff ticks, when the player is still on the
				// ground, from counting as a landing.
				if (c.leapAge > LEAP_TICKS || (c.leapAge > 2 && (player.onGround() || player.horizontalCollision))) {
					c.leapAge = -1;
					if (player.onGround()) {
						SolarionCore.slamFx(c.level, player, player.position(), 1.6f);
						SolarionCore.pushLoose(player, player.position(), 5.0, 0.35);
						c.level.playSound(null, player.getX(), player.getY(), player.getZ(),
								SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 0.8f, 0.9f);
					}
					c.rearm = LEAP_REARM; // 도약 재발동 대기 시작
					Vec3 v = player.getDeltaMovement();
					// Keeps 30% of horizontal speed and drops any upward speed so the player does
					// not carry the forced leap velocity onward.
					player.setDeltaMovement(v.x * 0.3, Math.min(v.y, 0), v.z * 0.3);
					player.hurtMarked = true;
				}
			}
			if (c.age > 2)
				environment(player, c);
		}
	}

	/**
	 * 도약 — 시선 안의 가장 가까운 적 앞에 멈추고, 없으면 블록에 막히는 지점(최대 LEAP_RANGE)까지.
	 * 비행 동안 LEAP_TICKS 로 나눈 고정 속도를 쓴다.
	 */
	private static void leap(Player player, SolarCoreState c) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		LivingEntity best = null;
		double bestAlong = Double.MAX_VALUE;
		for (LivingEntity t : c.level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, eye.add(look.scale(LEAP_RANGE))).inflate(2.5), SolarionCore.foe(player))) {
			Vec3 cc = t.getBoundingBox().getCenter();
			double along = cc.subtract(eye).dot(look);
			// along is the target centre projected on the look line; targets behind, within 0.5
			// blocks, or past the range plus half their width are skipped.
			if (along < 0.5 || along > LEAP_RANGE + t.getBbWidth() * 0.5)
				continue;
			// The allowed distance from the look line grows with range: at along 10 with width 0.6
			// it is 1.2 + 0.8 + 0.3 = 2.3 blocks. The nearest qualifying target along the line
			// wins.
			if (eye.add(look.scale(along)).distanceTo(cc) <= 1.2 + along * 0.08 + t.getBbWidth() * 0.5 && SolarionCore.clear(player, eye, cc) && along < bestAlong) {
				bestAlong = along;
				best = t;
			}
		}
		Vec3 dest;
		if (best != null) {
			Vec3 to = best.position().subtract(player.position());
			Vec3 flat = new Vec3(to.x, 0, to.z);
			double stop = best.getBbWidth() * 0.5 + 0.9; // 대상 앞에서 멈출 수평 거리
			// Stops short by half the target's width plus 0.9 blocks horizontally; if already
			// closer than that, the destination is the current position and the leap becomes only
			// the small upward lift.
			dest = flat.lengthSqr() > stop * stop ? best.position().subtract(flat.normalize().scale(stop)) : player.position();
		} else {
			Vec3 end = eye.add(look.scale(LEAP_RANGE));
			BlockHitResult hit = c.level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
			// Backs off 0.6 blocks from the struck face so the player does not end inside the
			// block; the ray starts at the eye, so eye height is removed next.
			Vec3 at = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().subtract(look.scale(0.6)) : end;
			dest = at.subtract(0, player.getEyeHeight(), 0);
		}
		Vec3 d = dest.subtract(player.position());
		// Spreads the displacement evenly over LEAP_TICKS: 10 blocks ahead gives about 1.43 blocks
		// per tick; the extra 0.25 upward is added on every forced tick.
		c.leapVel = new Vec3(d.x / LEAP_TICKS, d.y / LEAP_TICKS + 0.25, d.z / LEAP_TICKS);
		c.leapAge = 0;
		SolarionCore.move(player, 26, best != null ? 1f : 0f);
		// 도약 이펙트
		SkillFx.play(c.level, (byte) -61, player.position(), new Vec3(0, 1, 0), 1.2f, player.getId());
		c.level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BREEZE_JUMP,
				SoundSource.PLAYERS, 1.0f, 0.7f);
		c.level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE,
				SoundSource.PLAYERS, 0.7f, 0.7f);
	}

	/** 주변 밀기 + 액체 밀어내기. 도약 중엔 더 강하게. */
	private static void environment(Player player, SolarCoreState c) {
		ServerLevel level = c.level;
		boolean leaping = c.leapAge >= 0;
		Vec3 pos = player.position();
		// Runs on even ages only, with a wider, stronger push while leaping.
		if (c.age % 2 == 0)
			SolarionCore.pushLoose(player, pos.add(0, 0.5, 0), leaping ? 5.5 : 4.5, leaping ? 0.30 : 0.14);
		// 액체 속이면 8틱마다 공동을 만들고, 아니면 6틱마다 발 주변 액체 표면에서 바깥으로 분출.
		Vec3 mid = pos.add(0, 0.9, 0);
		if (LiquidDisplace.inLiquid(level, mid)) {
			if (c.age % 8 == 0)
				LiquidDisplace.cavity(level, player, mid, new Vec3(0, 1, 0), 0.6);
		} else if (c.age % 6 == 0) {
			BlockPos feet = BlockPos.containing(pos);
			// Scans a 5×5 area over two layers at and below the feet and sprays only from surface
			// fluid blocks (nothing fluid above), each with a 35% chance.
			for (BlockPos p : BlockPos.betweenClosed(feet.offset(-2, -1, -2), feet.offset(2, 0, 2))) {
				if (!level.getFluidState(p).isEmpty() && level.getFluidState(p.above()).isEmpty() && level.random.nextFloat() < 0.35f) {
					Vec3 at = Vec3.atBottomCenterOf(p).add(0, level.getFluidState(p).getHeight(level, p), 0);
					Vec3 out = at.subtract(pos).multiply(1, 0, 1);
					// Direction is outward from the player plus 0.6 upward; a block directly under
					// the player has no horizontal offset, so it sprays straight up.
					LiquidDisplace.spray(level, at, out.lengthSqr() < 1.0e-3 ? new Vec3(0, 1, 0) : out.normalize().add(0, 0.6, 0), leaping ? 0.8 : 0.4);
				}
			}
		}
	}

	/**
	 * Called with true at ignition and with false from end and on logout.
	 */
	private static void modifiers(Player player, boolean on) {
		set(player, Attributes.MOVEMENT_SPEED, SPEED_ID, 0.30, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, on);
		set(player, Attributes.KNOCKBACK_RESISTANCE, KB_ID, 0.8, AttributeModifier.Operation.ADD_VALUE, on);
		set(player, Attributes.ATTACK_DAMAGE, DMG_ID, 4.0, AttributeModifier.Operation.ADD_VALUE, on);
	}

	private static void set(Player player, Holder<Attribute> attr, ResourceLocation id, double amount,
			AttributeModifier.Operation op, boolean on) {
		AttributeInstance inst = player.getAttribute(attr);
		// A player without this attribute is left unchanged.
		if (inst == null)
			return;
		if (on)
			inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
		else
			inst.removeModifier(id);
	}

	/**
	 * Called after the map entry is removed, so the tick loop no longer touches this player.
	 */
	private static void end(Player player, SolarCoreState c) {
		modifiers(player, false);
		LuminexSkillMovement.release(player, "solar_core_ignite");
		SolarionCore.sync(player);
		SolarionCore.noFall(player, 40);
		c.level.playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.FIRE_EXTINGUISH,
				SoundSource.PLAYERS, 0.8f, 0.7f);
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Removes the state and undoes the buffs and ignite hold directly, without the sound and
		// fall protection that end adds.
		SolarCoreState c = CORES.remove(event.getEntity().getUUID());
		if (c != null) {
			modifiers(event.getEntity(), false);
			LuminexSkillMovement.release(event.getEntity(), "solar_core_ignite");
		}
	}

	/** 서버 종료 시 상태 정리. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Only empties the map; no per-player cleanup runs here.
		CORES.clear();
	}
}
