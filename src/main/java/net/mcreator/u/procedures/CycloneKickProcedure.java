package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.u.skill.SkillUse;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/*
 * 질풍 차기 — 솔라리온 스킬 2.
 * 지상에서 시전하면 도약하며 주변 적을 끌어올려 연속으로 차고, 마지막 타로 날려 보낸다.
 * 공중에서 시전하면 잠시 떠 있다가 급강하해 내리찍는다.
 */
public class CycloneKickProcedure {
	public static final String SLOT = "SKILL_2";
	public static final int COOLDOWN = 120;

	// ── 진행 틱 ──
	public static final int JUMP = 11; // [지상] 마지막 타 시점

	public static final int SPIN_EVERY = 3; // [지상] 끌어올리며 차기 — 3틱마다 1타
	public static final int AXE_RISE = 5; // [공중] 급강하 전 체공 길이

	public static final int AXE_MAX = 40; // [공중] 급강하 타임아웃
	public static final int AXE_RECOVER = 8; // [공중] 착지 후 복귀 경직

	// ── 튜닝 상수 ──
	// [지상] 연속 차기 범위
	private static final double SPIN_R = 2.6;

	// [지상] 시전 시 도약 속도
	private static final double JUMP_V = 0.92;

	private static final double AXE_R = 3.2; // [지상] 마지막 타 / [공중] 착지 범위

	private static final float SPIN_DMG = 2.5F; // [지상] 연속 차기 1타 피해

	private static final float FINAL_DMG = 9.0F; // [지상] 마지막 타 피해

	private static final float AXE_DMG = 11.0F; // [공중] 내려찍기 기본 피해

	// ── 진행 단계 ──
	private static final int GROUND = 0; // [지상] 콤보
	private static final int RISE = 1; // [공중] 체공
	private static final int DIVE = 2; // [공중] 급강하
	private static final int LANDED = 3; // [공중] 착지 경직

	private static final Map<UUID, KickState> KICKS = new HashMap<>();

	static {
		NeoForge.EVENT_BUS.register(CycloneKickProcedure.class);
	}

	private static final class KickState {
		ServerLevel level;
		/**
		 * age counts the whole cast. phaseAge restarts at each air phase change.
		 */
		int mode, age, phaseAge; // 전체 / 구간별 틱 카운터
		double startY; // 시전 높이 → 착지 위력 보정
		boolean hitDone;
		final HashSet<Integer> dragged = new HashSet<>(); // 끌어 올렸거나 급강하 중 이미 맞은 대상
	}

	public static boolean busy(Player player) {
		return KICKS.containsKey(player.getUUID());
	}

