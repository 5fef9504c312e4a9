package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 스카이폴 — ULTI_2 홀드로 차지, 해제하면 전방 대시, 명중 시 아퍼컷으로 띄운 뒤
 * 낙뢰로 내리꽂고 착지 지점에 크레이터를 만든다.
 */
@SuppressWarnings("unused")
public class SkyfallProcedure {
	/**
	 * Read by SkillUse and the HUD as the slot key, so it must stay equal to the slot checked in
	 * togglePassive.
	 */
	public static final String SLOT = "ULTI_2";
	public static final int COOLDOWN = 1300; // 1300 ticks
	public static final int FULL = 30; // ticks to full charge
	public static final int AUTO = 120;
	public static final double DASH = 6.0; // blocks
	public static final double SPEED = 1.0; // blocks/tick burst speed
	public static final int STRIKE_AFTER = 25; // 아퍼컷 후 낙뢰까지 틱
	private static final int MAX_FALL = 40;
	private static final double HIT_R = 1.3; // dash contact radius
	private static final double END_REACH = 2.4; // snap-to-target radius at dash end

	static {
		NeoForge.EVENT_BUS.register(SkyfallProcedure.class);
	}

	/**
	 * One entry per player from key press until the dash ends. dashAge is -1 while charging and
	 * counts dash ticks afterwards.
	 */
	private static final class SkyfallState {
		UUID owner;
		ServerLevel level;
		int age; // holding ticks
		int dashAge = -1; // -1 while charging, else dash ticks
		float charge;
		boolean storm;
		Vec3 dir, last;
		double traveled;
	}

