/*
 * Runs a hold-and-release fire drill skill on the server, keeping one State per player UUID in
 * ACTIVE. togglePassive creates the state in the charge phase, and the per-player tick handler
 * advances it. onLaunch applies the charge and direction reported by the client and switches to
 * the drill phase. While drilling, each tick sweeps the path from the last position to the current
 * one for hits and removes soft blocks ahead. onEnd or the tick timeout calls finish, which may
 * blast the area and then clears the state, switches to the fall phase, or starts a kneel tracked
 * in KNEELING.
 */
package net.mcreator.u.procedures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.u.fx.SkillFx;
import net.mcreator.u.fx.client.FlameVortexClient;
import net.mcreator.u.skill.SkillUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 火焰螺旋钻 -- 按住蓄力，松开后沿方向钻刺。
 *
 * 蓄力：charge = 蓄力 tick / 90，决定钻刺伤害（2→7）与超时上限。
 * 钻刺：每 tick 检测上一 tick→本 tick 的路径，每个目标只命中一次（火焰伤害 + 点燃 + 散开击退），
 *   并破坏前方的软方块。
 * 结束：撞击时范围爆炸；空中结束进入下落阶段，落地后短暂跪地。
 */
public class FlameVortexProcedure {
	/** 蓄满所需 tick（charge=1 的 tick 数）；charge = age / FULL_CHARGE。 */
	public static final int FULL_CHARGE = 90;
	public static final int OVER_HOLD = 40;
	/**
	 * range() interpolates between these by charge; charge 0.5 gives 8 blocks.
	 */
	public static final double MIN_RANGE = 3.0;
	public static final double MAX_RANGE = 13.0;
	/**
	 * The drill timeout divides the range by this to get ticks, so 13 blocks at 1.0 allows 13
	 * ticks plus slack.
	 */
	public static final double SPEED = 1.0;
	public static final double STEER = 0.12;
	public static final double HOVER_FALL = 0.08;
	/**
	 * Hit cylinder radius around the drill path, widened per target by half its width in hitAlong.
	 */
	public static final double RADIUS = 1.1;
	/** 落地跪地持续 tick。 */
	public static final int KNEEL_TICKS = 10;
	/**
	 * During charging the progress is sent every 10 ticks, at ages 10, 20, 30 and so on.
	 */
	public static final int SYNC_INTERVAL = 10;

	/**
	 * Drill damage is lerped between these by charge; charge 0.5 gives 4.5, and the impact blast
	 * takes half of that.
	 */
	private static final float DMG_MIN = 2f;
	private static final float DMG_MAX = 7f;
	/**
	 * Half-size of the impact query box; hits are then trimmed to a 2.9 center distance.
	 */
	private static final double IMPACT_RADIUS = 2.4;
	private static final float IMPACT_DMG = 0.5f;
	private static final int BURN_TICKS = 100;
	/**
	 * Caps removals per drill tick so a large ahead box cannot clear unbounded blocks in one tick.
	 */
	private static final int MAX_BREAK_PER_TICK = 16;
	private static final String MOVE_KEY = "vortex";
	private static final String KNEEL_KEY = "vortex_kneel";
	/**
	 * Factor passed to LuminexSkillMovement.hold for the whole charge phase and released at launch
	 * or cancel.
	 */
	private static final double CHARGE_SPEED = 0.25;

	/**
	 * Phase values stored in State.phase; using() counts only CHARGE and DRILL as in use.
	 */
	private static final int CHARGE = 0;
	private static final int DRILL = 1;
	private static final int FALL = 2;

	static {
		// Runs when the class is first initialized, so the static @SubscribeEvent handlers only
		// receive events after something touches this class.
		NeoForge.EVENT_BUS.register(FlameVortexProcedure.class);
	}

	// =========================================================
	//  公共 API
	// =========================================================
	public static double charge(int age) {
		// Linear in ticks held: age 45 gives 0.5, and age 120 is clamped to 1.
		return Mth.clamp(age / (double) FULL_CHARGE, 0, 1);
	}

	public static double range(double charge) {
		// Mth.lerp does not clamp, so callers pass a charge that is already within 0..1.
		return Mth.lerp(charge, MIN_RANGE, MAX_RANGE);
	}

