/*
 * Registers the pup's entity type and spawn egg through deferred registers under the "u_"
 * namespace, then wires setup into both event buses. init has to be given the mod bus before
 * registration runs, since the deferred registers only attach there. The attribute listener
 * supplies KozEntity's attributes for the KOZ type, and the creative listener adds the egg to the
 * spawn-egg tab alone.
 */
package net.mcreator.u.pet;

import net.mcreator.u.procedures.KindleProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity + spawn-egg registration for the koz pup.
 */
public final class KozRegistry {

	private KozRegistry() {
	}

	public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "u_");

	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");

	/**
	 * Hitbox is 0.46 wide and 0.68 tall, with eyes at 0.5; the type is fire immune and tracked by
	 * clients within 10 chunks.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<KozEntity>> KOZ = ENTITIES.register("koz",
			() -> EntityType.Builder.of(KozEntity::new, MobCategory.CREATURE)
					.sized(0.46f, 0.68f).eyeHeight(0.5f).fireImmune().clientTrackingRange(10).build("koz"));

	/**
	 * The two ints are the egg's base and spot colours as packed RGB.
	 */
	public static final DeferredItem<Item> KOZ_SPAWN_EGG = ITEMS.register(
			"koz_spawn_egg", () -> new DeferredSpawnEggItem(KOZ,
					15759890, 16769130, new Item.Properties()));

	public static void init(IEventBus modBus) {
		ENTITIES.register(modBus);
		ITEMS.register(modBus);
		// Living entity types need attributes registered here, or spawning them fails.
		modBus.addListener(EntityAttributeCreationEvent.class, e -> e.put(KOZ.get(), KozEntity.createAttributes().build()));
		modBus.addListener(BuildCreativeModeTabContentsEvent.class, e -> {
			if (e.getTabKey() == CreativeModeTabs.SPAWN_EGGS)
				e.accept(KOZ_SPAWN_EGG.get());
		});
		// let the pup notice game events / explosions anywhere in the world
		NeoForge.EVENT_BUS.addListener(VanillaGameEvent.class, KozEntity::onGameEvent);
		// These are in-game events, so they go on the global NeoForge bus rather than the mod bus.
		NeoForge.EVENT_BUS.addListener(ExplosionEvent.Detonate.class, KozEntity::onExplosion);
		NeoForge.EVENT_BUS.register(KindleProcedure.class);
	}
}
