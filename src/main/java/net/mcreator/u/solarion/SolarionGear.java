/*
 * Holds two deferred registers in the u_ namespace, one for an armour material and one for items,
 * plus the entries they create: three armour pieces on the shared material and three accessories.
 * The suppliers run only after init attaches the registers to the mod bus, so no holder here may
 * be resolved before then. SolarionSuitItem passes SUIT_MATERIAL to its superclass as a holder,
 * which is why the material field must be declared before the item fields.
 */
package net.mcreator.u.solarion;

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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Solarion's gi (gi, gi pants, tabi) and the wraps, headband and sash accessories. */
public final class SolarionGear {
    private SolarionGear() {}

    /**
     * Both registers use the u_ namespace, so every id below becomes u_:solarion_ followed by its
     * name.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");
    public static final DeferredRegister<ArmorMaterial> MATERIALS = DeferredRegister.create(Registries.ARMOR_MATERIAL, "u_");

    /** The same numbers as the other suits: boots 2, legs 5, chest 6, enchantability 15, repaired with leather. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SUIT_MATERIAL = MATERIALS.register("solarion_suit",
            () -> new ArmorMaterial(Util.make(new EnumMap<>(ArmorItem.Type.class), m -> {
                // Defense per armour type is filled in through Util.make. After the map come the
                // leather equip sound, leather repair, one texture layer named solarion_suit,
                // toughness 1.0 and knockback resistance 0.0.
                m.put(ArmorItem.Type.BOOTS, 2);
                m.put(ArmorItem.Type.LEGGINGS, 5);
                m.put(ArmorItem.Type.CHESTPLATE, 6);
                // Helmet and body values are set too, although only chest, legs and boots pieces
                // are registered below.
                m.put(ArmorItem.Type.HELMET, 2);
                m.put(ArmorItem.Type.BODY, 5);
            }), 15, SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(Items.LEATHER),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("u_", "solarion_suit"))), 1.0f, 0.0f));

    /**
     * Each piece gets a registry id and an English fallback name, which SolarionSuitItem shows
     * when the translation is missing.
     */
    public static final DeferredItem<SolarionSuitItem> GI_CHEST = ITEMS.register("solarion_gi_chest",
            () -> new SolarionSuitItem(ArmorItem.Type.CHESTPLATE, "Solarion's Gi"));
    public static final DeferredItem<SolarionSuitItem> GI_PANTS = ITEMS.register("solarion_gi_pants",
            () -> new SolarionSuitItem(ArmorItem.Type.LEGGINGS, "Solarion's Gi Pants"));
    public static final DeferredItem<SolarionSuitItem> TABI = ITEMS.register("solarion_tabi",
            () -> new SolarionSuitItem(ArmorItem.Type.BOOTS, "Solarion's Tabi"));

    /** Worn in the wrist, mask and waist accessory slots; SolarionSuitLayer draws them. */
    public static final DeferredItem<LuminexAccessoryItem> WRAPS = ITEMS.register("solarion_wraps",
            () -> new LuminexAccessoryItem(AccessorySlotType.WRIST, "Solarion's Wraps"));
    public static final DeferredItem<LuminexAccessoryItem> HEADBAND = ITEMS.register("solarion_headband",
            () -> new LuminexAccessoryItem(AccessorySlotType.MASK, "Solarion's Headband"));
    public static final DeferredItem<LuminexAccessoryItem> SASH = ITEMS.register("solarion_sash",
            () -> new LuminexAccessoryItem(AccessorySlotType.WAIST, "Solarion's Sash"));

    /**
     * Both registers must be attached to the mod bus here; without this call none of the entries
     * exist and reading any holder fails.
     */
    public static void init(IEventBus modBus) {
        MATERIALS.register(modBus);
        ITEMS.register(modBus);
    }
}
