// Stand-in for NeoForge's NeoForgeMod (not served here): only what this mod calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.fluids.FluidType;

/** NeoForge's fluid types of the vanilla fluids (vanilla Fluid.getFluidType() returns these). */
public class NeoForgeMod {
    /**
     * Holder.direct makes a holder outside any registry, with no id. In NeoForge these fluid types
     * are registered in its fluid type registry and looked up by id.
     */
    public static final Holder<FluidType> EMPTY_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.air").motionScale(1).canPushEntity(false).canSwim(false).canDrown(false)
            .fallDistanceModifier(1).density(0).temperature(0).viscosity(0)));
    public static final Holder<FluidType> WATER_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.water").fallDistanceModifier(0).canExtinguish(true).canConvertToSource(true)
            .supportsBoating(true).canHydrate(true)
            .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
            .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)
            .sound(SoundActions.FLUID_VAPORIZE, SoundEvents.FIRE_EXTINGUISH)));
    public static final Holder<FluidType> LAVA_TYPE = Holder.direct(new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.lava").canSwim(false).canDrown(false).lightLevel(15).density(3000)
            .viscosity(6000).temperature(1300)));
}
