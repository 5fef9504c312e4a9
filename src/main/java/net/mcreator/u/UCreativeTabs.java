package net.mcreator.u;

import java.util.List;
import java.util.function.Supplier;

import net.mcreator.u.boltbinder.BoltbinderGear;
import net.mcreator.u.cauldron.CauldronRegistry;
import net.mcreator.u.display.DisplayRegistry;
import net.mcreator.u.heliosera.HelioseraGear;
import net.mcreator.u.nullforge.NullForgeRegistry;
import net.mcreator.u.nullwater.Nullwater;
import net.mcreator.u.redolant.RedolantGear;
import net.mcreator.u.solarion.SolarionGear;
import net.mcreator.u.tailor.PatternCategory;
import net.mcreator.u.tailor.PatternScrollItem;
import net.mcreator.u.tailor.SuitPatterns;
import net.mcreator.u.tailor.TailorRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Two custom tabs so nothing has to live in vanilla ones:
 * <ul>
 *   <li><b>U13</b> — wearable items (suits, capes, gloves, belts/bracers, gi)</li>
 *   <li><b>U13 Gear</b> — everything else (Nullwater, null forge + null weapons, cauldron/pipe,
 *       tailor blocks, scrolls, display gear) + the pattern sets (every piece)</li>
 * </ul>
 * Our items and scrolls are removed from every other tab except search.
 */
public final class UCreativeTabs {
    private UCreativeTabs() {}

    /**
     * All tabs are registered under the "u_" namespace. init must attach this register to the mod
     * bus, or MAIN and GEAR never resolve.
     */
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "u_");

    /** Wearable items — the U13 tab. */
    static List<Supplier<? extends ItemLike>> items() {
        // A new list is built on each call. The suppliers are only resolved inside the tab
        // callbacks, after items are registered. List order is the order shown in the tab.
        return List.of(
                RedolantGear.CAPE, RedolantGear.SUIT_CHEST, RedolantGear.SUIT_LEGS, RedolantGear.SUIT_BOOTS, RedolantGear.BRACERS, RedolantGear.BELT,
                HelioseraGear.SUIT_CHEST, HelioseraGear.SUIT_LEGS, HelioseraGear.SUIT_BOOTS, HelioseraGear.CAPE, HelioseraGear.GLOVES, HelioseraGear.BELT,
                BoltbinderGear.SUIT_CHEST, BoltbinderGear.SUIT_LEGS, BoltbinderGear.SUIT_BOOTS, BoltbinderGear.BRACERS, BoltbinderGear.BELT,
                SolarionGear.GI_CHEST, SolarionGear.GI_PANTS, SolarionGear.TABI, SolarionGear.WRAPS, SolarionGear.HEADBAND, SolarionGear.SASH
        );
    }

    /** Everything else — Nullwater, cauldron/pipe, null forge + null weapons, tailor blocks, display gear. */
    static List<Supplier<? extends ItemLike>> gear() {
        return List.of(
                Nullwater.BUCKET, Nullwater.BOTTLE,
                CauldronRegistry.NETHERITE_CAULDRON_ITEM, CauldronRegistry.GLASS_PIPE_ITEM,
                NullForgeRegistry.NULL_FORGE_ITEM,
                NullForgeRegistry.NULL_BLADE, NullForgeRegistry.NULL_TRIDENT, NullForgeRegistry.NULL_SPEAR, NullForgeRegistry.NULL_HAMMER, NullForgeRegistry.NULL_ARROW,
                TailorRegistry.VAPOR_GRATE_ITEM, TailorRegistry.CUTTING_TABLE_ITEM,
                DisplayRegistry.MANNEQUIN_ITEM, DisplayRegistry.TANK_ITEM, DisplayRegistry.PIPE_ITEM
        );
    }

    /**
     * The icon and contents are suppliers, so the referenced items only have to exist once the tab
     * is built or drawn.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("u13_main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.u13"))
            .icon(() -> new ItemStack(RedolantGear.CAPE.get()))
            .displayItems((params, out) -> items().forEach(s -> out.accept(s.get())))
            .build());

    /**
     * withTabsBefore places this tab directly after MAIN.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> GEAR = TABS.register("u13_gear", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.u13_gear"))
            .icon(() -> new ItemStack(NullForgeRegistry.NULL_FORGE_ITEM.get()))
            .withTabsBefore(MAIN.getId())
            .displayItems((params, out) -> {
                // Display order is the fixed gear first, then one scroll per PatternCategory in
                // enum order, then every piece from SuitPatterns.all().
                gear().forEach(s -> out.accept(s.get()));
                // recipe scrolls — one per category
                for (PatternCategory c : PatternCategory.values()) out.accept(new ItemStack(TailorRegistry.scroll(c)));
                // pattern sets: every individual piece
                for (SuitPatterns.Piece p : SuitPatterns.all()) out.accept(PatternScrollItem.make(p, true));
            })
            .build());

    /**
     * LOWEST priority makes cleanVanilla run after the other listeners, so it also strips our
     * items that another listener added to a foreign tab.
     */
    public static void init(IEventBus modBus) {
        TABS.register(modBus);
        // strip our stuff from vanilla tabs so nothing sits unsorted anywhere else
        modBus.addListener(EventPriority.LOWEST, BuildCreativeModeTabContentsEvent.class, UCreativeTabs::cleanVanilla);
    }

    /** Removes our items and scrolls from every tab except our two tabs and search. */
    static void cleanVanilla(BuildCreativeModeTabContentsEvent e) {
        // Our two tabs and search keep every entry. Every other tab, including other mods' tabs,
        // is stripped.
        if (e.getTabKey() == MAIN.getKey() || e.getTabKey() == GEAR.getKey() || e.getTabKey() == CreativeModeTabs.SEARCH) return;
        // asItem() turns block-backed entries such as the cauldron into their Item.
        // PARENT_TAB_ONLY removes the stack from the tab page but not from search.
        for (List<Supplier<? extends ItemLike>> list : List.of(items(), gear()))
            for (Supplier<? extends ItemLike> s : list) e.remove(new ItemStack(s.get().asItem()), CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
        for (PatternCategory c : PatternCategory.values())
            e.remove(new ItemStack(TailorRegistry.scroll(c)), CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
    }
}
