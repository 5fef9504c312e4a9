package net.mcreator.u.nullwater;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * LAZARUS PITS - irregular bowl-shaped pools of nullwater on a cave floor.
 *
 * The pool floods an existing cave floor near the chunk centre if one is found;
 * otherwise it carves its own chamber (sometimes with a short tunnel) and
 * floods that. The rim and bed are dressed in calcite, tuff, dripstone or
 * deepslate according to the surrounding rock, larger pits get a basalt /
 * blackstone plate at the centre, and dripstone spikes hang over the water and
 * rise from the dry rim.
 */
public class LazarusPitFeature extends Feature<NoneFeatureConfiguration> {
	public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(Registries.FEATURE, "u_"); //$NON-NLS-1$
	public static final DeferredHolder<Feature<?>, LazarusPitFeature> LAZARUS_PIT = FEATURES
			.register("lazarus_pit", LazarusPitFeature::new); //$NON-NLS-1$

	private static final double TAU = Math.PI * 2;
	private static final double MAX_FILL_SHARE = 0.35;

	public LazarusPitFeature() {
		super(NoneFeatureConfiguration.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
		WorldGenLevel level = ctx.level();
		RandomSource rand = ctx.random();
		ChunkPos home = new ChunkPos(ctx.origin());
		// The middle block of a chunk is its local x/z 8, so the jittered origin lands on local
		// 5..11. With the largest ext of 15, the grid then reaches at most 18 blocks from the
		// middle, which stays inside the neighbouring chunks that canWrite allows.
		BlockPos origin = new BlockPos(home.getMiddleBlockX() + rand.nextInt(7) - 3,
				ctx.origin().getY(), home.getMiddleBlockZ() + rand.nextInt(7) - 3);

		// rim radius: half are small, most of the rest medium, a few large
		int roll = rand.nextInt(100);
		// Radius is 2-3 half the time, 4-5 for 35% and 6-8 for 15%.
		int radius = roll < 50 ? 2 + rand.nextInt(2) : roll < 85 ? 4 + rand.nextInt(2) : 6 + rand.nextInt(3);
		// Depth is 2 for radius 2-3, 3 for radius 4-5, and 4 or 5 for the large pits.
		int maxDepth = radius <= 3 ? 2 : (radius <= 5 ? 3 : 4 + rand.nextInt(2));

		Pit pit = new Pit(level, rand, home, radius, maxDepth);

		// 1) flood an existing cave floor near the chunk centre
		BlockPos floor = findCaveFloor(pit, origin);
		// If the found floor fails validation, the chamber is carved at the origin's own height,
		// not at the floor that was found.
		if (floor != null && pit.build(floor, false))
			return true;

		// 2) otherwise carve a chamber of our own and flood it
		if (pit.carveChamber(origin) && pit.build(origin, true))
			return true;

		return false;
	}

	/**
	 * Scans down the column, from 12 above to 24 below the origin, for the first
	 * solid block under air; it counts as a cave floor only if the four blocks
	 * above it are air.
	 */
	private static BlockPos findCaveFloor(Pit p, BlockPos o) {
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		// Covers 36 levels, from y+12 down to y-23. The first air block with solid ground under it
		// decides the result; if its headroom fails, the scan ends with null instead of
		// continuing.
		for (int y = o.getY() + 12; y > o.getY() - 24; y--) {
			m.set(o.getX(), y, o.getZ());
			if (p.level.getBlockState(m).isAir()) {
				m.setY(y - 1);
				if (!p.solid(m))
					continue;
				// need four blocks of air above the floor
				for (int h = 0; h < 4; h++) {
					// h = 0 rechecks the air block itself, so this tests y .. y+3.
					m.setY(y + h);
					if (!p.level.getBlockState(m).isAir())
						return null;
				}
				return new BlockPos(o.getX(), y - 1, o.getZ());
			}
		}
		return null;
	}

	/**
	 * Grid cell (i, k) maps to world column (cx + i - ext, cz + k - ext). cx/cz are set by
	 * carveChamber and build before any grid lookup.
	 */
	private static final class Pit {
		final WorldGenLevel level;
		final RandomSource rand;
		final ChunkPos home;
		final int radius, maxDepth, ext, size;
		/**
		 * Depth counts blocks below the floor.
		 */
		final int[][] depth; // >0 = pool depth below the floor at this column; 0 = not pool
		BlockState host = Blocks.STONE.defaultBlockState();
		int cx, cz;

		/**
		 * Indices into the count array in rockKind.
		 */
		static final int STONE = 0, DEEP = 1, DRIP = 2;

		Pit(WorldGenLevel level, RandomSource rand, ChunkPos home, int radius, int maxDepth) {
			this.level = level;
			this.rand = rand;
			this.home = home;
			this.radius = radius;
			this.maxDepth = maxDepth;
			// The harmonics stretch the rim to at most 1.36 * radius, and 1.4 covers that. The +3
			// leaves room for the rim ring and the two-cell nearPool scatter. Radius 8 gives ext
			// 15 (size 31); radius 2 gives ext 6 (size 13).
			this.ext = (int) Math.ceil(radius * 1.4) + 3;
			this.size = ext * 2 + 1;
			this.depth = new int[size][size];

			// irregular rim: the radius is modulated by a few angular harmonics
			// with random phases
			double phase1 = rand.nextDouble() * TAU;
			double phase2 = rand.nextDouble() * TAU;
			double phase3 = rand.nextDouble() * TAU;
			for (int i = 0; i < size; i++)
				for (int k = 0; k < size; k++) {
					int dx = i - ext, dz = k - ext;
					double dist = Math.sqrt(dx * dx + dz * dz);
					double th = Math.atan2(dz, dx);
					double rr = radius * (1.0
							+ 0.18 * Math.sin(2 * th + phase1)
							+ 0.12 * Math.sin(3 * th + phase2)
							+ 0.06 * Math.sin(5 * th + phase3));
					if (dist <= rr) {
						double t = dist / rr;
						// parabolic bowl: deepest at the centre, at least 1 at the rim
						depth[i][k] = Math.max(1, (int) Math.round(maxDepth * (1 - t * t)));
					}
				}
		}

		boolean inPool(int i, int k) {
			// Cells off the grid count as not pool, so neighbour lookups never index out of
			// bounds.
			return i >= 0 && k >= 0 && i < size && k < size && depth[i][k] > 0;
		}

		/** depth of the deepest orthogonally adjacent pool column; 0 inside the pool */
		int ringDepth(int i, int k) {
			if (inPool(i, k))
				return 0;
			int d = 0;
			if (inPool(i + 1, k))
				d = Math.max(d, depth[i + 1][k]);
			if (inPool(i - 1, k))
				d = Math.max(d, depth[i - 1][k]);
			if (inPool(i, k + 1))
				d = Math.max(d, depth[i][k + 1]);
			if (inPool(i, k - 1))
				d = Math.max(d, depth[i][k - 1]);
			return d;
		}

		boolean nearPool(int i, int k, int r) {
			for (int a = -r; a <= r; a++)
				for (int b = -r; b <= r; b++)
					if (inPool(i + a, k + b))
						return true;
			return false;
		}

		/** only inside build height and within the 3x3 chunks around the home chunk */
		boolean canWrite(BlockPos p) {
			if (level.isOutsideBuildHeight(p))
				return false;
			int ccx = p.getX() >> 4, ccz = p.getZ() >> 4;
			// This keeps every write within the 3x3 chunk area around the home chunk that the
			// feature is being placed in.
			return Math.abs(ccx - home.x) <= 1 && Math.abs(ccz - home.z) <= 1;
		}

		boolean solid(BlockPos p) {
			BlockState s = level.getBlockState(p);
			return !s.isAir() && s.getFluidState().isEmpty() && s.isCollisionShapeFullBlock(level, p);
		}

		/** never touch lava, blocks features may not replace, block entities or bedrock */
		boolean forbidden(BlockPos p) {
			BlockState s = level.getBlockState(p);
			return s.getFluidState().is(FluidTags.LAVA)
					|| s.is(BlockTags.FEATURES_CANNOT_REPLACE)
					|| s.hasBlockEntity()
					|| s.is(Blocks.BEDROCK);
		}

		void set(BlockPos p, BlockState s) {
			if (canWrite(p))
				level.setBlock(p, s, 2);
		}

		/** the host stone is the floor block if it is base stone, else deepslate deep down or stone */
		void pickHost(BlockPos floor) {
			BlockState s = level.getBlockState(floor);
			if (s.is(BlockTags.BASE_STONE_OVERWORLD))
				host = s;
			else
				host = floor.getY() < 4 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
		}

		static boolean natural(BlockState s) {
			return s.is(BlockTags.BASE_STONE_OVERWORLD)
					|| s.is(Blocks.DRIPSTONE_BLOCK)
					|| s.is(Blocks.CALCITE)
					|| s.is(Blocks.COBBLED_DEEPSLATE)
					|| s.is(Blocks.SMOOTH_BASALT);
		}

		static int kindOf(BlockState s) {
			if (s.is(Blocks.DRIPSTONE_BLOCK) || s.is(Blocks.POINTED_DRIPSTONE))
				return DRIP;
			if (s.is(Blocks.DEEPSLATE) || s.is(Blocks.COBBLED_DEEPSLATE) || s.is(Blocks.TUFF)
					|| s.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES))
				return DEEP;
			return STONE;
		}

		/** Dominant rock kind around p, sampled on a sparse grid of natural, non-calcite blocks. */
		int rockKind(BlockPos p) {
			int[] n = new int[3];
			BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
			for (int a = -2; a <= 2; a += 2)
				for (int b = -2; b <= 2; b += 2)
					for (int c = -1; c <= 1; c++) {
						m.set(p.getX() + a, p.getY() + c, p.getZ() + b);
						if (!canWrite(m))
							continue;
						BlockState s = level.getBlockState(m);
						if (natural(s) && !s.is(Blocks.CALCITE))
							n[kindOf(s)]++;
					}
			// The 27 samples come from a 3x3 grid with step 2 across three layers. Dripstone wins
			// with at least 3 hits and at least half the stone count (integer halved). Ties
			// between deep and stone go to DEEP.
			if (n[DRIP] >= 3 && n[DRIP] >= n[STONE] / 2)
				return DRIP;
			if (n[DEEP] + n[STONE] == 0)
				return kindOf(host); // nothing sampled: fall back to the host stone
			return n[DEEP] >= n[STONE] ? DEEP : STONE;
		}

		/** The stone at p if natural, else the nearest natural stone below or beside it, else the host. */
		BlockState local(BlockPos p) {
			BlockState s = level.getBlockState(p);
			if (natural(s) && s.getFluidState().isEmpty())
				return s;
			for (Direction d : new Direction[]{Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST,
					Direction.WEST})
				for (int r = 1; r <= 3; r++) {
					BlockPos q = p.relative(d, r);
					if (!canWrite(q))
						break;
					BlockState t = level.getBlockState(q);
					// Calcite and basalt are skipped, so the fallback stone is never copied from
					// them. Cobbled deepslate is returned as plain deepslate.
					if (natural(t) && !t.is(Blocks.CALCITE) && !t.is(Blocks.SMOOTH_BASALT))
						return t.is(Blocks.COBBLED_DEEPSLATE) ? Blocks.DEEPSLATE.defaultBlockState() : t;
				}
			return host;
		}

		/** Rim dressing for the rock kind; a lower dens makes the accents rarer and the local stone commoner. */
		BlockState crust(BlockPos p, int kind, float dens) {
			// The thresholds are fixed, so dividing by dens scales every accent down. With dens
			// 0.55 in the DEEP case, tuff comes out about 21% of the time instead of 38%.
			float r = rand.nextFloat() / dens;
			switch (kind) {
				case DEEP:
					return r < 0.38f ? Blocks.TUFF.defaultBlockState()
							: r < 0.5f ? Blocks.COBBLED_DEEPSLATE.defaultBlockState()
							: r < 0.56f ? Blocks.CALCITE.defaultBlockState() : local(p);
				case DRIP:
					return r < 0.4f ? Blocks.DRIPSTONE_BLOCK.defaultBlockState()
							: r < 0.58f ? Blocks.CALCITE.defaultBlockState() : local(p);
				default:
					return r < 0.45f ? Blocks.CALCITE.defaultBlockState()
							: r < 0.6f ? Blocks.TUFF.defaultBlockState() : local(p);
			}
		}

		/** Pool bed block for the rock kind. */
		BlockState bed(BlockPos p, int kind) {
			float r = rand.nextFloat();
			switch (kind) {
				case DEEP:
					return r < 0.4f ? Blocks.TUFF.defaultBlockState()
							: r < 0.5f ? Blocks.SMOOTH_BASALT.defaultBlockState() : local(p);
				case DRIP:
					return r < 0.35f ? Blocks.DRIPSTONE_BLOCK.defaultBlockState()
							: r < 0.55f ? Blocks.CALCITE.defaultBlockState() : local(p);
				default:
					return r < 0.4f ? Blocks.CALCITE.defaultBlockState()
							: r < 0.6f ? Blocks.TUFF.defaultBlockState() : local(p);
			}
		}

		// ---------------------------------------------------------------

		/** carve an elliptical chamber of cave air above the given solid floor */
		boolean carveChamber(BlockPos floor) {
			cx = floor.getX();
			cz = floor.getZ();
			int fy = floor.getY();
			// cx/cz are assigned even when this check fails; build overwrites them anyway.
			if (!solid(floor))
				return false;
			// For radius 4, rx is 7.94..8.94 and ry is 4.33..5.33.
			double rx = radius * 1.36 + 2.5 + rand.nextDouble();
			double ry = 3.0 + radius / 3.0 + rand.nextDouble();
			int top = fy + (int) Math.ceil(ry) + 1;
			if (top > level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, cx, cz) - 8)
				return false; // must stay at least 8 blocks below the surface
			double q1 = rand.nextDouble() * TAU, q2 = rand.nextDouble() * TAU;

			int rxi = (int) Math.ceil(rx) + 1;
			BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
			// validate first - the whole box must be writable, free of fluids and not forbidden;
			// below the floor, the bed and rim columns must be writable and not forbidden down to
			// the depth build reaches there
			for (int dx = -rxi; dx <= rxi; dx++)
				for (int dz = -rxi; dz <= rxi; dz++)
					for (int dy = -maxDepth; dy <= ry + 1; dy++) {
						int i = dx + ext, k = dz + ext;
						if (dy < 0 && -dy > (inPool(i, k) ? depth[i][k] : ringDepth(i, k)))
							continue;
						m.set(cx + dx, fy + dy, cz + dz);
						if (!canWrite(m))
							return false;
						BlockState s = level.getBlockState(m);
						if (forbidden(m) || (dy >= 0 && !s.getFluidState().isEmpty()))
							return false;
					}

			for (int dx = -rxi; dx <= rxi; dx++)
				for (int dz = -rxi; dz <= rxi; dz++) {
					double th = Math.atan2(dz, dx);
					// soft angular wiggle of the horizontal radius
					double rxx = rx * (1 + 0.12 * Math.sin(3 * th + q1) + 0.07 * Math.sin(5 * th + q2));
					for (int dy = 1; dy <= ry; dy++) {
						double e = (dx * dx + dz * dz) / (rxx * rxx)
								+ ((dy - 0.5) * (dy - 0.5)) / (ry * ry);
						if (e < 1) {
							m.set(cx + dx, fy + dy, cz + dz);
							set(m.immutable(), Blocks.CAVE_AIR.defaultBlockState());
						}
					}
				}

			// maybe a tunnel leading out of the chamber
			if (rand.nextFloat() < 0.6f)
				tunnel(fy + 1, rx);

			return true;
		}

