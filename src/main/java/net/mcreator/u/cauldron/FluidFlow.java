package net.mcreator.u.cauldron;

import java.util.ArrayDeque;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Gravity for poured fluids: where a fall lands, splash particles at the
 * landing point, and placing fluid source blocks in the world.
 */
public final class FluidFlow {
	private FluidFlow() {
	}

	/**
	 * Order matches index() and the rotations in FluidDraw.face: NORTH 0, EAST 1, SOUTH 2, WEST 3.
	 */
	public static final Direction[] HORIZ = {Direction.NORTH, Direction.EAST,
			Direction.SOUTH, Direction.WEST};
	public static final float SPOUT_Y = 8f;
	public static final int RESIDUAL = 2000;
	public static final float DRAIN_Y = 7.5933332f;
	public static final float PIPE_FLOOR = 7f;
	public static final float HEAD_RATE = 0.25f;
	public static final float MIN_RATE = 0.15f;
	public static final float MAX_RATE = 1.8f;
	public static final int PIPE_RATE = 40;
	public static final int FLOW_MEMORY = 20;
	public static final int TRAVEL = 16;
	public static final int BUCKET = 1000;
	public static final int MAX_FALL = 64;

	/** Can this cell take fluid - air, replaceable, or already holding this
	 *  fluid. */
	public static boolean canSpill(BlockGetter level, BlockPos n,
			Fluid f) {
		BlockState st = level.getBlockState(n);
		FluidState fs = st.getFluidState();
		// Fluids match when either side reports isSame. A cell holding any other fluid is refused.
		if (!fs.isEmpty())
			return fs.getType().isSame(f) || f.isSame(fs.getType());
		return st.isAir() || st.canBeReplaced();
	}

	/** Place the stack's fluid as a source block, unless the cell already
	 *  holds a source. */
	public static void place(Level level, BlockPos n, FluidStack f) {
		Fluid fl = f.getFluid();
		if (fl instanceof FlowingFluid ff)
			fl = ff.getSource();
		BlockState b = fl.defaultFluidState().createLegacyBlock();
		// Flag 3 updates neighbours and sends the change to clients. An existing source of any
		// fluid is never replaced.
		if (b.getBlock() instanceof LiquidBlock
				&& !level.getBlockState(n).getFluidState().isSource())
			level.setBlock(n, b, 3);
	}

	static Fluid source(Fluid f) {
		return f instanceof FlowingFluid ff ? ff.getSource() : f;
	}

	static boolean passable(BlockGetter level, BlockPos p,
			Fluid f) {
		BlockState b = level.getBlockState(p);
		FluidState fs = b.getFluidState();
		// Flowing cells of the same fluid let a fall continue. Sources and foreign fluids stop it.
		if (!fs.isEmpty())
			return (fs.getType().isSame(f) || f.isSame(fs.getType()))
					&& !fs.isSource();
		return b.isAir() || b.canBeReplaced();
	}

	private static boolean sameSource(BlockGetter level, BlockPos p,
			Fluid f) {
		FluidState fs = level.getFluidState(p);
		return fs.isSource()
				&& (fs.getType().isSame(f) || f.isSame(fs.getType()));
	}

	/** Where a fall starting at {@code start} comes to rest, at most MAX_FALL
	 *  blocks down, or start itself when the first step is blocked. */
	public static BlockPos landing(BlockGetter level, BlockPos start,
			Fluid f) {
		BlockPos.MutableBlockPos m = start.mutable();
		// A matching source ends the fall by merging into it. The build-height limit or a solid
		// cell below stops it one cell above.
		for (int i = 0; i < MAX_FALL; i++) {
			if (sameSource(level, m, f))
				return m.immutable();
			BlockPos below = m.below();
			if (level.isOutsideBuildHeight(below))
				break;
			if (sameSource(level, below, f)) {
				m.move(Direction.DOWN);
				break;
			}
			if (!passable(level, below, f))
				break;
			m.move(Direction.DOWN);
		}
		return m.immutable();
	}

	/** Visible fluid surface height in px in the cell, 0 when it holds no
	 *  fluid. */
	public static float landingSurfacePx(BlockGetter level, BlockPos land) {
		FluidState fs = level.getFluidState(land);
		// getHeight gives a block fraction; this converts it to px, 0..16.
		return fs.isEmpty() ? 0f : fs.getHeight(level, land) * 16f;
	}

