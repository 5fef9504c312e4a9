package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.client.FlameStreamClient;
import net.mcreator.u.network.UModVariables;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * [Anastasia] Skill1 "Inferno Torrent".
 * <p>
 * 홀드하는 동안 손 위치에서 시선 방향의 조준 지점으로 화염 입자를 뿜는다. 화염은 닿은 엔티티에
 * 피해를 주고 불을 붙인 뒤 그 표면을 감싸 돌며, 블록에 닿으면 면을 따라 퍼지면서 확률적으로
 * 불을 놓거나 모닥불/양초를 켜거나 눈/얼음을 녹인다. 물에 닿은 화염은 꺼진다.
 */
public class InfernoTorrentProcedure {

	// =========================================================
	// 밸런스 상수
	// =========================================================
	/** 조준 지점 탐색 거리(블록). */
	public static final double RANGE = 7.5D;
	public static final double FRONT_SPEED = 1.1D;
	/** 유지 개시 후 화염 방출을 시작하기까지의 틱. */
	public static final int IGNITE_DELAY = 2;
	/** 해제 요청이 와도 이 틱 수까지는 유지한다. */
	public static final int MIN_BURN_TICKS = 8;
	/** 유지 연출 재동기화 간격(틱). */
	public static final int SYNC_INTERVAL = 10;
	private static final int MAX_BURN_TICKS = 0;
	/** 이 틱 넘게 유지 신호가 안 오면 유지 종료. */
	private static final int HOLD_TIMEOUT = 30;
	/** 틱당 생성하는 화염 개수. */
	private static final int SIM_PER_TICK = 4;
	/** 화염 분출 속도(틱당 블록). */
	private static final double SIM_SPEED = 0.95D;
	/** 분출 방향의 가우시안 퍼짐. */
	private static final double SIM_SPREAD = 0.055D;
	/** 공중에서의 감속(틱당 배율). */
	private static final double SIM_DRAG = 0.86D;
	/** 블록 면에 닿은 뒤의 감속(틱당 배율). */
	private static final double SIM_SURFACE_DRAG = 0.78D;
	/** 화염 부력. 발사 속도 대비 느려질수록 강해진다(20~100%). */
	private static final double SIM_BUOYANCY = 0.011D;
	/** 화염 수명(틱) 최소치 + 지터(최대 = 최소 + 지터 - 1). */
	private static final int SIM_LIFE_MIN = 15;
	private static final int SIM_LIFE_RAND = 6;
	/** 화염 시작/최대 반경. */
	private static final double SIM_RADIUS_START = 0.06D, SIM_RADIUS_END = 0.42D;
	/** 같은 엔티티에 대한 피해 간격(틱). */
	private static final int DAMAGE_INTERVAL = 5;
	private static final float DAMAGE_NEAR = 3.0F, DAMAGE_FAR = 1.5F; // 화염 수명에 따라 줄어드는 피해량
	private static final float BURN_SECONDS = 4.0F; // 닿은 엔티티에 붙이는 불 지속 시간(초)
	private static final double SPEED_FACTOR = 0.7D;
	private static final boolean IGNITE_WORLD = true;

	private static final float CHANCE_FLAMMABLE = 0.05F; // 가연물에 불이 붙을 확률
	private static final float CHANCE_GROUND = 0.012F;   // 가연성 없는 블록 윗면에 불이 붙을 확률
	private static final float CHANCE_MELT = 0.04F;      // 눈/얼음이 녹을 확률
	private static final int MAX_WORLD_CHANGES_PER_TICK = 2;
	/** 이동 제어 키. */
	private static final String MOVE_KEY = "inferno_torrent";

	static {
		// Registration runs when the class is first loaded, and the handlers are static.
		NeoForge.EVENT_BUS.register(InfernoTorrentProcedure.class);
	}

	/**
	 * 화염 입자 1개.
	 */
	private static final class Flame {
		Vec3 pos; // 위치
		Vec3 vel; // 속도(틱당 블록)
		Vec3 home; // 발사 방향 — 엔티티를 감싼 뒤 이 방향으로 되돌아간다
		double speed0; // 발사 당시 속도(부력 산출 기준)
		int age; // 경과 틱
		int life; // 수명(틱)
		int wrap; // 감싸기 상태: 0=없음, 1 이상=감싸기 시작 후 경과 틱
		boolean surface; // 블록 면에 닿은 뒤(면 감속 적용)
	}