		/**
		 * Winds a short tunnel out from the chamber wall and stops once it breaks
		 * into existing air after its first few steps, or at fluid, forbidden or
		 * unwritable blocks.
		 */
		void tunnel(int y0, double rx) {
			double a = rand.nextDouble() * TAU;
			// The tunnel starts one block inside the chamber's mean radius.
			double x = cx + Math.cos(a) * (rx - 1), z = cz + Math.sin(a) * (rx - 1);
			double y = y0;
			BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
			Set<BlockPos> carved = new HashSet<>();
			int len = 8 + rand.nextInt(10);
			for (int s = 0; s < len; s++) {
				a += (rand.nextDouble() - 0.5) * 0.6;
				x += Math.cos(a);
				z += Math.sin(a);
				// Each step rises with chance 0.35 and otherwise falls with chance 0.15 (about 10%
				// overall), so tunnels tend to climb.
				y += rand.nextFloat() < 0.35f ? 1 : (rand.nextFloat() < 0.15f ? -1 : 0);
				boolean hitCave = false;
				for (int ox = -1; ox <= 1; ox++)
					for (int oz = -1; oz <= 1; oz++)
						for (int oy = 0; oy <= 1; oy++) {
							// The bottom layer is a 3x3 block; the upper layer keeps only the
							// plus-shaped five cells.
							if (Math.abs(ox) + Math.abs(oz) > 1 && oy == 1)
								continue;
							m.set((int) Math.floor(x) + ox, (int) y + oy, (int) Math.floor(z) + oz);
							if (!canWrite(m) || forbidden(m))
								return;
							BlockState st = level.getBlockState(m);
							if (!st.getFluidState().isEmpty())
								return;
							if (st.isAir())
								hitCave |= s > 2 && !carved.contains(m);
							else {
								set(m.immutable(), Blocks.CAVE_AIR.defaultBlockState());
								carved.add(m.immutable());
							}
						}
				if (hitCave)
					return;
			}
		}