	private static boolean supported(Level level, BlockPos p,
			Fluid f) {
		BlockPos b = p.below();
		// A cell counts as supported over a solid block or a same-fluid source, so the fluid would
		// stay level.
		return sameSource(level, b, f) || !passable(level, b, f);
	}

	/**
	 * Adds one source block of the stack's fluid. If land holds no matching
	 * source, it is placed there. Otherwise the connected body around land is
	 * searched for a supported open neighbour; failing that, the cell above
	 * the body's column is used, then an unsupported open neighbour.
	 */
	public static void deposit(Level level, BlockPos land, FluidStack stack) {
		Fluid f = source(stack.getFluid());
		// When land holds no matching source, the private overload writes there without checking
		// what the cell already holds.
		if (!sameSource(level, land, f)) {
			place(level, land, f);
			return;
		}
		ArrayDeque<BlockPos> q = new ArrayDeque<>();
		HashSet<BlockPos> seen = new HashSet<>();
		q.add(land);
		seen.add(land);
		BlockPos loose = null;
		// Breadth-first, so the nearest supported open cell wins. The search is bounded by 200
		// visited cells and 8 blocks horizontally from land.
		while (!q.isEmpty() && seen.size() < 200) {
			BlockPos p = q.poll();
			for (Direction d : HORIZ) {
				BlockPos q2 = p.relative(d);
				if (!seen.add(q2)
						|| Math.abs(q2.getX() - land.getX()) > 8
						|| Math.abs(q2.getZ() - land.getZ()) > 8)
					continue;
				if (sameSource(level, q2, f))
					q.add(q2);
				else if (passable(level, q2, f))
					if (supported(level, q2, f)) {
						place(level, q2, f);
						return;
					} else if (loose == null)
						loose = q2;
			}
		}
		// The fallback stacks on the body, rising at most TRAVEL cells through matching sources
		// above land.
		BlockPos up = land.above();
		int i = 0;
		while (i < TRAVEL && sameSource(level, up, f)) {
			up = up.above();
			i++;
		}
		// When neither the cell above nor any loose neighbour is open, nothing is placed.
		if (passable(level, up, f))
			place(level, up, f);
		else if (loose != null)
			place(level, loose, f);
	}

	private static void place(Level level, BlockPos n, Fluid f) {
		BlockState b = f.defaultFluidState().createLegacyBlock();
		if (b.getBlock() instanceof LiquidBlock)
			level.setBlock(n, b, 3);
	}

	/** Occasional splash particles where a stream poured out of side d
	 *  lands. Hot fluids smoke instead. */
	public static void splash(Level level, BlockPos from, Direction d,
			double out, Fluid f) {
		// Splash particles appear on about 35% of calls.
		if (level.random.nextFloat() > 0.35f)
			return;
		BlockPos land = landing(level, from.relative(d), f);
		// X and Z follow the spout offset plus ±0.075 jitter. Only Y comes from the landing cell.
		double x = from.getX() + 0.5 + d.getStepX() * out
				+ (level.random.nextDouble() - 0.5) * 0.15;
		double z = from.getZ() + 0.5 + d.getStepZ() * out
				+ (level.random.nextDouble() - 0.5) * 0.15;
		double y = land.getY() + FluidFlow.landingSurfacePx(level, land) / 16.0 + 0.05;
		// Temperature above 600 counts as hot. About 4% of smoke puffs add a lava particle.
		if (f.getFluidType().getTemperature() > 600) {
			level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0.02, 0);
			if (level.random.nextFloat() < 0.04f)
				level.addParticle(ParticleTypes.LAVA, x, y, z, 0, 0, 0);
		} else {
			level.addParticle(ParticleTypes.SPLASH, x, y, z, 0, 0.05, 0);
			if (level.random.nextFloat() < 0.15f)
				level.addParticle(ParticleTypes.BUBBLE_POP, x, y, z, 0, 0.02, 0);
		}
	}

	/**
	 * UP and DOWN map to 0, as NORTH does.
	 */
	public static int index(Direction d) {
		return switch (d) {
			case EAST -> 1;
			case SOUTH -> 2;
			case WEST -> 3;
			default -> 0;
		};
	}
}
