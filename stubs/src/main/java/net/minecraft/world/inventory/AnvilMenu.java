// Stand-in for Minecraft's AnvilMenu (not served here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

/**
 * The anvil: slot 0 the left input, 1 the right input, 2 the result, then the inventory (3-29) and the hotbar (30-38).
 * A change of the inputs posts AnvilUpdateEvent (as NeoForge does); the output a listener sets is the result, at its
 * cost, and taking it uses up the left input and the material count of the right. The game's own repairs, merges and
 * renames are not made here, and experience is not kept, so the cost is shown but not paid.
 */
public class AnvilMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final Player player;
    private final SimpleContainer inputSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            createResult();
        }
    };
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final SimpleContainerData cost = new SimpleContainerData(1);
    private int repairItemCountCost;

    public AnvilMenu(int id, Inventory inventory) {
        this(id, inventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, id);
        this.access = access;
        this.player = inventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player p, ItemStack stack) {
                ItemStack right = inputSlots.getItem(1);
                int material = repairItemCountCost;
                inputSlots.setItem(0, ItemStack.EMPTY);
                if (material > 0 && right.getCount() > material) {
                    right.shrink(material);
                    inputSlots.setItem(1, right);
                } else {
                    inputSlots.setItem(1, ItemStack.EMPTY);
                }
                cost.set(0, 0);
            }
        });
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(inventory, c, 8 + c * 18, 142));
        addDataSlots(cost);
    }

    /** The result of the two inputs, as a listener of AnvilUpdateEvent makes it (nothing else is made here). */
    public void createResult() {
        ItemStack left = inputSlots.getItem(0), right = inputSlots.getItem(1);
        resultSlots.setItem(0, ItemStack.EMPTY);
        cost.set(0, 0);
        repairItemCountCost = 0;
        if (left.isEmpty())
            return;
        AnvilUpdateEvent event = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, right, null, 0, player));
        if (event.isCanceled() || event.getOutput().isEmpty())
            return;
        resultSlots.setItem(0, event.getOutput());
        cost.set(0, (int) event.getCost());
        repairItemCountCost = event.getMaterialCost();
    }

    public int getCost() {
        return cost.get(0);
    }

    /** The inputs go back to the player when the menu closes. */
    @Override
    public void removed(Player p) {
        super.removed(p);
        for (int i = 0; i < 2; i++) {
            ItemStack s = inputSlots.removeItemNoUpdate(i);
            if (!s.isEmpty() && !p.getInventory().add(s))
                p.drop(s, false);
        }
    }

    /** Shift-click: the result and the inputs go to the inventory, an inventory stack to the first free input. */
    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack s = slot.getItem(), copy = s.copy();
        if (!(index < 3 ? moveItemStackTo(s, 3, 39, true) : moveItemStackTo(s, 0, 2, false)))
            return ItemStack.EMPTY;
        if (index == 2)
            slot.onTake(p, copy);
        if (s.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player p) {
        return stillValid(access, p, Blocks.ANVIL);
    }
}
