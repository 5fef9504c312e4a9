// Stand-in for Minecraft's SoundType (not served here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType EMPTY = of("intentionally_empty", 1.0F, 1.0F);
    public static final SoundType WOOD = of("wood", 1.0F, 1.0F);
    public static final SoundType GRAVEL = of("gravel", 1.0F, 1.0F);
    public static final SoundType GRASS = of("grass", 1.0F, 1.0F);
    public static final SoundType STONE = of("stone", 1.0F, 1.0F);
    public static final SoundType METAL = of("metal", 1.0F, 1.5F);
    public static final SoundType GLASS = of("glass", 1.0F, 1.0F);
    public static final SoundType WOOL = of("wool", 1.0F, 1.0F);
    public static final SoundType SAND = of("sand", 1.0F, 1.0F);
    public static final SoundType SNOW = of("snow", 1.0F, 1.0F);
    public static final SoundType POWDER_SNOW = of("powder_snow", 1.0F, 1.0F);
    public static final SoundType CHAIN = of("chain", 1.0F, 1.0F);
    public static final SoundType COPPER = of("copper", 1.0F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = of("netherite_block", 1.0F, 1.0F);
    public static final SoundType LANTERN = of("lantern", 1.0F, 1.0F);
    public static final SoundType MUD = of("mud", 1.0F, 1.0F);
    public static final SoundType MOSS = of("moss", 1.0F, 1.0F);
    public static final SoundType CALCITE = of("calcite", 1.0F, 1.0F);
    public static final SoundType TUFF = of("tuff", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE = of("deepslate", 1.0F, 1.0F);
    public static final SoundType DRIPSTONE_BLOCK = of("dripstone_block", 1.0F, 1.0F);
    public static final SoundType SOUL_SAND = of("soul_sand", 1.0F, 1.0F);
    public static final SoundType SOUL_SOIL = of("soul_soil", 1.0F, 1.0F);
    public static final SoundType FROGLIGHT = of("froglight", 1.0F, 1.0F);
    public static final SoundType SHROOMLIGHT = of("shroomlight", 1.0F, 1.0F);
    public static final SoundType BAMBOO = of("bamboo", 1.0F, 1.0F);

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    /**
     * The fall sound is stored, but unlike in Minecraft this stub has no getFallSound for it.
     */
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(String name, float volume, float pitch) {
        if (name.equals("intentionally_empty")) {
            SoundEvent e = event("intentionally_empty");
            return new SoundType(volume, pitch, e, e, e, e, e);
        }
        String b = "block." + name + ".";
        return new SoundType(volume, pitch, event(b + "break"), event(b + "step"), event(b + "place"), event(b + "hit"),
                event(b + "fall"));
    }

    private static SoundEvent event(String id) {
        // Events are built here from the id alone, whereas Minecraft's sound types hold the
        // registered SoundEvents constants.
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}
