/*
 * A block whose VaporGrateBlockEntity holds at most one scroll in its scroll field. Using a
 * PatternScrollItem on an empty grate moves one item from the hand into the entity through place,
 * along with the player's yaw. A bare main hand on a filled grate gets the scroll back through
 * take, and breaking the block drops the scroll. getTicker sends client and server ticks to
 * separate static methods.
 */
package net.mcreator.u.tailor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin grate laid over a netherite cauldron. A pattern scroll set on it is revealed by the
 * steam of the nullwater below ({@link VaporGrateBlockEntity}); an empty hand takes it back.
 */
public class VaporGrateBlock extends BaseEntityBlock {
    /**
     * BaseEntityBlock needs this codec, which rebuilds the block from its properties alone.
     */
    public static final MapCodec<VaporGrateBlock> CODEC = simpleCodec(VaporGrateBlock::new);
    /** The scroll is drawn just above it, at 0.085. */
    private static final VoxelShape SHAPE = box(0, 0, 0, 16, 1.25, 16);

    public VaporGrateBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        // The same slab, 1.25 pixels tall, serves as the outline and, by default, as the collision
        // shape, so entities stand on it 1.25/16 of a block up.
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState s) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VaporGrateBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // This is null for any other block entity type; the casts depend on that match.
        return createTickerHelper(type, TailorRegistry.GRATE_BE.get(), level.isClientSide
                ? (l, p, s, be) -> VaporGrateBlockEntity.clientTick(l, p, s, (VaporGrateBlockEntity) be)
                : (l, p, s, be) -> VaporGrateBlockEntity.serverTick(l, p, s, (VaporGrateBlockEntity) be));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // One scroll at a time, laid square to the player's facing.
        if (!(stack.getItem() instanceof PatternScrollItem) || !(level.getBlockEntity(pos) instanceof VaporGrateBlockEntity be)
                || !be.scroll.isEmpty())
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // split(1) takes exactly one scroll from the held stack, so a stack of several keeps the
        // rest. Only the server changes the grate, and the client just reports success.
        if (!level.isClientSide) be.place(stack.split(1), player.getYRot());
        // Either side's success ends the interaction here, so no default item use follows.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A full main hand, or a grate with nothing on it, passes the use on, even when the hand
        // holding a scroll is the off hand.
        if (!player.getMainHandItem().isEmpty() || !(level.getBlockEntity(pos) instanceof VaporGrateBlockEntity be)
                || be.scroll.isEmpty())
            return InteractionResult.PASS;
        // The main hand was just checked to be empty, so putting take's result there overwrites
        // nothing.
        if (!level.isClientSide) player.setItemInHand(InteractionHand.MAIN_HAND, be.take());
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The scroll drops only when the block itself is replaced and the grate holds one, from
        // 0.2 above the base, just over the slab.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof VaporGrateBlockEntity be && !be.scroll.isEmpty())
            Containers.dropItemStack(level, pos.getX() + .5, pos.getY() + .2, pos.getZ() + .5, be.scroll);
        // The parent call comes after the drop, so the block entity is still there to read.
        super.onRemove(state, level, pos, newState, moved);
    }
}
