/*
 * Armor item for the three Boltbinder suit pieces, which all draw one texture and fall back to a
 * fixed English name when no translation exists.
 */
package net.mcreator.u.boltbinder;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Boltbinder's 3-piece suit (vest/cargo pants/combat boots). */
public class BoltbinderSuitItem extends ArmorItem {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/boltbinder/suit.png");
    private final String fallbackName;

    public BoltbinderSuitItem(ArmorItem.Type type, String fallbackName) {
        // type.getDurability(15) scales the per-slot base, so for example a chestplate gets 16 ×
        // 15 = 240 durability and boots 13 × 15 = 195.
        super(BoltbinderGear.SUIT_MATERIAL, type, new Item.Properties().durability(type.getDurability(15)));
        this.fallbackName = fallbackName;
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
        // The same texture is returned for every slot, layer and inner or outer model, so one
        // sheet must cover all pieces.
        return TEXTURE;
    }

    @Override
    public Component getName(ItemStack stack) {
        // The translation key is tried first; fallbackName shows only when it is missing.
        return Component.translatableWithFallback(getDescriptionId(stack), fallbackName);
    }
}