		// ---------------------------------------------------------------

		boolean build(BlockPos floor, boolean ownChamber) {
			cx = floor.getX();
			cz = floor.getZ();
			int fy = floor.getY();
			pickHost(floor);

			BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

			// validate: every column must be writable and not forbidden, and count
			// how many bed and rim blocks are not solid
			int checked = 0, holes = 0;
			for (int i = 0; i < size; i++)
				for (int k = 0; k < size; k++) {
					int x = cx + i - ext, z = cz + k - ext;
					int d = depth[i][k], rd = ringDepth(i, k);
					if (d > 0) {
						// Pool columns must be writable from the bed up to three blocks above the
						// surface. That range covers the headroom cleared below.
						for (int y = fy - d; y <= fy + 3; y++) {
							m.set(x, y, z);
							if (!canWrite(m) || forbidden(m))
								return false;
						}
						m.set(x, fy - d, z);
						checked++;
						if (!solid(m))
							holes++;
					} else if (rd > 0) {
						for (int y = fy - rd; y <= fy; y++) {
							m.set(x, y, z);
							if (!canWrite(m) || forbidden(m))
								return false;
							checked++;
							if (!solid(m))
								holes++;
						}
					}
				}
			// An own chamber sits on solid rock it validated itself, so the gap limit applies only
			// to a found floor.
			if (!ownChamber && holes > checked * 0.35)
				return false; // too many gaps in the basin

			BlockState water = Nullwater.BLOCK.get().defaultBlockState();
			// This is sampled before any block is written, so the pool's own blocks cannot bias
			// it.
			int kind = rockKind(new BlockPos(cx, fy, cz)); // sampled once at the centre

			for (int i = 0; i < size; i++)
				for (int k = 0; k < size; k++) {
					int x = cx + i - ext, z = cz + k - ext;
					int d = depth[i][k];
					if (d > 0) {
						// clear two blocks of headroom over the water
						if (!ownChamber)
							for (int y = fy + 1; y <= fy + 2; y++) {
								m.set(x, y, z);
								if (!level.getBlockState(m).isAir())
									set(m.immutable(), Blocks.CAVE_AIR.defaultBlockState());
							}
						for (int y = fy - d + 1; y <= fy; y++)
							set(new BlockPos(x, y, z), water);
						BlockPos bp = new BlockPos(x, fy - d, z);
						set(bp, bed(bp, kind));
					} else {
						int rd = ringDepth(i, k);
						if (rd > 0) {
							// rim wall: fill gaps below the waterline with local stone
							for (int y = fy - rd; y < fy; y++) {
								m.set(x, y, z);
								if (!solid(m))
									set(m.immutable(), local(m.immutable()));
							}
							BlockPos rp = new BlockPos(x, fy, z);
							set(rp, crust(rp, kind, 1f));
						} else if (nearPool(i, k, 2)) {
							// just outside the rim: a sparse scatter of crust on exposed floor
							BlockPos rp = new BlockPos(x, fy, z);
							if (solid(rp) && level.getBlockState(rp.above()).isAir() && rand.nextFloat() < 0.45f)
								set(rp, crust(rp, kind, 0.55f));
						}
					}
				}

			meteor(fy);
			stalactites(fy);
			stalagmites(fy);
			return true;
		}

