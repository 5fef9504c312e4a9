// Stand-in for NeoForge's FluidUtil (not served here): only what this mod calls.
package net.neoforged.neoforge.fluids;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class FluidUtil {
    /**
     * Uses the held fluid container (a bucket) on the block's fluid handler: fills the container from the block,
     * or else empties it into the block. The used container is replaced by the result (kept as is in creative).
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos, @Nullable Direction side) {
        IFluidHandler block = Capabilities.FluidHandler.BLOCK.getCapability(level, pos, null, null, side);
        if (block == null)
            return false;
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty())
            return false;
        IFluidHandlerItem container = Capabilities.FluidHandler.ITEM.getCapability(held.copyWithCount(1), null);
        if (container == null)
            return false;
        if (!transfer(block, container) && !transfer(container, block))
            return false;
        if (!player.isCreative()) {
            ItemStack result = container.getContainer();
            held.shrink(1);
            if (held.isEmpty())
                player.setItemInHand(hand, result);
            else if (!player.getInventory().add(result))
                player.drop(result, false);
        }
        return true;
    }

    /** Moves as much as both sides accept (checked by simulating first); true if anything moved. */
    private static boolean transfer(IFluidHandler from, IFluidHandler to) {
        FluidStack available = from.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (available.isEmpty())
            return false;
        int accepted = to.fill(available, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0)
            return false;
        FluidStack drainable = from.drain(available.copyWithAmount(accepted), IFluidHandler.FluidAction.SIMULATE);
        if (drainable.getAmount() != accepted || to.fill(drainable, IFluidHandler.FluidAction.SIMULATE) != accepted)
            return false;
        to.fill(from.drain(drainable, IFluidHandler.FluidAction.EXECUTE), IFluidHandler.FluidAction.EXECUTE);
        return true;
    }
}