	/**
	 * Keyed by owner UUID, so a player has at most one charge or dash at a time.
	 */
	private static final Map<UUID, SkyfallState> ACTIVE = new HashMap<>();
	/**
	 * Game time until which busy stays true after an uppercut. Once the current time passes it, an
	 * old entry just compares false.
	 */
	private static final Map<UUID, Long> UNTIL = new HashMap<>();

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player p) || p.level().isClientSide() || !p.isAlive() || p.isSpectator()
				|| busy(p))
			return;
		if (!SkillUse.allow(p, "BOLTBINDER", SLOT))
			return;
		SkyfallState s = new SkyfallState();
		s.owner = p.getUUID();
		s.level = (ServerLevel) p.level();
		s.storm = BoltCore.storm(p);
		ACTIVE.put(p.getUUID(), s);
		BoltCore.startHold(p);
		// 홀드 자세 — 대시 시작 시 교체된다
		BoltCore.pose(p, 16, 999);
	}

	/** 홀드/대시 중이거나 아퍼컷 후 대기 시간 안이면 참. */
	public static boolean busy(Player p) {
		Long t = UNTIL.get(p.getUUID());
		// Also blocks a new cast while the uppercut, bolt and landing that follow are still
		// pending.
		return ACTIVE.containsKey(p.getUUID()) || (t != null && p.level().getGameTime() < t);
	}

	/** HUD 차지 게이지 — 홀드 중 0→1, 대시 중이거나 없으면 -1. */
	public static double hudCharge(Player p) {
		SkyfallState s = ACTIVE.get(p.getUUID());
		return (s != null && s.dashAge < 0) ? s.charge : -1.0;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (ACTIVE.isEmpty())
			return;
		Iterator<SkyfallState> it = ACTIVE.values().iterator();
		while (it.hasNext()) {
			SkyfallState s = it.next();
			Player p = s.level.getServer().getPlayerList().getPlayer(s.owner);
			// The state is dropped if the owner is gone, dead, in another level, or no longer
			// BOLTBINDER. The hold is ended and the pose reset when the owner can be found.
			if (p == null || !p.isAlive() || p.level() != s.level || !"BOLTBINDER".equals(SkillUse.character(p))) {
				if (p != null) {
					BoltCore.endHold(p);
					BoltCore.pose(p, 0, 0);
				}
				it.remove();
				continue;
			}
			if (s.dashAge < 0) {
				s.age++;
				// Charge ramps linearly over FULL ticks. For example, age 15 gives 0.5, and age 30
				// or more gives 1.
				s.charge = Mth.clamp(s.age / (float) FULL, 0f, 1f);
				// Reapplied every tick with a 5-tick duration, so the slow lasts only while
				// charging. startDash removes it at once.
				p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 4, false, false, false));
				if (s.age % 4 == 0)
					BoltCore.crackle(p, 0.25f + 0.75f * s.charge, 5);
				if (s.age == FULL)
					BoltCore.crackle(p, 1.5f, 3);
				// 해제 = 그대로 대시 발동. 오래 홀드하면 자동 발사.
				if ((!BoltCore.held(p) && s.age > 3) || s.age >= AUTO) {
					startDash(s, p);
				}
				continue;
			}
			if (dash(s, p))
				it.remove();
		}
	}

	private static void startDash(SkyfallState s, Player p) {
		BoltCore.endHold(p);
		p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
		s.dashAge = 0;
		s.dir = p.getLookAngle().normalize();
		s.last = p.position();
		// An early release still hits as if charged to 0.3, giving uppercut damage 6 + 4 × 0.3 =
		// 7.2.
		s.charge = Math.max(0.3f, s.charge); // 최소 차지 보장
		// 대시 자세, 대시 최대 틱보다 조금 길게
		BoltCore.pose(p, 17, Mth.ceil(DASH) + 4);

		ServerLevel level = s.level;
		level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
				1.2f, 0.6f);
		level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT,
				SoundSource.PLAYERS, 0.8f, 1.6f);
	}

	/** 대시 1틱. 명중 또는 사거리 소진 시 true. */
	private static boolean dash(SkyfallState s, Player p) {
		ServerLevel level = s.level;
		s.dashAge++;
		p.resetFallDistance();
		// On tick 1 nothing has moved yet. From tick 3 on, moving less than 0.3 in a tick counts
		// as hitting a wall.
		if (s.dashAge > 1) {
			double moved = p.position().distanceTo(s.last);
			s.traveled += moved;
			if (moved < 0.3 && s.dashAge > 2)
				s.traveled = DASH; // 벽 박음 → 사거리 소진 처리
		}
		s.last = p.position();

		LivingEntity hit = null;
		double best = Double.MAX_VALUE;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				p.getBoundingBox().expandTowards(s.dir.scale(SPEED)).inflate(HIT_R), e -> BoltCore.valid(p, e))) {
			double d = e.distanceToSqr(p);
			if (d < best) {
				best = d;
				hit = e;
			}
		}
		// The dash ends at 6 blocks traveled (with a 0.001 tolerance) or after 9 ticks, even if it
		// is still short.
		boolean end = s.traveled >= DASH - 0.001 || s.dashAge > Mth.ceil(DASH) + 3;
		if (hit == null && end)
			hit = endTarget(level, p, s.dir);
		if (hit != null) {
			// Setting hurtMarked makes the server push the new velocity to the client this tick.
			p.setDeltaMovement(s.dir.scale(0.15));
			p.hurtMarked = true;
			uppercut(level, p, hit, s.storm, s.charge);
			return true;
		}
		if (end) {
			p.setDeltaMovement(s.dir.scale(0.3));
			p.hurtMarked = true;
			// 빗나간 대시 — 자세 해제
			BoltCore.pose(p, 0, 0);
			return true;
		}
		// 남은 거리만큼씩 전진 → 사거리 끝에 딱 멈출 수 있음
		double step = Math.min(SPEED, DASH - s.traveled);
		p.setDeltaMovement(s.dir.scale(step));
		p.hurtMarked = true;
		return false;
	}

	/** 대시 끝에서 END_REACH 안의 가장 가까운 전방(또는 아주 가까운) 적. */
	private static LivingEntity endTarget(ServerLevel level, Player p, Vec3 dir) {
		LivingEntity best = null;
		double bd = END_REACH * END_REACH;
		Vec3 c = BoltCore.chest(p);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(END_REACH),
				e -> BoltCore.valid(p, e))) {
			Vec3 off = BoltCore.chest(e).subtract(c);
			double d = off.lengthSqr();
			// Anything within 1 block counts in any direction. Farther targets must lie ahead,
			// with cosine to dir above 0.2.
			if (d < bd && (d < 1 || off.normalize().dot(dir) > 0.2)) {
				bd = d;
				best = e;
			}
		}
		return best;
	}

	private static void uppercut(ServerLevel level, Player p, LivingEntity t, boolean storm, float charge) {
		// busy stays true for 25 + 10 ticks past the hit, which covers the bolt.
		UNTIL.put(p.getUUID(), level.getGameTime() + STRIKE_AFTER + 10L);
		BoltCore.pose(p, 7, 14);
		// Clearing hit immunity lets the uppercut land even if the target was just damaged.
		t.invulnerableTime = 0;
		t.hurt(level.damageSources().playerAttack(p), 6.0f + 4.0f * charge);
		// 넉백 저항에 비례해 줄어드는 전방 + 상승 임펄스
		double res = 1.0 - Mth.clamp(t.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
		Vec3 fwd = BoltCore.forward(p);
		// Lift is scaled by max(0.5, res), so fully resistant targets still rise half as much. At
		// charge 1 and res 1, the lift is 0.45 forward and 1.8 up.
		t.setDeltaMovement(fwd.scale(0.45 * res).add(0, (1.45 + 0.35 * charge) * Math.max(0.5, res), 0));
		t.hurtMarked = true;
		level.playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
				SoundSource.PLAYERS, 1.4f, 0.6f);
		level.playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS,
				1.2f, 0.7f);
		// Contact burst at impact.
		SkillFx.play(level, (byte) -67, p.position().add(0, 1.0, 0), Vec3.ZERO, 3.0f, p.getId());
		// 공중에 뜬 동안 수평 감쇠 + 약한 상승으로 체공
		for (int i = 14; i < STRIKE_AFTER; i++)
			BoltCore.later(level, i, () -> {
				if (t.isAlive() && !(t.onGround())) {
					t.setDeltaMovement(t.getDeltaMovement().multiply(0.3, 0, 0.3).add(0, 0.04, 0));
					t.hurtMarked = true;
					t.resetFallDistance();
				}
			});
		final float sc = 2.0f + 0.5f * charge;
		int lead = ThunderstrikeProcedure.leader(storm);
		// 낙뢰 선행 시간만큼 먼저 시작해 STRIKE_AFTER 에 맞춘다. 낙뢰 후 대상을 내리꽂고 착지를 기다림.
		BoltCore.later(level, Math.max(0, STRIKE_AFTER - lead), () -> {
			if (!t.isAlive() || !p.isAlive())
				return;
			ThunderstrikeProcedure.strikeAt(p, t.position(), t, storm, true, sc, (1.2f + 0.6f * charge), 0,
					at -> {
						if (!t.isAlive())
							return;
						t.setDeltaMovement(t.getDeltaMovement().multiply(0.20, 0, 0.20).add(0, -3.4, 0));
						t.hurtMarked = true;
						waitLanding(level, p, t, storm, charge, 0);
					});
		});
	}

	/** 매 틱 착지를 기다린 뒤 크레이터 + 대상 피해 + 주변 적 날리기. */
	private static void waitLanding(ServerLevel level, Player p, LivingEntity t, boolean storm, float charge, int n) {
		BoltCore.later(level, 1, () -> {
			if (!p.isAlive())
				return;
			// Landing is checked once per tick for at most 40 ticks, then forced. If the owner
			// dies first, the chain stops with no crater.
			boolean landed = !t.isAlive() || t.onGround() || t.isInWater() || n >= MAX_FALL;
			if (!landed) {
				// The downward speed is only pushed to -3.0 when it has slowed past -2.0.
				if (t.getDeltaMovement().y > -2.0) {
					t.setDeltaMovement(t.getDeltaMovement().x, -3.0, t.getDeltaMovement().z);
					t.hurtMarked = true;
				}
				waitLanding(level, p, t, storm, charge, n + 1);
				return;
			}
			Vec3 at = t.position();
			// Radius is 3.0 (3.6 in a storm) plus 0.8 × charge. A storm at full charge gives 4.4.
			BoltCore.crater(level, p, at, (storm ? 3.6 : 3.0) + 0.8 * charge);
			SkillFx.play(level, (byte) -67, at.add(0, 0.5, 0), Vec3.ZERO, 7.0f, p.getId());
			if (t.isAlive()) {
				t.invulnerableTime = 0;
				t.hurt(BoltCore.source(level, p), (storm ? 14f : 11f) + 5.0f * charge);
			}
			// Throw nearby enemies outward for the finale.
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(7, 3, 7),
					e -> BoltCore.valid(p, e) && e != t)) {
				Vec3 off = e.position().subtract(at);
				// k falls linearly from 1 at the landing point to 0 at 7 blocks. At 3.5 blocks, k
				// is 0.5 and damage is 11.5.
				double k = 1.0 - Mth.clamp(off.length() / 7.0, 0, 1);
				BoltCore.hit(level, p, e, (float) (5.0 + 13.0 * k), 80, off, 0.6 + 1.0 * k, 0.35 + 0.3 * k);
			}
		});
	}

	/** 서버 종료 시 상태 정리. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Static maps outlive a server while the class stays loaded, so stale UUIDs would
		// otherwise carry into the next world.
		ACTIVE.clear();
		UNTIL.clear();
	}
}