		// ---------------------------------------------------------------

		/** larger pits get a basalt / blackstone plate on the bed around the centre */
		void meteor(int fy) {
			if (radius < 4)
				return;
			int d = depth[ext][ext];
			BlockState basalt = Blocks.SMOOTH_BASALT.defaultBlockState();
			BlockState black = Blocks.BLACKSTONE.defaultBlockState();
			for (int a = -2; a <= 2; a++)
				for (int b = -2; b <= 2; b++) {
					// a² + b² <= 3 keeps exactly the 3x3 square; the (±2, 0) cells are excluded.
					if (a * a + b * b > 3 || !inPool(ext + a, ext + b))
						continue;
					int dd = depth[ext + a][ext + b];
					set(new BlockPos(cx + a, fy - dd, cz + b), rand.nextFloat() < 0.3f ? black : basalt);
				}
			if (d >= 3)
				set(new BlockPos(cx, fy - d + 1, cz), basalt);
		}

		void stalactites(int fy) {
			int n = 1 + radius / 3 + rand.nextInt(2);
			BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
			for (int t = 0; t < n * 3 && n > 0; t++) {
				int i = rand.nextInt(size), k = rand.nextInt(size);
				if (!inPool(i, k))
					continue; // hang them over the water, not the walls
				int x = cx + i - ext, z = cz + k - ext;
				// find the ceiling directly above this column
				int ceil = -1;
				for (int y = fy + 1; y <= fy + 20; y++) {
					m.set(x, y, z);
					// A non-air, non-solid block such as fluid ends the search with no ceiling.
					if (!level.getBlockState(m).isAir()) {
						if (solid(m))
							ceil = y;
						break;
					}
				}
				int gap = ceil - fy - 1;
				if (ceil < 0 || gap < 4)
					continue;
				// The tip lands at ceil - len, which is at least fy + 3, so two air blocks always
				// stay above the water.
				int len = Math.min(gap - 2, 1 + rand.nextInt(4));
				m.set(x, ceil, z);
				if (!canWrite(m) || forbidden(m))
					continue;
				// turn the ceiling block into dripstone if it already is, or sometimes if it is plain stone
				if (kindOf(level.getBlockState(m)) == DRIP
						|| (rand.nextFloat() < 0.25f && kindOf(level.getBlockState(m)) == STONE))
					set(m.immutable(), Blocks.DRIPSTONE_BLOCK.defaultBlockState());
				spike(x, ceil - 1, z, len, Direction.DOWN);
				n--;
			}
		}

