package net.mcreator.u.display;

import com.mojang.datafixers.util.Pair;

import net.mcreator.u.luminex.armor.accessory.AccessoryArmorSlot;
import net.mcreator.u.luminex.armor.accessory.AccessoryContainer;
import net.mcreator.u.luminex.armor.accessory.AccessorySlot;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu for a suit holder (mannequin or null tank): the holder's eight suit
 *  slots, the player's armor and accessories beside them, then the player's
 *  inventory with the hotbar last. The menu binds by
 *  {@code (isTank, entityId or blockPos)}. Buttons: 0/1 tank pose prev/next,
 *  2 swap with the player, 3 body, 4 joint, 5 thickness, 6 hood. */
public class SuitStandMenu extends AbstractContainerMenu {
    public static final int W = 256;
    public static final int H = 212;
    public static final int P_ARMOR_X = 8, P_ACC_X = 92;
    public static final int S_ARMOR_X = 148, S_ACC_X = 232;
    public static final int SLOT_Y = 22;
    /**
     * 162 is 9 slots × 18 px, so INV_X = (256 - 162) / 2 = 47.
     */
    public static final int INV_X = (W - 162) / 2, INV_Y = 128;
    // Slot-index map: 0-7 the holder's suit (0-3 armor, 4-7 accessories),
    // 8-11 the player's armor, 12-15 the player's accessories,
    // 16-42 inventory, 43-51 hotbar.
    public static final int STAND = 0, P_ARMOR = 8, P_ACC = 12, INV = 16, HOT = 43, END = 52;
    public static final int BTN_SWAP = 2, BTN_BODY = 3, BTN_JOINT = 4, BTN_THICK = 5, BTN_HOOD = 6;

    static final ResourceLocation[] ARMOR_ICONS = {
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET, InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS, InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS};

    public final Player player;
    public final MannequinEntity mannequin;
    public final NullTankBlockEntity tank;
    private final SuitHolder holder;

    /** Server side: the holder is already known. */
    public SuitStandMenu(int id, Inventory inv, MannequinEntity m, NullTankBlockEntity t) {
        // Server menus write straight through to the holder. If both are non-null, the mannequin
        // wins.
        this(id, inv, m, t, SuitHolder.container(m != null ? m : t));
    }

