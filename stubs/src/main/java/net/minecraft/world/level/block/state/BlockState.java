// Stand-in for Minecraft's BlockState (not served here): only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of property values of a block. */
public final class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    // ---- identity ----

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public boolean canBeReplaced() {
        return owner.canBeReplaced(this);
    }

    /** Whether placing with this context may replace the block (same rule as the plain check here). */
    public boolean canBeReplaced(BlockPlaceContext context) {
        // The context is ignored here, unlike Minecraft, which passes it to the block so that the
        // block can decide from the held item and the clicked spot, as slabs and snow layers do.
        return owner.canBeReplaced(this);
    }

    /** A solid obstacle: collides and is not a cobweb-like or liquid block (Minecraft's legacy solid flag). */
    public boolean blocksMotion() {
        return owner.properties().hasCollision && !liquid() && !isAir();
    }

    /** Whether the face is a full square (the collision shape covers that whole side). */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // A face counts as sturdy here only if one collision box covers it on its own. Minecraft
        // tests the whole face shape, so a face filled by several boxes together is sturdy there
        // but not here.
        for (AABB b : getCollisionShape(level, pos).toAabbs()) {
            boolean covers = switch (face.getAxis()) {
                case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1
                        && (face == Direction.EAST ? b.maxX >= 1 : b.minX <= 0);
                case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1
                        && (face == Direction.UP ? b.maxY >= 1 : b.minY <= 0);
                case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1
                        && (face == Direction.SOUTH ? b.maxZ >= 1 : b.minZ <= 0);
            };
            if (covers) return true;
        }
        return false;
    }

    public boolean liquid() {
        return owner.properties().liquid;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public SoundType getSoundType() {
        return owner.properties().soundType;
    }

    /** NeoForge: the sound type at a position for an entity; the block's own here. */
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
        return getSoundType();
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        // Level and position are ignored and the colour is one per block. Minecraft's block
        // properties can map each state to its own colour.
        return owner.properties().mapColor;
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties().requiresCorrectToolForDrops;
    }

    /** Position-dependent random seed, as Minecraft's Mth.getSeed. */
    public long getSeed(BlockPos pos) {
        long l = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    // ---- shapes ----

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) {
        return owner.getInteractionShape(this, level, pos);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        List<AABB> boxes = getCollisionShape(level, pos).toAabbs();
        // This is true only if one box fills the whole cube. Minecraft tests the shape as a whole,
        // so a full cube made of several boxes counts as full there but not here.
        for (AABB b : boxes)
            if (b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1) return true;
        return false;
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return owner.properties().canOcclude && isCollisionShapeFullBlock(level, pos);
    }

    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) {
        return owner.propagatesSkylightDown(this, level, pos);
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        BlockBehaviour.StatePredicate p = owner.properties().isRedstoneConductor;
        return p != null ? p.test(this, level, pos) : isCollisionShapeFullBlock(level, pos);
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        BlockBehaviour.StatePredicate p = owner.properties().isSuffocating;
        return p != null ? p.test(this, level, pos) : owner.properties().hasCollision && isCollisionShapeFullBlock(level, pos);
    }

    public boolean isViewBlocking(BlockGetter level, BlockPos pos) {
        BlockBehaviour.StatePredicate p = owner.properties().isViewBlocking;
        return p != null ? p.test(this, level, pos) : isSuffocating(level, pos);
    }

    // ---- fire (NeoForge extension) ----

    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) {
        // This returns the block's ignited-by-lava flag and ignores position and face. NeoForge
        // asks the block instead, which by default checks that fire's flammability for the state
        // is above zero.
        return owner.properties().ignitedByLava;
    }

    public void onCaughtFire(Level level, BlockPos pos, Direction face, LivingEntity igniter) {
        owner.onCaughtFire(this, level, pos, face, igniter);
    }

    // ---- behaviour ----

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
            BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos,
            BlockPos neighborPos) {
        return owner.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public List<ItemStack> getDrops(LootParams.Builder params) {
        return owner.getDrops(this, params);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }
}