	/**
	 * 시전자 1명의 홀드 상태.
	 */
	private static final class Burn {
		int age; // 유지 틱
		long lastHold; // 마지막 유지 신호 시각(GameTime)
		boolean release; // 해제 요청 수신 여부
		int key; // 유지 중인 슬롯 키 번호, -1=슬롯 없음
		final List<Flame> flames = new ArrayList<>(); // 살아 있는 화염
		final Map<Integer, Long> lastBurn = new HashMap<>(); // 엔티티별 마지막 피해 시각(틱)
		int worldChanges; // 이번 틱 월드 변경 횟수
		boolean ended; // 유지 종료됨(남은 화염 소멸 대기)
	}

	/** 활성 유저 맵. */
	private static final Map<UUID, Burn> ACTIVE = new HashMap<>();

	/** Skill1 발동: 서버에선 홀드 상태를 시작하거나 연장하고, 클라에선 화염 연출을 미리 켠다. */
	public static void togglePassive(Entity entityIn) {
		if (entityIn instanceof Player player) {
			if (!SkillUse.allow(player, "ANASTASIA", "SKILL_1")) return;
			// SkillUse.allow runs on both sides. The client only starts its predicted effect and
			// never creates a Burn.
			if (player.level().isClientSide()) {
				// 서버 확정을 기다리지 않고 클라 연출을 먼저 시작한다.
				if (FMLEnvironment.dist.isClient())
					FlameStreamClient.predictStart(player, holdKeyIndex(player));
				return;
			}
			if (player.isSpectator() || !player.isAlive())
				return;
			long now = player.level().getGameTime();
			Burn b = ACTIVE.get(player.getUUID());
			// Repeated activation during a hold only refreshes the signal and does not reset age.
			if (b != null && !b.ended) {
				// 이미 유지 중이면 유지 신호만 갱신한다.
				b.lastHold = now;
				b.release = false;
				return;
			}
			// An ended Burn that still has flames is reused, so old flames and per-entity damage
			// times carry into the new hold.
			if (b == null) {
				b = new Burn();
				ACTIVE.put(player.getUUID(), b);
			}
			b.ended = false;
			b.release = false;
			b.age = 0;
			b.key = holdKeyIndex(player);
			b.lastHold = now;
			LuminexSkillMovement.hold(player, MOVE_KEY, SPEED_FACTOR, false);
			// 시전 자세 진입 연출
			SkillFx.onEntity(player, (byte) 40, net.minecraft.world.phys.Vec3.ZERO, b.key);
		}
	}

	/**
	 * 홀드 키 입력: 누르는 중이면 유지 신호를 갱신하고, 떼면 해제를 요청한다.
	 */
	public static void onHoldInput(Player player, boolean held) {
		Burn b = ACTIVE.get(player.getUUID());
		if (b == null || b.ended)
			return;
		if (held)
			b.lastHold = player.level().getGameTime();
		else
			b.release = true;
	}

	/** 홀드 유지 중인지. */
	public static boolean isBurning(Player player) {
		Burn b = ACTIVE.get(player.getUUID());
		return b != null && !b.ended;
	}

	/** 시전자의 화염 중 하나라도 지점의 반경 안에 있는지. */
	public static boolean isNearFlame(Player player, net.minecraft.world.phys.Vec3 pos, double r) {
		Burn b = ACTIVE.get(player.getUUID());
		if (b == null) return false;
		double r2 = r * r;
		for (Flame f : b.flames)
			if (f.pos.distanceToSqr(pos) < r2) return true;
		return false;
	}

