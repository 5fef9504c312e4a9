// Stand-in for Minecraft's SynchedEntityData (not served here): only what this mod calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/** Values stored by accessor id; the host copies them to the client mirror with getNonDefaultValues/assignValues. */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> items;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    /** Ids are unique across all classes, so a subclass never collides with its parents. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        // The owner argument is ignored and one counter serves every class, unlike Minecraft,
        // which numbers ids per class after the parent's last id and throws above 254.
        return serializer.createAccessor(NEXT_ID.getAndIncrement());
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) items.get(key.id());
        if (item == null)
            throw new IllegalArgumentException("Data value id " + key.id() + " was not defined for " + entity.getClass().getName());
        return item;
    }

    public boolean hasItem(EntityDataAccessor<?> key) {
        return items.containsKey(key.id());
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public List<DataValue<?>> packDirty() {
        if (!dirty)
            return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        dirty = false;
        return out;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        // When every value is at its default this returns an empty list, unlike Minecraft, which
        // returns null.
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values())
            if (!Objects.equals(item.value, item.initial))
                out.add(item.value());
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem item = items.get(v.id());
            if (item != null) {
                // Values are assigned with no serializer check, while Minecraft throws
                // IllegalStateException when a value's serializer differs from the accessor's.
                item.value = v.value();
                entity.onSyncedDataUpdated(item.accessor);
            }
        }
        entity.onSyncedDataUpdated(values);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public T getValue() {
            return value;
        }

        DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new LinkedHashMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id()))
                throw new IllegalArgumentException("Duplicate id value for " + key.id());
            items.put(key.id(), new DataItem<>(key, value));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, items);
        }
    }
}
