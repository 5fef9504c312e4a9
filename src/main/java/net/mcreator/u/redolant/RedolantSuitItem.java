/*
 * A suit armour piece on SUIT_MATERIAL, with durability taken from the slot's base value and a
 * multiplier of 15. It returns one fixed texture for every slot, layer and model. Its name is the
 * translation key, with the constructor's English name as the fallback.
 */
package net.mcreator.u.redolant;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A piece of the Redolant suit; every piece renders with the same wide suit texture.
 */
public class RedolantSuitItem extends ArmorItem
{
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("u_",
            "textures/entity/redolant/suit_wide.png");

    private final String fallbackName;

    public RedolantSuitItem(ArmorItem.Type type, String fallbackName)
    {
        super(RedolantGear.SUIT_MATERIAL, type,
                new Item.Properties().durability(type.getDurability(15)));
        this.fallbackName = fallbackName;
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
            ArmorMaterial.Layer layer, boolean innerModel)
    {
        return TEXTURE;
    }

    @Override
    public Component getName(ItemStack stack)
    {
        return Component.translatableWithFallback(this.getDescriptionId(stack), fallbackName);
    }
}
