package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.HashMap;
import java.util.Map;
import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person hand pose computation for the camera effect and the key-hold
 * tracking that sends skill hold messages to the server.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraClient {

	private static final Map<Integer, Pose> POSES = new HashMap<>();
	static final Map<Integer, Vec3> HOOK_AIM = new HashMap<>();

	record Pose(int kind, int dur, long start) {
	}

	/** 本玩家且为第一人称视角（且未绘制自身身体） */
	private static boolean classicFp(Player p) {
		Minecraft mc = Minecraft.getInstance();
		return p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()
				&& !FlightFirstPersonArms.drawingSelf() && !FlightFirstPersonArms.bodyShown();
	}

	// ------------------------ 第一人称手臂姿态（RenderHandEvent） ----------------------

	private static final Vector3f FP_PIVOT = new Vector3f(0.36F, -0.55F, -0.22F); // 举到位时的轴心
	private static final Vector3f FP_REST = new Vector3f(0.44F, -1.1F, -0.2F);    // 右手静止轴心（左手镜像）
	// 静止方向（向下略偏前）
	private static final Vector3f FP_REST_DIR = new Vector3f(0.05F, -1.0F, -0.35F);

	private static Vector3f v(float x, float y, float z) {
		return new Vector3f(x, y, z).normalize();
	}

	/** 各技能第一人称双臂方向曲线（屏幕空间；[右手, 左手]，null = 该侧不绘制） */
	private static Vector3f[] fpDirs(Pose ps, float a, Player pl, float pt) {
		// A dur of 999 or more marks a held pose; f stays 0, so the f-driven cases 6 and 12 remain
		// at their start shape.
		float f = ps.dur() >= 999 ? 0 : CamaraRig.clamp01(a / ps.dur());
		switch (ps.kind()) {
			case 1: case 17: {
				// The argument is 0 at a = 4 and reaches 1 at a = 6.5.
				float k = CamaraRig.sm((a - 5f + 1f) / 2.5f);
				boolean r = ps.kind() == 1;
				float sd = r ? 1f : -1f;
				Vector3f d = v(0.30f * sd, 1f, 0.25f).lerp(v(-0.05f * sd, -0.45f, -1f), k).normalize();
				return r ? new Vector3f[]{d, null} : new Vector3f[]{null, d};
			}
			case 2:
				return new Vector3f[]{v(-0.22f, 0.05f, -1f), v(0.22f, 0.05f, -1f)};
			case 3: { // 双手向中线合拢
				float k = CamaraRig.sm(a / 2f);
				return new Vector3f[]{v(-0.22f + 0.15f * k, 0.05f, -1f), v(0.22f - 0.15f * k, 0.05f, -1f)};
			}
			case 4: {
				float k = CamaraRig.sm((a - 10f + 1f) / 2.5f);
				return new Vector3f[]{v(0.15f, 1f, 0.35f).lerp(v(-0.08f, -0.2f, -1f), k).normalize(),
					k < 0.5f ? v(0.1f, 0.05f, -1f) : null};
			}
			case 5: {
				float k = CamaraRig.sm((a - 2f) / 3f);
				return new Vector3f[]{v(0.4f, 1f, -0.3f).lerp(v(0.5f, -0.85f, -0.5f), k).normalize(),
					v(-0.4f, 1f, -0.3f).lerp(v(-0.5f, -0.85f, -0.5f), k).normalize()};
			}
			case 6: {
				float k = CamaraRig.sm(f / 0.35f); // 前 35% 内拍合，之后定格
				return new Vector3f[]{v(-0.1f, 0.05f, -1f).lerp(v(0.2f, -1f, -0.1f), k).normalize(),
					v(0.1f, 0.05f, -1f).lerp(v(-0.2f, -1f, -0.1f), k).normalize()};
			}
			case 7:
				return new Vector3f[]{v(0.65f, -0.75f, -0.35f), v(-0.65f, -0.75f, -0.35f)};
			case 8: case 9: {
				boolean r = ps.kind() == 8;
				float k = CamaraRig.sm((a - 1f) / 5f);
				float s = r ? 1f : -1f;
				Vector3f d = v(-0.75f * s, 0.1f, -0.7f).lerp(v(0.95f * s, 0f, -0.3f), k).normalize();
				return r ? new Vector3f[]{d, null} : new Vector3f[]{null, d};
			}
			case 10: {
				float k = CamaraRig.sm((a - 2f) / 3.5f);
				return new Vector3f[]{v(-0.1f, 1f, -0.15f).lerp(v(-0.1f, -0.45f, -1f), k).normalize(),
					v(0.1f, 1f, -0.15f).lerp(v(0.1f, -0.45f, -1f), k).normalize()};
			}
			case 11: {
				float k = CamaraRig.sm((a - 30f + 1f) / 2.5f);
				return new Vector3f[]{v(0.45f, 1f, -0.15f).lerp(v(-0.15f, -0.5f, -1f), k).normalize(),
					v(-0.45f, 1f, -0.15f).lerp(v(0.15f, -0.5f, -1f), k).normalize()};
			}
			case 12: {
				float k = CamaraRig.sm(f);
				return new Vector3f[]{v(0.3f, -0.8f, -0.5f).lerp(v(0.45f, 1f, -0.15f), k).normalize(),
					v(-0.3f, -0.8f, -0.5f).lerp(v(-0.45f, 1f, -0.15f), k).normalize()};
			}
			case 13: {
				float k = CamaraRig.sm((a - 8f) / 3f);
				return new Vector3f[]{v(-0.6f, -0.45f, -0.7f).lerp(v(0.95f, -0.25f, 0.2f), k).normalize(),
					v(0.6f, -0.45f, -0.7f).lerp(v(-0.95f, -0.25f, 0.2f), k).normalize()};
			}
			case 16: {
				float k = CamaraRig.sm((a - 5f) / 3f);
				return new Vector3f[]{v(0.3f, 1f, -0.1f).lerp(v(0.25f, -0.95f, -0.45f), k).normalize(),
					v(-0.3f, 1f, -0.1f).lerp(v(-0.25f, -0.95f, -0.45f), k).normalize()};
			}
			case 18: {
				float k = CamaraRig.sm((a - 5f + 1f) / 2.5f);
				return new Vector3f[]{v(0.3f, -1f, 0.1f).lerp(v(0.3f, 0.55f, -1f), k).normalize(),
					v(-0.3f, -1f, 0.1f).lerp(v(-0.3f, 0.55f, -1f), k).normalize()};
			}
			case 19: {
				float k = CamaraRig.sm((a - 5f + 1f) / 2.0f);
				return new Vector3f[]{v(0.4f, -0.7f, -0.6f).lerp(v(0.7f, -0.8f, -0.1f), k).normalize(),
					v(-0.4f, -0.7f, -0.6f).lerp(v(-0.7f, -0.8f, -0.1f), k).normalize()};
			}
			case 14: case 15: case 20: case 21: case 22: case 23: {
				// 瞄准方向 = 视线到 HOOK_AIM 目标点，经 conjugate(相机朝向) 转到屏幕空间
				int k0 = ps.kind();
				// Kinds 14, 15 and 21 use the right arm; 20, 22 and 23 mirror it to the left.
				boolean r = k0 == 14 || k0 == 15 || k0 == 21;
				boolean oh = k0 == 21 || k0 == 22;
				float sd = r ? 1f : -1f;
				Vec3 an = HOOK_AIM.get(pl.getId());
				Vector3f d = v(-0.05f * sd, 0, -1f); // 无目标点：直指前方
				if (an != null) {
					Vec3 w = an.subtract(pl.getEyePosition(pt)).normalize();
					// The conjugate of the camera rotation is its inverse, so it moves the
					// world-space aim vector into camera space.
					Quaternionf cam = new Quaternionf(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()).conjugate();
					Vector3f vv = new Vector3f((float) w.x, (float) w.y, (float) w.z).rotate(cam);
					d = vv.normalize();
				}
				if (oh) d = v(0.25f * sd, 1f, 0.35f).lerp(d, CamaraRig.sm((a - 1f) / 2.5f)).normalize(); // 从举高处转向瞄准方向
				if (k0 == 15 || k0 == 23) d = d.lerp(v(0.15f * sd, -0.7f, 0.25f), CamaraRig.sm(a / 3f)).normalize(); // 收枪：转出视野
				return r ? new Vector3f[]{d, null} : new Vector3f[]{null, d};
			}
			default:
				return null;
		}
	}

	@SubscribeEvent
	public static void onRenderHand(RenderHandEvent event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer pl = mc.player;
		if (pl == null || !classicFp(pl)) return;
		Pose ps = POSES.get(pl.getId());
		if (ps == null) return;
		float pt = FxClock.pt(event.getPartialTick());
		// Ticks since the pose started, including the partial tick, so motion stays smooth between
		// ticks.
		float a = pl.level().getGameTime() - ps.start() + pt;
		boolean held = ps.dur() >= 999; // 按键保持型：无收尾淡出
		// The fade-in argument reaches 1 at a = 2.5. For timed poses the fade-out argument runs
		// from 0 at dur-4 to 1 at dur; for example, dur 20 fades between ticks 16 and 20.
		float w = CamaraRig.sm(a / 2.5f) * (held ? 1f : 1f - CamaraRig.sm((a - (ps.dur() - 4)) / 4f));
		// Returning before the event is canceled leaves the vanilla hands visible before the pose
		// starts and after it has faded out.
		if (w <= 0) return;
		Vector3f[] d = fpDirs(ps, a, pl, pt);
		// Kinds not listed return null, and the vanilla hands are drawn.
		if (d == null) return;
		// Cancel before the main-hand check so the off-hand event also suppresses its vanilla
		// hand.
		event.setCanceled(true); // 原版第一人称手渲染一并取消
		if (event.getHand() != InteractionHand.MAIN_HAND) return; // 双臂都在主手事件中绘制
		PoseStack pose = event.getPoseStack();
		MultiBufferSource buffers = event.getMultiBufferSource();
		for (int i = 0; i < 2; i++) {
			Vector3f dir = d[i];
			if (dir == null) continue; // 该侧不绘制
			boolean right = i == 0;
			float sx = right ? 1f : -1f;
			// The left side mirrors the right by negating x.
			Vector3f piv = new Vector3f(FP_REST.x * sx, FP_REST.y, FP_REST.z)
				.lerp(new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y, FP_PIVOT.z), w);
			Vector3f dd = new Vector3f(FP_REST_DIR.x * sx, FP_REST_DIR.y, FP_REST_DIR.z).lerp(dir, w).normalize(); // 由静止方向按权重过渡到目标方向
			// rotationX(-π/2) turns the model's +Y onto -Z, and rotationTo then turns -Z onto dd
			// with x and y negated. The π roll about Z at the next step flips x and y back, so the
			// arm's +Y ends up along dd.
			Quaternionf q = new Quaternionf().rotationTo(0, 0, -1, -dd.x, -dd.y, dd.z).mul(new Quaternionf().rotationX(-1.5707964f));
			pose.pushPose();
			pose.translate(piv.x, piv.y, piv.z);
			pose.mulPose(Axis.ZP.rotation((float) Math.PI));
			pose.mulPose(q);
			FlameHands.renderArmItem(pose, buffers, event.getPackedLight(), pl, !right);
			pose.popPose();
		}
	}

	// ---- 技能键按住监听：按住期间定时发送保持消息，松开时发送结束 ----
	private static KeyMapping[] keys;
	private static int watchKey = -1;   // 按住中的按键下标
	private static int watchAge = -1;   // <0 = 空闲
	private static int beat;            // 心跳计数（每 3 tick 发一次）

	/**
	 * Resetting watchKey to -1 makes the next tick search again for a held key.
	 */
	private static void watchStart() {
		watchKey = -1;
		watchAge = 0;
		beat = 0;
	}

	private static void watchTick() {
		if (watchAge < 0) return;
		if (keys == null) keys = new KeyMapping[]{
			UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL,
			UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI};
		watchAge++;
		if (watchKey < 0) {
			// If several keys are down, the highest index wins.
			for (int i = 0; i < keys.length; i++) if (keys[i].isDown()) watchKey = i;
			if (watchKey < 0) {
				// 超过 4 tick 仍未按住任何键：发送结束并停止监听
				if (watchAge > 4) {
					SkillHoldMessage.send((byte) 90, false);
					watchAge = -1;
				}
				return;
			}
		}
		// watchAge counts from watchStart, including the grace ticks, so the 600-tick cap includes
		// them.
		if (keys[watchKey].isDown() && watchAge < 600) {
			// beat reaches 3 on every third held tick, so a heartbeat goes out every 3 ticks.
			if (++beat >= 3) {
				beat = 0;
				SkillHoldMessage.send((byte) 90, true); // 保持心跳
			}
		} else {
			SkillHoldMessage.send((byte) 90, false); // 松开，或按住超过 600 tick 封顶
			watchAge = -1;
		}
	}

}
