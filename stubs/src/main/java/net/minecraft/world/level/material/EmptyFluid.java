// Stand-in for Minecraft's EmptyFluid (not served here): only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The fluid of no fluid: no amount, no height, never a source, and air as its block.
 */
public class EmptyFluid extends Fluid {
    @Override
    protected boolean isEmpty() {
        return true;
    }

    @Override
    public int getAmount(FluidState state) {
        return 0;
    }

    @Override
    public boolean isSource(FluidState state) {
        return false;
    }

    @Override
    public float getOwnHeight(FluidState state) {
        return 0.0F;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidType getFluidType() {
        return NeoForgeMod.EMPTY_TYPE.value();
    }
}
