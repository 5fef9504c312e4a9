package net.mcreator.u.procedures;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Pure logic for the smoke-ribbon backdraft:
 *
 *  - {@link #scanSources}: one pass over the local sections collecting burning sources within
 *    {@link #RADIUS} blocks (fire, torches, lit campfires, lit candles, lava).
 *  - {@link Field}: a single BFS outward from a center through passable blocks, giving every
 *    reachable cell its shortest distance to the center.
 *  - {@link Wisp}: one smoke ribbon steered down that field while the target is out of sight, moved
 *    with real collision shapes so it does not pass through walls.
 */
public final class BackdraftSim {
	private BackdraftSim() {
	}

	public static final int RADIUS = 20;
	/** Radius of the distance field; larger than {@link #RADIUS}. */
	public static final int FIELD_R = 23;
	/**
	 * 47 cells per axis, so the field array holds 47^3 = 103,823 shorts.
	 */
	private static final int SIZE = FIELD_R * 2 + 1;
	public static final double ARRIVE = 0.45;
	private static final float WISP_BOX = 0.12F;

	// Source types, indexing SOURCE_COOLDOWN.
	public static final int FIRE = 0, TORCH = 1, CAMPFIRE = 2, CANDLE = 3, LAVA = 4, ENTITY = 5;
	/**
	 * Indexed by the source-type constants above, so order and length (six) must stay in step with
	 * them.
	 */
	public static final int[] SOURCE_COOLDOWN = {6, 12, 5, 10, 18, 4};

	// step() and fall() results
	public static final int MOVING = 0, ARRIVED = 1, EVAPORATED = 2, LANDED = 3;

	/** A burning block a ribbon can follow. */
	public static boolean isSourceState(BlockState st) {
		// && binds tighter than ||, so the LIT check applies only to campfires, candles and candle
		// cakes; fire, torches and lava count whether lit or not.
		return st.getBlock() instanceof BaseFireBlock
				|| st.getBlock() instanceof TorchBlock
				|| st.getFluidState().is(FluidTags.LAVA)
				|| (st.getBlock() instanceof CampfireBlock || st.getBlock() instanceof CandleBlock
						|| st.getBlock() instanceof CandleCakeBlock)
						&& st.hasProperty(BlockStateProperties.LIT)
						&& st.getValue(BlockStateProperties.LIT);
	}

	public static int sourceType(BlockState st) {
		if (st.getBlock() instanceof BaseFireBlock)
			return FIRE;
		if (st.getBlock() instanceof TorchBlock)
			return TORCH;
		if (st.getBlock() instanceof CampfireBlock)
			return CAMPFIRE;
		if (st.getBlock() instanceof CandleBlock || st.getBlock() instanceof CandleCakeBlock)
			return CANDLE;
		// Meant for states that already passed isSourceState; anything else falls through to LAVA,
		// and candle states are not checked for LIT here.
		return LAVA;
	}

	/**
	 * One pass over the sections the {@link #RADIUS} cube touches, collecting source positions
	 * within the sphere (lava only at its surface), stopping once {@code max} are collected.
	 */
	public static void scanSources(Level level, BlockPos center, List<BlockPos> out, int max) {
		final int r = RADIUS;
		final int r2 = r * r;
		final int minX = center.getX() - r, maxX = center.getX() + r;
		// Clamped to the build height so no section outside the world is asked for.
		final int minY = Math.max(level.getMinBuildHeight(), center.getY() - r);
		final int maxY = Math.min(level.getMaxBuildHeight() - 1, center.getY() + r);
		final int minZ = center.getZ() - r, maxZ = center.getZ() + r;
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		// >> 4 floors negative coordinates too, giving the right chunk and section index.
		for (int cx = minX >> 4; cx <= maxX >> 4; cx++)
			for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
				// Unloaded chunks are skipped rather than loaded.
				if (!level.hasChunk(cx, cz))
					continue;
				LevelChunk ch = level.getChunk(cx, cz);
				LevelChunkSection[] sections = ch.getSections();
				for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
					int idx = ch.getSectionIndexFromSectionY(sy);
					if (idx < 0 || idx >= sections.length)
						continue;
					LevelChunkSection sec = sections[idx];
					// The palette check skips whole sections that cannot contain any source state.
					if (sec == null || sec.hasOnlyAir() || !sec.maybeHas(BackdraftSim::isSourceState))
						continue;
					// Clip this section's 16-block span to the scan cube.
					int x0 = Math.max(minX, cx << 4), x1 = Math.min(maxX, (cx << 4) + 15);
					int y0 = Math.max(minY, sy << 4), y1 = Math.min(maxY, (sy << 4) + 15);
					int z0 = Math.max(minZ, cz << 4), z1 = Math.min(maxZ, (cz << 4) + 15);
					for (int y = y0; y <= y1; y++)
						for (int x = x0; x <= x1; x++)
							for (int z = z0; z <= z1; z++) {
								int dx = x - center.getX(), dy = y - center.getY(), dz = z - center.getZ();
								if (dx * dx + dy * dy + dz * dz > r2)
									continue;
								BlockState st = sec.getBlockState(x & 15, y & 15, z & 15);
								if (!isSourceState(st))
									continue;
								m.set(x, y, z);
								if (st.getFluidState().is(FluidTags.LAVA)
										&& level.getFluidState(m.above()).is(FluidTags.LAVA))
									continue; // only the top block of a lava column
								// m is reused for every cell, so each stored position must be a
								// separate copy.
								out.add(m.immutable());
								if (out.size() >= max)
									return;
							}
				}
			}
	}

	/** True where a wisp may travel: no water and no solid collision shape. */
	public static boolean passable(Level level, BlockPos pos) {
		BlockState st = level.getBlockState(pos);
		return !st.getFluidState().is(FluidTags.WATER) && st.getCollisionShape(level, pos).isEmpty();
	}

	/**
	 * Shortest-distance field to the center through passable cells (no water, no solid
	 * collision). Every passable cell in range gets its BFS distance to the center and sources adjacent
	 * to a visited cell get one step more.
	 */
	public static final class Field {
		public final BlockPos center;
		/** distance to center; -1 = unreachable / outside range */
		private final short[] dist = new short[SIZE * SIZE * SIZE];

		private Field(BlockPos center) {
			this.center = center;
			Arrays.fill(dist, (short) -1);
		}

		private int index(int x, int y, int z) {
			int ix = x - center.getX() + FIELD_R, iy = y - center.getY() + FIELD_R, iz = z - center.getZ()
					+ FIELD_R;
			if (ix < 0 || iy < 0 || iz < 0 || ix >= SIZE || iy >= SIZE || iz >= SIZE)
				return -1;
			// x-major layout: z varies fastest, then y.
			return (ix * SIZE + iy) * SIZE + iz;
		}

		public int get(BlockPos p) {
			int i = index(p.getX(), p.getY(), p.getZ());
			return i < 0 ? -1 : dist[i];
		}

		public static Field build(Level level, BlockPos center) {
			Field f = new Field(center);
			ArrayDeque<BlockPos> q = new ArrayDeque<>();
			// The center gets distance 0 even if its own block is not passable.
			f.dist[f.index(center.getX(), center.getY(), center.getZ())] = 0;
			q.add(center);
			final int r2 = FIELD_R * FIELD_R;
			final int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
			while (!q.isEmpty()) {
				BlockPos p = q.poll();
				short d = f.dist[f.index(p.getX(), p.getY(), p.getZ())];
				for (int[] dir : dirs) {
					int x = p.getX() + dir[0], y = p.getY() + dir[1], z = p.getZ() + dir[2];
					int dx = x - center.getX(), dy = y - center.getY(), dz = z - center.getZ();
					// The sphere of radius FIELD_R fits inside the cube, so in-sphere cells always
					// have a valid index.
					if (dx * dx + dy * dy + dz * dz > r2)
						continue;
					int i = f.index(x, y, z);
					// Each cell is set once, when first reached; BFS order makes that value its
					// shortest distance.
					if (i < 0 || f.dist[i] >= 0)
						continue;
					BlockPos n = new BlockPos(x, y, z);
					// Out-of-world or unloaded cells are left at -1.
					if (!level.isInWorldBounds(n) || !level.hasChunkAt(n))
						continue;
					BlockState st = level.getBlockState(n);
					if (!st.getFluidState().is(FluidTags.WATER)
							&& st.getCollisionShape(level, n).isEmpty()) {
						f.dist[i] = (short) (d + 1);
						q.add(n);
					} else if (isSourceState(st)) {
						f.dist[i] = (short) (d + 1); // source blocks get a distance but are not expanded
					}
				}
			}
			return f;
		}
	}

	/**
	 * One smoke ribbon following the shortest-path {@link Field}. Each ribbon has a hand side
	 * (see {@link #handTarget}).
	 */
	public static class Wisp {
		public Vec3 pos;
		public Vec3 vel = Vec3.ZERO;

		/** 0 = right, 1 = left. */
		public int side;

		public int age;
		public boolean stuck;

		public Wisp(Vec3 pos, int side) {
			this.pos = pos;
			this.side = side;
		}
	}

	/** The hand point for a ribbon: side 0 off the right hip, side 1 off the left, slightly forward. */
	public static Vec3 handTarget(Player p, int side) {
		float yaw = p.getYRot() * Mth.DEG_TO_RAD;
		// Yaw 0 faces +Z: right is (-1, 0, 0), forward is (0, 0, 1).
		Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
		Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
		return p.position().add(0, 1.35, 0).add(right.scale(side == 0 ? 0.95 : -0.95)).add(fwd.scale(0.15));
	}

	/** Side of the player a source lies on: 0 = right, 1 = left. */
	public static int sideOf(Player p, Vec3 src) {
		float yaw = p.getYRot() * Mth.DEG_TO_RAD;
		Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
		// A source exactly ahead or behind counts as right.
		return src.subtract(p.position()).dot(right) >= 0 ? 0 : 1;
	}

	/**
	 * Advance one tick toward the hand: straight at it while it is in sight, otherwise down the
	 * field to a lower passable neighbour, with a small random wobble. Returns one of the result codes.
	 */
	public static int step(Level level, Wisp w, Field field, Vec3 hand, double speed, RandomSource r) {
		// Age counts this tick even when the call returns ARRIVED.
		w.age++;
		Vec3 to = hand.subtract(w.pos);
		double d = to.length();
		if (d < ARRIVE)
			return ARRIVED;
		// Division is safe: d is at least ARRIVE here.
		Vec3 desired = to.scale(1 / d);
		// The stuck flag rises only when the hand is out of sight and the wisp's cell lies outside
		// the field.
		w.stuck = false;
		// Within 1.5 blocks the ray test is skipped and the hand counts as in sight.
		boolean los = d < 1.5
				|| level.clip(new ClipContext(w.pos, hand, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
								CollisionContext.empty()))
						.getType() == HitResult.Type.MISS;
		if (!los && field != null) {
			BlockPos cell = BlockPos.containing(w.pos);
			int cd = field.get(cell);
			// A distance of 0 is the center cell, where no neighbour can be lower.
			if (cd > 0) {
				BlockPos best = null;
				// Starting from the current distance means only a strictly lower neighbour is
				// taken.
				int bd = cd;
				for (BlockPos n : new BlockPos[] {cell.above(), cell.below(), cell.north(), cell.south(),
						cell.east(), cell.west()}) {
					int nd = field.get(n);
					// Only passable neighbours are steps: a source block with a lower distance
					// must not pull the wisp into it.
					if (nd >= 0 && nd < bd && passable(level, n)) {
						bd = nd;
						best = n;
					}
				}
				if (best != null) {
					Vec3 c = Vec3.atCenterOf(best).subtract(w.pos);
					// Head for the centre of the chosen neighbour.
					desired = c.lengthSqr() < 1e-6 ? desired : c.normalize();
				}
			} else if (cd < 0) {
				// Outside the field: keep heading straight for the hand.
				w.stuck = true;
			}
		}
		Vec3 wobble = new Vec3(r.nextDouble() - .5, r.nextDouble() - .5, r.nextDouble() - .5).scale(0.015);
		// With a steady direction the speed settles at speed * 0.3 / (1 - 0.7) = speed; the cap
		// below trims wobble overshoot.
		w.vel = w.vel.scale(0.7).add(desired.scale(speed * 0.3)).add(wobble);
		if (w.vel.length() > speed)
			w.vel = w.vel.normalize().scale(speed);
		w.pos = move(level, w.pos, w.vel);
		// Ending a move in water ends the ribbon.
		if (level.getFluidState(BlockPos.containing(w.pos)).is(FluidTags.WATER))
			return EVAPORATED;
		return MOVING;
	}

	/** Advance one tick under gravity. */
	public static int fall(Level level, Wisp w) {
		w.age++;
		// Horizontal drag 0.9 per tick; vertical speed keeps 98% and loses 0.04.
		w.vel = new Vec3(w.vel.x * 0.9, w.vel.y * 0.98 - 0.04, w.vel.z * 0.9);
		Vec3 before = w.pos;
		Vec3 wanted = before.add(w.vel);
		w.pos = move(level, before, w.vel);
		if (level.getFluidState(BlockPos.containing(w.pos)).is(FluidTags.WATER))
			return EVAPORATED;
		// Falling but stopped higher than planned means a surface cut the move short.
		if (w.vel.y < 0 && w.pos.y > wanted.y + 0.0001)
			return LANDED;
		if (w.pos.y < level.getMinBuildHeight())
			return EVAPORATED;
		return MOVING;
	}

	/** Swept-AABB move against real collision shapes (vanilla collideBoundingBox). */
	public static Vec3 move(Level level, Vec3 pos, Vec3 motion) {
		// A 0.12-block cube centred on pos.
		AABB box = new AABB(pos.x - WISP_BOX / 2, pos.y - WISP_BOX / 2, pos.z - WISP_BOX / 2, pos.x + WISP_BOX / 2,
				pos.y + WISP_BOX / 2, pos.z + WISP_BOX / 2);
		// No entity and no extra shapes: only block collision limits the move.
		Vec3 v = Entity.collideBoundingBox(null, motion, box, level, List.of());
		return pos.add(v);
	}
}
