// Stand-in for Minecraft's OptionInstance (not served here): only what this mod calls.
package net.minecraft.client;

/** One option value: holds what is set. */
public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T value) {
        this.caption = caption;
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return caption + "=" + value;
    }
}
