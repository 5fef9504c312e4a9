/*
 * Makes a pipe block whose six arm flags come from its neighbours. On placement and on every
 * neighbour shape update, compute asks connects about each side. It then fills in a straight run
 * when zero or one side joins, and getShape builds the hitbox from those flags and caches it. The
 * block entity takes its materials from the item on placement and turns them back into an item on
 * pick and on break, unless a creative break has set noDrop first. Ticking is split into a client
 * tick and a server tick.
 */
package net.mcreator.u.display;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.mcreator.u.cauldron.NetheriteCauldronBlock;
import net.mcreator.u.nullforge.NullForgeBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * <b>Sealed pipe</b> - a fluid conduit that joins other pipes, a NullTank below it, and cauldron or
 * Null Forge inlets at its horizontal sides. Its block materials are carried by the item.
 */
public class SealedPipeBlock extends BaseEntityBlock {

	/**
	 * The codec rebuilds the block only from its properties.
	 */
	public static final MapCodec<SealedPipeBlock> CODEC = simpleCodec(SealedPipeBlock::new);
	/**
	 * The axis matters only when no neighbour joins. Placement sets it to the axis of the clicked
	 * face.
	 */
	public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

	/** Reuses the vanilla per-direction connection flags. */
	public static BooleanProperty side(Direction direction) {
		// These are the same property objects vanilla pipe blocks use, so a state has one flag per
		// direction.
		return PipeBlock.PROPERTY_BY_DIRECTION.get(direction);
	}

	// Shape cache, one entry per block state.
	private static final Map<BlockState, net.minecraft.world.phys.shapes.VoxelShape> SHAPES = new java.util.concurrent.ConcurrentHashMap<>();

