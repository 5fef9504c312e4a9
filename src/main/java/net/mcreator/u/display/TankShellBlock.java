package net.mcreator.u.display;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible shell block around a null tank. OX/OZ give its offset from the
 * tank's centre column, PART its height above the base. Collision is per
 * position and part; every action forwards to the tank's centre block at the
 * shell's height.
 */
public class TankShellBlock extends Block {
    public static final MapCodec<TankShellBlock> CODEC = simpleCodec(TankShellBlock::new);
    /** Offset from the centre column: 0/1/2 -> -1/0/+1. */
    public static final IntegerProperty OX = IntegerProperty.create("ox", 0, 2);
    public static final IntegerProperty OZ = IntegerProperty.create("oz", 0, 2);
    public static final IntegerProperty PART = NullTankBlock.PART;

    public TankShellBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(OX, 0).setValue(OZ, 0).setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(OX, OZ, PART);
    }

    /** The tank's centre block at this shell's height. */
    public static BlockPos center(BlockPos pos, BlockState s) {
        // OX/OZ store the offset + 1, so subtracting from 1 points back to the centre: OX = 0
        // (west of centre) gives +1 on x.
        return pos.offset(1 - s.getValue(OX), 0, 1 - s.getValue(OZ));
    }

    /** Lowest centre block of the tank, where the block entity lives. */
    public static BlockPos base(BlockPos pos, BlockState s) {
        // PART is the height above the base, so PART = 2 gives the centre block two below.
        return center(pos, s).below(s.getValue(PART));
    }

    private static boolean tankThere(LevelReader level, BlockPos pos, BlockState s) {
        BlockState c = level.getBlockState(center(pos, s));
        // The centre must also carry the same PART. A shell whose column was replaced or shifted
        // counts as orphaned.
        return c.getBlock() instanceof NullTankBlock && NullTankBlock.part(c) == s.getValue(PART);
    }

    /*
     * Per-part inset, in pixels past the block's centre line, of the walls on
     * the tank's outer sides.
     */
    private static final float[] INSET = {0.0F, 1.0F, 0.5F};

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        float in = INSET[s.getValue(PART)];
        // Only outer sides are pulled in. Example: PART = 1, OX = 0 gives x from 9 to 16 px, while
        // OX = 1 spans the full 0-16.
        double x0 = s.getValue(OX) == 0 ? 8 + in : 0;
        double x1 = s.getValue(OX) == 2 ? 8 - in : 16;
        double z0 = s.getValue(OZ) == 0 ? 8 + in : 0;
        double z1 = s.getValue(OZ) == 2 ? 8 - in : 16;
        // no box when the inset leaves no width
        return x1 > x0 && z1 > z0 ? box(x0, 0, z0, x1, 16, z1) : Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState s) {
        // The tank renders the whole model; the shell draws nothing.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState s, BlockGetter l, BlockPos p) {
        // Lets skylight pass and keeps full shade brightness, so the shells don't darken the space
        // inside the tank.
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState s, BlockGetter l, BlockPos p) {
        return 1.0F;
    }

    @Override
    protected BlockState updateShape(BlockState s, Direction d, BlockState n,
                                     LevelAccessor level, BlockPos pos, BlockPos np) {
        // Once the centre block at this height is gone, any neighbour update turns the shell to
        // air with no drop.
        return tankThere(level, pos, s) ? s : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        /*
         * Breaking any shell breaks the tank's base block; creative players
         * get no drop.
         */
        BlockPos base = base(pos, state);
        // noDrop is set before the base is destroyed, so it is already in place when the base is
        // removed. destroyBlock is told not to drop, leaving any drop to the tank's own removal.
        if (!level.isClientSide && level.getBlockEntity(base) instanceof NullTankBlockEntity be) {
            if (player.isCreative()) be.noDrop = true;
            // Removing the base makes the other shells fail tankThere on their next update, so
            // they clear themselves.
            level.destroyBlock(base, false, player);
        }

        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        /*
         * Forward to the tank's centre block as if it had been clicked, so
         * the whole tank acts as one hitbox.
         */
        BlockPos c = center(pos, state);
        // Orphaned shells fall through to useWithoutItem, which also passes.
        if (!tankThere(level, pos, state)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The hit is retargeted to the centre position, so the tank handles it as a click on
        // itself.
        return level.getBlockState(c).useItemOn(stack, level, player, hand, hit.withPosition(c));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        BlockPos c = center(pos, state);
        if (!tankThere(level, pos, state)) return InteractionResult.PASS;
        return level.getBlockState(c).useWithoutItem(level, player, hit.withPosition(c));
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        /*
         * Pick-block gives the tank's item from its block entity.
         */
        if (level.getBlockEntity(base(pos, state)) instanceof NullTankBlockEntity be)
            return be.toItem();
        return ItemStack.EMPTY;
    }
}
