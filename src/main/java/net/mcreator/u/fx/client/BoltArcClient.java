/*
 * Drives client-side lightning visuals: jagged bolt arcs and tiny spark arcs, per-player crackles,
 * shockwave debris, and timed skill poses that bend the third-person model and the first-person
 * arms. The public entry points (onArc, onClap, onWater, onPose) fill static lists and maps keyed
 * by entity id. onClientTick ages every entry once per tick, fires strike effects, lights and
 * sparks, and drops whatever has expired. Render-player events record fifteen body landmarks in
 * body-local space. Crackle and spark arcs anchor to those landmarks, and drawVanilla rotates them
 * back into the world by body yaw when it builds translucent tubes. Dash poses also steer the
 * local player's motion during player ticks, and a key watchdog sends hold and release messages
 * while a skill key stays down.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.mcreator.u.procedures.BoltCore;
import net.mcreator.u.procedures.ThunderstrikeProcedure;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All state here is static and keyed by entity id or arc id, and clear() resets every collection
 * plus the key watchdog in one call.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(value = Dist.CLIENT, modid = "u_")
public final class BoltArcClient {

	// 분기 (main 노드 idx에서 갈라져 나옴)
	private record Branch(List<Vec3> pts, int from, float width, float bright) {}

	/**
	 * One bolt or spark. age counts ticks since creation, leader is the delay before it strikes
	 * and shows, and hold is the number of flickering ticks after the 2-tick flash. flags is a bit
	 * set: 1 storm, 2/16/32 width class (32 also means a short bolt), 4 and 8 choose the strike
	 * sound, 64 bends branches downward and flashes the sky, and 128 together with 8 silences
	 * strike().
	 */
	private static final class Arc {
		int id, flags, hold, leader, age, seed;
		boolean micro;
		int anchor = -1;  // >=0 이면 해당 엔티티의 몸-로컬 좌표
		Vec3 a, b;
		List<Vec3> main;
		final List<Branch> branches = new ArrayList<>();
		boolean struck;

		/**
		 * Bit 1 widens the tube by 20% in width() and is passed to
		 * ThunderstrikeClient.groundEffects as the storm argument.
		 */
		boolean storm() {
			return (flags & 1) != 0;
		}

		boolean has(int f) {
			return (flags & f) != 0;
		}

		/**
		 * Flag 16 takes precedence over 2, and 2 over 32. Example: flags 16|1 give 3.4 × 1.2 =
		 * 4.08, and flags 0 give 0.5. Micro arcs ignore every flag.
		 */
		float width() {
			if (micro) return 0.075f;
			float w = has(16) ? 3.4f : has(2) ? 0.85f : has(32) ? 0.22f : 0.5f;
			return storm() ? w * 1.2f : w;
		}

		/**
		 * Picks the per-tick brightness script that bright() steps through. Micro arcs always use
		 * MICRO, even when flag 32 is set.
		 */
		float[] table() {
			return micro ? MICRO : has(32) ? SHORT : STROKES;
		}

		/**
		 * Total lifetime in ticks. Example: a bolt with leader 0, hold 3 and STROKES (12 entries)
		 * is removed at age 0+2+3+12+7 = 24, and a micro arc with leader 0 and hold 0 is removed
		 * at age 0+2+0+4 = 6.
		 */
		boolean done() {
			return age >= leader + 2 + hold + table().length + (micro ? 0 : AFTER);
		}
	}

	private BoltArcClient() {}

	/**
	 * Brightness for each tick after the flash and hold phases; bright() reads index s = t - 2 -
	 * hold. SHORT serves flag-32 bolts and MICRO serves spark arcs.
	 */
	private static final float[] STROKES = {1f, 1f, 0.6f, 1f, 0.85f, 0.3f, 0.9f, 0.6f, 0.2f, 0.6f, 0.25f, 0.08f};
	private static final float[] SHORT = {1f, 0.7f, 1f, 0.4f, 0.15f};
	private static final float[] MICRO = {1f, 0.55f, 1f, 0.3f};
	/**
	 * Afterglow length for full arcs. bright() fades from 0.05 to 0 over these ticks, and done()
	 * adds them to the lifetime of non-micro arcs only.
	 */
	private static final int AFTER = 7;
	/**
	 * Base id for FireLight streams. Each arc uses stream LIGHT_STREAM + id, and light slots
	 * stream*4 and stream*4+1; with ids capped at 90,000 the largest slot stays near 38.4 million,
	 * well inside int range.
	 */
	private static final int LIGHT_STREAM = 9_500_000;
	/**
	 * Segments whose nearer end lies within NEAR_CUT blocks of the camera are skipped. Between
	 * NEAR_CUT and NEAR_FADE alpha ramps linearly, e.g. at 1.6 blocks alpha is multiplied by
	 * (1.6-0.8)/1.6 = 0.5.
	 */
	private static final double NEAR_CUT = 0.8;
	private static final double NEAR_FADE = 2.4;
	private static final List<Arc> ARCS = new ArrayList<>();
	private static int nextArc = 1;
	/**
	 * Names for the first seven slots of Body.pts, in the same order as the landmark list there.
	 */
	private static final int R_SH = 0, R_EL = 1, R_HAND = 2, L_SH = 3, L_EL = 4, L_HAND = 5, CHEST = 6;

	// packed = flags | hold<<8 | leader<<16
	public static void onArc(Vec3 a, Vec3 b, int seed, float packed) {
		// packed carries three bytes in a float. Integers up to 2^24 are exact in a float and
		// leader < 256 keeps the value below that, so rounding recovers the bytes. Example: flags
		// 9, hold 3, leader 5 pack to 9 + 768 + 327680 = 328457, which decodes back to 9, 3, 5.
		int p = Math.round(packed);
		// The main path comes from BoltCore.path for a, b and seed. Branches are derived from the
		// same seed, so the whole arc is reproducible from these inputs.
		add(BoltCore.path(a, b, seed), seed, p & 0xff, (p >> 8) & 0xff, (p >> 16) & 0xff);
	}

	/** 이미 만들어진 경로(main)로 arc 추가 — onArc와 ThunderstrikeClient의 리더/낙뢰가 공유. */
	static void add(List<Vec3> main, int seed, int flags, int hold, int leader) {
		// Builds a full (non-micro) arc around a ready-made path. main must hold at least one
		// point, because its first and last entries become the arc's endpoints.
		Arc arc = new Arc();
		arc.id = nextArc++;
		// Ids wrap back to 1 after 90,000, which keeps light stream numbers bounded. An id is only
		// reused after 90,000 later arcs, by which time the earlier arc has normally expired.
		if (nextArc > 90_000) nextArc = 1;
		arc.flags = flags;
		arc.hold = hold;
		arc.leader = leader;
		arc.seed = seed;
		// The endpoints are taken from the path itself rather than from the caller's a and b, so
		// strike effects land where the drawn bolt ends.
		arc.a = main.get(0);
		arc.b = main.get(main.size() - 1);
		arc.main = main;
		branches(arc);
		ARCS.add(arc);
		// With no leader delay the arc strikes at once. Otherwise onClientTick calls strike() on
		// the tick its age reaches leader.
		if (arc.leader == 0) strike(arc);
	}

	private static void micro(Vec3 a, Vec3 b, int flags) {
		// Overload for unanchored arcs. anchor -1 means the points are world coordinates, and
		// drawVanilla draws them without any body transform.
		micro(-1, a, b, flags);
	}

	/** anchor>=0: 엔티티 몸-로컬 좌표로 그려 자세를 따라감. */
	private static void micro(int anchor, Vec3 a, Vec3 b, int flags) {
		// Needs a loaded level only to draw a random seed. With no level nothing is added.
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		Arc arc = new Arc();
		arc.anchor = anchor;
		arc.id = nextArc++;
		if (nextArc > 90_000) nextArc = 1;
		arc.micro = true;
		// Setting both 8 and 128 makes strike() return before any sound or ground effect, so
		// sparks are silent. The other passed flags only matter for width() and draw.
		arc.flags = flags | 8 | 128;
		// The seed drives both the displaced path and the optional branch, so a spark's shape is
		// fixed at creation and only its brightness changes over time.
		arc.seed = level.random.nextInt(1 << 22);
		arc.a = a;
		arc.b = b;
		RandomSource r = RandomSource.create(arc.seed);
		arc.main = ThunderstrikeProcedure.displace(a, b, r, 0.32, 4);
		// 미세 arc도 분기 (35%)
		if (r.nextFloat() < 0.35f && arc.main.size() > 6) {
			// nextInt(size - 4) yields 0..size-5, so the branch node lies in 2..size-3 and never
			// at either end. Example: a 17-point path branches from index 2 to 14.
			int idx = 2 + r.nextInt(arc.main.size() - 4);
			Vec3 n = arc.main.get(idx);
			// The branch points in a random direction, with a length of 30–60% of the spark's own
			// length.
			Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize().scale(a.distanceTo(b) * (0.3 + 0.3 * r.nextDouble()));
			arc.branches.add(new Branch(ThunderstrikeProcedure.displace(n, n.add(d), r, 0.35, 3), idx, 0.3f, 0.7f));
		}
		// Because struck is already true, onClientTick never calls strike() for micro arcs.
		arc.struck = true; // 지연 없음
		ARCS.add(arc);
	}

	private static void branches(Arc arc) {
		// Xoring the seed gives branch randomness that is distinct from the main-path sequence,
		// yet still fixed for a given seed.
		RandomSource r = RandomSource.create(arc.seed ^ 0x5bd1e995L);
		double len = arc.a.distanceTo(arc.b);
		int n = arc.main.size();
		// 번개줄: 2m 초과 세그먼트만 1~2개 분기
		int count = arc.has(32) ? len > 2.0 ? 1 + r.nextInt(2) : 0 : Mth.clamp((int) (len / 3), 3, 18);
		Vec3 along = arc.b.subtract(arc.a).normalize();
		for (int i = 0; i < count; i++) {
			// Candidates come from index 2 up to about 80% of the path. Example: with n = 20, idx
			// is 2..17. Indices at or past the last point are skipped, so on very short paths
			// every draw can be skipped.
			int idx = 2 + r.nextInt(Math.max(1, (int) (n * 0.8)));
			if (idx >= n - 1) continue;
			Vec3 node = arc.main.get(idx);
			double rem = node.distanceTo(arc.b);
			// Length is 15–45% of the distance from the node to the bolt's end, capped at 1.2 for
			// flag 32 and 9 otherwise. Example: with 10 blocks remaining it is 1.5–4.5. Branches
			// shorter than 0.3 are dropped.
			double bl = Math.min(rem * (0.15 + 0.3 * r.nextDouble()), arc.has(32) ? 1.2 : 9.0);
			if (bl < 0.3) continue;
			Vec3 rnd = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize();
			// The direction mixes the bolt's own direction (weight 0.75–1.05) with a random unit
			// vector (weight 0.55–1.05), so branches mostly continue forward while fanning
			// sideways.
			Vec3 dir = along.scale(0.75 + 0.3 * r.nextDouble()).add(rnd.scale(0.55 + 0.5 * r.nextDouble())).normalize();
			// y is forced to at most -0.3 before renormalising, so every branch on a flag-64 bolt
			// heads downward.
			if (arc.has(64)) dir = new Vec3(dir.x, -Math.abs(dir.y) - 0.3, dir.z).normalize(); // 분기=아랫가지
			// Branches longer than 5 blocks get a finer subdivision argument (5 instead of 3).
			List<Vec3> pts = ThunderstrikeProcedure.displace(node, node.add(dir.scale(bl)), r, 0.26, bl > 5 ? 5 : 3);
			float w = 0.3f + 0.16f * r.nextFloat();
			float br = 0.6f + 0.3f * r.nextFloat();
			arc.branches.add(new Branch(pts, idx, w, br));
			// 분기의 분기 (50%)
			if (r.nextFloat() < 0.5f && pts.size() > 6) {
				// The sub-branch starts at point 2..size-4 of its parent, and its from index is
				// shifted by j/4 along the main path.
				int j = 2 + r.nextInt(pts.size() - 5);
				Vec3 sn = pts.get(j);
				Vec3 sd = dir.add(new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).scale(0.7)).normalize();
				// Sub-branches are 30–55% as long as the parent, with 55% of its width and 70% of
				// its brightness.
				arc.branches.add(new Branch(ThunderstrikeProcedure.displace(sn, sn.add(sd.scale(bl * (0.3 + 0.25 * r.nextDouble()))), r, 0.3, 3), idx + j / 4, w * 0.55f, br * 0.7f));
			}
		}
	}

	private static void strike(Arc arc) {
		// The arc is marked struck before the level check, so a strike that finds no level is
		// never retried.
		arc.struck = true;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) return;
		// Flag 8 switches from ground effects to sound only. Without 4 it plays a loud impact plus
		// delayed thunder, with 4 it plays a quieter, higher impact, and with 128 it plays nothing
		// at all.
		if (arc.has(128) && arc.has(8)) return;
		if (!arc.has(8)) {
			ThunderstrikeClient.groundEffects(level, arc.b, arc.storm(), arc.id, 0);
		} else if (!arc.has(4)) {
			level.playLocalSound(arc.b.x, arc.b.y, arc.b.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, 2f, 0.75f + 0.2f * level.random.nextFloat(), false);
			// 뇌성은 카메라와의 거리만큼 늦게
			double d = mc.gameRenderer.getMainCamera().getPosition().distanceTo(arc.b);
			// The delay is 0.45 ticks per block of camera distance, clamped to 45. Example: a bolt
			// 60 blocks away thunders after 27 ticks, and one at 100 blocks or more after 45. The
			// flag d < 32 goes to thunder() as computed here.
			ThunderstrikeClient.later((int) Mth.clamp(d * 0.45, 0, 45), () -> ThunderstrikeClient.thunder(arc.b, d < 32, 0.7f, 0.85f));
		} else {
			level.playLocalSound(arc.b.x, arc.b.y, arc.b.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, 0.5f, 1.6f + 0.3f * level.random.nextFloat(), false);
		}
	}

	// ================================ 수명/밝기 ================================

	private static float bright(Arc arc) {
		// t counts ticks since the arc became visible. Example with STROKES and hold 0: t = 0 and
		// 1 give 1 (flash), t = 2 reads STROKES[0] = 1, t = 13 reads 0.08, t = 14 starts the
		// afterglow at 0.05, and t = 21 gives 0.
		int t = arc.age - arc.leader;
		if (t < 0) return 0;
		if (t < 2 && !arc.micro) {
			return 1f; // 2틱 플래시
		}
		if (arc.hold > 0 && t < 2 + arc.hold) {
			// Seeding with seed*31 + t makes the flicker value constant within a tick, so the
			// light level set in onClientTick and the alpha used in drawing agree.
			RandomSource r = RandomSource.create(arc.seed * 31L + t);
			return 0.6f + 0.4f * r.nextFloat(); // 홀드: 1틱 간격 채터링
		}
		float[] tb = arc.table();
		// Micro arcs have no flash or hold phase, so their table starts at t = 0.
		int s = arc.micro ? t : t - 2 - arc.hold;
		if (s < tb.length) return tb[s];
		int a = s - tb.length;
		return a < AFTER ? 0.05f * (1f - a / (float) AFTER) : 0; // 잔광
	}

	// ================================ 플레이어 몸 위 점 ================================

	private static final class Body {
		final Vec3[] pts = new Vec3[15]; // R_SH,R_EL,R_HAND,L_SH,L_EL,L_HAND,CHEST,WAIST,R_HIP,L_HIP,R_KNEE,R_FOOT,L_KNEE,L_FOOT,HEAD
		/**
		 * Game time of the last render that wrote pts. bodyPoints trusts pts only if this is at
		 * most 2 ticks old.
		 */
		long tick;
	}

	/**
	 * Entries are dropped when their pose ends, and the whole map is emptied once no pose or
	 * crackle remains.
	 */
	private static final Map<Integer, Body> BODIES = new HashMap<>();

	/**
	 * Records body landmarks only for players that currently have a pose or crackle, because only
	 * those effects read them.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
		Player pl = event.getEntity();
		if (!POSES.containsKey(pl.getId()) && !CRACKLES.containsKey(pl.getId())) return;
		// Only player models expose the arm, leg, body and head parts used below. Other renderers
		// are ignored.
		if (!((Object) event.getRenderer().getModel() instanceof net.minecraft.client.model.PlayerModel<?> m)) return;
		float pt = FxClock.pt(event.getPartialTick());
		Body b = BODIES.computeIfAbsent(pl.getId(), k -> new Body());
		b.tick = pl.level().getGameTime();
		// Positions are produced relative to the feet and without body yaw. drawVanilla later
		// applies the yaw through toWorld.
		Vec3 pos = Vec3.ZERO; // 몸-로컬 좌표로 출력
		Mth.rotLerp(pt, pl.yBodyRotO, pl.yBodyRot);
		com.mojang.blaze3d.vertex.PoseStack ps = new com.mojang.blaze3d.vertex.PoseStack();
		// Dash and flip tilts are applied first, so the landmarks follow the tilted or spinning
		// body.
		applyTilt(pl, ps, pt);
		// These steps mirror the vanilla living-entity model transform: the -1/-1 flip, the 0.9375
		// player scale and the 1.501 drop. Together they map model pixels to blocks measured from
		// the feet.
		ps.scale(-0.9375f, -0.9375f, 0.9375f);
		ps.translate(0.0f, -1.501f, 0.0f);
		boolean crouch = pl.isCrouching();
		// Crouching lowers every landmark by 0.125 blocks.
		double dy = crouch ? -0.125 : 0.0;
		// Arms are sampled at 0, 5 and 9.5 pixels down the part (shoulder, elbow, hand), 1 pixel
		// inward. Only the hand also passes through the lower-limb bend.
		b.pts[0] = part(ps, m, m.rightArm, -1, 0, false, pos, dy);
		b.pts[1] = part(ps, m, m.rightArm, -1, 5, false, pos, dy);
		b.pts[2] = part(ps, m, m.rightArm, -1, 9.5f, true, pos, dy);
		b.pts[3] = part(ps, m, m.leftArm, 1, 0, false, pos, dy);
		b.pts[4] = part(ps, m, m.leftArm, 1, 5, false, pos, dy);
		b.pts[5] = part(ps, m, m.leftArm, 1, 9.5f, true, pos, dy);
		b.pts[6] = part(ps, m, m.body, 0, 3.5f, false, pos, dy);
		b.pts[7] = part(ps, m, m.body, 0, 9, false, pos, dy);
		// Hips are sampled half a pixel below each leg pivot, knees at 6 pixels, and feet at 11
		// pixels with the lower bend.
		b.pts[8] = part(ps, m, m.rightLeg, 0, 0.5f, false, pos, dy);
		b.pts[9] = part(ps, m, m.leftLeg, 0, 0.5f, false, pos, dy);
		b.pts[10] = part(ps, m, m.rightLeg, 0, 6, false, pos, dy);
		b.pts[11] = part(ps, m, m.rightLeg, 0, 11, true, pos, dy);
		b.pts[12] = part(ps, m, m.leftLeg, 0, 6, false, pos, dy);
		b.pts[13] = part(ps, m, m.leftLeg, 0, 11, true, pos, dy);
		// -4 pixels puts the head point above the neck pivot.
		b.pts[14] = part(ps, m, m.head, 0, -4, false, pos, dy);
	}

	/** 파트 로컬 좌표(픽셀) → 몸-로컬 좌표. lowerBend=true면 하단 관절 변환(LimbJoints)까지 적용. */
	private static Vec3 part(com.mojang.blaze3d.vertex.PoseStack ps, net.minecraft.client.model.HumanoidModel<?> m, net.minecraft.client.model.geom.ModelPart part, float x, float y, boolean lowerBend, Vec3 pos, double dy) {
		// push/pop keeps each part's transform from leaking into the next call, so one PoseStack
		// serves all fifteen samples. Example: y = 9.5 pixels becomes 9.5/16 = 0.59375 model units
		// before the transform.
		ps.pushPose();
		part.translateAndRotate(ps);
		if (lowerBend) net.mcreator.u.fx.client.LimbJoints.lowerTransform(m, part, ps);
		Vector3f v = ps.last().pose().transformPosition(x / 16f, y / 16f, 0, new Vector3f());
		ps.popPose();
		// The crouch offset is added after the model transform, so it is a plain world-up shift.
		return pos.add(v.x, v.y + dy, v.z);
	}

	private static Vec3[] bodyPoints(net.minecraft.world.entity.LivingEntity p) {
		Body b = BODIES.get(p.getId());
		// A cached pose is returned as the shared array itself, which the next player render
		// overwrites. Callers read it at once and do not keep it.
		if (b != null && p.level().getGameTime() - b.tick <= 2 && b.pts[0] != null) return b.pts;
		// 폴백(렌더된 포즈 없음): 히트박스 크기에 맞춘 고정 비율 오프셋
		Vec3 base = Vec3.ZERO;
		// The fallback scales a 1.8 × 0.6 player layout to the entity's hitbox. Example: a
		// 0.9-tall entity has hs = 0.5, so its chest sits at 1.20 × 0.5 = 0.6. Right is +X and
		// forward is -Z, the same body-local frame the rendered points use.
		double hs = p.getBbHeight() / 1.8,
				ws = p.getBbWidth() / 0.6;
		Vec3 right = new Vec3(1, 0, 0);
		Vec3 fwd = new Vec3(0, 0, -1);
		Vec3[] o = new Vec3[15];
		o[0] = base.add(right.scale(0.37 * ws)).add(0, 1.38 * hs, 0);
		o[3] = base.add(right.scale(-0.37 * ws)).add(0, 1.38 * hs, 0);
		o[1] = base.add(right.scale(0.40 * ws)).add(0, 1.08 * hs, 0);
		o[4] = base.add(right.scale(-0.40 * ws)).add(0, 1.08 * hs, 0);
		o[2] = base.add(right.scale(0.40 * ws)).add(fwd.scale(0.10 * ws)).add(0, 0.80 * hs, 0);
		o[5] = base.add(right.scale(-0.40 * ws)).add(fwd.scale(0.10 * ws)).add(0, 0.80 * hs, 0);
		o[6] = base.add(0, 1.20 * hs, 0);
		o[7] = base.add(0, 0.85 * hs, 0);
		o[8] = base.add(right.scale(0.12 * ws)).add(0, 0.70 * hs, 0);
		o[9] = base.add(right.scale(-0.12 * ws)).add(0, 0.70 * hs, 0);
		o[10] = base.add(right.scale(0.12 * ws)).add(0, 0.38 * hs, 0);
		o[11] = base.add(right.scale(0.12 * ws)).add(0, 0.05 * hs, 0);
		o[12] = base.add(right.scale(-0.12 * ws)).add(0, 0.38 * hs, 0);
		o[13] = base.add(right.scale(-0.12 * ws)).add(0, 0.05 * hs, 0);
		o[14] = base.add(0, 1.65 * hs, 0);
		return o;
	}

	// ================================ 몸 위 크래클 ================================
	// 몸 위 점-쌍을 미세 arc로 잇는다. 힘이 강할수록 자주/멀리.

	private static final class Crackle {
		/**
		 * power sets crackle density and left is the number of ticks still to run.
		 */
		float power;
		int left;
	}

	/**
	 * Keyed by the owner's entity id. onClientTick counts left down and removes an entry once it
	 * drops below zero.
	 */
	private static final Map<Integer, Crackle> CRACKLES = new HashMap<>();

	/**
	 * A negative radius means the call is a crackle update whose dir packs (power, ticks, unused).
	 * Any other radius triggers a pressure burst at c.
	 */
	public static void onClap(int owner, Vec3 c, float radius, Vec3 dir) {
		if (radius < 0) {
			// 크래클 지속: dir=(power, ticks, -)
			Crackle k = CRACKLES.computeIfAbsent(owner, id -> new Crackle());
			// The old power is halved before comparing, so repeated weak updates decay it.
			// Example: old 1.0 with new 0.3 gives 0.5. The remaining ticks only ever grow.
			k.power = Math.max(k.power * 0.5f, (float) dir.x);
			k.left = Math.max(k.left, (int) Math.round(dir.y));
			// 위력이 임계를 넘으면 전기음
			if (dir.x > 1.2) {
				ClientLevel lv = Minecraft.getInstance().level;
				if (lv != null) lv.playLocalSound(c.x, c.y + 1, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.6f, 1.8f, false);
			}
			return;
		}
		pressure(c, radius);
	}

	/**
	 * Picks a random body point for each arc. 60% of the time the arc runs 25–60% of the way
	 * toward an adjacent landmark; otherwise it shoots 0.12–0.34 blocks in a random direction.
	 * Both ends are jittered and anchored to the entity, so they follow its pose.
	 */
	private static void crackleTick(ClientLevel level, net.minecraft.world.entity.LivingEntity p, Crackle k) {
		RandomSource r = level.random;
		// Power is capped at 1.5, so n = round(1 + 4·pw) ranges up to 7. Example: pw 0.5 gives 3
		// arcs per tick.
		float pw = Math.min(1.5f, k.power);
		int n = Math.round(1 + 4 * pw);
		Vec3[] pts = bodyPoints(p);
		for (int i = 0; i < n; i++) {
			int a = r.nextInt(pts.length);
			Vec3 from = pts[a];
			int nb = neighbour(a, r);
			Vec3 to = nb >= 0 && r.nextFloat() < 0.6f ? from.lerp(pts[nb], 0.25 + 0.35 * r.nextDouble()) : from.add(rnd(r, 0.12 + 0.22 * r.nextDouble()));
			micro(p.getId(), jitter(from, r, 0.06), jitter(to, r, 0.06), 0);
		}
		// 강할수록 발치로 arc
		if (pw > 0.7f && r.nextFloat() < 0.18f * pw) {
			Vec3 foot = pts[r.nextBoolean() ? 11 : 13];
			double ang = r.nextDouble() * Mth.TWO_PI, d = 0.4 + 0.5 * r.nextDouble();
			micro(p.getId(), foot, foot.add(Math.cos(ang) * d, -0.05, Math.sin(ang) * d), 0);
		}
		// 희미한 전기음
		if (r.nextFloat() < 0.12f + 0.2f * Math.min(1f, pw))
			level.playLocalSound(p.getX(), p.getY() + 1, p.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.06f + 0.1f * pw, 2f, false);
	}

	/** Body.pts 인덱스의 인접 신체점 중 하나 */
	private static int neighbour(int i, RandomSource r) {
		// Row i lists the landmarks joined to slot i in Body.pts order. Every row is non-empty, so
		// the result is always a valid index; i must be within 0..14.
		int[][] nb = {{1, 6}, {0, 2}, {1}, {4, 6}, {3, 5}, {4}, {0, 3, 7, 14}, {6, 8, 9}, {7, 10}, {7, 12}, {8, 11}, {10}, {9, 13}, {12}, {6}};
		int[] o = nb[i];
		return o[r.nextInt(o.length)];
	}

	private static Vec3 rnd(RandomSource r, double len) {
		// Normalising three Gaussians gives a uniformly distributed direction, which is then
		// scaled to len.
		return new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize().scale(len);
	}

	private static Vec3 jitter(Vec3 v, RandomSource r, double s) {
		// Independent Gaussian offsets on each axis with standard deviation s.
		return v.add(r.nextGaussian() * s, r.nextGaussian() * s, r.nextGaussian() * s);
	}

	// ================================ 압력 폭발 ================================

	private static void pressure(Vec3 c, float radius) {
		// Plays the sounds, thunder, camera shake and blood, then scatters block fragments. Only
		// the fragments depend on Fx.ready().
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) return;
		Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
		double d = cam.distanceTo(c);
		// Explosion volume grows with radius (1.6 + 0.1 per block); the lightning impact is
		// pitched down to 0.6.
		level.playLocalSound(c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6f + radius * 0.1f, 1.25f, false);
		level.playLocalSound(c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.8f, 0.6f, false);
		ThunderstrikeClient.thunder(c, d < 40, 0.8f, 0.95f);
		// 가까울수록 강한 카메라 흔들림
		if (d < radius * 5) net.mcreator.u.flight.client.FlightClient.shake(1.5f + 5f * (float) Math.max(0, 1 - d / (radius * 5)), 14);
		ThunderstrikeClient.blood(level, c, Math.min(4, radius * 0.6));
		if (!Fx.ready()) return;
		RandomSource r = level.random;
		// 바닥 블록 파편이 반경 안에서 튄다
		int n = Math.round(10 + radius * 5);
		for (int i = 0; i < n; i++) {
			double a = r.nextDouble() * Mth.TWO_PI;
			double rr = 0.5 + r.nextDouble() * radius;
			double x = c.x + Math.cos(a) * rr, z = c.z + Math.sin(a) * rr;
			// The ray runs from 1.5 above the centre to 5 below, at a random angle and at a
			// distance between 0.5 and 0.5 + radius.
			net.minecraft.world.phys.BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(
					new Vec3(x, c.y + 1.5, z), new Vec3(x, c.y - 5, z), net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, net.minecraft.world.phys.shapes.CollisionContext.empty()));
			if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK || hit.getDirection() != net.minecraft.core.Direction.UP) continue;
			net.minecraft.core.BlockPos gp = hit.getBlockPos();
			net.minecraft.world.level.block.state.BlockState gs = level.getBlockState(gp);
			// Fragments nearer the centre get more outward speed. The fragment takes the texture
			// of the block it landed on.
			double sp = 0.1 + 0.22 * (1 - rr / radius);
			Fx.block(level, x, hit.getLocation().y + 0.05, z, gs, 0.3f)
					.velocity(Math.cos(a) * sp * 0.7, 0.22 + 0.25 * r.nextDouble(), Math.sin(a) * sp * 0.7)
					.physics(0.98, 0.06)
					.size(0.07f, 0.07f)
					.life(25 + r.nextInt(15))
					.collide()
					.spawn();
		}
	}

	/** 반경 안 수면 위에 미세 arc를 흩뿌린다. */
	public static void onWater(int owner, Vec3 c, float radius) {
		// Tries 5–8 spark segments. Each must start and end over a water surface, or it is
		// dropped.
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		RandomSource r = level.random;
		int n = 5 + r.nextInt(4);
		for (int i = 0; i < n; i++) {
			double a = r.nextDouble() * Mth.TWO_PI, rr = Math.sqrt(r.nextDouble()) * radius; // sqrt: 면적 균등 분포
			double x = c.x + Math.cos(a) * rr, z = c.z + Math.sin(a) * rr;
			Vec3 s0 = waterTop(level, x, c.y, z);
			if (s0 == null) continue;
			double b = r.nextDouble() * Mth.TWO_PI, len = 0.5 + 1.0 * r.nextDouble();
			Vec3 s1 = new Vec3(s0.x + Math.cos(b) * len, s0.y, s0.z + Math.sin(b) * len);
			// Only the far end's water presence is tested here; the spark itself is drawn at the
			// near end's surface height.
			if (waterTop(level, s1.x, c.y, s1.z) == null) continue; // 물 바깥으로 새는 세그먼트 금지
			micro(s0, s1, 0);
			if (r.nextFloat() < 0.3f)
				level.addParticle(net.minecraft.core.particles.ParticleTypes.BUBBLE, s0.x, s0.y - 0.15, s0.z, 0, 0.05, 0);
		}
		if (r.nextFloat() < 0.35f)
			level.playLocalSound(c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.12f, 2f, false);
	}

	/** y+2부터 6칸 아래로 훑어 위가 비어 있는 물 블록의 수면 높이를 찾는다. 없으면 null */
	private static Vec3 waterTop(ClientLevel level, double x, double y, double z) {
		// Scans from floor(y)+2 down to floor(y)-3. Example: y = 64.4 checks blocks 66 through 61.
		// The result sits 0.03 above the fluid height, so the spark floats just over the surface.
		net.minecraft.core.BlockPos.MutableBlockPos bp = new net.minecraft.core.BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y) + 2, Mth.floor(z));
		for (int i = 0; i < 6; i++) {
			net.minecraft.world.level.material.FluidState f = level.getFluidState(bp);
			// The block above must hold no fluid at all, so only the topmost water layer counts.
			if (!f.isEmpty() && f.is(net.minecraft.tags.FluidTags.WATER) && level.getFluidState(bp.above()).isEmpty())
				return new Vec3(x, bp.getY() + f.getHeight(level, bp) + 0.03, z);
			bp.move(0, -1, 0);
		}
		return null;
	}

	// ================================ 포즈 ================================

	private static final class Pose {
		/**
		 * dur is the pose length in ticks, age counts up from 0, and strike is the tick of the
		 * downward stroke for call poses. range and traveled hold the dash distance, dir and last
		 * its heading and position, and spin/spinO the current and previous spin for
		 * interpolation.
		 */
		int kind, dur, age, strike;
		boolean dbl;
		double range, traveled;
		Vec3 dir, last;
		boolean moving;
		float spin, spinO;
	}

	/**
	 * At most one pose per entity id. A new onPose replaces any running pose, and onClientTick
	 * removes it once it expires or its entity is gone.
	 */
	private static final Map<Integer, Pose> POSES = new HashMap<>();

	/** 소환 계열 포즈(11~15) */
	private static boolean call(int kind) {
		return kind >= 11 && kind <= 15;
	}

	/** 이 엔티티가 지금 소환 포즈(Thunderstrike 시전 자세) 중인지 */
	static boolean calling(int id) {
		Pose p = POSES.get(id);
		return p != null && call(p.kind);
	}

	/**
	 * kind 99 only starts the key watchdog, and only when the id is the local player's. kind 0
	 * cancels the pose. Any other kind installs a fresh pose.
	 */
	public static void onPose(int player, int kind, int dur) {
		Minecraft mc = Minecraft.getInstance();
		if (kind == 99) {
			// 키 워치독 시작
			if (mc.player != null && mc.player.getId() == player) watchStart();
			return;
		}
		if (kind == 0) {
			POSES.remove(player);
			return;
		}
		Pose p = new Pose();
		p.kind = kind;
		p.dur = dur;
		if (call(kind)) {
			// dur = 타격틱(%100) + 2타 여부(>=100)
			p.strike = dur % 100;
			p.dbl = dur >= 100;
			p.dur = p.strike + (p.dbl ? 10 : 0) + 7;
		}
		if (kind == 3) {
			// 돌진: dur=사거리×10
			p.range = dur / 10.0;
			p.dur = Mth.ceil(p.range / 1.0) + 1;
			Entity e = mc.level != null ? mc.level.getEntity(player) : null;
			// If the entity is not loaded the dash heads toward +Z and has no start position.
			// onPlayerTickPost then skips its stall check.
			p.dir = e != null ? e.getLookAngle() : new Vec3(0, 0, 1);
			p.last = e != null ? e.position() : null;
			p.moving = true;
			if (e != null && mc.level != null) {
				mc.level.playLocalSound(e.getX(), e.getY() + 1, e.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.4f, 1.3f, false);
				mc.level.playLocalSound(e.getX(), e.getY() + 1, e.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 0.7f, false);
			}
		}
		POSES.put(player, p);
	}

	private static float sm(float x) { return ThunderstrikeClient.smooth(x); }

	/** 페이드인/아웃 가중치. dur>=999는 끝나지 않는 포즈(페이드아웃 없음) */
	private static float weight(Pose p, float t) {
		// The fade-in argument t/in reaches 1 after 1.5, 2 or 3 ticks depending on kind. The
		// fade-out argument starts at dur and spans 5 ticks.
		float in = p.kind == 7 || p.kind == 17 || p.kind == 18 || p.kind == 19 ? 1.5f : call(p.kind) ? 2f : 3f;
		if (p.dur >= 999) return sm(t / in);
		return sm(t / in) * (1f - sm((t - p.dur) / 5f));
	}

	/** 파트를 d 방향으로 가중 블렌드 (x=pitch, y=yaw, z=roll) */
	private static void aim(net.minecraft.client.model.geom.ModelPart part, float w, float dx, float dy, float dz) {
		// Converts a direction in model space (+Y down, -Z forward) into arm pitch and yaw, then
		// blends toward them by w; roll is blended toward 0. A zero-length direction leaves the
		// part untouched. Example: (0,0,-1) gives xRot = -π/2, yRot = 0, an arm pointing straight
		// ahead; (0,1,0) gives zero rotation, an arm hanging down.
		float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
		if (len < 1e-5f) return;
		dx /= len;
		dy /= len;
		dz /= len;
		float s = Mth.sqrt(Math.max(0, 1 - dy * dy)), sx = dz > 0 ? s : -s;
		// The sign of sx picks which of the two pitch solutions is used, and dividing by sx in
		// atan2 flips the yaw to match, so both halves describe the same direction.
		float x = sx >= 0 ? (float) Math.acos(Mth.clamp(dy, -1, 1)) : -(float) Math.acos(Mth.clamp(dy, -1, 1));
		float y = s < 1e-3f ? 0 : (float) Mth.atan2(dx / sx, dz / sx);
		part.xRot = Mth.lerp(w, part.xRot, x);
		part.yRot = Mth.lerp(w, part.yRot, y);
		part.zRot = Mth.lerp(w, part.zRot, 0);
	}

	private static void aim(net.minecraft.client.model.geom.ModelPart part, float w, org.joml.Vector3f d) {
		aim(part, w, d.x, d.y, d.z);
	}

	/** 머리 회전에서 얻은 시선 벡터 */
	private static org.joml.Vector3f look(net.minecraft.client.model.HumanoidModel<?> m) {
		// Builds a model-space gaze vector from the head's yaw and pitch. Example: yaw 0, pitch 0
		// gives (0,0,-1), and a positive pitch (looking down) raises y, which is model-down.
		float yr = m.head.yRot, pp = m.head.xRot;
		return new org.joml.Vector3f(-Mth.sin(yr) * Mth.cos(pp), Mth.sin(pp), -Mth.cos(yr) * Mth.cos(pp));
	}

	/** 팔 방향(좌우 대칭 mirror) */
	private static org.joml.Vector3f dir(boolean rightArm, float x, float y, float z) { return new org.joml.Vector3f(rightArm ? -x : x, y, z); }

	/**
	 * Copies a before lerping, so neither input vector is changed.
	 */
	private static org.joml.Vector3f mix(org.joml.Vector3f a, org.joml.Vector3f b, float k) { return new org.joml.Vector3f(a).lerp(b, k); }

	/** 몸통 비틀기 — 어깨 위치도 함께 돌린다 */
	private static void twist(net.minecraft.client.model.HumanoidModel<?> m, float w, float a) {
		// After blending body yaw, both arm pivots are placed on a 5-pixel circle at that yaw. At
		// yaw 0 this is right x = -5 and left x = 5, the standard humanoid arm pivots.
		m.body.yRot = Mth.lerp(w, m.body.yRot, a);
		float b = m.body.yRot;
		m.rightArm.z = Mth.sin(b) * 5f;
		m.rightArm.x = -Mth.cos(b) * 5f;
		m.leftArm.z = -Mth.sin(b) * 5f;
		m.leftArm.x = Mth.cos(b) * 5f;
	}

	/**
	 * Blends each rotation toward its target by w, so w = 0 leaves the part as it was.
	 */
	private static void set(net.minecraft.client.model.geom.ModelPart part, float w, float x, float y, float z) {
		part.xRot = Mth.lerp(w, part.xRot, x);
		part.yRot = Mth.lerp(w, part.yRot, y);
		part.zRot = Mth.lerp(w, part.zRot, z);
	}

	/**
	 * Returns early with no pose or a non-positive weight. Otherwise every target is blended by w,
	 * so poses fade in and out smoothly. mainR swaps arms for left-handed players, and ms flips
	 * twist signs to match.
	 */
	public static void apply(net.minecraft.client.model.HumanoidModel<?> m, Player player, float pt) {
		Pose p = POSES.get(player.getId());
		if (p == null) return;
		pt = FxClock.pt(pt);
		float t = p.age + pt, w = weight(p, t);
		if (w <= 0) return;
		HeroRig.on(m, w);
		boolean self = FlightFirstPersonArms.drawingSelf();
		boolean mainR = player.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT;
		net.minecraft.client.model.geom.ModelPart main = mainR ? m.rightArm : m.leftArm; // 주도팔
		net.minecraft.client.model.geom.ModelPart off = mainR ? m.leftArm : m.rightArm; // 반대팔
		int mainL = mainR ? 0 : 1, offL = mainR ? 1 : 0; // HeroRig 인덱스 0:우팔 1:좌팔 2:우다리 3:좌다리
		float ms = mainR ? 1f : -1f; // 주도팔 쪽 부호
		org.joml.Vector3f lk = look(m);
		switch (p.kind) {
			case 1 -> {
				// After 6 ticks a 0.035-radian tremor rides on the right arm's pitch and elbow,
				// and at half strength on the raised left arm.
				float shake = t > 6 ? 0.035f * Mth.sin(t * 5.7f) : 0;
				aim(m.rightArm, w, -0.10f + shake, -1f, -0.06f);
				HeroRig.elbow(m, 0, w, 0.28f + shake);
				aim(m.leftArm, w, lk.x, lk.y + (self ? 0.1f : 0f) + shake * 0.5f, lk.z);
				HeroRig.elbow(m, 1, w, 0.1f);
				twist(m, w, 0.32f);
				HeroRig.hipLean(m, -0.05f * w);
			}
			case 2 -> {
				float tr = 0.020f * Mth.sin(t * 6.1f);
				aim(m.rightArm, w, dir(true, 0.30f + tr, 0.72f, 0.62f));
				aim(m.leftArm, w, dir(false, 0.30f - tr, 0.72f, 0.62f));
				HeroRig.elbows(m, w, 0.45f, 0.45f);
				HeroRig.hipLean(m, 0.38f * w);
				set(m.rightLeg, w, -0.40f, 0f, 0.04f);
				set(m.leftLeg, w, 0.22f, 0f, -0.04f);
				HeroRig.knees(m, w, 0.65f, 0.40f);
			}
			case 3 -> { // 돌진: 양팔 몸 뒤로
				aim(m.rightArm, w, dir(true, -0.10f, -1f, -0.04f));
				aim(m.leftArm, w, dir(false, -0.10f, -1f, -0.04f));
				HeroRig.elbows(m, w, 0.06f, 0.06f);
				HeroRig.stiff(m, 0, w, 1.6f);
				HeroRig.stiff(m, 1, w, 1.6f);
				set(m.rightLeg, w, 0f, 0f, -0.04f);
				set(m.leftLeg, w, 0f, 0f, 0.04f);
			}
			case 4 -> { // 공중제비: 다리 접었다 펴기
				// k moves the kicking leg from tucked to extended around ticks 1–7, while tuck
				// folds both legs in over the first 3 ticks and releases them after tick 12.
				float k = sm((t - 1) / 2.5f) * (1f - sm((t - 7) / 5f));
				float tuck = sm(t / 3f) * (1f - sm((t - 12) / 4f));
				net.minecraft.client.model.geom.ModelPart kl = mainR ? m.rightLeg : m.leftLeg, sl = mainR ? m.leftLeg : m.rightLeg;
				int klI = mainR ? 2 : 3, slI = mainR ? 3 : 2;
				set(kl, w, Mth.lerp(k, -1.0f * tuck, -1.7f), 0f, 0f);
				HeroRig.knee(m, klI, w, Mth.lerp(k, 1.7f * tuck, 0.04f));
				set(sl, w, -0.95f * tuck, 0f, 0f);
				HeroRig.knee(m, slI, w, 1.75f * tuck);
				aim(m.rightArm, w, dir(true, 0.75f, 0.35f, -0.45f));
				aim(m.leftArm, w, dir(false, 0.75f, 0.35f, -0.45f));
				HeroRig.elbows(m, w, 0.9f, 0.9f);
				HeroRig.loose(m, 0, w, 0.4f);
				HeroRig.loose(m, 1, w, 0.4f);
			}
			case 5 -> {
				float a = 0.61f, tr = Math.min(1f, t / 60f) * 0.04f * Mth.sin(t * 7.3f);
				float lift = self ? 0.16f : -0.06f;
				aim(m.rightArm, w, dir(true, Mth.sin(a) + tr, lift + tr, -Mth.cos(a)));
				aim(m.leftArm, w, dir(false, Mth.sin(a) - tr, lift - tr, -Mth.cos(a)));
				HeroRig.elbows(m, w, 0.12f, 0.12f);
				HeroRig.hipLean(m, -0.06f * w);
			}
			case 6 -> { // 양팔 벌림 → 앞으로 모음
				float a = 0.61f, c = sm((t - 9) / 9f);
				c *= c;
				float tr = (1f - c) * 0.07f * Mth.sin(t * 9.1f);
				float lift = self ? 0.30f : 0f;
				for (int i = 0; i < 2; i++) {
					boolean r = i == 0;
					org.joml.Vector3f open = dir(r, Mth.sin(a) + (r ? tr : -tr), (self ? 0.16f : -0.06f) + tr, -Mth.cos(a));
					org.joml.Vector3f shut = dir(r, -0.16f, lift, -1f);
					aim(r ? m.rightArm : m.leftArm, w, mix(open, shut, c));
					HeroRig.elbowIn(m, r ? 0 : 1, w, Mth.lerp(c, 0.12f, 0.45f), 0.4f * c);
					HeroRig.stiff(m, r ? 0 : 1, w * c, 2f);
				}
				HeroRig.hipLean(m, w * Mth.lerp(c, -0.06f, 0.12f));
			}
			case 7 -> {
				float k = sm((t - 0.5f) / 2.5f);
				// The main arm sweeps from a raised-forward direction to hanging down-back as k
				// goes from 0 to 1, while the torso twist reverses.
				aim(main, w, mix(dir(mainR, 0.15f, 0.70f, -0.70f), dir(mainR, 0.05f, -0.96f, -0.25f), k));
				HeroRig.elbowIn(m, mainL, w, Mth.lerp(k, 1.7f, 0.45f), Mth.lerp(k, 0.30f, 0.10f));
				HeroRig.stiff(m, mainL, w, 1.8f);
				aim(off, w, dir(!mainR, 0.25f, 0.70f, 0.50f));
				HeroRig.elbow(m, offL, w, 1f);
				twist(m, w, ms * Mth.lerp(k, 0.4f, -0.30f));
				HeroRig.hipLean(m, w * Mth.lerp(k, 0.3f, -0.12f));
				// 반대쪽 다리 한 발 디딤(이행하며 풀림)
				net.minecraft.client.model.geom.ModelPart fl = mainR ? m.leftLeg : m.rightLeg;
				set(fl, w * (1f - k), -0.40f, 0f, 0f);
				HeroRig.knee(m, mainR ? 3 : 2, w * (1f - k), 0.60f);
			}
			case 8 -> {
				float tr = 0.04f * Mth.sin(t * 6.7f) * Math.min(1f, t / 40f);
				aim(m.rightArm, w, dir(true, 0.62f + tr, 0.72f, -0.20f));
				aim(m.leftArm, w, dir(false, 0.62f - tr, 0.72f, -0.20f));
				HeroRig.elbowIn(m, 0, w, 0.75f, 0.20f);
				HeroRig.elbowIn(m, 1, w, 0.75f, 0.20f);
				HeroRig.hipLean(m, -0.08f * w);
				m.head.xRot = Mth.lerp(w, m.head.xRot, -0.35f);
			}
			case 9 -> {
				float k = sm(t / 2.5f);
				aim(m.rightArm, w, mix(dir(true, 0.62f, 0.72f, -0.20f), dir(true, 0.72f, -0.68f, -0.10f), k));
				aim(m.leftArm, w, mix(dir(false, 0.62f, 0.72f, -0.20f), dir(false, 0.72f, -0.68f, -0.10f), k));
				HeroRig.elbows(m, w, Mth.lerp(k, 0.75f, 0.12f), Mth.lerp(k, 0.75f, 0.12f));
				HeroRig.hipLean(m, -0.18f * k * w);
			}
			case 10 -> {
				aim(main, w, lk); // 주도팔은 시선 방향
				HeroRig.elbow(m, mainL, w, 0.12f);
				aim(off, w, dir(!mainR, 0.20f, 0.60f, -0.50f));
				HeroRig.elbowIn(m, offL, w, 1.4f, 0.30f);
				twist(m, w, -ms * 0.25f);
			}
			case 11, 12 -> { // 한 팔 들었다가 시선 방향으로 내리찍기
				boolean r = p.kind == 11;
				net.minecraft.client.model.geom.ModelPart arm = r ? m.rightArm : m.leftArm, other = r ? m.leftArm : m.rightArm;
				int al = r ? 0 : 1, ol = r ? 1 : 0;
				float s = r ? 1f : -1f;
				// down blends the raised arm toward the gaze around the strike tick. pump briefly
				// lifts it and bends the elbow just after each strike.
				float down = callDown(p, t), pump = callPump(p, t);
				org.joml.Vector3f up = dir(r, 0.22f, -0.95f, -0.12f);
				aim(arm, w, mix(up, new org.joml.Vector3f(lk.x, lk.y + 0.06f * pump, lk.z), down));
				HeroRig.elbow(m, al, w, Mth.lerp(down, 0.55f, 0.06f + 0.25f * pump));
				HeroRig.stiff(m, al, w * down, 1.7f);
				aim(other, w, dir(!r, 0.18f, 0.55f, -0.60f));
				HeroRig.elbowIn(m, ol, w, 1.55f, 0.35f);
				twist(m, w, s * Mth.lerp(down, 0.22f, -0.32f));
				HeroRig.hipLean(m, w * Mth.lerp(down, -0.06f, 0.10f));
			}
			case 13 -> { // 양팔 들었다가 시선 방향으로 내리기
				float down = callDown(p, t), pump = callPump(p, t);
				for (int i = 0; i < 2; i++) {
					boolean r = i == 0;
					org.joml.Vector3f up = dir(r, 0.42f, -0.90f, -0.08f);
					org.joml.Vector3f at = new org.joml.Vector3f(lk.x + (r ? -0.10f : 0.10f), lk.y + (self ? 0.12f : 0f) + 0.05f * pump, lk.z);
					aim(r ? m.rightArm : m.leftArm, w, mix(up, at, down));
					HeroRig.elbow(m, r ? 0 : 1, w, Mth.lerp(down, 0.40f, 0.10f + 0.20f * pump));
				}
				HeroRig.hipLean(m, w * Mth.lerp(down, -0.12f, 0.14f));
				// The head tilts up while the arms are raised and returns as down approaches 1.
				m.head.xRot = Mth.lerp(w * (1f - down), m.head.xRot, m.head.xRot - 0.20f);
			}
			case 14 -> {
				float down = callDown(p, t), pump = callPump(p, t);
				aim(main, w, mix(dir(mainR, 0.08f, -1f, -0.06f), dir(mainR, 0.25f, 0.45f, -0.60f), down));
				HeroRig.elbowIn(m, mainL, w, Mth.lerp(down, 0.15f, 1.9f), Mth.lerp(down, 0f, 0.60f));
				aim(off, w, new org.joml.Vector3f(lk.x, lk.y - 0.08f * pump, lk.z));
				HeroRig.elbow(m, offL, w, 0.08f + 0.30f * pump);
				twist(m, w, -ms * Mth.lerp(down, 0.30f, 0.40f));
			}
			case 15 -> {
				float down = callDown(p, t);
				for (int i = 0; i < 2; i++) {
					boolean r = i == 0;
					org.joml.Vector3f up = dir(r, -0.12f, -0.99f, -0.05f), dn = dir(r, -0.10f, 0.50f, -0.86f);
					aim(r ? m.rightArm : m.leftArm, w, mix(up, dn, down));
					HeroRig.elbowIn(m, r ? 0 : 1, w, Mth.lerp(down, 1.15f, 0.25f), 0.35f);
					HeroRig.stiff(m, r ? 0 : 1, w * down, 1.8f);
				}
				HeroRig.hipLean(m, w * Mth.lerp(down, -0.14f, 0.32f));
			}
			case 16 -> {
				float ch = Math.min(1f, t / 30f);
				float tr = 0.03f * ch * Mth.sin(t * 6.9f);
				aim(main, w, dir(mainR, 0.12f + tr, 0.62f, 0.78f));
				HeroRig.elbowIn(m, mainL, w, 1.95f, 0.25f);
				aim(off, w, dir(!mainR, 0.12f, 0.42f + tr, -0.90f));
				HeroRig.elbowIn(m, offL, w, 1.45f, 0.45f);
				twist(m, w, ms * 0.42f);
				HeroRig.hipLean(m, (0.22f + 0.08f * ch) * w);
				net.minecraft.client.model.geom.ModelPart fl = mainR ? m.leftLeg : m.rightLeg, bl = mainR ? m.rightLeg : m.leftLeg;
				set(fl, w, -0.42f, 0f, 0f);
				set(bl, w, 0.28f, 0f, 0f);
				HeroRig.knee(m, mainR ? 3 : 2, w, 0.70f);
				HeroRig.knee(m, mainR ? 2 : 3, w, 0.55f);
			}
			case 17 -> {
				aim(main, w, new org.joml.Vector3f(lk.x + ms * -0.05f, lk.y + 0.35f, lk.z));
				HeroRig.elbow(m, mainL, w, 0.75f);
				aim(off, w, dir(!mainR, 0.20f, 0.62f, 0.75f));
				HeroRig.elbow(m, offL, w, 0.60f);
				twist(m, w, -ms * 0.15f);
				HeroRig.hipLean(m, 0.45f * w);
				net.minecraft.client.model.geom.ModelPart fl = mainR ? m.leftLeg : m.rightLeg, bl = mainR ? m.rightLeg : m.leftLeg;
				set(fl, w, -0.85f, 0f, 0f);
				set(bl, w, 0.60f, 0f, 0f);
				HeroRig.knee(m, mainR ? 3 : 2, w, 1.00f);
				HeroRig.knee(m, mainR ? 2 : 3, w, 0.85f);
				HeroRig.looseAll(m, w, 0.30f, 0.20f);
			}
			case 18 -> {
				aim(main, w, dir(mainR, 0.12f, 0.60f, 0.78f));
				HeroRig.elbowIn(m, mainL, w, 1.90f, 0.25f);
				aim(off, w, dir(!mainR, 0.15f, 0.40f, -0.90f));
				HeroRig.elbowIn(m, offL, w, 1.50f, 0.50f);
				twist(m, w, ms * 0.35f);
				HeroRig.hipLean(m, 0.30f * w);
				net.minecraft.client.model.geom.ModelPart fl = mainR ? m.leftLeg : m.rightLeg, bl = mainR ? m.rightLeg : m.leftLeg;
				set(fl, w, -0.70f, 0f, 0f);
				set(bl, w, 0.45f, 0f, 0f);
				HeroRig.knee(m, mainR ? 3 : 2, w, 0.80f);
				HeroRig.knee(m, mainR ? 2 : 3, w, 0.60f);
			}
			case 19 -> {
				float k = sm(t / 1.5f);
				// rec saws from 0.12 to 0 every 3 ticks, nudging the aimed arm and elbow as a
				// repeating recoil.
				float rec = Math.max(0, 1 - (t % 3f) / 3f) * 0.12f; // 3틱 주기 반동
				aim(main, w, mix(dir(mainR, 0.12f, 0.60f, 0.78f), new org.joml.Vector3f(lk.x, lk.y + (self ? 0.08f : 0f) - rec, lk.z), k));
				HeroRig.elbow(m, mainL, w, Mth.lerp(k, 1.90f, 0.03f + rec));
				HeroRig.stiff(m, mainL, w, 2f);
				aim(off, w, dir(!mainR, 0.20f, 0.60f, 0.55f));
				HeroRig.elbowIn(m, offL, w, 1.60f, 0.40f);
				twist(m, w, -ms * Mth.lerp(k, -0.35f, 0.38f));
				HeroRig.hipLean(m, 0.18f * w);
				net.minecraft.client.model.geom.ModelPart fl = mainR ? m.leftLeg : m.rightLeg, bl = mainR ? m.rightLeg : m.leftLeg;
				set(fl, w, -0.50f, 0f, 0f);
				set(bl, w, 0.35f, 0f, 0f);
				HeroRig.knee(m, mainR ? 3 : 2, w, 0.60f);
				HeroRig.knee(m, mainR ? 2 : 3, w, 0.40f);
			}
			default -> {
			}
		}
	}

	/** 내려찍기 진행도: strike-1.6틱부터 1.8틱 동안 */
	private static float callDown(Pose p, float t) {
		return sm((t - (p.strike - 1.6f)) / 1.8f);
	}

	/** 타격 직후 4틱 동안 감쇠하는 펌프 (2타면 10틱 뒤 한 번 더) */
	private static float callPump(Pose p, float t) {
		// Example: strike 8 with a double strike gives 0.75 at t = 9 and again at t = 19, and 0
		// outside the two 4-tick windows.
		float k = 0;
		float a = t - p.strike;
		if (a > 0 && a < 4) k = 1f - a / 4f;
		if (p.dbl) {
			float b = t - (p.strike + 10);
			if (b > 0 && b < 4) k = Math.max(k, 1f - b / 4f);
		}
		return k;
	}

	/**
	 * Rotates the whole PoseStack about the body's centre height. onRenderPlayerPost also calls
	 * it, so body landmarks share the tilt.
	 */
	public static void applyTilt(Player player, com.mojang.blaze3d.vertex.PoseStack ps, float pt) {
		Pose p = POSES.get(player.getId());
		if (p == null) return;
		float cy = player.getBbHeight() * 0.5f;
		if (p.kind == 3) {
			// d fades in over 2 ticks and out over 3 ticks after dur. Below 0.001 the body is
			// drawn upright.
			float t = p.age + pt, d = sm(t / 2f) * (1 - sm((t - p.dur) / 3f));
			if (d <= 0.001f) return;
			Vec3 dir = p.dir.normalize();
			float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
			// The yaw is taken in the entity-yaw convention, so bodyYaw - dirYaw turns the body to
			// face the dash. A level dash has dir.y = 0, so pitch is 90 and the body lies flat;
			// spin then rolls it about the travel axis.
			float dirYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
			float pitch = 90f + (float) Math.toDegrees(Math.asin(Mth.clamp(-dir.y, -1, 1)));
			float spin = Mth.lerp(pt, p.spinO, p.spin);
			// 몸 중심 기준으로 진행 방향에 눕히고 그 축으로 회전
			ps.translate(0f, cy, 0f);
			ps.mulPose(Axis.YP.rotationDegrees(Mth.wrapDegrees(bodyYaw - dirYaw) * d));
			ps.mulPose(Axis.XP.rotationDegrees(-pitch * d));
			ps.mulPose(Axis.YP.rotationDegrees(spin * d));
			ps.translate(0f, -cy, 0f);
			return;
		}
		if (p.kind == 4) {
			// 몸 중심 기준 앞으로 한 바퀴
			ps.translate(0f, cy, 0f);
			// Only the flip kind (4) rotates here; every other kind leaves the stack unchanged.
			ps.mulPose(com.mojang.math.Axis.XP.rotationDegrees(flipAngle(p, pt)));
			ps.translate(0f, -cy, 0f);
		}
	}

	/** 16틱에 걸친 360° 회전 각도 */
	private static float flipAngle(Pose p, float pt) {
		float t = Mth.clamp((p.age + pt) / 16f, 0, 1);
		return 360f * sm(t);
	}

	/**
	 * Returns {axisX, 0, axisZ, degrees} for a flip in progress, or null when there is no flip or
	 * the angle is within 0.05° of a full turn. The axis (-cos yaw, 0, -sin yaw) is horizontal and
	 * perpendicular to the body's facing.
	 */
	public static float[] cameraFlip(Player pl, float pt) {
		Pose p = POSES.get(pl.getId());
		if (p == null || p.kind != 4) return null;
		float a = flipAngle(p, FxClock.pt(pt));
		if (a < 0.05f || a > 359.95f) return null;
		float yaw = Mth.rotLerp(pt, pl.yBodyRotO, pl.yBodyRot) * Mth.DEG_TO_RAD;
		return new float[]{-Mth.cos(yaw), 0f, -Mth.sin(yaw), a};
	}

	public static float[] spinAxis(Player pl, float pt) {
		Pose p = POSES.get(pl.getId());
		if (p == null || p.kind != 3 || p.dir == null) return null;
		pt = FxClock.pt(pt);
		float t = p.age + pt, d = sm(t / 2f) * (1 - sm((t - p.dur) / 3f)); // applyTilt와 같은 페이즈
		if (d <= 0.001f) return null;
		Vec3 dir = p.dir.normalize();
		return new float[]{(float) dir.x, (float) dir.y, (float) dir.z, Mth.lerp(pt, p.spinO, p.spin) * d};
	}

	// ================================ 1인칭 손 ================================

	private static final org.joml.Vector3f FP_PIVOT = new org.joml.Vector3f(0.36f, -0.55f, -0.22f);
	/**
	 * Right-arm rest position used when the weight is 0. FP_PIVOT is the position at full weight,
	 * and onRenderHand negates x for the left arm.
	 */
	private static final org.joml.Vector3f FP_REST = new org.joml.Vector3f(0.44f, -1.1f, -0.20f);
	/** 휴식 시 팔 방향 */
	private static final org.joml.Vector3f FP_REST_DIR = new org.joml.Vector3f(0.05f, -1f, -0.35f);
	/**
	 * Built lazily on the first watchdog tick, after the key mappings exist.
	 */
	private static KeyMapping[] keys;

	/**
	 * True only for the player the camera follows, in first person, while FlightFirstPersonArms is
	 * neither drawing the body nor showing it.
	 */
	private static boolean classicFp(Player p) {
		Minecraft mc = Minecraft.getInstance();
		return p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()
				&& !FlightFirstPersonArms.drawingSelf() && !FlightFirstPersonArms.bodyShown();
	}

	/**
	 * Vanilla hands are cancelled on both passes whenever the pose has first-person directions.
	 * Both custom arms are drawn during the main-hand pass only, so each is drawn once per frame.
	 */
	@SubscribeEvent
	public static void onRenderHand(RenderHandEvent event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer pl = mc.player;
		if (pl == null) return;
		Pose p = POSES.get(pl.getId());
		if (p == null || !classicFp(pl)) return;
		float pt = FxClock.pt(event.getPartialTick());
		float t = p.age + pt, w = weight(p, t);
		if (w <= 0) return;
		Vector3f[] d = fpDirs(p, t, pl);
		if (d == null) return;
		event.setCanceled(true);
		// 양팔은 주손 패스에서 한 번에 그린다
		if (event.getHand() != InteractionHand.MAIN_HAND) return;
		PoseStack ps = event.getPoseStack();
		MultiBufferSource buffers = event.getMultiBufferSource();
		for (int i = 0; i < 2; i++) {
			Vector3f dir = d[i];
			if (dir == null) continue;
			boolean right = i == 0;
			float sx = right ? 1f : -1f;
			// Position and direction both blend from rest toward the pose by w, so the arms slide
			// in and out with the pose weight.
			Vector3f piv = new Vector3f(FP_REST.x * sx, FP_REST.y, FP_REST.z).lerp(new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y, FP_PIVOT.z), w);
			Vector3f dd = new Vector3f(FP_REST_DIR.x * sx, FP_REST_DIR.y, FP_REST_DIR.z).lerp(dir, w).normalize();
			// Rotating X by -90° first sends the arm's +Y length axis to -Z, and rotationTo then
			// sends -Z to (-dx, -dy, dz). The Z half-turn applied before q negates x and y, so the
			// arm finally points along dd.
			Quaternionf q = new Quaternionf().rotationTo(0f, 0f, -1f, -dd.x, -dd.y, dd.z).mul(new Quaternionf().rotationX(-Mth.HALF_PI));
			ps.pushPose();
			ps.translate(piv.x, piv.y, piv.z);
			ps.mulPose(Axis.ZP.rotation(Mth.PI));
			ps.mulPose(q);
			FlameHands.renderArmItem(ps, buffers, event.getPackedLight(), pl, !right);
			ps.popPose();
		}
	}

	/**
	 * Returns a unit copy, so hand-tuned vectors can be written unnormalised.
	 */
	private static Vector3f v(float x, float y, float z) {
		return new Vector3f(x, y, z).normalize();
	}

	/** 1인칭 팔 방향 {오른팔, 왼팔}; null이면 그 팔은 그리지 않음 */
	private static Vector3f[] fpDirs(Pose p, float t, Player pl) {
		// Directions are in camera space, with -Z forward and +Y up. A null array means the pose
		// has no first-person arms; a null entry hides that arm.
		boolean mainR = pl.getMainArm() == HumanoidArm.RIGHT;
		Vector3f fwdR = v(-0.08f, 0.1f, -1f);
		Vector3f fwdL = v(0.08f, 0.1f, -1f);
		Vector3f upR = v(0.12f, 1f, -0.35f);
		Vector3f upL = v(-0.12f, 1f, -0.35f);
		switch (p.kind) {
			case 1 -> {
				float sh = t > 6 ? 0.03f * Mth.sin(t * 5.7f) : 0;
				return new Vector3f[]{upR, v(0.12f + sh, 0.05f + sh, -1f)};
			}
			case 3 -> {
				return new Vector3f[]{v(-0.12f, 0.12f, -1f), v(0.12f, 0.12f, -1f)};
			}
			case 5 -> {
				float a = 0.61f, tr = Math.min(1f, t / 60f) * 0.03f * Mth.sin(t * 7.3f);
				return new Vector3f[]{v(Mth.sin(a) + tr, 0.14f + tr, -Mth.cos(a)),
						v(-Mth.sin(a) - tr, 0.14f - tr, -Mth.cos(a))};
			}
			case 6 -> {
				float a = 0.61f, c = sm((t - 9) / 9f);
				c *= c;
				float tr = (1f - c) * 0.05f * Mth.sin(t * 9.1f);
				return new Vector3f[]{v(Mth.sin(a) + tr, 0.14f + tr, -Mth.cos(a)).lerp(v(-0.42f, 0.02f, -1f), c).normalize(),
						v(-Mth.sin(a) - tr, 0.14f - tr, -Mth.cos(a)).lerp(v(0.42f, 0.02f, -1f), c).normalize()};
			}
			case 7 -> {
				float k = sm((t - 0.5f) / 2.5f);
				Vector3f a = v(mainR ? -0.05f : 0.05f, -0.55f, -1f).lerp(v(mainR ? -0.1f : 0.1f, 1f, -0.45f), k).normalize();
				return mainR ? new Vector3f[]{a, null} : new Vector3f[]{null, a};
			}
			case 8 -> {
				return new Vector3f[]{v(0.55f, -0.5f, -1f), v(-0.55f, -0.5f, -1f)};
			}
			case 9 -> {
				float k = sm(t / 2.5f);
				return new Vector3f[]{v(0.55f, -0.5f, -1f).lerp(v(0.7f, 1f, -0.4f), k).normalize(),
						v(-0.55f, -0.5f, -1f).lerp(v(-0.7f, 1f, -0.4f), k).normalize()};
			}
			case 10 -> {
				return mainR ? new Vector3f[]{fwdR, null} : new Vector3f[]{null, fwdL};
			}
			case 11, 12 -> {
				float k = callDown(p, t);
				Vector3f a = (p.kind == 11 ? upR : upL).lerp(p.kind == 11 ? fwdR : fwdL, k, new Vector3f()).normalize();
				return p.kind == 11 ? new Vector3f[]{a, null} : new Vector3f[]{null, a};
			}
			case 13 -> {
				float k = callDown(p, t);
				return new Vector3f[]{v(0.35f, 1f, -0.3f).lerp(v(-0.14f, 0.08f, -1f), k).normalize(),
						v(-0.35f, 1f, -0.3f).lerp(v(0.14f, 0.08f, -1f), k).normalize()};
			}
			case 14 -> {
				float k = callDown(p, t);
				Vector3f rod = (mainR ? upR : upL).lerp(v(mainR ? 0.3f : -0.3f, -1f, -0.4f), k, new Vector3f()).normalize();
				return mainR ? new Vector3f[]{rod, fwdL} : new Vector3f[]{fwdR, rod};
			}
			case 15 -> {
				float k = callDown(p, t);
				return new Vector3f[]{v(-0.1f, 1f, 0.1f).lerp(v(-0.1f, -0.45f, -1f), k).normalize(),
						v(0.1f, 1f, 0.1f).lerp(v(0.1f, -0.45f, -1f), k).normalize()};
			}
			case 16, 18 -> {
				return mainR ? new Vector3f[]{null, v(0.25f, 0.3f, -1f)} : new Vector3f[]{v(-0.25f, 0.3f, -1f), null};
			}
			case 17 -> {
				return mainR ? new Vector3f[]{v(-0.1f, 0f, -1f), null} : new Vector3f[]{null, v(0.1f, 0f, -1f)};
			}
			case 19 -> {
				float k = sm(t / 1.5f);
				Vector3f a = v(mainR ? 0.1f : -0.1f, -0.8f, -0.6f).lerp(v(mainR ? -0.1f : 0.1f, 0.08f, -1f), k).normalize();
				return mainR ? new Vector3f[]{a, v(0.25f, 0.3f, -1f)} : new Vector3f[]{v(-0.25f, 0.3f, -1f), a};
			}
			default -> {
				return null;
			}
		}
	}

	// ================================ 돌진 이동 ================================

	@SubscribeEvent
	public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
		// Runs only for the local player. Dash motion is set each tick before movement is applied,
		// and the heading eases 12% toward the current look each tick.
		Minecraft mc = Minecraft.getInstance();
		if (event.getEntity() != mc.player || !(event.getEntity() instanceof LocalPlayer lp)) return;
		Pose p = POSES.get(lp.getId());
		if (p == null || p.kind != 3 || !p.moving) return;
		// 시선 쪽으로 서서히 방향을 틀며 남은 거리만큼 전진
		p.dir = p.dir.lerp(lp.getLookAngle(), 0.12).normalize();
		// Each tick moves at most one block, or whatever remains of the range. Once less than 0.02
		// remains, or the player enters water, the dash ends and a 0.25 drift along the heading is
		// kept.
		double step = Math.min(1.0, p.range - p.traveled);
		if (step <= 0.02 || lp.isInWater()) {
			p.moving = false;
			lp.setDeltaMovement(p.dir.scale(0.25));
			return;
		}
		lp.setDeltaMovement(p.dir.scale(step));
		// Falls during a dash deal no damage, because fall distance is cleared each moving tick.
		lp.resetFallDistance();
		p.last = lp.position();
	}

	/**
	 * Compares the distance actually moved this tick with the intended step. Example: a 1-block
	 * step that moved only 0.3 (under 40%) counts as blocked and stops the dash.
	 */
	@SubscribeEvent
	public static void onPlayerTickPost(PlayerTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (event.getEntity() != mc.player || !(event.getEntity() instanceof LocalPlayer lp)) return;
		Pose p = POSES.get(lp.getId());
		if (p == null || p.kind != 3 || !p.moving || p.last == null) return;
		double step = Math.min(1.0, p.range - p.traveled + 0.001);
		double moved = lp.position().distanceTo(p.last);
		p.traveled += moved;
		// 막혀서 거의 못 움직였으면 돌진 종료
		if (step > 0.2 && moved < step * 0.4) {
			p.moving = false;
			lp.setDeltaMovement(Vec3.ZERO);
		}
	}

	// ================================ 키 홀드 워치독 ================================

	private static int watchKey = -1;
	/**
	 * watchKey is the index into keys of the held skill key, or -1 before one is found. watchAge
	 * counts ticks since start, with -1 meaning idle. beat counts ticks between keep-alive
	 * messages.
	 */
	private static int watchAge = -1;
	private static int beat;

	/**
	 * Resets the watchdog so the next watchTick searches again for a pressed key.
	 */
	private static void watchStart() {
		watchKey = -1;
		watchAge = 0;
		beat = 0;
	}

	/**
	 * If several keys are down on the first check, the last one in keys wins. A hold that never
	 * starts is released after 4 ticks.
	 */
	private static void watchTick() {
		if (watchAge < 0) return;
		if (keys == null) {
			keys = new KeyMapping[]{UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL,
					UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI};
		}
		watchAge++;
		if (watchKey < 0) {
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].isDown()) watchKey = i;
			}
			if (watchKey < 0) {
				// 4틱 안에 눌린 키가 없으면 해제 통보
				if (watchAge > 4) {
					SkillHoldMessage.send((byte) 80, false);
					watchAge = -1;
				}
				return;
			}
		}
		// While the key stays down, a true message goes out every third tick. Releasing the key,
		// or reaching 600 ticks, sends one false message and stops the watchdog.
		if (keys[watchKey].isDown() && watchAge < 600) {
			// 누르는 동안 3틱마다 유지 신호
			if (++beat >= 3) {
				beat = 0;
				SkillHoldMessage.send((byte) 80, true);
			}
		} else {
			SkillHoldMessage.send((byte) 80, false);
			watchAge = -1;
		}
	}

	// ================================ 틱 ================================

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		// Nothing advances while paused, frozen by FxClock or without a level, so arcs, crackles
		// and poses keep their state until ticking resumes. Order is watchdog, arcs, crackles,
		// poses, then body cleanup.
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || mc.isPaused() || FxClock.frozen()) return;
		watchTick();
		Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
		Iterator<Arc> ai = ARCS.iterator();
		while (ai.hasNext()) {
			Arc a = ai.next();
			a.age++;
			// Delayed arcs strike on the first tick their age reaches leader, which is also the
			// first tick draw() shows them.
			if (!a.struck && a.age >= a.leader) strike(a);
			if (a.micro) {
				// 미세 arc: 수명이 끝났거나 붙은 엔티티가 사라지면 제거
				if (a.done() || (a.anchor >= 0 && !(level.getEntity(a.anchor) instanceof LivingEntity))) ai.remove();
				continue;
			}
			float br = bright(a);
			// Light level is 15 × clamp(1.6·br). Example: br 0.6 gives round(14.4) = 14, and the
			// afterglow's 0.05 gives 1. Two lights sit at the bolt's end and the middle of its
			// path, and flag-32 bolts get none.
			int lv = Math.round(15f * Mth.clamp(br * 1.6f, 0f, 1f));
			int stream = LIGHT_STREAM + a.id;
			if (a.struck && lv > 0 && !a.has(32)) {
				FireLight.set(level, stream * 4, a.b, lv);
				FireLight.set(level, stream * 4 + 1, a.main.get(a.main.size() / 2), lv);
			} else {
				FireLight.clearStream(level, stream);
			}
			// Flag-64 bolts brighter than 0.5 and within 200 blocks keep the sky flash topped up
			// at 2 ticks.
			if (br > 0.5f && a.has(64) && cam.distanceTo(a.b) < 200) level.setSkyFlashTime(2);
			if (a.done()) {
				FireLight.clearStream(level, stream);
				ai.remove();
			}
		}
		Iterator<Map.Entry<Integer, Crackle>> ci = CRACKLES.entrySet().iterator();
		while (ci.hasNext()) {
			Map.Entry<Integer, Crackle> e = ci.next();
			Crackle k = e.getValue();
			// left is decremented before the check, so an entry with left = 3 crackles on three
			// ticks and is removed on the fourth.
			if (--k.left < 0) {
				ci.remove();
				continue;
			}
			if (level.getEntity(e.getKey()) instanceof LivingEntity p && p.isAlive()) crackleTick(level, p, k);
		}
		Iterator<Map.Entry<Integer, Pose>> pi = POSES.entrySet().iterator();
		while (pi.hasNext()) {
			Map.Entry<Integer, Pose> e = pi.next();
			Pose p = e.getValue();
			p.age++;
			Entity ent = level.getEntity(e.getKey());
			if (p.kind == 3) {
				p.spinO = p.spin;
				// The dash spins 70° per tick, and spinO keeps the previous value for partial-tick
				// interpolation.
				p.spin += 70f;
				// 다른 플레이어: 실제 이동 방향으로 dir 보정
				if (ent != null && (mc.player == null || ent.getId() != mc.player.getId()) && p.last != null) {
					Vec3 step = ent.position().subtract(p.last);
					// For other players the heading is pulled halfway toward their observed
					// motion, but only when they moved more than 0.2 blocks (0.04 squared).
					if (step.lengthSqr() > 0.04) p.dir = p.dir.lerp(step.normalize(), 0.5).normalize();
					p.last = ent.position();
				}
			}
			if (ent instanceof Player pl) {
				if (p.kind == 1 && p.age >= 2) {
					redirectFlow(level, pl);
				} else if (call(p.kind) && p.age >= p.strike && p.age < p.strike + 5) {
					handSparks(level, pl, p.kind, 2);
				} else if (p.kind == 19 || p.kind == 18) {
					handSparks(level, pl, pl.getMainArm() == HumanoidArm.RIGHT ? 11 : 12, 1);
				} else if (p.kind == 3 && p.age % 2 == 0) {
					handSparks(level, pl, 13, 1);
				}
			}
			// Endless poses (dur ≥ 999) still expire after 800 ticks, and others 6 ticks after
			// dur. Removing a pose also drops its cached body points.
			boolean over = p.dur >= 999 ? p.age > 800 : p.age > p.dur + 6;
			if (over || ent == null || !ent.isAlive()) {
				pi.remove();
				BODIES.remove(e.getKey());
			}
		}
		// Body points are only needed by poses and crackles, so the cache is emptied once both
		// maps are empty.
		if (POSES.isEmpty() && CRACKLES.isEmpty()) BODIES.clear();
	}

	/** 손 → 어깨 → 가슴 → 반대 손으로 흐르는 미세 arc */
	private static void redirectFlow(ClientLevel level, Player p) {
		// chain lists right hand, elbow, shoulder, chest, then left shoulder, elbow and hand. Each
		// arc covers a random stretch of one link, starting at 0–60% along it and reaching 30–60%
		// further, capped at the link's end.
		Vec3[] b = bodyPoints(p);
		int[] chain = {2, 1, 0, 6, 3, 4, 5};
		RandomSource r = level.random;
		int n = 2 + r.nextInt(2);
		for (int i = 0; i < n; i++) {
			int k = r.nextInt(chain.length - 1);
			Vec3 a = b[chain[k]];
			Vec3 c = b[chain[k + 1]];
			double s = r.nextDouble() * 0.6;
			micro(p.getId(), jitter(a.lerp(c, s), r, 0.05), jitter(a.lerp(c, Math.min(1.0, s + 0.3 + 0.3 * r.nextDouble())), r, 0.05), 0);
		}
		if (r.nextBoolean()) micro(p.getId(), b[2], b[2].add(rnd(r, 0.25)), 0);
		if (r.nextBoolean()) micro(p.getId(), b[5], b[5].add(rnd(r, 0.25)), 0);
	}

	/** kind 11=오른손만, 12=왼손만, 그 외=양손 */
	private static void handSparks(ClientLevel level, Player p, int kind, int n) {
		Vec3[] b = bodyPoints(p);
		RandomSource r = level.random;
		boolean rh = kind != 12;
		boolean lh = kind != 11;
		for (int i = 0; i < n; i++) {
			if (rh) micro(p.getId(), b[2], b[2].add(rnd(r, 0.2 + 0.25 * r.nextDouble())), 0);
			if (lh) micro(p.getId(), b[5], b[5].add(rnd(r, 0.2 + 0.25 * r.nextDouble())), 0);
		}
	}

	// ================================ 렌더 ================================

	static float darkTarget(Vec3 cam) {
		return 0;
	}

	/**
	 * Lets the renderer skip arc drawing when the list is empty.
	 */
	static boolean empty() {
		return ARCS.isEmpty();
	}

	/**
	 * Arcs still in their leader delay are not drawn.
	 */
	static void draw(VertexConsumer vc, Matrix4f pose, Vec3 cam, Vector3f right, Vector3f up, float pt, boolean depthPass) {
		for (Arc a : ARCS) {
			if (a.age >= a.leader) drawVanilla(vc, pose, cam, a, pt);
		}
	}

	/**
	 * Fixed RGB shared by every arc vertex; only alpha varies.
	 */
	private static final float[] VANILLA = {0.45f, 0.45f, 0.5f};

	/**
	 * Draws nothing during the afterglow or while brightness is below 0.2. Example: a full arc at
	 * br 1 has alpha 0.3, and at br 0.25 it has 0.3 × 0.65 = 0.195.
	 */
	private static void drawVanilla(VertexConsumer vc, Matrix4f pose, Vec3 cam, Arc a, float pt) {
		float br = bright(a);
		int tb = a.table().length;
		int t = a.age - a.leader;
		if (!(a.micro ? t < tb : t < 2 + a.hold + tb) || br < 0.2f) return;
		float alpha = (a.micro ? 0.55f : 0.3f) * Math.min(1f, 0.4f + br);
		float k = a.width() * 0.55f;
		List<Vec3> pts = a.main;
		if (a.hold > 0 && t < 2 + a.hold) {
			// 홀드 중: 가운데일수록 크게 흔들리는 경로
			RandomSource r = RandomSource.create(a.seed * 7L + a.age);
			pts = new ArrayList<>(a.main.size());
			for (int i = 0; i < a.main.size(); i++) {
				Vec3 p = a.main.get(i);
				double s = Math.sin(Math.PI * i / (a.main.size() - 1.0)) * 0.25;
				pts.add(p.add(r.nextGaussian() * s, r.nextGaussian() * s * 0.5, r.nextGaussian() * s));
			}
		}
		boolean near = !a.micro;
		// Layer j has width (0.1 + 0.2j)·k, i.e. 0.1k, 0.3k, 0.5k and 0.7k for full arcs. Stacked
		// translucent layers make the core brightest. Micro arcs use three layers and taper to 60%
		// at the far end.
		int layers = a.micro ? 3 : 4;
		List<List<Vec3>> brs = new ArrayList<>(a.branches.size());
		for (Branch b : a.branches) brs.add(b.pts());
		if (a.anchor >= 0) {
			// 몸-로컬 → 월드 (몸 yaw 기준)
			ClientLevel level = Minecraft.getInstance().level;
			// An anchored arc is skipped for the frame if its entity is not loaded as a living
			// entity.
			if (level == null || !(level.getEntity(a.anchor) instanceof LivingEntity e)) return;
			Vec3 o = e.getPosition(pt);
			double th = (180f - Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot)) * Mth.DEG_TO_RAD;
			double cs = Math.cos(th);
			double sn = Math.sin(th);
			pts = toWorld(pts, o, cs, sn);
			for (int i = 0; i < brs.size(); i++) brs.set(i, toWorld(brs.get(i), o, cs, sn));
		}
		for (int j = 0; j < layers; j++) {
			float w = (0.1f + 0.2f * j) * k;
			tube(vc, pose, cam, pts, pts.size(), w, a.micro ? w * 0.6f : w, alpha, near);
			for (int i = 0; i < brs.size(); i++) {
				Branch b = a.branches.get(i);
				// Branch tubes scale with the branch's width relative to 0.4, taper to 15% of the
				// layer width, and are dimmed by the branch's brightness.
				tube(vc, pose, cam, brs.get(i), brs.get(i).size(), w * 0.55f * b.width() / 0.4f, w * 0.15f, alpha * b.bright(), near);
			}
		}
	}

	/**
	 * Rotates body-local points about Y by th and adds the entity position. Example: body yaw 180
	 * gives th = 0, an identity rotation, so body-local -Z (the front) stays world -Z, the
	 * direction that yaw faces.
	 */
	private static List<Vec3> toWorld(List<Vec3> pts, Vec3 o, double cs, double sn) {
		List<Vec3> out = new ArrayList<>(pts.size());
		for (Vec3 p : pts) out.add(new Vec3(o.x + p.x * cs + p.z * sn, o.y + p.y, o.z - p.x * sn + p.z * cs));
		return out;
	}

	/** 폴리라인을 사각 튜브로. near=true면 카메라 가까운 구간을 잘라내거나 흐리게 */
	private static void tube(VertexConsumer vc, Matrix4f pose, Vec3 cam, List<Vec3> pts, int n, float w0, float w1, float alpha, boolean near) {
		// Each segment becomes a square prism of four quads. The half-width is interpolated along
		// the polyline from w0 to w1, and zero-length segments are skipped.
		if (n < 2 || alpha <= 0.003f) return;
		for (int i = 0; i < n - 1; i++) {
			Vec3 p = pts.get(i);
			Vec3 q = pts.get(i + 1);
			Vec3 d = q.subtract(p);
			if (d.lengthSqr() < 1e-8) continue;
			float al = alpha;
			if (near) {
				double dist = Math.min(p.distanceTo(cam), q.distanceTo(cam));
				if (dist < NEAR_CUT) continue;
				if (dist < NEAR_FADE) al *= (float) ((dist - NEAR_CUT) / (NEAR_FADE - NEAR_CUT));
			}
			d = d.normalize();
			// The reference axis switches to X when the segment is nearly vertical, so the cross
			// product that builds the square's sides never collapses.
			Vec3 ref = Math.abs(d.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
			Vec3 u = d.cross(ref).normalize();
			Vec3 v = d.cross(u).normalize();
			float wa = Mth.lerp((float) i / (n - 1), w0, w1);
			float wb = Mth.lerp((float) (i + 1) / (n - 1), w0, w1);
			Vec3[] ca = corners(p, u, v, wa);
			Vec3[] cb = corners(q, u, v, wb);
			for (int s = 0; s < 4; s++) {
				int t = (s + 1) % 4;
				quad(vc, pose, cam, ca[s], ca[t], cb[t], cb[s], al);
			}
		}
	}

	/**
	 * Corners go around the square in order, so each consecutive pair in tube() forms one side
	 * face.
	 */
	private static Vec3[] corners(Vec3 c, Vec3 u, Vec3 v, float w) {
		return new Vec3[]{c.add(u.scale(w)).add(v.scale(w)), c.add(u.scale(-w)).add(v.scale(w)),
				c.add(u.scale(-w)).add(v.scale(-w)), c.add(u.scale(w)).add(v.scale(-w))};
	}

	/**
	 * Vertices are written relative to the camera, so pose must be a camera-relative view matrix.
	 */
	private static void quad(VertexConsumer vc, Matrix4f pose, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha) {
		for (Vec3 p : new Vec3[]{a, b, c, d}) {
			vc.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
					.setColor(VANILLA[0], VANILLA[1], VANILLA[2], alpha);
		}
	}

	static float flash(Vec3 cam, Vector3f look) {
		return 0;
	}

	static boolean flashStorm() {
		return false;
	}

	/**
	 * Removes each arc's light stream before emptying all collections, and stops the watchdog
	 * without sending a release message.
	 */
	static void clear() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null) {
			for (Arc a : ARCS) FireLight.clearStream(level, LIGHT_STREAM + a.id);
		}
		ARCS.clear();
		CRACKLES.clear();
		POSES.clear();
		BODIES.clear();
		watchAge = -1;
	}
}
