// Stand-in for Minecraft's FallingBlock (not served here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A block that falls when unsupported (sand, gravel); falling itself is not simulated here. */
public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
