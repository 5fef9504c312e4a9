/*
 * Registers Boltbinder's armor material, three suit pieces and two accessory items under the "u_"
 * namespace. The suit pieces are built from SUIT_MATERIAL, while the bracers and belt are
 * accessory items keyed by a slot type instead of an armor type. Every entry is created lazily by
 * a supplier, so nothing exists until init attaches both registers to the mod bus.
 */
package net.mcreator.u.boltbinder;

import java.util.EnumMap;
import java.util.List;

import net.mcreator.u.luminex.armor.LuminexAccessoryItem;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Boltbinder's suit + bracers/belt accessories. */
public final class BoltbinderGear {
    private BoltbinderGear() {}

    /**
     * Holds the five item entries; the suit items read SUIT_MATERIAL when built, so its register
     * must be on the bus as well.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");
    public static final DeferredRegister<ArmorMaterial> MATERIALS = DeferredRegister.create(Registries.ARMOR_MATERIAL, "u_");

    /**
     * The arguments after the defense map are enchantability 15, the leather equip sound, leather
     * as repair ingredient, one texture layer, toughness 1.0 and no knockback resistance.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SUIT_MATERIAL = MATERIALS.register("boltbinder_suit",
            () -> new ArmorMaterial(Util.make(new EnumMap<ArmorItem.Type, Integer>(ArmorItem.Type.class), m -> {
                m.put(ArmorItem.Type.BOOTS, 2);
                m.put(ArmorItem.Type.LEGGINGS, 5);
                m.put(ArmorItem.Type.CHESTPLATE, 6);   // vest: more protection
                // This class registers no helmet or body piece, so the HELMET and BODY values are
                // never reached through its own items.
                m.put(ArmorItem.Type.HELMET, 2);
                m.put(ArmorItem.Type.BODY, 5);
            }), 15, SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(new ItemLike[]{Items.LEATHER}),
            List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("u_", "boltbinder_suit"))), 1.0F, 0.0F));

    /**
     * Each piece passes an English fallback name that BoltbinderSuitItem shows when the language
     * file has no entry for the item.
     */
    public static final DeferredItem<BoltbinderSuitItem> SUIT_CHEST = ITEMS.register("boltbinder_suit_chest", () -> new BoltbinderSuitItem(ArmorItem.Type.CHESTPLATE, "Boltbinder's Vest"));
    public static final DeferredItem<BoltbinderSuitItem> SUIT_LEGS = ITEMS.register("boltbinder_suit_legs", () -> new BoltbinderSuitItem(ArmorItem.Type.LEGGINGS, "Boltbinder's Cargo Pants"));
    public static final DeferredItem<BoltbinderSuitItem> SUIT_BOOTS = ITEMS.register("boltbinder_suit_boots", () -> new BoltbinderSuitItem(ArmorItem.Type.BOOTS, "Boltbinder's Combat Boots"));
    /**
     * WRIST and WAIST pick the accessory slot each item fills, not an armor slot.
     */
    public static final DeferredItem<LuminexAccessoryItem> BRACERS = ITEMS.register("boltbinder_bracers", () -> new LuminexAccessoryItem(AccessorySlotType.WRIST, "Boltbinder's Bracers"));
    public static final DeferredItem<LuminexAccessoryItem> BELT = ITEMS.register("boltbinder_belt", () -> new LuminexAccessoryItem(AccessorySlotType.WAIST, "Boltbinder's Belt"));

    /**
     * Both registers must be attached before registration runs, or every holder above stays
     * unresolved and get() fails.
     */
    public static void init(IEventBus modBus) {
        MATERIALS.register(modBus);
        ITEMS.register(modBus);
    }
}
