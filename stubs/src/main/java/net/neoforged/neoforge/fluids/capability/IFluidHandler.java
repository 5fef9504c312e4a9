// Stand-in for NeoForge's IFluidHandler (not served here): only what this mod calls.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

/** Something holding fluid in tanks that can be filled and drained. */
public interface IFluidHandler {
    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }

    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** @return the amount that was (or would be) filled */
    int fill(FluidStack resource, FluidAction action);

    /** @return what was (or would be) drained, of the given fluid */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** @return what was (or would be) drained, any fluid */
    FluidStack drain(int maxDrain, FluidAction action);
}
