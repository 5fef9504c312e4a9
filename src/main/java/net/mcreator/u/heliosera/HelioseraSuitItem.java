package net.mcreator.u.heliosera;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One piece of the Heliosera suit (chest, legs or boots). A standard ArmorItem whose
 * pieces all share one armour texture and carry an English fallback name.
 */
public class HelioseraSuitItem extends ArmorItem {
    /** The single texture used for every slot and layer of the suit. */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("u_", "textures/entity/heliosera/suit_wide.png");

    private final String fallbackName;

    public HelioseraSuitItem(ArmorItem.Type type, String fallbackName) {
        // Durability scales with the slot, using a multiplier of 15.
        super(HelioseraGear.SUIT_MATERIAL, type,
                new Item.Properties().durability(type.getDurability(15)));
        this.fallbackName = fallbackName;
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
                                             ArmorMaterial.Layer layer, boolean innerModel) {
        // The same texture is returned for every slot, layer and inner/outer model.
        return TEXTURE;
    }

    @Override
    public Component getName(ItemStack stack) {
        // The English fallback is shown only when the description id has no translation.
        return Component.translatableWithFallback(getDescriptionId(stack), fallbackName);
    }
}
