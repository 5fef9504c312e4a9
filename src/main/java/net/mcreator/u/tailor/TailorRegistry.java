/*
 * Declares the deferred registrations for this feature's blocks, items, block entity types, menu
 * type and loot modifier codec under the "u_" namespace, and one pattern scroll item per
 * PatternCategory. Each registration is a supplier, so the block items and block entity types call
 * get() on their block holders only when the registry event runs, after the blocks exist. init
 * must attach every register to the mod event bus before registration happens. scroll only works
 * once items have been registered.
 */
package net.mcreator.u.tailor;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * All deferred registrations for the tailoring feature, plus the per-category scroll items.
 */
public final class TailorRegistry {
    private TailorRegistry() {
    }

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("u_");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "u_");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "u_");
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "u_");

    /**
     * The map is filled by the static block below. That block runs after ITEMS is initialised
     * because static initialisers execute in textual order, so moving this declaration and block
     * above ITEMS would hit a null register.
     */
    public static final Map<PatternCategory, DeferredItem<PatternScrollItem>> SCROLLS =
            new EnumMap<>(PatternCategory.class);

    static {
        for (PatternCategory c : PatternCategory.values()) {
            // Each category's id becomes the item path suffix, so two categories sharing an id
            // would register the same name twice.
            SCROLLS.put(c, ITEMS.register("pattern_scroll_" + c.id, () -> new PatternScrollItem(c)));
        }
    }

    public static Item scroll(PatternCategory c) {
        // The static block registers every enum value, so the map lookup is never null. The
        // holder's get() needs the item registry to be populated first.
        return SCROLLS.get(c).get();
    }

    /**
     * The vapor grate takes hardness 3 and blast resistance 6. It drops only with the correct
     * tool, and noOcclusion keeps neighbouring faces rendering through its gaps.
     */
    public static final DeferredBlock<VaporGrateBlock> VAPOR_GRATE = BLOCKS.register("vapor_grate",
            () -> new VaporGrateBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .requiresCorrectToolForDrops().strength(3.0f, 6.0f).sound(SoundType.CHAIN).noOcclusion()));
    public static final DeferredItem<BlockItem> VAPOR_GRATE_ITEM =
            ITEMS.register("vapor_grate", () -> new BlockItem(VAPOR_GRATE.get(), new Item.Properties()));

    public static final DeferredBlock<CuttingTableBlock> CUTTING_TABLE = BLOCKS.register("cutting_table",
            () -> new CuttingTableBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(2.5f).sound(SoundType.WOOD).noOcclusion()));
    public static final DeferredItem<BlockItem> CUTTING_TABLE_ITEM =
            ITEMS.register("cutting_table", () -> new BlockItem(CUTTING_TABLE.get(), new Item.Properties()));

    /**
     * Each block entity type is valid on exactly one block, and build(null) supplies no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VaporGrateBlockEntity>> GRATE_BE =
            BLOCK_ENTITIES.register("vapor_grate", () ->
                    BlockEntityType.Builder.of(VaporGrateBlockEntity::new, new Block[]{VAPOR_GRATE.get()}).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CuttingTableBlockEntity>> TABLE_BE =
            BLOCK_ENTITIES.register("cutting_table", () ->
                    BlockEntityType.Builder.of(CuttingTableBlockEntity::new, new Block[]{CUTTING_TABLE.get()}).build(null));

    public static final DeferredHolder<MenuType<?>, MenuType<CuttingTableMenu>> TABLE_MENU =
            MENUS.register("cutting_table", () -> IMenuTypeExtension.create(CuttingTableMenu::new));

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<PatternLootModifier>> PATTERN_LOOT =
            LOOT.register("pattern_scrolls", () -> PatternLootModifier.CODEC);

    /**
     * Attaching all five registers here lets each one receive its registry event on the mod bus. A
     * register left off would leave its holders unresolved.
     */
    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        LOOT.register(modBus);
    }
}
