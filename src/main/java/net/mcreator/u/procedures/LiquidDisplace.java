package net.mcreator.u.procedures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.u.fx.SkillFx;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Temporarily displaces water or lava: a surface hole or a submerged cavity is cleared to
 * air, held open for a few ticks and then refilled block by block.
 *
 * Water and lava use different sizes and timings; lava holes also set nearby entities on
 * fire.
 */
@EventBusSubscriber(modid = "u_")
public final class LiquidDisplace {
	private LiquidDisplace() {
	}

	public static final int LAVA = 1;
	public static final int CAVITY = 2;

	// Lava's hole is smaller and shallower than water's.
	public static final double LAVA_SIZE = 0.55;
	public static final double LAVA_DEPTH = 0.5;

	private static final int MAX_BLOCKS = 320;

	public static double radius(double k, boolean lava) {
		// Example with k = 1: water 3.2 blocks, lava 1.76.
		return (1.5 + 1.7 * k) * (lava ? LAVA_SIZE : 1.0);
	}

	public static double depth(double k, boolean lava) {
		// Example with k = 1: water 2.6 blocks deep, lava 1.3.
		return (1.1 + 1.5 * k) * (lava ? LAVA_DEPTH : 1.0);
	}

	public static double cavityRadius(double k, boolean lava) {
		return (1.2 + 1.1 * k) * (lava ? LAVA_SIZE : 1.0);
	}

	// Ticks the hole stays fully open before refilling starts.
	private static int hold(double k, boolean lava) {
		// Truncated to whole ticks. Example with k = 1: lava 8, water 12.
		return (int) (lava ? 4 + 4 * k : 6 + 6 * k);
	}

	// Ticks the refill takes.
	private static int close(double k, boolean lava) {
		// Example with k = 1: lava 82 ticks, water 42.
		return (int) (lava ? 52 + 30 * k : 26 + 16 * k);
	}

	private static final class Hole {
		ServerLevel level;
		Vec3 center;
		double k;
		double r;
		boolean lava;
		boolean cavity;
		/**
		 * Sorted into refill order by finish; restored counts the leading entries already handled.
		 */
		final List<BlockPos> pos = new ArrayList<>();
		final List<BlockState> states = new ArrayList<>();
		int age;
		int hold;
		int close;
		int restored;
	}

	private static final List<Hole> HOLES = new ArrayList<>();
	// Carved positions, kept per level, are off-limits to every later hole in that level for
	// as long as they stand open, so overlapping holes never claim the same block twice.
	private static final Map<Level, Set<Long>> DISPLACED = new HashMap<>();

