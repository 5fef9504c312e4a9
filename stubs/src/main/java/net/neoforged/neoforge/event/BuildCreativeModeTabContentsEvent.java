// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (not served here): only what this mod calls.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted per creative tab with the tab's own entries; listeners add and remove entries of the tab page and of search. */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> parentEntries = new ArrayList<>();
    private final List<ItemStack> searchEntries = new ArrayList<>();

    /**
     * Entries go into lists this event owns, so a listener's changes never reach a tab. In
     * NeoForge the event writes straight into the tab's own entry sets.
     */
    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, Collection<ItemStack> entries) {
        this.tab = tab;
        this.tabKey = tabKey;
        for (ItemStack stack : entries)
            accept(stack);
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public List<ItemStack> getParentEntries() {
        return List.copyOf(parentEntries);
    }

    public List<ItemStack> getSearchEntries() {
        return List.copyOf(searchEntries);
    }

    @Override
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (stack.getCount() != 1)
            throw new IllegalArgumentException("Creative tab entries must have a count of 1");
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) {
            if (indexOf(parentEntries, stack) >= 0)
                throw new IllegalStateException("Tab " + tabKey.location() + " already contains " + stack);
            parentEntries.add(stack);
        }
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY && indexOf(searchEntries, stack) < 0)
            searchEntries.add(stack);
    }

    public void accept(ItemLike item) {
        accept(new ItemStack(item), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }

    public void accept(ItemStack stack) {
        accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }

    public void remove(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) {
            int i = indexOf(parentEntries, stack);
            if (i >= 0)
                parentEntries.remove(i);
        }
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) {
            int i = indexOf(searchEntries, stack);
            if (i >= 0)
                searchEntries.remove(i);
        }
    }

    private static int indexOf(List<ItemStack> list, ItemStack stack) {
        for (int i = 0; i < list.size(); i++)
            if (ItemStack.isSameItemSameComponents(list.get(i), stack))
                return i;
        return -1;
    }
}