	public SealedPipeBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// The default state is vertical with no arms; compute sets the real flags at placement.
		BlockState state = stateDefinition.any().setValue(AXIS, Direction.Axis.Y);
		for (Direction d : Direction.values())
			state = state.setValue(side(d), false);
		registerDefaultState(state);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// The axis and all six flags must be registered here, or the setValue calls in the
		// constructor would fail.
		builder.add(AXIS);
		for (Direction d : Direction.values())
			builder.add(side(d));
	}

	/** A pipe joins other pipes, a NullTank below it (only DOWN), and cauldron or Null Forge
	 *  inlets facing it on a horizontal side. */
	public static boolean connects(BlockState neighbor, Direction face) {
		// Another pipe always joins, whatever arms that pipe has.
		if (neighbor.getBlock() instanceof SealedPipeBlock) return true;
		// The face points from this pipe toward the neighbour, so DOWN means the tank sits below.
		if (face == Direction.DOWN && NullTankBlock.inletFromAbove(neighbor)) return true;
		// The opposite face is the neighbour's side that looks back at this pipe. For example, a
		// cauldron to the EAST must be open toward WEST.
		return face.getAxis().isHorizontal()
				&& (NetheriteCauldronBlock.openToward(neighbor, face.getOpposite()) || NullForgeBlock.inletToward(neighbor, face.getOpposite()));
	}

	/** Derives the arm flags from the neighbours: with none, the pipe runs along its axis; with
	 *  exactly one, it also opens the opposite side so it runs straight through. */
	BlockState compute(LevelAccessor level, BlockPos pos, BlockState state) {
		// The flags are indexed by ordinal so the fix-up steps below can reach the opposite side
		// directly.
		Direction[] dirs = Direction.values();
		boolean[] c = new boolean[6];
		int n = 0;
		for (Direction d : dirs) {
			c[d.ordinal()] = connects(level.getBlockState(pos.relative(d)), d);
			if (c[d.ordinal()]) n++;
		}
		if (n == 0) {
			Direction.Axis axis = state.getValue(AXIS);
			// For example, an isolated pipe with axis X gets only its EAST and WEST arms.
			for (Direction d : dirs) c[d.ordinal()] = d.getAxis() == axis;
		} else if (n == 1) {
			for (Direction d : dirs) {
				if (c[d.ordinal()]) {
					// With NORTH as the only join, SOUTH is set as well. Only one flag is true, so
					// the loop can stop at the first one.
					c[d.getOpposite().ordinal()] = true;
					break;
				}
			}
		}
		// All six flags are written, so arms left from an earlier state are cleared. With two or
		// more joins, the flags stay exactly as found.
		for (Direction d : dirs)
			state = state.setValue(side(d), c[d.ordinal()]);
		return state;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		// Clicking the top of a block gives axis Y, so an isolated pipe stands vertical.
		return compute(ctx.getLevel(), ctx.getClickedPos(), defaultBlockState().setValue(AXIS, ctx.getClickedFace().getAxis()));
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction facing, BlockState facingState, LevelAccessor level,
			BlockPos pos, BlockPos facingPos) {
		// All six sides are recomputed on any single neighbour change; the stored axis is kept.
		return compute(level, pos, state);
	}

	// Block and pane materials travel with the item on place, pick and break.
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		// The materials are read from the placed stack into the new block entity.
		if (level.getBlockEntity(pos) instanceof SealedPipeBlockEntity be) be.initFrom(stack);
	}

	@Override
	public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
		// If the block entity is missing, this falls back to the plain item.
		return level.getBlockEntity(pos) instanceof SealedPipeBlockEntity be ? be.toItem(1) : super.getCloneItemStack(level, pos, state);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
		// onRemove also runs when only the arm flags change, and the same-block check skips the
		// drop then. The drop happens only on the server, and not after a creative break.
		if (!state.is(newState.getBlock()) && !level.isClientSide
				&& level.getBlockEntity(pos) instanceof SealedPipeBlockEntity be && !be.noDrop)
			Block.popResource(level, pos, be.toItem(1));
		super.onRemove(state, level, pos, newState, moving);
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// This runs before removal, so the flag is already set when onRemove checks it.
		if (!level.isClientSide && player.isCreative() && level.getBlockEntity(pos) instanceof SealedPipeBlockEntity be) be.noDrop = true;
		return super.playerWillDestroy(level, pos, state, player);
	}

	// Core box plus one arm per connected side.
	private static net.minecraft.world.phys.shapes.VoxelShape build(BlockState state) {
		// The core box spans 5.5 to 10.5 in sixteenths of a block; each arm is narrower, from 6 to
		// 10, and reaches the block face.
		net.minecraft.world.phys.shapes.VoxelShape shape = box(5.5, 5.5, 5.5, 10.5, 10.5, 10.5);
		for (Direction arm : Direction.values()) {
			if (!state.getValue(side(arm))) continue;
			shape = net.minecraft.world.phys.shapes.Shapes.or(shape, switch (arm) {
				case DOWN -> box(6, 0, 6, 10, 6, 10);
				case UP -> box(6, 10, 6, 10, 16, 10);
				case NORTH -> box(6, 6, 0, 10, 10, 6);
				case SOUTH -> box(6, 6, 10, 10, 10, 16);
				case WEST -> box(0, 6, 6, 6, 10, 10);
				case EAST -> box(10, 6, 6, 16, 10, 10);
			});
		}
		// The union of up to seven boxes is merged into a simpler shape.
		return shape.optimize();
	}

	@Override
	protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos,
			net.minecraft.world.phys.shapes.CollisionContext context) {
		// The cache is keyed by the whole state, so there are at most 3 × 64 = 192 entries.
		return SHAPES.computeIfAbsent(state, SealedPipeBlock::build);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// The block is drawn by its block entity renderer instead of a baked model.
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
		return true;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new SealedPipeBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
			BlockEntityType<T> type) {
		// createTickerHelper gives null for any other block entity type. The client or server tick
		// is chosen once, by the side of the level.
		return createTickerHelper(type, DisplayRegistry.PIPE_BE.get(),
				level.isClientSide
						? (l, p, s, be) -> SealedPipeBlockEntity.clientTick(l, p, s, (SealedPipeBlockEntity) be)
						: (l, p, s, be) -> SealedPipeBlockEntity.serverTick(l, p, s, (SealedPipeBlockEntity) be));
	}
}
