package net.mcreator.u.redolant;

import net.mcreator.u.luminex.armor.LuminexAccessoryItem;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Redolant cape, worn in the Luminex cape accessory slot. Its wetness, burn and tears are
 * handled in {@link CapeWearEvents}.
 */
public class RedolantCapeItem extends LuminexAccessoryItem
{
    public RedolantCapeItem()
    {
        super(AccessorySlotType.CAPE, "Redolant-Man's Cape");
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected)
    {
        // Dries by 10 every 100 ticks unless the holder is in water or rain.
        if (!level.isClientSide() && entity.tickCount % 100 == 0)
        {
            int w = CapeWearEvents.wetness(stack);
            if (w > 0)
            {
                CapeWearEvents.setWetness(stack, entity.isInWaterRainOrBubble() ? w : w - 10);
            }
        }
    }
}
