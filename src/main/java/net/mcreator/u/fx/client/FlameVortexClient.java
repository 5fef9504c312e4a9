/*
 * Client-side driver of a charged dash attack: each caster gets a Vortex entry in VS, keyed by
 * entity id, that moves through the phases charge, drill, fall or kneel, then done. The local
 * caster predicts its own cast. predictStart creates the entry, the player-tick hooks steer and
 * end the dash, and the outcomes go out through VortexMessage. Other casters are driven by the
 * server callbacks onCharge, onSync, onLaunch, onEnd, onCalm and onFizzle. clientTick advances
 * every entry, eases its pose weights and spawns particles, lights and sound. The render layer
 * reads those weights through pose, applyTilt, spinAxis, rootPower and rootBias. Hand positions
 * recorded during the dash go into TRAILS, which onRenderStage draws as camera-facing ribbons.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.fx.VortexMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.mcreator.u.procedures.FlameVortexProcedure;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// 熔炼飞拳

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class FlameVortexClient {

	/**
	 * Everything is static, so the class is never instantiated.
	 */
	private FlameVortexClient() {
	}

	// 相位
	private static final int CHARGE = 0;
	/**
	 * The numeric order matters: predictStart treats every phase up to FALL as still running, so
	 * any new phase must keep CHARGE < DRILL < FALL < KNEEL < DONE.
	 */
	private static final int DRILL = 1;
	private static final int FALL = 2;
	private static final int KNEEL = 3;
	private static final int DONE = 4;

	/**
	 * Counted against Vortex.age during CHARGE; an unconfirmed local prediction still charging
	 * after 20 ticks is dropped to DONE.
	 */
	private static final int PREDICT_TIMEOUT = 20; // 本地预测未获确认的超时
	/**
	 * hover() reaches its full slowdown once hoverTicks hits this value; for example, after 5
	 * airborne ticks the ease factor is 0.5 before smoothing.
	 */
	private static final int HOVER_EASE = 10; // 蓄力悬空缓入 tick
	/**
	 * Added once per DRILL tick, so after 3 ticks spin is 210 degrees; it returns to zero only
	 * once drillW has faded to 0 outside DRILL.
	 */
	private static final float SPIN_DEG = 70F; // 熔冲每 tick 旋转角
	/**
	 * Offset added to the entity id to form per-caster light keys.
	 */
	private static final int LIGHT_BASE = 1860000; // 光源 key
	/**
	 * handPos moves from the body centre this far along the flight axis; HAND_RADIAL then moves it
	 * sideways, with the sign depending on the hand.
	 */
	private static final double HAND_AXIAL = 0.88; // 手相对身体中心的轴向偏移
	private static final double HAND_RADIAL = 0.88; // 手相对身体中心的侧向偏移
	/**
	 * clientTick drops points older than this many ticks, and drawTrail uses age / TRAIL_LIFE as
	 * the fade and widen fraction.
	 */
	private static final float TRAIL_LIFE = 16F; // 拖尾消散 tick
	/**
	 * Each DRILL tick appends this many points per hand, so a live trail holds roughly TRAIL_LIFE
	 * × TRAIL_SAMPLES points.
	 */
	private static final int TRAIL_SAMPLES = 6; // 拖尾每 tick 取样数

	/**
	 * Ribbon for one hand. It is open while its dash lasts, and once closed it stays in TRAILS
	 * until its last point expires.
	 */
	private static final class Trail {
		/**
		 * Points are appended in time order, so expiry only ever has to pop from the front.
		 */
		final ArrayDeque<double[]> pts = new ArrayDeque<>(); // {x,y,z,tick}
		boolean open = true;
		/**
		 * drawTrail uses ownerId to find the live Vortex and entity for the moving end point; hand
		 * is 0 or 1 and sets the side sign in handPos.
		 */
		int ownerId;
		int hand;
	}

	/**
	 * Global list that outlives its Vortex, so closed trails can finish fading after the caster's
	 * entry is removed.
	 */
	private static final List<Trail> TRAILS = new ArrayList<>();

	/**
	 * Per-caster state. The fields without O are this tick's values and the *O fields hold last
	 * tick's, for partial-tick interpolation.
	 */
	private static final class Vortex {
		final int id;
		/**
		 * Set only by predictStart; local entries ignore onSync, onLaunch and onEnd because the
		 * client runs its own cast.
		 */
		boolean local; // 本地施法者预测
		boolean confirmed; // 本地预测是否已获服务端确认
		int phase = CHARGE;
		/**
		 * A value of -1 means not yet known; released() latches the first single held key.
		 */
		int key = -1; // 蓄力对应的技能键下标 (按住判定)
		/**
		 * FlameVortexProcedure.charge turns this into progress, and onSync maps progress back onto
		 * it as charge × 90.
		 */
		int age; // 蓄力年龄
		int drillAge; // DRILL 期年龄
		int fallAge;
		int kneelAge;
		/**
		 * Reset to 0 on every tick the player is found; more than 40 consecutive misses removes
		 * the entry.
		 */
		int missing; // 实体连续缺失 tick
		int hoverTicks; // 蓄力悬空持续 tick (缓入降速)
		/**
		 * Set from FlameVortexProcedure.range(charge) in startDrill; traveled is only accumulated
		 * for the local caster, from actual displacement.
		 */
		double range;
		double traveled;
		float charge; // 0~1
		float ring;
		float ringO;
		float spin; // 熔冲旋转角
		float spinO;
		Vec3 dir = new Vec3(0, 0, 1); // 飞行方向
		Vec3 dirO = new Vec3(0, 0, 1);
		/**
		 * Recorded in the Pre tick so that the Post tick can compare it with the position after
		 * movement.
		 */
		Vec3 preTick = Vec3.ZERO; // tick 前位置 (Post 中算实际位移)
		/**
		 * Used only for observers, whose flight direction is inferred from successive positions;
		 * it is null when the player was unavailable at launch.
		 */
		Vec3 lastPos; // 观察者: 上一 tick 位置 (推方向)
		boolean flying; // 起手时是否在飞行 (收招时恢复)
		boolean fullFlashed; // 满蓄闪光已触发
		/**
		 * Pose weights climb toward 1 in their own phase and decay to 0 after it, at the rates
		 * noted, through approach() in tick().
		 */
		float chargeW, chargeWO; // 蓄力权重: 涨 0.2/tick, 消 0.35/tick
		float airW, airWO; // 空中蓄力权重: 0.15/tick
		float drillW, drillWO; // 熔冲权重: 涨 0.5/tick, 消 0.25/tick
		float kneelW, kneelWO; // 跪地权重: 涨 0.45/tick, 消 0.2/tick
		/**
		 * Looping sound; its suppliers look the entry up by id, so one sound follows the entry
		 * through charge and drill.
		 */
		SearingLanceClient.LoopSound sound;
		/**
		 * Holds two trails, one per hand, only during DRILL, and is null otherwise.
		 */
		Trail[] trails;

		Vortex(int id) {
			this.id = id;
		}

		/**
		 * k1, k2 and k3 split charge into three consecutive bands, each ramping 0→1. For example,
		 * charge 0.5 gives k1 = 1, k2 ≈ 0.52 and k3 = 0.
		 */
		float k1() {
			return Mth.clamp(charge / 0.33F, 0.0F, 1.0F);
		}

		float k2() {
			return Mth.clamp((charge - 0.33F) / 0.33F, 0.0F, 1.0F);
		}

		float k3() {
			return Mth.clamp((charge - 0.66F) / 0.34F, 0.0F, 1.0F);
		}
	}

	/**
	 * One entry per tracked caster; entries are removed in clientTick or wiped by clear().
	 */
	private static final Map<Integer, Vortex> VS = new HashMap<>();
	/**
	 * Advances only in clientTick, and only while something is tracked and the game is not paused;
	 * it is the clock for trail timestamps and render time.
	 */
	private static long ticks;
	/**
	 * Any change of level, including to null, triggers clear() so that no state carries across
	 * worlds.
	 */
	private static ClientLevel lastLevel;
	/**
	 * Filled lazily on first use; the index order is the key index carried in Vortex.key.
	 */
	private static KeyMapping[] holdKeys;

	/** 渲染层调用 (插值): {蓄力, 空中蓄力, 熔冲, 跪地, 蓄力进度, 时间}; 全部无权重时 null */
	public static float[] pose(int id, float pt) {
		// Interpolates each weight by the partial tick; for example, chargeWO 0.6, chargeW 0.8 and
		// pt 0.5 give 0.7. The air weight is multiplied by the charge weight, so it vanishes with
		// it, which is why it is not part of the null test.
		Vortex v = VS.get(id);
		if (v == null)
			return null;
		float c = Mth.lerp(pt, v.chargeWO, v.chargeW);
		float a = Mth.lerp(pt, v.airWO, v.airW);
		float d = Mth.lerp(pt, v.drillWO, v.drillW);
		float k = Mth.lerp(pt, v.kneelWO, v.kneelW);
		if (c <= 0.001F && d <= 0.001F && k <= 0.001F)
			return null;
		return new float[]{c, a * c, d, k, v.charge, ticks + pt};
	}

	/** 渲染层调用: 熔冲期是否接管身体姿态 */
	public static boolean overridesBody(Player p) {
		// Reads the current drillW without interpolation, so the takeover ends once the weight
		// drops to 0.01.
		Vortex v = VS.get(p.getId());
		return v != null && v.drillW > 0.01F;
	}

	/** 蓄力/熔冲期是否激活 */
	public static boolean active(int id) {
		Vortex v = VS.get(id);
		// Kneel weight alone does not count as active.
		return v != null && (v.chargeW > 0.001F || v.drillW > 0.001F);
	}

	/** 跪地压低; 熔冲期身体朝飞行方向倾转并绕轴旋转 */
	public static void applyTilt(Player p, PoseStack ps, float pt) {
		// All rotations are scaled by the interpolated drill weight d, so the body blends between
		// upright and fully tilted as the weight eases in and out.
		Vortex v = VS.get(p.getId());
		if (v == null)
			return;
		float k = Mth.lerp(pt, v.kneelWO, v.kneelW);
		// Full kneel weight lowers the model by 0.375 blocks.
		if (k > 0)
			ps.translate(0, -0.375 * k, 0); // 跪地压低
		float d = Mth.lerp(pt, v.drillWO, v.drillW);
		if (d <= 0.001F)
			return;
		Vec3 dir = v.dirO.lerp(v.dir, pt).normalize();
		float bodyYaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
		// Yaw of the flight direction where 0 faces +z; for example, dir (0,0,1) gives 0 and dir
		// (-1,0,0) gives 90.
		float dirYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
		// Horizontal flight gives 90 so the body lies along the direction; straight down (y = -1)
		// gives 180 and straight up gives 0.
		float pitch = 90F + (float) Math.toDegrees(Math.asin(Mth.clamp(-dir.y, -1, 1)));
		float spin = Mth.lerp(pt, v.spinO, v.spin);
		float cy = p.getBbHeight() * 0.5F;
		// The translate pair around the rotations makes the body pivot on its mid-height instead
		// of its feet.
		ps.translate(0, cy, 0);
		// Turns from the body's facing toward the flight heading, wrapped so that the turn takes
		// the short way round.
		ps.mulPose(Axis.YP.rotationDegrees(Mth.wrapDegrees(bodyYaw - dirYaw) * d)); // 头朝熔冲方向
		ps.mulPose(Axis.XP.rotationDegrees(-pitch * d));
		ps.mulPose(Axis.YP.rotationDegrees(spin * d));
		ps.translate(0, -cy, 0);
	}

	/** 镜头自旋: {熔冲方向 x, y, z, 自旋角×熔冲权重} (与 applyTilt 同一取值); 不在熔冲时 null */
	public static float[] spinAxis(Player p, float pt) {
		// Uses the same interpolated direction and spin as applyTilt, so the camera roll matches
		// the body.
		Vortex v = VS.get(p.getId());
		if (v == null)
			return null;
		float d = Mth.lerp(pt, v.drillWO, v.drillW);
		if (d <= 0.001F)
			return null;
		Vec3 dir = v.dirO.lerp(v.dir, pt).normalize();
		return new float[]{(float) dir.x, (float) dir.y, (float) dir.z, Mth.lerp(pt, v.spinO, v.spin) * d};
	}

	/** 施法端本地预测起手; 已在蓄力/熔冲/下落时不重开 */
	public static void predictStart(Player player, int key) {
		// A CHARGE, DRILL or FALL entry blocks a restart; KNEEL, DONE or no entry is replaced by a
		// fresh, unconfirmed local prediction that onCharge must confirm within PREDICT_TIMEOUT
		// ticks.
		Vortex v = VS.get(player.getId());
		if (v != null && v.phase <= FALL)
			return;
		v = new Vortex(player.getId());
		v.local = true; v.key = key;
		VS.put(player.getId(), v);
	}

	/** 服务端确认开招; 本地预测已开则标记确认 */
	public static void onCharge(int id, int key) {
		// There are three outcomes: a local prediction still charging is marked confirmed, a local
		// entry past charging is left alone, and anything else is replaced by a new confirmed
		// observer entry.
		Vortex v = VS.get(id);
		if (v != null && v.local && v.phase == CHARGE) {
			v.confirmed = true;
			// A negative key from the server keeps the key already predicted or latched.
			if (key >= 0)
				v.key = key;
			return;
		}
		if (v != null && v.local)
			return; // 本地已过蓄力阶段: 不回到蓄力
		// This also overwrites a running observer entry, restarting its charge from age 0.
		v = new Vortex(id); // 观察者 / 预测未建立
		v.confirmed = true; v.key = key;
		VS.put(id, v);
	}

	/** 观察者的蓄力进度同步 */
	public static void onSync(int id, float charge) {
		Vortex v = VS.get(id);
		// Starting the charge weight at 1 shows the charge pose immediately, instead of easing in
		// over five ticks at 0.2 per tick.
		if (v == null) { // 中途进入视野
			v = new Vortex(id); v.confirmed = true;
			v.chargeWO = 1F; v.chargeW = 1F;
			VS.put(id, v);
		}
		if (v.local || v.phase != CHARGE)
			return;
		// Maps progress onto the age scale on which 90 counts as full; for example, charge 0.5
		// gives age 45.
		int age = Math.round(charge * 90F);
		// Small drift is tolerated: a local age of 40 against a synced 45 is corrected, but 41 is
		// not. At full charge the age is never pulled back, so the observer keeps counting toward
		// its timeout.
		if (Math.abs(age - v.age) > 4 && charge < 1F) // 偏差过大才校正
			v.age = age;
	}

	/** 观察者: 蓄力结束转熔冲 (本地预测者忽略) */
	public static void onLaunch(int id, Vec3 dir, float charge) {
		// Local casters already started their dash in launchLocal, so the server's echo is
		// ignored.
		Vortex v = VS.get(id);
		if (v != null && v.local)
			return;
		if (v == null) {
			v = new Vortex(id); // 未收到开招消息
			VS.put(id, v);
		}
		ClientLevel level = Minecraft.getInstance().level;
		// The caster may be out of view; startDrill then receives null, skips the launch effects
		// and leaves lastPos null.
		Entity e = level != null ? level.getEntity(id) : null;
		v.charge = charge;
		startDrill(v, dir, e instanceof Player p ? p : null);
	}

	/** 观察者: 熔冲收招 {点, 方向, 收招码} (低2位 0 命中/1 撞墙/2 入水; 第3位空中; 第4位飞行); 本地预测者与未追踪者忽略 */
	public static void onEnd(int id, Vec3 pos, Vec3 dir, int code) {
		// The low two bits carry the reason for endFx, 4 marks airborne and 8 marks flying. For
		// example, code 6 is reason 2 with airborne set, which ends in FALL; the flying bit
		// overrides the airborne bit.
		Vortex v = VS.get(id);
		if (v == null || v.local)
			return;
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		final boolean air = (code & 4) != 0, flying = (code & 8) != 0;
		endFx(level, v, pos, dir, code & 3);
		v.phase = flying ? DONE : (air ? FALL : KNEEL);
		v.kneelAge = 0; v.fallAge = 0;
		if (v.phase == KNEEL)
			kneelFx(level, level.getEntity(id));
	}

	/** 命中表征 */
	public static void onHit(Vec3 pos, Vec3 push, float charge) {
		// A zero push falls back to straight up; the ignition size grows from 0.8 at no charge to
		// 1.3 at full charge.
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		RandomSource r = level.random;
		Vec3 d = push.lengthSqr() > 1.0E-6 ? push.normalize() : new Vec3(0, 1, 0);
		FireFx.ignition(level, pos, d, Vec3.ZERO, 0.8F + 0.5F * charge, null);
		FireFx.heat(level, pos, Vec3.ZERO, 1.3F, 0.7F, 5);
		for (int i = 0; i < 10; i++) {
			Vec3 vv = d.scale(0.3 + r.nextDouble() * 0.3).add((r.nextDouble() - 0.5) * 0.3, r.nextDouble() * 0.25, (r.nextDouble() - 0.5) * 0.3);
			spark(level, pos, vv);
		}
	}

	/** 穿过方块的碎裂表征 {中心, 朝向, 方块 stateId} */
	public static void onBreak(Vec3 pos, Vec3 dir, int stateId) {
		// Skipped entirely when the level-of-detail factor at this position is 0 or less.
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || FxRecipes.lod(pos.x, pos.z) <= 0)
			return;
		net.minecraft.world.level.block.state.BlockState st = net.minecraft.world.level.block.Block.stateById(stateId);
		if (st.isAir())
			st = Blocks.OAK_PLANKS.defaultBlockState(); // 空气时用橡木板碎块代替
		RandomSource r = level.random;
		Vec3 d = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : Vec3.ZERO;
		boolean glass = st.is(net.neoforged.neoforge.common.Tags.Blocks.GLASS_BLOCKS) || st.is(net.neoforged.neoforge.common.Tags.Blocks.GLASS_PANES);
		boolean leaves = st.is(net.minecraft.tags.BlockTags.LEAVES);
		// Glass breaks into 12 shards that get sparks; other blocks give 8 darkened chunks plus
		// flames, embers and smoke.
		int n = glass ? 12 : 8;
		for (int i = 0; i < n; i++) {
			Vec3 v = d.scale(0.2 + r.nextDouble() * 0.3).add((r.nextDouble() - 0.5) * 0.4, 0.05 + r.nextDouble() * 0.25, (r.nextDouble() - 0.5) * 0.4);
			double x = pos.x + (r.nextDouble() - 0.5) * 0.8, y = pos.y + (r.nextDouble() - 0.5) * 0.8, z = pos.z + (r.nextDouble() - 0.5) * 0.8;
			FxParticle f = Fx.block(level, x, y, z, st, glass ? 0.25F : 0.35F)
					.velocity(v.x, v.y, v.z)
					.physics(0.96, 0.045)
					.size(0.06F, 0.05F)
					.life(18 + r.nextInt(16))
					.collide();
			if (!glass) // 非玻璃碎块染暗
				f.color(0.42F, 0.34F, 0.3F);
			f.spawn();
		}
		if (!glass) { // 火焰 + 余烬 (树叶更多) + 烟
			for (int i = 0; i < 4; i++) {
				Vec3 at = pos.add((r.nextDouble() - 0.5) * 0.7, (r.nextDouble() - 0.5) * 0.7, (r.nextDouble() - 0.5) * 0.7);
				FireFx.streamFlame(level, at, d.scale(0.1).add(0, 0.06, 0), r.nextFloat(), 0.7F, null).expireSoon(8 + r.nextInt(6));
			}
			for (int i = 0; i < (leaves ? 6 : 3); i++)
				FireFx.ember(level, pos, new Vec3((r.nextDouble() - 0.5) * 0.15, 0.08 + r.nextDouble() * 0.1, (r.nextDouble() - 0.5) * 0.15));
			FireFx.smoke(level, pos, d.scale(0.05), 1.2F);
		} else { // 玻璃: 火花
			for (int i = 0; i < 5; i++)
				spark(level, pos, d.scale(0.3).add((r.nextDouble() - 0.5) * 0.3, r.nextDouble() * 0.2, (r.nextDouble() - 0.5) * 0.3));
		}
	}

	/** 下落/跪地阶段直接结束 */
	public static void onCalm(int id) {
		// Only FALL and KNEEL are cut short; a charge or dash in progress is unaffected.
		Vortex v = VS.get(id);
		if (v != null && (v.phase == FALL || v.phase == KNEEL))
			v.phase = DONE;
	}

	/** 入水熄火表征 */
	public static void onFizzle(int id) {
		// The water effects play whenever the player is present, even if no entry is tracked; a
		// local caster that launched from flight gets flight released.
		Vortex v = VS.get(id);
		ClientLevel level = Minecraft.getInstance().level;
		if (v != null) {
			v.phase = DONE;
			if (v.local && v.flying)
				net.mcreator.u.flight.client.FlightClient.suspended = false; // 解除飞行挂起
		}
		Entity e = level != null ? level.getEntity(id) : null;
		if (e instanceof Player p && level != null) {
			FireFx.steam(level, p.position().add(0, 1, 0), 1.4F);
			FireFx.snuff(level, FlameHands.fistWorld(p, false, false), new Vec3(0, 0.2, 0));
			FireFx.snuff(level, FlameHands.fistWorld(p, false, true), new Vec3(0, 0.2, 0));
		}
	}

	/**
	 * Stops every loop sound, clears every light stream, empties both collections and always
	 * releases the flight suspension, whoever set it.
	 */
	public static void clear() {
		ClientLevel level = Minecraft.getInstance().level;
		for (Vortex v : VS.values()) {
			if (v.sound != null)
				v.sound.done = true;
			if (level != null)
				FireLight.clearStream(level, LIGHT_BASE + v.id);
		}
		VS.clear();
		TRAILS.clear();
		net.mcreator.u.flight.client.FlightClient.suspended = false;
	}

	// ========== 本地施法者模拟 ==========

	@SubscribeEvent
	public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
		// Runs only for the client's own player with a local entry: in CHARGE it handles the hover
		// and water checks, and in DRILL it sets this tick's velocity.
		Minecraft mc = Minecraft.getInstance();
		if (event.getEntity() != mc.player || !(event.getEntity() instanceof LocalPlayer p))
			return;
		Vortex v = VS.get(p.getId());
		if (v == null || !v.local)
			return;
		if (v.phase == CHARGE) {
			if (p.isInWater()) { // 入水: 直接哑火
				// In water the client reports message type 2 to the server and ends its own
				// prediction before any hover is applied.
				VortexMessage.send((byte) 2, (byte) 0, 0F, p.position());
				onFizzle(p.getId());
				return;
			}
			hover(p, v);
			return;
		}
		if (v.phase != DRILL)
			return;
		// 熔冲: 方向缓跟视角, 清除前方软方块, 直推
		Vec3 look = p.getLookAngle();
		// The direction moves 12% of the way toward the view each tick, so a sharp turn takes
		// several ticks to follow.
		v.dir = v.dir.lerp(look, 0.12).normalize();
		// Capped at one block per tick and by the remaining range; for example, range 7.5 with 7.2
		// travelled gives 0.3, and max(0, …) below stops an overshoot from producing a negative
		// step.
		double step = Math.min(1D, v.range - v.traveled);
		net.minecraft.world.phys.AABB box = FlameVortexProcedure.aheadBox(p.getBoundingBox(), v.dir, 1.3);
		// betweenClosed reuses one mutable position, which is why the position is made immutable
		// before it is passed to setBlock.
		for (BlockPos q : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			net.minecraft.world.level.block.state.BlockState st = p.level().getBlockState(q);
			if (st.isAir() || !FlameVortexProcedure.soft(st))
				continue;
			// Flag 11 combines a neighbour update, a client update and an immediate re-render.
			p.level().setBlock(q.immutable(), Blocks.AIR.defaultBlockState(), 11);
		}
		// The velocity is replaced, not added to, so the dash ignores the momentum it had before.
		p.setDeltaMovement(v.dir.scale(Math.max(0, step)));
		v.preTick = p.position(); // Post 中算实际位移
		p.resetFallDistance(); // 熔冲期不累计摔落
		p.setYBodyRot(p.getYRot());
	}

	/** 蓄力悬空: 下落速度缓入压到 -0.08, 横向减速; 着地/飞行/水中/骑乘时重置 */
	private static void hover(LocalPlayer p, Vortex v) {
		// Being on the ground, flying, in water or riding resets the ease, so the next airborne
		// stretch starts gently again.
		if (p.onGround() || net.mcreator.u.flight.client.FlightClient.localFlying() || p.isInWater() || p.isPassenger()) {
			v.hoverTicks = 0;
			return;
		}
		v.hoverTicks++;
		Vec3 m = p.getDeltaMovement();
		double vy = m.y;
		// Only a fall faster than -0.08 is damped. After 5 airborne ticks the smoothstep factor is
		// 0.5, putting vy halfway to -0.08; from tick 10 on it is held at -0.08.
		if (vy < -0.08) {
			double e = Math.min(1, v.hoverTicks / (double) HOVER_EASE);
			e = e * e * (3 - 2 * e); // smoothstep 缓入
			vy = Mth.lerp(e, vy, -0.08);
		}
		// Horizontal speed loses 10% each tick while hovering.
		p.setDeltaMovement(m.x * 0.9, vy, m.z * 0.9);
		p.resetFallDistance(); // 蓄力不累计摔落
	}

	@SubscribeEvent
	public static void onPlayerTickPost(PlayerTickEvent.Post event) {
		// Settles the dash after vanilla movement has run, with checks in priority order: water,
		// then a wall, then the range being used up.
		Minecraft mc = Minecraft.getInstance();
		if (event.getEntity() != mc.player || !(event.getEntity() instanceof LocalPlayer p))
			return;
		Vortex v = VS.get(p.getId());
		if (v == null || !v.local || v.phase != DRILL)
			return;
		// 推进后结算: 入水 / 卡墙 / 射程走完
		double step = Math.min(1D, v.range - v.traveled + 0.001);
		double moved = p.position().distanceTo(v.preTick);
		v.traveled += moved;
		if (p.isInWater())
			endLocal(p, v, 2, p.position());
		else if (step > 0.2 && moved < step * 0.4) // 实际位移远小于预期: 撞墙
			endLocal(p, v, 1, p.position().add(0, p.getBbHeight() * 0.5, 0).add(v.dir.scale(0.8)));
		else if (v.traveled >= v.range - 0.05)
			endLocal(p, v, 0, p.position().add(0, p.getBbHeight() * 0.5, 0));
	}

	/**
	 * Computes the final charge from age, remembers and suspends flight, starts the dash along the
	 * view, then sends message type 0 with the normalized direction.
	 */
	private static void launchLocal(LocalPlayer p, Vortex v) {
		v.charge = (float) FlameVortexProcedure.charge(v.age);
		v.flying = net.mcreator.u.flight.client.FlightClient.localFlying();
		if (v.flying)
			net.mcreator.u.flight.client.FlightClient.suspended = true;
		startDrill(v, p.getLookAngle(), p);
		VortexMessage.send((byte) 0, (byte) 0, v.charge, v.dir);
	}

	/**
	 * Both dir and dirO are set, so the first interpolated frame does not sweep from an old
	 * direction; any previous trails are closed, then two new ones are registered.
	 */
	private static void startDrill(Vortex v, Vec3 dir, Player p) {
		v.phase = DRILL;
		v.dir = v.dirO = dir.normalize();
		v.range = FlameVortexProcedure.range(v.charge);
		v.traveled = 0;
		v.drillAge = 0;
		v.lastPos = p != null ? p.position() : null;
		if (v.trails != null)
			for (Trail t : v.trails)
				t.open = false; // 旧拖尾断开衰尽
		v.trails = new Trail[2]; // 两只手各一条拖尾
		for (int h = 0; h < 2; h++) {
			Trail t = new Trail();
			t.ownerId = v.id; t.hand = h;
			v.trails[h] = t;
			TRAILS.add(t);
		}
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null && p != null)
			launchFx(level, p, v);
	}

	/**
	 * Message type 1 carries the reason and whether to resume flight. A flyer resumes with 0.45 ×
	 * dir and skips landing; otherwise the player keeps 0.3 × dir and kneels if grounded or falls
	 * if not.
	 */
	private static void endLocal(LocalPlayer p, Vortex v, int reason, Vec3 pos) {
		boolean flying = v.flying;
		VortexMessage.send((byte) 1, (byte) reason, flying ? 1F : 0F, pos);
		endFx(p.clientLevel, v, pos, v.dir, reason);
		if (flying) { // 收招后恢复飞行并保留速度
			net.mcreator.u.flight.client.FlightClient.resumeWith(v.dir.scale(0.45));
			v.phase = DONE;
		} else {
			p.setDeltaMovement(v.dir.scale(0.3));
			v.phase = p.onGround() ? KNEEL : FALL;
			v.kneelAge = 0; v.fallAge = 0;
			if (v.phase == KNEEL)
				kneelFx(p.clientLevel, p);
		}
	}

	// ========== 客户端 Tick ==========

	public static void clientTick() {
		// Expires trail points, then ticks every entry and removes those that report done,
		// releasing their sound, light and flight suspension.
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level != lastLevel) {
			clear();
			lastLevel = level;
		}
		// ticks is not advanced while nothing is tracked or the game is paused, so trail ages
		// freeze with it.
		if (level == null || mc.isPaused() || (VS.isEmpty() && TRAILS.isEmpty()) || !Fx.ready())
			return;
		ticks++;
		// Old points are popped from the front; a trail leaves the list only once it is closed and
		// empty.
		TRAILS.removeIf(t -> {
			while (!t.pts.isEmpty() && ticks - t.pts.peekFirst()[3] > TRAIL_LIFE)
				t.pts.pollFirst();
			return !t.open && t.pts.isEmpty();
		});
		for (Iterator<Vortex> it = VS.values().iterator(); it.hasNext();) {
			Vortex v = it.next();
			if (tick(mc, level, v)) {
				if (v.sound != null)
					v.sound.done = true;
				FireLight.clearStream(level, LIGHT_BASE + v.id);
				if (v.local && v.flying)
					net.mcreator.u.flight.client.FlightClient.suspended = false;
				it.remove();
			}
		}
	}

	/** 返回 true = 移除 */
	private static boolean tick(Minecraft mc, ClientLevel level, Vortex v) {
		// Returns true when the entry should be dropped.
		Entity e = level.getEntity(v.id);
		if (!(e instanceof Player p) || !p.isAlive()) {
			// An absent entity is waited for up to 40 ticks; an entity that exists but is not a
			// living player is dropped at once.
			if (++v.missing > 40 || e != null) // 长时间缺失或实体已死亡
				return true;
			return false;
		}
		v.missing = 0;
		boolean fp = v.local && mc.options.getCameraType().isFirstPerson();

		// The previous values are snapshotted before any update, so render calls interpolate
		// between last tick and this one.
		v.chargeWO = v.chargeW; v.airWO = v.airW; v.drillWO = v.drillW; v.kneelWO = v.kneelW;
		v.ringO = v.ring; v.spinO = v.spin; v.dirO = v.dir;

		switch (v.phase) {
			case CHARGE -> {
				v.age++;
				v.charge = (float) FlameVortexProcedure.charge(v.age);
				if (v.local) {
					// The local caster launches when its held key is released or at age 130, and
					// gives up after PREDICT_TIMEOUT ticks without server confirmation.
					if (!v.confirmed && v.age > PREDICT_TIMEOUT) // 服务端未确认
						v.phase = DONE;
					else if (p instanceof LocalPlayer lp && (released(v) || v.age >= 130))
						launchLocal(lp, v);
				} else if (v.age > 170) {
					v.phase = DONE; // 观察者超时
				}
				// launchLocal may already have switched to DRILL this tick, in which case no
				// charge effects are spawned.
				if (v.phase == CHARGE)
					chargeFx(level, v, p, fp);
			}
			case DRILL -> {
				v.drillAge++;
				if (!v.local) { // 观察者: 方向跟随实际位移
					if (v.lastPos != null) {
						Vec3 stepv = p.position().subtract(v.lastPos);
						// Only moves longer than 0.2 blocks (squared length 0.04) steer the
						// observer's direction, and then by half the angle each time.
						if (stepv.lengthSqr() > 0.04)
							v.dir = v.dir.lerp(stepv.normalize(), 0.5).normalize();
					}
					v.lastPos = p.position();
					// Observers give up after ceil(range) + 25 ticks; for example, range 12 gives
					// 37 ticks.
					if (v.drillAge > (int) Math.ceil(v.range / 1.0) + 25) // 射程超时
						v.phase = DONE;
				}
				v.spin += SPIN_DEG;
				drillFx(level, v, p);
			}
			case FALL -> {
				// A local caster leaves FALL or KNEEL early whenever
				// SkillUseClientState.othersBusy reports true for this player and "SKILL_4".
				if (v.local && net.mcreator.u.skill.SkillUseClientState.othersBusy(p, "SKILL_4")) {
					v.phase = DONE;
				} else if (p.onGround()) {
					v.phase = KNEEL; v.kneelAge = 0;
					kneelFx(level, p);
				} else if (++v.fallAge <= 120 && !p.isInWater()) {
					// 继续下落
				} else {
					v.phase = DONE; // 下落超时 / 入水
				}
			}
			case KNEEL -> {
				if (v.local && net.mcreator.u.skill.SkillUseClientState.othersBusy(p, "SKILL_4")) {
					v.phase = DONE;
				} else if (++v.kneelAge > 10) {
					v.phase = DONE;
				}
			}
		}
		// Closed trails stay in TRAILS and fade out there.
		if (v.phase != DRILL && v.trails != null) { // 离开熔冲: 拖尾断开衰尽
			for (Trail t : v.trails)
				t.open = false;
			v.trails = null;
		}

		// For example, the charge weight rises 0.2 per tick, reaching 1 after 5 ticks, and falls
		// 0.35 per tick, reaching 0 after 3.
		v.chargeW = approach(v.chargeW, v.phase == CHARGE ? 1F : 0F, v.phase == CHARGE ? 0.2F : 0.35F);
		boolean airborne = !p.onGround();
		v.airW = approach(v.airW, airborne && v.phase == CHARGE ? 1F : 0F, 0.15F);
		v.drillW = approach(v.drillW, v.phase == DRILL ? 1F : 0F, v.phase == DRILL ? 0.5F : 0.25F);
		// The kneel weight aims for 1 only during the first 7 kneel ticks, so the crouch starts
		// lifting before KNEEL ends after tick 10.
		v.kneelW = approach(v.kneelW, v.phase == KNEEL && v.kneelAge < 7 ? 1F : 0F, v.phase == KNEEL ? 0.45F : 0.2F);
		if (v.phase != DRILL && v.drillW <= 0F) // 熔冲权重消尽后旋转角归零
			v.spin = 0F;

		lights(level, v, p);
		sound(mc, v);

		// An entry is removed only after DONE and after every blended weight except air has
		// reached 0, so the poses ease out instead of snapping.
		return v.phase == DONE && v.chargeW <= 0F && v.drillW <= 0F && v.kneelW <= 0F;
	}

	private static float approach(float cur, float target, float speed) {
		// Steps toward target by at most speed without overshooting; for example, 0.9 toward 1 at
		// speed 0.2 gives 1.
		return cur < target ? Math.min(target, cur + speed) : Math.max(target, cur - speed);
	}

	// 掌心喷焰方向: 地面向后下方, 空中向下
	private static Vec3 palmDir(Player p, boolean left, boolean air) {
		// fwd is the body's facing and out points sideways, with the sign flipped per hand. In the
		// air the flame goes mostly down and slightly outward; on the ground it goes back, down
		// and slightly outward.
		float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
		Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
		Vec3 out = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw)).scale(left ? 1 : -1);
		if (air)
			return new Vec3(0, -1, 0).add(out.scale(0.25)).normalize();
		return fwd.scale(-0.85).add(0, -0.5, 0).add(out.scale(0.2)).normalize();
	}

	// ========== 阶段表征 ==========

	private static void chargeFx(ClientLevel level, Vortex v, Player p, boolean fp) {
		RandomSource r = level.random;
		float c = v.charge;
		// The local caster always gets full detail; other casters are scaled by distance-based
		// LOD.
		float lod = v.local ? 1F : FxRecipes.lod(p.getX(), p.getZ());
		boolean air = !p.onGround();
		for (int side = 0; side < 2; side++) { // 双掌喷焰
			boolean left = side == 1;
			Vec3 palm = FlameHands.fistWorld(p, fp, left);
			Vec3 dir = palmDir(p, left, air);
			// Flames per palm scale from 1.5 at no charge to 6 at full charge, before LOD and
			// Fx.count.
			int n = Fx.count(level, (1.5F + 4.5F * c) * lod);
			for (int i = 0; i < n; i++) {
				double sp = 0.1 + 0.32 * c + r.nextDouble() * 0.06;
				Vec3 vel = dir.scale(sp).add((r.nextDouble() - 0.5) * 0.05, (r.nextDouble() - 0.5) * 0.04, (r.nextDouble() - 0.5) * 0.05)
						.add(p.getDeltaMovement());
				FireFx.streamFlame(level, palm, vel, r.nextFloat(), 0.35F + 0.65F * c, null);
			}
			// 周围余烬向掌心汇聚
			if (c > 0.3F && r.nextFloat() < (c - 0.3F) * 0.9F * lod) {
				double a = r.nextDouble() * Math.PI * 2;
				double rad = 1.2 + r.nextDouble() * 0.8;
				Vec3 at = palm.add(Math.cos(a) * rad, (r.nextDouble() - 0.3) * 0.8, Math.sin(a) * rad);
				FireFx.ember(level, at, palm.subtract(at).scale(0.09));
			}
			// Adding side makes the two palms take turns, one heat puff per tick.
			if ((ticks + side) % 2 == 0)
				FireFx.heat(level, palm, dir.scale(0.05), 0.3F + 0.7F * c, 0.3F + 0.45F * c, 4);
		}
		// 地面灼痕 (仅在地面)
		if (!air && c > 0.45F && r.nextFloat() < 0.06F * c) {
			Vec3 back = palmDir(p, r.nextBoolean(), false);
			Vec3 hit = p.position().add(back.x * 1.3, 0, back.z * 1.3);
			FlameFormClient.addScorch(level, hit.x, p.getY(), hit.z, r.nextFloat() * 360F, 1.3F);
		}
		// 满蓄闪光
		if (v.age == 90 && !v.fullFlashed) {
			v.fullFlashed = true;
			for (int side = 0; side < 2; side++) {
				Vec3 palm = FlameHands.fistWorld(p, fp, side == 1);
				FireFx.heat(level, palm, Vec3.ZERO, 1.6F, 0.95F, 6);
				for (int i = 0; i < 8; i++)
					spark(level, palm, new Vec3((r.nextDouble() - 0.5) * 0.4, r.nextDouble() * 0.3, (r.nextDouble() - 0.5) * 0.4));
			}
			level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.9F, 0.5F, false);
		}
		// 满蓄后掌心定期热浪
		if (v.age > 90 && ticks % 5 == 0) {
			for (int side = 0; side < 2; side++)
				FireFx.heat(level, FlameHands.fistWorld(p, fp, side == 1), Vec3.ZERO, 1.1F, 0.7F, 4);
		}
	}

	/**
	 * The backward jet has 12 flames plus 16 × charge, so 28 at full charge; a grounded launch
	 * also adds a ground impact.
	 */
	private static void launchFx(ClientLevel level, Player p, Vortex v) {
		RandomSource r = level.random;
		Vec3 c = p.position().add(0, p.getBbHeight() * 0.5, 0);
		Vec3 back = v.dir.scale(-1);
		// 向后喷焰
		for (int i = 0; i < 12 + 16 * v.charge; i++) {
			Vec3 vel = back.scale(0.3 + r.nextDouble() * 0.35).add((r.nextDouble() - 0.5) * 0.2, (r.nextDouble() - 0.5) * 0.2, (r.nextDouble() - 0.5) * 0.2);
			FireFx.streamFlame(level, c.add(back.scale(0.3)), vel, r.nextFloat(), 0.9F + 0.4F * v.charge, null);
		}
		FireFx.heat(level, c, Vec3.ZERO, 1.8F, 0.8F, 5);
		if (p.onGround())
			FxRecipes.groundImpact(level, p.getX(), p.getY(), p.getZ(), 0.6F + 0.4F * v.charge);
	}

	/** 熔冲姿态下身体的侧向轴 (与 applyTilt 同一旋转链) */
	private static Vec3 sideAxis(Vec3 dir, float spinDeg) {
		// Builds a yaw, pitch and spin rotation from the flight direction and spin angle, and
		// returns the rotated -X unit vector as the sideways axis for the hands.
		float dirYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
		float pitch = 90F + (float) Math.toDegrees(Math.asin(Mth.clamp(-dir.y, -1, 1)));
		Quaternionf q = new Quaternionf().rotationY((float) Math.toRadians(180F - dirYaw)).rotateX((float) Math.toRadians(-pitch))
				.rotateY((float) Math.toRadians(spinDeg));
		Vector3f s = q.transform(new Vector3f(-1, 0, 0));
		return new Vec3(s.x, s.y, s.z);
	}

	/** 熔冲期手的世界坐标 */
	private static Vec3 handPos(Vec3 center, Vec3 ax, float spinDeg, int h) {
		// Hand 0 goes to the positive side of that axis and hand 1 to the negative side.
		return center.add(ax.scale(HAND_AXIAL)).add(sideAxis(ax, spinDeg).scale(HAND_RADIAL * (h == 0 ? 1 : -1)));
	}

	/** 熔冲表征: 双手拖尾 + 烟 + 手部火焰 + 前端火焰 + 热浪 */
	private static void drillFx(ClientLevel level, Vortex v, Player p) {
		// Local casters always get full LOD; others are scaled by distance.
		RandomSource r = level.random;
		float lod = v.local ? 1F : FxRecipes.lod(p.getX(), p.getZ());
		Vec3 ax = v.dir;
		Vec3 now = p.position();
		Vec3 prev = new Vec3(p.xo, p.yo, p.zo);
		Vec3 move = now.subtract(prev);

		// Six sub-steps interpolate position and spin between last tick and this one; step k is
		// stamped ticks - 1 + k/6, so the last sample carries the current tick, and k = 3 sits at
		// f = 0.5.
		for (int k = 1; k <= TRAIL_SAMPLES; k++) { // 在上一 tick 与本 tick 之间补间取样
			float f = k / (float) TRAIL_SAMPLES;
			float spinDeg = Mth.lerp(f, v.spinO, v.spin);
			Vec3 c = prev.lerp(now, f).add(0, p.getBbHeight() * 0.5, 0);
			for (int h = 0; h < 2; h++) {
				Vec3 hand = handPos(c, ax, spinDeg, h);
				if (v.trails != null)
					v.trails[h].pts.addLast(new double[]{hand.x, hand.y, hand.z, ticks - 1 + f});
				// 烟尾
				if ((k & 1) == 0 && r.nextFloat() < 0.9F * lod)
					FireFx.smoke(level, hand, move.scale(0.1), 1.1F + 0.5F * r.nextFloat()).delay(9 + r.nextInt(4));
			}
		}
		// 手部火焰沿旋转切线甩出
		for (int h = 0; h < 2; h++) {
			if (r.nextFloat() < 0.8F * lod) {
				Vec3 hand = handPos(now.add(0, p.getBbHeight() * 0.5, 0), ax, v.spin, h);
				// The flame velocity follows the direction the hand moves between the current spin
				// and 5 degrees further on, plus half the body's motion.
				Vec3 tang = handPos(now.add(0, p.getBbHeight() * 0.5, 0), ax, v.spin + 5, h).subtract(hand).normalize();
				FireFx.streamFlame(level, hand, tang.scale(0.2).add(move.scale(0.5)), r.nextFloat(), 0.8F, null)
						.expireSoon(9 + r.nextInt(5));
			}
		}
		// 前端火焰, 向后流
		Vec3[] uw = basis(ax);
		Vec3 head = now.add(0, p.getBbHeight() * 0.5, 0).add(ax.scale(1.0));
		for (int i = 0; i < Fx.count(level, 3F * lod); i++) {
			double a = r.nextDouble() * Math.PI * 2;
			double rad = 0.25 + r.nextDouble() * 0.2;
			Vec3 radial = uw[0].scale(Math.cos(a)).add(uw[1].scale(Math.sin(a)));
			Vec3 vel = ax.scale(-0.25).add(radial.scale(0.06)).add(move.scale(0.8));
			FireFx.streamFlame(level, head.add(radial.scale(rad)), vel, r.nextFloat(), 0.7F + 0.3F * r.nextFloat(), null)
					.expireSoon(7 + r.nextInt(4));
		}
		// 热浪
		if ((ticks & 1) == 0)
			FireFx.heat(level, now.add(0, p.getBbHeight() * 0.5, 0), Vec3.ZERO, 1.4F, 0.55F, 3);
	}

	/**
	 * Picks a reference axis that is never close to parallel with ax (x when |ax.y| > 0.9, y
	 * otherwise), and returns two unit vectors perpendicular to ax and to each other.
	 */
	private static Vec3[] basis(Vec3 ax) {
		Vec3 ref = Math.abs(ax.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		Vec3 u = ax.cross(ref).normalize();
		return new Vec3[]{u, ax.cross(u).normalize()};
	}

	/**
	 * Reason 2 means water, 1 means a wall and anything else means the range ran out; a near-zero
	 * direction falls back to +z.
	 */
	private static void endFx(ClientLevel level, Vortex v, Vec3 pos, Vec3 dir, int reason) {
		RandomSource r = level.random;
		Vec3 ax = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : new Vec3(0, 0, 1);
		if (reason == 2) { // 入水: 熄火
			FireFx.fizzle(level, pos);
			level.playLocalSound(pos.x, pos.y, pos.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1F, 0.8F, false);
			return;
		}
		if (reason == 1) { // 撞墙: 反向爆炸
			FireFx.explosion(level, pos, ax.scale(-1), 0.8F + 0.4F * v.charge);
			return;
		}
		// 射程走完: 火焰环形放射 + 冲击环 + 烟
		Vec3[] uw = basis(ax);
		// The ring has 16 flames with no charge and 28 at full charge, evenly spaced around the
		// flight axis.
		int n = (int) (16 + 12 * v.charge);
		for (int i = 0; i < n; i++) {
			double a = i / (double) n * Math.PI * 2;
			Vec3 radial = uw[0].scale(Math.cos(a)).add(uw[1].scale(Math.sin(a)));
			Vec3 tang = uw[0].scale(-Math.sin(a)).add(uw[1].scale(Math.cos(a)));
			FireFx.streamFlame(level, pos.add(radial.scale(0.4)), radial.scale(0.28).add(tang.scale(0.12)).add(ax.scale(0.1)), r.nextFloat(), 0.9F, null)
					.expireSoon(10 + r.nextInt(6));
		}
		FxRecipes.shockRing(level, pos.x, pos.y, pos.z, ax, 0.3F, 2.2F, 8, 0.5F, 0); // 冲击环轴对准飞行方向
		for (int i = 0; i < 4; i++)
			FireFx.smoke(level, pos.add((r.nextDouble() - 0.5) * 0.8, (r.nextDouble() - 0.5) * 0.8, (r.nextDouble() - 0.5) * 0.8),
					ax.scale(0.03), 1.5F).delay(r.nextInt(4));
	}

	/** 跪地落地表征: 地面冲击 + 环形火焰 + 灼痕 + 音效 */
	private static void kneelFx(ClientLevel level, Entity e) {
		// Does nothing when the entity is not loaded, for example an observer whose caster is out
		// of view.
		if (e == null)
			return;
		RandomSource r = level.random;
		Vec3 base = e.position();
		FxRecipes.groundImpact(level, base.x, base.y, base.z, 0.5F);
		for (int i = 0; i < 12; i++) {
			double a = i / 12D * Math.PI * 2;
			FireFx.streamFlame(level, base.add(Math.cos(a) * 0.3, 0.1, Math.sin(a) * 0.3), new Vec3(Math.cos(a) * 0.18, 0.03, Math.sin(a) * 0.18), r.nextFloat(), 0.6F, null)
					.expireSoon(8 + r.nextInt(5));
		}
		for (int i = 0; i < 3; i++) // 脚下随机灼痕
			FlameFormClient.addScorch(level, base.x + (r.nextDouble() - 0.5) * 0.8, base.y, base.z + (r.nextDouble() - 0.5) * 0.8, r.nextFloat() * 360F, 1.6F);
		level.playLocalSound(base.x, base.y, base.z, SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 1F, 0.7F, false);
	}

	private static void spark(ClientLevel level, Vec3 at, Vec3 vel) {
		RandomSource r = level.random;
		// Short stretched streak that cools from the hot ember colour to the plain ember colour
		// and slides along surfaces it hits.
		Fx.streak(level, at.x, at.y, at.z)
				.velocity(vel.x, vel.y, vel.z)
				.physics(0.94, 0.025)
				.size(0.022F, 0.015F)
				.stretch(2.2F, 1F)
				.life(7 + r.nextInt(8))
				.fade(0, 0.4F)
				.color(FireFx.EMBER_HOT[0], FireFx.EMBER_HOT[1], FireFx.EMBER_HOT[2],
						FireFx.EMBER[0], FireFx.EMBER[1], FireFx.EMBER[2])
				.slideCollide(0.04F)
				.spawn();
	}

	// ========== 光源 + 音效 ==========

	private static void lights(ClientLevel level, Vortex v, Player p) {
		// Brightness grows from 8 at no charge to 15 at full charge, stays 15 while dashing, and
		// is switched off in every other phase.
		int key = (LIGHT_BASE + v.id) * 4;
		if (v.phase == CHARGE)
			FireLight.set(level, key, p.position().add(0, 1, 0), 8 + (int) (7F * v.charge));
		else if (v.phase == DRILL)
			FireLight.set(level, key, p.position().add(0, 1, 0), 15);
		else
			FireLight.set(level, key, null, 0);
	}

	private static void sound(Minecraft mc, Vortex v) {
		// A new loop starts only when none is playing. Once the phase leaves charge and drill, the
		// position supplier returns null and the entry marks the sound done.
		boolean on = v.phase == CHARGE || v.phase == DRILL;
		if (!on) {
			if (v.sound != null)
				v.sound.done = true;
			return;
		}
		if (v.sound != null && !v.sound.done)
			return;
		final int id = v.id;
		v.sound = new SearingLanceClient.LoopSound(SoundEvents.ELYTRA_FLYING, () -> {
			Vortex cur = VS.get(id);
			Entity pe = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getEntity(id) : null;
			return cur == null || pe == null || cur.phase != CHARGE && cur.phase != DRILL ? null : pe.position().add(0, 1, 0);
		}, () -> { // 蓄力时音量随进度上涨, 熔冲满音量
			Vortex cur = VS.get(id);
			// While charging, volume rises from 0.15 to 0.65 and pitch from 0.5 to 1.1 with
			// charge; while dashing both are fixed at 1 and 1.1.
			return cur == null ? 0F : cur.phase == DRILL ? 1F : 0.15F + 0.5F * cur.charge;
		}, () -> {
			Vortex cur = VS.get(id);
			return cur == null ? 1F : cur.phase == DRILL ? 1.1F : 0.5F + 0.6F * cur.charge;
		});
		mc.getSoundManager().play(v.sound);
	}

	@SubscribeEvent
	public static void onFov(ComputeFovModifierEvent event) {
		// Only the local caster's own FOV widens, by up to 12% at full drill weight.
		Vortex v = VS.get(event.getPlayer().getId());
		if (v == null || !v.local)
			return;
		float d = v.drillW; // 熔冲期 FOV 随权重放大
		if (d > 0F)
			event.setNewFovModifier(event.getNewFovModifier() * (1F + 0.12F * d));
	}

	/** 按住判定: 已确定键时判断该键是否松开 (age≥2 起);
	 *  未确定时只记下唯一按下的键, 不判松开 */
	private static boolean released(Vortex v) {
		// With a key latched, release counts only from age 2. Otherwise one held key is latched,
		// while several held at once leave it unknown, so a cast without a known key runs to the
		// age-130 auto launch.
		if (holdKeys == null)
			holdKeys = new KeyMapping[]{UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL,
					UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI};
		if (v.key >= 0 && v.key < holdKeys.length)
			return v.age >= 2 && !holdKeys[v.key].isDown();
		int found = -1;
		for (int i = 0; i < holdKeys.length; i++) {
			if (holdKeys[i].isDown()) {
				if (found >= 0)
					return false; // 多键同按: 暂不确定
				found = i;
			}
		}
		if (found >= 0)
			v.key = found; // 记下按下的键
		return false;
	}

	// ========== RENDER_LEVEL_STAGE (AFTER_ENTITIES): 拖尾带 ==========

	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		// All trails go into one flame-type buffer, which is flushed once after the last trail is
		// drawn.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || TRAILS.isEmpty() || !Fx.ready())
			return;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null)
			return;
		float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 cam = event.getCamera().getPosition();
		Matrix4f pose = event.getPoseStack().last().pose();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		VertexConsumer vc = buffers.getBuffer(FlameHands.flameType());
		float time = ticks + pt;

		for (Trail t : TRAILS)
			drawTrail(vc, pose, cam, level, t, pt, time, mc);

		buffers.endBatch(FlameHands.flameType());
	}

	/**
	 * Copies the stored points into an array with one spare slot for a live end point at the
	 * hand's interpolated position.
	 */
	private static void drawTrail(VertexConsumer vc, Matrix4f pose, Vec3 cam, ClientLevel level, Trail t, float pt, float time, Minecraft mc) {
		int n = t.pts.size();
		if (n < 1)
			return;
		double now = ticks + pt;
		double[][] pts = new double[n + 1][];
		int i = 0;
		for (double[] q : t.pts)
			pts[i++] = q;
		int count = n;
		boolean fp = false;
		if (t.open) { // 熔冲中: 追加当前插值的手位置作为末点
			Vortex v = VS.get(t.ownerId);
			Entity e = level.getEntity(t.ownerId);
			if (v != null && v.phase == DRILL && e instanceof Player p) {
				Vec3 c = p.getPosition(pt).add(0, p.getBbHeight() * 0.5, 0);
				Vec3 hand = handPos(c, v.dirO.lerp(v.dir, pt).normalize(), Mth.lerp(pt, v.spinO, v.spin), t.hand);
				pts[count++] = new double[]{hand.x, hand.y, hand.z, now};
				fp = v.local && mc.options.getCameraType().isFirstPerson(); // 第一人称: 跳过贴近镜头的段
			}
		}
		// At least two points are needed to form a segment.
		if (count < 2)
			return;
		TextureAtlasSprite sp = Fx.trailSprite((int) (time * 0.8F));
		Vec3[] side = new Vec3[count];
		float[] alpha = new float[count], cr = new float[count], cg = new float[count], cb = new float[count];
		for (int k = 0; k < count; k++) {
			double[] q = pts[k];
			float s = (float) Mth.clamp((now - q[3]) / TRAIL_LIFE, 0, 1);
			double[] a = pts[Math.max(0, k - 1)];
			// Neighbouring points give the tangent, with the ends clamped; crossing it with the
			// direction to the camera gives a sideways vector, so the ribbon always faces the
			// viewer.
			double[] b = pts[Math.min(count - 1, k + 1)];
			Vec3 tan = new Vec3(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
			Vec3 toCam = cam.subtract(q[0], q[1], q[2]);
			Vec3 sd = tan.cross(toCam);
			// Width grows from 0.07 for a fresh point to 0.37 at full age; for example, s = 0.25
			// gives 0.22.
			double w = (0.07 + 0.3 * Math.sqrt(s)) * (k == count - 1 && t.open ? 0.6 : 1); // 随存续变宽, 开放末端收窄
			side[k] = sd.lengthSqr() < 1.0E-9 ? Vec3.ZERO : sd.normalize().scale(w);
			// 最后 40% 存续渐隐; 颜色由亮黄渐变为暗红
			alpha[k] = Mth.clamp((1F - s) / 0.4F, 0F, 1F);
			if (s < 0.3F) {
				cr[k] = 1F; cg[k] = Mth.lerp(s / 0.3F, 0.98F, 0.86F); cb[k] = Mth.lerp(s / 0.3F, 0.9F, 0.66F);
			} else {
				float u = (s - 0.3F) / 0.7F; cr[k] = Mth.lerp(u, 1F, 0.72F); cg[k] = Mth.lerp(u, 0.86F, 0.3F); cb[k] = Mth.lerp(u, 0.66F, 0.16F);
			}
		}
		for (int k = 0; k + 1 < count; k++) {
			double[] a = pts[k], b = pts[k + 1];
			// Distances are squared, so segments with an end within about 0.71 blocks of a
			// first-person camera are skipped.
			if (fp && (cam.distanceToSqr(a[0], a[1], a[2]) < 0.5 || cam.distanceToSqr(b[0], b[1], b[2]) < 0.5))
				continue;
			// Each segment uses one quarter of the sprite's width, repeating every four segments.
			float q0 = (k & 3) / 4F;
			float u0 = Mth.lerp(q0, sp.getU0(), sp.getU1());
			float u1 = Mth.lerp(q0 + 0.25F, sp.getU0(), sp.getU1());
			float ax = (float) (a[0] - cam.x), ay = (float) (a[1] - cam.y), az = (float) (a[2] - cam.z);
			float bx = (float) (b[0] - cam.x), by = (float) (b[1] - cam.y), bz = (float) (b[2] - cam.z);
			Vec3 sa = side[k], sb = side[k + 1];
			float[][] vtx = {
					{ax - (float) sa.x, ay - (float) sa.y, az - (float) sa.z, u0, sp.getV1(), k},
					{bx - (float) sb.x, by - (float) sb.y, bz - (float) sb.z, u1, sp.getV1(), k + 1},
					{bx + (float) sb.x, by + (float) sb.y, bz + (float) sb.z, u1, sp.getV0(), k + 1},
					{ax + (float) sa.x, ay + (float) sa.y, az + (float) sa.z, u0, sp.getV0(), k}
			};
			// The quad is emitted once in each winding order, so it shows from both sides, and at
			// full brightness.
			for (int o : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) { // 双面
				int idx = (int) vtx[o][5];
				vc.addVertex(pose, vtx[o][0], vtx[o][1], vtx[o][2])
						.setColor(cr[idx], cg[idx], cb[idx], alpha[idx])
						.setUv(vtx[o][3], vtx[o][4])
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(0xF000F0)
						.setNormal(0, 1, 0);
			}
		}
	}

	/** 蓄力/熔冲权重 (插值) */
	public static float rootPower(int id, float pt) {
		// The charge weight counts for 30% to 100% of the result depending on charge; for example,
		// weight 1 at charge 0.5 gives 0.65, and the drill weight can raise the result to 1.
		Vortex v = VS.get(id);
		if (v == null)
			return 0F;
		float c = Mth.lerp(pt, v.chargeWO, v.chargeW);
		float d = Mth.lerp(pt, v.drillWO, v.drillW);
		return Math.max(c * (0.3F + 0.7F * v.charge), d); // 蓄力按进度 30%→100%, 熔冲全量
	}

	/** 熔冲期沿飞行方向反向的偏移 */
	public static Vec3 rootBias(int id, float pt) {
		// At full drill weight this is 1.1 blocks opposite the flight direction.
		Vortex v = VS.get(id);
		if (v == null)
			return Vec3.ZERO;
		float d = Mth.lerp(pt, v.drillWO, v.drillW);
		return v.dirO.lerp(v.dir, pt).scale(-1.1 * d);
	}
}
