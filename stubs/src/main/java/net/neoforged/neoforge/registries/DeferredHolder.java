// Stand-in for NeoForge's DeferredHolder (not served here): only what this mod calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry known by id before it exists; bound when the loader posts the registry's RegisterEvent. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    /**
     * Called once by DeferredRegister with the value it made, while NeoForge's holder binds itself
     * by looking its key up in the registry.
     */
    void bind(T value) {
        if (this.value != null)
            throw new IllegalStateException("DeferredHolder " + key.location() + " is already bound");
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null)
            throw new NullPointerException("Trying to access unbound value: " + key.location());
        return value;
    }

    @Override
    public R value() {
        return get();
    }

    public boolean isBound() {
        return value != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key.location() + "}";
    }
}
