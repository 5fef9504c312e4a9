/*
 * Six-use trident that throws a NullTrident. releaseUsing acts only for players, after at least 10
 * ticks of charging and while more than one durability point is left; on the server it damages the
 * stack, spawns the entity with a copy of the damaged stack, plays the throw sound and, outside
 * creative, removes the held stack. In-hand hits also nullify, repair and enchanting are refused,
 * and the tooltip shows the remaining uses.
 */
package net.mcreator.u.nullforge;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;

/**
 * The Null trident — a {@link TridentItem} with {@link #USES} durability that throws a
 * {@link NullTrident}, leaves the inventory when thrown (outside creative), and cannot be
 * repaired or enchanted.
 */
public class NullTridentItem extends TridentItem {
    /** Durability of the trident. */
    public static final int USES = 6;

    public NullTridentItem() {
        // Durability comes from USES, while attack attributes and the tool component are the
        // vanilla trident's.
        super(new Item.Properties().durability(USES)
                .attributes(TridentItem.createAttributes())
                .component(DataComponents.TOOL, TridentItem.createToolProperties()));
    }

    // -- throwing ------------------------------------------------------------------------

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int chargeTicks) {
        if (!(user instanceof Player player))
            return;
        // chargeTicks counts down from the use duration, so the difference is ticks held: release
        // after 8 ticks and nothing is thrown.
        if (getUseDuration(stack, user) - chargeTicks < 10 || isTooDamagedToUse(stack))
            return;

        if (!level.isClientSide) {
            // Damage is applied before the entity is built, so the copied pickup stack carries the
            // new value: a stack at 0 damage is thrown as 1.
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(user.getUsedItemHand()));
            NullTrident thrown = new NullTrident(level, player, stack);
            thrown.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f, 2.5f, 1.0f);
            // Creative throws can only be picked up by creative players, as the held stack is kept
            // in that case.
            if (player.hasInfiniteMaterials())
                thrown.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;

            level.addFreshEntity(thrown);
            level.playSound(null, thrown, SoundEvents.TRIDENT_THROW.value(),
                    SoundSource.PLAYERS, 1.0f, 1.15f);
            // Outside creative the stack leaves the inventory, so the weapon now exists only as
            // the entity's pickup copy.
            if (!player.hasInfiniteMaterials())
                player.getInventory().removeItem(stack);
        }

        player.awardStat(Stats.ITEM_USED.get(this));
    }

    private static boolean isTooDamagedToUse(ItemStack stack) {
        // With USES 6 the maximum damage is 6, so a stack at damage 5 is refused; the hurtAndBreak
        // in releaseUsing therefore never breaks a stack.
        return stack.getDamageValue() >= stack.getMaxDamage() - 1;
    }

    // -- every hit nullifies; no repair, no enchanting -----------------------------------

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        NullFx.nullify(target, attacker); // in-hand strikes nullify too
        // Returning true counts the hit as a successful attack.
        return true;
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairStack) {
        return false;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return false;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("u13.null_weapon.null", 10).withStyle(ChatFormatting.DARK_AQUA));
        lines.add(Component.translatable("u13.null_weapon.trident").withStyle(ChatFormatting.GRAY));
        // Remaining uses are max minus damage: a stack with damage 2 reads 4 of 6.
        lines.add(Component.translatable("u13.null_weapon.brittle",
                stack.getMaxDamage() - stack.getDamageValue(), stack.getMaxDamage())
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
