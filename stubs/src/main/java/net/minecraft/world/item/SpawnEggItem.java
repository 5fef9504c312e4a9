// Stand-in for Minecraft's SpawnEggItem (not served here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** An egg that names the entity type it spawns, with its two colours. */
public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor,
            Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    public int getColor(int tintIndex) {
        return tintIndex == 0 ? backgroundColor : highlightColor;
    }

    public EntityType<?> getType(ItemStack stack) {
        return defaultType;
    }

    /** On the server: spawns the egg's entity on the clicked face (inside the block when it has no collision) and uses the egg up. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide())
            return InteractionResult.SUCCESS;
        BlockPos pos = context.getClickedPos();
        BlockPos at = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() ? pos : pos.relative(context.getClickedFace());
        Entity entity = getType(context.getItemInHand()).create(level);
        if (entity == null)
            return InteractionResult.PASS;
        entity.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360.0f, 0.0f);
        level.addFreshEntity(entity);
        context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