	/** 钻刺穿行可毁软方块。 */
	public static boolean soft(BlockState st) {
		return st.is(BlockTags.LEAVES) || st.is(Tags.Blocks.GLASS_BLOCKS) || st.is(Tags.Blocks.GLASS_PANES)
				|| st.is(BlockTags.LOGS_THAT_BURN) || st.is(BlockTags.PLANKS) || st.is(BlockTags.WOODEN_FENCES)
				|| st.is(BlockTags.FENCE_GATES) || st.is(BlockTags.WOODEN_DOORS) || st.is(BlockTags.WOODEN_TRAPDOORS)
				|| st.is(BlockTags.WOODEN_SLABS) || st.is(BlockTags.WOODEN_STAIRS) || st.is(BlockTags.WOOL)
				|| st.is(BlockTags.WOOL_CARPETS) || st.is(Blocks.HAY_BLOCK) || st.is(Blocks.BOOKSHELF);
	}

	public static AABB aheadBox(AABB bb, Vec3 dir, double reach) {
		// Grows the box by 0.15 on all sides, then stretches it along dir by reach; breakAhead
		// uses a reach of 1.3.
		return bb.inflate(0.15).expandTowards(dir.scale(reach));
	}

	// =========================================================
	//  状态
	// =========================================================
	private static final class State {
		/**
		 * age counts charge ticks, drillAge and fallAge count ticks in their phases, and charge is
		 * fixed once at launch.
		 */
		int phase = CHARGE;
		int age;
		int drillAge;
		int fallAge;
		int key;
		double charge;
		// 钻刺方向、上一 tick 位置与已命中目标
		Vec3 dir = Vec3.ZERO;
		Vec3 last;
		/**
		 * Entity ids already struck during this drill, so each target is hit at most once; cleared
		 * on launch.
		 */
		final Set<Integer> hit = new HashSet<>();
	}

	/**
	 * One entry per player from toggle until cancel, finish or the end of the fall phase; shared
	 * across all players.
	 */
	private static final Map<UUID, State> ACTIVE = new HashMap<>();
	/**
	 * Game time at which each player's kneel ends.
	 */
	private static final Map<UUID, Long> KNEELING = new HashMap<>();

	public static void togglePassive(Entity entityIn) {
		if (!(entityIn instanceof Player player))
			return;
		if (!SkillUse.allow(player, "ANASTASIA", "SKILL_4"))
			return;
		// The client side only starts a predicted effect and keeps no state; the dist check keeps
		// the client class from loading on a dedicated server.
		if (player.level().isClientSide()) {
			if (FMLEnvironment.dist.isClient())
				FlameVortexClient.predictStart(player, InfernoTorrentProcedure.holdKeyIndex(player));
			return;
		}
		// A second toggle while a state exists is ignored, so a player never has two states.
		if (player.isSpectator() || !player.isAlive() || ACTIVE.containsKey(player.getUUID()))
			return;
		if (player.isInWater()) {
			// Plays the same effect code as a cancel, without creating any state.
			SkillFx.onEntity(player, (byte) 77, Vec3.ZERO, 0);
			return;
		}
		State s = new State();
		s.key = InfernoTorrentProcedure.holdKeyIndex(player);
		ACTIVE.put(player.getUUID(), s);
		LuminexSkillMovement.hold(player, MOVE_KEY, CHARGE_SPEED, false);
		SkillFx.onEntity(player, (byte) 71, Vec3.ZERO, s.key);
	}

