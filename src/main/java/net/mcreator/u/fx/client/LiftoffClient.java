/*
 * Runs the client side of a hold-to-charge liftoff skill as a per-entity state machine keyed by
 * entity id, moving from charging to launch to removal. The local player's charge is predicted by
 * predictStart, aged every client tick, and watched through its hold key; heartbeats go to the
 * server, and on release the player launches at once. Other players' states come only from the
 * server through onCharge and onLaunch. The pose, tilt, camera and FOV hooks all read the same map
 * through weights. FlightClient.chargeHold is set while charging in flight and cleared on release,
 * on cancel, or when the level unloads.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.u.client.cloth.CapeCloth;
import net.mcreator.u.flight.client.FlightClient;
import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.mcreator.u.procedures.LiftoffProcedure;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 起飞蓄力
 *
 * [预测]  蓄力在本地预测,松手时本地即时发射。
 * [网络]  不发逐 tick 蓄力包——只发开始、心跳(每 4 tick,让服务器知道还按着)和松开。
 *         蓄力量由蓄力时长直接推导。
 * [物理]  飞行中蓄力交给 FlightClient 保持(chargeHold);地面蓄力时水平减速(慢速但能走)。
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class LiftoffClient {
	/**
	 * heartbeat counts calls, so a hold message goes out on every fourth charging tick.
	 */
	private static final int HEARTBEAT_TICKS = 4;
	/**
	 * A local charge with no server confirmation is cancelled once its age passes this many ticks.
	 */
	private static final int CONFIRM_WAIT = 20;
	/**
	 * Ticks after launchLen over which the launch pose fades out; the entry is dropped two ticks
	 * after that.
	 */
	private static final int LAUNCH_FADE = 14;
	/** 蓄力姿态淡入 tick */
	private static final float RISE = 5f;
	/** 蓄力姿态与起飞姿态交叉过渡 tick */
	private static final float CROSS = 3.5f;

	/**
	 * Per-entity state. A new instance starts in the charging phase; launchAge of -1 means no
	 * launch has started yet.
	 */
	private static final class S {
		/**
		 * True only for a charge started by predictStart on this client; remote and server-created
		 * states leave it false.
		 */
		boolean local;
		/**
		 * A local release only launches when this is set, which happens when onCharge arrives
		 * while the charge is still running.
		 */
		boolean confirmed;
		boolean flying;
		boolean charging = true;
		boolean releaseSent;
		int age;
		/**
		 * Index into holdKeys, or -1 while the key is not yet known.
		 */
		int key = -1;
		int heartbeat;
		int launchAge = -1;
		int launchLen;
		float c;
		float chargeAtRelease;
		/**
		 * cv is the charge pose variant, 0 to 2. lv is the launch variant: its low two bits pick
		 * the spin and bit value 4 reverses it.
		 */
		int cv;
		int lv;
	}

	/**
	 * Entries are created by the network entry points and removed only in onClientTick, or all at
	 * once when the level is gone.
	 */
	private static final Map<Integer, S> STATES = new HashMap<>();
	/**
	 * Built lazily in watchKey; the order sets the meaning of the key index.
	 */
	private static KeyMapping[] holdKeys;
	/**
	 * Remembered so that each new local charge picks a different pose from the previous one.
	 */
	private static int lastCv = -1;

	private LiftoffClient() {
	}

	// ---------- 网络入口 ----------
	public static void predictStart(Player player, int key) {
		Minecraft mc = Minecraft.getInstance();
		// Only the local player is predicted; other players wait for server messages.
		if (player != mc.player) return;
		S old = STATES.get(player.getId());
		// A repeat start while a charge is already running is ignored, so age and variants are not
		// reset.
		if (old != null && old.charging) return;
		FlightClient.Visual v = FlightClient.visual(player.getId());
		if (v != null && v.dive) return;
		S s = new S();
		s.local = true;
		s.key = key;
		s.flying = FlightClient.localFlying();
		RandomSource r = player.getRandom();
		// Adding 1 or 2 modulo 3 always gives a pose different from lastCv. For example, lastCv 2
		// and nextInt 1 give (2+1+1)%3 = 1. The first charge, with lastCv at -1, gets 0 or 1.
		s.cv = (lastCv + 1 + r.nextInt(2)) % 3;
		lastCv = s.cv;
		int roll = r.nextInt(100);
		// Roll 0–24 gives 0, 25–54 gives 1, 55–79 gives 2 and 80–99 gives 3, which is 25/30/25/20
		// percent.
		int lv = roll < 25 ? 0 : roll < 55 ? 1 : roll < 80 ? 2 : 3;
		s.lv = lv | (r.nextBoolean() ? 4 : 0);
		STATES.put(player.getId(), s);
		// lv stays within 0–7, so cv*8 never overlaps it. For example, cv 2 with lv 5 adds 21 to
		// LIFTOFF_VAR.
		SkillHoldMessage.send((byte) (SkillHoldMessage.LIFTOFF_VAR + s.cv * 8 + s.lv), true);
		if (s.flying) FlightClient.chargeHold = true;
		FlightClient.kickFov(-0.02f);
	}

	/** 服务器确认蓄力。code:个位奇数=飞行,个位/2=蓄力姿态,十位起=起飞变体。 */
	public static void onCharge(int id, int code) {
		// Decodes the code. For example, 25 is odd, so flying; cv = 5/2 = 2; lv = 2.
		boolean flying = code % 2 == 1;
		int cv = (code % 10) / 2;
		int lv = code / 10;
		S s = STATES.get(id);
		// For our own predicted charge only the confirmation matters; the local variants are kept.
		if (s != null && s.local && s.charging) {
			s.confirmed = true;
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// The local player never gets a state created from a server echo when no local charge is
		// running.
		if (mc.player != null && mc.player.getId() == id) return;
		// A remote charge already in progress just takes the server's variants.
		if (s != null && s.charging) {
			s.cv = cv;
			s.lv = lv;
			return;
		}
		s = new S();
		s.confirmed = true;
		s.flying = flying;
		s.cv = cv;
		s.lv = lv;
		STATES.put(id, s);
	}

	/** 服务器发射。a = 变体×100 + 蓄力量(飞行时再 +10)。feet=发射点。 */
	public static void onLaunch(int id, Vec3 feet, float a) {
		// The +0.01 keeps a value that lands just under a multiple of 100 in the right variant.
		// Example: a = 310.75 gives lv 3 and rem 10.75, so flying with c 0.75; a = 200.4 gives lv
		// 2, ground, c 0.4.
		int lv = (int) Math.floor((a + 0.01f) / 100f);
		float rem = a - 100f * lv;
		boolean flying = rem >= 9.5f;
		float c = Mth.clamp(flying ? rem - 10f : rem, 0f, 1f);
		S s = STATES.get(id);
		// Our own release has already started the launch locally, so the server's launch is not
		// replayed.
		if (s != null && s.local && s.launchAge >= 0) return;
		if (s == null) {
			s = new S();
			STATES.put(id, s);
		}
		s.flying = flying;
		s.lv = lv & 7;
		startLaunch(id, s, c, feet);
	}

	private static void startLaunch(int id, S s, float c, Vec3 feet) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// Ending the charge moves onClientTick into the launch branch and stops the charge poses.
		s.charging = false;
		s.chargeAtRelease = c;
		// 低两位:0=不转 1/3=一周 2=两周;第 3 位=反向。
		s.lv = LiftoffProcedure.launchVariant(s.lv, c);
		s.launchAge = 0;
		s.launchLen = LiftoffProcedure.launchTicks(c);

		// 披风:一甩
		CapeCloth.impulse(id, 0f, 1f, 0.15f, 14f + 10f * c);

		// The launcher gets FOV and shake that grow with charge; for example c 1 kicks FOV by 0.2.
		if (mc.player != null && mc.player.getId() == id) {
			FlightClient.kickFov(0.08f + 0.12f * c);
			FlightClient.shake(0.6f + 1.4f * c, 6);
		} else if (mc.player != null && level != null) {
			// Onlookers within 14 blocks feel a shake with squared falloff, only above 0.4 charge.
			// Example: d 7 gives k 0.5, so c 1 gives 1.2 × 0.25 = 0.3.
			double d = mc.player.position().distanceTo(feet);
			float k = (float) Mth.clamp(1 - d / 14.0, 0, 1);
			if (k > 0 && c > 0.4f) FlightClient.shake(1.2f * c * k * k, 5);
		}

		// 单次冲击脉冲:近地时地面冲击+冲击环+风爆,否则空中两道冲击环。
		if (level == null || !Fx.ready()) return;
		var gp = new BlockPos.MutableBlockPos();
		var ground = FxRecipes.groundBelow(level, feet.x, feet.y + 0.3, feet.z, s.flying ? 4 : 2, gp);
		Vec3 up = new Vec3(0, 1, 0);
		// Counts as near-ground only when a block was found and the feet are less than 3 blocks
		// above its top face.
		if (ground != null && (feet.y - (gp.getY() + 1.0)) < 3.0) {
			double gy = gp.getY() + 1.02;
			FxRecipes.groundImpact(level, feet.x, gy, feet.z, 0.8f + 2.2f * c);
			FxRecipes.shockRing(level, feet.x, gy + 0.05, feet.z, up, 0.3f, 2.2f + 3.8f * c,
					9 + (int) (5.0f * c), 0.55f, 0);
			FxRecipes.windBurst(level, feet.x, gy + 0.2, feet.z, 0.6f + 0.8f * c);
		} else {
			FxRecipes.shockRing(level, feet.x, feet.y - 0.1, feet.z, up, 0.25f, 1.6f + 2.4f * c,
					8, 0.45f, 0);
			FxRecipes.shockRing(level, feet.x, feet.y - 0.5, feet.z, up, 0.4f, 2.4f + 3.0f * c,
					10, 0.25f, 2);
		}
	}

	// ---------- 本地蓄力:松开前减速 ----------
	@SubscribeEvent
	public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		if (event.getEntity() != mc.player) return;
		if (!(event.getEntity() instanceof LocalPlayer p)) return;
		S s = STATES.get(p.getId());
		// Only a running local charge is handled here; remote states are driven by the server.
		if (s == null || !s.local || !s.charging) return;
		if (!s.flying) {
			// 地面蹲行减速，但仍允许轻移。
			Vec3 v = p.getDeltaMovement();
			// Runs before the player tick, so horizontal speed is cut to a quarter each tick while
			// vertical motion is kept.
			p.setDeltaMovement(v.x * 0.25, v.y, v.z * 0.25);
		} else if (!FlightClient.localFlying()) {
			s.flying = false; // 蓄力中已不再飞行 → 切地面模式
			FlightClient.chargeHold = false;
		}
	}

	// ---------- 蓄力节拍 ----------
	private static void watchKey(LocalPlayer p, S s) {
		if (holdKeys == null)
			holdKeys = new KeyMapping[]{UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL, UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI};
		// With a known key, release needs the key up and an age of at least 2. Otherwise the
		// charge stays alive with a heartbeat.
		if (s.key >= 0 && s.key < holdKeys.length) {
			if (!holdKeys[s.key].isDown() && s.age >= 2) {
				release(p, s);
				return;
			}
			heartbeat(s);
			return;
		}
		// The key is unknown, so the held skill keys are scanned. Two or more pressed at once is
		// ambiguous: the charge keeps going without picking one.
		int found = -1;
		for (int i = 0; i < holdKeys.length; i++) {
			if (holdKeys[i].isDown()) {
				if (found >= 0) {
					heartbeat(s);
					return;
				}
				found = i;
			}
		}
		if (found >= 0) s.key = found;
		heartbeat(s);
		// If no key has been identified after six ticks, the charge is released.
		if (s.key < 0 && s.age > 6) release(p, s);
	}

	private static void heartbeat(S s) {
		if (++s.heartbeat >= HEARTBEAT_TICKS) {
			s.heartbeat = 0;
			SkillHoldMessage.send(SkillHoldMessage.LIFTOFF, true);
		}
	}

	private static void release(LocalPlayer p, S s) {
		// The release message is sent at most once per state.
		if (!s.releaseSent) {
			s.releaseSent = true;
			SkillHoldMessage.send(SkillHoldMessage.LIFTOFF, false);
		}
		FlightClient.chargeHold = false;
		// An unconfirmed charge ends without a launch; launchAge stays -1, so onClientTick drops
		// the entry.
		if (!s.confirmed) {
			s.charging = false;
			return;
		}
		// Charge is derived from how long the key was held, and height and launch length both come
		// from it.
		float c = (float) LiftoffProcedure.charge(s.age);
		double h = LiftoffProcedure.height(c);
		int ticks = LiftoffProcedure.launchTicks(c);
		Vec3 feet = p.position();
		// While flying, or when flight can be started, the liftoff goes through FlightClient.
		// Otherwise the player jumps with an upward speed of 0.6+1.2c (1.2 at c 0.5) and keeps 30%
		// of horizontal speed.
		if (FlightClient.localFlying() || FlightClient.startLiftoff(p))
			FlightClient.liftoff(h, ticks);
		else
			p.setDeltaMovement(p.getDeltaMovement().x * 0.3, 0.6 + 1.2 * c, p.getDeltaMovement().z * 0.3);
		startLaunch(p.getId(), s, c, feet);
	}

	// ---------- 每 tick 逻辑 ----------
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		// A frozen effect clock stops all ageing, so charge and launch timing pause with it.
		if (FxClock.frozen()) return;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// With no level, every state is dropped and any flight hold is released.
		if (level == null) {
			STATES.clear();
			FlightClient.chargeHold = false;
			return;
		}
		if (mc.isPaused()) return;

		Iterator<Map.Entry<Integer, S>> it = STATES.entrySet().iterator();
		while (it.hasNext()) {
			var en = it.next();
			int id = en.getKey();
			S s = en.getValue();
			Entity e = level.getEntity(id);

			if (s.charging) {
				s.age++;
				s.c = (float) LiftoffProcedure.charge(s.age);
				if (s.local && mc.player != null && mc.player.getId() == id) {
					// The local charge is cancelled when no confirmation has come within
					// CONFIRM_WAIT ticks, or when the player is dead.
					if ((!s.confirmed && s.age > CONFIRM_WAIT) || !mc.player.isAlive()) {
						FlightClient.chargeHold = false;
						it.remove(); // 未获确认或已死亡 → 取消蓄力
						continue;
					}
					watchKey(mc.player, s);
					if (!s.charging) { // watchKey 内松开已切 launch
						// A release without confirmation left no launch, so the entry goes at
						// once.
						if (s.launchAge < 0) it.remove();
						continue;
					}
					// A light shake every four ticks, growing with the square of the charge.
					if (s.age % 4 == 0)
						FlightClient.shake(0.12f + 0.45f * s.c * s.c, 4);
					// One stronger shake at tick 40 of the charge.
					if (s.age == 40)
						FlightClient.shake(0.9f, 5);
				} else if (s.age > 600) {
					it.remove();
					continue;
				}
				if (e != null && s.age % 5 == 0)
					CapeCloth.impulse(id, 0f, 0.6f, 0.25f, 3f + 4f * s.c);
				if (e != null) chargeFx(level, e, s);
			} else if (s.launchAge >= 0) {
				s.launchAge++;
				// Speed lines last for the launch length and are not drawn for our own player in
				// first person.
				if (e != null && Fx.ready() && s.launchAge <= s.launchLen
						&& (e != mc.player || !mc.options.getCameraType().isFirstPerson()))
					FxRecipes.speedLines(level, e, 5f + 4f * s.chargeAtRelease, FxRecipes.AIR);
				if (s.launchAge > s.launchLen + LAUNCH_FADE + 2) it.remove();
			} else {
				// Neither charging nor launching, for example after an unconfirmed release.
				it.remove();
			}
		}
	}

	/** 蓄力持续效果:地面碎屑、蓄压环和声音;飞行中只有冲击环。 */
	private static void chargeFx(ClientLevel level, Entity e, S s) {
		if (!Fx.ready()) return;
		RandomSource r = level.random;
		float c = s.c;
		// In flight only a ring is drawn, every ninth tick, once charge passes 0.2.
		if (s.flying) {
			// 飞行中蓄力:省粒子,只周期性放冲击环
			if (s.age % 9 == 0 && c > 0.2f)
				FxRecipes.shockRing(level, e.getX(), e.getY() - 0.2, e.getZ(),
						new Vec3(0, 1, 0), 0.2f, 0.9f + 1.2f * c, 8, 0.12f + 0.2f * c, 0);
			return;
		}
		var gp = new BlockPos.MutableBlockPos();
		var ground = FxRecipes.groundBelow(level, e.getX(), e.getY() + 0.3, e.getZ(), 2, gp);
		if (ground == null) return;
		double gy = gp.getY() + 1.02;
		// Fx.count sets the particle count from a base of 1+4c, so more charge means more debris.
		int n = Fx.count(level, 1f + 4f * c);
		for (int i = 0; i < n; i++) {
			double a = r.nextDouble() * Math.PI * 2;
			// Particles appear on a ring from 0.4 out to 1.0+1.4c blocks around the entity.
			double rad = 0.4 + r.nextDouble() * (0.6 + 1.4 * c);
			double x = e.getX() + Math.cos(a) * rad;
			double z = e.getZ() + Math.sin(a) * rad;
			// About 35% are block chips that hop upward; the rest are grains drifting inward
			// toward the entity.
			if (r.nextFloat() < 0.35f) {
				float sz = 0.03f + r.nextFloat() * 0.03f;
				Fx.block(level, x, gy, z, ground, 0.2f)
				  .velocity((r.nextDouble() - 0.5) * 0.03, 0.06 + r.nextDouble() * 0.1 * (0.4 + c), (r.nextDouble() - 0.5) * 0.03)
				  .physics(0.98, 0.06).size(sz, sz).life(16 + r.nextInt(10)).collide().spawn();
			} else
				Fx.grain(level, x, gy, z)
				  .velocity(-Math.cos(a) * 0.01, 0.03 + r.nextDouble() * 0.06 * (0.5 + c), -Math.sin(a) * 0.01)
				  .physics(0.95, 0.02).size(0.03f, 0.03f).life(14 + r.nextInt(10))
				  .color(0.55f, 0.5f, 0.45f).minLight(5).spawn();
		}
		// 地面蓄压环
		if (s.age % 10 == 0 && c > 0.3f)
			FxRecipes.shockRing(level, e.getX(), gy + 0.03, e.getZ(), new Vec3(0, 1, 0),
					0.3f, 1.0f + 1.6f * c, 8, 0.18f + 0.15f * c, 0);
		// Gravel footstep sound every 12 ticks once charge passes 0.25.
		if (s.age % 12 == 0 && c > 0.25f)
			level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.GRAVEL_STEP,
					SoundSource.PLAYERS, 0.5f + 0.5f * c, 0.5f, false);
	}

	// ---------- FOV 压缩 ----------
	@SubscribeEvent
	public static void onComputeFov(ViewportEvent.ComputeFov event) {
		// Only scales the configured FOV, so FOV already changed elsewhere is left alone.
		if (!event.usedConfiguredFov()) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		S s = STATES.get(mc.player.getId());
		if (s == null || !s.charging) return;
		float c = (float) LiftoffProcedure.charge(s.age);
		// Narrows FOV by up to 7%, scaled by the FOV effect setting; c 1 at full scale gives 0.93
		// × FOV.
		event.setFOV(event.getFOV() * (1 - 0.07 * c * mc.options.fovEffectScale().get()));
	}

	// ---------- 模型接口 ----------
	private static float smooth(float x) {
		// Smoothstep on a clamped input: 0 maps to 0, 0.5 to 0.5, and 1 to 1, with flat ends.
		x = Mth.clamp(x, 0, 1);
		return x * x * (3 - 2 * x);
	}

	/** @return {ch, c, la, flyFlag, launchAgeTicks} 或 null */
	private static float[] weights(S s, float pt) {
		if (s.charging) {
			// The charge pose fades in over RISE ticks; at t 2.5 the weight is 0.5.
			float t = s.age + pt;
			return new float[]{smooth(t / RISE), (float) LiftoffProcedure.charge(s.age), 0,
					s.flying ? 1 : 0, 0};
		}
		if (s.launchAge < 0) return null;
		float t = s.launchAge + pt;
		float in = smooth(t / CROSS);
		// out stays 1 until launchLen, then falls to 0 over LAUNCH_FADE ticks; la takes the
		// smaller of the fade-in and fade-out.
		float out = 1 - smooth((t - s.launchLen) / (float) LAUNCH_FADE);
		// 起飞后蓄力姿态在 CROSS tick 内淡出,与起飞姿态衔接
		float charge = 1 - smooth(t / CROSS);
		return new float[]{charge, s.chargeAtRelease, Math.min(in, out), s.flying ? 1 : 0, t};
	}

	/**
	 * Blends each angle toward its target by w: 0 keeps the current pose, 1 replaces it.
	 */
	private static void rot(ModelPart p, float w, float x, float y, float z) {
		p.xRot = Mth.lerp(w, p.xRot, x);
		p.yRot = Mth.lerp(w, p.yRot, y);
		p.zRot = Mth.lerp(w, p.zRot, z);
	}

	/**
	 * Same blend for the pivot's y and z.
	 */
	private static void piv(ModelPart p, float w, float y, float z) {
		p.y = Mth.lerp(w, p.y, y);
		p.z = Mth.lerp(w, p.z, z);
	}

	/** 起飞时身体自旋量(°)。变体 1/3 = 一周,2 = 两周;第 3 位决定方向。 */
	private static float spin(S s, float t) {
		// The spin total comes only from the low two bits of lv.
		float total = switch (s.lv & 3) {
			case 1 -> 360f;
			case 2 -> 720f;
			case 3 -> 360f;
			default -> 0f;
		};
		if (total == 0) return 0f;
		// The spin runs 10.5 ticks past the launch length and eases with a half cosine. At t =
		// len/2 it is halfway, so a 720° variant has turned 360°.
		float len = s.launchLen + 10.5f;
		float x = Mth.clamp(t / len, 0, 1);
		float e = 0.5f - 0.5f * Mth.cos(x * Mth.PI);
		// Bit value 4 of lv reverses the direction.
		return total * e * ((s.lv & 4) != 0 ? -1f : 1f);
	}

	public static void apply(HumanoidModel<?> m, Player player, float pt) {
		S s = STATES.get(player.getId());
		// With no state, or a state with no weights, the vanilla pose is left untouched.
		float[] w = s == null ? null : weights(s, pt);
		if (w == null) return;
		float ch = w[0], c = w[1], la = w[2];
		boolean air = w[3] > 0.5f;
		float time = player.tickCount + pt;
		// Tremor grows with the square of the charge and vanishes as the charge pose fades; two
		// sine rates keep the limbs out of step.
		float trem = (0.012f + 0.040f * c * c) * ch;
		float j1 = Mth.sin(time * 4.1f) * trem;
		float j2 = Mth.sin(time * 5.3f + 1.3f) * trem;
		float breath = Mth.sin(time * 0.35f) * 0.030f * ch;
		// The rig uses whichever of the charge and launch weights is larger, so it stays on
		// through the crossfade.
		HeroRig.on(m, Math.max(ch, la));

		if (ch > 0.001f) {
			if (air) airCharge(m, s.cv, ch, c, j1, j2, breath);
			else groundCharge(m, s.cv, ch, c, j1, j2, breath);
		}
		if (la > 0.001f) launch(m, s.lv & 3, la, w[4]);
		// The hat is copied after all head edits so it follows the final head pose.
		m.hat.copyFrom(m.head);
	}

	private static void groundCharge(HumanoidModel<?> m, int cv, float ch, float c,
			float j1, float j2, float breath) {
		// 公用:下蹲
		m.body.xRot = Mth.lerp(ch, m.body.xRot, 0.50f + j1 + breath);
		m.body.y = Mth.lerp(ch, m.body.y, 3.2f);
		m.head.y = Mth.lerp(ch, m.head.y, 4.2f);
		m.rightArm.y = Mth.lerp(ch, m.rightArm.y, 5.2f);
		m.leftArm.y = Mth.lerp(ch, m.leftArm.y, 5.2f);
		piv(m.rightLeg, ch, 12.2f, 4f);
		piv(m.leftLeg, ch, 12.2f, 4f);
		switch (cv) {
			// Covers cv 0 as well as any unexpected value.
			default -> { // 下蹲 + 双臂张开
				rot(m.rightArm, ch, 0.35f + j2, 0, 0.30f);
				rot(m.leftArm, ch, 0.35f + j1, 0, -0.30f);
				HeroRig.elbows(m, ch, 0.90f, 0.90f);
				squat(m, ch);
				m.head.xRot -= 0.35f * c * ch;
			}
			case 1 -> { // 单腿前提
				rot(m.rightArm, ch, 0.95f + j2, 0, 0.20f);
				rot(m.leftArm, ch, -0.85f + j1, 0.15f, -0.10f);
				rot(m.rightLeg, ch, 0.20f, 0, 0.08f);
				rot(m.leftLeg, ch, -1.25f, 0, -0.06f);
				HeroRig.knees(m, ch, 1.13f, 1.69f);
				HeroRig.elbows(m, ch, 1.25f, 0.55f);
				m.head.xRot -= (0.15f + 0.25f * c) * ch; // 仰头
			}
			case 2 -> { // 下蹲 + 双臂前伸
				rot(m.rightArm, ch, -1.30f + j2, -0.47f, 0);
				rot(m.leftArm, ch, -0.50f + j1, 0.23f, 0);
				HeroRig.elbowIn(m, 0, ch, 1.30f, 0.50f);
				HeroRig.elbowIn(m, 1, ch, 1.57f, 0.80f);
				squat(m, ch);
				m.head.xRot += (0.35f - 0.60f * c) * ch; // 低头,蓄满时转为微仰
			}
		}
	}

	/** 下蹲腿型:双腿前抬、屈膝。 */
	private static void squat(HumanoidModel<?> m, float ch) {
		rot(m.rightLeg, ch, -0.92f, 0, 0.12f);
		rot(m.leftLeg, ch, -0.92f, 0, -0.12f);
		HeroRig.knees(m, ch, 1.83f, 1.83f);
	}

	private static void airCharge(HumanoidModel<?> m, int cv, float ch, float c,
			float j1, float j2, float breath) {
		switch (cv) {
			case 1 -> { // 收腿抱膝
				rot(m.rightLeg, ch, -1.05f + j1, 0, 0.08f);
				rot(m.leftLeg, ch, -1.05f + j2, 0, -0.08f);
				piv(m.rightLeg, ch, 12f, 0.1f);
				piv(m.leftLeg, ch, 12f, 0.1f);
				HeroRig.knees(m, ch, 2f, 2f);
				HeroRig.tuckCurl(m, ch);
				m.head.xRot += (0.55f + breath) * ch;
			}
			case 2 -> { // 双臂侧展,双腿自然下垂
				rot(m.rightArm, ch, 0.35f + j2, 0, 1.10f + breath);
				rot(m.leftArm, ch, 0.35f + j1, 0, -1.10f - breath);
				rot(m.rightLeg, ch, 0.18f, 0, 0.02f);
				rot(m.leftLeg, ch, 0.24f, 0, -0.02f);
				HeroRig.elbows(m, ch, 0.25f, 0.25f);
				HeroRig.knees(m, ch, 0.20f, 0.30f);
				m.head.xRot -= (0.20f + 0.25f * c) * ch; // 仰头
			}
			// Covers cv 0 as well as any unexpected value.
			default -> { // 双腿前屈,双臂张开
				rot(m.rightLeg, ch, -0.80f + j1, 0, 0.07f);
				rot(m.leftLeg, ch, -0.70f + j2, 0, -0.07f);
				piv(m.rightLeg, ch, 12f, 0.1f);
				piv(m.leftLeg, ch, 12f, 0.1f);
				HeroRig.knees(m, ch, 1.20f, 1.00f);
				rot(m.rightArm, ch, 0.35f + j2, 0, 0.38f);
				rot(m.leftArm, ch, 0.35f + j1, 0, -0.38f);
				HeroRig.elbows(m, ch, 0.60f, 0.60f);
				m.head.xRot += (0.30f + breath) * ch;
			}
		}
	}

	/** 起飞姿态:按变体摆手臂,push 为出手时的蹬腿量。 */
	private static void launch(HumanoidModel<?> m, int v, float la, float t) {
		// push holds at 1 until t 1 and then eases to 0 by t 4; at t 2.5 it is 0.5.
		float push = 1 - smooth((t - 1f) / 3f); // 1 出手峰值,4 回直
		piv(m.rightLeg, la, 12f, 0.1f);
		piv(m.leftLeg, la, 12f, 0.1f);
		HeroRig.knees(m, la, 0.10f + 0.90f * push, 0.15f + 1.00f * push);
		HeroRig.elbows(m, la, v == 3 ? 0.30f : 0.06f, v == 3 ? 0.30f : 0.35f);
		HeroRig.stiff(m, 0, la, 1.40f);
		switch (v) {
			case 1 -> { // 单手上举
				rot(m.rightArm, la, -3.08f, 0, 0.04f);
				rot(m.leftArm, la, 0.08f, 0, -0.04f);
				rot(m.rightLeg, la, 0.04f + 0.25f * push, 0, -0.04f);
				rot(m.leftLeg, la, 0.10f + 0.30f * push, 0, 0.05f);
				m.head.xRot = Mth.lerp(la * 0.6f, m.head.xRot, -0.30f);
			}
			case 2 -> { // 双手上举
				rot(m.rightArm, la, -3.00f, 0, -0.14f);
				rot(m.leftArm, la, -3.00f, 0, 0.14f);
				rot(m.rightLeg, la, 0.02f + 0.25f * push, 0, -0.03f);
				rot(m.leftLeg, la, 0.02f + 0.25f * push, 0, 0.03f);
				m.head.xRot = Mth.lerp(la * 0.6f, m.head.xRot, -0.15f);
			}
			case 3 -> { // 两臂侧向张开
				// The arms open from 0.30 to 1.05 radians of roll over the first five ticks.
				float open = smooth(t / 5f);
				rot(m.rightArm, la, 0.25f, 0, Mth.lerp(open, 0.30f, 1.05f));
				rot(m.leftArm, la, 0.25f, 0, -Mth.lerp(open, 0.30f, 1.05f));
				rot(m.rightLeg, la, 0.10f + 0.20f * push, 0, 0.06f);
				rot(m.leftLeg, la, 0.16f + 0.20f * push, 0, -0.06f);
				m.head.xRot = Mth.lerp(la * 0.7f, m.head.xRot, -0.50f);
			}
			default -> { // 单手上举,身体不转
				rot(m.rightArm, la, -3.05f, 0, 0.08f);
				rot(m.leftArm, la, 0.22f, 0, -0.12f);
				rot(m.rightLeg, la, 0.06f + 0.25f * push, 0, 0.02f);
				rot(m.leftLeg, la, 0.12f + 0.25f * push, 0, -0.02f);
				m.head.xRot = Mth.lerp(la * 0.6f, m.head.xRot, -0.35f);
			}
		}
	}

	/** 第三人称:地面蓄力时整体下沉,起飞时自旋。 */
	public static void applyTilt(Player p, PoseStack ps, float pt) {
		S s = STATES.get(p.getId());
		float[] w = s == null ? null : weights(s, pt);
		if (w == null) return;
		// Only on the ground, the model sinks by up to 0.28 with the charge weight, which also
		// eases the sink out during the launch crossfade.
		if (w[3] < 0.5f && w[0] > 0.001f) ps.translate(0, -0.28f * w[0], 0);
		// Spin applies only after charging has ended.
		if (!s.charging) {
			float a = spin(s, w[4]);
			if (a != 0) ps.mulPose(Axis.YP.rotationDegrees(a));
		}
	}

	/** 给相机查询起飞自旋量(°)。 */
	public static float cameraSpin(Player p, float pt) {
		S s = STATES.get(p.getId());
		float[] w = s == null ? null : weights(s, pt);
		return (w != null && !s.charging) ? spin(s, w[4]) : 0f;
	}

	/** 第一人称下探权重:飞行中为 0,否则取蓄力与起飞权重的较大者。 */
	public static float fpDown(Player p, float pt) {
		S s = STATES.get(p.getId());
		float[] w = s == null ? null : weights(s, pt);
		return (w == null || w[3] > 0.5f) ? 0f : Math.max(w[0], w[2]);
	}

	/**
	 * True for any tracked entry, including the launch and fade phase.
	 */
	public static boolean active(int id) {
		return STATES.containsKey(id);
	}
}