	/** 시전 — 공중 여부로 지상/공중 동작을 고른다 */
	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive()
				|| player.level().isClientSide())
			return;
		// Only one kick can run per player. A recast while busy is ignored before the skill gate
		// is reached.
		if (KICKS.containsKey(player.getUUID()))
			return;
		if (!SkillUse.allow(player, "SOLARION", SLOT))
			return;
		KickState k = new KickState();
		k.level = (ServerLevel) player.level();
		// onGround 외에 발밑 충돌체 유무로도 공중 여부를 판단
		boolean noFloor = player.level().noCollision(player, player.getBoundingBox().move(0, -0.2, 0));
		boolean movingY = Math.abs(player.getDeltaMovement().y) > 0.2 || Math.abs(player.getY() - player.yo) > 0.15;
		boolean air = (!player.onGround() || noFloor || movingY && noFloorNear(player)) && !player.isInWater()
				&& !player.getAbilities().flying;
		k.mode = air ? RISE : GROUND;
		k.startY = player.getY();
		KICKS.put(player.getUUID(), k);
		SolarionCore.move(player, air ? 7 : 28, 0); // 공중 7틱 / 지상 28틱 동작
		if (!air) {
			Vec3 v = player.getDeltaMovement();
			player.setDeltaMovement(v.x * 0.5, JUMP_V, v.z * 0.5); // 도약
			player.hurtMarked = true;
			SolarionCore.noFall(player, 60);
		}
		// 발동음
		k.level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.PLAYERS, 0.9F, air ? 0.7F : 0.85F);
		k.level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.FIRECHARGE_USE,
				SoundSource.PLAYERS, 0.4F, 0.8F);
		if (air)
			SolarionCore.noFall(player, 60);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (KICKS.isEmpty())
			return;
		Iterator<Map.Entry<UUID, KickState>> it = KICKS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, KickState> e = it.next();
			KickState k = e.getValue();
			Player player = k.level.getPlayerByUUID(e.getKey());
			// Entries for players who left, died or changed dimension are dropped through the
			// iterator, which avoids concurrent modification.
			if (player == null || !player.isAlive() || player.level() != k.level) {
				it.remove();
				continue;
			}
			k.age++;
			k.phaseAge++;
			if (tick(player, k)) {
				it.remove();
				SolarionCore.move(player, 0, 0);
			}
		}
	}

	private static boolean noFloorNear(Player player) {
		return player.level().noCollision(player, player.getBoundingBox().move(0, -0.6, 0));
	}

	// 매 틱 진행. 종료 시 true

	private static boolean tick(Player player, KickState k) {
		switch (k.mode) {
			case RISE -> { // [공중] 5틱 동안 감속하며 떠 있는다
				Vec3 v = player.getDeltaMovement();
				player.setDeltaMovement(v.x * 0.6, 0.12, v.z * 0.6);
				player.hurtMarked = true;
				// phaseAge is raised before this check, so the dive starts on the fifth hover
				// tick.
				if (k.phaseAge >= 5) {
					k.mode = DIVE;
					k.phaseAge = 0;
					SolarionCore.move(player, 8, 0); // 급강하 동작
					k.level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
							SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.5F);
				}
				return false;
			}
			case GROUND -> { // [지상] 콤보 — 끌어올리며 연속 차기 → 마지막 타
				HashSet<Integer> pulled = k.dragged;
				Vec3 c = player.position().add(0, 0.9, 0);
				Vec3 pv = player.getDeltaMovement();
				// 끌린 대상은 플레이어 쪽으로 당겨지며 상승 속도를 따라 같이 들린다
				for (LivingEntity t : SolarionCore.around(player, c, SPIN_R, 2.0))
					if (k.age < JUMP && pulled.contains(t.getId())) {
						// Each tick a pulled target closes 30% of its gap to the player's chest
						// and also takes the player's upward speed, so it rises with the leap.
						// This only runs before the final hit at age 11.
						Vec3 to = c.subtract(t.getBoundingBox().getCenter());
						t.setDeltaMovement(to.x * 0.3, Math.max(pv.y, 0) + to.y * 0.3, to.z * 0.3);
						t.fallDistance = 0; // 끌려 올라가는 동안 낙하 거리 초기화
						t.hurtMarked = true;
					}
				// 끌어올리며 차기 — 3틱마다 1타, 맞은 대상은 끌어 올린다
				if (k.age < JUMP && (k.age % SPIN_EVERY) == 1) {
					// Age is raised before each tick, so the first tick sees 1. With SPIN_EVERY 3
					// and JUMP 11, spin hits land on ages 1, 4, 7 and 10, and only targets hit
					// here are added to the pulled set.
					boolean any = false;
					for (LivingEntity t : SolarionCore.around(player, c, SPIN_R, 2.0)) {
						if (SolarionCore.hit(player, t, SPIN_DMG, Vec3.ZERO, 0, 0, 0.5F)) {
							any = true;
							pulled.add(t.getId());
						}
					}
					if (any)
						k.level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS,
								0.8F, 1.1F + 0.05F * k.age);
					k.level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.5F,
							1.2F + 0.04F * k.age);
					SolarionCore.pushLoose(player, player.position(), 3.0, 0.15);
				}
				if (k.age == JUMP) { // 마지막 타 — 바라보는 방향 쪽으로 날려 보낸다
					Vec3 look = player.getLookAngle();
					Vec3 flat = new Vec3(look.x, 0, look.z);
					// Looking straight up or down leaves almost no horizontal look, so +Z is used
					// instead of normalizing a near-zero vector.
					flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
					boolean any = false;
					for (LivingEntity t : SolarionCore.around(player, c, AXE_R, 2.2)) {
						Vec3 away = t.position().subtract(player.position()).multiply(1, 0, 1);
						// A target standing on the player's spot is launched along the look
						// direction. Any other target gets the average of its outward direction
						// and the look direction.
						away = away.lengthSqr() < 0.001 ? flat : away.normalize().add(flat).normalize();
						if (SolarionCore.hit(player, t, FINAL_DMG, Vec3.ZERO, 0, 0, 1.4F)) {
							// 대상별 넉백 배율 적용
							double kb = LuminexSkillMovement.knockbackScale(t);
							t.setDeltaMovement(away.scale(1.5 * kb).add(0, 0.65 * kb, 0));
							t.hurtMarked = true;
							HeadlineProcedure.trackFlung(k.level, player, t, 0.6);
							any = true;
						}
					}
					if (any) {
						SolarionCore.addSpirit(player, 2);
						k.level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS,
								1.1F, 0.7F);
					}
					SolarionCore.hitFx(k.level, player, c.add(flat.scale(1.2)), flat, any ? 1.6F : -1.2F);
				}
				// The ground combo ends 4 ticks after the final hit, at age 15.
				return k.age >= JUMP + 4;
			}
			case DIVE -> { // [공중] 급강하 — 발밑의 대상을 끌고 내려간다
				player.setDeltaMovement(player.getDeltaMovement().x * 0.5, -2.2,
						player.getDeltaMovement().z * 0.5);
				player.hurtMarked = true;
				player.fallDistance = 0;
				// 발밑 대상은 처음 닿을 때 한 번만 피해를 받는다
				for (LivingEntity t : SolarionCore.around(player, player.position().add(0, -0.6, 0), 1.1, 1.4)) {
					// In the air the dragged set records dive victims, not pulled ones. A cast
					// never switches between ground and air, so the two uses never mix. add() is
					// false for a repeat, so each target takes the 3 damage once but is pushed
					// down every tick.
					if (k.dragged.add(t.getId()))
						SolarionCore.hit(player, t, 3.0F, Vec3.ZERO, 0, -1.6, 0.6F);
					t.setDeltaMovement(t.getDeltaMovement().x, -2.0, t.getDeltaMovement().z);
					t.hurtMarked = true;
				}
				// The dive ends on ground or water contact, or after AXE_MAX (40) ticks so it
				// cannot run forever.
				if (player.onGround() || player.isInWater() || k.phaseAge >= AXE_MAX) {
					land(player, k);
					k.mode = LANDED;
					k.phaseAge = 0;
				}
				return false;
			}
			default -> { // [공중] 착지 후 복귀 경직
				return k.phaseAge >= AXE_RECOVER;
			}
		}
	}

	/** [공중] 착지 — 낙하 높이에 비례해 위력 보정 */
	private static void land(Player player, KickState k) {
		// Landing above the cast height gives a drop of 0 and no bonus.
		double drop = Math.max(0, k.startY - player.getY());
		// For example, a drop of 8 blocks gives bonus 4. That means 15 damage (18 on dragged
		// targets), radius 3.8, and effect size 3.4. The bonus reaches its cap of 6 at 12 blocks.
		float bonus = (float) Math.min(6.0, drop * 0.5); // 낙하 2블록당 +1, 최대 +6
		Vec3 c = player.position();
		boolean any = false;
		for (LivingEntity t : SolarionCore.around(player, c.add(0, 0.5, 0), AXE_R + bonus * 0.15, 1.8)) {
			Vec3 out = t.position().subtract(c);
			boolean under = k.dragged.contains(t.getId());
			// 끌고 내려온 대상은 추가 피해(+3)를 받고 맞으면 기절한다
			if (SolarionCore.hit(player, t, AXE_DMG + bonus + (under ? 3 : 0), out, under ? 0.2 : 0.8, 0.45, 0)) {
				any = true;
				if (under)
					SolarionCore.daze(player, t, 30, 2);
			}
		}
		if (any)
			SolarionCore.addSpirit(player, 1);
		SolarionCore.move(player, 9, 0); // 착지 복귀 동작
		SolarionCore.slamFx(k.level, player, c, 2.2F + bonus * 0.3F); // 낙하 높이만큼 연출 크기 증가
		k.level.playSound(null, c.x, c.y, c.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.0F, 0.8F);
		k.level.playSound(null, c.x, c.y, c.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8F, 0.5F);
		SolarionCore.noFall(player, 10);
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		KICKS.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		KICKS.clear();
	}
}
