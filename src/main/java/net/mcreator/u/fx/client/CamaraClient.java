/*
 * Client-only driver for skill visuals and movement. SkillFxMessage packets arrive in onMessage
 * and, by kind code, spawn animated strand skeletons (Growth subclasses) in GROWTHS, change their
 * state, attach linked entities, track simple projectiles in SHOTS, or set per-player arm poses in
 * POSES. Every client tick, onClientTick runs the key-hold watcher, the swing-tilt weights, the
 * LOCAL_END expiry, each growth's particle tick and the shot physics. At frame rate, onRenderStage
 * rebuilds each growth through update, drops those that finish or throw, and draws the rest in a
 * base and a glow pass per material. The local player's Hook is stepped by hookTick and swing,
 * which set the player's velocity, while apply and onRenderHand turn the active Pose into
 * third-person limb angles and first-person arms.
 */
package net.mcreator.u.fx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.u.fx.SkillFxMessage;
import net.mcreator.u.fx.SkillHoldMessage;
import net.mcreator.u.init.UModKeyMappings;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * No instances are made and every member is static; the EventBusSubscriber annotation registers
 * the public static SubscribeEvent methods for mod id u_ on the client side only.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "u_", value = Dist.CLIENT)
public final class CamaraClient {

	/**
	 * Private so the class cannot be instantiated; all state lives in the static fields below.
	 */
	private CamaraClient() {
	}

	/**
	 * Active growth animations keyed by the message entity id, or by a negative local id from
	 * idleEvent. LinkedHashMap keeps insertion order, so ticking, drawing and the lookups in veins
	 * and swingHook visit growths oldest first.
	 */
	private static final Map<Integer, Growth> GROWTHS = new LinkedHashMap<>();
	/**
	 * Projectiles keyed by the message entity id; an entry leaves on a -94 hit message, on a block
	 * hit in tickShots, or after 42 ticks.
	 */
	private static final Map<Integer, Shot> SHOTS = new HashMap<>();
	/**
	 * Current pose override per player entity id; set and cleared by kind -92 messages, expired in
	 * apply, and read by drop, busy and onRenderHand.
	 */
	private static final Map<Integer, Pose> POSES = new HashMap<>();

	/**
	 * Unseeded random for particle jitter and random point picks; layout randomness that must
	 * match on every client comes from each growth's seeded r instead.
	 */
	private static final RandomSource RND = RandomSource.create();

	// ════════════════════════════════════════════════════════════ 消息入口

	public static void onMessage(SkillFxMessage m) {
		// Without a loaded level nothing can be built or looked up, so the message is dropped
		// rather than queued.
		ClientLevel lv = Minecraft.getInstance().level;
		if (lv == null)
			return;
		// c is the message position; p is a per-kind vector that some kinds read as a direction
		// and others as packed parameters such as an owner id, radius or flags.
		Vec3 c = new Vec3(m.x(), m.y(), m.z());
		Vec3 p = new Vec3(m.dx(), m.dy(), m.dz());
		// The float a is rounded once and then split per kind with integer division and remainder,
		// so each packed code must survive float precision.
		int a = Math.round(m.a());
		switch (m.kind()) {
		case -90 -> { // 生成
			// A repeated spawn for an id that already has a growth is ignored, so the running
			// animation keeps its born time and random layout.
			if (!GROWTHS.containsKey(m.entityId())) {
				// a packs (face + 1) * 100 + type: a = 305 gives type 5 (Wings) and face 2, while
				// a = 5 gives face -1, which Spikes and Bind treat as no face.
				Growth g = create(a % 100, m.entityId(), c, p, lv, a / 100 - 1);
				// Unknown type codes make create return null, and nothing is stored.
				if (g != null)
					GROWTHS.put(m.entityId(), g);
			}
		}
		case -91 -> { // 状态切换
			// State changes for ids with no growth are ignored; state and stateAt are written
			// before onState runs, so the subclass already sees the new values.
			Growth g = GROWTHS.get(m.entityId());
			if (g != null) {
				g.state = a;
				g.stateAt = lv.getGameTime();
				g.onState(a, c, p, lv);
			}
		}
		case -95 -> { // 关联实体
			// Each -95 message appends one link: the slot comes from dx, the linked entity id from
			// a, and the entity reference is taken now, so it is null if that entity is not loaded
			// yet.
			Growth g = GROWTHS.get(m.entityId());
			if (g != null)
				g.links.add(new Link(Math.round(m.dx()), a, c, lv.getGameTime(), lv.getEntity(a)));
		}
		// A new shot under the same id replaces the old one and restarts its 42-tick life.
		case -93 -> SHOTS.put(m.entityId(), new Shot(c, p));
		case -94 -> { // 命中
			// Negative ids never index SHOTS, so only a non-negative id removes a flying shot; the
			// burst on the next line is spawned in every case, with the raw float a as power.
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
			// Replaces any running pose for the entity; start is the current game time, from which
			// apply and onRenderHand measure pose age.
			POSES.put(m.entityId(), new Pose(anim, ticks, lv.getGameTime()));
		}
		default -> {
		}
		}
	}

	/**
	 * Maps the type code to a subclass; only Spikes and Bind take the face index, and the others
	 * orient themselves from p or from an owner entity.
	 */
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
		/**
		 * Current position, previous-tick position for render interpolation, velocity per tick,
		 * and age in ticks.
		 */
		double x, y, z, px, py, pz, vx, vy, vz;
		int age;

