// Stand-in for Minecraft's MappedRegistry (not served here): only what this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * The registry table. With a default id (Minecraft's defaulted registries: blocks, items, entity
 * types) unknown ids and values fall back to that entry. Registering an id again replaces its value
 * and keeps its numeric id, so a second start in one JVM (tests) can bind its entries again.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (value == null) throw new IllegalArgumentException("Null value for " + entryKey);
        Holder.Reference<T> ref = byLocation.get(entryKey.location());
        // Minecraft throws when an id or a value is already present, while this stub never does.
        // Here a value registered under a second id gets a second numeric id, and getKey and getId
        // then report the second one.
        if (ref == null) {
            ref = new Holder.Reference<>(entryKey, value);
            byLocation.put(entryKey.location(), ref);
            toId.put(value, byId.size());
            byId.add(ref);
        } else if (ref.isBound() && ref.value() != value) {
            T old = ref.value();
            toId.put(value, toId.remove(old));
            byValue.remove(old);
            ref.bindValue(value);
        } else {
            ref.bindValue(value);
        }
        byValue.put(value, ref);
        return ref;
    }

    private Holder.Reference<T> defaultRef() {
        return defaultId == null ? null : byLocation.get(defaultId);
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        if (ref != null) return ref.key().location();
        return defaultId;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        Integer id = toId.get(value);
        if (id != null) return id;
        Holder.Reference<T> def = defaultRef();
        return def == null ? -1 : toId.get(def.value());
    }

    @Override
    public T byId(int id) {
        if (id >= 0 && id < byId.size()) return byId.get(id).value();
        Holder.Reference<T> def = defaultRef();
        return def == null ? null : def.value();
    }

    @Override
    public int size() {
        return byLocation.size();
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        if (ref == null) ref = defaultRef();
        return ref == null ? null : ref.value();
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? get((ResourceLocation) null) : get(entryKey.location());
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byLocation.values()) m.put(ref.key(), ref.value());
        return Collections.unmodifiableSet(m.entrySet());
    }

    @Override
    public Stream<T> stream() {
        return byId.stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().collect(Collectors.toList()).iterator();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return getHolder(entryKey.location());
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return Collections.unmodifiableList(tags.getOrDefault(tag, List.of()));
    }

    @Override
    public synchronized void addToTag(TagKey<T> tag, T value) {
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null) throw new IllegalStateException("Cannot tag an unregistered value of " + key + ": " + value);
        List<Holder<T>> members = tags.computeIfAbsent(tag, t -> new ArrayList<>());
        if (!members.contains(ref)) members.add(ref);
        ref.bindTag(tag);
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + " (" + size() + ")]";
    }
}
