// Stand-in for Minecraft's Feature (not served here): only what this mod calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A world-generation feature placed at an origin with a configuration. */
public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configuredCodec;

    public Feature(Codec<FC> codec) {
        this.configuredCodec = codec;
    }

    public Codec<FC> configuredCodec() {
        return configuredCodec;
    }

    public abstract boolean place(FeaturePlaceContext<FC> context);
}