		Shot(Vec3 c, Vec3 v) {
			// Previous and current positions start equal, so the first interpolated frame draws
			// the shot at its spawn point.
			x = px = c.x;
			y = py = c.y;
			z = pz = c.z;
			vx = v.x;
			vy = v.y;
			vz = v.z;
		}
	}

	/**
	 * slot offsets and staggers lances in BeastG; at is the world point sent with the link; time
	 * is its arrival game time, which lets each link's strands fade in on their own clock; entity
	 * may be null, and readers fall back to a lookup by entityId.
	 */
	record Link(int slot, int entityId, Vec3 at, long time, Entity entity) {
	}

	/**
	 * kind selects the branch in apply and fpDirs, dur is in ticks with 999 or more meaning held,
	 * and start is the game time the pose began.
	 */
	record Pose(int kind, int dur, long start) {
	}

	/**
	 * A strand skeleton built in a local frame. update rebuilds the strand points each render
	 * frame from the age, tick spawns particles once per client tick, and draw emits the strands.
	 * world() and local() map between that frame and world space using the origin and facing
	 * fields.
	 */
	abstract static class Growth {
		final int id;
		final Vec3 pos, dir;
		final long born;
		final RandomSource r;
		/**
		 * -1 until the first -91 message arrives for this growth.
		 */
		int state = -1;
		long stateAt;
		/**
		 * Appended by -95 messages; Bind, BeastG and Forest create extra strands the first time
		 * update sees each link.
		 */
		final List<Link> links = new ArrayList<>();
		/**
		 * Drawn in list order; subclasses that fetch strands by index (Hook, Arms, Wings) depend
		 * on the order in which their constructors add them.
		 */
		final List<CamaraRig.Strand> strands = new ArrayList<>();
		/**
		 * Frame origin in world space; starts at pos, and growths that follow an entity or a
		 * moving tip overwrite it on every update.
		 */
		double ox, oy, oz;
		/**
		 * Kept unit length by face() and ownerFrame; the default pair (0, 1) makes world() add
		 * local coordinates to the origin unrotated.
		 */
		float fx = 0, fz = 1; // 施法朝向（+Z 映射到此）
		/**
		 * Also scales the ambient particle rate in onClientTick and is copied into the draw
		 * context before each draw.
		 */
		float glowK = 1; // 施法光的强度倍率

		Growth(int id, Vec3 c, Vec3 p) {
			this.id = id;
			this.pos = c;
			this.dir = p;
			// The constructor reads the level directly, so growths are only built while a level
			// exists, which onMessage and idleEvent check first.
			this.born = Minecraft.getInstance().level.getGameTime();
			// Seeding by id gives every client the same random layout for the same growth id.
			this.r = RandomSource.create(id * 7919L + 13);
			this.ox = c.x;
			this.oy = c.y;
			this.oz = c.z;
		}

		/**
		 * Age in ticks since born plus the partial tick, so it advances smoothly between ticks.
		 */
		float age(ClientLevel lv, float pt) {
			return (lv.getGameTime() - born) + pt;
		}

		/**
		 * Same measure as age(), counted from the last state change.
		 */
		float stateAge(ClientLevel lv, float pt) {
			return (lv.getGameTime() - stateAt) + pt;
		}

		/**
		 * Uses only the horizontal part of d: for d = (3, 5, 4), h = 5, so fx = 0.6 and fz = 0.8.
		 * A nearly vertical d leaves the previous facing unchanged.
		 */
		void face(Vec3 d) {
			double h = Math.sqrt(d.x * d.x + d.z * d.z);
			if (h > 1e-4) {
				fx = (float) (d.x / h);
				fz = (float) (d.z / h);
			}
		}

		/** 每帧更新骨架。返回 false = 播放结束。 */
		abstract boolean update(ClientLevel lv, float a, float pt);

		/**
		 * The default hooks do nothing; subclasses override onState to react to -91 codes and tick
		 * for per-tick particles.
		 */
		void onState(int st, Vec3 c, Vec3 p, ClientLevel lv) {
		}

		void tick(ClientLevel lv, int localAge) {
		}

		/**
		 * Draws every strand in list order; BeastG extends this to add the head after its strands.
		 */
		void draw(CamaraRig.Ctx c) {
			for (CamaraRig.Strand s : strands)
				CamaraRig.draw(c, s);
		}

		/** 骨架局部坐标 → 世界坐标（绕根 +Y） */
		Vec3 world(Vector3f l) {
			// Rotation about +Y: local +Z goes to (fx, 0, fz) and local +X to (fz, 0, -fx). With
			// fx = 1 and fz = 0, local (0, 0, 1) lands at ox + 1 and local (1, 0, 0) at oz - 1.
			return new Vec3(ox + l.x * fz + l.z * fx, oy + l.y, oz - l.x * fx + l.z * fz);
		}

		/** 世界坐标 → 骨架局部坐标 */
		Vector3f local(double wx, double wy, double wz, Vector3f out) {
			float dx = (float) (wx - ox), dy = (float) (wy - oy), dz = (float) (wz - oz);
			// Inverse of world(): the transposed rotation applied to the offset from the origin,
			// which holds because fx and fz form a unit vector. The result is written into out, so
			// callers can reuse scratch vectors.
			return out.set(dx * fz - dz * fx, dy, dx * fx + dz * fz);
		}

		// 按方块列缓存的地面高（相对 pos.y）
		private final Map<Long, Float> hc = new HashMap<>();

		/**
		 * Ground height per block column relative to pos.y, computed on first use and kept for the
		 * growth's lifetime.
		 */
		float colH(int cx, int cz) {
			// Packs cx into the high 32 bits and cz into the low 32; masking cz keeps a negative
			// cz from sign-extending over cx.
			long k = ((long) cx << 32) ^ (cz & 0xffffffffL);
			Float v = hc.get(k);
			if (v == null) {
				ClientLevel lv = Minecraft.getInstance().level;
				// Samples the column centre with groundY around pos.y; with no level, the height 0
				// is cached.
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
			// Shifting by half a block puts integer grid points on column centres, so x0, z0 and
			// x0 + 1, z0 + 1 name the four surrounding columns.
			double ux = wx - 0.5, uz = wz - 0.5;
			int x0 = Mth.floor(ux), z0 = Mth.floor(uz);
			float ax = (float) (ux - x0), az = (float) (uz - z0);
			float h00 = colH(x0, z0), h10 = colH(x0 + 1, z0), h01 = colH(x0, z0 + 1), h11 = colH(x0 + 1, z0 + 1);
			float SEAT = 0.325f, bw = 0.35f;
			// The fraction is remapped as (ax - 0.325) / 0.35 before CamaraRig.sm, so 0.325 maps
			// to 0, 0.5 to 0.5 and 0.675 to 1.
			ax = CamaraRig.sm((ax - SEAT) / bw);
			az = CamaraRig.sm((az - SEAT) / bw);
			// Blends along x on both rows, then along z between the rows.
			return Mth.lerp(az, Mth.lerp(ax, h00, h10), Mth.lerp(ax, h01, h11));
		}

		/** 每个骨架点各自贴地 */
		void snap(CamaraRig.Strand s) {
			// Adds the ground height under each point's own world position to that point's local
			// y, so it must run once after the points are rebuilt; a second call would add the
			// height again.
			for (int k = 0; k <= s.n; k++) {
				Vec3 w = world(s.p[k]);
				s.p[k].y += groundRel(w.x, w.z);
			}
		}

		/** 整根按 base 点（p[0]）的地高平移 */
		void snapBase(CamaraRig.Strand s) {
			// Samples the ground once, under p[0], and lifts the whole strand by that amount, so
			// the strand keeps its shape on uneven ground.
			Vec3 w = world(s.p[0]);
			float h = groundRel(w.x, w.z);
			for (int k = 0; k <= s.n; k++)
				s.p[k].y += h;
		}

		/** 沿骨架随机取一点世界坐标（null = 不可用） */
		Vec3 randomPoint() {
			// Returns null when there are no strands or when the chosen strand's g is 0.05 or
			// less, so every caller checks for null.
			if (strands.isEmpty())
				return null;
			CamaraRig.Strand s = strands.get(RND.nextInt(strands.size()));
			if (s.g <= 0.05f)
				return null;
			// Picks only among the first g * n points: with g = 0.5 and n = 10 the index is 0..4.
			// The floor of 1 keeps nextInt legal for small g.
			int i = RND.nextInt(Math.max(1, (int) (s.g * s.n)));
			return world(s.p[i]);
		}
	}

	// ════════════════════════════════════════════════════════════ 尖刺
	/**
	 * 从施法面刺出的一簇尖刺（4 或 7 根，中央主刺最长）：预备、生长、维持，之后沉回消散。
	 */
	static final class Spikes extends Growth {
		/**
		 * Scale from p.x, never below 0.3.
		 */
		final float sc; // 视觉缩放
		final boolean visual; // 纯视觉标记（p.z > 0.5）
		final Vector3f[] base, dirs, bows;
		final float[] len, delay;
		final Vector3f nrm; // 出刺法线（施法面）
		/**
		 * Turns every spike vector from the +Y-up layout onto the cast face.
		 */
		final Quaternionf toN; // +Y → nrm 的旋转
		final BlockState ground; // 出刺处的地面方块（扬尘用）
		/**
		 * The whole cluster lives 36 ticks of age.
		 */
		final int total = 36; // 总时长（tick）

		Spikes(int id, Vec3 c, Vec3 p, ClientLevel lv, int face) {
			super(id, c, p);
			sc = (float) Math.max(0.3, p.x);
			visual = p.z > 0.5;
			// Faces 0..5 give the matching block direction as the normal; anything else means a
			// floor cast along +Y.
			if (face >= 0 && face < 6) {
				Direction d = Direction.from3DDataValue(face);
				nrm = new Vector3f(d.getStepX(), d.getStepY(), d.getStepZ());
			} else
				nrm = new Vector3f(0, 1, 0);
			// 刺沿法线方向生长
			toN = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), nrm);
			// A scale of 0.9 or more gives 7 spikes, a smaller one gives 4; spike 0 is the central
			// one.
			int n = sc >= 0.9f ? 7 : 4;
			base = new Vector3f[n];
			dirs = new Vector3f[n];
			bows = new Vector3f[n];
			len = new float[n];
			delay = new float[n];
			for (int i = 0; i < n; i++) {
				// Spike 0 gets radius 0, tilt 0.08 rad, length 3.2 * sc and no delay. The others
				// get random offsets, tilts of 0.2 to 0.55 rad, lengths of 2 to 3 * sc and delays
				// up to 1.5 ticks.
				float a = r.nextFloat() * (float) (Math.PI * 2);
				float r0 = (i == 0 ? 0 : 0.25f + r.nextFloat() * 0.45f) * sc; // 底散开
				float tilt = i == 0 ? 0.08f : 0.2f + r.nextFloat() * 0.35f; // 张角
				// The base sits 0.7 * sc below the face along the negative normal, so each spike
				// starts inside the block and grows out of it.
				base[i] = toN.transform(new Vector3f(net.minecraft.util.Mth.cos(a) * r0, -0.7f * sc, net.minecraft.util.Mth.sin(a) * r0));
				// Unit vector tilted by tilt away from the normal, leaning toward the spike's base
				// angle a.
				dirs[i] = toN.transform(new Vector3f(net.minecraft.util.Mth.cos(a) * net.minecraft.util.Mth.sin(tilt), net.minecraft.util.Mth.cos(tilt), net.minecraft.util.Mth.sin(a) * net.minecraft.util.Mth.sin(tilt)));
				// 弯曲方向：水平径向
				bows[i] = toN.transform(new Vector3f(net.minecraft.util.Mth.cos(a), 0, net.minecraft.util.Mth.sin(a)));
				// 主刺最长
				len[i] = (i == 0 ? 3.2f : 2.0f + r.nextFloat()) * sc;
				delay[i] = i == 0 ? 0 : r.nextFloat() * 1.5f; // 出刺延迟
				CamaraRig.Strand s = new CamaraRig.Strand(r, 7, len[i] / 7f, (i == 0 ? 0.55f : 0.38f) * sc, 0.04f, 0);
				s.curl = 0.75f;
				s.flex = 0.035f;
				s.kink = 0.2f;
				strands.add(s);
			}
			// The block 0.3 behind the face along the normal supplies the dust for dirtN.
			ground = lv.getBlockState(BlockPos.containing(c.x - nrm.x * 0.3, c.y - nrm.y * 0.3, c.z - nrm.z * 0.3));
		}

		@Override
		boolean update(ClientLevel lv, float a, float pt) {
			// Past total, the growth reports done and onRenderStage removes it.
			if (a > total)
				return false;
			// 阶段：预备、生长、维持、消退
			float pre = 5, up = 3, hold = 16, down = 10;
			// 出刺瞬间增亮，随后指数衰减
			glowK = a < pre ? 1f : 1f + 1.5f * (float) Math.exp(-(a - pre) * 0.25f);
			for (int i = 0; i < strands.size(); i++) {
				CamaraRig.Strand s = strands.get(i);
				// Each spike's phase clock is offset by its own delay, so the side spikes trail
				// the centre.
				float ai = a - delay[i];
				float g, sink = 0;
				if (ai < pre)
					g = 0; // 待出
				else if (ai < pre + up + 1.5f) { // 生长
					float x = CamaraRig.clamp01((ai - pre) / (up + 1.5f));
					// Cubic ease-out: x = 0.5 already gives g = 0.875, so most of the growth
					// happens early.
					g = 1 - (1 - x) * (1 - x) * (1 - x); // ease-out：先快后慢
				} else if (ai < pre + up + hold)
					g = 1; // 维持
				else {
					// After the hold, g falls through CamaraRig.sm over down ticks while the spike
					// sinks up to 0.8 * sc back along the normal.
					g = 1 - CamaraRig.sm((ai - pre - up - hold) / down);
					sink = (1 - g) * 0.8f * sc; // 沉回地下
				}
				s.g = g;
				// Spacing between points along the spike's direction; len stays fixed, so only g,
				// sink and the bow shape change over time.
				float L = len[i] / s.n;
				Vector3f b = base[i], d = dirs[i], bw = bows[i];
				for (int k = 0; k <= s.n; k++) {
					// The bow offset grows with the square of the point's fraction along the
					// spike, so the base stays straight and the tip bends outward by a quarter of
					// the length, 0.8 for a 3.2 spike.
					float q = (float) k / s.n, bow = 0.25f * q * q * len[i];
					s.p[k].set(b.x + d.x * L * k + bw.x * bow - nrm.x * sink, b.y + d.y * L * k + bw.y * bow - nrm.y * sink, b.z + d.z * L * k + bw.z * bow - nrm.z * sink);
				}
			}
			return true;
		}

		/** 在施法面上随机取点，并沿法线抬高 lift。 */
		private Vec3 around(float spread, float lift) {
			// A random point in a square of side spread on the face plane, lifted by lift along
			// the normal.
			Vector3f v = toN.transform(new Vector3f((RND.nextFloat() - 0.5f) * spread, 0, (RND.nextFloat() - 0.5f) * spread));
			return pos.add(v.x + nrm.x * lift, v.y + nrm.y * lift, v.z + nrm.z * lift);
		}

		@Override
		void tick(ClientLevel lv, int age) {
			int pre = 5;
			// Ages 0..4 drip dust and embers, age 5 is the break-out burst, and later ticks
			// occasionally emit from the spikes.
			if (age < pre) { // 预备：扬尘与粒子
				for (int i = 0; i < 3; i++)
					dirtN(lv, around(1.6f * sc, 0.05f), ground, nrm, 0.12);
				if (RND.nextInt(2) == 0)
					ember(lv, around(1f * sc, 0.1f), 0.06);
			} else if (age == pre) { // 破土瞬间：大量扬尘与粒子
				// Burst counts scale with size: sc = 1 gives 22 dirt chips and 10 embers, sc = 0.5
				// gives 11 and 5.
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
		/**
		 * One entry per strand, in the same order: {0, x, height} for an upright spike or {1, side
		 * sign, brace index} for a brace.
		 */
		final List<float[]> defs = new ArrayList<>();
		/**
		 * Shared scratch polyline for genV (32 points) and genD (40 points); each strand's shape
		 * is rebuilt into it and then handed to CamaraRig.resample.
		 */
		final Vector3f[] poly = CamaraRig.arr(47); // 复用折线缓冲
		final net.minecraft.world.level.block.state.BlockState ground;
		/**
		 * Local age at which the closing animation started; stays negative while the wall stands.
		 */
		float released = -1; // 收尾起点（< 0 = 未收尾）

		Wall(int id, Vec3 c, Vec3 p, ClientLevel lv) {
			super(id, c, p);
			// Orients the wall so local +Z follows the horizontal part of p.
			face(p);
			this.ground = groundState(lv, c);
			// 排刺：7 根高矮参差
			for (int i = 0; i < 7; i++) {
				// Seven spikes at x = -2.4 to 2.4 in 0.8 steps; height drops 0.25 per unit of |x|,
				// from 3.4 in the middle to 2.8 at the ends.
				float x = -2.4f + i * 0.8f;
				float[] d = { 0, x, 3.4f - 0.25f * Math.abs(x) }; // 中高两翼低
				defs.add(d);
				genV(d, 0);
				// The strand is sized from the length of the t = 0 polyline divided by 0.3, with
				// at least 4.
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
			// Points run from 0.6 below the ground to height h; x sways with a sine of height and
			// time, the top fifth droops by up to 0.25, and the top 28 percent bends back to z =
			// -0.7.
			for (int k = 0; k < 32; k++) {
				float s = k / 31f;
				float y = -0.6f + s * (h + 0.6f);
				poly[k].set(x + 0.12f * net.minecraft.util.Mth.sin(y * 2.1f + x * 1.7f + t * 0.8f), y - 0.25f * (float) Math.pow(CamaraRig.clamp01((s - 0.8f) / 0.2f), 2), -0.7f * (float) Math.pow(CamaraRig.clamp01((s - 0.72f) / 0.28f), 2) + 0.04f * net.minecraft.util.Mth.sin(t * 1.3f + k * 0.4f));
			}
		}

		private void genD(float[] d, float t) { // 斜撑折线（40 点）：地面角点 → 墙面上方，再斜向另一侧
			int sg = (int) d[1], k = (int) d[2];
			// Brace index 0, 1 or 2 picks the upper corner height 3.3, 2.4 or 1.5; the far end
			// sits 1.4 lower, but never below 0.2.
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
				// Points 12..39 cross to the other side. u starts at 1/28, so the corner at point
				// 11 is not repeated, and z ripples in three half-waves with a small time jitter.
				float u = (q - 11) / 28f;
				poly[q].set(w0).lerp(w1, u);
				poly[q].z = 0.13f * net.minecraft.util.Mth.sin(u * (float) Math.PI * 3 + sg * 1.57f + k) + 0.03f * net.minecraft.util.Mth.sin(t * 2 + q);
			}
		}

		@Override
		void onState(int st, Vec3 c, Vec3 p, ClientLevel lv) {
			// The first state 0 or 1 starts the close, and later ones keep that first time.
			if ((st == 1 || st == 0) && released < 0)
				released = lv.getGameTime() - born; // state 0/1 时开始收尾
		}

		@Override
		boolean update(ClientLevel lv, float a, float pt) {
			// Time in seconds for the sway terms in genV and genD.
			float t = a / 20f;
			// 本地兜底：190 tick 后自行开始收尾
			if (released < 0 && a > 190)
				released = a;
			// ra is the close age, -1 while standing; after 21 close ticks the wall is removed, so
			// released = 50 ends it once a passes 71.
			float ra = released < 0 ? -1 : a - released;
			if (ra > 21)
				return false;
			// 收尾：先后仰，再整体下沉
			float lean = ra < 0 ? 0 : CamaraRig.sm(ra / 5f) * (1 - 0.5f * CamaraRig.sm((ra - 5) / 14f));
			float sink = ra < 5 ? 0 : CamaraRig.sm((ra - 5) / 14f);
			// A brief glow boost to 1.8 for the first 8 ticks of the close.
			glowK = 1f + (ra >= 0 && ra < 8 ? 0.8f : 0);
			for (int i = 0; i < defs.size(); i++) {
				float[] d = defs.get(i);
				CamaraRig.Strand s = strands.get(i);
				int m;
				float g;
				// d[0] == 0 marks an upright spike with 32 polyline points; braces use 40.
				if (d[0] == 0) {
					genV(d, t);
					m = 32;
					// 竖刺从中间向两翼依次长出
					g = CamaraRig.sm((a - Math.abs(d[1]) * 1.2f) / 8f);
				} else {
					genD(d, t);
					m = 40;
					// Braces start 2 ticks in, then 1.5 ticks apart by index.
					g = CamaraRig.sm((a - 2 - d[2] * 1.5f) / 8f); // 斜撑稍晚生长
				}
				// 后仰：点越高偏移越大
				for (int q = 0; q < m; q++) {
					Vector3f pt2 = poly[q];
					// The backward push grows with the square of height over 3.6, so the base
					// stays put while the top leans.
					float yy = Math.max(0, pt2.y) / 3.6f;
					pt2.z += lean * 1.8f * yy * yy;
					pt2.y -= sink * 1.5f; // 整体下沉
				}
				// Resample first, then snapBase adds the ground offset to the fresh points; in the
				// other order the offset would be overwritten.
				CamaraRig.resample(poly, m, s.n, s.L, s.p);
				snapBase(s); // 整根只按 base 点贴地
				// Sinking also scales g down, so a fully sunk strand ends at g = 0.
				s.g = g * (1 - sink);
			}
			return true;
		}

		@Override
		void tick(ClientLevel lv, int age) {
			// For the first 10 ticks, dirt along a 5.4-wide, 0.6-deep band on the wall line.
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

	// Forma que sigue al dueño: cuatro strands que suben por el hombro y se enroscan en espiral.
	static final class JForm extends Growth {
		/**
		 * Owner entity id, packed in dir.x.
		 */
		final int owner;

		/**
		 * Local age of the ending state, -1 until a state 0 arrives.
		 */
		float endAt = -1;
		final Vector3f[] poly = CamaraRig.arr(40);

		JForm(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
			super(id, pos, dir);
			owner = (int) Math.round(dir.x);

			for (int i = 0; i < 4; i++) {
				// Four strands whose points are rebuilt every frame from one shared path with a
				// per-strand phase.
				CamaraRig.Strand s = new CamaraRig.Strand(r, 20, 0.2f, 0.12f, 0.05f, i % 2 == 0 ? 0 : 1);
				s.kink = 0.05f;
				s.curl = 0.35f;
				s.k1 = 160;
				strands.add(s);
			}
		}

		@Override
		void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
			// Only the first state 0 counts.
			if (st == 0 && endAt < 0) endAt = level.getGameTime() - born;
		}

		/**
		 * Scratch vectors reused every frame, so update allocates no vectors.
		 */
		private final Vector3f B = new Vector3f(); private final Vector3f S = new Vector3f(); private final Vector3f H = new Vector3f();
		private final Vector3f AX = new Vector3f(); private final Vector3f RR = new Vector3f(); private final Vector3f SIDE = new Vector3f(); private final Vector3f UPV = new Vector3f();

		@Override
		boolean update(ClientLevel level, float a, float pt) {
			Entity e = level.getEntity(owner);
			// Ends when the owner is gone, once a state 0 has arrived, or after 30 ticks.
			if (e == null || e.isRemoved() || endAt >= 0 || a > 30) return false;
			// Puts the frame origin at the owner's interpolated feet, facing its body yaw.
			ownerFrame(this, e, pt);

			float g = CamaraRig.sm(a / 10f);

			// Control points in the owner's local frame, at heights of about 1.4 to 2.05.
			B.set(-0.12f, 1.42f, -0.22f);
			S.set(-0.40f, 1.78f, -0.08f);
			H.set(-0.42f, 2.05f, -0.30f);
			AX.set(0, 0.12f, 1).normalize();
			// RR sits 1.1 units behind H along AX, which points along local +Z with a slight rise.
			RR.set(H).fma(-1.1f, AX);
			SIDE.set(1, 0, 0);
			// SIDE and UPV span the plane across AX, in which the spiral below turns.
			UPV.set(AX).cross(SIDE).normalize();

			for (int i = 0; i < strands.size(); i++) {
				CamaraRig.Strand s = strands.get(i);

				// Points 0..11 form a quadratic Bezier curve from B through S to RR.
				for (int q = 0; q < 12; q++) {
					float u = q / 11f;
					float iu = 1 - u;
					poly[q].set(iu * iu * B.x + 2 * iu * u * S.x + u * u * RR.x,
							iu * iu * B.y + 2 * iu * u * S.y + u * u * RR.y,
							iu * iu * B.z + 2 * iu * u * S.z + u * u * RR.z);
				}

				for (int q = 12; q < 40; q++) {
					float u = (q - 11) / 28f;
					// Points 12..39 wind three full turns around AX over 2.5 units, with the
					// radius shrinking from 0.08 to 0.024; each strand starts a quarter turn after
					// the previous one.
					float ang = i * (float) (Math.PI / 2) + u * 3.0f * (float) (Math.PI * 2);
					float rad = 0.08f * (1 - u * 0.7f);
					poly[q].set(RR).fma(u * 2.5f, AX).fma(Mth.cos(ang) * rad, SIDE).fma(Mth.sin(ang) * rad, UPV);
				}

				// s.L is set to the path length divided by n before resampling, floored at 0.05 so
				// it stays positive.
				s.L = Math.max(0.05f, CamaraRig.polyLen(poly, 40) / s.n);
				CamaraRig.resample(poly, 40, s.n, s.L, s.p);
				// Later strands lag by 0.04 in g, and the factor 1.15 lets g reach 1 before the
				// ramp ends.
				s.g = CamaraRig.clamp01(g * 1.15f - i * 0.04f);
			}

			glowK = 1f + g * 0.8f;
			return true;
		}

		@Override
		void tick(ClientLevel level, int a) {
			// On half of the ticks, an ember at the tip of a random strand whose g is above 0.2.
			if (RND.nextInt(2) == 0) {
				CamaraRig.Strand s = strands.get(RND.nextInt(strands.size()));
				if (s.g > 0.2f) ember(level, world(s.tip(new Vector3f())), 0.03);
			}
		}
	}

	// Jabalina: vuela con gravedad; al clavarse (estado 2 en una entidad, 3 en otro
	// caso) queda fija y, clavada en una entidad, la sigue y se recoge hasta ocultarse.
	static final class Javelin extends Growth {
		/**
		 * Launch point and velocity per tick; the flight path is recomputed from these and the age
		 * every frame.
		 */
		final Vec3 p0, v0;
		float stuckAt = -1, endAt = -1;
		/**
		 * 1 when stuck in an entity (state 2), 2 when stuck elsewhere (state 3), 0 while flying.
		 */
		int stuckMode;
		Vec3 stickPos, stickDir, offset;
		Entity pinned;
		final List<CamaraRig.Strand> spear = new ArrayList<>();
		final List<CamaraRig.Strand> pins = new ArrayList<>();
		final List<CamaraRig.Strand> wraps = new ArrayList<>();
		final float[] pinAng = new float[3];
		boolean crumbled;

		final Vector3f[] poly = CamaraRig.arr(20);

		Javelin(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
			super(id, pos, dir);
			p0 = pos;
			v0 = dir;

			// Three helical strands form the shaft; with the tip added next they are spear entries
			// 0..3, which update fetches by index.
			for (int i = 0; i < 3; i++) {
				CamaraRig.Strand s = new CamaraRig.Strand(r, 10, 0.27f, 0.14f, 0.08f, i == 0 ? 0 : 1);
				s.spring = false;
				s.kink = 0.03f;
				s.curl = 0;
				s.flex = 0;
				spear.add(s);
				strands.add(s);
			}

			CamaraRig.Strand tip = new CamaraRig.Strand(r, 4, 0.2f, 0.17f, 0.02f, 0);
			tip.spring = false;
			tip.kink = 0;
			tip.curl = 0;
			tip.flex = 0;
			spear.add(tip);
			strands.add(tip);

			for (int i = 0; i < 3; i++) {
				pinAng[i] = i * 6.2831855f / 3f + r.nextFloat() * 0.6f;
				CamaraRig.Strand s = new CamaraRig.Strand(r, 9, 0.25f, 0.20f, 0.05f, 0);
				s.g = 0;
				s.curl = 0.70f;
				pins.add(s);
				strands.add(s);
			}

			for (int i = 0; i < 11; i++) {
				CamaraRig.Strand s = new CamaraRig.Strand(r, 16, 0.20f, 0.21f, 0.15f, i % 3 == 0 ? 1 : 0);
				s.g = 0;
				s.spring = false;
				s.kink = 0.04f;
				s.curl = 0.30f;
				s.flex = 0;
				wraps.add(s);
				strands.add(s);
			}
		}

		@Override
		void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
			// Event time as a local age, comparable with the age a in update.
			float now = level.getGameTime() - born;
			// Only the first state 2 or 3 pins the javelin; later ones are ignored.
			if ((st == 2 || st == 3) && stuckAt < 0) {
				stuckAt = now;
				stuckMode = st == 2 ? 1 : 2;
				// Se fija un poco más allá del impacto, en la dirección de vuelo.
				stickDir = d.lengthSqr() > 1.0E-6 ? d.normalize() : new Vec3(0, -1, 0);
				// Sticks 0.45 past the reported impact point, along the flight direction.
				stickPos = p.add(stickDir.scale(0.45));
				if (stuckMode == 1 && !links.isEmpty()) {
					// Uses the first link's entity reference, else looks it up by id; the offset
					// keeps the javelin at the same spot relative to that entity.
					pinned = links.get(0).entity() != null ? links.get(0).entity() : level.getEntity(links.get(0).entityId());
					if (pinned != null) {
						offset = stickPos.subtract(pinned.position());
						// Hands the pinned entity and the impact point to CamaraSymbiote.start
						// with the value 64.
						CamaraSymbiote.start(pinned, p, 64);
					}
				}
			} else if (st == 0 && endAt < 0) {
				endAt = now;
			}
		}

		private final Vector3f D = new Vector3f(); private final Vector3f SA = new Vector3f(); private final Vector3f SB = new Vector3f();
		private final Vector3f C = new Vector3f(); private final Vector3f RG = new Vector3f();
		private final Vector3f CTRL = new Vector3f();

		@Override
		boolean update(ClientLevel level, float a, float pt) {
			// Removed 10 ticks after the end state, or after 70 ticks of flight without sticking.
			if (endAt >= 0 && a - endAt > 10) return false;
			if (stuckAt < 0 && endAt < 0 && a > 70) return false;

			Vec3 tipW, d;

			if (stuckAt < 0) {

				double g = 0.025;
				// Equals stepping tick by tick with gravity 0.025 applied after each move: at a =
				// 4 the drop is 0.025 * 4 * 3 / 2 = 0.15.
				tipW = p0.add(v0.scale(a)).add(0, -g * a * (a - 1) * 0.5, 0);
				// Direction is the current velocity, so the javelin noses down along its arc.
				d = v0.add(0, -g * a, 0).normalize();
			} else {
				d = stickDir;
				// Clavada en una entidad la sigue; si no, queda quieta.
				if (stuckMode == 1 && pinned != null && !pinned.isRemoved() && offset != null)
					tipW = new Vec3(Mth.lerp(pt, pinned.xo, pinned.getX()),
							Mth.lerp(pt, pinned.yo, pinned.getY()),
							Mth.lerp(pt, pinned.zo, pinned.getZ())).add(offset);
				else tipW = stickPos;
			}

			// The origin follows the tip and the facing is reset to identity, so local coordinates
			// are plain world offsets from the tip.
			ox = tipW.x;
			oy = tipW.y;
			oz = tipW.z;
			fx = 0;
			fz = 1;

			D.set((float) d.x, (float) d.y, (float) d.z);
			// SA is perpendicular to D through the world up axis; a vertical D falls back to +X,
			// and SB completes the frame.
			SA.set(D).cross(0, 1, 0);
			if (SA.lengthSquared() < 1e-4f) SA.set(1, 0, 0);
			SA.normalize();
			SB.set(D).cross(SA).normalize();

			// 1 while active, falling to 0 over 8 ticks after the end state.
			float fade = endAt < 0 ? 1 : 1 - CamaraRig.sm((a - endAt) / 8f);

			// Clavada en una entidad, la parte trasera se recoge hasta ocultar la lanza.
			float shrink = stuckMode == 1 ? CamaraRig.sm((a - stuckAt) / 12f) : 0f;
			// The rear end moves from 2.7 to 0.25 behind the tip as shrink goes from 0 to 1.
			float rear = -2.7f + 2.45f * shrink;
			// Once it is almost fully drawn in, the spear strands get g = 0.
			float spearK = shrink > 0.97f ? 0.0f : fade;

			for (int i = 0; i < 3; i++) {
				CamaraRig.Strand s = spear.get(i);

				for (int k = 0; k <= s.n; k++) {
					float u = (float) k / s.n;
					// Each shaft strand winds three turns along the spear, 120 degrees from the
					// others, with a radius tapering from 0.075 to half that toward the front.
					float ang = i * 6.2831855f / 3f + u * 3.0f * (float) (Math.PI * 2);
					float rad = 0.075f * (1 - u * 0.5f);
					s.p[k].set(D).mul(rear + u * (-0.30f - rear)).fma(Mth.cos(ang) * rad, SA).fma(Mth.sin(ang) * rad, SB);
				}

				s.g = spearK;
			}

			CamaraRig.Strand tip = spear.get(3);

			// The tip strand is a straight line from 0.45 behind the tip forward, in steps of 0.2.
			for (int k = 0; k <= tip.n; k++) tip.p[k].set(D).mul(-0.45f + k * 0.2f);
			tip.g = spearK;

			// Glow follows the end fade.
			glowK = 1.3f * fade;
			return true;
		}

		@Override
		void tick(ClientLevel level, int a) {
			// In flight, embers and ash trail 2.4 to 5.2 behind the tip, and every other tick a
			// smoke puff appears 3 behind.
			if (stuckAt < 0 && endAt < 0) {
				for (int k = 0; k < 5; k++)
					ember(level, world(new Vector3f(D).mul(-2.6f - RND.nextFloat() * 2.6f)), 0.01);
				for (int k = 0; k < 2; k++)
					ash(level, world(new Vector3f(D).mul(-2.4f - RND.nextFloat() * 2.6f)), 0);
				if (a % 2 == 0) smoke(level, world(new Vector3f(D).mul(-3.0f)), 0.12f);
			} else if (stuckMode == 1 && pinned != null && a > stuckAt && a < stuckAt + 60 && RND.nextInt(2) == 0) {
				Vec3 q = pinned.position().add((RND.nextDouble() - 0.5) * pinned.getBbWidth(), RND.nextDouble() * pinned.getBbHeight(), (RND.nextDouble() - 0.5) * pinned.getBbWidth());
				if (RND.nextInt(3) == 0) ember(level, q, 0.03); else ash(level, q, 0.01);
			} else if (stuckAt >= 0 && a == (int) stuckAt + 1) {

				for (int i = 0; i < 14; i++) ember(level, new Vec3(ox, oy, oz).add((RND.nextDouble() - 0.5) * 0.8, (RND.nextDouble() - 0.5) * 0.8, (RND.nextDouble() - 0.5) * 0.8), 0.1);
			} else if (endAt >= 0 && RND.nextInt(2) == 0) {
				Vec3 p = randomPoint();
				if (p != null) crumble(level, p, 2);
			} else if (RND.nextInt(4) == 0) {
				Vec3 p = randomPoint();
				if (p != null) ember(level, p, 0.03);
			}
		}
	}

	// Atadura: tentáculos que brotan del suelo (o de la cara de un bloque) y enroscan a las entidades vinculadas.
	static final class Bind extends Growth {
		/**
		 * Radius from dir.x, at least 1.
		 */
		final float R;
		final List<CamaraRig.Strand> ground = new ArrayList<>();
		final List<float[]> gdef = new ArrayList<>();
		/**
		 * Per link: three coil strands and one tether, created the first time update sees the
		 * link.
		 */
		final Map<Link, CamaraRig.Strand[]> coils = new HashMap<>();
		final BlockState gstate;
		float endAt = -1;
		final Vector3f[] poly = CamaraRig.arr(15);

		/**
		 * Any valid face other than UP counts as a wall or ceiling cast; UP or no face uses ground
		 * mode, which follows the terrain.
		 */
		final boolean surface;
		final Vector3f nrm; final Quaternionf toN;

		Bind(int id, Vec3 pos, Vec3 dir, ClientLevel level, int face) {
			super(id, pos, dir);
			R = (float) Math.max(1.0, dir.x);
			surface = face >= 0 && face < 6 && face != Direction.UP.get3DDataValue();
			if (surface) {
				Direction d = Direction.from3DDataValue(face);
				nrm = new Vector3f(d.getStepX(), d.getStepY(), d.getStepZ());
			} else nrm = new Vector3f(0, 1, 0);
			toN = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), nrm);
			// Wall casts take the block 0.3 behind the face; ground casts use groundState.
			gstate = surface
					? level.getBlockState(BlockPos.containing(pos.x - nrm.x * 0.3, pos.y - nrm.y * 0.3, pos.z - nrm.z * 0.3))
					: groundState(level, pos);

			for (int i = 0; i < 18; i++) {
				// The square root spreads the 18 tentacle roots evenly over a disc of radius 0.9 *
				// R.
				float rr = R * 0.9f * Mth.sqrt(r.nextFloat());
				float a = r.nextFloat() * (float) (Math.PI * 2);
				// Per tentacle: root x and z, heading angle, start delay up to 4 ticks, signed
				// curl of 0.2 to 0.45, and sway phase.
				gdef.add(new float[] { Mth.cos(a) * rr, Mth.sin(a) * rr, r.nextFloat() * 6.2831853f,
						r.nextFloat() * 4f, (r.nextFloat() < 0.5f ? -1 : 1) * (0.2f + r.nextFloat() * 0.25f),
						r.nextFloat() * 6f });
				CamaraRig.Strand s = new CamaraRig.Strand(r, 7, 0.30f, 0.26f, 0.05f, 0);
				ground.add(s);
				strands.add(s);
			}
		}

		@Override
		void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
			if (st == 0 && endAt < 0) endAt = level.getGameTime() - born;
		}

		private final Vector3f L0 = new Vector3f(); private final Vector3f D0 = new Vector3f(); private final Vector3f E = new Vector3f();

		@Override
		boolean update(ClientLevel level, float a, float pt) {
			float t = a / 20f;
			// Ends on its own after 146 ticks if no state 0 came.
			if (endAt < 0 && a > 146) endAt = a;
			// Everything sinks over 10 ticks after the end, and the growth is removed 12 ticks
			// after it.
			float sink = endAt < 0 ? 0 : CamaraRig.sm((a - endAt) / 10f);
			if (endAt >= 0 && a - endAt > 12) return false;

			for (int i = 0; i < ground.size(); i++) {
				float[] d = gdef.get(i);
				CamaraRig.Strand s = ground.get(i);
				final float curl = d[4], ph = d[5];
				// Each tentacle starts 0.25 below its root, heading outward and up; the callback
				// passes each direction to CamaraRig.rot about Y with the curl plus a sway, then
				// lowers its y by 0.12.
				CamaraRig.fk(s.p, s.n, s.L, L0.set(d[0], -0.25f, d[1]),
						D0.set(Mth.cos(d[2]), 0.45f, Mth.sin(d[2])),
						(k, dd) -> {
							CamaraRig.rot(dd, 0, 1, 0, curl + 0.06f * Mth.sin(t * 2f + k + ph));
							dd.y -= 0.12f;
						});
				// Wall casts rotate the points onto the face normal; ground casts follow the
				// terrain point by point.
				if (surface) {
					for (int k = 0; k <= s.n; k++) toN.transform(s.p[k]);
				} else snap(s);
				// Each tentacle appears after its own delay d[3].
				s.g = CamaraRig.sm((a - d[3]) / 6f) * (1 - sink);
			}

			for (Link lk : links) {
				// Created once per link; the strands also go into strands, so the base draw
				// renders them.
				CamaraRig.Strand[] cs = coils.computeIfAbsent(lk, k -> {
					CamaraRig.Strand[] arr = new CamaraRig.Strand[4];

					for (int q = 0; q < 3; q++) {
						arr[q] = new CamaraRig.Strand(r, 14, 0.20f, 0.13f, 0.05f, 0);
						arr[q].kink = 0.05f;
						arr[q].flex = 0;
						arr[q].k1 = 260;
						strands.add(arr[q]);
					}
					arr[3] = new CamaraRig.Strand(r, 10, 0.30f, 0.18f, 0.10f, 0);
					strands.add(arr[3]);
					return arr;
				});
				// Uses the stored entity while it is still present, else looks it up by id; a
				// missing entity leaves that link's strands as they were.
				Entity e = lk.entity() != null && !lk.entity().isRemoved() ? lk.entity() : level.getEntity(lk.entityId());
				if (e == null) continue;

				// Interpolated entity feet, converted into the growth's local frame.
				double ex = Mth.lerp(pt, e.xo, e.getX()), ey = Mth.lerp(pt, e.yo, e.getY()), ez = Mth.lerp(pt, e.zo, e.getZ());
				local(ex, ey, ez, E);
				// Coils sit just outside the entity's width and climb 65 percent of its height, at
				// most 1.4.
				float rad = e.getBbWidth() * 0.55f + 0.12f;
				float hh = Math.min(e.getBbHeight() * 0.65f, 1.4f);
				// Age since this link arrived, so each coil grows in over its own 6 ticks.
				float la = a - (lk.time() - born);
				float g = CamaraRig.sm(la / 6f) * (1 - sink);

				for (int q = 0; q < 3; q++) {
					CamaraRig.Strand s = cs[q];

					for (int k = 0; k <= s.n; k++) {
						float u = (float) k / s.n;
						// Each coil winds 1.2 turns from 0.35 below the feet up to hh; the three
						// coils are 120 degrees apart and turn with time.
						float ang = q * 6.2831855f / 3f + u * 2.4f * (float) Math.PI + t * 0.6f;
						s.p[k].set(E.x + Mth.cos(ang) * rad, E.y - 0.35f + u * (hh + 0.35f), E.z + Mth.sin(ang) * rad);
					}

					s.g = g;
				}

				CamaraRig.Strand teth = cs[3];
				// The tether runs from the link's reported point to the entity's feet.
				Vector3f at = local(lk.at().x, lk.at().y, lk.at().z, new Vector3f());

				for (int k = 0; k <= 14; k++) {
					float u = k / 14f;
					poly[k].set(at).lerp(E, u);
					// Sags along a half sine: 0.30 low at both ends and 0.05 low in the middle.
					poly[k].y += -0.30f + 0.25f * Mth.sin(u * 3.1415927f);
				}

				// s.L comes from the sagging path's length over n, floored at 0.05.
				teth.L = Math.max(0.05f, CamaraRig.polyLen(poly, 15) / teth.n);
				CamaraRig.resample(poly, 15, teth.n, teth.L, teth.p);
				teth.g = g;
			}
			return true;
		}

		@Override
		void tick(ClientLevel level, int a) {
			// For the first 8 ticks, dirt over the disc; in ground casts each point is lifted to
			// the terrain first.
			if (a < 8) {
				for (int i = 0; i < 8; i++) {
					float rr = R * Mth.sqrt(RND.nextFloat()), an = RND.nextFloat() * 6.2831853f;

					Vector3f o = toN.transform(new Vector3f(Mth.cos(an) * rr, 0.05f, Mth.sin(an) * rr));
					Vec3 q = pos.add(o.x, o.y, o.z);
					if (!surface) q = q.add(0, groundRel(q.x, q.z), 0);
					dirtN(level, q, gstate, nrm, 0.25);
				}
			}
			// On half of the ticks, an ember from a random strand point.
			if (RND.nextInt(2) == 0) {
				Vec3 p = randomPoint();
				if (p != null) ember(level, p, 0.03);
			}
		}
	}

    static final class Wings extends Growth {
        /**
         * Owner entity id, packed in d.x.
         */
        final int owner;
        /**
         * Passive wings follow CamaraWingFlight flight data with limp strand settings; active ones
         * only open and close on a timer.
         */
        final boolean passive;

        /** per-membrane sign, steer k, flap phase */
        final int[] sg = new int[6], kk = new int[6];
        /**
         * Random sway phase per membrane.
         */
        final float[] ph = new float[6];

        /* folding */
        float closeAt = -1;
        /**
         * Spread and sweep values with their velocities, stepped by CamaraWingFlight.spring each
         * frame.
         */
        float spread = 0, spreadV;
        float sweep, sweepV;

        float flapA, flapV; // spring: a fast flare kick that settles like a damped stroke

        float lastA = -1; // last render age, -1 before the first frame
        /**
         * Game time of the last flap event already applied to flapV, so each event kicks once.
         */
        long lastFlapEv = -1;

        /**
         * True between states 9 and 10; forces full spread and no sweep.
         */
        boolean firing;
        final float bornAge;

        Wings(int id, Vec3 p, Vec3 d, ClientLevel level) {
            super(id, p, d);
            owner = (int) Math.round(d.x);
            passive = d.y > 0.5;
            bornAge = d.z > 0.5 ? -18 : 0; // skips the fade-in
            int i = 0;
            // Three membranes per side, sign 1 then -1, with k = 0, 1, 2 each, stored at indexes
            // 0..5 to match strands.
            for (int s : new int[]{ 1, -1 })
                for (int k = 0; k < 3; k++) {
                    sg[i] = s;
                    kk[i] = k;
                    ph[i] = r.nextFloat() * 6;
                    var st = new CamaraRig.Strand(r, (new int[]{ 10, 9, 7 })[k], 0.24f, 0.2f - 0.02f * k, 0.035f, 0);
                    if (passive) { // limp membrane - heavy, swaying, weak float-back
                        st.k0 = 2600;
                        st.k1 = 34;
                        st.damp = 0.32f;
                        st.kink = 0.1f;
                        st.curl = 0;
                    }
                    strands.add(st);
                    i++;
                }
        }

        @Override void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
            // Codes from 20 up carry 20 + dir * 2 + flip: 25 gives dir 2 with flip, 24 gives dir 2
            // without.
            if (st >= 20) { // 20 + dir*2 + flip
                int c = (st - 20) / 2;
                CamaraWingFlight.remote(owner, c, (st - 20) % 2 == 1);
                return;
            }
            if (st == 9) { firing = true; return; }
            if (st == 10) { firing = false; return; }
            // The first state 0 or 1 starts the fold.
            if ((st == 1 || st == 0) && closeAt < 0)
                closeAt = level.getGameTime() - born;
        }

        /**
         * Presence for veins: opens over 18 ticks from bornAge and fades over 14 after closing;
         * with bornAge -18 it is already 1 at age 0.
         */
        float presence(float a) {
            float open = CamaraRig.sm((a - bornAge) / 18.0f);
            return closeAt < 0 ? open : open * (1 - CamaraRig.sm((a - closeAt) / 14.0f));
        }

        /* scratch */
        private final Vector3f ST = new Vector3f(), D0 = new Vector3f(), T1 = new Vector3f(), PV = new Vector3f();
        private final Vector3f BX = new Vector3f(), BY = new Vector3f(), BZ = new Vector3f();

        @Override boolean update(ClientLevel level, float a, float pt) {
            Entity e = level.getEntity(owner);
            // Removed as soon as the owner is gone.
            if (e == null || e.isRemoved()) return false;
            // Active wings fold on their own after 128 ticks; passive ones wait for a state.
            if (!passive && closeAt < 0 && a > 128.0f)
                closeAt = a;
            if (closeAt >= 0 && a - closeAt > 11.0f) return false;

            // Opens over 8 ticks and folds over 10; removal comes 11 ticks after closing starts.
            float open = CamaraRig.sm((a - bornAge) / 8.0f) * (closeAt < 0 ? 1 : 1 - CamaraRig.sm((a - closeAt) / 10.0f));
            float t = a / 20f;

            // A passive wing can root on a back position from GroundIdleFx, which also fills the
            // BX, BY, BZ basis; otherwise the owner frame is used.
            Vec3 back = passive ? GroundIdleFx.backWorld(owner, BX, BY, BZ) : null;
            if (back != null) {
                ox = back.x; oy = back.y; oz = back.z;
                fx = 0; fz = 1;
            } else ownerFrame(this, e, pt);

            float fold = 0, swp = 0, up0 = 0, glideK = 0, flutter = 0, bankL = 0;
            CamaraWingFlight.V fv = passive ? CamaraWingFlight.vis(owner) : null;
            if (passive) {
                // Seconds since the last frame, from the change in render age, clamped to 0.1; the
                // first frame assumes 0.05.
                float dt = lastA < 0 ? 0.05f : Mth.clamp((a - lastA) / 20f, 0, 0.1f);
                lastA = a;
                // flight weight, glide and tuck, interpolated - full tuck collapses into the body
                float fly = fv == null ? 0 : Mth.lerp(pt, fv.wO, fv.w);
                float gl = fv == null ? 0 : Mth.lerp(pt, fv.glideO, fv.glide);
                float tk = fv == null ? 0 : Mth.lerp(pt, fv.tuckWO, fv.tuckW);
                double speed = fv == null ? 0 : fv.vel.length();
                // Firing forces full spread and no sweep; otherwise spread follows the flight
                // weight, reduced by up to 90 percent when tucked.
                float spT = firing ? 1 : fly * (1 - tk * 0.9f);
                float swT = firing ? 0 : Math.max(tk * 1.15f, fly * gl * 0.22f);
                float[] r = CamaraWingFlight.spring(spread, spreadV, spT, 6.0f, dt);
                spread = r[0]; spreadV = r[1];
                r = CamaraWingFlight.spring(sweep, sweepV, swT, 6.5f, dt);
                sweep = r[0]; sweepV = r[1];
                // every flap event kicks the stroke, once
                if (fv != null) {
                    // The newest of the three event times; it is applied only within 2 ticks of
                    // happening and only once.
                    long ev = Math.max(fv.flapAt, Math.max(fv.powerAt, fv.kickAt));
                    if (ev != lastFlapEv && ev >= 0 && level.getGameTime() - ev <= 2) {
                        lastFlapEv = ev;
                        // Subtracts a kick by event type: power 15, perfect 12.5, hover 7.5,
                        // otherwise 10.
                        flapV -= ev == fv.powerAt ? 0.75f * 20 : fv.perfect ? 0.625f * 20 : fv.hover ? 0.375f * 20 : 0.5f * 20;
                    }
                }
                if (dt > 0) {
                    // dt = 0.05 gives 5 steps of 0.01 seconds.
                    int n = Math.max(1, (int) Math.ceil(dt / 0.01f)); // 100Hz substeps - a long dt must not blow the spring up
                    float h = dt / n;
                    for (int k = 0; k < n; k++) {
                        // Damped spring toward 0 with stiffness 55 and damping 5.5.
                        flapV += (-55f * flapA - 5.5f * flapV) * h;
                        flapA += flapV * h;
                    }
                }
                // fold is the unspread part: spread 0.3 gives fold 0.7.
                fold = 1 - spread;
                swp = sweep;
                glideK = fly * gl * (1 - tk);
                up0 = fly * (1 - gl) * (1 - tk);
                // Flutter starts above speed 0.6 and is full at 1.8, scaled by the flight weight.
                flutter = (float) Mth.clamp((speed - 0.6) / 1.2, 0, 1) * fly; // flight only
                bankL = fv == null ? 0 : Mth.lerp(pt, fv.bankO, fv.bank) * Mth.DEG_TO_RAD * fly; // fades out with flight
            }
            // Final copies captured by the per-segment callback.
            final float fk0 = fold, sw0 = swp, fa = passive ? flapA : 0, up = up0, gk = glideK, flu = flutter, bk = bankL;
            for (int i = 0; i < 6; i++) {
                int s = sg[i], k = kk[i];
                float p = ph[i];
                var st = strands.get(i);
                int nn = st.n;
                T1.set(0.5f * s, 1, -0.35f).normalize(); // target direction, up and back
                if (back != null) ST.set(0.12f * s, 0, -0.02f); // shallow root on the upper back
                else ST.set(0.15f * s, 1.38f, -0.22f); // shoulder blades
                // Builds each membrane from its root with an outward start direction that drops
                // with k; the callback passes every segment direction through steer and a chain of
                // CamaraRig.rot calls for sway, fold, lift, glide, flap, bank, sweep and flutter,
                // in that order.
                CamaraRig.fk(st.p, nn, st.L, ST, D0.set(0.9f * s, 0.35f - 0.15f * k, -0.3f), (q, d) -> {
                    // the root segment takes the full turn, later segments a tenth
                    float rootK = q == 0 ? 1 : 0.1f;
                    CamaraRig.steer(d, T1, (0.09f + 0.02f * k) * (1 - 0.6f * fk0));
                    CamaraRig.rot(d, 0, 0, 1, s * (0.07f * Mth.sin(t * 1.6f - q * 0.5f + p) * (1 - 0.5f * sw0) + (1 - open) * 0.9f + (q >= nn - 3 ? 0.15f : 0))); // sway + closing droop
                    CamaraRig.rot(d, 0, 1, 0, 0.05f * Mth.sin(t * 0.9f - q * 0.4f + p));
                    if (fk0 > 0.001f) {
                        CamaraRig.rot(d, 0, 1, 0, s * fk0 * (q == 0 ? 1.2f : 0.1f)); // fold
                        CamaraRig.rot(d, 0, 0, 1, -s * fk0 * (q == 0 ? 0.5f : 0.05f));
                    }
                    if (up > 0.001f) CamaraRig.rot(d, 0, 0, 1, s * up * 0.32f * rootK); // lift while flying, not gliding
                    if (gk > 0.001f) { // glide - root dips, the rest ripples
                        CamaraRig.rot(d, 0, 0, 1, s * gk * (q == 0 ? -0.18f : 0.03f * Mth.sin(t * 5 - q * 0.7f + p)));
                        CamaraRig.rot(d, 0, 1, 0, -s * gk * 0.12f * rootK);
                    }
                    CamaraRig.rot(d, 0, 0, 1, s * fa * (q == 0 ? 1.0f : 0.06f)); // flap stroke, mostly at the root
                    CamaraRig.rot(d, 0, 1, 0, -s * Math.min(0, fa) * 0.3f * rootK); // flare only
                    CamaraRig.rot(d, 0, 0, 1, -bk * 0.35f * rootK); // bank
                    if (sw0 > 0.001f) CamaraRig.rot(d, 0, 1, 0, s * sw0 * (q == 0 ? 1.05f : 0.06f)); // sweep
                    if (flu > 0.001f) CamaraRig.rot(d, 0, 0, 1, flu * 0.09f * Mth.sin(t * 19 + q * 1.3f + p) * ((float) q / nn)); // flutter at speed, growing toward the tip
                });
                if (back != null) // ground: map owner-local points onto the back basis
                    for (int q = 0; q <= nn; q++) {
                        Vector3f v = st.p[q];
                        // Each local point becomes BX * x + BY * y + BZ * z in the back basis.
                        PV.set(BX).mul(v.x).fma(v.y, BY).fma(v.z, BZ);
                        v.set(PV);
                    }
                st.g = open;
            }
            // Passive wings on a player in flight pitch with the body: every point turns about the
            // point half the body height above the origin.
            if (passive && back == null && e instanceof Player pl) {
                Quaternionf q = CamaraWingFlight.attachTilt(pl, pt); // the whole wing pitches with the body
                if (q != null) {
                    float cy = pl.getBbHeight() * 0.5f;
                    for (var st : strands) for (int k = 0; k <= st.n; k++) {
                        Vector3f v = st.p[k];
                        PV.set(v.x, v.y - cy, v.z).rotate(q);
                        v.set(PV.x, PV.y + cy, PV.z);
                    }
                }
            }
            glowK = 1.2f;

            return true;
        }

        /**
         * Game time of the last flap sound, so each flap event plays once.
         */
        long lastFlapSound = -100;

        @Override void tick(ClientLevel level, int a) {
            // Passive wings shed an ember one tick in three, active ones one tick in two, only
            // from strands whose g is above 0.5.
            if (RND.nextInt(passive ? 3 : 2) == 0) {
                var s = strands.get(RND.nextInt(strands.size()));
                if (s.g > 0.5f) ember(level, world(s.tip(new Vector3f())), 0.02);
            }
            if (!passive) return;
            var fv = CamaraWingFlight.vis(owner);
            var e = level.getEntity(owner);
            if (fv != null && e != null) {
                long now = level.getGameTime();
                long ev = Math.max(fv.flapAt, Math.max(fv.powerAt, fv.kickAt));
                if (ev > lastFlapSound && now - ev <= 1) { // one shot per flap event
                    lastFlapSound = ev;
                    boolean pw = ev == fv.powerAt;
                    // Power flaps are loud and low, hover flaps quiet, the rest in between.
                    level.playLocalSound(e.getX(), e.getY() + 1.4, e.getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS,
                            pw ? 1f : fv.hover ? 0.3f : 0.55f, (pw ? 0.75f : 1.3f) + RND.nextFloat() * 0.15f, false);
                    for (int i = 0; i < (fv.hover ? 2 : 6); i++) { // ash and embers shaken off the tips
                        var s = strands.get(RND.nextInt(strands.size()));
                        if (s.g > 0.5f) {
                            Vec3 tp = world(s.tip(new Vector3f()));
                            if (i % 2 == 0) ash(level, tp, -0.08);
                            else ember(level, tp, -0.05);
                        }
                    }
                    // Within 3 blocks of the ground, a ring of smoke puffs at radius 1.2 on the
                    // surface below: 5 when hovering, 10 otherwise.
                    double gy = groundY(level, e.getX(), e.getY(), e.getZ());
                    if (e.getY() - gy < 3) // low: downdraft smoke ring on the ground
                        for (int i = 0; i < (fv.hover ? 5 : 10); i++) {
                            double an = i / (fv.hover ? 5.0 : 10) * Math.PI * 2 + RND.nextDouble();
                            smoke(level, new Vec3(e.getX() + Math.cos(an) * 1.2, gy + 0.1, e.getZ() + Math.sin(an) * 1.2),
                                    0.6f);
                        }
                }
                if (fv.flying && fv.vel.length() > 0.9) // trailing embers from two tips at speed
                    for (int i = 0; i < 2; i++) {
                        // Strands 0 and 3 are the k = 0 membranes of the two sides.
                        var s = strands.get(i == 0 ? 0 : 3);
                        if (s.g > 0.5f) ember(level, world(s.tip(new Vector3f())), 0);
                    }
            }
        }
    }

    /* ============================== API ============================== */

    /**
     * Presence of the passive wings worn by the entity, 0 when it wears none.
     */
    public static float veins(int entityId, float pt) {
        // Returns the presence of the first matching passive Wings in insertion order; 0 with no
        // level, no growths or no match.
        var level = Minecraft.getInstance().level;
        if (level == null || GROWTHS.isEmpty()) return 0;
        for (var g : GROWTHS.values())
            if (g instanceof Wings w && w.passive && w.owner == entityId)
                return w.presence(w.age(level, pt));
        return 0;
    }

    /**
     * Thin delegates to ember, ash and hitBurst.
     */
    static void emberAt(ClientLevel l, Vec3 at, double vy) { ember(l, at, vy); }

    static void ashAt(ClientLevel l, Vec3 at, double up) { ash(l, at, up); }

    static void hitBurstAt(ClientLevel l, Vec3 at, Vec3 dir, float power) { hitBurst(l, at, dir, power); }

    /**
     * Set by the Hook constructor for the local player's mode 0 or 2 hook, and cleared by hookTick
     * when the rope lets go or the hook is gone.
     */
    static Hook localHook; // the local player's active rope

    /* rope swing tuning */
    private static final double SW_GRAVITY = 0.075;
    private static final double SW_DRAG = 0.995;
    private static final double SW_IN_BOTTOM = 0.024;
    private static final double SW_IN_TOP = 0.006;
    private static final double SW_MAX = 3.0;
    private static final double SW_MIN_ROPE = 1.0;
    private static final double SW_TAKE_UP = 0.45;
    private static final double SW_CLEARANCE = 1.1;
    private static final double SW_CLEARANCE_RATE = 0.1;
    private static final double SW_REEL = 0.28;
    private static final double SW_REDIRECT_KEEP = 0.85;
    private static final double SW_REDIRECT_MIN_LOSS = 0.08;
    private static final double SW_REDIRECT_VBLEED = 0.25;
    private static final double SW_PUMP_DEPTH = 0.9;
    private static final double SW_PUMP_RATE = 0.07;
    private static final double SW_PUMP_SPEEDUP = 1.025;
    private static final double SW_CATCH_MIN_OUT = 0.22;
    private static final double SW_CATCH_FRAC = 0.05;
    private static final double SW_CATCH_DECAY = 0.55;
    private static final double SW_DIVE_MIN_FALL = 0.7;
    private static final double SW_DIVE_KEEP = 0.95;
    private static final double SW_STEER_BOTTOM = 3.2;
    private static final double SW_STEER_TOP = 1.0;
    private static final double SW_REL_UP = 0.2;
    private static final double SW_REL_UP_GAIN = 0.16;
    private static final double SW_REL_FWD = 0.1;
    private static final double SW_REL_FWD_GAIN = 0.12;
    private static final double SW_PERFECT_UP = 0.12;
    private static final double SW_PERFECT_FWD = 0.18;
    private static final double SW_KICK_PUSH = 0.62;
    private static final double SW_KICK_UP = 0.18;
    private static final double SW_KICK_KEEP = 1.05;

    /** Current aim point of each owner's hook, keyed by owner entity id. */
    static final Map<Integer, Vec3> HOOK_AIM = new HashMap<>();

    // ── 🪝 the grappling hook: a visible, fired projectile ───────────────────────────────────
    static final class Hook extends Growth {
        /**
         * Owner entity id, mode from the ones digit, target entity id (negative for none), and the
         * ticks the hook takes to arrive.
         */
        final int owner, mode, target, travel;
        final boolean left;                  // which hand fired
        float endAt = -1;                    // when the retract starts
        boolean done, arrivedFx;             // arrivedFx: the one-shot arrival puff
        int decision;                        // set from state 4 (1) or state 11 (2)
        Vec3 sv;
        /**
         * Rope length kept by swing; 0 until the first attached tick sets it.
         */
        double len;
        /**
         * engaged is set once hookTick starts pulling or swinging; handed marks that the release
         * was already reported.
         */
        boolean engaged, handed;
        /**
         * Chest position from the previous swing tick, used to measure the real motion.
         */
        Vec3 lastCenter;
        /**
         * Velocity last set by swing, and the last wall normal for a wall kick.
         */
        Vec3 lastSet = Vec3.ZERO, wallN = Vec3.ZERO;
        /**
         * Stretch allowance after a hard catch, pump shortening and its target, and the bottom
         * factor of the previous tick.
         */
        double catchStretch, pumpOffset, pumpTarget, lastBottom;
        /**
         * True while the rope is slack and the player flies free above the anchor.
         */
        boolean ballistic;
        /**
         * Ticks of wall memory left, wall-kick cooldown, and ticks spent attached.
         */
        int wallTicks, kickCd, attachedTicks;
        final Vector3f[] poly = CamaraRig.arr(32);

        Hook(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
            super(id, pos, dir);
            this.owner  = (int) Math.round(dir.x);
            // dir.y packs the mode in its ones digit and adds 10 for the left hand: 12 gives mode
            // 2, left; 2 gives mode 2, right.
            this.mode   = (int) Math.round(dir.y) % 10;
            this.left   = dir.y >= 9.5;                 // dir.y of 10 and up marks the left hand
            this.target = (int) Math.round(dir.z);
            Entity owning = level.getEntity(owner);
            double dist = owning == null ? 8 : owning.getEyePosition().distanceTo(pos);
            // The hook covers 7.5 blocks per tick, taking at least 2 ticks: 20 blocks takes
            // ceil(2.67) = 3; a missing owner assumes 8 blocks, so 2 ticks.
            this.travel = Math.max(2, (int) Math.ceil(dist / 7.5));
            // the tether: a main line + a thin vine twisting around it
            CamaraRig.Strand main = new CamaraRig.Strand(r, 26, 0.3f, 0.085f, 0.05f, 0);
            CamaraRig.Strand vine = new CamaraRig.Strand(r, 30, 0.3f, 0.035f, 0.025f, 1);
            for (CamaraRig.Strand tt : new CamaraRig.Strand[]{main, vine}) { tt.spring = false; tt.kink = 0.03f; tt.curl = 0; tt.flex = 0; strands.add(tt); }
            // the claw: 4 prongs at the tip (shaped in update())
            for (int i = 0; i < 4; i++) { CamaraRig.Strand c = new CamaraRig.Strand(r, 6, 0.09f, 0.05f, 0.015f, 0); c.spring = false; c.kink = 0.2f; strands.add(c); }
            // a mode 0 or 2 hook fired by the local player drives the swing
            Player mine = Minecraft.getInstance().player;
            if (mine != null && mine.getId() == owner && (mode == 0 || mode == 2)) localHook = this;
        }

        @Override void onState(int state, Vec3 at, Vec3 dir, ClientLevel level) {
            // State 4 picks the pull and 11 the swing; the first state 0 starts the retract and
            // marks the hook done.
            if (state == 4) decision = 1; else if (state == 11) decision = 2;
            else if (state == 0 && endAt < 0) { endAt = level.getGameTime() - born; done = true; }
        }

        /** Where the hook is stuck: a living target's interpolated body, else the fired position. */
        Vec3 anchor(ClientLevel level, float partial) {
            // A living target gives its interpolated body at 55 percent of its height; a dead,
            // missing or unset target falls back to the spawn position.
            if (target >= 0 && level.getEntity(target) instanceof LivingEntity le && le.isAlive())
                return new Vec3(Mth.lerp(partial, le.xo, le.getX()),
                    Mth.lerp(partial, le.yo, le.getY()) + le.getBbHeight() * 0.55,
                    Mth.lerp(partial, le.zo, le.getZ()));
            return pos;
        }

        /** The firing hand: the tracked hand position from GroundIdleFx when known, else an
         *  estimate from the body turn and the view direction. */
        static Vec3 hand(Entity e, float partial, boolean left) {
            Vec3 wa = GroundIdleFx.handWorld(e.getId(), left);
            if (wa != null) return wa;
            float yaw = ((e instanceof LivingEntity l) ? Mth.rotLerp(partial, l.yBodyRotO, l.yBodyRot)
                : e.getYRot()) * Mth.DEG_TO_RAD;
            // Right vector from the body yaw; the estimated hand sits 0.36 to that side, 1.35
            // above the feet and 0.55 along the view.
            Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
            Vec3 base = new Vec3(Mth.lerp(partial, e.xo, e.getX()),
                Mth.lerp(partial, e.yo, e.getY()) + 1.35, Mth.lerp(partial, e.zo, e.getZ()));
            return base.add(right.scale(left ? -0.36 : 0.36)).add(e.getViewVector(partial).scale(0.55));
        }

        // reused scratch vectors, so shaping the tether allocates nothing
        private final Vector3f D = new Vector3f(), N1 = new Vector3f(), N2 = new Vector3f(), TMP = new Vector3f();

        /**
         * The rope is sampled from the owner's hand to the anchor, shot out with a whip wave while
         * flying, then pulled back to the hand after the retract starts.
         * Returns false once the owner is gone, the retract has finished or the life cap is reached.
         */
        @Override boolean update(ClientLevel level, float age, float partial) {
            Entity owner = level.getEntity(this.owner);
            // Lives at most 400 ticks; the retract ends 6 ticks after the end state.
            if (owner == null || owner.isRemoved() || (endAt >= 0 && age - endAt > 6) || age > 400) return false;
            Vec3 a = hand(owner, partial, left);
            Vec3 goal = anchor(level, partial);
            // Publishes the current anchor so apply and fpDirs can aim the arm at it.
            HOOK_AIM.put(this.owner, goal);
            // Origin at the hand with identity facing, so rope points are world offsets from the
            // hand.
            this.ox = a.x; this.oy = a.y; this.oz = a.z; this.fx = 0; this.fz = 1;
            // Reaches 1 when the age equals travel; after the end state the retract shrinks the
            // span over 5 ticks.
            float shoot = CamaraRig.clamp01(age / travel);
            float flee  = endAt < 0 ? 0 : CamaraRig.sm((age - endAt) / 5f);
            float span  = shoot * (1 - flee);
            Vec3 tip = a.add(goal.subtract(a).scale(span));
            D.set((float) (goal.x - a.x), (float) (goal.y - a.y), (float) (goal.z - a.z));
            // Unit direction from hand to anchor; the floor of 0.01 avoids dividing by zero.
            float len = Math.max(0.01f, D.length()); D.div(len);
            // N1 and N2 are perpendicular to D; a vertical rope falls back to +X.
            N1.set(D).cross(0, 1, 0); if (N1.lengthSquared() < 1e-4f) N1.set(1, 0, 0); N1.normalize();
            N2.set(D).cross(N1).normalize();
            // 0.35 at launch, falling to 0 on arrival, then up to 0.25 while retracting.
            float amp = (1 - shoot) * 0.35f + flee * 0.25f; // whip while flying + on the retract
            float L = len * span;

            CamaraRig.Strand main = strands.get(0), vine = strands.get(1);
            for (int i = 0; i < 32; i++) {
                // The envelope t * (1 - t) * 4 is zero at both ends and 1 in the middle, so the
                // hand and the tip stay put.
                float t = i / 31f, whip = amp * Mth.sin(t * 9 - age * 1.4f) * t * (1 - t) * 4;
                poly[i].set(D).mul(t * L).fma(whip, N1);
            }
            main.L = Math.max(0.02f, CamaraRig.polyLen(poly, 32) / main.n);
            CamaraRig.resample(poly, 32, main.n, main.L, main.p);
            // The line shows fully once the span passes 0.02, and not at all before.
            main.g = span > 0.02f ? 1 : 0;
            for (int i = 0; i < 32; i++) {
                // The vine circles the main line at radius 0.07, turning 4.5 radians per block
                // plus a drift over time.
                float t = i / 31f, twist = t * L * 4.5f + age * 0.3f;
                float whip = amp * Mth.sin(t * 9 - age * 1.4f) * t * (1 - t) * 4;
                poly[i].set(D).mul(t * L).fma(whip, N1).fma(Mth.cos(twist) * 0.07f, N1).fma(Mth.sin(twist) * 0.07f, N2);
            }
            vine.L = Math.max(0.02f, CamaraRig.polyLen(poly, 32) / vine.n);
            CamaraRig.resample(poly, 32, vine.n, vine.L, vine.p);
            vine.g = main.g;

            // the claw opens at the tip after arrival and closes on the retract (none in mode 3)
            float grip = mode == 3 ? 0 : CamaraRig.sm((age - travel) / 3f) * (1 - flee);
            // Tip position relative to the hand, which is the frame origin.
            Vector3f tipLoc = TMP.set((float) (tip.x - a.x), (float) (tip.y - a.y), (float) (tip.z - a.z));
            for (int i = 0; i < 4; i++) {
                // Four prongs 90 degrees apart, each pulled back along the rope by up to 0.3 and
                // bowed out by 0.32 * sin(2.4 t).
                CamaraRig.Strand c = strands.get(2 + i); float ang = i * Mth.HALF_PI + 0.4f;
                for (int j = 0; j <= c.n; j++) {
                    float t = j / (float) c.n, bow = 0.32f * Mth.sin(t * 2.4f);
                    c.p[j].set(tipLoc).fma(-0.3f * t * t, D) // pull back so they flare at the tip
                        .fma(Mth.cos(ang) * bow, N1).fma(Mth.sin(ang) * bow, N2);
                }
                c.L = 0.09f; c.g = grip;
            }
            this.glowK = 1.1f;
            return true;
        }

        @Override void tick(ClientLevel level, int age) {
            Entity owner = level.getEntity(this.owner);
            if (owner == null) return;
            Vec3 a = anchor(level, 0);
            // The arrival burst plays once, when the age reaches travel, except in mode 3.
            if (!arrivedFx && age >= travel && mode != 3) { // a burst of smoke where the hook lands
                arrivedFx = true;
                for (int i = 0; i < 8; i++) { CamaraClient.smoke(level, a, 0.5f); CamaraClient.ember(level, a, 0.05); }
            }
            // On half of the ticks, an ember from a random point of the main line while it shows.
            if (RND.nextInt(2) == 0 && strands.get(0).g > 0.0f) { // embers shedding off the tether
                CamaraRig.Strand t = strands.get(0); int j = RND.nextInt(t.n);
                CamaraClient.ember(level, world(t.p[j]), 0.02);
            }
        }
    }

    /**
     * One tick of the rope swing.
     *
     * @return 0 while grounded, 1 while still swinging or after a wall kick, 2 when the rope is released
     */
    private static int swing(LocalPlayer player, Hook camara, Vec3 anchor, boolean hookUp) {
        Minecraft mc = Minecraft.getInstance();
        // Works on a chest point 1 block above the feet.
        Vec3 chest = player.position().add(0, 1.0, 0);
        // Velocity is the real chest displacement since last tick, so collisions and outside
        // forces are included; the first tick uses the motion vector.
        Vec3 prev = camara.lastCenter != null ? chest.subtract(camara.lastCenter) : player.getDeltaMovement();
        camara.lastCenter = chest;
        camara.attachedTicks++;
        if (camara.kickCd > 0) camara.kickCd--;
        if (camara.wallTicks > 0) camara.wallTicks--; // wall memory fades over ~5t
        // remember the wall we ran into, so a jump within a few ticks kicks off it
        if (player.horizontalCollision && camara.lastSet.horizontalDistanceSqr() > 0.0001) {
            Vec3 hd = new Vec3(camara.lastSet.x, 0, camara.lastSet.z).normalize();
            BlockHitResult hit = player.level().clip(new ClipContext(
                chest, chest.add(hd), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection().getAxis().isHorizontal()) {
                camara.wallN = new Vec3(hit.getDirection().getStepX(), 0, hit.getDirection().getStepZ());
                camara.wallTicks = 5;
            }
        }

        // to points from the anchor to the chest.
        Vec3 to = chest.subtract(anchor);
        double dist = to.length();
        // The rope length starts as the current distance, at least 2.
        if (camara.len <= 0) camara.len = Math.max(2, dist);

        // While the key watcher is idle, the rope lets go by itself after 3 attached ticks.
        boolean autoRelease = watchAge < 0 && camara.attachedTicks > 3;
        // A jump after 2 attached ticks, or the auto release, ends the swing with either a wall
        // kick or a release boost.
        if ((hookUp && camara.attachedTicks > 2) || autoRelease) {
            // wall kick: cut the velocity into the wall, then push off it and up
            if (hookUp && camara.wallTicks > 0 && camara.kickCd == 0) {
                Vec3 wn = camara.wallN, push = prev;
                // wn points out of the wall, so a negative dot product is motion into it, and that
                // part is removed.
                double into = push.dot(wn); if (into < 0) push = push.subtract(wn.scale(into)); // kill the slam
                // Then 5 percent faster, 0.62 away from the wall and 0.18 up.
                push = push.scale(1.05).add(wn.scale(0.62)).add(0, 0.18, 0);
                player.setDeltaMovement(push);
                camara.lastSet = push; camara.kickCd = 8; camara.wallTicks = 0; camara.catchStretch = 0;
                player.level().playLocalSound(player.getX(), player.getY(), player.getZ(),
                    SoundEvents.MANGROVE_ROOTS_STEP, SoundSource.PLAYERS, 1, 1.2f, false);
                return 1;
            }
            // release: an upward + forward boost, bigger in the sweet spot (rising at a moderate angle, fast)
            double spd = prev.length();
            // elev is the sine of the climb angle, clamped, and 0 when nearly still.
            double elev = spd > 1e-4 ? Mth.clamp(prev.y / spd, -1, 1) : 0; // vertical part of the direction
            double lift = Math.max(0, elev);
            // The sweet spot is rising at roughly 17 to 53 degrees faster than 0.55 per tick.
            boolean flick = prev.y > 0 && elev > 0.3 && elev < 0.8 && spd > 0.55; // sweet spot
            // At elev 0.5 in the sweet spot: hv = 0.2 + 0.08 + 0.12 = 0.40 and, on the next line,
            // ph = 0.1 + 0.06 + 0.18 = 0.34.
            double hv = 0.2 + 0.16 * lift + (flick ? 0.12 : 0); // upward boost
            double ph = 0.1 + 0.12 * lift + (flick ? 0.18 : 0); // forward boost
            Vec3 flat = new Vec3(prev.x, 0, prev.z);
            // Downward motion is dropped before the boost is added.
            Vec3 kick = new Vec3(prev.x, Math.max(0, prev.y) + hv, prev.z);
            if (flat.lengthSqr() > 0.01) kick = kick.add(flat.normalize().scale(ph));
            player.setDeltaMovement(kick);
            player.fallDistance = 0;
            if (flick) { // a snap sound + a small ember burst on the sweet spot
                player.level().playLocalSound(player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.8f, 1.5f, false);
                for (int i = 0; i < 6; i++) CamaraClient.ember((ClientLevel) player.level(), chest, 0.06);
            }
            return 2;
        }
        // On the ground the rope applies nothing and returns 0.
        if (player.onGround()) return 0;

        // slack: above the anchor and not falling, fly free; otherwise take the slack in
        boolean slackNow = camara.len + camara.pumpOffset > dist + 0.02;
        // Slack above the anchor while not falling starts free flight, which lasts while slack; a
        // taut rope clears it.
        if (slackNow && chest.y > anchor.y - 0.3 && (prev.y > -0.05 || camara.ballistic)) camara.ballistic = true;
        else if (!slackNow) camara.ballistic = false;
        // Otherwise slack is taken in by up to 0.45 per tick, never below the current distance.
        if (slackNow && !camara.ballistic) camara.len = Math.max(dist - camara.pumpOffset, camara.len - 0.45);
        // shorten the rope when dropping onto ground below
        if (prev.y < 0 && chest.y < anchor.y
                && !player.level().noCollision(player, player.getBoundingBox().move(0, -1.1, 0)))
            camara.len = Math.max(1, camara.len - 0.1);
        // Length before reeling and pumping, used for the speed-up after shortening.
        double lenBefore = camara.len;
        // Sneak reels in 0.28 per tick, down to 2.
        boolean reeling = mc.options.keyShift.isDown() && camara.len > 2;
        if (reeling) camara.len = Math.max(2, camara.len - 0.28);
        // Unit vector from anchor to chest; straight down when on the anchor.
        Vec3 radial = dist > 1e-6 ? to.scale(1 / dist) : new Vec3(0, -1, 0);
        // 1 directly below the anchor, 0 level with it or above.
        double bottom = Math.max(0, -radial.y); // 1 at the bottom of the arc
        Vec3 input = swingInput(player);
        Vec3 tangentVel = prev.subtract(radial.scale(prev.dot(radial)));
        // pumping: steering along the swing near the bottom shortens the rope a little
        boolean pumping = !reeling && !camara.ballistic && input.lengthSqr() > 0.01 && tangentVel.lengthSqr() > 0.04
            && input.normalize().dot(tangentVel.normalize()) > 0.35;
        // Steering along the swing near the bottom (bottom above 0.9, within about 26 degrees of
        // straight down) aims for a rope 0.9 shorter; leaving the bottom zone or stopping releases
        // it.
        if (pumping && bottom > 0.9) camara.pumpTarget = -0.9;
        else if (bottom < 0.8 || !pumping) camara.pumpTarget = 0;
        double pumpBefore = camara.pumpOffset;
        // The offset moves at most 0.07 per tick, so a full pump takes 13 ticks.
        camara.pumpOffset += Mth.clamp(camara.pumpTarget - camara.pumpOffset, -0.07, 0.07);
        // Free length now and before this tick, each at least 1.
        double freeLength = Math.max(1, camara.len + camara.pumpOffset);
        double freeBefore = Math.max(1, lenBefore + pumpBefore);
        double overrun = reeling ? 0.38 : 0.02;
        // If the chest is already beyond the free length plus a tolerance, the rope lengthens to
        // match; reeling allows 0.38, otherwise 0.02.
        if (dist > freeLength + overrun + camara.catchStretch) {
            freeLength = dist - overrun - camara.catchStretch;
            camara.len = freeLength - camara.pumpOffset;
        }
        prev = prev.add(0, -0.075, 0); // gravity
        if (input.lengthSqr() > 1e-6) {
            Vec3 tan = input.subtract(radial.scale(input.dot(radial)));
            if (tan.lengthSqr() > 1e-6) {
                // Steering push from 0.006 level with the anchor to 0.024 at the bottom, cubed so
                // it rises sharply near the bottom.
                double acc = 0.006 + 0.018000000000000002 * bottom * bottom * bottom;
                prev = prev.add(tan.normalize().scale(acc * Math.min(1.0, input.length())));
            }
        }
        prev = prev.scale(0.995);
        // holding forward turns the swing towards the look direction, faster near the bottom
        if (mc.options.keyUp.isDown() && !mc.options.keyDown.isDown() && !camara.ballistic
                && prev.horizontalDistanceSqr() > 0.09) {
            // Holding forward without back turns the horizontal velocity toward the look direction
            // by at most 1 degree plus 2.2 at the bottom per tick, unless the look is more than
            // 150 degrees off.
            Vec3 look = player.getLookAngle();
            double diff = Mth.wrapDegrees(Math.toDegrees(Math.atan2(look.z, look.x) - Math.atan2(prev.z, prev.x)));
            if (Math.abs(diff) < 150) {
                double max = 1 + 2.2 * bottom;
                double turn = Math.toRadians(Mth.clamp(diff, -max, max));
                double cos = Math.cos(turn), sin = Math.sin(turn);
                prev = new Vec3(prev.x * cos - prev.z * sin, prev.y, prev.x * sin + prev.z * cos);
            }
        }
        Vec3 wanted = chest.add(prev);
        // The next position would lie beyond the free length.
        boolean tension = wanted.distanceTo(anchor) > freeLength;
        // Taut this tick and beyond last tick's length: the rope just caught.
        boolean catchNow = !reeling && tension && wanted.distanceTo(anchor) > freeBefore + 0.0001;
        double outward = prev.dot(radial);
        // a hard catch lets the rope stretch a little
        if (catchNow && outward > 0.22 && camara.catchStretch < 0.01) {
            camara.catchStretch = Math.min(freeLength * 0.05, (outward - 0.1) * 0.7);
            if (outward > 0.45) {
                player.level().playLocalSound(anchor.x, anchor.y, anchor.z, SoundEvents.MANGROVE_ROOTS_STEP,
                    SoundSource.PLAYERS, 0.6f + (float) Math.min(0.6, outward), 0.7f, false);
            }
        }
        double speedBefore = prev.length();
        Vec3 velBefore = prev;
        // Pulls the next position back onto the sphere around the anchor.
        Vec3 predicted = constrainRope(wanted, anchor, freeLength + camara.catchStretch);
        // The stretch decays 45 percent per tick and is zeroed below 0.005.
        camara.catchStretch *= 0.55;
        if (camara.catchStretch < 0.005) camara.catchStretch = 0;
        // New velocity from the chest to the constrained point.
        prev = predicted.subtract(chest);
        // give part of the speed lost on the catch back horizontally
        if (catchNow) {
            double after = prev.length();
            double loss = speedBefore - after;
            Vec3 hor = new Vec3(prev.x, 0, prev.z);
            if (after > 1e-6 && loss > 0.08 && hor.lengthSqr() > 1e-6) {
                double keep = 0.85 * Math.min(1.0, freeLength / 3.0);
                Vec3 boost = hor.normalize().scale(loss * keep);
                if (Math.abs(prev.y) > 1e-6) boost = boost.add(0, Math.signum(prev.y) * loss * keep * 0.25, 0);
                prev = prev.add(boost);
            }
        }
        // catching a fast fall keeps most of the speed, turned along the swing
        if (catchNow && velBefore.y < -0.7 && speedBefore > 1.0) {
            double after = prev.length();
            double want = Math.min(3.0, speedBefore * 0.95);
            if (after > 0.0001 && want > after) {
                double rs = prev.dot(radial);
                Vec3 tg = prev.subtract(radial.scale(rs));
                double ts = tg.length();
                if (ts > 0.0001) prev = radial.scale(rs).add(tg.scale(Math.sqrt(Math.max(0, want * want - rs * rs)) / ts));
            }
        }
        // a shorter rope swings faster
        if (camara.len < lenBefore - 1e-6 && tension) {
            double f = Math.min(1.03, Math.pow(lenBefore / Math.max(camara.len, 1.0), 0.35));
            double rs = prev.dot(radial);
            prev = radial.scale(rs).add(prev.subtract(radial.scale(rs)).scale(f));
        }
        // Pump shortening gives the same tangential speed-up, capped at 1.025, while taut and not
        // in free flight.
        if (camara.pumpOffset < pumpBefore - 1e-6 && !camara.ballistic && dist > freeLength - 0.05) {
            double oldR = freeLength - (camara.pumpOffset - pumpBefore);
            double f = Math.min(1.025, oldR / Math.max(1.0, freeLength));
            double rs = prev.dot(radial);
            prev = radial.scale(rs).add(prev.subtract(radial.scale(rs)).scale(f));
        }
        double speed = prev.length();
        // Speed cap of 3 blocks per tick.
        if (speed > 3.0) { prev = prev.scale(3.0 / speed); speed = 3.0; }
        // a swoosh when passing the bottom of the arc at speed
        if (camara.lastBottom > 0.95 && bottom < camara.lastBottom && speed > 0.9) {
            player.level().playLocalSound(player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.35f + (float) Math.min(0.5, speed * 0.2), 0.6f, false);
        }
        camara.lastBottom = bottom;
        // Applies the velocity, remembers it for wall detection, and clears fall distance.
        player.setDeltaMovement(prev);
        camara.lastSet = prev;
        player.fallDistance = 0;
        return 1;
    }

    /**
     * Beyond the rope length the point is pulled back to the sphere; inside it, or at the anchor,
     * it is returned unchanged.
     */
    private static Vec3 constrainRope(Vec3 wantedPos, Vec3 anchor, double length) {
        Vec3 rel = wantedPos.subtract(anchor);
        double d = rel.length();
        if (d <= length || d < 1.0E-6) return wantedPos;
        return anchor.add(rel.scale(length / d)); // tensa a corda
    }

    private static Vec3 swingInput(LocalPlayer p) {
        net.minecraft.client.Options o = net.minecraft.client.Minecraft.getInstance().options;
        // Forward minus back and left minus right, each -1, 0 or 1.
        double f = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
        double s = (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0);
        if (f == 0 && s == 0) return Vec3.ZERO;
        // Turns the key axes into world x and z by yaw: yaw 0 with forward held gives (0, 0, 1),
        // the direction faced at yaw 0.
        double yaw = Math.toRadians(p.getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        // direção de movimento no mundo a partir das teclas e do yaw
        Vec3 in = new Vec3(s * cos - f * sin, 0.0, f * cos + s * sin);
        // Diagonals are normalised so they are not stronger than one key.
        return in.lengthSqr() > 1.0 ? in.normalize() : in;
    }

    // estado por entidade [prev, cur, dx, dy, dz]
    private static final Map<Integer, float[]> SWING_TILT = new HashMap<>();
    /**
     * Players whose pose stack got a tilt push in the Pre handler; Post pops only for these,
     * keeping pushes and pops paired.
     */
    private static final Set<Integer> TILT_PUSHED = new HashSet<>();

    /**
     * First swinging hook of the owner in insertion order: decision 2 and not done.
     */
    private static Hook swingHook(int ownerId) {
        for (Growth gg : GROWTHS.values())
            if (gg instanceof Hook h && h.owner == ownerId && h.decision == 2 && !h.done) return h;
        return null;
    }

    /**
     * Each tick, entries are made for swinging hooks, then every weight moves 0.22 toward on or
     * off, filling in 5 ticks.
     */
    private static void tickSwingTilt(ClientLevel level) {
        for (Growth gg : GROWTHS.values()) {
            // New entries start at weight 0 with the stored direction pointing straight up.
            if (gg instanceof Hook h && h.decision == 2 && !h.done)
                SWING_TILT.computeIfAbsent(h.owner, k -> new float[] {0f, 0f, 0f, 1f, 0f});
        }
        SWING_TILT.entrySet().removeIf(en -> {
            final float[] s = en.getValue();
            final net.minecraft.world.entity.Entity e = level.getEntity(en.getKey());
            final Hook h = swingHook(en.getKey());
            // On only while airborne and after the hook has arrived.
            final boolean on = h != null && e != null && !e.onGround()
                    && level.getGameTime() - h.born >= h.travel; // só no ar, depois do gancho chegar
            // s[0] keeps last tick's weight for interpolation.
            s[0] = s[1];
            s[1] = on ? Math.min(1f, s[1] + 0.22f) : Math.max(0f, s[1] - 0.22f);
            // An entry is removed once it is off and both weights are 0, so it always fades out
            // fully first.
            return !on && s[1] <= 0f && s[0] <= 0f;
        });
    }

    // inclina o corpo do "para cima" até a direção da corda, com smoothstep
    static Quaternionf swingTilt(Player p, float pt) {
        final float[] s = SWING_TILT.get(p.getId());
        if (s == null) return null;
        final float b = Mth.lerp(pt, s[0], s[1]);
        if (b <= 0.001f) return null;
        final Hook h = swingHook(p.getId());
        // Direction from the body centre to the hook anchor; a near-zero vector keeps the last
        // stored direction.
        if (h != null && p.level() instanceof ClientLevel cl) {
            final Vec3 an = h.anchor(cl, pt);
            final Vec3 c = new Vec3(Mth.lerp(pt, p.xo, p.getX()),
                    Mth.lerp(pt, p.yo, p.getY()) + p.getBbHeight() * 0.5, Mth.lerp(pt, p.zo, p.getZ()));
            Vec3 d = an.subtract(c);
            if (d.lengthSqr() > 1.0e-4) {
                d = d.normalize();
                s[2] = (float) d.x; s[3] = (float) d.y; s[4] = (float) d.z; // última direção válida fica guardada
            }
        }
        // Rotation from +Y to the rope direction, then slerped from identity by the eased weight:
        // b = 0.5 gives k = 0.5, b = 0.25 gives 0.15625.
        final Quaternionf q = new Quaternionf().rotationTo(0f, 1f, 0f, s[2], s[3], s[4]);
        final float k = b * b * (3f - 2f * b); // smoothstep
        return k < 0.999f ? new Quaternionf().slerp(q, k) : q;
    }

    // peso eased do tilt
    static float swingTiltWeight(Player p, float pt) {
        // The same eased weight as swingTilt, 0 without an entry.
        final float[] s = SWING_TILT.get(p.getId());
        if (s == null) return 0f;
        final float b = Mth.lerp(pt, s[0], s[1]);
        return b * b * (3f - 2f * b);
    }

    /**
     * LOWEST priority, so the tilt is applied after other Pre handlers; it rotates about the body
     * centre.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre e) {
        final Quaternionf q = swingTilt(e.getEntity(), e.getPartialTick());
        if (q == null) return;
        final PoseStack ps = e.getPoseStack();
        ps.pushPose();
        TILT_PUSHED.add(e.getEntity().getId());
        final float cy = e.getEntity().getBbHeight() * 0.5f;
        ps.translate(0f, cy, 0f);
        ps.mulPose(q);
        ps.translate(0f, -cy, 0f);
    }

    /**
     * HIGHEST priority, so the pop comes before other Post handlers, undoing only a push made in
     * Pre.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post e) {
        if (TILT_PUSHED.remove(e.getEntity().getId())) e.getPoseStack().popPose();
    }

    /**
     * True while the local hook is not done and has a decision.
     */
    static boolean hookActive() {
        return localHook != null && !localHook.done && localHook.decision != 0;
    }

    // 0 = nada, 1 = puxando até o alvo, 2 = gancho solto neste tick
    static int hookTick(LocalPlayer p, boolean jumpPress, boolean jumpHeld) {
        // Works on a snapshot of localHook, so clearing localHook below does not change h.
        final Hook h = localHook;
        if (h == null) return 0;
        final ClientLevel level = (ClientLevel) p.level();
        // Age in whole ticks since the hook was born.
        final float a = level.getGameTime() - h.born;
        // Only a hook still in GROWTHS and not done drives the player; otherwise the tail below
        // clears it.
        if (!h.done && GROWTHS.containsValue(h)) {
            // Before arrival, or before a decision, nothing happens.
            if (!(a < h.travel) && h.decision != 0) {
                final Vec3 an = h.anchor(level, 0f);
                p.position().add(0.0, 1.1, 0.0);
                if (h.decision == 2) {
                    h.engaged = true;
                    // The jump press is passed as hookUp.
                    final int r = swing(p, h, an, jumpPress);
                    if (r == 2) {
                        h.done = true;
                        h.handed = true;
                        localHook = null;
                        // Tells the server byte 108 with true when the rope lets go.
                        SkillHoldMessage.send((byte) 108, true);
                    }
                    return r;
                }
                // Decision 1: pull the player toward the anchor.
                h.engaged = true;
                final Vec3 to = an.subtract(p.position().add(0.0, 1.0, 0.0));
                final double d = to.length();
                // The pull lasts at most 34 ticks after arrival.
                final boolean timeUp = a > h.travel + 34;
                if (!(d < 1.8) && !jumpPress && !timeUp) {
                    // 5 ticks after arrival the speed is 0.4 + 0.7 = 1.1, capped at 1.75.
                    final double sp = Math.min(1.75, 0.4 + (a - h.travel) * 0.14);
                    // Moves 40 percent of the way toward the wanted velocity each tick.
                    final Vec3 v = p.getDeltaMovement().lerp(to.normalize().scale(sp), 0.4);
                    p.setDeltaMovement(v);
                    p.fallDistance = 0f;
                    return 1;
                }
                // chegou, pulou ou estourou o tempo: solta com impulso
                Vec3 v = p.getDeltaMovement();
                // A jump keeps momentum and adds 0.3 up; otherwise the player slows to 45 percent
                // and hops 0.42.
                if (jumpPress) v = v.scale(1.15).add(0.0, 0.3, 0.0);
                else v = v.scale(0.45).add(0.0, 0.42, 0.0);
                p.setDeltaMovement(v);
                p.fallDistance = 0f;
                h.done = true;
                h.handed = true;
                localHook = null;
                SkillHoldMessage.send((byte) 108, true);
                return 2;
            }
            return 0;
        }
        // Hook removed or finished elsewhere: clear it, and report a release once if it had
        // engaged.
        localHook = null;
        if (h.engaged && !h.handed) {
            h.handed = true;
            return 2;
        }
        return 0;
    }

    // ids locais são negativos para não colidir com os do servidor
    private static int localIds = -1;

    /**
     * A player counts as busy while it has any pose entry, held or timed.
     */
    static boolean busy(int playerId) { return POSES.containsKey(playerId); }

    // efeitos locais de idle: partículas e sons na mão do jogador; o código 22 ergue um BeastG temporário
    static void idleEvent(Player pl, int code, Vec3 hand) {
        ClientLevel level = (ClientLevel) pl.level();
        switch (code) {
            case 20 -> { // brasas + crepitar
                for (int i = 0; i < 3; i++)
                    ember(level, hand.add((RND.nextDouble() - 0.5) * 0.08, 0.05, (RND.nextDouble() - 0.5) * 0.08), 0.03);
                level.playLocalSound(hand.x, hand.y, hand.z, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.PLAYERS, 0.25f, 1.3f, false);
            }
            case 21 -> { // cinzas caindo da mão
                for (int i = 0; i < 3; i++)
                    ash(level, hand.add((RND.nextDouble() - 0.5) * 0.1, -0.1, (RND.nextDouble() - 0.5) * 0.1), -0.01);
            }
            case 22 -> { // BeastG emerge do chão atrás do jogador
                // Body-facing vector from yaw: yaw 0 gives +Z.
                final float yaw = pl.yBodyRot * Mth.DEG_TO_RAD;
                final Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                // 2.8 blocks behind the player, on the ground found from 1 above the feet.
                final Vec3 b0 = pl.position().subtract(fwd.scale(2.8));
                final Vec3 base = new Vec3(b0.x, groundY(level, b0.x, pl.getY() + 1, b0.z), b0.z);
                // Local ids count down from -1, apart from the ids sent by the server.
                final int id = localIds--;
                GROWTHS.put(id, new BeastG(id, base, fwd, level));
                // After 100 ticks the LOCAL_END sweep sends it state 0, starting its own end.
                LOCAL_END.put(id, level.getGameTime() + 100L);
                level.playLocalSound(base.x, base.y, base.z, SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 0.7f, 0.85f, false);
                level.playLocalSound(base.x, base.y, base.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 0.9f, 0.6f, false);
            }
            case 23 -> { // sopro de chama curto + fumaça
                level.playLocalSound(hand.x, hand.y, hand.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35f, 1.6f, false);
                for (int i = 0; i < 9; i++) ember(level, hand, 0.06);
                for (int i = 0; i < 3; i++) smoke(level, hand, 0.3f);
            }
            case 24 -> { // brasas em volta do corpo
                for (int i = 0; i < 14; i++)
                    ember(level, pl.position().add((RND.nextDouble() - 0.5) * 0.6,
                            0.2 + RND.nextDouble() * 1.5, (RND.nextDouble() - 0.5) * 0.6), 0.03);
            }
            case 25 -> { // anel de brasas e fumaça no chão sob a mão
                // Ground under the hand, searched from half a block above it.
                final double gy = groundY(level, hand.x, hand.y + 0.5, hand.z);
                final Vec3 g = new Vec3(hand.x, gy + 0.05, hand.z);
                level.playLocalSound(g.x, g.y, g.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 0.8f, 1.1f, false);
                // Ten points on a ring of radius 0.2 to 0.8, alternating ember and smoke.
                for (int i = 0; i < 10; i++) {
                    final double an = RND.nextDouble() * Math.PI * 2;
                    final double r = 0.2 + RND.nextDouble() * 0.6;
                    final Vec3 o = g.add(Math.cos(an) * r, 0, Math.sin(an) * r);
                    if (i % 2 == 0) ember(level, o, 0.05); else smoke(level, o, 0.35f);
                }
            }
            default -> {}
        }
    }

    // mira visual local: raycast dos olhos até o bloco ou a entidade viva mais próxima
    static Vec3 aimPoint(ClientLevel level, Entity owner, Vec3 eye, Vec3 look, double range) {
        // Ray from the eye up to range, stopped at the first collider block.
        Vec3 end = eye.add(look.scale(range));
        var bh = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (bh.getType() == HitResult.Type.BLOCK) end = bh.getLocation();
        double best = eye.distanceToSqr(end);
        // Living entities other than the owner near the segment: each box, grown by 0.3, is
        // clipped against the segment, and a nearer hit replaces the block end.
        for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1.0),
                x -> x != owner && x.isAlive())) {
            Optional<Vec3> hit = le.getBoundingBox().inflate(0.3).clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
                best = eye.distanceToSqr(hit.get());
                end = hit.get();
            }
        }
        return end;
    }

    /** Ancora o growth ao dono já interpolado. */
    static void ownerFrame(Growth g, net.minecraft.world.entity.Entity e, float pt) {
        // Origin at the interpolated feet; facing from the body yaw for living entities, else the
        // entity yaw, so yaw 0 gives (0, 1).
        g.ox = Mth.lerp(pt, e.xo, e.getX());
        g.oy = Mth.lerp(pt, e.yo, e.getY());
        g.oz = Mth.lerp(pt, e.zo, e.getZ());
        final float yaw = (e instanceof LivingEntity le ? Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) : e.getYRot()) * Mth.DEG_TO_RAD;
        g.fx = -Mth.sin(yaw);
        g.fz = Mth.cos(yaw);
    }

    // chicotes presos às costas do dono que se estendem até o ponto mirado; dir.x = dono, dir.y = passo (1, 2 ou 3)
    static final class Arms extends Growth {
        /**
         * Owner entity id from dir.x; step from dir.y picks the sides.
         */
        final int owner;
        final int step;
        // por chicote: [lado, desvio, 0 = principal / 1 = secundário]
        final List<float[]> whips = new ArrayList<>();

        Arms(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
            super(id, pos, dir);
            owner = (int) Math.round(dir.x);
            step = (int) Math.round(dir.y);
            // Step 1 adds side -1, step 2 side +1, step 3 both; each side gets a main whip (third
            // value 0) and a secondary one.
            if (step == 1 || step == 3) {
                whips.add(new float[] {-1f, step == 3 ? -0.12f : 0f, 0f});
                whips.add(new float[] {-1f, step == 3 ? -0.12f : 0f, 1f});
            }
            if (step == 2 || step == 3) {
                whips.add(new float[] {1f, step == 3 ? 0.12f : 0f, 0f});
                whips.add(new float[] {1f, step == 3 ? 0.12f : 0f, 1f});
            }
            for (float[] w : whips) {
                // Main and secondary whips get different strand parameters.
                final CamaraRig.Strand st = w[2] == 0f ? new CamaraRig.Strand(r, 14, 0.42f, 0.17f, 0.04f, 0)
                        : new CamaraRig.Strand(r, 12, 0.42f, 0.08f, 0.03f, 1);
                st.spring = false;
                st.flex = 0f;
                st.curl = 0f;
                st.kink = 0.03f;
                strands.add(st);
            }
        }

        private final Vector3f ROOT = new Vector3f();
        private final Vector3f P1 = new Vector3f();
        private final Vector3f TL = new Vector3f();
        private final Vector3f TG = new Vector3f();
        private final Vector3f D = new Vector3f();
        private final Vector3f AX = new Vector3f();
        private final Vector3f DV = new Vector3f();

        @Override
        boolean update(ClientLevel level, float a, float pt) {
            final Entity e = level.getEntity(owner);
            // Lives 16 ticks.
            if (e == null || e.isRemoved() || a > 16f) return false;
            ownerFrame(this, e, pt);
            // Living owners face by head yaw, so the whips follow where the head turns.
            if (e instanceof LivingEntity le) {
                final float hy = Mth.rotLerp(pt, le.yHeadRotO, le.yHeadRot) * Mth.DEG_TO_RAD;
                fx = -Mth.sin(hy);
                fz = Mth.cos(hy);
            }
            final Vec3 eye = e.getEyePosition(pt);
            // Aims at most 6.5 blocks ahead.
            final Vec3 t = aimPoint(level, e, eye, e.getViewVector(pt), 6.5);
            local(t.x, t.y, t.z, TL);
            // Extends over 2 ticks, then retracts over ticks 9 to 12.
            final float ext = CamaraRig.sm(a / 2f) * (1f - CamaraRig.sm((a - 9f) / 3f));
            // Step 3 finishes its swing at 7 ticks, the others at 4.
            final float hitT = step == 3 ? 7f : 4f;
            for (int w = 0; w < whips.size(); w++) {
                final float[] wd = whips.get(w);
                final CamaraRig.Strand s = strands.get(w);
                final float side = wd[0];
                final boolean main = wd[2] == 0f;
                // Root on the back and a shoulder point P1; secondary whips root wider and aim
                // 0.12 to the side and 0.08 higher.
                ROOT.set(side * (main ? 0.17f : 0.23f), 1.36f, -0.2f);
                P1.set(side * 0.38f, 1.66f, 0.08f);
                TG.set(TL).add(main ? 0f : side * 0.12f, main ? 0f : 0.08f, 0f);
                D.set(TG).sub(P1);
                // The reach is at least 0.5.
                final float dist = Math.max(0.5f, D.length());
                D.div(dist);
                // passo 3 varre em pé (eixo horizontal), os outros varrem de lado (eixo Y)
                if (step == 3) {
                    AX.set(D).cross(0f, 1f, 0f);
                    if (AX.lengthSquared() < 0.0001f) AX.set(1f, 0f, 0f);
                    AX.normalize();
                } else {
                    AX.set(0f, 1f, 0f);
                }
                // Start angle: step 3 begins 1.25 rad about a horizontal axis, the others 1.15 rad
                // about Y, signed by side.
                final float start = step == 3 ? 1.25f : side * 1.15f;
                // The first three points are fixed: root, a raised point 55 percent toward P1, and
                // P1; the remaining n - 2 segments grow from P1.
                s.p[0].set(ROOT);
                s.p[1].set(ROOT).lerp(P1, 0.55f).add(0f, 0.07f, 0f);
                s.p[2].set(P1);
                final int m = s.n - 2;
                // Segment length scaled by the extension, so the whole whip grows and retracts.
                final float segL = dist / m * Math.max(0.02f, ext);
                for (int i = 0; i < m; i++) {
                    // Each segment lags 0.3 ticks behind the previous one, so the swing rolls down
                    // the whip toward the tip.
                    final float ti = a - i * 0.3f;
                    final float k = CamaraRig.sm(ti / hitT);
                    // leve ricochete amortecido depois do golpe
                    final float over = ti > hitT
                            ? -0.12f * (float) Math.exp(-(ti - hitT) * 0.6f) * Mth.sin((ti - hitT) * 1.4f) : 0f;
                    // The angle goes from start to 0 as k rises, plus the overshoot.
                    final float ang = start * (1f - k) + start * over;
                    DV.set(D).rotateAxis(ang, AX.x, AX.y, AX.z);
                    // Secondary whips wobble slightly per segment.
                    if (!main) DV.add(0.04f * Mth.sin(i * 1.3f + a), 0.04f * Mth.cos(i * 1.1f + a), 0f).normalize();
                    s.p[3 + i].set(s.p[2 + i]).fma(segL, DV);
                }
                s.L = segL;
                s.g = ext > 0.02f ? 1f : 0f;
            }
            glowK = 1.3f;
            return true;
        }

        @Override
        void tick(ClientLevel level, int a) {
            // Ember bursts at the tips at ticks 4 and 7.
            if (a == 4 || a == 7) {
                for (CamaraRig.Strand s : strands) ember(level, world(s.tip(new Vector3f())), 0.1);
            }
        }
    }

    // ── bestia: núcleo compartido + lanzas que buscan al objetivo ───────────

    static final class BeastG extends Growth {
        /**
         * CamaraRig.Beast seeded by id; its body and ground strands are added to strands.
         */
        final CamaraRig.Beast beast;
        final CamaraRig.BeastParams P = new CamaraRig.BeastParams();
        /**
         * One lance per link, plus its last known target in local coordinates.
         */
        final java.util.Map<Link, CamaraRig.Strand> lances = new java.util.HashMap<>();
        final java.util.Map<Link, Vector3f> lastT = new java.util.HashMap<>();
        /**
         * Local ages of lock (state 5), strike (state 6) and end (state 0).
         */
        float lockAt = -1, strikeAt = -1, endAt = -1;
        final Vector3f[] poly = CamaraRig.arr(39);
        final BlockState gstate;

        BeastG(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
            super(id, pos, dir);
            face(dir);
            beast = new CamaraRig.Beast(id);
            strands.addAll(beast.body);
            strands.addAll(beast.ground);
            gstate = groundState(level, pos);
        }

        @Override
        void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
            float now = level.getGameTime() - born;
            // Lock and strike keep the latest time; end keeps only the first.
            if (st == 5) lockAt = now;
            else if (st == 6) strikeAt = now;
            else if (st == 0 && endAt < 0) endAt = now;
        }

        private final Vector3f S = new Vector3f();
        private final Vector3f TG = new Vector3f();
        private final Vector3f HV = new Vector3f();
        private final Vector3f C1 = new Vector3f();
        private final Vector3f E2 = new Vector3f();

        @Override
        boolean update(ClientLevel level, float a, float pt) {
            // Ends on its own after 140 ticks.
            if (endAt < 0 && a > 140) endAt = a;
            // Time in seconds.
            float u = a / 20f;

            if (endAt < 0) {
                // Build order in seconds: roots from 0.05, rise from 0.35, unfurl from 0.6, and
                // eye from 1.25, with a flash peaking at 1.9 at 1.37 that then decays.
                P.roots = CamaraRig.sm((u - 0.05f) / 0.60f);
                P.rise = CamaraRig.easeOutBack((u - 0.35f) / 0.85f);
                P.unfurl = CamaraRig.sm((u - 0.60f) / 1.20f);
                P.eye = u < 1.25f ? 0f
                        : CamaraRig.clamp01((u - 1.25f) / 0.12f) * (1f + 0.9f * (float) Math.exp(-Math.max(0f, u - 1.37f) * 4f));
            } else {
                // Teardown reverses the build: eye over 0.25 s, unfurl over 0.6, rise after 0.2 on
                // a cubic, roots after 0.7; removed after 1.45 s, 29 ticks.
                float u2 = (a - endAt) / 20f;
                if (u2 > 1.45f) return false;
                P.eye = 1f - CamaraRig.sm(u2 / 0.25f);
                P.unfurl = 1f - CamaraRig.sm(u2 / 0.60f);
                P.rise = 1f - (float) Math.pow(CamaraRig.clamp01((u2 - 0.2f) / 0.80f), 3);
                P.roots = 1f - CamaraRig.sm((u2 - 0.7f) / 0.6f);
            }
            // After lock, back and thr follow CamaraRig.env envelopes over the seconds since lock.
            if (lockAt >= 0) {
                float rt = (a - lockAt) / 20f;
                P.back = CamaraRig.env(rt, 0f, 0.35f, 0.38f, 0.5f);
                P.thr = CamaraRig.env(rt, 0.4f, 0.55f, 1.25f, 1.8f);
            }
            P.spread = P.thr;
            // Base 0.3 to 1 with the rise, raised by up to 90 percent through thr.
            P.ember = (0.3f + 0.7f * CamaraRig.clamp01(P.rise)) * (1f + P.thr * 0.9f);
            P.lookY = 0.25f * Mth.sin(u * 0.4f);

            beast.update(u, P);
            // After beast.update, each ground strand is snapped to the terrain.
            for (CamaraRig.Strand gs : beast.ground) snap(gs);
            glowK = P.ember * (0.85f + 0.25f * Mth.sin(u * 2.3f));

            // lanzas que se disparan al objetivo
            for (Link lk : links) {
                // Created once per link and added to strands.
                CamaraRig.Strand s = lances.computeIfAbsent(lk, k -> {
                    CamaraRig.Strand n = new CamaraRig.Strand(r, 30, 0.50f, 0.26f, 0.06f, 0);
                    n.kink = 0.07f;
                    n.k1 = 45f;
                    strands.add(n);
                    return n;
                });
                net.minecraft.world.entity.Entity e = level.getEntity(lk.entityId());
                // Starts at the link's reported point and is overwritten each frame while the
                // entity exists, so a vanished entity leaves the lance at its last position.
                Vector3f tg = lastT.computeIfAbsent(lk, k -> local(lk.at().x, lk.at().y, lk.at().z, new Vector3f()));
                // Assumed height when the entity is missing.
                float eh = 1.8f;
                if (e != null && !e.isRemoved()) {
                    local(Mth.lerp(pt, e.xo, e.getX()), Mth.lerp(pt, e.yo, e.getY()), Mth.lerp(pt, e.zo, e.getZ()), tg);
                    eh = e.getBbHeight();
                }
                // Crown top transformed through the head matrix gives the lance start.
                beast.headM.transformPosition(S.set(CamaraRig.CROWN_TOP));
                // Hover point 3.2 above the target's height, wobbling 0.15 with a per-slot phase.
                HV.set(tg).add(0.15f * Mth.sin(u * 2f + lk.slot()), eh + 3.2f, 0.15f * Mth.cos(u * 1.7f + lk.slot()));
                float dist = S.distance(HV);
                // Control point midway, raised 5 plus 15 percent of the distance, so the lance
                // arcs up and over.
                C1.set(S).add(HV).mul(0.5f).add(0, 5f + dist * 0.15f, 0f);
                // 26 points on a quadratic curve from the crown through the control point to the
                // hover point.
                for (int p = 0; p < 26; p++) {
                    float v = p / 25f, iv = 1 - v;
                    poly[p].set(iv * iv * S.x + 2 * iv * v * C1.x + v * v * HV.x, iv * iv * S.y + 2 * iv * v * C1.y + v * v * HV.y, iv * iv * S.z + 2 * iv * v * C1.z + v * v * HV.z);
                }
                // The strike plays over 4 ticks.
                float k = strikeAt < 0 ? 0f : CamaraRig.sm((a - strikeAt) / 4f);
                // The end point moves from 1 below the hover point down to the target's mid-height
                // minus 0.2.
                E2.set(HV).add(0, -1f, 0).lerp(TG.set(tg).add(0, eh * 0.5f - 0.2f, 0), k);
                // 13 more points run straight from the hover point to that end.
                for (int p = 26; p < 39; p++) {
                    float v = (p - 25) / 13f;
                    poly[p].set(HV).lerp(E2, v);
                }
                s.L = Math.max(0.05f, CamaraRig.polyLen(poly, 39) / s.n);
                CamaraRig.resample(poly, 39, s.n, s.L, s.p);
                // Lances are staggered by 1.2 ticks per slot and grow over 16 ticks from lockAt.
                float grow = CamaraRig.sm((a - lockAt - lk.slot() * 1.2f) / 16f);
                s.g = endAt < 0 ? grow : grow * (1f - CamaraRig.sm((a - endAt) / 8f));
            }
            return true;
        }

        @Override
        void draw(CamaraRig.Ctx ctx) {
            // The head is drawn after the strands, only while the body is visible.
            super.draw(ctx);
            if (beast.bodyVisible()) CamaraRig.drawHead(ctx, beast.headM, P.eye, P.ember);
        }

        @Override
        void tick(ClientLevel level, int a) {
            // Dirt over a 2.2 disc for the first 30 ticks.
            if (a < 30 && endAt < 0)
                for (int i = 0; i < 5; i++) {
                    float rr = 2.2f * Mth.sqrt(RND.nextFloat()), an = RND.nextFloat() * 6.2831855f;
                    dirt(level, pos.add(Mth.cos(an) * rr, 0.05, Mth.sin(an) * rr), gstate, 0.15, 0.4);
                }
            // Ash over radius 16, heavier as thr rises and for 20 ticks after the strike.
            ashFall(level, pos, 16f, 7f + P.thr * 10f + (strikeAt >= 0 && a - strikeAt < 20 ? 8f : 0f), 0.12f);
            // Ground smoke every other tick.
            if (a % 2 == 0) groundSmoke(level, pos, 9f);
            // 2 to 8 embers per tick by thr, only from points above the base.
            int n = 2 + (int) (P.thr * 6f);
            for (int i = 0; i < n; i++) {
                Vec3 p = randomPoint();
                if (p != null && p.y > pos.y + 0.05) ember(level, p, 0.04);
            }
            // 4 ticks after the strike, 10 embers on each linked entity.
            if (strikeAt >= 0 && a - strikeAt == 4)
                for (Link lk : links) {
                    net.minecraft.world.entity.Entity e = level.getEntity(lk.entityId());
                    if (e != null)
                        for (int i = 0; i < 10; i++)
                            ember(level, e.position().add((RND.nextDouble() - 0.5) * 0.8, RND.nextDouble() * e.getBbHeight(), (RND.nextDouble() - 0.5) * 0.8), 0.12);
                }
        }
    }

    // ── bosque ruinoso: árboles con ramas que se retuercen ──────────────────
    // Cada árbol es un tronco animado con torsión suave y tres ramas que
    // crecen hacia arriba con un giro sutil sobre el eje vertical.

    static final class Forest extends Growth {
        /**
         * Radius from dir.x, at least 2.
         */
        final float R;
        final java.util.List<float[]> trees = new ArrayList<>();
        final java.util.List<CamaraRig.Strand[]> treeStr = new ArrayList<>();
        final java.util.Map<Link, CamaraRig.Strand[]> cages = new java.util.HashMap<>();
        final java.util.Map<Link, float[]> cageDim = new java.util.HashMap<>();
        float burnAt = -1, collapseAt = -1, endAt = -1;
        final Vector3f[] poly = CamaraRig.arr(31);
        final BlockState gstate;

        Forest(int id, Vec3 pos, Vec3 dir, ClientLevel level) {
            super(id, pos, dir);
            R = (float) Math.max(2.0, dir.x);
            gstate = groundState(level, pos);
            // 26 trees spread evenly over the disc.
            for (int i = 0; i < 26; i++) {
                float rr = R * Mth.sqrt(r.nextFloat()), an = r.nextFloat() * 6.2831855f;
                float x = Mth.cos(an) * rr, z = Mth.sin(an) * rr;
                // Ground offset per tree, found once here.
                float gy = (float) (groundY(level, pos.x + x, pos.y, pos.z + z) - pos.y);
                // { x, y0, z, h, leanX, leanZ, grow0, phase }
                float h = 3.5f + r.nextFloat() * 3f, la = r.nextFloat() * 6.2831855f, lm = 0.4f + r.nextFloat() * 0.8f;
                float[] d = {x, gy, z, h, Mth.cos(la) * lm, Mth.sin(la) * lm, r.nextFloat() * 16f, r.nextFloat() * 6f};
                trees.add(d);
                genTree(d, 0f);
                CamaraRig.Strand[] st = new CamaraRig.Strand[4];
                // Trunk sized from the length of the t = 0 polyline over 0.33, at least 6.
                st[0] = new CamaraRig.Strand(r, Math.max(6, Math.round(CamaraRig.polyLen(poly, 31) / 0.33f)), 0.33f, 0.55f, 0.12f, 0);
                strands.add(st[0]);
                for (int b = 1; b < 4; b++) {
                    // Three branches per tree.
                    st[b] = new CamaraRig.Strand(r, 5 + r.nextInt(3), 0.26f, 0.20f, 0.04f, b == 2 ? 1 : 0);
                    strands.add(st[b]);
                }
                treeStr.add(st);
            }
        }

        // Árbol = eje con torsión e inclinación creciente hacia la copa.
        private void genTree(float[] d, float t) {
            for (int k = 0; k < 31; k++) {
                // The trunk runs from 0.8 below the ground to its height, its lean growing with s
                // squared, plus a gentle sine twist.
                float s = k / 30f, y = d[1] - 0.8f + s * (d[3] + 0.8f), lean = s * s;
                poly[k].set(
                        d[0] + d[4] * lean + 0.12f * Mth.sin(s * 7f + d[7] + t * 0.8f),
                        y,
                        d[2] + d[5] * lean + 0.12f * Mth.cos(s * 6f + d[7] + t * 0.7f));
            }
        }

        @Override
        void onState(int st, Vec3 p, Vec3 d, ClientLevel level) {
            float now = level.getGameTime() - born;
            // State 7 starts burning and 8 collapsing; the first state 0 ends and also collapses
            // if that has not started.
            if (st == 7) burnAt = now;
            else if (st == 8) collapseAt = now;
            else if (st == 0 && endAt < 0) { endAt = now; if (collapseAt < 0) collapseAt = now; }
        }

        private final Vector3f D0 = new Vector3f();
        private final Vector3f UP = new Vector3f();
        private final Vector3f SPOT = new Vector3f();

        @Override
        boolean update(ClientLevel level, float a, float pt) {
            float t = a / 20f;
            // Collapses on its own after 155 ticks.
            if (collapseAt < 0 && a > 155) collapseAt = a;
            // The collapse takes 25 ticks, and the growth is removed 27 ticks after it starts.
            float col = collapseAt < 0 ? 0f : CamaraRig.sm((a - collapseAt) / 25f);
            if (collapseAt >= 0 && a - collapseAt > 27) return false;
            // Burning ramps over 20 ticks.
            float burn = burnAt < 0 ? 0f : CamaraRig.sm((a - burnAt) / 20f);
            // Glow rises up to 3.2 times when burnt, with a flicker.
            glowK = (1f + 2.2f * burn) * (0.85f + 0.25f * Mth.sin(t * 2.3f + burn * 3f));

            for (int i = 0; i < trees.size(); i++) {
                float[] d = trees.get(i);
                CamaraRig.Strand[] st = treeStr.get(i);
                // Each tree grows over 8 ticks after its own delay of up to 16.
                float g = CamaraRig.sm((a - d[6]) / 8f) * (1f - col);
                genTree(d, t);
                // The trunk sinks 2.5 during the collapse.
                for (int k = 0; k < 31; k++) poly[k].y -= col * 2.5f;
                CamaraRig.resample(poly, 31, st[0].n, st[0].L, st[0].p);
                st[0].g = g;
                for (int b = 1; b < 4; b++) {
                    CamaraRig.Strand s = st[b];
                    // Branch b attaches at 60, 75 or 90 percent of the trunk points, capped so j +
                    // 1 stays in range.
                    int j = Math.min(st[0].n - 1, (int) (st[0].n * (0.45f + b * 0.15f)));
                    float ang = d[7] + b * 2.1f;
                    // Start direction is the trunk tangent plus an outward push of 0.9.
                    D0.set(st[0].p[j + 1]).sub(st[0].p[j]).normalize().add(Mth.cos(ang) * 0.9f, 0.1f, Mth.sin(ang) * 0.9f);
                    UP.set(Mth.cos(ang) * 0.4f, 1f, Mth.sin(ang) * 0.4f).normalize();
                    final float ph = d[7] + b;
                    CamaraRig.fk(s.p, s.n, s.L, st[0].p[j], D0, (q, dd) -> {
                        CamaraRig.steer(dd, UP, 0.15f);
                        // oscilación de las ramas alrededor del eje vertical
                        CamaraRig.rot(dd, 0, 1, 0, 0.08f * Mth.sin(t * 1.2f + q + ph));
                    });
                    // A branch appears once the trunk's g * n passes its attach index and is full
                    // 3 points later: n = 20, j = 12, g = 0.75 gives 1.
                    s.g = CamaraRig.clamp01((g * st[0].n - j) / 3f);
                }
            }

            // jaulas sobre las entidades vinculadas
            for (Link lk : links) {
                // Seven bars per link, created once.
                CamaraRig.Strand[] cs = cages.computeIfAbsent(lk, k -> {
                    CamaraRig.Strand[] arr = new CamaraRig.Strand[7];
                    for (int q = 0; q < 7; q++) {
                        arr[q] = new CamaraRig.Strand(r, 12, 0.30f, 0.20f, 0.07f, 0);
                        arr[q].kink = 0.10f;
                        strands.add(arr[q]);
                    }
                    return arr;
                });
                // Size read once per link; default 0.6 by 1.8 when the entity is unknown.
                float[] dim = cageDim.computeIfAbsent(lk, k -> {
                    net.minecraft.world.entity.Entity e = lk.entity() != null ? lk.entity() : level.getEntity(lk.entityId());
                    return e != null ? new float[] {e.getBbWidth(), e.getBbHeight()} : new float[] {0.6f, 1.8f};
                });
                // The cage stays at the reported point and does not follow the entity.
                local(lk.at().x, lk.at().y, lk.at().z, SPOT);
                float lg = CamaraRig.sm((a - (lk.time() - born)) / 8f) * (1f - col);
                float rr = dim[0] * 0.5f + 0.7f, top = dim[1] + 0.6f;
                for (int q = 0; q < 7; q++) {
                    CamaraRig.Strand s = cs[q];
                    float th = q * 6.2831855f / 7f + 0.3f;
                    // Each bar runs from a base ring 0.5 below the spot through a control point 15
                    // percent further out at 85 percent height to near the axis at the top.
                    float bx = SPOT.x + Mth.cos(th) * rr, bz = SPOT.z + Mth.sin(th) * rr, by = SPOT.y - 0.5f;
                    float cx = SPOT.x + Mth.cos(th) * rr * 1.15f, cy = SPOT.y + top * 0.85f, cz = SPOT.z + Mth.sin(th) * rr * 1.15f;
                    float ex = SPOT.x + Mth.cos(th + 2.4f) * 0.12f, ey = SPOT.y + top, ez = SPOT.z + Mth.sin(th + 2.4f) * 0.12f;
                    for (int k = 0; k < 20; k++) {
                        float v = k / 19f, iv = 1 - v;
                        // Bars drop by up to 2 during the collapse.
                        poly[k].set(iv * iv * bx + 2 * iv * v * cx + v * v * ex, iv * iv * by + 2 * iv * v * cy + v * v * ey - col * 2.0f, iv * iv * bz + 2 * iv * v * cz + v * v * ez);
                    }
                    s.L = Math.max(0.05f, CamaraRig.polyLen(poly, 20) / s.n);
                    CamaraRig.resample(poly, 20, s.n, s.L, s.p);
                    s.g = lg;
                }
            }
            return true;
        }

        @Override
        void tick(ClientLevel level, int a) {
            // Dirt over the disc for the first 24 ticks.
            if (a < 24)
                for (int i = 0; i < 8; i++) {
                    float rr = R * Mth.sqrt(RND.nextFloat()), an = RND.nextFloat() * 6.2831855f;
                    dirt(level, pos.add(Mth.cos(an) * rr, 0.05, Mth.sin(an) * rr), gstate, 0.15, 0.4);
                }
            // Burning counts only between burn and collapse.
            boolean burning = burnAt >= 0 && collapseAt < 0;
            ashFall(level, pos, R + 6f, burning ? 16f : 7f, burning ? 0.30f : 0.08f);
            if (a % 2 == 0) groundSmoke(level, pos, R + 2f);
            int n = burning ? 6 : 2;
            for (int i = 0; i < n; i++) {
                Vec3 p = randomPoint();
                if (p == null) continue;
                if (burning && RND.nextInt(2) == 0) {
                    flame(level, p, 0.12f + RND.nextFloat() * 0.10f);
                    ash(level, p, 0.04);
                    if (RND.nextInt(3) == 0) smoke(level, p.add(0, 0.2, 0), 0.25f);
                } else ember(level, p, 0.03);
            }
            // A collapse burst once, on the tick after the collapse starts.
            if (collapseAt >= 0 && a == (int) collapseAt + 1) {
                for (int i = 0; i < 80; i++) {
                    Vec3 p = randomPoint();
                    if (p == null) continue;
                    if (RND.nextInt(3) == 0) smoke(level, p, 0.4f + RND.nextFloat() * 0.3f);
                    else flame(level, p, 0.15f + RND.nextFloat() * 0.12f);
                    ash(level, p, 0.08);
                }
                for (int i = 0; i < 12; i++) flash(level, pos.add((RND.nextDouble() - 0.5) * R, 0.5, (RND.nextDouble() - 0.5) * R), 0.6f);
            }
        }
    }

    // Fin local (tiempo de juego) por id de crecimiento: al vencer, el
    // crecimiento vuelve al estado 0 y la entrada se olvida.
    private static final Map<Integer, Long> LOCAL_END = new HashMap<>();

    /// Mueve los proyectiles; al golpear un bloque estallan sobre el punto de
    /// impacto y desaparecen. Caducan a los 42 ticks.
    private static void tickShots(ClientLevel level) {
        Iterator<Shot> it = SHOTS.values().iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            // The previous position is saved before moving, for interpolation and the trail.
            s.px = s.x;
            s.py = s.y;
            s.pz = s.z;
            // Shots expire after 42 ticks.
            if (++s.age > 42) {
                it.remove();
                continue;
            }
            Vec3 a = new Vec3(s.x, s.y, s.z);
            Vec3 b = new Vec3(s.x + s.vx, s.y + s.vy, s.z + s.vz);
            // Fluids count as hits; the shot bursts at the hit point and is removed.
            BlockHitResult hr = level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, CollisionContext.empty()));
            if (hr.getType() == HitResult.Type.BLOCK) {
                hitBurst(level, hr.getLocation(), new Vec3(s.vx, s.vy, s.vz), 0.0F);
                it.remove();
                continue;
            }
            s.x = b.x;
            s.y = b.y;
            s.z = b.z;
            // Gravity is applied after the move.
            s.vy -= 0.018; // leve arco de caída tipo proyectil
            // Three embers along the segment just travelled.
            for (int k = 0; k < 3; k++) {
                double u = RND.nextDouble();
                Vec3 q = new Vec3(Mth.lerp(u, s.px, s.x), Mth.lerp(u, s.py, s.y), Mth.lerp(u, s.pz, s.z));
                ember(level, q, 0.01);
            }
            ash(level, new Vec3(s.px, s.py, s.pz), 0.0);
            if (s.age % 3 == 0) smoke(level, new Vec3(s.px, s.py, s.pz), 0.10F);
        }
    }

    /// Cuerpo del proyectil: caja orientada por la velocidad, solo en el
    /// material 2 y a máxima luminosidad.
    private static final float[] SHOT_UV = new float[12];
    /**
     * Shared scratch vectors reused for every shot.
     */
    private static final Vector3f SC = new Vector3f(), SA = new Vector3f(), SB = new Vector3f(),
            SL = new Vector3f();

    private static void drawShots(CamaraRig.Ctx ctx, Vec3 cam, float pt) {
        // Shots appear only in material 2.
        if (ctx.mat != 2) return;
        float gk = ctx.glowK;
        // glowK is forced to 1.6 here and restored after the loop.
        ctx.glowK = 1.6F;
        for (Shot s : SHOTS.values()) {
            double x = Mth.lerp(pt, s.px, s.x), y = Mth.lerp(pt, s.py, s.y),
                    z = Mth.lerp(pt, s.pz, s.z);
            // Frame at the interpolated position with identity facing.
            ctx.frame(x, y, z, cam.x, cam.y, cam.z, 0, 1);
            SL.set((float) s.vx, (float) s.vy, (float) s.vz).normalize();
            // SA is perpendicular to the velocity; a vertical velocity falls back to +X.
            SA.set(SL).cross(0, 1, 0);
            if (SA.lengthSquared() < 1.0e-4F) SA.set(1, 0, 0);
            SA.normalize();
            SB.set(SL).cross(SA).normalize();
            // Box half extents 0.05 by 0.05 across and 0.35 along the velocity.
            SA.mul(0.05F);
            SB.mul(0.05F);
            SL.mul(0.35F);
            CamaraRig.box(ctx, SC.set(0, 0, 0), SA, SB, SL, SHOT_UV, 0, 255, 0xF000F0);
        }
        ctx.glowK = gk;
    }

    // ======================= helpers de partícula =======================

    /// Estado del bloque bajo el punto; tierra si es aire.
    static BlockState groundState(ClientLevel level, Vec3 at) {
        // Samples 0.3 below the point; air gives dirt, so particles always have a block.
        BlockState st = level.getBlockState(BlockPos.containing(at.x, at.y - 0.3, at.z));
        return st.isAir() ? Blocks.DIRT.defaultBlockState() : st;
    }

    /// Y de superficie bajo (x,z) cerca de y (cima del bloque sólido más alto).
    static double groundY(ClientLevel level, double x, double y, double z) {
        // Scans from 5 above down to 8 below for a collider block with no collision above it and
        // returns its top face: a solid block at y 63 under air gives 64. With none found, y comes
        // back unchanged.
        for (int dy = 5; dy >= -8; dy--) {
            BlockPos bp = BlockPos.containing(x, y + dy, z);
            if (!level.getBlockState(bp).getCollisionShape(level, bp).isEmpty()
                    && level.getBlockState(bp.above()).getCollisionShape(level, bp.above()).isEmpty()) {
                return bp.getY() + 1.0;
            }
        }
        return y;
    }

    static boolean dense(Vec3 at) {
        // Every particle helper gates on this: it passes only when Fx.ready() holds and a random
        // draw falls below Fx.density at the point's x and z with 24 and 72.
        return Fx.ready() && RND.nextFloat() < Fx.density(at.x, at.z, 24.0, 72.0);
    }

    /// Trozo de tierra/piedra real que salta y cae con gravedad. A veces
    /// deja además una estela de polvo.
    static void dirt(ClientLevel level, Vec3 at, BlockState st, double spread, double up) {
        // Random sideways velocity within spread and upward 0.5 to 1.5 times up; a third of the
        // chips also leave a dust trail.
        if (!dense(at)) return;
        Fx.chip(level, at.x, at.y, at.z, st)
                .velocity((RND.nextDouble() - 0.5) * spread, up * (0.5 + RND.nextDouble()), (RND.nextDouble() - 0.5) * spread)
                .physics(0.98, 0.04)
                .size(0.035F + RND.nextFloat() * 0.03F, 0.03F).life(25 + RND.nextInt(20))
                .collide().spawn();
        if (RND.nextInt(3) == 0) dust(level, at, st);
    }

    /// Estela de polvo del color del terreno (ancha, corta, que se eleva y
    /// disipa con el drag).
    static void dust(ClientLevel level, Vec3 at, BlockState st) {
        // Colour from Fx.groundColor, scaled to 80 percent.
        float[] c = Fx.groundColor(level, BlockPos.containing(at.x, at.y - 0.3, at.z), st);
        float s = 0.18F + RND.nextFloat() * 0.15F;
        Fx.puff(level, at.x, at.y, at.z)
                .velocity((RND.nextDouble() - 0.5) * 0.05, 0.02 + RND.nextDouble() * 0.03, (RND.nextDouble() - 0.5) * 0.05)
                .physics(0.90, -0.001).size(s, s * 1.8F).life(18 + RND.nextInt(12))
                .color(c[0] * 0.8F, c[1] * 0.8F, c[2] * 0.8F).minLight(3).spawn();
    }

    /// Dirt despedido en una dirección concreta `n`.
    static void dirtN(ClientLevel level, Vec3 at, BlockState st, Vector3f n, double speed) {
        if (!dense(at)) return;
        // Speed 0.5 to 1.5 times speed along n, plus a small random jitter.
        double v = speed * (0.5 + RND.nextDouble());
        Fx.chip(level, at.x, at.y, at.z, st)
                .velocity(n.x * v + (RND.nextDouble() - 0.5) * 0.12, n.y * v + (RND.nextDouble() - 0.5) * 0.12,
                        n.z * v + (RND.nextDouble() - 0.5) * 0.12)
                .physics(0.98, 0.04)
                .size(0.035F + RND.nextFloat() * 0.03F, 0.03F).life(25 + RND.nextInt(20))
                .collide().spawn();
        if (RND.nextInt(3) == 0) dust(level, at, st);
    }

    /// Ascua incandescente (pixel con emisión): gravedad negativa (flota
    /// hacia arriba salvo que se lance hacia abajo) y titileo.
    static void ember(ClientLevel level, Vec3 at, double vy) {
        if (!dense(at)) return;
        // k dims green and blue together, so embers vary in tone.
        float k = 0.75F + RND.nextFloat() * 0.25F;
        Fx.pixel(level, at.x, at.y, at.z)
                .velocity((RND.nextDouble() - 0.5) * 0.03, vy * (0.4 + RND.nextDouble()), (RND.nextDouble() - 0.5) * 0.03)
                .physics(0.95, -0.0012).size(0.04F + RND.nextFloat() * 0.025F, 0.012F).life(16 + RND.nextInt(24))
                .color(1.0F, 0.72F * k, 0.30F * k, 0.55F, 0.08F, 0.02F).twinkle(0.55F).emissive(true)
                .fade(0.0F, 0.35F)
                .spawn();
    }

    /// Ceniza oscura que cae o se eleva (nunca blanca).
    static void ash(ClientLevel level, Vec3 at, double up) {
        if (!dense(at)) return;
        // Grey level from 0.13 to 0.23.
        float g = 0.13F + RND.nextFloat() * 0.10F;
        Fx.pixel(level, at.x, at.y, at.z).blend(FxParticle.Blend.CUTOUT)
                .velocity((RND.nextDouble() - 0.5) * 0.04, up * (0.5 + RND.nextDouble()), (RND.nextDouble() - 0.5) * 0.04)
                .physics(0.94, 0.0016).size(0.045F + RND.nextFloat() * 0.035F, 0.03F)
                .life(45 + RND.nextInt(40)).color(g, g * 0.92F, g * 0.95F, g * 1.6F, g * 1.5F, g * 1.5F)
                .minLight(3).fade(0.0F, 0.0F)
                .spawn();
    }

    /// Humo (bocanada oscura que se eleva y disipa).
    static void smoke(ClientLevel level, Vec3 at, float size) {
        if (!dense(at)) return;
        // Grey level from 0.10 to 0.15.
        float g = 0.10F + RND.nextFloat() * 0.05F;
        Fx.puff(level, at.x, at.y, at.z)
                .velocity((RND.nextDouble() - 0.5) * 0.02, 0.02 + RND.nextDouble() * 0.02, (RND.nextDouble() - 0.5) * 0.02)
                .physics(0.93, -0.0015).size(size, size * 2.0F).life(26 + RND.nextInt(16))
                .color(g, g * 0.9F, g * 0.9F, g * 2.2F, g * 2.1F, g * 2.1F).minLight(2)
                .spawn();
    }

    /// Llama breve que sube y se apaga.
    static void flame(ClientLevel level, Vec3 at, float size) {
        if (!dense(at)) return;
        Fx.flame(level, at.x, at.y, at.z)
                .velocity((RND.nextDouble() - 0.5) * 0.02, 0.03 + RND.nextDouble() * 0.03,
                        (RND.nextDouble() - 0.5) * 0.02)
                .physics(0.92, -0.002).size(size, size * 0.40F).life(10 + RND.nextInt(8))
                .spawn();
    }

    /// Destello de luz naranja.
    static void flash(ClientLevel level, Vec3 at, float size) {
        // Checks only Fx.ready, not the density draw.
        if (!Fx.ready()) return;
        Fx.glow(level, at.x, at.y, at.z).color(1.0F, 0.5F, 0.16F, 0.60F, 0.12F, 0.03F)
                .size(size, size * 1.5F).life(6).intensity(0.8F).spawn();
    }

    /// Estallido de impacto: destello, chispas en la dirección opuesta, ceniza y humo.
    static void hitBurst(ClientLevel level, Vec3 at, Vec3 dir, float power) {
        // The flash grows with power; n = 6 + 12 * power sparks, so power 1 gives 18 and the power
        // 0 used for block hits gives 6.
        flash(level, at, 0.25F + power * 0.30F);
        int n = 6 + (int) (power * 12);
        // Falls back to straight up when no direction is given.
        Vec3 d = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0, 1, 0);
        for (int i = 0; i < n; i++) {
            Vec3 q = at.add((RND.nextDouble() - 0.5) * 0.4, (RND.nextDouble() - 0.5) * 0.4,
                    (RND.nextDouble() - 0.5) * 0.4);
            if (!Fx.ready() || !dense(q)) continue;
            float k = 0.75F + RND.nextFloat() * 0.25F;
            double v = 0.08 + RND.nextDouble() * 0.18;
            // Sparks are thrown back against the horizontal impact direction and upward.
            Fx.pixel(level, q.x, q.y, q.z)
                    .velocity(-d.x * v * 0.6 + (RND.nextDouble() - 0.5) * v, v * 0.8,
                            -d.z * v * 0.6 + (RND.nextDouble() - 0.5) * v)
                    .physics(0.90, 0.012).size(0.04F, 0.015F).life(10 + RND.nextInt(10))
                    .color(1.0F, 0.75F * k, 0.32F * k, 0.60F, 0.10F, 0.02F).emissive(true)
                    .fade(0.0F, 0.30F)
                    .spawn();
        }
        // 3 + 5 * power ash bits.
        for (int i = 0; i < 3 + (int) (power * 5); i++) {
            ash(level, at.add((RND.nextDouble() - 0.5) * 0.5, (RND.nextDouble() - 0.5) * 0.5,
                    (RND.nextDouble() - 0.5) * 0.5), 0.03);
        }
        smoke(level, at, 0.2F + power * 0.15F);
    }

    /** Lluvia de ceniza (y alguna brasa) que cae desde arriba sobre un disco. */
    static void ashFall(ClientLevel level, Vec3 c, float r, float n, float emberChance) {
        // Count from Fx.count; points spread evenly over the disc, 4 to 11 blocks above it.
        for (int i = 0; i < Fx.count(level, n); i++) {
            float rr = r * Mth.sqrt(RND.nextFloat());
            float an = RND.nextFloat() * 6.2831855F;
            Vec3 q = c.add(Mth.cos(an) * rr, 4.0 + RND.nextDouble() * 7.0, Mth.sin(an) * rr);
            if (!dense(q)) continue;
            if (RND.nextFloat() < emberChance) ember(level, q, -0.01);
            else {
                float g = 0.10F + RND.nextFloat() * 0.12F;
                Fx.pixel(level, q.x, q.y, q.z).blend(FxParticle.Blend.CUTOUT)
                        .velocity((RND.nextDouble() - 0.5) * 0.03, -0.02 - RND.nextDouble() * 0.02,
                                (RND.nextDouble() - 0.5) * 0.03)
                        .physics(0.97, 0.0006).size(0.05F + RND.nextFloat() * 0.05F, 0.04F)
                        .life(110 + RND.nextInt(80)).color(g, g * 0.93F, g * 0.95F, g * 1.4F, g * 1.35F, g * 1.35F)
                        .minLight(3).fade(0.0F, 0.0F).collide()
                        .spawn();
            }
        }
    }

    /// Humo rasante del disco: bocanadas oscuras y lentas a ras del suelo
    /// que giran, se ensanchan y disipan (nunca blanco).
    static void groundSmoke(ClientLevel level, Vec3 c, float r) {
        float rr = r * Mth.sqrt(RND.nextFloat());
        float an = RND.nextFloat() * 6.2831855F;
        Vec3 q = c.add(Mth.cos(an) * rr, 0.2, Mth.sin(an) * rr);
        if (!dense(q)) return;
        float g = 0.09F + RND.nextFloat() * 0.05F;
        float sz = 0.5F + RND.nextFloat() * 0.5F;
        // The tangential velocity (-sin, cos) makes the puffs circle around the centre.
        Fx.puff(level, q.x, q.y, q.z)
                .velocity(-Math.sin(an) * 0.02, 0.004, Math.cos(an) * 0.02)
                .physics(0.96, 0.0).size(sz, sz * 1.8F).life(50 + RND.nextInt(30))
                .color(g, g * 0.9F, g * 0.9F, g * 1.8F, g * 1.7F, g * 1.7F)
                .minLight(2).spawn();
    }

    /** Ráfaga de ascuas y ceniza alrededor de un punto. */
    static void crumble(ClientLevel level, Vec3 at, int n) {
        // n bits within 0.15 of the point, one third embers, the rest ash.
        for (int i = 0; i < n; i++) {
            Vec3 q = at.add((RND.nextDouble() - 0.5) * 0.3, (RND.nextDouble() - 0.5) * 0.3,
                    (RND.nextDouble() - 0.5) * 0.3);
            if (RND.nextInt(3) == 0) ember(level, q, 0.03); else ash(level, q, 0.02);
        }
    }

    // ======================= tick (grower + humo/brasas/shots) =======================

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level the tables are cleared, so nothing carries over into the next world.
        if (level == null) {
            GROWTHS.clear();
            SHOTS.clear();
            POSES.clear();
            return;
        }
        // Paused or frozen: nothing advances.
        if (mc.isPaused() || FxClock.frozen()) return;
        // watchTick, flicker, tilt weights and the LOCAL_END sweep run before the growth ticks.
        watchTick();
        CamaraRig.tickFlicker(RND);
        tickSwingTilt(level);
        if (!LOCAL_END.isEmpty()) {
            long now = level.getGameTime();
            // Due entries force state 0 through onState, so the growth plays its own end; the
            // entry is removed either way.
            LOCAL_END.entrySet().removeIf(e -> {
                if (now < e.getValue()) return false;
                Growth g = GROWTHS.get(e.getKey());
                if (g != null) {
                    g.state = 0;
                    g.stateAt = now;
                    g.onState(0, g.pos, g.dir, level);
                }
                return true;
            });
        }
        for (Growth g : GROWTHS.values()) {
            // Integer age in ticks since born.
            g.tick(level, (int) (level.getGameTime() - g.born));
            // Partículas vivas proporcionales a lo visible de los filamentos.
            int vis = 0;
            // Sum of g * n over strands whose g is above 0.05.
            for (CamaraRig.Strand st : g.strands) if (st.g > 0.05F) vis += (int) (st.g * st.n);
            // vis = 120 and glowK 1.2 give min(6, 3) * 1.2 = 3.6.
            float rate = Math.min(6.0F, vis / 40.0F) * g.glowK; // escala con el brillo del crecimiento
            for (int i = 0; i < Fx.count(level, rate); i++) {
                Vec3 p = g.randomPoint();
                if (p == null) continue;
                // Half ash, a third embers, a sixth smoke.
                int k = RND.nextInt(6);
                if (k < 3) ash(level, p, 0.01);
                else if (k < 5) ember(level, p, 0.03);
                else smoke(level, p, 0.12F + RND.nextFloat() * 0.10F);
            }
        }
        // Shots move after the growths have ticked.
        tickShots(level);
    }

    // ======================= render (base + glow por material) =======================

    private static final CamaraRig.Ctx CTX = new CamaraRig.Ctx();
    /**
     * Last frame time in nanoseconds, 0 before the first frame.
     */
    private static long lastNs;

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || (GROWTHS.isEmpty() && SHOTS.isEmpty())) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();

        // Delta real entre frames, acotado a 0.05 s (0 en pausa o en el primer frame).
        long now = System.nanoTime();
        // 0 on the first frame or when paused, capped at 0.05: a 30 ms frame gives 0.03.
        float dt = lastNs == 0 || mc.isPaused() ? 0.0F : Math.min(0.05F, (now - lastNs) / 1.0e9F);
        lastNs = now;
        Iterator<Growth> it = GROWTHS.values().iterator();
        while (it.hasNext()) {
            Growth g = it.next();
            boolean keep;
            try {
                // Un fallo al actualizar descarta el crecimiento en lugar de
                // romper el frame.
                float age = g.age(level, pt);
                // update first; only kept growths pass each strand to CamaraRig.branch with the
                // age in seconds and dt.
                keep = g.update(level, age, pt);
                if (keep) for (CamaraRig.Strand s : g.strands) CamaraRig.branch(s, age / 20.0F, dt);
            } catch (RuntimeException ex) {
                keep = false;
            }
            if (!keep) {
                it.remove();
            }
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Base y luz por material; los proyectiles se dibujan en el material 2.
        CamaraRig.Ctx ctx = CTX;
        // The shared context is refilled each frame with level and pose.
        ctx.level = level;
        ctx.last = event.getPoseStack().last();
        ctx.pose = ctx.last.pose();
        // Two passes over seven materials; each material batch is ended right after drawing,
        // before the next begins.
        for (int pass = 0; pass < 2; pass++) {
            for (int m = 0; m < 7; m++) {
                // El material 6 no tiene pasada de glow.
                if (pass == 1 && m == 6) continue;
                ctx.mat = m;
                ctx.glowPass = pass == 1;
                ctx.vc = buffers.getBuffer(pass == 0 ? CamaraRig.base(m) : CamaraRig.glow(m));
                for (Growth g : GROWTHS.values()) {
                    // Sets the frame from each growth's origin and facing relative to the camera.
                    ctx.frame(g.ox, g.oy, g.oz, cam.x, cam.y, cam.z, g.fx, g.fz);
                    ctx.glowK = g.glowK;
                    g.draw(ctx);
                }
                // Shots follow the growths; drawShots returns at once except for material 2.
                drawShots(ctx, cam, pt);
                buffers.endBatch(pass == 0 ? CamaraRig.base(m) : CamaraRig.glow(m));
            }
        }
    }

    /**
     * Poses the camara model for the current tick: flight pose first, then the ability pose
     * blended over it.
     */
    public static void apply(HumanoidModel<?> m, Player player, float pt) {
        // flight pose FIRST: it positions every limb;
        // ability poses only override the limbs they target.
        CamaraWingFlight.pose(m, player, pt);
        // No entry means only the flight pose applies.
        Pose ps = POSES.get(player.getId());
        if (ps == null || player.level() == null) {
            return;
        }
        // time within the pose, blend in over 2.5 ticks and out over the last 4
        float a = player.level().getGameTime() - ps.start + FxClock.pt(pt);
        boolean held = ps.dur >= 999; // held poses never expire on their own
        // Timed poses are removed one tick after their duration.
        if (!held && a > ps.dur + 1) {
            POSES.remove(player.getId());
            return;
        }
        // Fades in over 2.5 ticks and out over the last 4: for dur 20 at a = 18 the fade-out
        // argument is (18 - 16) / 4 = 0.5.
        float w = CamaraRig.sm(a / 2.5f) * (held ? 1f : 1f - CamaraRig.sm((a - (ps.dur - 4)) / 4f));
        if (w <= 0.001f) {
            return;
        }
        // Fraction of the pose from 0 to 1; 0 for held poses.
        float f = held ? 0f : CamaraRig.clamp01(a / ps.dur); // 0-1 over the pose, used by timed maneuvers

        HeroRig.on(m, w);
        boolean self = FlightFirstPersonArms.drawingSelf();
        ModelPart R = m.rightArm;
        ModelPart Lf = m.leftArm;
        // Arm indexes 0 and 1 for HeroRig; the knee calls use 2 and 3.
        int RA = 0;
        int LA = 1;
        // Head look direction in model space.
        Vector3f lk = look(m);
        float low = self ? 0.12f : 0f; // lower framing: aim bias downward in first person
        switch (ps.kind) {
            case 17: // mirror of 1 on the left arm
            case 1: {
                // Kind 1 uses the right arm and 17 the left.
                boolean r = ps.kind == 1;
                float sd = r ? 1 : -1; // under-slash: main arm sweeps up-front, off arm counter-balances
                // The swing runs from tick 4 to tick 6.5.
                float thr = CamaraRig.sm((a - 5 + 1f) / 2.5f);
                ModelPart arm = r ? R : Lf;
                ModelPart off = r ? Lf : R;
                int al = r ? RA : LA;
                int ol = r ? LA : RA;
                aim(arm, w, mix(dir(r, .35f, -.8f, .5f), new Vector3f(lk.x - sd * .06f, lk.y + .35f + low, lk.z), thr));
                HeroRig.elbow(m, al, w, Mth.lerp(thr, 1.35f, 0.05f));
                HeroRig.stiff(m, al, w * thr, 1.8f);
                aim(off, w, mix(dir(!r, .25f, .2f, -.9f), dir(!r, .3f, .55f, .6f), thr));
                HeroRig.elbow(m, ol, w, Mth.lerp(thr, 0.3f, 0.7f));
                twist(m, w, sd * Mth.lerp(thr, .40f, -.32f));
                HeroRig.hipLean(m, w * Mth.lerp(thr, -.10f, .30f));
                break;
            }
            // punch: fists balled at the guard, held level
            case 2: {
                // A small guard shake.
                float sh = 0.025f * Mth.sin(a * 2.3f);
                aim(R, w, dir(true, .32f, 0.08f + low + sh, -1f));
                aim(Lf, w, dir(false, .32f, 0.08f + low - sh, -1f));
                HeroRig.elbowIn(m, RA, w, 0.95f, 0.55f);
                HeroRig.elbowIn(m, LA, w, 0.95f, 0.55f);
                HeroRig.hipLean(m, w * .14f);
                break;
            }
            // stance momentum / windup
            case 3: {
                // The windup takes 2 ticks.
                float k = CamaraRig.sm(a / 2f);
                aim(R, w, dir(true, Mth.lerp(k, .32f, .10f), 0.05f + low, -1f));
                aim(Lf, w, dir(false, Mth.lerp(k, .32f, .10f), 0.05f + low, -1f));
                HeroRig.elbowIn(m, RA, w, Mth.lerp(k, 0.95f, 0f), 0.50f);
                HeroRig.elbowIn(m, LA, w, Mth.lerp(k, 0.95f, 0f), 0.50f);
                HeroRig.stiffAll(m, w * k, 1.8f);
                HeroRig.hipLean(m, w * Mth.lerp(k, .12f, .38f));
                break;
            }
            // shockwave: palm outward, back arm cocks, twist
            case 4: {
                // The push runs from tick 9 to tick 11.5.
                float k = CamaraRig.sm((a - 10 + 1f) / 2.5f);
                aim(R, w, mix(dir(true, .30f, -.85f, .45f), new Vector3f(lk.x - .05f, lk.y + .20f + low, lk.z), k));
                HeroRig.elbow(m, RA, w, Mth.lerp(k, 1.95f, 0.05f));
                HeroRig.stiff(m, RA, w * k, 1.9f);
                aim(Lf, w, mix(new Vector3f(lk.x + .12f, lk.y + low, lk.z), dir(false, .30f, .6f, .6f), k));
                HeroRig.elbow(m, LA, w, Mth.lerp(k, 0.08f, 0.8f));
                twist(m, w, Mth.lerp(k, .50f, -.42f));
                HeroRig.hipLean(m, w * Mth.lerp(k, -.14f, .32f));
                break;
            }
            // both arms sweep up from low, head tips
            case 5: {
                // The sweep runs from tick 2 to tick 5.
                float k = CamaraRig.sm((a - 2f) / 3f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .45f, -.85f, .05f), dir(r, .55f, .78f, -.3f), k));
                    HeroRig.elbow(m, r ? RA : LA, w, Mth.lerp(k, 0.4f, 0.1f));
                    HeroRig.stiff(m, r ? RA : LA, w * k, 1.8f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, -.12f, .36f));
                m.head.xRot = Mth.lerp(w * k, m.head.xRot, m.head.xRot + .25f);
                break;
            }
            // gravity fall: arms rise over the first part of the pose
            case 6: {
                // Completes within the first 35 percent of the pose.
                float k = CamaraRig.sm(f / 0.35f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .12f, 0.05f + low, -1f), dir(r, .18f, .75f, .55f), k));
                    HeroRig.elbowIn(m, r ? RA : LA, w, Mth.lerp(k, 0.10f, 2.05f), 0.25f);
                    HeroRig.stiff(m, r ? RA : LA, w * k, 1.6f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, .22f, -.24f));
                break;
            }
            // tri-lock: both arms held out with a repeating recoil kick
            case 7: {
                float rec = Mth.sin(a % 3f / 3f * Mth.PI) * 0.06f; // recoil kick every 3 ticks
                aim(R, w, dir(true, .75f, 0.55f - rec, .35f));
                aim(Lf, w, dir(false, .75f, 0.55f - rec, .35f));
                HeroRig.elbows(m, w, 0.25f, 0.25f);
                HeroRig.hipLean(m, w * (-.12f - rec));
                break;
            }
            // rapiers: main arm extends wide, twist opens the stance
            case 8:    // right rapier (mirror of 9)
            case 9: {  // left rapier
                // Kind 8 uses the right hand and 9 the left.
                boolean r = ps.kind == 8;
                float s = r ? 1 : -1;  // torso twist direction, per hand
                float k = CamaraRig.sm((a - 1f) / 5f);
                aim(r ? R : Lf, w, mix(dir(r, -.70f, 0.05f + low, -.72f), dir(r, .95f, .1f, .3f), k));
                HeroRig.elbow(m, r ? RA : LA, w, Mth.lerp(k, 0.85f, 0.08f));
                HeroRig.stiff(m, r ? RA : LA, w * k, 1.8f);
                aim(r ? Lf : R, w, dir(!r, .22f, .8f, .45f)); // off-hand: guard tucked
                HeroRig.elbowIn(m, r ? LA : RA, w, 1.2f, 0.30f);
                twist(m, w, s * Mth.lerp(k, -.50f, .45f));
                HeroRig.hipLean(m, w * .12f);
                break;
            }
            // crossguard: arms cross
            case 10: {
                // The cross runs from tick 2 to tick 5.5.
                float k = CamaraRig.sm((a - 2f) / 3.5f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .12f, -.95f, .28f), dir(r, .10f, .55f + low, -.8f), k));
                    HeroRig.elbowIn(m, r ? RA : LA, w, Mth.lerp(k, 1.05f, 0.15f), 0.35f);
                    HeroRig.stiff(m, r ? RA : LA, w * k, 1.9f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, -.18f, .45f));
                break;
            }
            // uppercut: fists held low while shaking, then driven up
            case 11: {
                float strike = 30; // tick at which the fists drive up
                float k = CamaraRig.sm((a - strike + 1f) / 2.5f);
                // The shake stops as the drive rises.
                float sh = 0.03f * Mth.sin(a * 3.1f) * (1f - k);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w,
                            mix(dir(r, .50f + sh, -.86f, .08f), dir(r, .25f, .62f + low, -.75f), k));
                    HeroRig.elbow(m, r ? RA : LA, w, Mth.lerp(k, 0.30f, 0.05f));
                    HeroRig.stiff(m, r ? RA : LA, w * k, 1.9f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, -.18f, .42f));
                m.head.xRot = Mth.lerp(w * (1f - k), m.head.xRot, -.35f);
                break;
            }
            // d-fang: arms sweep low, torso leaning
            case 12: {
                // Spread over the whole pose.
                float k = CamaraRig.sm(f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .30f, .80f, -.50f), dir(r, .50f, -.86f, .08f), k));
                    HeroRig.elbow(m, r ? RA : LA, w, 0.35f * (1f - k) + 0.12f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, .15f, -.20f));
                m.head.xRot = Mth.lerp(w * k, m.head.xRot, -.45f);
                break;
            }
            // c-fang: both arms raised, then swept out
            case 13: {
                // The sweep runs from tick 8 to tick 11.
                float k = CamaraRig.sm((a - 8f) / 3f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, -.35f, .55f, -.75f), dir(r, .88f, .25f, .45f), k));
                    HeroRig.elbowIn(m, r ? RA : LA, w, Mth.lerp(k, 1.60f, 0.15f), Mth.lerp(k, 0.80f, 0.00f));
                }
                HeroRig.hipLean(m, w * Mth.lerp(k, .32f, -.22f));
                m.head.xRot = Mth.lerp(w, m.head.xRot, Mth.lerp(k, .35f, -.30f));
                break;
            }
            // half-lock hold + smash
            case 14:
            case 15:
            case 20:
            case 21:
            case 22:
            case 23: {
                int k0 = ps.kind;
                boolean r = k0 == 14 || k0 == 15 || k0 == 21; // right-arm variants
                boolean oh = k0 == 21 || k0 == 22; // overhead variants
                float sd = r ? 1 : -1;  // mirror: opposite torso twist, hammer arm, counterpoint side
                ModelPart arm = r ? R : Lf;
                ModelPart off = r ? Lf : R;
                int al = r ? RA : LA;
                int ol = r ? LA : RA;
                // toward the HOOK_AIM point when known, otherwise along the head look
                net.minecraft.world.phys.Vec3 an = HOOK_AIM.get(player.getId());
                Vector3f to = lk;
                if (an != null) {
                    // Body yaw in radians.
                    float yb = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot) * (float) (Math.PI / 180);
                    net.minecraft.world.phys.Vec3 d = an.subtract(player.getEyePosition(pt).add(0, -0.25, 0)).normalize();
                    // Forward and right components of the aim direction relative to the body yaw,
                    // mapped onto the arm pattern's axes on the next line.
                    double fwd = -d.x * Mth.sin(yb) + d.z * Mth.cos(yb);
                    double right = -d.x * Mth.cos(yb) - d.z * Mth.sin(yb);
                    // arm pattern aims at -Z=forward, +X=screen-left, +Y=up
                    to = new Vector3f((float) -right, (float) -d.y + low, (float) -fwd);
                }
                float y = k0 != 15 && k0 != 23 ? 0f : CamaraRig.sm(a / 3f); // windup on 15 and 23
                // overhead variants: the hammer rides overhead, then commits toward the target
                float cast = oh ? CamaraRig.sm((a - 1f) / 2.5f) : 1f;
                // blend the aim toward straight down by the swing tilt weight
                float tw = swingTiltWeight(player, pt);
                if (tw > 0) {
                    // With full tilt weight, the aim becomes (-sd * 0.12, -1, -0.08), normalised.
                    to = new Vector3f(to).lerp(new Vector3f(-sd * .12f, -1f, -.08f), tw).normalize();
                }
                // hammer overhead during windup, then down at the target
                Vector3f aimTo = mix(dir(r, .25f, -.85f, .45f), to, cast);
                // During the windup the arm mixes toward the raised pose by y.
                aim(arm, w, mix(aimTo, dir(r, .20f, .78f, .5f), y));
                HeroRig.elbow(m, al, w, Mth.lerp(y, Mth.lerp(cast, 1.5f, 0.04f), 2.1f));
                HeroRig.stiff(m, al, w, 1.7f);
                // counterpoint arm: low guard, or swung from beside the target on the overhead variants
                aim(off, w, oh ? mix(new Vector3f(to).add(sd * .25f, .15f, 0f), dir(!r, .30f, .6f, .55f), cast) : dir(!r, .30f, .6f, .55f));
                HeroRig.elbow(m, ol, w, oh ? Mth.lerp(cast, 0.20f, 0.55f) : 0.55f);
                twist(m, w, sd * Mth.lerp(y, oh ? Mth.lerp(cast, .45f, -.25f) : -.20f, .42f));
                HeroRig.hipLean(m, w * Mth.lerp(y, oh ? Mth.lerp(cast, -.12f, .15f) : .10f, -.16f));
                break;
            }
            // gravitic shackles: arms sweep from low to up and back, legs brace
            case 16: {
                // The sweep runs from tick 5 to tick 8.
                float k = CamaraRig.sm((a - 5f) / 3f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .35f, -.90f, .15f), dir(r, .28f, .90f, -.35f), k));
                    HeroRig.elbow(m, r ? RA : LA, w, Mth.lerp(k, 0.50f, 0.20f));
                    HeroRig.stiff(m, r ? RA : LA, w * k, 1.8f);
                }
                // Leg weight follows the arm sweep.
                float kn = w * k;
                set(m.rightLeg, kn, .15f, 0f, .05f);
                HeroRig.knee(m, 2, kn, 1.4f);
                set(m.leftLeg, kn, -1.15f, 0f, -.10f);
                HeroRig.knee(m, 3, kn, 1.3f);
                HeroRig.hipLean(m, w * Mth.lerp(k, -.15f, .50f));
                break;
            }
            // dagger throw: both arms whip from up to forward-low
            case 18: {
                // The throw runs from tick 4 to tick 6.5.
                float thr = CamaraRig.sm((a - 5 + 1f) / 2.5f);
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .30f, .85f, .35f), dir(r, .32f, -.70f + low, -.62f), thr));
                    HeroRig.elbow(m, r ? RA : LA, w, Mth.lerp(thr, 1.0f, 0.15f));
                    HeroRig.stiff(m, r ? RA : LA, w * thr, 1.8f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(thr, .30f, -.16f));
                m.head.xRot = Mth.lerp(w * thr, m.head.xRot, m.head.xRot - .25f);
                break;
            }
            // chrono dash: step-through pose
            case 19: {
                // The step runs from tick 4 to tick 6.
                float thr = CamaraRig.sm((a - 5 + 1f) / 2f);
                // right leg raised for the wind-up, then set down as the step lands
                set(m.rightLeg, w, Mth.lerp(thr, -1.2f, 0.05f), 0f, .06f);
                HeroRig.knee(m, 2, w, Mth.lerp(thr, 1.45f, 0.15f));
                HeroRig.knee(m, 3, w, Mth.lerp(thr, 0.15f, 0.45f));
                for (int i = 0; i < 2; i++) {
                    boolean r = i == 0;
                    aim(r ? R : Lf, w, mix(dir(r, .45f, .55f, -.40f), dir(r, .62f, .72f, .12f), thr));
                    HeroRig.elbowIn(m, r ? RA : LA, w, Mth.lerp(thr, 1.3f, 0.5f), 0.2f);
                }
                HeroRig.hipLean(m, w * Mth.lerp(thr, -.08f, .30f));
                break;
            }
            default:
                break;
        }
    }

    /** Body drop for the shackles pose (kind 16), faded in and out with the pose. */
    static float drop(Player player, float pt) {
        // Only the shackles pose (kind 16) gives a drop.
        Pose ps = POSES.get(player.getId());
        if (ps != null && ps.kind == 16 && player.level() != null) {
            float a = player.level().getGameTime() - ps.start + pt;
            // Up to 0.28, rising over ticks 5 to 8 and falling over the last 4.
            return CamaraRig.sm((a - 5f) / 3f) * (1f - CamaraRig.sm((a - (ps.dur - 4)) / 4f)) * 0.28f;
        }
        return 0f;
    }

    /** Blends a part's rotation toward {@code (x, y, z)} by {@code w}. */
    private static void set(ModelPart p, float w, float x, float y, float z) {
        // w = 0 keeps the angle, w = 1 sets it.
        p.xRot = Mth.lerp(w, p.xRot, x);
        p.yRot = Mth.lerp(w, p.yRot, y);
        p.zRot = Mth.lerp(w, p.zRot, z);
    }

    /**
     * Aims a limb at a model-space direction via its XYZ Euler angles, weighted by {@code w};
     * roll is blended back to zero.
     */
    private static void aim(ModelPart part, float w, Vector3f d0) {
        float dx = d0.x, dy = d0.y, dz = d0.z;

        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction leaves the part unchanged.
        if (len < 1e-5f) {
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;

        // pitch from the vertical component, yaw from the horizontal one
        float s = Mth.sqrt(Math.max(0f, 1f - dy * dy));
        // For (0, 0, -1): dy = 0, s = 1 and dz is negative, so sx = -1, xRot = -pi/2 and yRot =
        // atan2(0, 1) = 0.
        float sx = dz > 0 ? s : -s; // preserve the arm's bend side when it aims at/through the camera
        float x = sx >= 0 ? (float) Math.acos(Mth.clamp(dy, -1f, 1f))
                : -(float) Math.acos(Mth.clamp(dy, -1f, 1f));
        // Yaw is undefined straight up or down, so 0 is used.
        float y = s < 1e-3f ? 0f : (float) Mth.atan2(dx / sx, dz / sx);
        part.xRot = Mth.lerp(w, part.xRot, x);
        part.yRot = Mth.lerp(w, part.yRot, y);
        part.zRot = Mth.lerp(w, part.zRot, 0f);
    }

    /** The model's own head look direction in model space, from the head's yaw and pitch. */
    private static Vector3f look(HumanoidModel<?> m) {
        // Head yaw and pitch give the direction; both 0 give (0, 0, -1).
        float yr = m.head.yRot;
        float pp = m.head.xRot;
        return new Vector3f(-Mth.sin(yr) * Mth.cos(pp), Mth.sin(pp), -Mth.cos(yr) * Mth.cos(pp));
    }

    /** Right-facing -> model-space direction. */
    private static Vector3f dir(boolean rightArm, float x, float y, float z) {
        // Values are given for the right-facing pattern; the right arm negates x.
        return new Vector3f(rightArm ? -x : x, y, z);
    }

    private static Vector3f mix(Vector3f a, Vector3f b, float k) {
        // Returns a new vector, leaving a and b unchanged.
        return new Vector3f(a).lerp(b, k);
    }

    /** Torso twist with the arms following, weighted by {@code w}. */
    private static void twist(HumanoidModel<?> m, float w, float a) {
        m.body.yRot = Mth.lerp(w, m.body.yRot, a);
        float b = m.body.yRot;
        // Arm pivots sit on a circle of radius 5 around the body yaw: yaw 0 puts the right arm at
        // x = -5 and the left at 5.
        m.rightArm.z = Mth.sin(b) * 5f;
        m.rightArm.x = -Mth.cos(b) * 5f;
        m.leftArm.z = -Mth.sin(b) * 5f;
        m.leftArm.x = Mth.cos(b) * 5f;
    }

	/*
	 * First-person hand pose computation for the camera effect and the key-hold
	 * tracking that sends skill hold messages to the server.
	 */

	/** 本玩家且为第一人称视角（且未绘制自身身体） */
	private static boolean classicFp(Player p) {
		// Only for the camera entity in first person, and only while FlightFirstPersonArms draws
		// neither the self model nor the body.
		Minecraft mc = Minecraft.getInstance();
		return p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()
				&& !FlightFirstPersonArms.drawingSelf() && !FlightFirstPersonArms.bodyShown();
	}

	// ------------------------ 第一人称手臂姿态（RenderHandEvent） ----------------------

	private static final Vector3f FP_PIVOT = new Vector3f(0.36F, -0.55F, -0.22F); // 举到位时的轴心
	/**
	 * Right-hand rest pivot; the left mirrors x.
	 */
	private static final Vector3f FP_REST = new Vector3f(0.44F, -1.1F, -0.2F);    // 右手静止轴心（左手镜像）
	// 静止方向（向下略偏前）
	private static final Vector3f FP_REST_DIR = new Vector3f(0.05F, -1.0F, -0.35F);

	/**
	 * Normalised vector helper.
	 */
	private static Vector3f v(float x, float y, float z) {
		return new Vector3f(x, y, z).normalize();
	}

	/** 各技能第一人称双臂方向曲线（屏幕空间；[右手, 左手]，null = 该侧不绘制） */
	private static Vector3f[] fpDirs(Pose ps, float a, Player pl, float pt) {
		// Pose fraction as in apply, 0 for held poses.
		float f = ps.dur() >= 999 ? 0 : CamaraRig.clamp01(a / ps.dur());
		switch (ps.kind()) {
			case 1: case 17: {
				float k = CamaraRig.sm((a - 5f + 1f) / 2.5f);
				boolean r = ps.kind() == 1;
				float sd = r ? 1f : -1f;
				// The right arm comes down from overhead to forward-low between ticks 4 and 6.5.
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
				// The second arm shows only in the first half of the push.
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
			// Aim variants: right hand for 14, 15 and 21; overhead start for 21 and 22; withdraw
			// for 15 and 23.
			case 14: case 15: case 20: case 21: case 22: case 23: {
				// 瞄准方向 = 视线到 HOOK_AIM 目标点，经 conjugate(相机朝向) 转到屏幕空间
				int k0 = ps.kind();
				boolean r = k0 == 14 || k0 == 15 || k0 == 21;
				boolean oh = k0 == 21 || k0 == 22;
				float sd = r ? 1f : -1f;
				Vec3 an = HOOK_AIM.get(pl.getId());
				Vector3f d = v(-0.05f * sd, 0, -1f); // 无目标点：直指前方
				if (an != null) {
					// Direction from the eye to the aim point.
					Vec3 w = an.subtract(pl.getEyePosition(pt)).normalize();
					Quaternionf cam = new Quaternionf(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()).conjugate();
					d = new Vector3f((float) w.x, (float) w.y, (float) w.z).rotate(cam).normalize();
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
		// Partial tick through FxClock, as in apply.
		float pt = FxClock.pt(event.getPartialTick());
		float a = pl.level().getGameTime() - ps.start() + pt;
		boolean held = ps.dur() >= 999; // 按键保持型：无收尾淡出
		// Same in-and-out weight as apply.
		float w = CamaraRig.sm(a / 2.5f) * (held ? 1f : 1f - CamaraRig.sm((a - (ps.dur() - 4)) / 4f));
		if (w <= 0) return;
		Vector3f[] d = fpDirs(ps, a, pl, pt);
		if (d == null) return;
		event.setCanceled(true); // 原版第一人称手渲染一并取消
		if (event.getHand() != InteractionHand.MAIN_HAND) return; // 双臂都在主手事件中绘制
		PoseStack pose = event.getPoseStack();
		MultiBufferSource buffers = event.getMultiBufferSource();
		for (int i = 0; i < 2; i++) {
			Vector3f dir = d[i];
			if (dir == null) continue; // 该侧不绘制
			boolean right = i == 0;
			float sx = right ? 1f : -1f;
			// Pivot moves from rest to raised by w, with x mirrored for the left arm.
			Vector3f piv = new Vector3f(FP_REST.x * sx, FP_REST.y, FP_REST.z)
				.lerp(new Vector3f(FP_PIVOT.x * sx, FP_PIVOT.y, FP_PIVOT.z), w);
			Vector3f dd = new Vector3f(FP_REST_DIR.x * sx, FP_REST_DIR.y, FP_REST_DIR.z).lerp(dir, w).normalize(); // 由静止方向按权重过渡到目标方向
			// Rotation taking -Z onto (-x, -y, z) of dd, followed by -90 degrees about X; the pose
			// above adds pi about Z.
			Quaternionf q = new Quaternionf().rotationTo(0, 0, -1, -dd.x, -dd.y, dd.z).mul(new Quaternionf().rotationX(-1.5707964f));
			pose.pushPose();
			pose.translate(piv.x, piv.y, piv.z);
			pose.mulPose(Axis.ZP.rotation((float) Math.PI));
			pose.mulPose(q);
			// FlameHands.renderArmItem draws the arm with !right as its flag.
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
	 * Resets the key and beat, and age 0 arms the watcher.
	 */
	private static void watchStart() {
		watchKey = -1;
		watchAge = 0;
		beat = 0;
	}

	private static void watchTick() {
		if (watchAge < 0) return;
		// Key list built on first use; the index order fixes watchKey.
		if (keys == null) keys = new KeyMapping[]{
			UModKeyMappings.X_SKILL, UModKeyMappings.C_SKILL, UModKeyMappings.V_SKILL,
			UModKeyMappings.G_SKILL, UModKeyMappings.Y_PASSIVE, UModKeyMappings.R_ULTI};
		watchAge++;
		if (watchKey < 0) {
			// The last pressed key in list order wins.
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
		// Keeps beating while held and under 600 ticks.
		if (keys[watchKey].isDown() && watchAge < 600) {
			// A heartbeat every third tick.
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
