// Stand-in for Minecraft's Registry (not served here): only what this mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** An id-keyed table of values with reverse lookup, numeric ids, holders and tags. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    int size();

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    default Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(containsKey(id) ? get(id) : null);
    }

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Stream<T> stream();

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    Holder<T> wrapAsHolder(T value);

    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    /** Puts the value into the tag (Minecraft loads tags from data packs; here they are bound in code). */
    void addToTag(TagKey<T> tag, T value);

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }
}
