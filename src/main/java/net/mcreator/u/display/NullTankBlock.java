/*
 * Defines the centre column of a 3x3x3 multiblock tank. Placement checks the whole volume, then
 * builds parts 1 and 2 above the base and 24 shell blocks around the column, eight per layer.
 * Every part finds its base by stepping down PART blocks, and the block entity, ticker, menu,
 * clone item and drops all go through that base. Breaking any part breaks the base, whose onRemove
 * clears the column and shells and drops the contents. updateShape removes a column part whose
 * neighbour part is gone and keeps the top part's INLET matched to a SealedPipeBlock above it.
 */
package net.mcreator.u.display;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Null Tank's centre column, three blocks tall (PART 0..2 above the base), ringed by
 * {@link TankShellBlock}s. The block entity lives on the base; the top part's INLET is open while
 * a sealed pipe sits on it.
 */
public class NullTankBlock extends BaseEntityBlock {
    public static final MapCodec<NullTankBlock> CODEC = simpleCodec(NullTankBlock::new);
    /**
     * Height above the base: 0 is the base, 2 the top; base() depends on this.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 2);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty INLET = BooleanProperty.create("inlet");

    public NullTankBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(PART, 0).setValue(FACING, Direction.NORTH).setValue(INLET, false));
    }

    public static int part(BlockState s) {
        return s.getValue(PART);
    }

    /** The base block of the column, where the block entity lives. */
    public static BlockPos base(BlockPos pos, BlockState s) {
        // A PART 2 state at y=66 gives its base at y=64.
        return pos.below(part(s));
    }

    /** True for a tank's top part whose lid is open to a sealed pipe above. */
    public static boolean inletFromAbove(BlockState s) {
        // The block type is checked first, so a state from another block returns false before PART
        // or INLET would be read from it.
        return s.getBlock() instanceof NullTankBlock && part(s) == 2 && s.getValue(INLET);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(PART, FACING, INLET);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The whole 3x3x3 space around the column must be free.
        Level level = ctx.getLevel();
        BlockPos c = ctx.getClickedPos();
        // Spans x and z from -1 to 1 and y from 0 to 2 around the clicked spot. That spot itself
        // is skipped, since the placed block goes there. Returning null places nothing.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-1, 0, -1), c.offset(1, 2, 1)))
            if (!p.equals(c) && !level.getBlockState(p).canBeReplaced(ctx)) return null;
        // The front of the tank faces the player.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Server only; flag 3 on each setBlock sends the new blocks to clients.
        if (level.isClientSide) return;
        // The column first, so each shell finds its centre when it is placed.
        for (int part = 1; part < 3; part++) {
            BlockState s = state.setValue(PART, part);
            // The lid starts open only if a sealed pipe already sits directly above the top part.
            if (part == 2) s = s.setValue(INLET, level.getBlockState(pos.above(3)).getBlock() instanceof SealedPipeBlock);
            level.setBlock(pos.above(part), s, 3);
        }
        // ox and oz run 0..2 and are stored on each shell as its place in the ring, with (1,1)
        // skipped because the column fills it. This gives 8 shells per layer, 24 in all, each
        // tagged with its layer in PART.
        for (int part = 0; part < 3; part++)
            for (int ox = 0; ox < 3; ox++)
                for (int oz = 0; oz < 3; oz++)
                    if (ox != 1 || oz != 1)
                        level.setBlock(pos.offset(ox - 1, part, oz - 1), DisplayRegistry.TANK_SHELL.get().defaultBlockState()
                                .setValue(TankShellBlock.OX, ox).setValue(TankShellBlock.OZ, oz).setValue(PART, part), 3);
        // Runs last, once the structure exists, so the base's block entity takes its starting
        // state from the placed item stack.
        if (level.getBlockEntity(pos) instanceof NullTankBlockEntity be) be.initFrom(stack);
    }

