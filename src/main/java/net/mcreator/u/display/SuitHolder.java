package net.mcreator.u.display;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Anything that holds an 8-slot suit (four armor pieces, then four
 * accessories) shown by the SuitStandMenu: the mannequin and the null tank.
 * Each keeps its own storage and persistence; the menu and screen speak only
 * through this.
 */
public interface SuitHolder {
    /**
     * Indices 0-3 are the armor pieces in ARMOR order; 4-7 are accessories, passed to
     * AccessorySlotType.byIndex as i - 4.
     */
    int SIZE = 8;
    EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    ItemStack getSuit(int i);

    void setSuit(int i, ItemStack s);

    boolean stillValidFor(Player p);

    /** Storage changed: sync to clients, mark dirty. */
    void suitChanged();

    /** Whether stack may sit in slot {@code i}; an empty stack always fits. */
    static boolean fits(int i, ItemStack s, Player p) {
        if (s.isEmpty()) return true;
        if (i < 4) return p.getEquipmentSlotForItem(s) == ARMOR[i];
        return net.mcreator.u.luminex.armor.accessory.AccessoryItem.fits(
                net.mcreator.u.luminex.armor.accessory.AccessorySlotType.byIndex(i - 4), s);
    }

    /** First slot {@code s} fits, -1 if none. */
    static int slotFor(ItemStack s, Player p) {
        // Returns the lowest matching index, so armor slots win over accessory slots. An empty
        // stack fits slot 0.
        for (int i = 0; i < SIZE; i++)
            if (fits(i, s, p)) return i;
        return -1;
    }

    /** The kits worn here, most pieces first, grouped by the item id's path
     *  prefix before the first underscore ({@code ea_coat} and
     *  {@code ea_left_arc} both group to {@code ea}). */
    static java.util.List<String> kits(SuitHolder h) {
        java.util.Map<String, Integer> count = new java.util.LinkedHashMap<>();
        for (int i = 0; i < SIZE; i++) {
            net.minecraft.world.item.ItemStack s = h.getSuit(i);
            if (s.isEmpty()) continue;
            String path = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
            // A path with no underscore, or one that starts with an underscore, groups under the
            // whole path.
            int us = path.indexOf('_');
            count.merge(us > 0 ? path.substring(0, us) : path, 1, Integer::sum);
        }
        java.util.List<String> l = new java.util.ArrayList<>(count.keySet());
        // List.sort is stable, so kits with equal counts keep first-seen order, which is lowest
        // slot first. Subtraction cannot overflow because counts are at most 8.
        l.sort((a, b) -> count.get(b) - count.get(a));
        return l;
    }

    /** Swap armor + accessories with the player, both ways, skipping armor
     *  that prevents armor changes (unless creative) and pieces that don't
     *  fit; one sound for the whole swap. */
    static void swap(Player p, SuitHolder h) {
        net.mcreator.u.luminex.armor.accessory.AccessoryInventory inv =
                p.getData(net.mcreator.u.luminex.armor.LuminexArmor.ACCESSORIES);
        boolean any = false;
        for (int i = 0; i < SIZE; i++) {
            net.minecraft.world.item.ItemStack mine = i < 4 ? p.getItemBySlot(ARMOR[i]) : inv.get(i - 4);
            net.minecraft.world.item.ItemStack theirs = h.getSuit(i);
            if (mine.isEmpty() && theirs.isEmpty()) continue;
            // Only the player's piece is checked for PREVENT_ARMOR_CHANGE. A bound piece on the
            // holder still moves.
            if (i < 4 && !p.isCreative() && net.minecraft.world.item.enchantment.EnchantmentHelper
                    .has(mine, net.minecraft.world.item.enchantment.EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE))
                continue;
            // Only the holder's piece is checked against the player's slot. The player's piece
            // goes back without a fit check.
            if (!fits(i, theirs, p)) continue;
            // Both stacks are read before either side is written, and each side gets a copy, so
            // neither side keeps the instance the other now owns.
            net.minecraft.world.item.ItemStack a = mine.copy();
            net.minecraft.world.item.ItemStack b = theirs.copy();
            if (i < 4) p.setItemSlot(ARMOR[i], b); else inv.set(i - 4, b);
            h.setSuit(i, a);
            any = true;
        }
        // One sound and one suitChanged for the whole swap, however many slots moved.
        if (any) {
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
            h.suitChanged();
        }
    }

    static Container container(SuitHolder h) {
        return new Container() {
            @Override public int getContainerSize() { return SIZE; }

            @Override public boolean isEmpty() {
                for (int i = 0; i < SIZE; i++)
                    if (!h.getSuit(i).isEmpty()) return false;
                return true;
            }

            @Override public ItemStack getItem(int i) { return h.getSuit(i); }

            // The max stack size is 1, so any n > 0 takes the whole stack.
            @Override public ItemStack removeItem(int i, int n) {
                ItemStack s = h.getSuit(i);
                if (s.isEmpty() || n <= 0) return ItemStack.EMPTY;
                h.setSuit(i, ItemStack.EMPTY);
                h.suitChanged();
                return s;
            }

            // Unlike removeItem, this does not call suitChanged; clearContent below doesn't
            // either.
            @Override public ItemStack removeItemNoUpdate(int i) {
                ItemStack s = h.getSuit(i);
                h.setSuit(i, ItemStack.EMPTY);
                return s;
            }

            @Override public void setItem(int i, ItemStack s) {
                h.setSuit(i, s);
                h.suitChanged();
            }

            @Override public int getMaxStackSize() { return 1; }
            @Override public void setChanged() { h.suitChanged(); }
            @Override public boolean stillValid(Player p) { return h.stillValidFor(p); }

            @Override public void clearContent() {
                for (int i = 0; i < SIZE; i++) h.setSuit(i, ItemStack.EMPTY);
            }
        };
    }
}
