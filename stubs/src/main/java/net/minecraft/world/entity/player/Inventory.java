// Stand-in for Minecraft's Inventory (not served here): only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main slots (0-8 the hotbar), 4 armor slots (feet to head) and the offhand slot. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public Component getName() {
        return Component.translatable("container.inventory");
    }

    public Component getDisplayName() {
        return getName();
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public static int getSelectionSize() {
        return 9;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isEmpty())
                return i;
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack))
            return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack))
            return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++)
            if (hasRemainingSpaceForItem(items.get(i), stack))
                return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack target, ItemStack stack) {
        return !target.isEmpty() && ItemStack.isSameItemSameComponents(target, stack) && target.isStackable()
                && target.getCount() < getMaxStackSize(target);
    }

    /** Puts the stack into matching stacks first, then empty slots; whatever fits leaves the given stack. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty())
            return false;
        if (slot == -1 && !stack.isDamaged()) {
            int before;
            do {
                before = stack.getCount();
                int target = getSlotWithRemainingSpace(stack);
                if (target == -1)
                    target = getFreeSlot();
                if (target == -1)
                    break;
                ItemStack there = getItem(target);
                if (there.isEmpty()) {
                    setItem(target, stack.copyAndClear());
                } else {
                    int move = Math.min(stack.getCount(), getMaxStackSize(there) - there.getCount());
                    there.grow(move);
                    stack.shrink(move);
                }
            } while (!stack.isEmpty() && stack.getCount() < before);
            if (player.hasInfiniteMaterials() && !stack.isEmpty())
                stack.setCount(0);
            setChanged();
            return stack.isEmpty();
        }
        // Damaged stacks and explicit slots land here: the slot is overwritten without merging,
        // and a full inventory gives false even with infinite materials, whereas Minecraft merges
        // an undamaged stack into a given slot and, for infinite materials, clears a damaged stack
        // and returns true.
        if (slot == -1)
            slot = getFreeSlot();
        if (slot < 0)
            return false;
        items.set(slot, stack.copyAndClear());
        setChanged();
        return true;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++)
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    return;
                }
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments)
            for (ItemStack s : list)
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack))
                    return true;
        return false;
    }

    public ItemStack getArmor(int slot) {
        return armor.get(slot);
    }

    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.isEmpty()) {
                    player.drop(s, true, false);
                    list.set(i, ItemStack.EMPTY);
                }
            }
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments)
            for (ItemStack s : list)
                if (!s.isEmpty())
                    return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size())
                return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0)
            return ItemStack.EMPTY;
        ItemStack out = s.split(amount);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive() && player == this.player;
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++)
                list.set(i, ItemStack.EMPTY);
    }
}
