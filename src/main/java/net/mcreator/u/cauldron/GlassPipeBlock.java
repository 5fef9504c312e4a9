package net.mcreator.u.cauldron;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.u.nullforge.NullForgeBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A horizontal pipe with four possible arms. It connects to other pipes, to cauldrons whose channel
 * opens toward it and to null forge inlets; an arm with nothing connected on its side is a spout.
 * The fluid inside is held by {@link GlassPipeBlockEntity} and drawn by {@link GlassPipeRenderer}.
 */
public class GlassPipeBlock extends BaseEntityBlock {
    public static final MapCodec<GlassPipeBlock> CODEC = simpleCodec(GlassPipeBlock::new);

    // live arms toward the four horizontal neighbours
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH, EAST = BlockStateProperties.EAST,
            SOUTH = BlockStateProperties.SOUTH, WEST = BlockStateProperties.WEST;
    /** the axis the pipe was placed along — used for the arms when nothing touches it. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /**
     * One shape per block state, built on first use and kept. The concurrent map lets shape
     * lookups from different threads fill it without extra locking.
     */
    private static final Map<BlockState, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public GlassPipeBlock(BlockBehaviour.Properties props) {
        super(props);
        // All arms start closed. Placement and neighbour updates go through compute, which sets
        // the real arms.
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false).setValue(AXIS, Direction.Axis.Z));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, AXIS);
    }

    /** true if the neighbour {@code n}, lying toward {@code ring}, is another pipe, a cauldron open toward
     * this pipe or a null forge with an inlet toward this pipe. */
    boolean connects(BlockState n, Direction ring) {
        // Any neighbouring pipe counts, whatever its own arms are. Cauldrons and forges are asked
        // about their side facing back at this pipe.
        return n.is(this) || NetheriteCauldronBlock.openToward(n, ring.getOpposite())
                || NullForgeBlock.inletToward(n, ring.getOpposite());
    }

    /** Re-derive which of the four horizontal arms are live from the connected neighbours: with none,
     * the two arms along {@link #AXIS}; with one, that arm and its opposite; otherwise exactly the
     * connected arms. */
    BlockState compute(LevelAccessor level, BlockPos pos, BlockState state) {
        // c is indexed in FluidFlow.HORIZ order. The (i + 2) % 4 step below relies on the entry
        // two places on being the opposite side.
        boolean[] c = new boolean[4];
        int count = 0;
        for (int i = 0; i < 4; i++) {
            Direction ring = FluidFlow.HORIZ[i];
            c[i] = connects(level.getBlockState(pos.relative(ring)), ring);
            if (c[i]) count++;
        }
        // With count 0 or 1 the result always has two opposite arms live. For example, a lone
        // connection at index 1 also makes index 3 live.
        if (count == 0) {
            // nothing touches it: a straight run along the placed axis, a spout on each end
            Direction.Axis axis = state.getValue(AXIS);
            for (int i = 0; i < 4; i++) c[i] = FluidFlow.HORIZ[i].getAxis() == axis;
        } else if (count == 1) {
            // a single connection becomes a through run: the lone arm gains its opposite
            for (int i = 0; i < 4; i++) if (c[i]) { c[(i + 2) % 4] = true; break; }
        }
        // 2+ connections: live exactly where it touches
        for (int i = 0; i < 4; i++)
            state = state.setValue(NetheriteCauldronBlock.side(FluidFlow.HORIZ[i]), c[i]);
        return state;
    }

    /** the axis is the clicked face's if that face is horizontal, else the way the player is facing. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        var face = ctx.getClickedFace();
        Direction.Axis axis = face.getAxis().isHorizontal() ? face.getAxis()
                : ctx.getHorizontalDirection().getAxis();
        return compute(ctx.getLevel(), ctx.getClickedPos(),
                defaultBlockState().setValue(AXIS, axis));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState n, LevelAccessor level,
                                     BlockPos pos, BlockPos nPos) {
        // Vertical neighbours never change the arms. For a horizontal change, all four neighbours
        // are read again, not just the one on dir.
        return dir.getAxis().isHorizontal() ? compute(level, pos, state) : state;
    }

    // boxes for a live arm and for a closed side, given for the north side and rotated to the others
    private static final double[][] ARM = {
            {4, 6, 0, 5, 11, 5}, {11, 6, 0, 12, 11, 4}, // side walls
            {5, 6, 0, 11, 7, 5},   // floor
    };
    private static final double[][] CAP = {{4, 6, 4, 11, 11, 5}};

    /**
     * Turns the north-side boxes by turns quarter-turns; y is left alone. For example, the floor
     * {5,0}-{11,5} in x,z becomes x 11..16, z 5..11 after one turn, which is the east side.
     * buildShape passes the HORIZ index as turns, so HORIZ must run north, east, south, west.
     */
    private static VoxelShape rotated(double[][] boxes, int turns) {
        VoxelShape s = Shapes.empty();
        for (double[] b : boxes) {
            double minX = b[0], minZ = b[2], maxX = b[3], maxZ = b[5];
            for (int i = 0; i < turns; i++) {
                // one quarter-turn about the block centre: (x, z) → (16 − z, x)
                double nMinX = 16 - maxZ, nMaxX = 16 - minZ, nMinZ = minX, nMaxZ = maxX;
                minX = nMinX; maxX = nMaxX; minZ = nMinZ; maxZ = nMaxZ;
            }
            s = Shapes.or(s, box(minX, b[1], minZ, maxX, b[4], maxZ));
        }
        return s;
    }

    private static VoxelShape buildShape(BlockState state) {
        // The centre floor is always present; each side then adds either an open arm or a closed
        // cap.
        VoxelShape shape = box(5, 6, 5, 11, 7, 11); // the centre floor
        for (int i = 0; i < 4; i++) {
            boolean conn = state.getValue(NetheriteCauldronBlock.side(FluidFlow.HORIZ[i]));
            shape = Shapes.or(shape, rotated(conn ? ARM : CAP, i));
        }
        return shape.optimize();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Only the first lookup for a state builds the shape; later lookups return the cached one.
        return SHAPES.computeIfAbsent(state, GlassPipeBlock::buildShape);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL; // the JSON model
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GlassPipeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker unless type is the pipe's block entity type.
        return createTickerHelper(type, CauldronRegistry.PIPE_BE.get(),
                level.isClientSide ? GlassPipeBlockEntity::clientTick : GlassPipeBlockEntity::serverTick);
    }

    // nothing drops, neither the pipe nor its fluid
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return List.of();
    }

    // the pipe does not block skylight
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction dir) {
        // Faces against another pipe are not drawn.
        return neighbor.is(this) || super.skipRendering(state, neighbor, dir);
    }

    // no ambient-occlusion darkening
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }
}
