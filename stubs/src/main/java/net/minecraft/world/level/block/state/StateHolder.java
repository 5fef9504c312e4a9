// Stand-in for Minecraft's StateHolder (not served here): only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

/** One combination of property values of an owner (a block or a fluid); states are canonical, so == compares them. */
public abstract class StateHolder<O, S extends StateHolder<O, S>> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    StateDefinition<O, S> definition;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null)
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null)
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (old.equals(value)) return (S) this;
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return definition.lookup(next);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return String.valueOf(owner);
        // Values print with their own toString. Minecraft prints each value through its property's
        // name for it, which for enums is the lowercase serialized name.
        return owner + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]"));
    }
}
