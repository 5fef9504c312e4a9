// Stand-in for Minecraft's AttributeMap (not served here): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;

/** An entity's live attribute instances, made from its kind's AttributeSupplier. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeMap(AttributeSupplier supplier) {
        // Every instance is made up front; Minecraft's AttributeMap makes each one lazily from the
        // supplier on the first getInstance.
        this.instances = supplier.createInstances();
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute.value());
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute.value());
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null)
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null)
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.getBaseValue();
    }

    public Collection<AttributeInstance> getInstances() {
        return instances.values();
    }

    public void assignAllValues(AttributeMap other) {
        other.instances.forEach((attr, inst) -> {
            AttributeInstance mine = instances.get(attr);
            if (mine != null)
                mine.replaceFrom(inst);
        });
    }
}
