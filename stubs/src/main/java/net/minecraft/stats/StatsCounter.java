// Stand-in for Minecraft's StatsCounter (not served here): only what this mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** The values of one player's statistics. */
public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public void increment(Stat<?> stat, int amount) {
        setValue(stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }

    public void setValue(Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }
}
