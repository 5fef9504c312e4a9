/*
 * Registers the Heliosera suit pieces, cape, gloves and belt, the armour material the suit uses,
 * and three cape data components (burn/tear damage, wetness, hood flag) in the "u_" namespace.
 * Each entry is a supplier that runs only when its register fires, so the holders resolve only
 * after that. Every cape component pairs a Codec for saving with a stream codec for client sync,
 * so the state persists and reaches clients. init must be called with the mod event bus to attach
 * all three registers and to register the hood network message.
 */
package net.mcreator.u.heliosera;

import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.List;

import net.mcreator.u.UMod;
import net.mcreator.u.luminex.armor.LuminexAccessoryItem;
import net.mcreator.u.luminex.armor.accessory.AccessorySlotType;
import net.minecraft.Util;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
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

/**
 * The player-side Heliosera gear: three suit pieces (chest, legs, boots), the CAPE
 * worn in the {@code cape} accessory slot, and the gloves and belt accessories.
 */
public final class HelioseraGear {
    /**
     * Never instantiated; the class only holds static registry handles.
     */
    private HelioseraGear() {}

    /**
     * Item register; none of the item holders below resolve until init attaches it to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");

    /**
     * Register for the three cape components below, each keyed by its name under "u_".
     */
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(
            Registries.DATA_COMPONENT_TYPE, "u_");

    /** Cloth/burn damage state stored on the cape ItemStack. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<HelioseraCapeDamage>>
            CAPE_DAMAGE = COMPONENTS.registerComponentType("heliosera_cape_damage",
                    builder -> builder
                            .persistent(HelioseraCapeDamage.CODEC)
                            .networkSynchronized(HelioseraCapeDamage.STREAM_CODEC));

    /** Wetness of the cape, 0..100, stored on the cape ItemStack. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CAPE_WET =
            COMPONENTS.registerComponentType("heliosera_cape_wet",
                    builder -> builder.persistent(Codec.INT)
                            .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Armour materials are registry entries here, so SUIT_MATERIAL needs its own register, which
     * is attached in init.
     */
    public static final DeferredRegister<ArmorMaterial> MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "u_");

    /** Toughness 1, no knockback resistance, repaired with leather. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SUIT_MATERIAL = MATERIALS.register("heliosera_suit",
            () -> new ArmorMaterial(Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                // Defense points per slot; the three suit items give boots 2 + legs 5 + chest 6 =
                // 13 in total, and the 15 after this map is the enchantability.
                map.put(ArmorItem.Type.BOOTS, 2);
                map.put(ArmorItem.Type.LEGGINGS, 5);
                map.put(ArmorItem.Type.CHESTPLATE, 6);
                map.put(ArmorItem.Type.HELMET, 2);
                map.put(ArmorItem.Type.BODY, 5);
            }), 15, SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(Items.LEATHER),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("u_",
                            "heliosera_suit"))), 1.0f, 0.0f));

    /**
     * The second argument is the English name HelioseraSuitItem shows when no translation exists;
     * durability comes from the slot's base durability times 15.
     */
    public static final DeferredItem<HelioseraSuitItem> SUIT_CHEST = ITEMS.register("heliosera_suit_chest",
            () -> new HelioseraSuitItem(ArmorItem.Type.CHESTPLATE, "Heliosera's Bodice"));

    public static final DeferredItem<HelioseraSuitItem> SUIT_LEGS = ITEMS.register("heliosera_suit_legs",
            () -> new HelioseraSuitItem(ArmorItem.Type.LEGGINGS, "Heliosera's Leggings"));

    public static final DeferredItem<HelioseraSuitItem> SUIT_BOOTS = ITEMS.register("heliosera_suit_boots",
            () -> new HelioseraSuitItem(ArmorItem.Type.BOOTS, "Heliosera's Boots"));

    /** The hood flag on the cape stack, toggled via {@link HelioseraHoodMessage}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> HOOD_UP =
            COMPONENTS.registerComponentType("heliosera_hood_up",
                    builder -> builder.persistent(Codec.BOOL)
                            .networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * The cape gets no armour material; its state lives entirely in the CAPE_DAMAGE, CAPE_WET and
     * HOOD_UP components on its stack.
     */
    public static final DeferredItem<HelioseraCapeItem> CAPE = ITEMS.register("heliosera_cape", HelioseraCapeItem::new);

    /** The gloves and the belt: worn in Luminex accessory slots (wrist / waist). */
    public static final DeferredItem<LuminexAccessoryItem> GLOVES = ITEMS.register("heliosera_gloves",
            () -> new LuminexAccessoryItem(AccessorySlotType.WRIST, "Heliosera's Gauntlets"));

    /**
     * The belt goes in the WAIST accessory slot and the gloves in WRIST.
     */
    public static final DeferredItem<LuminexAccessoryItem> BELT = ITEMS.register("heliosera_belt",
            () -> new LuminexAccessoryItem(AccessorySlotType.WAIST, "Heliosera's Belt"));

    /**
     * Call once with the mod event bus; without it nothing here is registered and the hood toggle
     * message has no handler.
     */
    public static void init(IEventBus modBus) {
        UMod.addNetworkMessage(HelioseraHoodMessage.TYPE, HelioseraHoodMessage.STREAM_CODEC,
                HelioseraHoodMessage::handleData);
        MATERIALS.register(modBus);
        COMPONENTS.register(modBus);
        ITEMS.register(modBus);
    }
}
