// Stand-in for NeoForge's NeoForgeRegistries (not served here): only what this mod calls.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.fluids.FluidType;

public class NeoForgeRegistries {
    public static final class Keys {
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = key("global_loot_modifier_serializers");
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = key("fluid_type");
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }

        static {
            init(); // the registries below exist as soon as their keys do (a RegisterEvent looks them up by key)
        }
    }

    /** The attachment types by id (entities save their serializable attachments under these ids). */
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.REGISTRY, Keys.ATTACHMENT_TYPES.location(),
            new net.minecraft.core.MappedRegistry<>(Keys.ATTACHMENT_TYPES));

    /** The loot modifier codecs by id (a loot modifier's data file names its codec under "type"). */
    public static final Registry<MapCodec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.REGISTRY, Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS.location(),
            new net.minecraft.core.MappedRegistry<>(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS));

    private static void init() {
    }
}
