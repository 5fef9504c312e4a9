// Stand-in for Minecraft's Fluid (not served here): only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(FluidState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    public StateDefinition<Fluid, FluidState> getStateDefinition() {
        return stateDefinition;
    }

    protected final void registerDefaultState(FluidState state) {
        this.defaultFluidState = state;
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    protected boolean isEmpty() {
        return false;
    }

    public abstract int getAmount(FluidState state);

    public abstract boolean isSource(FluidState state);

    protected abstract BlockState createLegacyBlock(FluidState state);

    /** NeoForge's fluid type of this fluid. */
    public abstract FluidType getFluidType();

    public float getOwnHeight(FluidState state) {
        return state.getAmount() / 9.0F;
    }

    /** A full block when the same fluid lies above, else the own height. */
    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight(state);
    }

    public int getTickDelay(LevelReader level) {
        return 5;
    }

    protected float getExplosionResistance() {
        return 100.0F;
    }

    /**
     * Always false here, so no fluid gives way to another; Minecraft's water yields downward to
     * non-water fluids, and lava yields to water once its height reaches about 0.44.
     */
    protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) {
        return false;
    }

    public Item getBucket() {
        return Items.AIR;
    }
}
