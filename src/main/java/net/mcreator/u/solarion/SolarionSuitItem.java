/*
 * An armour piece on the shared Solarion material: durability follows the piece type, the worn
 * texture is one fixed image for every slot and layer, and the display name falls back to a given
 * English string when no translation exists.
 */
package net.mcreator.u.solarion;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** One piece of Solarion's gi (gi, gi pants or tabi); every piece shares one armour texture. */
public class SolarionSuitItem extends ArmorItem {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("u_",
            "textures/entity/solarion/suit_wide.png");

    private final String fallbackName;

    public SolarionSuitItem(ArmorItem.Type type, String fallbackName) {
        // Durability is the type's base value times 15; a chestplate has a base of 16, so it gets
        // 240.
        super(SolarionGear.SUIT_MATERIAL, type, new Item.Properties().durability(type.getDurability(15)));
        this.fallbackName = fallbackName;
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
                                            ArmorMaterial.Layer layer, boolean innerModel) {
        // Because slot, layer and innerModel are ignored, the leggings use the same image as the
        // outer pieces.
        return TEXTURE;
    }

    @Override
    public Component getName(ItemStack stack) {
        // fallbackName is shown only when the description id has no translation.
        return Component.translatableWithFallback(getDescriptionId(stack), fallbackName);
    }
}
