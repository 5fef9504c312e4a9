package net.mcreator.u.fx.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.u.fx.SkillFxMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraClient {

	private CamaraClient() {
	}

	private static final Map<Integer, Growth> GROWTHS = new LinkedHashMap<>();
	private static final Map<Integer, Shot> SHOTS = new HashMap<>();
	private static final Map<Integer, Pose> POSES = new HashMap<>();

	private static final RandomSource RND = RandomSource.create();

	// ════════════════════════════════════════════════════════════ 消息入口

	public static void onMessage(SkillFxMessage m) {
		ClientLevel lv = Minecraft.getInstance().level;
		if (lv == null)
			return;
		Vec3 c = new Vec3(m.x(), m.y(), m.z());
		Vec3 p = new Vec3(m.dx(), m.dy(), m.dz());
		// The packed float is rounded, not truncated, so a value such as 301.9999 still decodes as
		// 302.
		int a = Math.round(m.a());
		switch (m.kind()) {
		case -90 -> { // 生成
			// A repeated spawn for an id that is already present is ignored, so the existing
			// growth is never rebuilt.
			if (!GROWTHS.containsKey(m.entityId())) {
				// The code packs type and face as a = (face + 1) * 100 + type. For example, a =
				// 302 gives type 2 and face 2. a = 5 gives type 5 and face -1, which Spikes treats
				// as an upward normal.
				Growth g = create(a % 100, m.entityId(), c, p, lv, a / 100 - 1);
				if (g != null)
					GROWTHS.put(m.entityId(), g);
			}
		}
		case -91 -> { // 状态切换
			Growth g = GROWTHS.get(m.entityId());
			if (g != null) {
				g.state = a;
				g.stateAt = lv.getGameTime();
				g.onState(a, c, p, lv);
			}
		}
		case -95 -> { // 关联实体
			Growth g = GROWTHS.get(m.entityId());
			if (g != null)
				g.links.add(new Link(Math.round(m.dx()), a, c, lv.getGameTime(), lv.getEntity(a)));
		}
		case -93 -> SHOTS.put(m.entityId(), new Shot(c, p));
		case -94 -> { // 命中
			// A negative entityId never consumes a stored shot, but the hit burst still plays.
			Shot s = m.entityId() >= 0 ? SHOTS.remove(m.entityId()) : null;
			hitBurst(lv, c, p, m.a());
			if (s == null && m.entityId() >= 0)
				break;
		}
		case -92 -> {
			// 姿态：a = 动作 * 1000 + 时长
			int anim = a / 1000;
			int ticks = a % 1000;
			// anim=50 只对本地玩家触发 watchStart，不进姿态表
			if (anim == 50) {
				Player me = Minecraft.getInstance().player;
				if (me != null && me.getId() == m.entityId())
					watchStart();
				break;
			}
			if (anim == 0) { // 清掉这个实体的姿态覆盖
				POSES.remove(m.entityId());
				break;
			}
			// This replaces any pose already held for the entity and restarts its clock.
			POSES.put(m.entityId(), new Pose(anim, ticks, lv.getGameTime()));
		}
		default -> {
		}
		}
	}

	private static Growth create(int type, int id, Vec3 c, Vec3 p, ClientLevel lv, int face) {
		return switch (type) {
		case 1 -> new Spikes(id, c, p, lv, face);
		case 2 -> new Wall(id, c, p, lv);
		case 3 -> new Javelin(id, c, p, lv);
		case 4 -> new Bind(id, c, p, lv, face);
		case 5 -> new Wings(id, c, p, lv);
		case 6 -> new Arms(id, c, p, lv);
		case 7 -> new BeastG(id, c, p, lv);
		case 8 -> new Forest(id, c, p, lv);
		case 9 -> new JForm(id, c, p, lv);
		case 10 -> new Hook(id, c, p, lv);
		default -> null;
		};
	}

	// ════════════════════════════════════════════════════════════ 运行时容器

	static final class Shot {
		double x, y, z, px, py, pz, vx, vy, vz;
		int age;

		Shot(Vec3 c, Vec3 v) {
			x = px = c.x;
			y = py = c.y;
			z = pz = c.z;
			vx = v.x;
			vy = v.y;
			vz = v.z;
		}
	}

	record Link(int slot, int entityId, Vec3 at, long time, Entity entity) {
	}

	record Pose(int kind, int dur, long start) {
	}

	abstract static class Growth {
		final int id;
		final Vec3 pos, dir;
		final long born;
		final RandomSource r;
		int state = -1;
		long stateAt;
		final List<Link> links = new ArrayList<>();
		final List<CamaraRig.Strand> strands = new ArrayList<>();
		double ox, oy, oz;
		float fx = 0, fz = 1; // 施法朝向（+Z 映射到此）
		float glowK = 1; // 施法光的强度倍率

		Growth(int id, Vec3 c, Vec3 p) {
			this.id = id;
			this.pos = c;
			this.dir = p;
			// This needs a loaded level, which onMessage checks before it creates a growth.
			this.born = Minecraft.getInstance().level.getGameTime();
			// The seed depends only on id, so every client builds the same random shape for the
			// same growth.
			this.r = RandomSource.create(id * 7919L + 13);
			this.ox = c.x;
			this.oy = c.y;
			this.oz = c.z;
		}

		float age(ClientLevel lv, float pt) {
			return (lv.getGameTime() - born) + pt;
		}

		float stateAge(ClientLevel lv, float pt) {
			return (lv.getGameTime() - stateAt) + pt;
		}

		void face(Vec3 d) {
			// A direction with almost no horizontal length keeps the previous facing, which starts
			// at +Z.
			double h = Math.sqrt(d.x * d.x + d.z * d.z);
			if (h > 1e-4) {
				fx = (float) (d.x / h);
				fz = (float) (d.z / h);
			}
		}

		/** 每帧更新骨架。返回 false = 播放结束。 */
		abstract boolean update(ClientLevel lv, float a, float pt);

		void onState(int st, Vec3 c, Vec3 p, ClientLevel lv) {
		}

		void tick(ClientLevel lv, int localAge) {
		}

		void draw(CamaraRig.Ctx c) {
			for (CamaraRig.Strand s : strands)
				CamaraRig.draw(c, s);
		}

		/** 骨架局部坐标 → 世界坐标（绕根 +Y） */
		Vec3 world(Vector3f l) {
			// This rotates about +Y so that local +Z maps to (fx, fz) and local +X maps to (fz,
			// -fx). With fx = 1 and fz = 0, local (0, 0, 1) lands at ox + 1. local() is its exact
			// inverse.
			return new Vec3(ox + l.x * fz + l.z * fx, oy + l.y, oz - l.x * fx + l.z * fz);
		}

		/** 世界坐标 → 骨架局部坐标 */
		Vector3f local(double wx, double wy, double wz, Vector3f out) {
			float dx = (float) (wx - ox), dy = (float) (wy - oy), dz = (float) (wz - oz);
			return out.set(dx * fz - dz * fx, dy, dx * fx + dz * fz);
		}

		// 按方块列缓存的地面高（相对 pos.y）
		private final Map<Long, Float> hc = new HashMap<>();

		float colH(int cx, int cz) {
			// The mask stops a negative cz from sign-extending into the high 32 bits that hold cx.
			long k = ((long) cx << 32) ^ (cz & 0xffffffffL);
			Float v = hc.get(k);
			if (v == null) {
				ClientLevel lv = Minecraft.getInstance().level;
				// Heights are cached for the life of the growth and never refreshed. Without a
				// level, 0 is cached for that column.
				v = lv == null ? 0 : (float) (groundY(lv, cx + 0.5, pos.y, cz + 0.5) - pos.y);
				hc.put(k, v);
			}
			return v;
		}

		/**
		 * 贴地高取相对 pos.y 的差值：按世界 (x,z) 对方块级地面高做双线性插值，
		 * 插值权重经 smoothstep 收窄到方块中部带宽内。
		 */
		float groundRel(double wx, double wz) {
			// The 0.5 shift puts the sample points at block centres.
			double ux = wx - 0.5, uz = wz - 0.5;
			int x0 = Mth.floor(ux), z0 = Mth.floor(uz);
			float ax = (float) (ux - x0), az = (float) (uz - z0);
			float h00 = colH(x0, z0), h10 = colH(x0 + 1, z0), h01 = colH(x0, z0 + 1), h11 = colH(x0 + 1, z0 + 1);
			float SEAT = 0.325f, bw = 0.35f;
			// (ax - 0.325) / 0.35 maps the range 0.325..0.675 onto 0..1. For example, ax = 0.5
			// gives 0.5.
			ax = CamaraRig.sm((ax - SEAT) / bw);
			az = CamaraRig.sm((az - SEAT) / bw);
			return Mth.lerp(az, Mth.lerp(ax, h00, h10), Mth.lerp(ax, h01, h11));
		}

		/** 每个骨架点各自贴地 */
		void snap(CamaraRig.Strand s) {
			for (int k = 0; k <= s.n; k++) {
				Vec3 w = world(s.p[k]);
				s.p[k].y += groundRel(w.x, w.z);
			}
		}

		/** 整根按 base 点（p[0]）的地高平移 */
		void snapBase(CamaraRig.Strand s) {
			Vec3 w = world(s.p[0]);
			float h = groundRel(w.x, w.z);
			for (int k = 0; k <= s.n; k++)
				s.p[k].y += h;
		}

		/** 沿骨架随机取一点世界坐标（null = 不可用） */
		Vec3 randomPoint() {
			if (strands.isEmpty())
				return null;
			CamaraRig.Strand s = strands.get(RND.nextInt(strands.size()));
			// A strand that has barely grown returns null instead of picking another strand.
			if (s.g <= 0.05f)
				return null;
			// Only the grown part, the first g * n points, is eligible. max(1, …) keeps the bound
			// passed to nextInt above zero.
			int i = RND.nextInt(Math.max(1, (int) (s.g * s.n)));
			return world(s.p[i]);
		}
	}

	// ════════════════════════════════════════════════════════════ 尖刺
	/**
	 * 从施法面刺出的一簇尖刺（4 或 7 根，中央主刺最长）：预备、生长、维持，之后沉回消散。
	 */
	static final class Spikes extends Growth {
		final float sc; // 视觉缩放
		final boolean visual; // 纯视觉标记（p.z > 0.5）
		final Vector3f[] base, dirs, bows;
		final float[] len, delay;
		final Vector3f nrm; // 出刺法线（施法面）
		final Quaternionf toN; // +Y → nrm 的旋转
		final BlockState ground; // 出刺处的地面方块（扬尘用）
		final int total = 36; // 总时长（tick）

		Spikes(int id, Vec3 c, Vec3 p, ClientLevel lv, int face) {
			super(id, c, p);
			// The scale is floored at 0.3.
			sc = (float) Math.max(0.3, p.x);
			visual = p.z > 0.5;
			if (face >= 0 && face < 6) {
				Direction d = Direction.from3DDataValue(face);
				nrm = new Vector3f(d.getStepX(), d.getStepY(), d.getStepZ());
			} else
				nrm = new Vector3f(0, 1, 0);
			// 刺沿法线方向生长
			toN = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), nrm);
			// A scale of 0.9 or more gives 7 spikes, otherwise 4.
			int n = sc >= 0.9f ? 7 : 4;
			base = new Vector3f[n];
			dirs = new Vector3f[n];
			bows = new Vector3f[n];
			len = new float[n];
			delay = new float[n];
			for (int i = 0; i < n; i++) {
				float a = r.nextFloat() * (float) (Math.PI * 2);
				// Spike 0 sits on the axis. The others start 0.25 to 0.70 times sc out from it.
				float r0 = (i == 0 ? 0 : 0.25f + r.nextFloat() * 0.45f) * sc; // 底散开
				float tilt = i == 0 ? 0.08f : 0.2f + r.nextFloat() * 0.35f; // 张角
				base[i] = toN.transform(new Vector3f(net.minecraft.util.Mth.cos(a) * r0, -0.7f * sc, net.minecraft.util.Mth.sin(a) * r0));
				dirs[i] = toN.transform(new Vector3f(net.minecraft.util.Mth.cos(a) * net.minecraft.util.Mth.sin(tilt), net.minecraft.util.Mth.cos(tilt), net.minecraft.util.Mth.sin(a) * net.minecraft.util.Mth.sin(tilt)));
				// 弯曲方向：水平径向
				bows[i] = toN.transform(new Vector3f(net.minecraft.util.Mth.cos(a), 0, net.minecraft.util.Mth.sin(a)));
				// 主刺最长
				len[i] = (i == 0 ? 3.2f : 2.0f + r.nextFloat()) * sc;
				// The latest spike finishes at 1.5 + 5 + 3 + 16 + 10 = 35.5 ticks, which is inside
				// total = 36.
				delay[i] = i == 0 ? 0 : r.nextFloat() * 1.5f; // 出刺延迟
				CamaraRig.Strand s = new CamaraRig.Strand(r, 7, len[i] / 7f, (i == 0 ? 0.55f : 0.38f) * sc, 0.04f, 0);
				s.curl = 0.75f;
				s.flex = 0.035f;
				s.kink = 0.2f;
				strands.add(s);
			}
			// The ground block is sampled 0.3 behind the face, against the normal.
			ground = lv.getBlockState(BlockPos.containing(c.x - nrm.x * 0.3, c.y - nrm.y * 0.3, c.z - nrm.z * 0.3));
		}

		@Override
		boolean update(ClientLevel lv, float a, float pt) {
			if (a > total)
				return false;
			// 阶段：预备、生长、维持、消退
			float pre = 5, up = 3, hold = 16, down = 10;
			// 出刺瞬间增亮，随后指数衰减
			glowK = a < pre ? 1f : 1f + 1.5f * (float) Math.exp(-(a - pre) * 0.25f);
			for (int i = 0; i < strands.size(); i++) {
				CamaraRig.Strand s = strands.get(i);
				float ai = a - delay[i];
				float g, sink = 0;
				if (ai < pre)
					g = 0; // 待出
				else if (ai < pre + up + 1.5f) { // 生长
					// Growth spans up + 1.5 = 4.5 ticks.
					float x = CamaraRig.clamp01((ai - pre) / (float) (up + 1.5f));
					g = 1 - (1 - x) * (1 - x) * (1 - x); // ease-out：先快后慢
				} else if (ai < pre + up + hold)
					g = 1; // 维持
				else {
					g = 1 - CamaraRig.sm((ai - pre - up - hold) / (float) down);
					sink = (1 - g) * 0.8f * sc; // 沉回地下
				}
				s.g = g;
				float L = len[i] / s.n;
				Vector3f b = base[i], d = dirs[i], bw = bows[i];
				for (int k = 0; k <= s.n; k++) {
					float q = (float) k / s.n, bow = 0.25f * q * q * len[i];
					// The radial bow grows with q², reaching 0.25 * len at the tip.
					s.p[k].set(b.x + d.x * L * k + bw.x * bow - nrm.x * sink, b.y + d.y * L * k + bw.y * bow - nrm.y * sink, b.z + d.z * L * k + bw.z * bow - nrm.z * sink);
				}
			}
			return true;
		}

		/** 在施法面上随机取点，并沿法线抬高 lift。 */
		private Vec3 around(float spread, float lift) {
			Vector3f v = toN.transform(new Vector3f((RND.nextFloat() - 0.5f) * spread, 0, (RND.nextFloat() - 0.5f) * spread));
			return pos.add(v.x + nrm.x * lift, v.y + nrm.y * lift, v.z + nrm.z * lift);
		}

		@Override
		void tick(ClientLevel lv, int age) {
			int pre = 5;
			if (age < pre) { // 预备：扬尘与粒子
				for (int i = 0; i < 3; i++)
					dirtN(lv, around(1.6f * sc, 0.05f), ground, nrm, 0.12);
				if (RND.nextInt(2) == 0)
					ember(lv, around(1f * sc, 0.1f), 0.06);
			} else if (age == pre) { // 破土瞬间：大量扬尘与粒子
				// The burst size scales with sc: 22 and 10 particles at sc = 1, 6 and 3 at sc =
				// 0.3.
				for (int i = 0; i < (int) (22 * sc); i++)
					dirtN(lv, around(1.4f * sc, 0.1f), ground, nrm, 0.4);
				for (int i = 0; i < (int) (10 * sc); i++)
					ember(lv, around(1f * sc, 0.4f + RND.nextFloat() * 1.5f * sc), 0.12);
			} else if (RND.nextInt(4) == 0) { // 之后偶尔从刺上冒粒子
				Vec3 p = randomPoint();
				if (p != null)
					ember(lv, p, 0.03 + 0.01);
			}
		}
	}

	// ════════════════════════════════════════════════════════════ 拦路墙
	/**
	 * 排刺（7 根竖刺）+ 两翼各 3 根斜撑。整根只按 base 点贴地，不逐节采样。
	 */
	static final class Wall extends Growth {
		final List<float[]> defs = new ArrayList<>();
		/**
		 * The buffer is shared by both generators, so it must hold at least 40 points for genD.
		 */
		final Vector3f[] poly = CamaraRig.arr(47); // 复用折线缓冲
		final net.minecraft.world.level.block.state.BlockState ground;
		float released = -1; // 收尾起点（< 0 = 未收尾）

		Wall(int id, Vec3 c, Vec3 p, ClientLevel lv) {
			super(id, c, p);
			face(p);
			this.ground = groundState(lv, c);
			// 排刺：7 根高矮参差
			for (int i = 0; i < 7; i++) {
				// The 7 spikes sit at x = -2.4 to 2.4 in steps of 0.8. Heights run from 3.4 in the
				// centre to 2.8 at the ends.
				float x = -2.4f + i * 0.8f;
				float[] d = { 0, x, 3.4f - 0.25f * Math.abs(x) }; // 中高两翼低
				// defs and strands are appended in pairs, so index i in one matches index i in the
				// other.
				defs.add(d);
				genV(d, 0);
				// Point count is the polyline length divided by 0.3, with a minimum of 4.
				strands.add(new CamaraRig.Strand(r, Math.max(4, Math.round(CamaraRig.polyLen(poly, 32) / 0.3f)), 0.3f, 0.38f, 0.1f, 0));
			}
			// 斜撑：两翼各 3 根
			for (int sg : new int[] { 1, -1 })
				for (int k = 0; k < 3; k++) {
					float[] d = { 1, sg, k };
					defs.add(d);
					genD(d, 0);
					strands.add(new CamaraRig.Strand(r, Math.max(4, Math.round(CamaraRig.polyLen(poly, 40) / 0.28f)), 0.28f, 0.32f - 0.04f * k, 0.08f, 0));
				}
		}

		private void genV(float[] d, float t) { // 竖刺折线（32 点），顶端向后弯

			float x = d[1], h = d[2];
			for (int k = 0; k < 32; k++) {
				float s = k / 31f;
				float y = -0.6f + s * (h + 0.6f);
				poly[k].set(x + 0.12f * net.minecraft.util.Mth.sin(y * 2.1f + x * 1.7f + t * 0.8f), y - 0.25f * (float) Math.pow(CamaraRig.clamp01((s - 0.8f) / 0.2f), 2), -0.7f * (float) Math.pow(CamaraRig.clamp01((s - 0.72f) / 0.28f), 2) + 0.04f * net.minecraft.util.Mth.sin(t * 1.3f + k * 0.4f));
			}
		}

		private void genD(float[] d, float t) { // 斜撑折线（40 点）：地面角点 → 墙面上方，再斜向另一侧
			int sg = (int) d[1], k = (int) d[2];
			float yA = new float[] { 3.3f, 2.4f, 1.5f }[k];
			float yB = Math.max(0.2f, yA - 1.4f);
			Vector3f g0 = new Vector3f(sg * 2.75f, -0.6f, -0.35f);
			Vector3f w0 = new Vector3f(sg * 2.6f, yA, 0);
			Vector3f w1 = new Vector3f(-sg * 2.3f, yB, 0);
			// 第一段：地面 → 上方角点，向外微鼓
			for (int q = 0; q < 12; q++) {
				float u = q / 11f;
				poly[q].set(g0).lerp(w0, u);
				poly[q].x += sg * 0.25f * net.minecraft.util.Mth.sin(u * (float) Math.PI);
			}
			// 第二段：横斜到另一侧，前后波动
			for (int q = 12; q < 40; q++) {
				float u = (q - 11) / 28f;
				poly[q].set(w0).lerp(w1, u);
				// z is overwritten here, not added, so the outward bulge only affects x.
				poly[q].z = 0.13f * net.minecraft.util.Mth.sin(u * (float) Math.PI * 3 + sg * 1.57f + k) + 0.03f * net.minecraft.util.Mth.sin(t * 2 + q);
			}
		}

		@Override
		void onState(int st, Vec3 c, Vec3 p, ClientLevel lv) {
			// Only the first state 0 or 1 sets the release. Later states cannot restart the
			// ending.
			if ((st == 1 || st == 0) && released < 0)
				released = lv.getGameTime() - born; // state 0/1 时开始收尾
		}

		@Override
		boolean update(ClientLevel lv, float a, float pt) {
			float t = a / 20f;
			// 本地兜底：190 tick 后自行开始收尾
			if (released < 0 && a > 190)
				released = a;
			float ra = released < 0 ? -1 : a - released;
			// The wall disappears 21 ticks after release: 5 ticks of lean, then 14 ticks of
			// sinking and 2 spare.
			if (ra > 21)
				return false;
			// 收尾：先后仰，再整体下沉
			float lean = ra < 0 ? 0 : CamaraRig.sm(ra / 5f) * (1 - 0.5f * CamaraRig.sm((ra - 5) / 14f));
			float sink = ra < 5 ? 0 : CamaraRig.sm((ra - 5) / 14f);
			glowK = 1f + (ra >= 0 && ra < 8 ? 0.8f : 0);
			for (int i = 0; i < defs.size(); i++) {
				float[] d = defs.get(i);
				CamaraRig.Strand s = strands.get(i);
				int m;
				float g;
				if (d[0] == 0) {
					genV(d, t);
					m = 32;
					// 竖刺从中间向两翼依次长出
					g = CamaraRig.sm((a - Math.abs(d[1]) * 1.2f) / 8f);
				} else {
					genD(d, t);
					m = 40;
					g = CamaraRig.sm((a - 2 - d[2] * 1.5f) / 8f); // 斜撑稍晚生长
				}
				// 后仰：点越高偏移越大
				for (int q = 0; q < m; q++) {
					Vector3f pt2 = poly[q];
					// A point at y = 3.6 leans back by 1.8 at full lean.
					float yy = Math.max(0, pt2.y) / 3.6f;
					pt2.z += lean * 1.8f * yy * yy;
					pt2.y -= sink * 1.5f; // 整体下沉
				}
				// Resampling must come before snapBase because snapping reads the new p[0].
				CamaraRig.resample(poly, m, s.n, s.L, s.p);
				snapBase(s); // 整根只按 base 点贴地
				s.g = g * (1 - sink);
			}
			return true;
		}

		@Override
		void tick(ClientLevel lv, int age) {
			if (age < 10) { // 破土：沿墙线扬尘
				for (int i = 0; i < 4; i++) {
					Vec3 p = world(new Vector3f((RND.nextFloat() - 0.5f) * 5.4f, 0.05f, (RND.nextFloat() - 0.5f) * 0.6f));
					dirt(lv, p, ground, 0.12, 0.3);
				}
			} else if (RND.nextInt(3) == 0) { // 之后偶尔冒粒子
				Vec3 p = randomPoint();
				if (p != null)
					ember(lv, p, 0.03);
			}
		}
	}
}
