// Stand-in for Minecraft's SavedData (not served here): only what this mod calls.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** How to make new data and how to load it from a tag; the data-fixer type is unused here. */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, Object type) {
    }
}
