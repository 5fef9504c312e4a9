/*
 * Runs a five-shot sweeping volley for one character's third skill on the server. Activation
 * records a per-player Swing, and the server tick handler advances it and fires each shot when its
 * tick comes. Each shot starts from a computed muzzle position. armAngle, raise and hand are
 * public and depend only on their arguments, so the arm pose for any tick can be recomputed from
 * the side alone. SWINGS holds volleys in progress, and LAST_SIDE remembers each player's starting
 * side so idle activations alternate; logout and server stop clear both.
 */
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * プリズム スキャター — ヘリオセラの Skill_3。発動すると腕を振りながら5発を連射する。
 * 腕の位置と角度は {@link #hand} と {@link #armAngle} で求める。
 */
public class PrismScatterProcedure {

	/** このスキルを使うキャラクター*/
	public static final String CHARACTER = "HELIOSERA";
	/** スキルの枠*/
	public static final String SLOT = "SKILL_3";

	/** 1回の発動で撃つ発数*/
	public static final int SHOTS = 5;
	/**
	 * Ticks between consecutive shots; with WIND 3 the five shots fall at ages 3, 4, 5, 6 and 7.
	 */
	public static final int SHOT_GAP = 1;

	/** 初弾までの構え時間、撃ち終わりの振り抜き時間、腕を下ろす時間 (ticks)*/
	public static final int WIND = 3;
	/**
	 * Only totalTicks reads FOLLOW; the follow-through easing in armAngle and the start of
	 * lowering in raise both measure with WIND.
	 */
	public static final int FOLLOW = 3;
	/**
	 * Tied to SHOTS, so lowering takes five ticks and raise reaches zero at tick 15, the value of
	 * totalTicks.
	 */
	public static final int LINGER = SHOTS;

	/** 腕の振り幅 (rad)。起点側の角と、撃ち終わりに振り抜く分*/
	public static final float COCK = 1F;
	/**
	 * After the last shot the arm eases past the far side to 1 + OVER = 1.35 rad.
	 */
	public static final float OVER = 0.35F;
	/** 腕の角度を射線の横ずれへ掛ける割合*/
	public static final float SPREAD = 0.5F;

	/** クールダウン (ticks)*/
	public static final int COOLDOWN = 160;

	private static final double SPEED = 3.6D;
	/** 飛距離 (ticks)*/
	private static final int RANGE_TICKS = 8;
	private static final int SIZE_N = 2;
	/** 近距離と遠距離のダメージ*/
	private static final float DAMAGE_NEAR = 4f;
	private static final float DAMAGE_FAR = 1.5f;
	/** ノックバック*/
	private static final double PUSH = 0.22D;
	/** 撃った反動*/
	private static final double RECOIL = 0.06D;
	/** 散らばり (rad)*/
	private static final double JITTER_YAW = 0.05D;
	private static final double JITTER_PITCH = 0.04D;

	/** 腕を首の向きの変化で決める閾値 (度/tick)*/
	private static final float TURN_MIN = 2F;
	/** 腕を横移動で決める閾値 (ブロック/tick)*/
	private static final double STRAFE_MIN = 0.05D;

	/**
	 * One volley in progress; the level is captured at activation so the tick handler can drop the
	 * volley if the player is no longer in it.
	 */
	private static final class Swing {
		ServerLevel level;
		/** 発動からの経過 (ticks)*/
		int age;
		/** 起点の腕の向き (+1 / -1)。途中で変えない*/
		int side;
		/** 次に撃つ発数*/
		int shot;
	}

	private static final Map<UUID, Swing> SWINGS = new HashMap<>();

	/** 交互に撃つため、前回の起点の腕を覚えておく*/
	private static final Map<UUID, Integer> LAST_SIDE = new HashMap<>();

	static {
		// Registration sits in a static initializer, so the event handlers only run once this
		// class has been loaded.
		NeoForge.EVENT_BUS.register(PrismScatterProcedure.class);
	}

	/*
	 * ============================================
	 * 発動
	 * ============================================
	 */

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player) || player.isSpectator() || !player.isAlive())
			return;
		// A player with a volley in progress cannot start another; busy reports the same check.
		if (player.level().isClientSide() || SWINGS.containsKey(player.getUUID()))
			return;
		if (!SkillUse.allow(player, CHARACTER, SLOT))
			return;
		final ServerLevel level = (ServerLevel) player.level();
		final Swing s = new Swing();
		s.level = level;
		s.side = pickSide(player);
		// Stored at activation, so the next idle activation alternates from this side even if this
		// volley is dropped early.
		LAST_SIDE.put(player.getUUID(), s.side);
		SWINGS.put(player.getUUID(), s);
		// 選んだ腕側の演出
		SkillFx.onEntity(player, (byte) -28, Vec3.ZERO, s.side);
		// 発動音
		Vec3 h = hand(player, COCK * s.side);
		level.playSound(null, h.x, h.y, h.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8f, 1.5f);
		level.playSound(null, h.x, h.y, h.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.5f, 1.6f);
	}

	/** 撃ち終わるまで true*/
	public static boolean busy(Player player) {
		return SWINGS.containsKey(player.getUUID());
	}

	/**
	 * 撃ち始める腕を決める (-1 / +1)。首を回していればその向き、横移動していればその向き、
	 * どちらもなければ前回と逆 (初回は +1)
	 */
	private static int pickSide(Player player) {
		// Head yaw change over the last tick, wrapped to -180..180 so crossing the seam does not
		// read as a large turn.
		float turn = Mth.wrapDegrees(player.getYHeadRot() - player.yHeadRotO);
		// A turn toward increasing yaw returns -1; since armAngle sweeps from side to -side, the
		// sweep then runs the same way as the turn.
		if (Math.abs(turn) >= TURN_MIN)
			return turn > 0 ? -1 : 1;
		Vec3 moved = player.position().subtract(player.xo, player.yo, player.zo);
		double yaw = player.getYRot() * Mth.DEG_TO_RAD;
		// 視線に対する横方向の移動量
		double strafe = moved.x * -Math.cos(yaw) + moved.z * -Math.sin(yaw);
		// The vector (-cos, -sin) matches r in hand, so strafing toward +r also returns -1 and the
		// sweep follows the movement.
		if (Math.abs(strafe) >= STRAFE_MIN)
			return strafe > 0 ? -1 : 1;
		Integer last = LAST_SIDE.get(player.getUUID());
		// With no turn or strafe, flip the remembered side; a player with no record starts at +1.
		return last == null ? 1 : -last;
	}

	/** 最後の1発を撃つ経過 (tick)*/
	public static int lastShotTick() {
		// 3 + (5 - 1) * 1 = 7.
		return WIND + (SHOTS - 1) * SHOT_GAP;
	}

	/** 振り抜いて腕を下ろし終えるまでの経過 (tick)*/
	public static int totalTicks() {
		return lastShotTick() + FOLLOW + LINGER;
	}

	/*
	 * ============================================
	 * 腕の角度
	 * ============================================
	 */

	/**
	 * 経過 (tick) での射撃腕の横振り角 (rad)。起点の腕側 (side) から反対側へ振る
	 */
	public static float armAngle(int side, float t) {
		if (t <= WIND)
			return side * COCK;
		float end = lastShotTick();
		if (t <= end) {
			// 撃っている間に起点側から反対側へ一定の速さで振る
			float cyc = (t - WIND) / (end - WIND);
			float back = 1F - 2F * cyc;
			return side * COCK * back;
		}
		// 撃ち終わり: 反対側へ OVER 分だけ振り抜いて止まる
		float v = Mth.clamp((t - end) / WIND, 0F, 1F);
		// 1 - (1 - v)^2 eases out: at t = 8, v = 1/3 gives -side * 1.194, and from t = 10 the
		// angle stays at -side * 1.35.
		return -side * (1F + OVER * (1F - (1F - v) * (1F - v)));
	}

	/** 構え (0〜1) — 構えの間に上がり、振り抜いた後に下ろす*/
	public static float raise(float t) {
		float w;
		if (t < WIND)
			w = Mth.clamp(t / WIND, 0F, 1F);
		else
			w = 1F - Mth.clamp((t - lastShotTick() - WIND) / LINGER, 0F, 1F);
		// Smoothstep, so raising and lowering start and end with zero slope; w rises over ticks
		// 0..3, holds at 1 until t = 10, then falls to 0 at t = 15.
		return w * w * (3F - 2F * w);
	}

	/*
	 * ============================================
	 * 腕の位置
	 * ============================================
	 */

	/**
	 * 射撃腕の手先 (銃口) の位置。向きは度、angle は横振り角 (rad)。
	 * 肩から腕の向きへ 0.62 ブロック先
	 */
	public static Vec3 hand(Vec3 pos, float bodyYawDeg, float headYawDeg, float pitchDeg, boolean crouch, boolean right,
			float angle) {
		double by = bodyYawDeg * Mth.DEG_TO_RAD;
		Vec3 r = new Vec3(-Math.cos(by), 0D, -Math.sin(by));
		Vec3 shoulder = pos.add(0D, crouch ? 1.05D : 1.32D, 0D).add(r.scale(right ? 0.31D : -0.31D));
		// 腕のピッチは視線の0.7倍 (視線は±70度で制限)
		Vec3 d = Vec3.directionFromRotation(Mth.clamp(pitchDeg, -70f, 70f) * 0.7F,
				headYawDeg + angle * Mth.RAD_TO_DEG);
		return shoulder.add(d.scale(0.62D)); // 肩→銃口
	}

	public static Vec3 hand(Player player, float angle) {
		return hand(player.position(), player.yBodyRot, player.getYHeadRot(), player.getXRot(), player.isCrouching(),
				player.getMainArm() == HumanoidArm.RIGHT, angle);
	}

	/*
	 * ============================================
	 * ティック進行
	 * ============================================
	 */

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (SWINGS.isEmpty())
			return;
		Iterator<Map.Entry<UUID, Swing>> it = SWINGS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Swing> e = it.next();
			Swing s = e.getValue();
			// A player who died, changed level or switched character loses the volley without
			// firing the remaining shots.
			Player player = s.level.getPlayerByUUID(e.getKey());
			if (player == null || !player.isAlive() || player.level() != s.level
					|| !CHARACTER.equals(SkillUse.character(player))) {
				it.remove();
				continue;
			}
			s.age++;
			// Fires every shot whose scheduled age has been reached, so a gap of zero would
			// release several shots in one tick.
			while (s.shot < SHOTS && s.age >= WIND + s.shot * SHOT_GAP) {
				shoot(player, s);
				s.shot++;
			}
			// The entry is removed after the fifth shot at age 7, so busy turns false before the
			// follow-through and lowering that totalTicks covers.
			if (s.shot >= SHOTS)
				it.remove();
		}
	}

	/**
	 * 1発撃つ。銃口から視線の先 (最低4ブロック) を狙い、腕の角度に応じて横へ散らす。
	 * 目から銃口までの間にブロックがあれば目から視線方向へ撃つ
	 */
	private static void shoot(Player player, Swing s) {
		ServerLevel level = s.level;
		// The angle comes from the shot's scheduled tick rather than s.age, so each shot index
		// always gets the same arm angle.
		float angle = armAngle(s.side, WIND + s.shot * SHOT_GAP);
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		Vec3 start = hand(player, angle);

		BlockHitResult aim = level.clip(new ClipContext(eye, eye.add(look.scale(40D)), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		// Distance to the first block along the look ray, or 40 when nothing is hit within 40
		// blocks.
		double aimDist = aim.getType() == HitResult.Type.MISS ? 40D : aim.getLocation().distanceTo(eye);
		// 腕の角度に応じて横へ散らし、yaw・pitch に小さな揺れを足す
		double yaw = player.getYRot() + (angle * SPREAD + (level.random.nextDouble() - 0.5D) * 2D * JITTER_YAW)
				* Mth.RAD_TO_DEG;
		// Jitter is uniform within ±JITTER_PITCH rad; on yaw, angle * SPREAD adds up to ±0.5 rad
		// (about 28.6 degrees) at the ends of the sweep.
		double pitch = player.getXRot() + (level.random.nextDouble() - 0.5D) * 2D * JITTER_PITCH * Mth.RAD_TO_DEG;
		Vec3 ray = Vec3.directionFromRotation((float) pitch, (float) yaw);
		// Aims from the muzzle at a point at least 4 blocks out along the jittered ray, so shots
		// converge on what the eye sees instead of running parallel to it.
		Vec3 dir = eye.add(ray.scale(Math.max(4D, aimDist))).subtract(start).normalize();
		// 目から銃口までの間にブロックがあれば目線から撃つ
		if (level.clip(new ClipContext(eye, start, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				player)).getType() == HitResult.Type.BLOCK) {
			start = eye;
			dir = ray;
		}
		PrismVolleyProcedure.launch(player, start, dir, SPEED, RANGE_TICKS, SIZE_N, DAMAGE_NEAR, DAMAGE_FAR, PUSH);

		// 1発ごとに視線と逆向きへ反動
		player.push(-look.x * RECOIL, 0D, -look.z * RECOIL);
		// hurtMarked makes the server send the new velocity to the client, so the shooter feels
		// the recoil.
		player.hurtMarked = true;
		// Chime pitch climbs per shot: 1.45, 1.54, 1.63, 1.72, 1.81.
		float pitchS = 1.45F + 0.09F * s.shot;
		level.playSound(null, start.x, start.y, start.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f,
				pitchS);
		level.playSound(null, start.x, start.y, start.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.3f,
				1.9F + 0.04F * s.shot);
		if (s.shot == 0) {
			// 初弾だけ発射音を重ねる
			level.playSound(null, start.x, start.y, start.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS,
					0.9f, 1.35f);
			level.playSound(null, start.x, start.y, start.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS,
					0.9f, 1.2f);
		}
	}

	/*
	 * ============================================
	 * 退場処理
	 * ============================================
	 */

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().getUUID();
		// Dropping both entries ends any volley in progress and forgets the alternation side.
		SWINGS.remove(id);
		LAST_SIDE.remove(id);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Static maps outlive one server run in the same process, so both are emptied when the
		// server stops.
		SWINGS.clear();
		LAST_SIDE.clear();
	}
}