		void stalagmites(int fy) {
			int n = rand.nextInt(2 + radius / 2);
			BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
			for (int t = 0; t < 20 && n > 0; t++) {
				int i = rand.nextInt(size), k = rand.nextInt(size);
				if (inPool(i, k) || !nearPool(i, k, 2))
					continue; // only out on the dry rim
				int x = cx + i - ext, z = cz + k - ext;
				m.set(x, fy, z);
				if (!solid(m))
					continue;
				int len = 1 + rand.nextInt(2);
				boolean clear = true;
				// Requires one more air block than the spike length, so air stays above the tip.
				for (int h = 1; h <= len + 1; h++)
					if (!level.getBlockState(new BlockPos(x, fy + h, z)).isAir())
						clear = false;
				if (!clear)
					continue;
				spike(x, fy + 1, z, len, Direction.UP);
				n--;
			}
		}

		/** places a vertical pointed-dripstone spike whose tip lands on (x, rootY + dir*(len-1)) */
		void spike(int x, int rootY, int z, int len, Direction dir) {
			for (int s = 0; s < len; s++) {
				int fromTip = len - 1 - s;
				// Counting from the tip, the blocks are TIP, then FRUSTUM, then MIDDLE, with BASE
				// only at the root once len >= 3. Len 4 gives BASE, MIDDLE, FRUSTUM, TIP; len 1
				// gives only a TIP.
				DripstoneThickness th = fromTip == 0 ? DripstoneThickness.TIP
						: fromTip == 1 ? DripstoneThickness.FRUSTUM
						: (s == 0 ? DripstoneThickness.BASE : DripstoneThickness.MIDDLE);
				BlockState st = Blocks.POINTED_DRIPSTONE.defaultBlockState()
						.setValue(BlockStateProperties.VERTICAL_DIRECTION, dir)
						.setValue(BlockStateProperties.DRIPSTONE_THICKNESS, th);
				set(new BlockPos(x, rootY + dir.getStepY() * s, z), st);
			}
		}
	}
}
