// Stand-in for Minecraft's SlabBlock (not served here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A bottom slab (the top and double types are left out). */
public class SlabBlock extends Block {
    private static final VoxelShape BOTTOM = Block.box(0.0, 0.0, 0.0, 16.0, 8.0, 16.0);

    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return BOTTOM;
    }
}
