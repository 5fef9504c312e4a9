/*
 * Builds three deferred registers under the "u_" namespace and declares through them the cape's
 * two data components, the suit's armour material and six items. init must be handed the mod event
 * bus so that the registers take part in registration. CapeWearEvents reads CAPE_DAMAGE and
 * CAPE_WET, and every RedolantSuitItem is built on the SUIT_MATERIAL holder.
 */
package net.mcreator.u.redolant;

import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.List;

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
 * Registers the Redolant gear: the cape's data components, the suit's armour material and the
 * items.
 */
public final class RedolantGear
{
    private RedolantGear()
    {
    }

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("u_");
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister
            .createDataComponents(Registries.DATA_COMPONENT_TYPE, "u_");
    public static final DeferredRegister<ArmorMaterial> MATERIALS = DeferredRegister
            .create(Registries.ARMOR_MATERIAL, "u_");

    /** Burn and tears on the cape. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CapeDamage>> CAPE_DAMAGE = COMPONENTS
            .registerComponentType("cape_damage",
                    builder -> builder.persistent(CapeDamage.CODEC).networkSynchronized(CapeDamage.STREAM_CODEC));

    /** Cape wetness, 0-100 in steps of 10. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CAPE_WET = COMPONENTS
            .registerComponentType("cape_wet", builder -> builder.persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Defence per piece is 2 for boots, 5 for leggings, 6 for the chestplate, 2 for the helmet and
     * 5 for body. Enchantability is 15, the equip sound is leather's and the repair ingredient is
     * leather. There is one texture layer at u_:redolant_suit, toughness is 1.0 and knockback
     * resistance is 0.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SUIT_MATERIAL = MATERIALS.register(
            "redolant_suit", () -> new ArmorMaterial(Util.make(new EnumMap<>(ArmorItem.Type.class), map ->
            {
                map.put(ArmorItem.Type.BOOTS, 2);
                map.put(ArmorItem.Type.LEGGINGS, 5);
                map.put(ArmorItem.Type.CHESTPLATE, 6);
                map.put(ArmorItem.Type.HELMET, 2);
                map.put(ArmorItem.Type.BODY, 5);
            }), 15, SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(Items.LEATHER),
            List.of(new ArmorMaterial.Layer(
                    ResourceLocation.fromNamespaceAndPath("u_", "redolant_suit"))),
            1.0f, 0f));

    /**
     * The cape item is RedolantCapeItem, whose inventory tick dries it.
     */
    public static final DeferredItem<RedolantCapeItem> CAPE = ITEMS.register("redolant_cape",
            RedolantCapeItem::new);

    /**
     * Each suit piece passes its slot type and an English fallback name to RedolantSuitItem.
     */
    public static final DeferredItem<RedolantSuitItem> SUIT_CHEST = ITEMS.register("redolant_suit_chest",
            () -> new RedolantSuitItem(ArmorItem.Type.CHESTPLATE, "Redolant-Man's Suit"));
    public static final DeferredItem<RedolantSuitItem> SUIT_LEGS = ITEMS.register("redolant_suit_legs",
            () -> new RedolantSuitItem(ArmorItem.Type.LEGGINGS, "Redolant-Man's Leggings"));
    public static final DeferredItem<RedolantSuitItem> SUIT_BOOTS = ITEMS.register("redolant_suit_boots",
            () -> new RedolantSuitItem(ArmorItem.Type.BOOTS, "Redolant-Man's Boots"));

    public static final DeferredItem<LuminexAccessoryItem> BRACERS = ITEMS.register("redolant_bracers",
            () -> new LuminexAccessoryItem(AccessorySlotType.WRIST, "Redolant-Man's Bracers"));
    public static final DeferredItem<LuminexAccessoryItem> BELT = ITEMS.register("redolant_belt",
            () -> new LuminexAccessoryItem(AccessorySlotType.WAIST, "Redolant-Man's Belt"));

    /**
     * Attaches the component, material and item registers to the mod bus, in that order.
     */
    public static void init(IEventBus modBus)
    {
        COMPONENTS.register(modBus);
        MATERIALS.register(modBus);
        ITEMS.register(modBus);
    }
}