    @Override
    protected BlockState updateShape(BlockState s, Direction d, BlockState n, LevelAccessor level, BlockPos pos, BlockPos np) {
        int part = part(s);
        // A column missing its part below or above goes with it.
        if (d == Direction.DOWN && part > 0 && !(n.getBlock() instanceof NullTankBlock && part(n) == part - 1))
            return Blocks.AIR.defaultBlockState();
        if (d == Direction.UP && part < 2 && !(n.getBlock() instanceof NullTankBlock && part(n) == part + 1))
            return Blocks.AIR.defaultBlockState();
        // The top part re-checks its lid whenever the block above it changes.
        if (d == Direction.UP && part == 2) return s.setValue(INLET, n.getBlock() instanceof SealedPipeBlock);
        return s;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // As for a shell: any part breaks the base; creative players get no drop.
        BlockPos base = base(pos, state);
        // Server only, and only while the base still holds the tank's block entity.
        if (!level.isClientSide && level.getBlockEntity(base) instanceof NullTankBlockEntity be) {
            if (player.isCreative()) be.noDrop = true;
            // The base is broken without its own loot; its onRemove then clears the rest and drops
            // the contents.
            if (!base.equals(pos)) level.destroyBlock(base, false, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Skipped when the new state is the same block, for example when INLET toggles, so only a
        // real removal tears the structure down. Upper parts have no block entity, so only the
        // base enters this branch.
        if (!state.is(newState.getBlock()) && !level.isClientSide && level.getBlockEntity(pos) instanceof NullTankBlockEntity be) {
            // The column and its shells go first, so the fluid has room to land.
            for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 2, 1)))
                if (level.getBlockState(p).is(this) || level.getBlockState(p).is(DisplayRegistry.TANK_SHELL.get()))
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            // Runs after the column and shells are cleared.
            be.dropAll(level, pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos base = base(pos, state);
        // PASS when the base has no tank block entity, such as a part left behind without its
        // base.
        if (!(level.getBlockEntity(base) instanceof NullTankBlockEntity be)) return InteractionResult.PASS;
        // The client reports success without acting; the server does the work.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player.isSecondaryUseActive()) {
            // Sneak-use hands the player and tank to SuitHolder.swap instead of opening the menu.
            SuitHolder.swap(player, be);
        } else if (player instanceof ServerPlayer sp) {
            // Read back by SuitStandMenu's client constructor: true for a tank, then its base.
            sp.openMenu(new SimpleMenuProvider((id, inv, pl) -> new SuitStandMenu(id, inv, null, be),
                    Component.translatable("block.u_.null_tank")), buf -> {
                buf.writeBoolean(true);
                buf.writeBlockPos(base);
            });
        }
        // CONSUME stops the interaction from going further on the server.
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on any part gives the tank item built by the base's block entity, or an empty
        // stack if the base has none.
        return level.getBlockEntity(base(pos, state)) instanceof NullTankBlockEntity be ? be.toItem() : ItemStack.EMPTY;
    }

    @Override
    protected RenderShape getRenderShape(BlockState s) {
        // Drawn whole by NullTankRenderer from the base.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState s, BlockGetter l, BlockPos p) {
        // Lets sky light pass down through the tank.
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState s, BlockGetter l, BlockPos p) {
        // Full brightness, so neighbouring faces are not shaded darker by this block.
        return 1.0F;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the base gets a block entity; parts 1 and 2 return null.
        return part(state) == 0 ? new NullTankBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Upper parts have no block entity, so they get no ticker.
        if (part(state) != 0) return null;
        // createTickerHelper returns a ticker only when the type matches TANK_BE. The client or
        // server tick is chosen once, when the ticker is created.
        return createTickerHelper(type, DisplayRegistry.TANK_BE.get(), level.isClientSide
                ? (l, p, s, be) -> NullTankBlockEntity.clientTick(l, p, s, (NullTankBlockEntity) be)
                : (l, p, s, be) -> NullTankBlockEntity.serverTick(l, p, s, (NullTankBlockEntity) be));
    }
}
