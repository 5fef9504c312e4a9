// Stand-in for Minecraft's ParticleTypes (not served here): only what this mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType BUBBLE = register("bubble", new SimpleParticleType(false));
    public static final SimpleParticleType BUBBLE_POP = register("bubble_pop", new SimpleParticleType(false));
    public static final SimpleParticleType CLOUD = register("cloud", new SimpleParticleType(false));
    public static final SimpleParticleType DRIPPING_WATER = register("dripping_water", new SimpleParticleType(false));
    public static final SimpleParticleType FALLING_WATER = register("falling_water", new SimpleParticleType(false));
    public static final SimpleParticleType LAVA = register("lava", new SimpleParticleType(false));
    public static final SimpleParticleType SMALL_FLAME = register("small_flame", new SimpleParticleType(false));
    public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType(false));
    public static final SimpleParticleType WAX_ON = register("wax_on", new SimpleParticleType(false));
    public static final SimpleParticleType WHITE_SMOKE = register("white_smoke", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>(false));
    public static final ParticleType<ItemParticleOption> ITEM = register("item", new ParticleType<>(false));
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false));

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(id), type);
    }
}
