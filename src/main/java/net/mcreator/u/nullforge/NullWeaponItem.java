/*
 * Melee weapons built on SwordItem, each parameterised by a Kind. The constructor builds an
 * anonymous Tier carrying the kind's uses, no enchantment value and an empty repair ingredient,
 * plus main-hand modifiers for damage, attack speed and, for the spear only, interaction range.
 * hurtEnemy nullifies the target on both sides; the hammer, on the server only, also nullifies
 * nearby living entities and then runs NullFx.shockwave. Repair and enchanting are refused, and
 * the tooltip picks its text from the kind.
 */
package net.mcreator.u.nullforge;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/**
 * Null melee weapons: each {@link Kind} sets durability, damage, attack speed and extra
 * reach. Every hit nullify-debuffs its target, and the hammer also nullifies living
 * entities around the target.
 */
public class NullWeaponItem extends SwordItem {

    /** Radius of the hammer's splash around the target (blocks). */
    public static final double HAMMER_RADIUS = 2.5;

    /**
     * Decides whether hits splash (hammer only) and which tooltip key is used.
     */
    public final Kind kind;

    public NullWeaponItem(Kind kind) {
        super(tier(kind.uses), new Item.Properties().attributes(attributes(kind)));
        this.kind = kind;
    }

    // -- the three kinds --------------------------------------------------------------------

    public enum Kind {
        /**
         * Values are uses, damage, speed, reach. Speed is added to the player's base attack speed
         * of 4, giving blade 1.6, spear 1.2 and hammer 0.8 attacks per second; damage is added to
         * the base of 1, giving blade and spear 6 and hammer 9.
         */
        BLADE(8, 5, -2.4f, 0.0f),
        SPEAR(6, 5, -2.8f, 1.5f),
        HAMMER(5, 8, -3.2f, 0.0f);

        final int uses, damage;
        final float speed, reach;

        Kind(int uses, int damage, float speed, float reach) {
            this.uses = uses;
            this.damage = damage;
            this.speed = speed;
            this.reach = reach;
        }
    }

    /**
     * Only getUses matters for durability here; the tier's speed and damage bonus are not used by
     * attributes(), which sets damage and speed directly.
     */
    private static Tier tier(int uses) {
        return new Tier() {
            @Override
            public int getUses() {
                return uses;
            }

            @Override
            public float getSpeed() {
                return 1.0f;
            }

            @Override
            public float getAttackDamageBonus() {
                return 0.0f;
            }

            @Override
            public TagKey<Block> getIncorrectBlocksForDrops() {
                // The wooden-tool tag sets which blocks drop nothing when broken with this item.
                return BlockTags.INCORRECT_FOR_WOODEN_TOOL;
            }

            @Override
            public int getEnchantmentValue() {
                return 0;
            }

            @Override
            public Ingredient getRepairIngredient() {
                return Ingredient.EMPTY; // no repair ingredient
            }
        };
    }

    /**
     * The inherited base IDs make these modifiers stand in for the item's base damage and speed
     * rather than adding extra modifiers under new IDs.
     */
    private static ItemAttributeModifiers attributes(Kind kind) {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                        kind.damage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
                        kind.speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        // Reach above zero is only the spear's, so only it gains 1.5 blocks of entity interaction
        // range.
        if (kind.reach > 0.0f)
            builder.add(Attributes.ENTITY_INTERACTION_RANGE,
                    new AttributeModifier(ResourceLocation.fromNamespaceAndPath("u_", "null_spear_reach"),
                            kind.reach, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        return builder.build();
    }

    // -- every hit nullifies, the hammer spreads it ------------------------------------------

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        NullFx.nullify(target, attacker);
        // The 6-block box around the target's block is trimmed by the predicate to entities within
        // 2.5 blocks of the target; the attacker and the already nullified target are left out.
        if (kind == Kind.HAMMER && !attacker.level().isClientSide) {
            // nullify living entities near the target, then the shockwave
            for (LivingEntity other : attacker.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(target.blockPosition()).inflate(HAMMER_RADIUS),
                    e -> e != attacker && e != target && e.isAlive()
                            && e.distanceTo(target) <= HAMMER_RADIUS))
                NullFx.nullify(other, attacker);
            NullFx.shockwave(target);
        }
        // Returning true counts the hit as a successful attack.
        return true;
    }

    // -- no repair, no enchanting ------------------------------------------------------------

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
        // Locale.ROOT keeps the key locale-independent, so HAMMER always becomes
        // u13.null_weapon.hammer even under locales with special casing rules.
        lines.add(Component.translatable("u13.null_weapon." + kind.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("u13.null_weapon.brittle",
                stack.getMaxDamage() - stack.getDamageValue(), stack.getMaxDamage())
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
