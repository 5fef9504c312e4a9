package net.mcreator.u.heliosera;

import net.mcreator.u.luminex.armor.LuminexAccessoryItem;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Heliosera's Cape, worn in the CAPE accessory slot.
 */
public class HelioseraCapeItem extends LuminexAccessoryItem {

   public HelioseraCapeItem() {
      super(AccessorySlotType.CAPE, "Heliosera's Cape");
   }

   @Override
   public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
      // Wetness is changed only on the server.
      if (level.isClientSide()) return;
      // Every 100 ticks a wet cape dries one step unless its holder is in water or rain.
      if (entity.tickCount % 100 != 0) return;
      int w = HelioseraCapeEvents.wetness(stack);
      if (w > 0) HelioseraCapeEvents.setWetness(stack, entity.isInWaterRainOrBubble() ? w : w - 10);
   }
}
