// Stand-in for Minecraft's BowItem (not served here): only what the host's bow needs to shoot the mod's arrows.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

/** Drawn while held; on release shoots the first arrow item found (hands first, then the inventory) at power times 3. */
public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }

    private static ItemStack ammo(Player player) {
        for (InteractionHand hand : new InteractionHand[] {InteractionHand.OFF_HAND, InteractionHand.MAIN_HAND})
            if (player.getItemInHand(hand).getItem() instanceof ArrowItem) return player.getItemInHand(hand);
        for (ItemStack s : player.getInventory().items)
            if (s.getItem() instanceof ArrowItem) return s;
        return ItemStack.EMPTY;
    }

    public static float getPowerForTime(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without an arrow item this stub always fails; vanilla lets a player with infinite
        // materials draw anyway and shoots a plain arrow.
        if (ammo(player).isEmpty()) return InteractionResultHolder.fail(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return;
        ItemStack ammo = ammo(player);
        float power = getPowerForTime(getUseDuration(stack, entity) - timeLeft);
        if (ammo.isEmpty() || power < 0.1F || level.isClientSide()) return;
        // This stub makes no arrow critical and does not damage the bow, unlike vanilla, which
        // marks a full-power arrow critical and wears the bow by one per shot.
        AbstractArrow arrow = ((ArrowItem) ammo.getItem()).createArrow(level, ammo, player, stack);
        arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, power * 3.0F, 1.0F);
        level.addFreshEntity(arrow);
        if (!player.hasInfiniteMaterials()) ammo.shrink(1);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }
}
