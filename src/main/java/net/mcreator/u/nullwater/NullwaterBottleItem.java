package net.mcreator.u.nullwater;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

/**
 * A glass bottle filled from a nullwater source (see PowerDrain.onRightClickItem). Like the bucket it
 * does not stack and leaves its container behind as a crafting remainder.
 */
public class NullwaterBottleItem extends Item {
    public NullwaterBottleItem() {
        super(new Item.Properties().craftRemainder(Items.GLASS_BOTTLE).stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        Nullwater.lore(lines);
    }
}
