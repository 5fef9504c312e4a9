// Stand-in for Minecraft's PipeBlock (not served here): only what this mod calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class PipeBlock extends Block {
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = byDirection();

    public PipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Returns a mutable EnumMap here, while Minecraft's map is immutable; the six direction
     * entries are the same.
     */
    private static Map<Direction, BooleanProperty> byDirection() {
        Map<Direction, BooleanProperty> m = new EnumMap<>(Direction.class);
        m.put(Direction.NORTH, BlockStateProperties.NORTH);
        m.put(Direction.EAST, BlockStateProperties.EAST);
        m.put(Direction.SOUTH, BlockStateProperties.SOUTH);
        m.put(Direction.WEST, BlockStateProperties.WEST);
        m.put(Direction.UP, BlockStateProperties.UP);
        m.put(Direction.DOWN, BlockStateProperties.DOWN);
        return m;
    }
}
