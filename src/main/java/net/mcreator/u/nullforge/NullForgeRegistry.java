/*
 * Declares the mod's deferred registers under the "u_" namespace for the forge block, its item,
 * block entity type and menu type, the null weapon items and the arrow and trident projectile
 * entities. init must be called with the mod event bus, so that every register is attached and the
 * forge's null tank is offered as a fluid capability. The suppliers run only when each registry
 * fires, which is why they can call NULL_FORGE.get() for a block registered earlier.
 */
package net.mcreator.u.nullforge;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Null Forge block/item/BE/menu + null weapons and their projectile entities. */
public final class NullForgeRegistry {
	/**
	 * Only static members, so no instances.
	 */
	private NullForgeRegistry() { }

	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("u_");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "u_");
	public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "u_");
	public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "u_");

	/**
	 * Hardness 4 and blast resistance 1200; the block gives light level 7 only while LIT is true.
	 */
	public static final DeferredBlock<NullForgeBlock> NULL_FORGE = BLOCKS.register("null_forge", () -> new NullForgeBlock(
			BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).requiresCorrectToolForDrops().strength(4.0f, 1200.0f)
					.sound(SoundType.NETHERITE_BLOCK).noOcclusion()
					.lightLevel(s -> s.getValue(NullForgeBlock.LIT) ? 7 : 0)));

	public static final DeferredItem<BlockItem> NULL_FORGE_ITEM = ITEMS.register("null_forge",
			() -> new BlockItem(NULL_FORGE.get(), new Item.Properties().fireResistant()));

	// The null weapons.
	public static final DeferredItem<NullWeaponItem> NULL_BLADE = ITEMS.register("null_blade",
			() -> new NullWeaponItem(NullWeaponItem.Kind.BLADE));
	public static final DeferredItem<NullTridentItem> NULL_TRIDENT = ITEMS.register("null_trident", NullTridentItem::new);
	public static final DeferredItem<NullWeaponItem> NULL_SPEAR = ITEMS.register("null_spear",
			() -> new NullWeaponItem(NullWeaponItem.Kind.SPEAR));
	public static final DeferredItem<NullWeaponItem> NULL_HAMMER = ITEMS.register("null_hammer",
			() -> new NullWeaponItem(NullWeaponItem.Kind.HAMMER));
	public static final DeferredItem<NullArrowItem> NULL_ARROW = ITEMS.register("null_arrow",
			() -> new NullArrowItem(new Item.Properties()));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NullForgeBlockEntity>> FORGE_BE =
			BLOCK_ENTITIES.register("null_forge", () -> BlockEntityType.Builder.of(NullForgeBlockEntity::new, NULL_FORGE.get()).build(null));

	public static final DeferredHolder<MenuType<?>, MenuType<NullForgeMenu>> FORGE_MENU =
			MENUS.register("null_forge", () -> IMenuTypeExtension.create(NullForgeMenu::new));

	public static final DeferredHolder<EntityType<?>, EntityType<NullArrow>> NULL_ARROW_ENTITY =
			ENTITIES.register("null_arrow", () -> EntityType.Builder.<NullArrow>of(NullArrow::new, MobCategory.MISC)
					.sized(0.5f, 0.5f).eyeHeight(0.13f).clientTrackingRange(4).updateInterval(20).build("null_arrow"));

	public static final DeferredHolder<EntityType<?>, EntityType<NullTrident>> NULL_TRIDENT_ENTITY =
			ENTITIES.register("null_trident", () -> EntityType.Builder.<NullTrident>of(NullTrident::new, MobCategory.MISC)
					.sized(0.5f, 0.5f).eyeHeight(0.13f).clientTrackingRange(4).updateInterval(20).build("null_trident"));

	public static void init(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
		MENUS.register(modBus);
		ENTITIES.register(modBus);
		// The same nullTank is returned whatever side is asked for, so pipes can fill it or drain
		// it from any face.
		modBus.addListener(RegisterCapabilitiesEvent.class, e ->
				e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, FORGE_BE.get(), (be, side) -> be.nullTank));
	}
}