	/** 스킬 슬롯 키 번호(0=X,1=C,2=V,3=G,4=Y,5=R). 현재 발동 스킬이 어느 슬롯에도 없으면 -1. */
	public static int holdKeyIndex(Player player) {
		UModVariables.PlayerVariables v = player.getData(UModVariables.PLAYER_VARIABLES);
		String skill = v.CurrentTriggeredSkill; // 마지막 발동 스킬 = 지금 홀드 중인 슬롯
		String[] slots = {v.Slot_X, v.Slot_C, v.Slot_V, v.Slot_G, v.Slot_Y, v.Slot_R};
		for (int i = 0; i < slots.length; i++)
			if (skill != null && skill.equals(slots[i])) return i;
		return -1;
	}

	/** 서버 틱: 유지 판정, 화염 방출과 이동. */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		if (player.level().isClientSide())
			return;
		Burn b = ACTIVE.get(player.getUUID());
		if (b == null)
			return;
		Level level = player.level();
		long now = level.getGameTime();

		// 종료됨: 남은 화염만 움직이다가 모두 사라지면 정리한다.
		if (b.ended) {
			b.worldChanges = 0;
			stepFlames(player, b, now);
			// The state is dropped once the last flame is gone or the caster dies.
			if (b.flames.isEmpty() || !player.isAlive()) {
				ACTIVE.remove(player.getUUID());
			}
			return;
		}
		b.age++;
		// 해제 요청은 최소 유지 틱이 지난 뒤에만 반영한다.
		boolean releaseReady = b.release && b.age >= MIN_BURN_TICKS;
		// The hold also ends when no hold signal has arrived for more than HOLD_TIMEOUT (30)
		// ticks.
		if (!player.isAlive() || player.isSpectator() || releaseReady || now - b.lastHold > HOLD_TIMEOUT) {
			stop(player);
			return;
		}

