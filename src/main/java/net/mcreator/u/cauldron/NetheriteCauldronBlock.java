package net.mcreator.u.cauldron;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * A netherite cauldron holding molten fluid. Each horizontal side can be opened
 * with a netherite pickaxe and closed again with a netherite ingot; open sides
 * pour into an attached pipe or spill onto the ground.
 */
public class NetheriteCauldronBlock extends BaseEntityBlock {
    public static final MapCodec<NetheriteCauldronBlock> CODEC = simpleCodec(NetheriteCauldronBlock::new);

    // One flag per horizontal side, true while that side is open.
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    /** True while the cauldron is forging in place. */
    public static final BooleanProperty FORGING = BooleanProperty.create("forging");

    /**
     * Well interior in pixels, 2 to 14 across and 4 to 16 high. Returned as the interaction shape
     * so clicks register on the inner walls as well as the outside.
     */
    private static final VoxelShape INSIDE = Block.box(2, 4, 2, 14, 16, 14);
    /** A full cube with the base arches and the inner well cut out. */
    private static final VoxelShape SHAPE = Shapes.join(Shapes.block(), Shapes.or(
            Block.box(0, 0, 4, 16, 3, 12),
            Block.box(4, 0, 0, 12, 3, 16),
            Block.box(2, 0, 2, 14, 3, 14),
            INSIDE), BooleanOp.ONLY_FIRST);

    public NetheriteCauldronBlock(BlockBehaviour.Properties p) {
        super(p);
        // A newly placed cauldron starts with every side closed and not forging.
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false).setValue(WEST, false)
                .setValue(FORGING, false));
    }

    /**
     * UP and DOWN fall to NORTH here, so callers must reject vertical directions themselves.
     */
    public static BooleanProperty side(Direction d) {
        return switch (d) {
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> NORTH;
        };
    }

    /** Whether the cauldron's side facing {@code d} is open and it isn't forging. */
    public static boolean openToward(BlockState state, Direction d) {
        // The block check comes first, because reading a side property from another block's state
        // would throw. The horizontal check keeps UP and DOWN from being mapped to NORTH.
        return state.getBlock() instanceof NetheriteCauldronBlock && d.getAxis().isHorizontal()
                && state.getValue(side(d)) && !state.getValue(FORGING);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // All five properties must be registered here, or the setValue calls in the constructor
        // fail.
        b.add(NORTH, EAST, SOUTH, WEST, FORGING);
    }

    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos pos, CollisionContext c) { return SHAPE; }
    @Override protected VoxelShape getInteractionShape(BlockState s, BlockGetter l, BlockPos pos) { return INSIDE; }
    @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos p, BlockState s) { return new NetheriteCauldronBlockEntity(p, s); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState s, BlockEntityType<T> t) {
        // The ticker is chosen once per logical side. createTickerHelper yields no ticker when the
        // type is not the cauldron's.
        return createTickerHelper(t, CauldronRegistry.CAULDRON_BE.get(), level.isClientSide
                ? (l, p, st, be) -> NetheriteCauldronBlockEntity.clientTick(l, p, st, (NetheriteCauldronBlockEntity) be)
                : (l, p, st, be) -> NetheriteCauldronBlockEntity.serverTick(l, p, st, (NetheriteCauldronBlockEntity) be));
    }

    /** Drops itself only when mined with a netherite pickaxe. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ItemStack tool = params.getOptionalParameter(LootContextParams.TOOL);
        // A null tool, as when no player mines the block, and any other tool both drop nothing.
        if (tool != null && tool.is(Items.NETHERITE_PICKAXE)) return List.of(new ItemStack(this));
        return List.of();
    }

    // What a right-click with an item in hand does:
    //   · a NETHERITE INGOT closes the open side that was clicked
    //   · a NETHERITE PICKAXE opens a closed side, with sounds and particles
    //   · anything else is handled as a fluid container (buckets, etc.)

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // No item interaction while forging.
        if (state.getValue(FORGING)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        boolean plug = stack.is(Items.NETHERITE_INGOT);
        if (!stack.is(Items.NETHERITE_PICKAXE) && !plug) {
            // Buckets and other containers act on the tank through the clicked face.
            if (FluidUtil.interactWithFluidHandler(player, hand, level, pos, hit.getDirection()))
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Which side was clicked: by where the hit lies relative to the block centre,
        // or by the clicked face when the hit is near the centre.
        Vec3 rel = hit.getLocation().subtract(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        Direction d; // the outward face of the side struck
        // Clicks more than 0.3 blocks from the centre pick the side by the larger of the x and z
        // offsets, so a hit inside the well still finds the nearer wall. For example, rel.x = 0.35
        // and rel.z = 0.1 picks EAST. A tie on the two offsets goes to the z axis.
        if (Math.max(Math.abs(rel.x), Math.abs(rel.z)) > 0.3) {
            d = Math.abs(rel.x) > Math.abs(rel.z) ? (rel.x > 0 ? Direction.EAST : Direction.WEST)
                                                  : (rel.z > 0 ? Direction.SOUTH : Direction.NORTH);
        } else {
            // Near the centre only a horizontal clicked face can name a side. A top or bottom
            // click falls through to the default interaction.
            if (!hit.getDirection().getAxis().isHorizontal())
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            d = hit.getDirection();
        }
        BooleanProperty prop = side(d);

        if (plug) {
            // Plugging a side that is already closed does nothing.
            if (!state.getValue(prop)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            // State, sound and item changes happen only on the server. The client still returns
            // success so the hand swings.
            if (!level.isClientSide) {
                level.setBlock(pos, state.setValue(prop, false), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.BLOCKS, 1f, 0.9f);
                level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.3f, 1.8f);
                // Creative players keep the ingot.
                if (!player.getAbilities().instabuild) stack.shrink(1);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        // Already open: nothing to break.
        if (state.getValue(prop)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            level.setBlock(pos, state.setValue(prop, true), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.NETHERITE_BLOCK_BREAK, SoundSource.BLOCKS, 1f, 0.8f);
            level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.35f, 1.6f);
            // Netherite fragments burst from the opened side.
            if (level instanceof ServerLevel sl) {
                // Centre of the opened face: EAST gives x + 1.0, z + 0.5, and NORTH gives x + 0.5,
                // z + 0.0.
                double x = pos.getX() + 0.5 + d.getStepX() * 0.5, z = pos.getZ() + 0.5 + d.getStepZ() * 0.5;
                sl.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, Blocks.NETHERITE_BLOCK.defaultBlockState()), x, pos.getY() + 0.45, z,
                        14, 0.15, 0.12, 0.15, 0.08);
            }
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

}
