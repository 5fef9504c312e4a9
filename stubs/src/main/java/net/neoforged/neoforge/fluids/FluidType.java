// Stand-in for NeoForge's FluidType (not served here): only what this mod calls.
package net.neoforged.neoforge.fluids;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.SoundAction;

/** The physical and gameplay properties shared by the source and flowing forms of a fluid. */
public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    private final String descriptionId;
    private final double motionScale;
    private final boolean canPushEntity;
    private final boolean canSwim;
    private final boolean canDrown;
    private final float fallDistanceModifier;
    private final boolean canExtinguish;
    private final boolean canConvertToSource;
    private final boolean supportsBoating;
    private final boolean canHydrate;
    @Nullable
    private final PathType pathType;
    @Nullable
    private final PathType adjacentPathType;
    private final int lightLevel;
    private final int density;
    private final int temperature;
    private final int viscosity;
    private final Map<SoundAction, SoundEvent> sounds;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.motionScale = properties.motionScale;
        this.canPushEntity = properties.canPushEntity;
        this.canSwim = properties.canSwim;
        this.canDrown = properties.canDrown;
        this.fallDistanceModifier = properties.fallDistanceModifier;
        this.canExtinguish = properties.canExtinguish;
        this.canConvertToSource = properties.canConvertToSource;
        this.supportsBoating = properties.supportsBoating;
        this.canHydrate = properties.canHydrate;
        this.pathType = properties.pathType;
        this.adjacentPathType = properties.adjacentPathType;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.temperature = properties.temperature;
        this.viscosity = properties.viscosity;
        this.sounds = Map.copyOf(properties.sounds);
    }

    /**
     * An unset description id comes back as null in this stub, unlike NeoForge, which builds one
     * from the fluid type's registry name the first time it is asked.
     */
    public String getDescriptionId() {
        return descriptionId;
    }

    public String getDescriptionId(FluidStack stack) {
        return getDescriptionId();
    }

    public double motionScale() {
        return motionScale;
    }

    public boolean canPushEntity() {
        return canPushEntity;
    }

    public boolean canSwim() {
        return canSwim;
    }

    public boolean canDrown() {
        return canDrown;
    }

    public float getFallDistanceModifier() {
        return fallDistanceModifier;
    }

    public boolean canExtinguish() {
        return canExtinguish;
    }

    public boolean canConvertToSource() {
        return canConvertToSource;
    }

    public boolean supportsBoating() {
        return supportsBoating;
    }

    public boolean canHydrate() {
        return canHydrate;
    }

    @Nullable
    public PathType getBlockPathType() {
        return pathType;
    }

    @Nullable
    public PathType getAdjacentBlockPathType() {
        return adjacentPathType;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public int getLightLevel(FluidStack stack) {
        return getLightLevel();
    }

    public int getDensity() {
        return density;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getTemperature(FluidStack stack) {
        return getTemperature();
    }

    public int getViscosity() {
        return viscosity;
    }

    @Nullable
    public SoundEvent getSound(SoundAction action) {
        return sounds.get(action);
    }

    @Override
    public String toString() {
        return "FluidType[" + descriptionId + "]";
    }

    public static final class Properties {
        private String descriptionId;
        private double motionScale = 0.014;
        private boolean canPushEntity = true;
        private boolean canSwim = true;
        private boolean canDrown = true;
        private float fallDistanceModifier = 0.5f;
        private boolean canExtinguish;
        private boolean canConvertToSource;
        private boolean supportsBoating;
        private boolean canHydrate;
        /**
         * Both path types stay null here unless set, unlike NeoForge, whose Properties default
         * them to WATER and WATER_BORDER.
         */
        @Nullable
        private PathType pathType;
        @Nullable
        private PathType adjacentPathType;
        private int lightLevel;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;
        private final Map<SoundAction, SoundEvent> sounds = new HashMap<>();

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties motionScale(double motionScale) {
            this.motionScale = motionScale;
            return this;
        }

        public Properties canPushEntity(boolean canPushEntity) {
            this.canPushEntity = canPushEntity;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties fallDistanceModifier(float fallDistanceModifier) {
            this.fallDistanceModifier = fallDistanceModifier;
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            this.canExtinguish = canExtinguish;
            return this;
        }

        public Properties canConvertToSource(boolean canConvertToSource) {
            this.canConvertToSource = canConvertToSource;
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            this.supportsBoating = supportsBoating;
            return this;
        }

        public Properties canHydrate(boolean canHydrate) {
            this.canHydrate = canHydrate;
            return this;
        }

        public Properties pathType(@Nullable PathType pathType) {
            this.pathType = pathType;
            return this;
        }

        public Properties adjacentPathType(@Nullable PathType adjacentPathType) {
            this.adjacentPathType = adjacentPathType;
            return this;
        }

        public Properties sound(SoundAction action, SoundEvent sound) {
            sounds.put(action, sound);
            return this;
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }
    }
}
