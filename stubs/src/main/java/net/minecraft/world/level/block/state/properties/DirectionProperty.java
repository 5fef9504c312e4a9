// Stand-in for Minecraft's DirectionProperty (not served here): only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;

import net.minecraft.core.Direction;

public final class DirectionProperty extends EnumProperty<Direction> {
    private DirectionProperty(String name, Direction... values) {
        super(name, Direction.class, Arrays.asList(values));
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, values);
    }
}
