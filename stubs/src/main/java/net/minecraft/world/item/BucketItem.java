// Stand-in for Minecraft's BucketItem (not served here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An empty bucket picks up the source it looks at; a full one pours its fluid against the face it looks at. */
public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Vec3 eye = player.getEyePosition();
        // This stub uses a fixed reach of 5 blocks; vanilla traces up to the player's block
        // interaction range.
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(5.0));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                content == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResultHolder.pass(stack);
        BlockPos pos = hit.getBlockPos();
        if (content == Fluids.EMPTY) {
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.isSource() || fluid.getType().getBucket() == Items.AIR) return InteractionResultHolder.fail(stack);
            // The hit block becomes air whatever it is in this stub; vanilla drains through the
            // block's bucket pickup, so a waterlogged block keeps its block and loses only the
            // water.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
            ItemStack filled = new ItemStack(fluid.getType().getBucket());
            return InteractionResultHolder.sidedSuccess(ItemUtils.createFilledResult(stack, player, filled),
                    level.isClientSide());
        }
        BlockState at = level.getBlockState(pos);
        BlockPos target = at.canBeReplaced() ? pos : pos.relative(hit.getDirection());
        if (!level.getBlockState(target).canBeReplaced()) return InteractionResultHolder.fail(stack);
        // Vanilla evaporates water in ultra-warm dimensions and fills a waterloggable block in
        // place; this stub does neither.
        level.setBlock(target, content.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE);
        ItemStack rest = player.hasInfiniteMaterials() ? stack : new ItemStack(Items.BUCKET);
        return InteractionResultHolder.sidedSuccess(rest, level.isClientSide());
    }
}
