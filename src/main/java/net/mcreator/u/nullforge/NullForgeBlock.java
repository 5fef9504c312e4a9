/*
 * A horizontally facing block whose state holds FACING and LIT, with NullForgeBlockEntity doing
 * the work on both sides. Placement turns the front toward the player, rotate and mirror keep
 * FACING consistent, and inletToward lets neighbours test which side a forge takes input from.
 * getTicker sends client and server ticks to separate static methods. Using the block on the
 * server opens the entity's menu with the position written into the opening buffer, and breaking
 * it spills every item slot.
 */
package net.mcreator.u.nullforge;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Null Forge block: faces the player when placed, lit while it holds lava, takes nullwater
 * from a pipe at its back (the inlet), and opens {@link NullForgeMenu} on use.
 */
public class NullForgeBlock extends BaseEntityBlock {
	/**
	 * BaseEntityBlock needs this codec, which rebuilds the block from its properties alone.
	 */
	public static final MapCodec<NullForgeBlock> CODEC = simpleCodec(NullForgeBlock::new);
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final BooleanProperty LIT = BlockStateProperties.LIT;

	public NullForgeBlock(BlockBehaviour.Properties p) {
		super(p);
		// The default is north-facing and unlit; placement overrides FACING but leaves LIT false.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
	}

	/** Whether {@code state} is a forge whose nullwater inlet (its back) faces {@code d}. */
	public static boolean inletToward(BlockState state, Direction d) {
		// The instanceof test runs first so that states of other blocks, which lack FACING, never
		// reach getValue. Example: a forge facing NORTH has its inlet on SOUTH, so
		// inletToward(state, SOUTH) is true and inletToward(state, NORTH) is false.
		return state.getBlock() instanceof NullForgeBlock && state.getValue(FACING).getOpposite() == d;
	}

	@Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
		// Both properties must be declared here, or the setValue calls in the constructor would
		// throw.
		b.add(FACING, LIT);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		// The player's horizontal look is reversed so the front faces them: a player looking north
		// places a forge facing south.
		return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is applied as the rotation it induces on the current facing, so FACING is the
		// only property it changes.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new NullForgeBlockEntity(pos, state); }

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// createTickerHelper yields null unless type is the forge's registered block entity type,
		// and the casts depend on that match; the side is chosen once per level.
		return createTickerHelper(type, NullForgeRegistry.FORGE_BE.get(), level.isClientSide
				? (l, p, s, be) -> NullForgeBlockEntity.clientTick(l, p, s, (NullForgeBlockEntity) be)
				: (l, p, s, be) -> NullForgeBlockEntity.serverTick(l, p, s, (NullForgeBlockEntity) be));
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Only the server opens the menu, and the block position it writes to the buffer is what
		// the client-side menu receives.
		if (!level.isClientSide && player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof NullForgeBlockEntity be)
			sp.openMenu(be, buf -> buf.writeBlockPos(pos));
		// sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
		// server.
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
		// The slots spill only when the block goes, not when LIT or FACING changes.
		if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof NullForgeBlockEntity be)
			for (int i = 0; i < be.items.getSlots(); i++)
				Containers.dropItemStack(level, pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5, be.items.getStackInSlot(i));
		// The parent call comes after the drop, so the block entity can still be read while its
		// slots are emptied.
		super.onRemove(state, level, pos, newState, moved);
	}
}
