/*
 * Declares every game object of the display feature with deferred registers under one namespace,
 * from the mannequin entity and its item to the tank, shell and pipe blocks with their items and
 * block entities, the suit stand menu and three crafting recipe serializers. Each static holder
 * only keeps a supplier, which runs later when the matching registry event fires. Nothing is
 * created until init attaches every register to the mod event bus. Init also supplies the
 * mannequin's default attributes.
 */
package net.mcreator.u.display;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the display blocks, items, block entities, entities, menus and recipe serializers.
 * Call {@link #init(IEventBus)} with the mod event bus.
 */
public final class DisplayRegistry {
    private DisplayRegistry() {}

    /**
     * The six registers share the same namespace, so every id below, such as "suit_mannequin", is
     * resolved inside it, and the entity and item can reuse the same path because they live in
     * separate registries.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("u_");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "u_");
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "u_");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "u_");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPES = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "u_");

    // ENTITIES
    public static final DeferredHolder<EntityType<?>, EntityType<MannequinEntity>> MANNEQUIN = ENTITIES.register("suit_mannequin",
            () -> EntityType.Builder.<MannequinEntity>of(MannequinEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f).eyeHeight(1.75f).clientTrackingRange(10).build("suit_mannequin"));

    // BLOCKS
    public static final DeferredBlock<NullTankBlock> TANK = BLOCKS.register("null_tank",
            () -> new NullTankBlock(BlockBehaviour.Properties.of().mapColor(MapColor.NONE).strength(3f, 9f).sound(SoundType.GLASS)
                    .noOcclusion().noLootTable().lightLevel(s -> NullTankBlock.part(s) == 0 ? 14 : 0)
                    .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false).isRedstoneConductor((s, l, p) -> false)));
    /**
     * PushReaction.BLOCK makes pistons refuse to move the shell, while the tank above keeps the
     * default reaction.
     */
    public static final DeferredBlock<TankShellBlock> TANK_SHELL = BLOCKS.register("null_tank_shell",
            () -> new TankShellBlock(BlockBehaviour.Properties.of().mapColor(MapColor.NONE).strength(3f, 9f).sound(SoundType.GLASS)
                    .noOcclusion().noLootTable().pushReaction(PushReaction.BLOCK)
                    .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false).isRedstoneConductor((s, l, p) -> false)));

    public static final DeferredBlock<SealedPipeBlock> PIPE = BLOCKS.register("sealed_pipe",
            () -> new SealedPipeBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(1f, 6f).sound(SoundType.COPPER)
                    .noOcclusion().noLootTable().isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false).isRedstoneConductor((s, l, p) -> false)));

    // ITEMS
    public static final DeferredItem<MannequinItem> MANNEQUIN_ITEM = ITEMS.register("suit_mannequin",
            () -> new MannequinItem(new Item.Properties()));
    /**
     * TANK.get() sits inside the supplier rather than at class load, so the block is looked up
     * only when the item itself is built during registration.
     */
    public static final DeferredItem<NullTankItem> TANK_ITEM = ITEMS.register("null_tank",
            () -> new NullTankItem(TANK.get(), new Item.Properties().fireResistant()));

    public static final DeferredItem<SealedPipeItem> PIPE_ITEM = ITEMS.register("sealed_pipe",
            () -> new SealedPipeItem(PIPE.get(), new Item.Properties()));

    // BLOCK ENTITIES
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NullTankBlockEntity>> TANK_BE =
            BLOCK_ENTITIES.register("null_tank", () -> BlockEntityType.Builder.of(NullTankBlockEntity::new, new Block[]{TANK.get()}).build(null));
    /**
     * The pipe gets its own block entity type, bound to the sealed pipe block alone.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SealedPipeBlockEntity>> PIPE_BE =
            BLOCK_ENTITIES.register("sealed_pipe", () -> BlockEntityType.Builder.of(SealedPipeBlockEntity::new, new Block[]{PIPE.get()}).build(null));


    // MENUS
    public static final DeferredHolder<MenuType<?>, MenuType<SuitStandMenu>> MENU = MENUS.register("suit_stand",
            () -> IMenuTypeExtension.create(SuitStandMenu::new));

    // RECIPES
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<DisplayRecipes.Mannequin>> MANNEQUIN_RECIPE =
            RECIPES.register("display_mannequin", () -> new SimpleCraftingRecipeSerializer<>(DisplayRecipes.Mannequin::new));
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<DisplayRecipes.Tank>> TANK_RECIPE =
            RECIPES.register("display_null_tank", () -> new SimpleCraftingRecipeSerializer<>(DisplayRecipes.Tank::new));
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<DisplayRecipes.Pipe>> PIPE_RECIPE =
            RECIPES.register("display_sealed_pipe", () -> new SimpleCraftingRecipeSerializer<>(DisplayRecipes.Pipe::new));

    /**
     * Call this once during mod construction, before the registry events fire, or the deferred
     * entries are never created.
     */
    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        MENUS.register(modBus);
        RECIPES.register(modBus);
        // Every LivingEntity type needs default attributes. This gives the mannequin the plain
        // living set, with no mob-specific attributes.
        modBus.addListener(EntityAttributeCreationEvent.class, e -> e.put(MANNEQUIN.get(), LivingEntity.createLivingAttributes().build()));
    }
}