	/** 松开：按客户端上报的 charge 与方向 dir 开始钻刺。 */
	public static void onLaunch(ServerPlayer p, float chargeIn, Vec3 dirIn) {
		// The clamp below caps the client value by server progress: at age 45 the server charge is
		// 0.5, so a reported 1.0 becomes 0.62.
		State s = ACTIVE.get(p.getUUID());
		if (s == null || s.phase != CHARGE)
			return;
		// 上报的 charge 不超过服务端蓄力进度 +0.12，且不超过 1
		s.charge = Mth.clamp(chargeIn, 0, Math.min(1, charge(s.age) + 0.12));
		// 方向为零时退回视线方向
		s.dir = dirIn.lengthSqr() > 1.0E-6 ? dirIn.normalize() : p.getLookAngle();
		// Any later launch is ignored because the phase check above requires CHARGE.
		s.phase = DRILL;
		s.drillAge = 0;
		// Seeding last with the launch position makes the first drill tick sweep from here.
		s.last = p.position();
		s.hit.clear();
		LuminexSkillMovement.release(p, MOVE_KEY);
		Level level = p.level();
		// 触发音：三叉戟激流 + FIRECHARGE_USE，按蓄力进度抬升音高
		SkillFx.onEntity(p, (byte) 73, s.dir, (float) s.charge);
		// Pitch rises from 0.8 at no charge to 1.1 at full charge.
		level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
				SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.PLAYERS,
				1.0F, 0.8F + 0.3F * (float) s.charge);
		level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.FIRECHARGE_USE,
				SoundSource.PLAYERS, 1.0F, 0.6F);
	}

	/** 钻刺结束。reason 1 = 撞击（触发范围爆炸）。 */
	public static void onEnd(ServerPlayer p, int reason, Vec3 pos, boolean flying) {
		State s = ACTIVE.get(p.getUUID());
		// Ends reported during charge or fall are ignored.
		if (s == null || s.phase != DRILL)
			return;
		finish(p, s, reason, pos, flying);
	}

	public static void onCancel(ServerPlayer p) {
		// Removing first makes a repeated cancel a no-op.
		State s = ACTIVE.remove(p.getUUID());
		if (s == null)
			return;
		LuminexSkillMovement.release(p, MOVE_KEY);
		SkillFx.onEntity(p, (byte) 77, Vec3.ZERO, 0);
	}

	private static void finish(ServerPlayer p, State s, int reason, Vec3 pos, boolean flying) {
		Level level = p.level();
		// 36 is 6 blocks squared; a reported end point farther than that is replaced by the server
		// position.
		if (pos.distanceToSqr(p.position()) > 36) // 校验：不远离真实位置过多
			pos = p.position();
		// air and flying are exclusive, because air requires not flying.
		boolean air = !p.onGround() && !flying;
		if (reason == 1)
			impact(p, s, pos);
		p.resetFallDistance();
		// The effect value packs reason plus 4 for air plus 8 for flying; an impact in mid-air
		// sends 5.
		SkillFx.play(level, (byte) 74, pos, s.dir, reason + (air ? 4 : 0) + (flying ? 8 : 0), p.getId());
		level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.35f, 0.7f);
		if (flying) { // 飞行中结束：直接清除状态
			ACTIVE.remove(p.getUUID());
		} else if (air) { // 空中结束：进入下落阶段，落地后跪地
			// The state stays in ACTIVE, so the next tick runs tickFall.
			s.phase = FALL;
			s.fallAge = 0;
		} else {
			kneel(p);
			ACTIVE.remove(p.getUUID());
		}
	}

	/** 落地跪地：短暂限制移动。 */
	private static void kneel(Player p) {
		// The restriction runs for KNEEL_TICKS; the KNEELING entry lets onKneelTick lift it early
		// if another skill takes over.
		LuminexSkillMovement.restrict(p, KNEEL_KEY, KNEEL_TICKS, 0.0, true);
		KNEELING.put(p.getUUID(), p.level().getGameTime() + KNEEL_TICKS);
	}

	private static void impact(ServerPlayer p, State s, Vec3 pos) {
		Level level = p.level();
		// Half of the drill damage; full charge gives 7 × 0.5 = 3.5.
		float dmg = (float) Mth.lerp(s.charge, DMG_MIN, DMG_MAX) * IMPACT_DMG;
		DamageSource src = fire(level, p);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(IMPACT_RADIUS),
				e -> e.isAlive() && !isFriend(p, e))) {
			// The query box is a cube, so this center-distance check drops entities in its
			// corners.
			if (e.getBoundingBox().getCenter().distanceTo(pos) > 2.9)
				continue;
			e.hurt(src, dmg);
			// Keeps any longer burn already present, setting at least 50 ticks.
			e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 50));
			Vec3 push = e.getBoundingBox().getCenter().subtract(pos);
			// A target centered exactly on the blast point is pushed straight up.
			push = push.lengthSqr() < 1e-4 ? new Vec3(0, 0.5, 0) : push.normalize();
			double k = LuminexSkillMovement.knockbackScale(e);
			e.push(push.x * 0.6 * k, 0.25 * k, push.z * 0.6 * k);
			e.hurtMarked = true;
		}
		level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6f, 1.4f);
	}

	private static DamageSource fire(Level level, Player p) {
		// IN_FIRE damage with the player as the attacking entity.
		return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
				.getHolderOrThrow(DamageTypes.IN_FIRE), p);
	}

	// =========================================================
	//  服侧 tick
	// =========================================================
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Client-side player ticks are ignored.
		if (!(event.getEntity() instanceof ServerPlayer p))
			return;
		State s = ACTIVE.get(p.getUUID());
		if (s == null)
			return;
		// Dead or spectating players lose their state without the cancel effect.
		if (!p.isAlive() || p.isSpectator()) {
			ACTIVE.remove(p.getUUID());
			LuminexSkillMovement.release(p, MOVE_KEY);
			return;
		}
		switch (s.phase) {
			case CHARGE -> tickCharge(p, s);
			case DRILL -> tickDrill(p, s);
			default -> tickFall(p, s);
		}
	}

	private static void tickCharge(ServerPlayer p, State s) {
		s.age++;
		p.resetFallDistance();
		// 190 ticks is 100 past full charge, and age is incremented before this check.
		if (p.isInWater() || s.age > 190) { // 入水或按住过久 → 取消
			onCancel(p);
			return;
		}
		if (s.age % SYNC_INTERVAL == 0)
			SkillFx.onEntity(p, (byte) 72, Vec3.ZERO, (float) charge(s.age));
		// Plays once, on the tick the charge reaches exactly 1.
		if (s.age == FULL_CHARGE)
			p.level().playSound(null, p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.BLAZE_SHOOT,
					SoundSource.PLAYERS, 0.8f, 0.55f);
	}

	private static void tickDrill(ServerPlayer p, State s) {
		s.drillAge++;
		p.resetFallDistance(); // 钻刺途中不累积坠落距离
		Vec3 now = p.position();
		Vec3 step = now.subtract(s.last);
		// Direction follows the actual movement; steps under 0.01 blocks keep the previous
		// direction.
		if (step.lengthSqr() > 1.0E-4)
			s.dir = step.normalize();
		hitAlong(p, s, s.last, now);
		breakAhead(p, s);
		s.last = now;
		// At full charge the limit is 13 + 30 = 43 ticks; a timeout ends with reason 0, so no
		// impact blast.
		if (s.drillAge > (int) Math.ceil(range(s.charge) / SPEED) + 30) // 安全上限（正常由客户端结束）
			finish(p, s, 0, now, false);
	}

	private static void tickFall(ServerPlayer p, State s) {
		s.fallAge++;
		// Checked before landing, so a takeover during the fall skips the kneel.
		if (otherSkill(p)) { // 其他技能介入：立即清除状态
			ACTIVE.remove(p.getUUID());
			SkillFx.onEntity(p, (byte) 33, Vec3.ZERO, 0);
			return;
		}
		// Landing kneels; entering water or passing 120 fall ticks just drops the state.
		if (p.onGround() || p.isInWater() || s.fallAge > 120) {
			if (p.onGround())
				kneel(p);
			ACTIVE.remove(p.getUUID());
		}
	}

	// =========================================================
	//  钻刺命中：上一 tick→本 tick 的圆柱段，每个目标只命中一次
	// =========================================================
	private static void hitAlong(ServerPlayer p, State s, Vec3 from, Vec3 to) {
		Level level = p.level();
		// Both ends are raised to the player's mid height so the segment runs through the body.
		Vec3 a = from.add(0, p.getBbHeight() * 0.5, 0);
		Vec3 b = to.add(0, p.getBbHeight() * 0.5, 0);
		// 宽松包围盒预筛，下面再精判
		AABB zone = new AABB(a, b).inflate(RADIUS + 0.6);
		// The damage source is built on the first hit only.
		DamageSource src = null;
		float dmg = (float) Mth.lerp(s.charge, DMG_MIN, DMG_MAX);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, zone,
				e -> e != p && e.isAlive() && !e.isSpectator())) {
			if (isFriend(p, e) || s.hit.contains(e.getId()))
				continue;
			if (e instanceof Player pl && pl.isCreative())
				continue;
			Vec3 c = e.getBoundingBox().getCenter();
			Vec3 q = closestOnSegment(a, b, c);
			// 精判：水平各轴、竖直与直线距离分别按目标尺寸放宽
			double reach = RADIUS + e.getBbWidth() * 0.5;
			if (Math.abs(c.x - q.x) > reach || Math.abs(c.z - q.z) > reach)
				continue;
			if (Math.abs(c.y - q.y) > reach + e.getBbHeight() * 0.5)
				continue;
			if (c.distanceTo(q) > reach + e.getBbHeight() * 0.35)
				continue;
			s.hit.add(e.getId());
			if (src == null)
				src = fire(level, p);
			// Clearing invulnerability lets the hit land even if the target was just damaged.
			e.invulnerableTime = 0;
			e.hurt(src, dmg);
			e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 100));
			Vec3 rel = c.subtract(q); // 击退方向：垂直于钻刺方向散开
			// Removes the part of rel along the drill direction, leaving the sideways offset.
			Vec3 perp = rel.subtract(s.dir.scale(rel.dot(s.dir)));
			if (perp.lengthSqr() < 1.0E-4) {
				// A target on the axis is pushed along dir × up with a random sign; a vertical
				// drill makes that cross near zero, so the x axis is used.
				Vec3 side = s.dir.cross(new Vec3(0, 1, 0));
				perp = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side;
				if (level.random.nextBoolean())
					perp = perp.scale(-1);
			}
			// The knockback factor rises from 0.6 with no charge to 1.0 with full charge.
			double k = LuminexSkillMovement.knockbackScale(e) * (0.6 + 0.4 * s.charge);
			// Sums 0.85 sideways, 0.35 forward and 0.3 up, then scales by k.
			Vec3 push = perp.normalize().scale(0.85).add(s.dir.scale(0.35)).add(0, 0.3, 0).scale(k);
			e.setDeltaMovement(e.getDeltaMovement().add(push));
			e.hurtMarked = true;
			SkillFx.play(level, (byte) 75, c, push, (float) s.charge);
			level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8f, 0.8f);
		}
	}

	private static void breakAhead(ServerPlayer p, State s) {
		if (!p.mayBuild())
			return;
		Level level = p.level();
		AABB box = aheadBox(p.getBoundingBox(), s.dir, 1.3);
		int n = 0;
		// betweenClosed reuses a mutable position, hence the immutable copy before removal.
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
				BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			BlockState st = level.getBlockState(pos);
			if (st.isAir() || !soft(st) || !level.mayInteract(p, pos))
				continue;
			BlockPos at = pos.immutable();
			level.removeBlock(at, false);
			SkillFx.play(level, (byte) 76, Vec3.atCenterOf(at), s.dir, Block.getId(st));
			level.playSound(null, at, st.getSoundType().getBreakSound(), SoundSource.BLOCKS, 0.9f, 0.8f);
			// Counted after each removal, so at most 16 blocks go per tick.
			if (++n >= MAX_BREAK_PER_TICK)
				return;
		}
	}

	/**
	 * Projects p onto segment ab with t clamped to 0..1; for a=(0,0,0), b=(2,0,0), p=(3,1,0),
	 * t=1.5 clamps to 1 and returns b; a zero-length segment returns a.
	 */
	private static Vec3 closestOnSegment(Vec3 a, Vec3 b, Vec3 p) {
		Vec3 ab = b.subtract(a);
		double l2 = ab.lengthSqr();
		if (l2 < 1.0E-8)
			return a;
		double t = Mth.clamp(p.subtract(a).dot(ab) / l2, 0, 1);
		return a.add(ab.scale(t));
	}

	private static boolean isFriend(Player p, Entity e) {
		if (e == p)
			return true;
		// Owned pets count as friends, as do the player itself and allies.
		if (e instanceof OwnableEntity pet && p.getUUID().equals(pet.getOwnerUUID()))
			return true;
		return p.isAlliedTo(e);
	}

	// =========================================================
	//  清理：登出/切维度/关服
	// =========================================================
	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logout removes only the ACTIVE entry.
		ACTIVE.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		ACTIVE.remove(event.getEntity().getUUID());
		LuminexSkillMovement.release(event.getEntity(), MOVE_KEY);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE.clear();
	}

	public static boolean using(Player p) {
		State s = ACTIVE.get(p.getUUID());
		return s != null && s.phase != FALL; // 下落阶段不算使用中
	}

	private static boolean otherSkill(ServerPlayer p) {
		return SkillUse.othersBlocking(p, "ANASTASIA", "SKILL_4");
	}

	@SubscribeEvent
	public static void onKneelTick(PlayerTickEvent.Post event) {
		if (KNEELING.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) return;
		Long until = KNEELING.get(p.getUUID());
		if (until == null) return;
		// On expiry the entry is dropped and the restriction is left to run out; it is released
		// early only when another skill blocks.
		if (p.level().getGameTime() >= until) {
			KNEELING.remove(p.getUUID());
		} else if (otherSkill(p)) {
			KNEELING.remove(p.getUUID());
			LuminexSkillMovement.release(p, KNEEL_KEY);
			SkillFx.onEntity(p, (byte) 33, Vec3.ZERO, 0);
		}
	}

	/** 蓄力中返回充能度，否则 -1。 */
	public static double hudCharge(Player p) {
		State s = ACTIVE.get(p.getUUID());
		// -1 signals no charge phase.
		return (s != null && s.phase == CHARGE) ? charge(s.age) : -1;
	}

	/** 中断：清除状态。 */
	public static void interrupt(Player player) {
		// Client-side players are ignored.
		if (player instanceof ServerPlayer sp)
			onCancel(sp);
	}
}
