// Stand-in for Minecraft's StatType (not served here): only what this mod calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

/** A kind of statistic (items used, blocks mined...) with one Stat per value. */
public class StatType<T> {
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();
    private final Component displayName;

    public StatType(Component displayName) {
        this.displayName = displayName;
    }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public boolean contains(T value) {
        return stats.containsKey(value);
    }

    public Component getDisplayName() {
        return displayName;
    }
}
