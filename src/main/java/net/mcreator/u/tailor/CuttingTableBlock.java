/*
 * Builds a 2x2 table out of four blocks that share one block entity, which sits on the PART=0
 * block. The two PART bits place a part to the right of or behind the main block, relative to
 * FACING; offset and mainPos convert between the main position and a part position. Placement
 * checks the three partner cells, and setPlacedBy then fills them. After that, updateShape turns
 * any part into air once its side or depth neighbour stops being the matching partner, so that
 * removal spreads across the table. Clicks on any part go to the main block entity, and shapes are
 * built ahead of time for each facing and part.
 */
package net.mcreator.u.tailor;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The 2x2 cutting table. It is four blocks with one block entity (on the
 * {@code PART=0} block).
 *
 * <p><b>Orientation:</b> {@code FACING} is set toward the player when placed;
 * partner parts lie in fixed directions relative to {@code FACING} from the
 * main part.
 */
public class CuttingTableBlock extends BaseEntityBlock {
	public static final MapCodec<CuttingTableBlock> CODEC = simpleCodec(CuttingTableBlock::new);
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
	/** Bit0: right-hand part (x=-16 in BOXES), bit1: back part (z=+16). */
	public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);

	/** Collision boxes of the whole table in pixels relative to the PART=0 block, facing north. */
	private static final double[][] BOXES = {{-16, 13, 0, 16, 16, 32},
			// legs
			{-15, 0, 1, -13, 13, 3}, {13, 0, 1, 15, 13, 3}, {-15, 0, 29, -13, 13, 31}, {13, 0, 29, 15, 13, 31},
			// base
			{-13, 10.5, 1.5, 13, 13, 2.5}, {-13, 10.5, 29.5, 13, 13, 30.5}, {-14.5, 10.5, 3, -13.5, 13, 29},
			{13.5, 10.5, 3, 14.5, 13, 29}, {-14.5, 3, 3, -13.5, 4.5, 29}, {13.5, 3, 3, 14.5, 4.5, 29},
			{-13, 3, 15.5, 13, 4.5, 16.5}, {-13.5, 4.5, 3, 13.5, 5.25, 29},
			// on the shelf
			{6.5, 5.25, 6, 12, 8.7, 11}, {-12, 5.25, 6, -6.5, 8.7, 11}, {-11, 5.25, 20, 11, 8.75, 23.5},
			{-2.6, 5.25, 8, 2.6, 8, 10}};

	/** Per-state shapes: one shape array per facing, indexed by PART. */
	private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);
	static {
		// Builds one shape per part for each of the four horizontal facings, taken from the
		// north-facing BOXES.
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			// Number of clockwise quarter turns from north; Direction.Plane.HORIZONTAL yields only
			// the four horizontals, so default is WEST.
			final int turns = switch (dir) {
				case NORTH -> 0;
				case EAST -> 1;
				case SOUTH -> 2;
				default -> 3;// WEST
			};
			VoxelShape[] parts = new VoxelShape[4];
			for (int part = 0; part < 4; part++) {
				// bx and bz are the corner of this part's cube in BOXES space; for example, part 3
				// covers x -16..0 and z 16..32.
				double bx = (part & 1) != 0 ? -16 : 0;
				double bz = (part & 2) != 0 ? 16 : 0;
				VoxelShape shape = Shapes.empty();
				for (double[] b : BOXES) {
					// Clip to the block's own cube, then rotate.
					double x1 = Math.max(b[0], bx) - bx, x2 = Math.min(b[3], bx + 16) - bx;
					double z1 = Math.max(b[2], bz) - bz, z2 = Math.min(b[5], bz + 16) - bz;
					// Example for part 1 (bx=-16): the leg at x 13..15 clips to x1=29, x2=16 and
					// is skipped, while the top slab clips to x 0..16.
					if (x2 <= x1 || z2 <= z1)
						continue;
					for (int i = 0; i < turns; i++) {
						// (x,z) -> (16-z, x): the shape turns CW with FACING.
						double nx1 = 16 - z2, nz1 = x1, nx2 = 16 - z1, nz2 = x2;
						x1 = nx1;
						z1 = nz1;
						x2 = nx2;
						z2 = nz2;
					}
					// box takes pixel units (0..16) and scales them to the block cube.
					shape = Shapes.or(shape, box(x1, b[1], z1, x2, b[4], z2));
				}
				// optimize merges the many small boxes into a simpler shape that is stored for
				// each state lookup.
				parts[part] = shape.optimize();
			}
			SHAPES.put(dir, parts);
		}
	}

	public CuttingTableBlock(BlockBehaviour.Properties p) {
		super(p);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
	}

	// -- Part layout ---------------------------------------------------------

	/** Direction of the right-hand parts (bit 0), as seen by the placing player. */
	public static Direction right(BlockState s) {
		// FACING points toward the player, so its counter-clockwise turn is the player's right;
		// for example, a player looking north gives FACING=SOUTH, and right is EAST.
		return s.getValue(FACING).getCounterClockWise();
	}

	/** Direction of the back parts (bit 1). */
	public static Direction back(BlockState s) {
		// Away from the player, deeper into the table.
		return s.getValue(FACING).getOpposite();
	}

	/**
	 * Example: with FACING=SOUTH, part 3 sits at main.east().north(); part 0 returns main
	 * unchanged.
	 */
	public static BlockPos offset(BlockState s, BlockPos main, int part) {
		BlockPos p = main;
		if ((part & 1) != 0)
			p = p.relative(right(s));
		if ((part & 2) != 0)
			p = p.relative(back(s));
		return p;
	}

	/** The main part (the block entity's part) of any part position. */
	public static BlockPos mainPos(BlockState s, BlockPos p) {
		// Undoes offset using the part's own FACING, which every part shares because setPlacedBy
		// copies the main state.
		int part = s.getValue(PART);
		if ((part & 1) != 0)
			p = p.relative(right(s).getOpposite());
		if ((part & 2) != 0)
			p = p.relative(back(s).getOpposite());
		return p;
	}

	private static Direction sideward(BlockState s) {
		// Points from this part to the partner that differs only in bit 0 (part ^ 1); a right-hand
		// part looks back toward the left.
		return (s.getValue(PART) & 1) != 0 ? right(s).getOpposite() : right(s);
	}

	private static Direction depthward(BlockState s) {
		// Points from this part to the partner that differs only in bit 1 (part ^ 2).
		return (s.getValue(PART) & 2) != 0 ? back(s).getOpposite() : back(s);
	}

	// -- Block plumbing ------------------------------------------------------

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
		b.add(FACING, PART);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		// FACING is the opposite of the player's looking direction, so the table faces the player.
		BlockState s = defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
		Level level = ctx.getLevel();
		for (int part = 1; part < 4; part++) {
			BlockPos p = offset(s, ctx.getClickedPos(), part);
			// If any partner cell is occupied or lies outside the world border, returning null
			// cancels the placement.
			if (!level.getBlockState(p).canBeReplaced(ctx) || !level.getWorldBorder().isWithinBounds(p))
				return null;
		}
		return s;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity entity,
			net.minecraft.world.item.ItemStack stack) {
		super.setPlacedBy(level, pos, state, entity, stack);
		// Partners are written only on the server, with flag 3 (block update and send to clients),
		// after the main block already exists.
		if (!level.isClientSide) {
			for (int part = 1; part < 4; part++)
				level.setBlock(offset(state, pos, part), state.setValue(PART, part), 3);
		}
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction dir, BlockState other, LevelAccessor level, BlockPos pos,
			BlockPos otherPos) {
		// Only the two adjacent partners are checked; the diagonal part (part ^ 3) shares no face
		// with this one.
		int part = state.getValue(PART);
		if (dir == sideward(state) && !partner(state, other, part ^ 1))
			return Blocks.AIR.defaultBlockState();
		// Turning into air sends neighbour updates, so the next part fails its own check in turn,
		// and the whole table goes.
		if (dir == depthward(state) && !partner(state, other, part ^ 2))
			return Blocks.AIR.defaultBlockState();
		return super.updateShape(state, dir, other, level, pos, otherPos);
	}

	private boolean partner(BlockState state, BlockState other, int expectedPart) {
		return other.is(this) && other.getValue(FACING) == state.getValue(FACING)
				&& other.getValue(PART) == expectedPart;
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		// No support is needed below; whether a part stays depends on updateShape's partner
		// checks.
		return true;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// Only FACING turns; PART bits are relative to FACING, so the partners still agree after a
		// rotation.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		// Reads the table that the static block filled, with no per-call geometry work.
		return SHAPES.get(state.getValue(FACING))[state.getValue(PART)];
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	// -- Block entity --------------------------------------------------------

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Partner parts carry no block entity; every interaction reaches the main entity through
		// mainPos.
		return state.getValue(PART) == 0 ? new CuttingTableBlockEntity(pos, state) : null;
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		if (state.getValue(PART) != 0)
			return null;
		// createTickerHelper gives a ticker only when type matches TABLE_BE, and the side picks
		// the client or server tick.
		return createTickerHelper(type, TailorRegistry.TABLE_BE.get(), level.isClientSide
				? (l, p, s, be) -> CuttingTableBlockEntity.clientTick(l, p, s, (CuttingTableBlockEntity) be)
				: (l, p, s, be) -> CuttingTableBlockEntity.serverTick(l, p, s, (CuttingTableBlockEntity) be));
	}

	// -- Interaction --------------------------------------------------------

	@Override
	protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hit) {
		// pos may be any part, so the entity is looked up at the main position.
		if (!(level.getBlockEntity(mainPos(state, pos)) instanceof CuttingTableBlockEntity be))
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		// worldAction receives the world-space hit x and z and returns the action for the held
		// stack there.
		int act = be.worldAction(held, hit.getLocation().x, hit.getLocation().z);
		if (act == CuttingTableBlockEntity.W_NONE)
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		act(be, act, level, player, held, hit);
		// sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hit) {
		BlockPos main = mainPos(state, pos);
		if (!(level.getBlockEntity(main) instanceof CuttingTableBlockEntity be))
			return InteractionResult.PASS;
		// Uses the same check as useItemOn but with an empty stack, so an empty-hand action comes
		// before the menu.
		int act = be.worldAction(ItemStack.EMPTY, hit.getLocation().x, hit.getLocation().z);
		if (act != CuttingTableBlockEntity.W_NONE) {
			act(be, act, level, player, ItemStack.EMPTY, hit);
			return InteractionResult.sidedSuccess(level.isClientSide);
		}
		// Nothing to act on: open the menu.
		if (!level.isClientSide && player instanceof ServerPlayer sp)
			sp.openMenu(be, buf -> buf.writeBlockPos(main));
		// Returns success on both sides, including on the client, where the menu opens only after
		// the server sends it.
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	private static void act(CuttingTableBlockEntity be, int act, Level level, Player player, ItemStack held,
			BlockHitResult hit) {
		if (act == CuttingTableBlockEntity.W_POKE) {// handled on the client only
			if (level.isClientSide) {
				// toLocal turns the world hit into table coordinates, and decoAt maps them to the
				// decoration handed to the clientPoke consumer.
				CuttingTableBlockEntity.clientPoke.accept(be,
						CuttingTableBlockEntity.decoAt(be.toLocal(hit.getLocation().x, hit.getLocation().z)));
			}
			return;
		}
		// Every other action changes state only on the server; the client side just reports
		// success.
		if (!level.isClientSide)
			be.useFromWorld(player, held, hit.getLocation().x, hit.getLocation().z);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
		// Drops happen only when the block really changes type, so a state-only change keeps the
		// contents; only the main part has the entity that holds them.
		if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof CuttingTableBlockEntity be)
			for (ItemStack s : be.contents())
				Containers.dropItemStack(level, pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5, s);
		super.onRemove(state, level, pos, newState, moved);
	}

	/** One block item; mined partner parts must not drop extra items. */
	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		// The loot table is not consulted; PART=0 yields one table item, and the other parts yield
		// nothing.
		return state.getValue(PART) == 0 ? List.of(new ItemStack(this)) : List.of();
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// In creative mode, remove the other parts without drops.
		if (!level.isClientSide && player.isCreative()) {
			// The partner positions are rebuilt from the main part, so this works whichever part
			// the player breaks.
			BlockPos main = mainPos(state, pos);
			for (int part = 0; part < 4; part++) {
				BlockPos p = offset(state, main, part);
				// The broken position itself is left to super; UPDATE_SUPPRESS_DROPS stops the
				// removed parts, including the main one, from dropping an item.
				if (!p.equals(pos) && level.getBlockState(p).is(this))
					level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
							Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
			}
		}
		// super still runs the usual pre-destroy handling for the clicked part on both sides.
		return super.playerWillDestroy(level, pos, state, player);
	}
}