	/**
	 * The water or lava block hit along the segment, or null. Returns null as well when
	 * {@code from} is already inside a liquid.
	 */
	public static BlockHitResult liquidHit(Level level, Vec3 from, Vec3 to, Entity e) {
		if (!level.getFluidState(BlockPos.containing(from)).isEmpty())
			return null;
		// COLLIDER lets a solid block stop the ray before any liquid; the fluid check below then
		// returns null for a hit holding no water or lava.
		BlockHitResult fh = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, e));
		if (fh.getType() != HitResult.Type.BLOCK)
			return null;
		FluidState fs = level.getFluidState(fh.getBlockPos());
		return fs.is(FluidTags.WATER) || fs.is(FluidTags.LAVA) ? fh : null;
	}

	public static boolean isLava(Level level, BlockPos p) {
		return level.getFluidState(p).is(FluidTags.LAVA);
	}

	public static boolean inLiquid(Level level, Vec3 p) {
		FluidState fs = level.getFluidState(BlockPos.containing(p));
		return fs.is(FluidTags.WATER) || fs.is(FluidTags.LAVA);
	}

	private static boolean removable(BlockState st, boolean lava) {
		if (lava)
			return st.is(Blocks.LAVA);
		return st.is(Blocks.WATER) || st.is(Blocks.BUBBLE_COLUMN) || st.is(Blocks.KELP) || st.is(Blocks.KELP_PLANT)
				|| st.is(Blocks.SEAGRASS) || st.is(Blocks.TALL_SEAGRASS);
	}

	// --- placement ---------------------------------------------------------------

	/**
	 * A bowl-shaped hole in the liquid surface at {@code at}. The bowl is stretched along
	 * the horizontal part of {@code dir}.
	 */
	public static void surface(ServerLevel level, Entity src, Vec3 at, Vec3 dir, double k) {
		boolean lava;
		Vec3 c;
		// Probe just below the point so a hit on a block's top face lands in the liquid block; if
		// that is empty, the block under it is tried.
		BlockPos hit = BlockPos.containing(at.x, at.y - 0.05, at.z);
		FluidState fs = level.getFluidState(hit);
		if (!fs.isEmpty())
			lava = isLava(level, hit);
		else
			lava = isLava(level, hit = hit.below());
		if (level.getFluidState(hit).isEmpty())
			return;

		// Walk up to the liquid surface, at most 8 blocks.
		BlockPos top = hit;
		while (!level.getFluidState(top.above()).isEmpty() && top.getY() - hit.getY() < 8)
			top = top.above();
		// Adds the fill height of the top block so the centre sits on the visible surface, not on
		// the block boundary.
		double surfY = top.getY() + level.getFluidState(top).getHeight(level, top);
		c = new Vec3(at.x, surfY, at.z);

		final double R = radius(k, lava);
		final double D = depth(k, lava);
		Vec3 h = new Vec3(dir.x, 0, dir.z);
		// A near-vertical dir has no usable horizontal part, so the bowl falls back to the +X
		// axis.
		final Vec3 u = h.lengthSqr() > 1.0E-4 ? h.normalize() : new Vec3(1, 0, 0);
		// Side is a touch narrower than front.
		final Vec3 v = new Vec3(-u.z, 0, u.x);
		// The front radius grows with the horizontal length of dir, up to 1.3 R. Example: R = 3.2
		// with a horizontal dir of length 1 gives ru = 4.16 and rv = 2.72.
		final double ru = R * (1.0 + 0.3 * Math.min(1.0, h.length()));
		final double rv = R * 0.85;

		Hole hole = newHole(level, c, k, R, lava, false);
		// The scan box covers the larger of front radius and depth plus one block; vertically it
		// reaches only one layer above the surface.
		int rr = (int) Math.ceil(Math.max(ru, D)) + 1;
		BlockPos base = BlockPos.containing(c);
		for (int dx = -rr; dx <= rr; dx++)
			for (int dz = -rr; dz <= rr; dz++)
				for (int dy = -rr; dy <= 1; dy++) {
					BlockPos p = base.offset(dx, dy, dz);
					Vec3 d = Vec3.atCenterOf(p).subtract(c);
					// Positive below the surface. Blocks above it get z = 0, so only the
					// horizontal ellipse decides for them.
					double depth = -d.y;
					// Skip blocks well above the surface.
					if (depth < -0.6)
						continue;
					// Ellipsoid test with per-block noise to roughen the edge.
					double a = d.dot(u) / ru;
					double b = d.dot(v) / rv;
					double z = Math.max(0, depth) / D;
					double e = a * a + b * b + z * z
							+ (HeadlineNoise.of(p) - 0.5) * 0.3;
					if (e <= 1.0)
						take(hole, p);
				}
		finish(hole, dir, src);
	}

	/**
	 * A roughly spherical pocket cleared around {@code c}, which must be inside a liquid.
	 */
	public static void cavity(ServerLevel level, Entity src, Vec3 c, Vec3 dir, double k) {
		BlockPos cp = BlockPos.containing(c);
		// The centre must already be in liquid; otherwise nothing is carved and no effect plays.
		if (level.getFluidState(cp).isEmpty())
			return;
		boolean lava = isLava(level, cp);
		double R = cavityRadius(k, lava);
		Hole hole = newHole(level, c, k, R, lava, true);
		int rr = (int) Math.ceil(R) + 1;
		for (int dx = -rr; dx <= rr; dx++)
			for (int dy = -rr; dy <= rr; dy++)
				for (int dz = -rr; dz <= rr; dz++) {
					BlockPos p = cp.offset(dx, dy, dz);
					Vec3 d = Vec3.atCenterOf(p).subtract(c);
					double e = d.lengthSqr() / (R * R) + (HeadlineNoise.of(p) - 0.5) * 0.3;
					if (e <= 1.0)
						take(hole, p);
				}
		finish(hole, dir, src);
	}

	/**
	 * A splash effect on the liquid surface, sized by {@code s}. No blocks are removed.
	 */
	public static void spray(ServerLevel level, Vec3 at, Vec3 dir, double s) {
		BlockPos p = BlockPos.containing(at.x, at.y - 0.05, at.z);
		if (level.getFluidState(p).isEmpty())
			p = p.below();
		if (level.getFluidState(p).isEmpty())
			return;
		boolean lava = isLava(level, p);
		SkillFx.play(level, (byte) 37, at, dir,
				Math.round(Mth.clamp(s, 0.0, 2.0) * 100.0) + (lava ? 1000f : 0f));
		if (level.random.nextFloat() < 0.6f)
			level.playSound(null, at.x, at.y, at.z, lava ? SoundEvents.LAVA_POP : SoundEvents.GENERIC_SPLASH,
					SoundSource.BLOCKS, (float) (0.4 + 0.4 * s), (lava ? 0.6f : 1.1f) + level.random.nextFloat() * 0.3f);
	}

	// --- plunge ------------------------------------------------------------------

	/**
	 * A surface hole where an entity enters the liquid, scaled by its velocity.
	 */
	public static void plunge(ServerLevel level, Entity src, Entity e, Vec3 vel) {
		Vec3 p = e.position();
		// Climb at most 4 blocks to find the surface above the entity.
		BlockPos bp = BlockPos.containing(p);
		for (int i = 0; i < 4 && !level.getFluidState(bp.above()).isEmpty(); i++)
			bp = bp.above();
		// An entry speed of 1.3 gives k = 0.5; anything slower than 0.78 still makes a k = 0.3
		// hole.
		double k = Mth.clamp(vel.length() / 2.6, 0.3, 1.0);
		// This is the top of the highest liquid block; surface() probes 0.05 below it, which lands
		// back inside that block.
		surface(level, src, new Vec3(p.x, bp.getY() + 1.0, p.z), vel, k);
	}

	// --- machinery ---------------------------------------------------------------

	private static Hole newHole(ServerLevel level, Vec3 c, double k, double r, boolean lava, boolean cavity) {
		Hole h = new Hole();
		h.level = level;
		h.center = c;
		h.k = k;
		h.r = r;
		h.lava = lava;
		h.cavity = cavity;
		h.hold = hold(k, lava);
		h.close = close(k, lava);
		// A new hole nearby pushes older, already refilling holes back to the end of their hold.
		for (Hole o : HOLES)
			if (o.level == level && o.center.distanceTo(c) < o.r + r + 2.0 && o.age > o.hold - 2)
				o.age = Math.max(0, o.hold - 4);
		return h;
	}

	private static void take(Hole h, BlockPos p) {
		// Once a hole holds MAX_BLOCKS entries, further blocks are dropped in scan order.
		// Positions claimed by an open hole and unloaded ones are skipped too.
		if (h.pos.size() >= MAX_BLOCKS || DISPLACED.getOrDefault(h.level, Set.of()).contains(p.asLong())
				|| !h.level.isLoaded(p))
			return;
		BlockState st = h.level.getBlockState(p);
		if (!removable(st, h.lava))
			return;
		h.pos.add(p.immutable());
		h.states.add(st);
	}

	private static void finish(Hole h, Vec3 dir, Entity src) {
		ServerLevel level = h.level;
		// The flags pack into 0..3 and are added as thousands to the strength in hundredths.
		// Example: a lava cavity with k = 0.5 gives 3000 + 50 = 3050.
		int mode = (h.lava ? LAVA : 0) + (h.cavity ? CAVITY : 0);
		SkillFx.play(level, (byte) 34, h.center, dir, Math.round(h.k * 100.0) + 1000f * mode);
		sounds(level, h.center, h.lava, h.k, true);
		splashEntities(h, src);
		if (h.pos.isEmpty())
			return;

		// Sort the blocks into refill order (see fillKey).
		List<Integer> idx = new ArrayList<>();
		final int[] n = new int[] { 0 };
		h.pos.forEach(p -> idx.add(n[0]++));
		idx.sort((a, b) -> Double.compare(fillKey(h, h.pos.get(a)), fillKey(h, h.pos.get(b))));
		List<BlockPos> ps = new ArrayList<>();
		List<BlockState> ss = new ArrayList<>();
		// pos and states are parallel lists, so both are reordered by the same indices and each
		// state stays with its position; restoreOne relies on that.
		for (int i : idx) {
			ps.add(h.pos.get(i));
			ss.add(h.states.get(i));
		}
		h.pos.clear();
		h.pos.addAll(ps);
		h.states.clear();
		h.states.addAll(ss);

		// Positions are claimed only here, once all candidates are known, and released one by one
		// in restoreOne.
		Set<Long> claimed = DISPLACED.computeIfAbsent(level, l -> new HashSet<>());
		for (BlockPos p : h.pos) {
			claimed.add(p.asLong());
			// Flag 18: send to clients, skip neighbour shape updates.
			level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
		}
		HOLES.add(h);
	}

	/**
	 * Lower keys refill first: outer blocks before the centre, and for surface holes
	 * deeper blocks before shallower ones.
	 */
	private static double fillKey(Hole h, BlockPos p) {
		Vec3 d = Vec3.atCenterOf(p).subtract(h.center);
		if (h.cavity)
			return 1.0 - d.length() / h.r;
		// hd is measured against r, not the stretched front radius, so front blocks can exceed 1
		// and sort before the edge.
		double hd = Math.sqrt(d.x * d.x + d.z * d.z) / h.r;
		double depthRel = Mth.clamp(-d.y / depth(h.k, h.lava), 0.0, 1.0);
		// Example: an edge block at full depth scores 0, and the centre block at the surface
		// scores 1.6.
		return (1.0 - hd) + 0.6 * (1.0 - depthRel);
	}

	/**
	 * Pushes living entities near the hole outward and upward, stronger closer to the
	 * centre. Lava holes also set them on fire.
	 */
	private static void splashEntities(Hole h, Entity src) {
		final double R = h.r + 1.0;
		// The box is only a coarse prefilter; the distance check below keeps entities within r +
		// 1. src is never pushed.
		List<Entity> victims = h.level.getEntities(src, new AABB(h.center, h.center).inflate(R + 1.0),
				x -> x instanceof LivingEntity && x.isAlive());
		for (Entity e : victims) {
			Vec3 rel = e.position().subtract(h.center);
			double d = rel.length();
			if (d > R)
				continue;
			double kk = 1.0 - d / R;
			Vec3 out = new Vec3(rel.x, 0, rel.z);
			out = out.lengthSqr() > 1.0E-4 ? out.normalize() : Vec3.ZERO;
			double push = (h.lava ? 0.25 : 0.45) * h.k * kk;
			// Example for water with k = 1 at the centre: 0.45 outward and 0.3 upward, both
			// falling to 0 at the edge. Entities straight above the centre get only the upward
			// part.
			e.setDeltaMovement(e.getDeltaMovement().add(out.scale(push)).add(0, (h.lava ? 0.15 : 0.3) * h.k * kk, 0));
			// Makes the server send the changed velocity to the client.
			e.hurtMarked = true;
			if (h.lava && !e.fireImmune())
				e.igniteForSeconds((float) (3.0 + 4.0 * kk));
		}
	}

	// --- presentation ------------------------------------------------------------

	static void sounds(ServerLevel level, Vec3 at, boolean lava, double k, boolean burst) {
		// Example: k = 1 gives volume 1.5; the cap is 2.
		float v = (float) Math.min(2.0, 0.8 + 0.7 * k);
		if (lava) {
			level.playSound(null, at.x, at.y, at.z,
					burst ? SoundEvents.BUCKET_EMPTY_LAVA : SoundEvents.BUCKET_FILL_LAVA,
					SoundSource.BLOCKS, v, 0.5f);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.LAVA_POP, SoundSource.BLOCKS, v, 0.45f);
			if (burst)
				level.playSound(null, at.x, at.y, at.z, SoundEvents.LAVA_AMBIENT, SoundSource.BLOCKS, v, 0.6f);
		} else {
			level.playSound(null, at.x, at.y, at.z,
					burst ? SoundEvents.PLAYER_SPLASH_HIGH_SPEED : SoundEvents.PLAYER_SPLASH,
					SoundSource.BLOCKS, v, burst ? 0.7f : 0.9f);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS,
					v, burst ? 0.6f : 0.8f);
			level.playSound(null, at.x, at.y, at.z,
					burst ? SoundEvents.BUCKET_EMPTY : SoundEvents.BUCKET_FILL, SoundSource.BLOCKS,
					0.7f * v, 0.5f);
		}
	}

	// --- tick ---------------------------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (HOLES.isEmpty())
			return;
		Iterator<Hole> it = HOLES.iterator();
		while (it.hasNext()) {
			Hole h = it.next();
			if (tick(h)) {
				release(h);
				it.remove();
			}
		}
	}

	/** @return true when the hole is finished and can be forgotten. */
	private static boolean tick(Hole h) {
		h.age++;
		// Fires once, on the tick the hold ends, unless a new hole nearby rewinds age.
		if (h.age == h.hold) {
			// Refill starts: effect and sound cue.
			int mode = (h.lava ? LAVA : 0) + (h.cavity ? CAVITY : 0);
			SkillFx.play(h.level, (byte) 35, h.center,
					new Vec3(h.r, h.close, h.k), mode);
			sounds(h.level, h.center, h.lava, h.k * 0.6, false);
		}
		if (h.age <= h.hold)
			return false;

		double t = Mth.clamp((h.age - h.hold) / (double) h.close, 0.0, 1.0);
		// Lava refills slowly at first and fast at the end; water a little faster at the start.
		int target = (int) Math.ceil(h.pos.size() * Math.pow(t, h.lava ? 1.4 : 0.85));
		while (h.restored < target)
			restoreOne(h, h.restored++);

		if (t >= 1.0) {
			int mode = (h.lava ? LAVA : 0) + (h.cavity ? CAVITY : 0);
			SkillFx.play(h.level, (byte) 36, h.center, Vec3.ZERO, Math.round(h.k * 100.0) + 1000f * mode);
			if (!h.lava)
				h.level.playSound(null, h.center.x, h.center.y, h.center.z, SoundEvents.GENERIC_SPLASH,
						SoundSource.BLOCKS, (float) (0.6 + 0.5 * h.k), 1.2f);
			else
				h.level.playSound(null, h.center.x, h.center.y, h.center.z, SoundEvents.LAVA_POP,
						SoundSource.BLOCKS, 1.2f, 0.5f);
			return true;
		}
		return false;
	}

	private static void restoreOne(Hole h, int i) {
		BlockPos p = h.pos.get(i);
		// The claim is dropped first, so the position is free to later holes whether or not it is
		// refilled below.
		Set<Long> claimed = DISPLACED.get(h.level);
		if (claimed != null) {
			claimed.remove(p.asLong());
			if (claimed.isEmpty())
				DISPLACED.remove(h.level);
		}
		if (!h.level.isLoaded(p))
			return;
		// Only refill positions that are still air; anything placed there meanwhile stays.
		if (!h.level.getBlockState(p).isAir())
			return;
		h.level.setBlock(p, h.states.get(i), 18);
	}

	/**
	 * Restores any blocks still missing and schedules fluid ticks so the refilled liquid
	 * starts flowing again.
	 */
	private static void release(Hole h) {
		for (int i = h.restored; i < h.pos.size(); i++)
			restoreOne(h, i);
		for (BlockPos p : h.pos) {
			if (!h.level.isLoaded(p))
				continue;
			FluidState fs = h.level.getFluidState(p);
			// setBlock used flag 18, so the liquid got no neighbour updates; a tick 2 to 5 ticks
			// later makes it flow again.
			if (!fs.isEmpty())
				h.level.scheduleTick(p, fs.getType(), 2 + h.level.random.nextInt(4));
		}
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Refill every open hole at once so none is saved to disk.
		for (Hole h : HOLES)
			for (int i = h.restored; i < h.pos.size(); i++)
				restoreOne(h, i);
		HOLES.clear();
		DISPLACED.clear();
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		Iterator<Hole> it = HOLES.iterator();
		while (it.hasNext()) {
			Hole h = it.next();
			if (h.level != event.getLevel())
				continue;
			for (int i = h.restored; i < h.pos.size(); i++)
				restoreOne(h, i);
			it.remove();
		}
	}

	/** Deterministic per-block noise in [0, 1]. */
	static final class HeadlineNoise {
		static double of(BlockPos p) {
			long h = p.asLong() * -7046029254386353131L;
			h ^= h >>> 29;
			h *= -4658895280553007687L;
			h ^= h >>> 32;
			// The low 16 bits are divided by 65535, so both 0 and 1 can occur.
			return (h & 0xFFFFL) / 65535.0;
		}
	}
}
