// Stand-in for Minecraft's AbstractContainerMenu (not served here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSources = new ArrayList<>();
    private final List<Integer> dataIndices = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSources.add(data);
            dataIndices.add(i);
            lastData.add(0);
        }
    }

    /** Sets a data slot by its menu-wide id (the client applies the server's values this way). */
    public void setData(int id, int value) {
        dataSources.get(id).set(dataIndices.get(id), value);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        broadcastFullState();
    }

    /** Sends every slot, the carried stack and every data value. */
    public void broadcastFullState() {
        for (int i = 0; i < lastSlots.size(); i++) lastSlots.set(i, null);
        for (int i = 0; i < lastData.size(); i++) lastData.set(i, null);
        lastCarried = null;
        broadcastChanges();
    }

    /** Sends what changed since the last call to the synchronizer, if any is set. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            ItemStack last = lastSlots.get(i);
            if (last == null || !ItemStack.matches(last, now)) {
                lastSlots.set(i, now.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
            }
        }
        if (lastCarried == null || !ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
        for (int i = 0; i < dataSources.size(); i++) {
            int v = dataSources.get(i).get(dataIndices.get(i));
            Integer last = lastData.get(i);
            if (last == null || last != v) {
                lastData.set(i, v);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, v);
            }
        }
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Valid while the block at the access's position is still the block and the player is within 8 blocks. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** The menu closes: a carried stack goes back to the player. */
    public void removed(Player player) {
        // This runs for any player on either side. Minecraft only hands the carried stack back for
        // a server player.
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Moves the stack into the slots from start (inclusive) to end (exclusive), merging into equal stacks
     * first and then empty slots; reverse walks the range backwards. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.getMaxStackSize() > 1) {
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int total = here.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(here);
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (!slot.hasItem() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