		// 유지 연출 재동기화
		if (b.age % 10 == 0)
			SkillFx.onEntity(player, (byte) 41, Vec3.ZERO, b.key);
		b.worldChanges = 0;
		boolean underwater = player.isEyeInFluid(FluidTags.WATER)
				|| level.getFluidState(BlockPos.containing(handApprox(player))).is(FluidTags.WATER);
		// The first emission happens at age 3. Water at either the eye or the approximate hand
		// position stops emission, but existing flames keep moving.
		if (b.age > IGNITE_DELAY && !underwater)
			emit(player, b); // 물속에선 방출하지 않는다
		stepFlames(player, b, now);
		// Entries older than 40 ticks are pruned every 20 ticks. That is past DAMAGE_INTERVAL, so
		// a pruned entity could be hit again anyway.
		if (b.age % 20 == 0)
			b.lastBurn.values().removeIf(t -> now - t > DAMAGE_INTERVAL * 8);
	}

	/** 화염 방출: 손 위치에서 조준 지점 쪽으로 화염을 뿜는다. */
	private static void emit(Player player, Burn b) {
		Level level = player.level();
		RandomSource r = level.random;
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		// 조준 지점: 시선 방향으로 RANGE 안의 첫 블록(없으면 RANGE 거리). 최소 2블록 앞을 겨눈다.
		BlockHitResult aim = level.clip(new ClipContext(eye, eye.add(look.scale(RANGE)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, player));
		double aimDist = aim.getType() == HitResult.Type.MISS ? RANGE : aim.getLocation().distanceTo(eye);
		Vec3 hand = handApprox(player);
		// The aim point is kept at least 2 blocks ahead, so a wall close to the eye does not fold
		// the hand-to-aim vector back.
		Vec3 dir = eye.add(look.scale(Math.max(2, aimDist))).subtract(hand);
		dir = dir.lengthSqr() < 1.0E-6D ? look : dir.normalize();
		// 퍼짐용 기저(분출 방향에 직교하는 두 축)
		Vec3 U = new Vec3(-dir.z, 0, dir.x);
		// U is the horizontal perpendicular of dir. It is zero when dir points straight up or
		// down, hence the x-axis fallback.
		U = U.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : U.normalize();
		Vec3 V = U.cross(dir).normalize();
		int n = SIM_PER_TICK;
		// 시전자 이동 속도를 일부 물려받는다
		Vec3 inherit = player.getDeltaMovement().scale(0.8D);
		for (int i = 0; i < n; i++) {
			Flame f = new Flame();
			// Launch speed lies between 0.855 and 1.045 blocks per tick.
			double sp = SIM_SPEED * (0.9D + r.nextDouble() * 0.2D);
			f.vel = dir.scale(sp)
					.add(U.scale(r.nextGaussian() * SIM_SPREAD)).add(V.scale(r.nextGaussian() * SIM_SPREAD))
					.add(inherit);
			// The 0.05 floor keeps the slow ratio in stepFlames from dividing by a near-zero
			// speed.
			f.speed0 = Math.max(0.05D, f.vel.length());
			f.pos = hand;
			f.home = f.vel.normalize();
			int jitter = SIM_LIFE_RAND > 0 ? r.nextInt(SIM_LIFE_RAND) : 0;
			// Life is 15 to 20 ticks, since nextInt(6) returns 0 to 5. age is incremented before
			// the check, so a flame moves exactly `life` times.
			f.life = SIM_LIFE_MIN + jitter;
			b.flames.add(f);
		}
	}

	/** 화염 이동: 부력/감속, 엔티티 피해와 감싸기, 블록 충돌 처리. */
	private static void stepFlames(Player player, Burn b, long now) {
		if (b.flames.isEmpty())
			return;
		Level level = player.level();
		RandomSource r = level.random;

		// 모든 화염을 포함하는 박스 주변의 대상 후보
		AABB area = null;
		for (Flame f : b.flames) {
			area = area == null ? new AABB(f.pos, f.pos) : area.minmax(new AABB(f.pos, f.pos));
		}
		// Targets are gathered once per tick from positions before movement. The 1.5 margin covers
		// a tick of travel. The area is never null here because the list was checked as non-empty.
		List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area.inflate(1.5D),
				e -> e != player && e.isAlive() && !e.isSpectator() && !player.isAlliedTo(e) && !isOwnPet(player, e));

		DamageSource source = null; // 필요할 때 한 번만 생성
		Iterator<Flame> it = b.flames.iterator();
		while (it.hasNext()) {
			Flame f = it.next();
			if (++f.age > f.life) {
				it.remove();
				continue;
			} // 수명 소멸

			double sp = f.vel.length();
			// 발사 속도 대비 느려질수록 부력이 커진다
			double slow = 1.0D - Math.min(1.0D, sp / f.speed0);
			// Lift grows as the flame slows: at launch speed it is 0.011 × 0.2 = 0.0022 per tick,
			// and at a standstill the full 0.011. Drag is applied after the lift, with 0.78 once
			// the flame has touched a block face and 0.86 in the air.
			f.vel = f.vel.add(0, SIM_BUOYANCY * (0.2D + 0.8D * slow), 0).scale(f.surface ? SIM_SURFACE_DRAG : SIM_DRAG);
			// Worked example of the radius at t = 0.5: ease-out gives 0.75, so the radius is 0.06
			// + 0.75 × 0.36 = 0.33.
			double t = (double) f.age / f.life;
			// 수명에 따라 ease-out 으로 커지는 반경
			double radius = Mth.lerp(1.0D - (1.0D - t) * (1.0D - t), SIM_RADIUS_START, SIM_RADIUS_END);

			Vec3 to = f.pos.add(f.vel);
			// 감싸기 중: 일정 틱 동안 원래 발사 방향 쪽으로 서서히 되돌린다
			if (f.wrap > 0) {
				f.wrap++;
				// Steering back toward the launch direction runs while wrap is 2 to 13. x and z
				// close 22% of the gap per tick but y only 10%, so the lift from wrapAround lasts
				// longer.
				if (f.wrap < 14) {
					double spd = f.vel.length();
					f.vel = f.vel.add(f.home.scale(spd).subtract(f.vel).multiply(0.22D, 0.1D, 0.22D));
				}
			}

			// 엔티티 충돌: 피해를 주고 표면을 따라 감싸 돈다
			for (LivingEntity e : targets) {
				// The hit box grows with the flame radius but by no more than 0.15, so late, wide
				// flames do not reach far past the body.
				AABB bb = e.getBoundingBox().inflate(Math.min(radius, 0.15D));
				Vec3 contact = null;
				Vec3 n = null;
				// A flame already inside the box has no entry point to clip, so it is pushed out
				// instead. pushOut never uses the bottom face.
				if (bb.contains(f.pos)) {
					// 박스 안에 들어온 화염은 가장 가까운 면으로 밀어낸다
					Vec3[] pn = pushOut(bb, f.pos);
					contact = pn[0];
					n = pn[1];
				} else {
					Optional<Vec3> c = bb.clip(f.pos, to);
					if (c.isPresent()) {
						contact = c.get();
						n = faceNormal(bb, contact);
					}
				}
				if (contact == null)
					continue;
				// Damage is limited per entity across all of this caster's flames, so a target
				// takes at most one hit every DAMAGE_INTERVAL ticks no matter how many flames
				// touch it.
				Long last = b.lastBurn.get(e.getId());
				if (last == null || now - last >= DAMAGE_INTERVAL) {
					b.lastBurn.put(e.getId(), now);
					if (source == null)
						source = new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
								.getHolderOrThrow(DamageTypes.IN_FIRE), player);
					// Damage falls with flame age: 3.0 at t=0, 2.25 at t=0.5 and 1.5 at t=1.
					e.hurt(source, Mth.lerp((float) t, DAMAGE_NEAR, DAMAGE_FAR));
					if (!e.fireImmune())
						e.igniteForSeconds(BURN_SECONDS);
				}
				f.vel = wrapAround(f.vel, contact, n, bb, r);
				f.pos = contact.add(n.scale(0.03D));
				f.wrap = 1;
				to = f.pos.add(f.vel); // 새 속도 기준으로 목표 재계산
				// A flame reacts to at most one entity per tick; `to` has already been recomputed,
				// so the block test below uses the deflected path.
				break;
			}

			BlockHitResult hit = level.clip(new ClipContext(f.pos, to,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, player));
			if (hit.getType() == HitResult.Type.BLOCK) {
				// 물에 닿으면 꺼진다
				if (level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER)) {
					it.remove();
					continue;
				}
				// Once two blocks have changed this tick, later block hits still deflect the flame
				// but skip contact().
				if (b.worldChanges < MAX_WORLD_CHANGES_PER_TICK && contact(player, hit))
					b.worldChanges++;
				// 면에 들어가는 속도 성분은 없애고, 면 위의 임의 방향으로 퍼지게 한다.
				Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
				Vec3 tang = f.vel.subtract(n.scale(f.vel.dot(n)));
				// For a vertical normal, up × n would be zero, so the x axis is used as the first
				// tangent.
				Vec3 t1 = Math.abs(n.y) > 0.9D ? new Vec3(1, 0, 0)
						: new Vec3(0, 1, 0).cross(n).normalize();
				Vec3 t2 = n.cross(t1);
				double ang = r.nextDouble() * Math.PI * 2.0D;
				double kick = sp * 0.55D;
				f.vel = tang.add(t1.scale(Math.cos(ang) * kick))
						.add(t2.scale(Math.sin(ang) * kick))
						.add(n.scale(0.01D));
				// The 0.05 offset keeps the next clip from starting inside the block.
				f.pos = hit.getLocation().add(n.scale(0.05D));
				f.surface = true;
			} else {
				f.pos = to;
				if (level.getFluidState(BlockPos.containing(f.pos)).is(FluidTags.WATER))
					it.remove();
			}
		}
	}

	/** 손 위치 근사: 눈에서 오른쪽·아래·시선 앞쪽으로 옮긴 지점. */
	public static Vec3 handApprox(Player player) {
		Vec3 look = player.getLookAngle();
		float yaw = player.getYRot() * Mth.DEG_TO_RAD;
		// At yaw 0 the player faces +z and right is (-1, 0, 0).
		Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw)); // 시전자 자신의 오른쪽
		return player.getEyePosition().add(right.scale(0.36D)).add(0, -0.28D, 0).add(look.scale(0.6D));
	}

	/** 엔티티 표면에 닿은 화염의 새 속도: 들어가는 성분을 없애고, 접점이 치우친 쪽으로 옆으로 돌며
	 *  살짝 떠오르게 한다. */
	public static Vec3 wrapAround(Vec3 vel, Vec3 contact, Vec3 n, AABB bb, RandomSource r) {
		double spd = vel.length();
		double into = vel.dot(n);
		Vec3 tang = into < 0 ? vel.subtract(n.scale(into)) : vel; // 면으로 들어가는 성분 제거
		// 수평면 위의 옆 방향(윗/아랫면이면 없음), 접점이 중심에서 치우친 쪽을 향한다
		Vec3 perp = Math.abs(n.y) > 0.9D ? Vec3.ZERO : new Vec3(-n.z, 0, n.x);
		// This is a reference comparison. It holds only when perp was assigned the Vec3.ZERO
		// constant above.
		if (perp != Vec3.ZERO) {
			double side = contact.subtract(bb.getCenter()).dot(perp);
			if (Math.abs(side) < 0.05D)
				side = r.nextBoolean() ? 1.0D : -1.0D; // 정중앙 직격 = 임의 방향
			perp = perp.scale(Math.signum(side));
		}
		// Worked example at speed 1: sideways push 0.55, lift 0.025 + 0.05 = 0.075.
		return tang.scale(0.75D)
				.add(perp.scale(spd * 0.55D))
				.add(n.scale(0.02D)) // 면에서 살짝 떨어지게
				.add(0, 0.025D + spd * 0.05D, 0); // 위로 약간, 속도가 클수록 더
	}

	/** 박스 표면 접점이 가장 가까운 면의 바깥쪽 법선. */
	public static Vec3 faceNormal(AABB bb, Vec3 c) {
		double[] d = {Math.abs(c.x - bb.minX), Math.abs(c.x - bb.maxX), Math.abs(c.y - bb.minY),
				Math.abs(c.y - bb.maxY), Math.abs(c.z - bb.minZ), Math.abs(c.z - bb.maxZ)};
		int best = 0;
		// On ties the earlier face wins, in x, y, z order with min before max.
		for (int i = 1; i < 6; i++)
			if (d[i] < d[best])
				best = i;
		return switch (best) {
			case 0 -> new Vec3(-1, 0, 0);
			case 1 -> new Vec3(1, 0, 0);
			case 2 -> new Vec3(0, -1, 0);
			case 3 -> new Vec3(0, 1, 0);
			case 4 -> new Vec3(0, 0, -1);
			default -> new Vec3(0, 0, 1);
		};
	}

	/** 박스 안의 지점을 가장 가까운 면(아랫면 제외)으로 밀어낸다 → [면 위 좌표, 바깥 법선]. */
	public static Vec3[] pushOut(AABB bb, Vec3 p) {
		double[] d = {p.x - bb.minX, bb.maxX - p.x, bb.maxY - p.y, p.z - bb.minZ, bb.maxZ - p.z};
		int best = 0;
		for (int i = 1; i < 5; i++)
			if (d[i] < d[best])
				best = i;
		return switch (best) {
			case 0 -> new Vec3[]{new Vec3(bb.minX, p.y, p.z), new Vec3(-1, 0, 0)};
			case 1 -> new Vec3[]{new Vec3(bb.maxX, p.y, p.z), new Vec3(1, 0, 0)};
			case 2 -> new Vec3[]{new Vec3(p.x, bb.maxY, p.z), new Vec3(0, 1, 0)};
			case 3 -> new Vec3[]{new Vec3(p.x, p.y, bb.minZ), new Vec3(0, 0, -1)};
			default -> new Vec3[]{new Vec3(p.x, p.y, bb.maxZ), new Vec3(0, 0, 1)};
		};
	}

	/** 시전자의 펫은 불태우지 않는다. */
	private static boolean isOwnPet(Player player, LivingEntity e) {
		return e instanceof OwnableEntity pet && player.getUUID().equals(pet.getOwnerUUID());
	}

	/** 화염의 블록 접촉 처리: TNT 점화, 모닥불/양초 켜기, 눈/얼음 녹이기, 확률적 불 놓기.
	 *  반환: 월드가 실제로 바뀌었는가. */
	private static boolean contact(Player player, BlockHitResult hit) {
		Level level = player.level();
		BlockPos pos = hit.getBlockPos();
		Direction face = hit.getDirection();
		// Permission is checked before any block is read or changed.
		if (!player.mayBuild() || !level.mayInteract(player, pos))
			return false; // 건축 불가/보호 구역이면 월드를 바꾸지 않는다
		RandomSource r = level.random;
		BlockState st = level.getBlockState(pos);

		// TNT: 점화 후 블록 제거
		if (st.getBlock() instanceof TntBlock) {
			st.onCaughtFire(level, pos, face, player);
			level.removeBlock(pos, false);
			return true;
		}
		// 꺼진 모닥불/양초는 켠다
		if (CampfireBlock.canLight(st) || CandleBlock.canLight(st) || CandleCakeBlock.canLight(st)) {
			level.setBlock(pos, st.setValue(BlockStateProperties.LIT, true), 11);
			level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
			level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.5F, 1.3F);
			return true;
		}
		// 눈/얼음은 확률적으로 녹는다(얼음은 물이 되며, 물이 증발하는 차원에선 그냥 사라진다)
		if (st.is(Blocks.SNOW) || st.is(Blocks.POWDER_SNOW) || st.is(Blocks.SNOW_BLOCK)
				|| st.is(Blocks.ICE) || st.is(Blocks.FROSTED_ICE)) {
			if (r.nextFloat() >= (st.is(Blocks.SNOW_BLOCK) ? 0.016F : CHANCE_MELT))
				return false;
			boolean ice = st.is(Blocks.ICE) || st.is(Blocks.FROSTED_ICE);
			// In dimensions where water evaporates, ice is removed instead of becoming water.
			if (ice && !level.dimensionType().ultraWarm())
				level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
			else
				level.removeBlock(pos, false);
			level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.4F,
					1.6F + r.nextFloat() * 0.3F);
			return true;
		}
		// 가연물은 CHANCE_FLAMMABLE, 그 외에는 윗면에서만 CHANCE_GROUND 확률로 불을 놓는다
		boolean flammable = st.isFlammable(level, pos, face);
		// Non-flammable blocks hit on a face other than the top get chance 0, and nextFloat() >= 0
		// always returns false.
		float chance = flammable ? CHANCE_FLAMMABLE : (IGNITE_WORLD && face == Direction.UP) ? CHANCE_GROUND : 0.0F;
		if (r.nextFloat() >= chance)
			return false;
		BlockPos firePos = pos.relative(face);
		// 불 놓을 자리의 교체 가능한 블록(풀 등)은 먼저 치운다
		BlockState at = level.getBlockState(firePos);
		// The replaceable block is cleared before the placement check, so it can vanish even if no
		// fire is then placed.
		if (!at.isAir() && at.canBeReplaced() && at.getFluidState().isEmpty())
			level.removeBlock(firePos, false);
		if (!BaseFireBlock.canBePlacedAt(level, firePos, face))
			return false;
		// 11 is Block.UPDATE_ALL_IMMEDIATE: it notifies neighbours and sends the change to
		// clients.
		level.setBlock(firePos, BaseFireBlock.getState(level, firePos), 11);
		return true;
	}

	private static void stop(Player player) {
		Burn b = ACTIVE.get(player.getUUID());
		if (b == null || b.ended)
			return;
		b.ended = true;
		// A dead caster's state is removed at once, so remaining flames disappear with it.
		if (!player.isAlive())
			ACTIVE.remove(player.getUUID()); // 사망 시엔 남은 화염 없이 즉시 정리
		LuminexSkillMovement.release(player, MOVE_KEY);
		SkillFx.onEntity(player, (byte) 42, Vec3.ZERO, 0.0F); // 시전 자세 해제 연출
	}

	// =========================================================
	// 접속/차원 이동/서버 종료 시 정리
	// =========================================================
	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		ACTIVE.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		stop(event.getEntity());
		// Remaining flames are dropped rather than carried into the new level.
		ACTIVE.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// ACTIVE is static, so it would otherwise outlive the server it was filled on.
		ACTIVE.clear();
	}

	public static boolean using(Player p) {
		Burn b = ACTIVE.get(p.getUUID());
		return b != null && !b.ended;
	}

	/** 즉시 중단: 유지를 끝내고 남은 화염도 버린다. */
	public static void interrupt(Player player) {
		stop(player);
		ACTIVE.remove(player.getUUID());
	}
}