    /** Client: rebuild the bound holder from (isTank, entity id or block pos). */
    public SuitStandMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The read order must match the writer: the boolean first, then either a varint entity id
        // or a BlockPos.
        this(id, inv, buf.readBoolean(), buf);
    }

    private SuitStandMenu(int id, Inventory inv, boolean isTank, RegistryFriendlyByteBuf buf) {
        // Only one of the two reads runs. If the entity or block entity isn't loaded, both are
        // null and stillValid closes the menu. The client's SimpleContainer is filled by normal
        // slot sync.
        this(id, inv,
                isTank ? null : inv.player.level().getEntity(buf.readVarInt()) instanceof MannequinEntity m ? m : null,
                isTank ? inv.player.level().getBlockEntity(buf.readBlockPos()) instanceof NullTankBlockEntity t ? t : null : null,
                new SimpleContainer(SuitHolder.SIZE));
    }

    private SuitStandMenu(int id, Inventory inv, MannequinEntity m, NullTankBlockEntity t, Container box) {
        super(DisplayRegistry.MENU.get(), id);
        this.player = inv.player;
        this.mannequin = m;
        this.tank = t;
        this.holder = m != null ? m : t;
        for (int i = 0; i < SuitHolder.SIZE; i++)
            addSlot(new SuitSlot(box, i, i < 4 ? S_ARMOR_X : S_ACC_X, SLOT_Y + (i % 4) * 18));
        for (int i = 0; i < 4; i++)
            addSlot(new AccessoryArmorSlot(inv, player, SuitHolder.ARMOR[i], 39 - i,
                    P_ARMOR_X, SLOT_Y + i * 18, ARMOR_ICONS[i]));
        AccessoryContainer acc = new AccessoryContainer(player);
        for (int i = 0; i < 4; i++)
            addSlot(new AccessorySlot(acc, AccessorySlotType.byIndex(i), P_ACC_X, SLOT_Y + i * 18));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
        // The hotbar sits 58 px below the first row: three 18 px rows plus a 4 px gap, giving y =
        // 186.
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, INV_X + c * 18, INV_Y + 58));
    }

    public SuitHolder holder() { return holder; }

    @Override
    public boolean stillValid(Player p) {
        // A null holder is never valid, so an unbound client menu closes.
        return holder != null && holder.stillValidFor(p);
    }

    @Override
    public boolean clickMenuButton(Player p, int id) {
        if (id == BTN_SWAP) {
            if (holder != null) SuitHolder.swap(p, holder);
            return true;
        }
        if (id == BTN_HOOD) { // hood up/down: toggle HOOD_UP on the cape in the cape slot
            if (holder != null) {
                net.minecraft.world.item.ItemStack cape = holder.getSuit(4 + AccessorySlotType.CAPE.index);
                if (cape.is(net.mcreator.u.heliosera.HelioseraGear.CAPE.get())) {
                    // The cape is edited as a copy and put back through setSuit, so the holder's
                    // own change handling sees the new stack.
                    net.minecraft.world.item.ItemStack next = cape.copy();
                    if (net.mcreator.u.heliosera.HelioseraHoodMessage.hoodUp(cape))
                        next.remove(net.mcreator.u.heliosera.HelioseraGear.HOOD_UP.get());
                    else next.set(net.mcreator.u.heliosera.HelioseraGear.HOOD_UP.get(), true);
                    holder.setSuit(4 + AccessorySlotType.CAPE.index, next);
                    holder.suitChanged();
                    // Pushes the edited cape slot to the client now, so it doesn't wait for the
                    // next tick.
                    broadcastChanges();
                    p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                            net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                            net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.0F);
                }
            }
            return true;
        }
        // Applies to either kind of holder, and returns true even when neither is bound.
        if (id == BTN_THICK) {
            if (mannequin != null) mannequin.setThick(!mannequin.thick());
            if (tank != null) { tank.thick = !tank.thick; tank.suitChanged(); }
            return true;
        }
        // On a mannequin, body, joint and pose ids are refused here.
        if (tank == null) {
            // the remaining buttons only apply to the tank
            return false;
        }
        if (id == BTN_BODY || id == BTN_JOINT) {
            if (id == BTN_BODY) tank.showBody = !tank.showBody; else tank.jointed = !tank.jointed;
            tank.suitChanged();
            return true;
        }
        // any other id cycles the tank pose: 0 back, otherwise forward
        tank.cyclePose(id == 0 ? -1 : +1);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem();
        ItemStack copy = s.copy();
        if (index < INV) {
            // Holder/player suit slots: to the matching slot on the other side
            // if it is free, otherwise into the inventory and hotbar.
            int other = -1;
            int k = SuitHolder.slotFor(s, p);
            // From the holder, the target is the player's slot of the same kind: k = 1 from slot 1
            // goes to 9, and k = 5 goes to 13. From the player's side, the target is holder slot
            // k.
            if (k >= 0) other = index < P_ARMOR ? (k < 4 ? P_ARMOR + k : P_ACC + k - 4) : k;
            // && binds tighter than ||, so a taken or refusing paired slot falls back to the
            // inventory.
            boolean moved = other >= 0
                    && !slots.get(other).hasItem() && slots.get(other).mayPlace(s)
                    && moveItemStackTo(s, other, other + 1, false)
                    || moveItemStackTo(s, INV, END, true);
            if (!moved) return ItemStack.EMPTY;
        } else {
            // Inventory: the holder's slot if it fits and is free; inventory
            // <-> hotbar otherwise.
            int k = SuitHolder.slotFor(s, p);
            // From the inventory, only the holder's slots are tried, never the player's own armor
            // or accessories. k is used directly as a menu index because the suit slots come
            // first.
            boolean moved = k >= 0 && !slots.get(k).hasItem()
                    && moveItemStackTo(s, k, k + 1, false);
            // Main inventory goes to the hotbar, and the hotbar goes to the main inventory.
            if (!moved && !(index < HOT
                    ? moveItemStackTo(s, HOT, END, false)
                    : moveItemStackTo(s, INV, HOT, false)))
                return ItemStack.EMPTY;
        }
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    /** One of the holder's suit slots: takes a single piece that fits it,
     *  with the armor or accessory empty icon for its position. */
    private final class SuitSlot extends Slot {
        private final int i;

        SuitSlot(Container c, int i, int x, int y) {
            super(c, i, x, y);
            this.i = i;
        }

        @Override
        public boolean mayPlace(ItemStack s) {
            // Refuses empty stacks outright; SuitHolder.fits would accept them.
            return !s.isEmpty() && SuitHolder.fits(i, s, player);
        }

        @Override
        public int getMaxStackSize() { return 1; }

        @Override
        public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
            return Pair.of(InventoryMenu.BLOCK_ATLAS, i < 4
                    ? ARMOR_ICONS[i] : AccessorySlotType.byIndex(i - 4).emptyIcon);
        }
    }
}
