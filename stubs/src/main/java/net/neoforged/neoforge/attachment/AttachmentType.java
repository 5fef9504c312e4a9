// Stand-in for NeoForge's AttachmentType (not served here): only what this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * A kind of data attached to entities (and other holders): how to make its default value for a holder, and,
 * when serializable, how it is saved and loaded with the holder.
 */
public final class AttachmentType<T> {
    private final Function<Object, T> defaultValue;
    @Nullable
    private final Serializer<T> serializer;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(holder -> defaultValue.get());
    }

    public static <T> Builder<T> builder(Function<Object, T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** An attachment saved through its own serializeNBT/deserializeNBT. */
    public static <S extends Tag, T extends INBTSerializable<S>> Builder<T> serializable(Supplier<T> defaultValue) {
        return builder(defaultValue).serialize(new Serializer<T>() {
            @Override
            public Tag write(T value, HolderLookup.Provider provider) {
                return value.serializeNBT(provider);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T read(Object holder, Tag tag, HolderLookup.Provider provider) {
                T value = defaultValue.get();
                value.deserializeNBT(provider, (S) tag);
                return value;
            }
        });
    }

    /** A new default value for the holder (the entity or other object the data is attached to). */
    public T createDefault(Object holder) {
        return defaultValue.apply(holder);
    }

    public boolean isSerializable() {
        return serializer != null;
    }

    /** The saved form of the value, or null when this attachment is not saved. */
    @Nullable
    public Tag write(T value, HolderLookup.Provider provider) {
        return serializer == null ? null : serializer.write(value, provider);
    }

    public T read(Object holder, Tag tag, HolderLookup.Provider provider) {
        if (serializer == null)
            throw new IllegalStateException("Attachment type is not serializable");
        return serializer.read(holder, tag, provider);
    }

    /** Whether a player's value is kept when the player dies and respawns. */
    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    public interface Serializer<T> {
        Tag write(T value, HolderLookup.Provider provider);

        T read(Object holder, Tag tag, HolderLookup.Provider provider);
    }

    public static final class Builder<T> {
        private final Function<Object, T> defaultValue;
        @Nullable
        private Serializer<T> serializer;
        private boolean copyOnDeath;

        private Builder(Function<Object, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Serializer<T> serializer) {
            this.serializer = serializer;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
